/*
 * Declares accessors for a card's flipper and its front and back views.
 */
package com.jallerio.neuriohome.cards;

import android.view.View;
import android.widget.ViewFlipper;

public interface FlippableCard {
    View getFlipperFront();
    View getFlipperBack();
    ViewFlipper getFlipper();
}
