package com.jallerio.neuriohome.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jallerio.neuriohome.R;

/**
 * Opens the privacy policy link in whichever app handles ACTION_VIEW and closes; no layout is set
 * here.
 */
public class PolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.jallerio_privacy_policy_link))));
        finish();
    }
}
