/*
 * Base class for dashboard cards, each wrapping a CardView. It looks up the shared data and
 * no-data layouts and attaches the share action. Through a ViewFlipper whose front and back faces
 * have fixed ids, it runs the flip animation between the faces. Subclasses supply the share
 * button, flipper and card type. They override refreshCard to redraw and setDataAvailability to
 * add their own empty-state handling.
 */
package com.jallerio.neuriohome.cards;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;

import com.jallerio.neuriohome.Analytics;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.utils.CustomAnimation;
import com.jallerio.neuriohome.utils.Utils;
import com.jallerio.neuriohome.utils.animations.FlipAnimation;

public abstract class JallerioCard implements SharableCard, FlippableCard {
    private static final String TAG = JallerioCard.class.getName();

    protected boolean isSharable;
    protected Context context;
    protected CardView rootView;
    protected LinearLayout layoutData;
    protected LinearLayout layoutNoData;

    protected String cardType = "BaseCard";

    public JallerioCard(Context context, CardView rootView) {
        this(context, rootView, true);
    }

    /**
     * getFlipper and getShareButton are called here, before any subclass fields are initialised,
     * so overrides may only rely on rootView and context.
     */
    public JallerioCard(Context context, CardView rootView, boolean isSharable) {
        this.isSharable = isSharable;
        this.rootView = rootView;
        this.context = context;
        layoutData = (LinearLayout) rootView.findViewById(R.id.layoutData);
        layoutNoData = (LinearLayout) rootView.findViewById(R.id.layoutNoData);
        if (this.getFlipper() != null) {
            this.getFlipper().setMeasureAllChildren(true); //This should force the flipper to not change dimensions for a flip animation
        }
        if (isSharable) {
            setupShareButton();
        }
    }

    /**
     * Only changes the flag. The share listener, if one was attached in the constructor, stays in
     * place.
     */
    public void setSharable(boolean sharable) {
        isSharable = sharable;
    }

    protected void setupShareButton() {
        ImageButton shareButton = this.getShareButton();
        // No listener is attached when the subclass has no share button or the card is not
        // sharable.
        if (shareButton != null && isSharable) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.shareCard(getCardType());
                    Utils.shareCard(context, rootView);
                }
            });
        }
    }

    /**
     * Animates the whole card with FlipAnimation between the front and back faces. If the card has
     * no flipper, it logs a warning and does nothing.
     */
    protected void flip(CustomAnimation.AnimationType type) {

        ViewFlipper mViewFlipper = this.getFlipper();
        View mFront = this.getFlipperFront();
        View mBack = this.getFlipperBack();

        if (mViewFlipper != null) {
            FlipAnimation flipAnimation = new FlipAnimation(mViewFlipper, mFront, mBack, type);
            rootView.startAnimation(flipAnimation);
        } else {
            Log.w(TAG, "Flip method was called but no view flipper found on the card");
        }
    }

    @Override
    public View getFlipperBack() {
        return rootView.findViewById(R.id.layoutCardBack);
    }

    @Override
    public View getFlipperFront() {
        return rootView.findViewById(R.id.layoutCardFront);
    }

    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    /**
     * Always makes the card visible, then shows exactly one of the data and no-data layouts. When
     * both layouts exist, the flipper ends up measuring only its visible child. That lets the card
     * shrink to the no-data content.
     */
    public void setDataAvailability(boolean hasData) {
        final ViewFlipper flipper = getFlipper();
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        if (layoutData != null) {
            layoutData.setVisibility(hasData ? View.VISIBLE : View.GONE);
            if (flipper != null) {
                flipper.setMeasureAllChildren(true);
            }
        }
        if (layoutNoData != null) {
            layoutNoData.setVisibility(hasData ? View.GONE : View.VISIBLE);
            if (flipper != null) {
                flipper.setMeasureAllChildren(false);
            }
        }
    }

    /**
     * Empty hook; subclasses redraw here and call super first.
     */
    protected void refreshCard() {

    }
}
