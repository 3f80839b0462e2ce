/*
 * Status label for a save. setSavingStarted shows a black saving message, fades it in and makes it
 * visible. setSavingSuccess then changes the colour and text to green success or red failure,
 * using CustomAnimation for the fades.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.utils.CustomAnimation;

public class SavingTextView extends TextView {

    private Context context;

    public SavingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SavingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setSavingStarted() {
        this.setTextColor(context.getResources().getColor(R.color.generacBlack));
        this.setText(context.getString(R.string.saving_field));
        CustomAnimation.fadeInOut(this, CustomAnimation.AnimationType.FADE_IN);
        this.setVisibility(View.VISIBLE);
    }

    public void setSavingSuccess(boolean success) {
        this.setTextColor(context.getResources().getColor(success ? R.color.jallerioGreen : R.color.jallerioRed));
        this.setText(context.getString(success ? R.string.saving_field_success : R.string.saving_field_failure));
        // Only a success fades the label out, passing 1000L to the fade; a failure message stays
        // on screen.
        if (success) {
            CustomAnimation.fadeInOut(this, CustomAnimation.AnimationType.FADE_OUT, 1000L);
        }
    }
}
