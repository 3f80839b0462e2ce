/*
 * Controls a dismissible banner card that promotes the always-on game. Tapping the link logs an
 * analytics event, opens AlwaysOnGameActivity with a bottom slide-in and dismisses the banner.
 * Tapping close logs a different event and dismisses. Dismissal hides the card at once, then hands
 * a background task to Utils.executeWhenConnected that records the banner as dismissed in
 * CurrentData. setVisibility logs a page visit whenever the banner is made visible.
 */
package com.jallerio.neuriohome.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.AlwaysOnGameActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.utils.Utils;

public class AlwaysOnBanner{
    private CardView rootView;
    private Activity activity;
    private TextView textViewLink;
    private ImageView imageViewClose;

    public AlwaysOnBanner(final Activity activity, CardView rootView) {
        this.rootView = rootView;
        this.activity = activity;
        textViewLink = (TextView) rootView.findViewById(R.id.textViewBannerLink);
        imageViewClose = (ImageView) rootView.findViewById(R.id.imageViewClose);

        textViewLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.buttonEvent("alwaysOnBanner_linkClick");
                activity.startActivity(new Intent(activity, AlwaysOnGameActivity.class));
                activity.overridePendingTransition(R.anim.animation_bottom_slide_in, R.anim.animation_hold);

                // Opening the game also counts as dismissing, so the banner is hidden and its
                // dismissed status stored.
                dismiss();
            }
        });

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.buttonEvent("alwaysOnBanner_dismiss");
                dismiss();
            }
        });
    }

    private void dismiss(){
        //Hide the banner and store its dismissed status once connected
        rootView.setVisibility(View.GONE);

        // The view is already hidden by this point; hiding does not wait for the stored status to
        // be written.
        Utils.executeWhenConnected(activity, new AsyncTask<Context, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(Context... params) {
                CurrentData.setAlwaysOnBannerStatus(true);
                return null;
            }
        });
    }

    public void setVisibility(int visible){
        if (visible == View.VISIBLE){
            // Logged on every call with VISIBLE, including repeated calls while the banner is
            // already shown.
            Analytics.pageVisit("alwaysOnBanner");
        }
        rootView.setVisibility(visible);
    }
}
