/*
 * Declares what a shareable card exposes: its type name and share button.
 */
package com.jallerio.neuriohome.cards;

import android.widget.ImageButton;

public interface SharableCard {
    public String getCardType();
    public ImageButton getShareButton();

}
