/*
 * Draws a horizontal row of small circles, one per page, with the selected index fully opaque and
 * the rest faded. The dot count comes from the dotCount XML attribute or from setDotCount, and the
 * selection comes from setSelected; both setters invalidate so onDraw repaints. Sizes are fixed in
 * dp and converted to pixels with the screen density, which each constructor reads through
 * initScales before anything measures or draws.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jallerio.neuriohome.R;

public class PagerDots extends View {

    /**
     * Dot size, gap and default height are in dp and become pixels when multiplied by scale.
     */
    private static final int DOT_DIAMETER = 6;
    private static final int DOT_SPACING = 6;
    private static final int DEFAULT_HEIGHT = 6;

    /**
     * Five dots unless the dotCount attribute or setDotCount sets another value; the XML lookup
     * falls back to this default.
     */
    private int count = 5;
    /**
     * Index of the opaque dot; a value outside 0..count-1 leaves every dot faded.
     */
    private int selected = 0;
    private int defaultHeight;
    /**
     * Pixels per dp for this screen; onMeasure and onDraw both depend on it being set by
     * initScales.
     */
    private float scale;
    private Context context;

    public PagerDots(Context context) {
        super(context);
        this.context = context;
        initScales();
    }

    public PagerDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initScales();

        // Retrieve any custom attributes
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PagerDots, 0, 0);

        try {
            count = styledAttrs.getInt(R.styleable.PagerDots_dotCount, count);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the attribute throws.
            styledAttrs.recycle();
        }
    }

    /**
     * Initialize scale ratios based on the screen resolution
     */
    private void initScales() {
        scale = context.getResources().getDisplayMetrics().density;
        defaultHeight = Math.round(DEFAULT_HEIGHT * scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The switches below have no default branch, so an unrecognised mode leaves that size at
        // 0.
        int height = 0;
        int width = 0;

        // Determine the height of the View
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                // The exact value is provided
                height = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                // Use the default height, within the given limit
                height = Math.min(defaultHeight, heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                height = defaultHeight;
                break;
        }

        // n dots need only n-1 gaps; for 5 dots at density 2 this is 6*5*2 + 6*4*2 = 60 + 48 = 108
        // pixels.
        int desiredWidth = (int) Math.ceil((
                (DOT_DIAMETER * count) * scale + (DOT_SPACING * (count - 1)) * scale
        ));

        // Determine the width of the View
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                // The exact value is provided
                width = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                // Use the width needed for the dots, within the given limit
                width = Math.min(desiredWidth, widthSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                width = desiredWidth;
                break;
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.generacDarkGray));

        // Rounded up to whole pixels, so at density 1.5 a 6 dp dot becomes 9 pixels.
        int diameter = (int) Math.ceil(DOT_DIAMETER * scale);
        int spacing = (int) Math.ceil(DOT_SPACING * scale);

        for (int x = 0; x < this.count; x++) {
            float radius = diameter / 2;
            // Centres step by diameter plus spacing from a first centre one radius in; with
            // 12-pixel dots and 12-pixel gaps they fall at 6, 30, 54 and so on.
            int positionX = (diameter + spacing) * x + (int) radius;

            if (x == selected) {
                paint.setAlpha(255);
            } else {
                paint.setAlpha(75);
            }
            // The y centre equals the radius, so dots sit against the top edge whatever height was
            // measured.
            canvas.drawCircle(positionX, radius, radius, paint);
        }
    }

    public void setDotCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setSelected(int index) {
        this.selected = index;
        invalidate();
    }
}
