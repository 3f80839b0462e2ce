/*
 * Shows a non-cancelable dialog after a referral is sent. "Invite more" just dismisses it, while
 * "view referrals" opens the referrals screen and notifies the caller through the redirect
 * listener.
 */
package com.jallerio.neuriohome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.activity.ReferralsActivity;
import com.jallerio.neuriohome.neuriowrapper.CurrentData;
import com.jallerio.neuriohome.neuriowrapper.model.Cobrand;

public class ReferralSentDialog extends Dialog {

    private Button inviteMore;
    private Button viewReferrals;

    private Cobrand cobrand;

    public interface ReferralDialogOnRedirectListener {
        void onRedirected();
    }

    /**
     * The listener is called without a null check, so it must be non-null; with cancel disabled,
     * the two buttons are the only way to leave.
     */
    public ReferralSentDialog(final Context context, final ReferralDialogOnRedirectListener referralDialogOnRedirectListener) {
        super(context);
        this.setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_referral_sent);

        cobrand = CurrentData.cobrand.getResource();


        inviteMore = (Button) findViewById(R.id.buttonInviteMore);
        viewReferrals = (Button) findViewById(R.id.buttonViewReferrals);

        viewReferrals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ReferralsActivity.class);
                // CLEAR_TOP brings an existing referrals screen to the top instead of stacking
                // another; this click does not dismiss the dialog itself.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                referralDialogOnRedirectListener.onRedirected();
            }
        });

        inviteMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
