package com.jallerio.neuriohome.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jallerio.neuriohome.R;

/**
 * Opens the terms link in an external viewer. This activity sets no layout and finishes at once.
 */
public class TermsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.jallerio_terms_link))));
        finish();
    }
}
