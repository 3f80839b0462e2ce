/*
 * Invitation card that lets the user refer others through ReferActivity. A cobrand can replace its
 * title, description and invite button label, and callers can enable or dim the invite button from
 * any thread. It never shares or flips: the share button and flipper it reports are null, so the
 * base class attaches no share listener and flip only logs a warning.
 */
package com.jallerio.neuriohome.cards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.ReferActivity;
import com.jallerio.neuriohome.neuriowrapper.model.Cobrand;

public class ReferralCard extends JallerioCard {

    private Button buttonInvite;
    private Cobrand cobrand;
    private Activity activity;
    private TextView textViewReferralTitle;
    private TextView textViewReferralDescription;

    public ReferralCard(final Activity activity, CardView rootView) {
        super(activity, rootView);
        this.activity = activity;
        // The base constructor has already run setupShareButton by now; no listener was attached
        // only because getShareButton returns null.
        isSharable = false;

        layoutData = (LinearLayout) rootView.findViewById(R.id.layoutData);
        layoutNoData = (LinearLayout) rootView.findViewById(R.id.layoutNoData);

        buttonInvite = (Button) rootView.findViewById(R.id.buttonInvite);
        textViewReferralTitle = (TextView) rootView.findViewById(R.id.textViewReferralTitle);
        textViewReferralDescription = (TextView) rootView.findViewById(R.id.textViewReferralDescription);

        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts ReferActivity for a result with request code 1, sliding the new screen in
                // from the right.
                activity.startActivityForResult(new Intent(activity, ReferActivity.class), 1);
                activity.overridePendingTransition(R.anim.ainmation_right_slide_in, R.anim.animation_left_slide_out);
            }
        });
    }

    /**
     * Returns this so the call can be chained after construction. A null cobrand leaves all three
     * views as they were.
     */
    public ReferralCard setCobrand(Cobrand cobrand) {
        this.cobrand = cobrand;
        if (cobrand != null) {

            // A title or description that is null or empty hides its view rather than showing
            // blank space.
            if (cobrand.referralTitle != null && !cobrand.referralTitle.isEmpty()) {
                textViewReferralTitle.setVisibility(View.VISIBLE);
                textViewReferralTitle.setText(cobrand.referralTitle);
            } else {
                textViewReferralTitle.setVisibility(View.GONE);
            }
            if (cobrand.referralDescription != null && !cobrand.referralDescription.isEmpty()) {
                textViewReferralDescription.setVisibility(View.VISIBLE);
                textViewReferralDescription.setText(cobrand.referralDescription);
            } else {
                textViewReferralDescription.setVisibility(View.GONE);
            }

            // Without a custom label, the button falls back to the default invite-a-friend string.
            if (cobrand.referralInviteTitle != null && !cobrand.referralInviteTitle.isEmpty()) {
                buttonInvite.setText(cobrand.referralInviteTitle);
            } else {
                buttonInvite.setText(activity.getResources().getString(R.string.action_inviteFriend));
            }
        }
        return this;
    }

    /**
     * Posted to the UI thread so it can be called from network callbacks; a disabled button is
     * dimmed to half opacity.
     */
    public void setInviteEnabled(final boolean isEnabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttonInvite.setEnabled(isEnabled);
                buttonInvite.setAlpha(isEnabled ? 1 : 0.5f);
            }
        });
    }

    @Override
    public String getCardType() {
        return null;
    }


    @Override
    public ImageButton getShareButton() {
        return null;
    }


    @Override
    public ViewFlipper getFlipper() {
        return null;
    }


}
