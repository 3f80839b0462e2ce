/*
 * Shows a settings screen with a fixed version label and three buttons. Support opens the support
 * page in whatever app handles web links. Terms and Policy each open an in-app screen, but only
 * after a network check passes; otherwise a no-connection alert is shown and nothing opens.
 * Forward navigation slides in from the right and finish() plays the reverse slide.
 */
package com.jallerio.neuriohome.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.JallerioActivity;
import com.jallerio.neuriohome.activity.PolicyActivity;
import com.jallerio.neuriohome.activity.TermsActivity;
import com.jallerio.neuriohome.utils.Utils;

public class AboutJallerioActivity extends JallerioActivity {

    /** The support page, which the Support button opens. */
    static final String SUPPORT_PAGE = "http://generac.com/service-support/PWRView/";

    private Button buttonSupport, buttonPolicy, buttonTerms;
    /**
     * Holds this activity so the anonymous click listeners can pass it as a Context and call
     * overridePendingTransition on it.
     */
    private Activity activity;

    private TextView textViewVersionLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_about_jallerio);
        setTopBarTitle(getResources().getString(R.string.settings_about_jallerio), FontSize.FONT_REGULAR);

        textViewVersionLabel = findViewById(R.id.textViewVersionLabel);
        buttonSupport = findViewById(R.id.buttonSupport);
        buttonPolicy = findViewById(R.id.buttonPolicy);
        buttonTerms = findViewById(R.id.buttonTerms);

        // Renders as "PWRview Beta 1.21.0+417"; the label is built from literals, not read from
        // the installed package at run time.
        textViewVersionLabel.setText(String.format("PWRview %s %s+%d", "Beta", "1.21.0", 417));

        buttonSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a web Uri hands the page to an outside app rather than showing
                // it inside this one.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_PAGE));
                startActivity(myIntent);
            }
        });

        buttonTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes first and returns before any activity starts, so offline
                // the user only sees the alert.
                if (!Utils.isNetworkAvailable(activity)) {
                    Utils.showNoWifiAlert(activity);
                    return;
                }

                startActivity(new Intent(activity, TermsActivity.class));
                // Must follow startActivity so it applies to that transition; it pairs with the
                // reverse slide in finish().
                activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

        buttonPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isNetworkAvailable(activity)) {
                    Utils.showNoWifiAlert(activity);
                    return;
                }

                startActivity(new Intent(activity, PolicyActivity.class));
                activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the exit uses the left-in/right-out slide instead of the
        // default animation.
        overridePendingTransition(R.anim.animation_left_slide_in, R.anim.animation_right_slide_out);
    }
}
