/*
 * Prepares a fixed card about the appliance profile: it gives the title the Calibre-Semibold
 * typeface and makes the link text tappable, and it returns null for type, flipper and share
 * button.
 */
package com.jallerio.neuriohome.cards;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.utils.Typefaces;

public class SetupApplianceProfileCard extends JallerioCard {

    private TextView textViewTitle;
    private TextView textViewLink;


    public SetupApplianceProfileCard(Context context, CardView rootView) {
        super(context, rootView);

        textViewTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        textViewLink = (TextView) rootView.findViewById(R.id.textViewLink);

        textViewTitle.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        // Without a movement method, links in this view's text would be drawn but would not
        // respond to taps.
        textViewLink.setMovementMethod(LinkMovementMethod.getInstance());


    }

    @Override
    public String getCardType() {
        return null;
    }

    @Override
    public ViewFlipper getFlipper() {
        return null;
    }

    @Override
    public ImageButton getShareButton() {
        return null;
    }
}
