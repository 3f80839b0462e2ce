/*
 * A TextView whose height hugs the drawn glyphs. onMeasure sizes it to the padding plus the text's
 * ink bounds plus a fixed offset, and onDraw paints the text with its own Paint, placing the
 * baseline that offset above the bottom edge.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class NoPaddingTextView extends TextView {
    private Paint paint;
    private int addedOffset;
    private static final int ADDED_OFFSET = 5;

    public NoPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        float scale = context.getResources().getDisplayMetrics().density;
        // Add an offset so that we can apply onDraw stuff
        this.addedOffset = Math.round(scale * ADDED_OFFSET);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        paint.setColor(this.getCurrentTextColor());
        paint.setTypeface(this.getTypeface());
        paint.setTextSize(this.getTextSize());
        paint.setAntiAlias(true);

        int desired = getPaddingTop() + getPaddingBottom();
        Rect bounds = new Rect();
        // getTextBounds gives the tight box around the glyphs, not the font's line height.
        paint.getTextBounds(getText().toString(), 0, getText().toString().length(), bounds);

        desired += bounds.height();

        // Pay attention to spec mode
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST)
                desired = Math.min(desired, heightSize);
            heightSize = desired;
        }

        //Adding extra pixels to the height in order to be able to displace the text down by the offset

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize + addedOffset,
                MeasureSpec.EXACTLY));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(this.getCurrentTextColor());
        // Draws at x 0 without calling super, so padding and gravity are not applied. The typeface
        // and size are those set during the last measure.
        canvas.drawText(getText().toString(), 0, getMeasuredHeight() - this.addedOffset, paint);
    }
}
