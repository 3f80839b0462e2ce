/*
 * Draws a horizontal score gauge with a house bitmap above it marking a percentile. The bar is
 * split into green, yellow and red bands, with optional wattage labels at both ends. The
 * constructor reads XML attributes into a Config and the rank, then init scales sizes by screen
 * density and loads the four house bitmaps. setCurrentRank fills the Config from a Rank's
 * percentile scores and stores the rank. onDraw turns both into pixel positions on every redraw.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.model.Rank;
import com.jallerio.neuriohome.utils.Typefaces;

public class GaugeView extends View {

    private static final int HEADER_HEIGHT = 40;
    private static final int FOOTER_HEIGHT = 20;
    private static final int HORIZONTAL_MARGIN = 0;
    private static final int DEFAULT_WIDTH = 200;
    private static final int DEFAULT_HEIGHT = 75;
    private static final int GREY_BORDER_THICKNESS = 0;
    private static final int WHITE_BORDER_THICKNESS = 0;
    private static final int TEXT_SIZE = 12;

    /**
     * These colours are static, so each constructor's resource lookups overwrite them for all
     * GaugeView instances; textColor keeps white.
     */
    private static int grey = Color.GRAY;
    private static int green = Color.GREEN;
    private static int yellow = Color.YELLOW;
    private static int red = Color.RED;
    private static int textColor = Color.WHITE;

    /**
     * start is printed at the left end of the bar and end at the right end, both cast to int when
     * drawn.
     */
    public static class Config {
        public static class MarkerSetting {
            public float start;
            public float end;
        }

        public Config() {
            markers = new MarkerSetting();
        }

        public MarkerSetting markers;
    }

    private Context context;
    private Config config;
    private float textSize;
    private int defaultWidth;
    private int defaultHeight;
    private int headerHeight;
    private int footerHeight;
    private int horizontalMargin;
    private int greyBorderThickness;
    private int whiteBorderThickness;
    private int houseHeight;
    private float scale;

    private boolean showBoundaryText = true;
    private boolean isActive = true;
    private Paint paint;
    private Paint paintBoundaryText;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Percentile from 0 to 100; higher values sit further left, toward the green band.
     */
    private double currentRank;

    Bitmap houseGreen;
    Bitmap houseRed;
    Bitmap houseYellow;
    Bitmap houseGrey;

    public GaugeView(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
        grey = getResources().getColor(R.color.jallerioGrayDark);
        green = getResources().getColor(R.color.jallerioGreen);
        yellow = getResources().getColor(R.color.jallerioYellow);
        red = getResources().getColor(R.color.jallerioRed);

        scale = context.getResources().getDisplayMetrics().density;

        // Unset attributes fall back to markerStart 0, markerEnd 100, boundary text shown and rank
        // 0; the finally block recycles the array even if a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                set,
                R.styleable.GaugeView,
                0, 0);

        config = new Config();
        try {
            config.markers.start = a.getFloat(R.styleable.GaugeView_markerStart, 0F);
            config.markers.end = a.getFloat(R.styleable.GaugeView_markerEnd, 100F);
            showBoundaryText = a.getBoolean(R.styleable.GaugeView_showBoundaryText, true);
            currentRank = a.getFloat(R.styleable.GaugeView_currentRank, 0F);
        } finally {
            a.recycle();
        }

        init();
    }

    private void init() {
        paint = new Paint();
        // Must run before the boundary paint is set up, since textSize stays zero until scaleSizes
        // assigns it.
        scaleSizes();
        houseGreen = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_green);
        houseRed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_red);
        houseYellow = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_yellow);
        houseGrey = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_grey);
        houseHeight = Math.round(houseGreen.getHeight());
        paintBoundaryText = new Paint();
        paintBoundaryText.setColor(textColor);
        paintBoundaryText.setTypeface(Typefaces.get(context, "Calibre-Semibold"));
        paintBoundaryText.setTextSize(textSize);
    }

    public void setConfig(Config config) {
        this.config = config;
        invalidate();
    }

    /**
     * Converts the dp constants to pixels with the display density; density 2 gives a 24 px text
     * size and a 400 by 150 px default size.
     */
    private void scaleSizes() {
        textSize = TEXT_SIZE * scale;
        defaultWidth = Math.round(DEFAULT_WIDTH * scale);
        defaultHeight = Math.round(DEFAULT_HEIGHT * scale);
        headerHeight = Math.round(HEADER_HEIGHT * scale);
        footerHeight = Math.round(FOOTER_HEIGHT * scale);
        horizontalMargin = Math.round(HORIZONTAL_MARGIN * scale);
        greyBorderThickness = Math.round(GREY_BORDER_THICKNESS * scale);
        whiteBorderThickness = Math.round(WHITE_BORDER_THICKNESS * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        // Soft grey background border
        paint.setColor(grey);
        canvas.drawRect(
                horizontalMargin,
                headerHeight,
                measuredWidth - horizontalMargin,
                measuredHeight - footerHeight,
                paint
        );

        // White background border
        paint.setColor(Color.WHITE);
        canvas.drawRect(
                horizontalMargin + greyBorderThickness,
                headerHeight + greyBorderThickness,
                measuredWidth - greyBorderThickness - horizontalMargin,
                measuredHeight - greyBorderThickness - footerHeight,
                paint
        );

        float left = horizontalMargin + greyBorderThickness + whiteBorderThickness;
        float top = headerHeight + greyBorderThickness + whiteBorderThickness;
        float bottom = measuredHeight - greyBorderThickness - whiteBorderThickness - footerHeight;
        // width is the inner bar width between both margins and borders; the bands split it
        // 30/40/30, so with width 600 and left 0 green ends at 180 and yellow at 420.
        float width = measuredWidth - 2 * greyBorderThickness - 2 * whiteBorderThickness - 2 * horizontalMargin;
        float greenRight = left + 0.3f * width;
        float yellowRight = left + 0.7f * width;

        // The rank is rounded and mirrored so 100 maps to the left edge and 0 to the right; a rank
        // of 69.6 rounds to 70 and lands at 0.3 times width, exactly on the green boundary.
        float rankLeft = (1.0f - Math.round(currentRank) / 100.0f) * width + left;

        if (!isActive) {
            rankLeft = left + 0.5f * width;
        }

        // Green
        paint.setColor(isActive ? green : context.getResources().getColor(R.color.jallerioGray));
        canvas.drawRect(
                left,
                top,
                greenRight,
                bottom,
                paint
        );

        // Yellow
        paint.setColor(isActive ? yellow : context.getResources().getColor(R.color.jallerioGrayDark));
        canvas.drawRect(
                greenRight,
                top,
                yellowRight,
                bottom,
                paint
        );
        // Red
        paint.setColor(isActive ? red : context.getResources().getColor(R.color.jallerioGray));
        canvas.drawRect(
                yellowRight,
                top,
                left + width,
                bottom,
                paint
        );

        if (showBoundaryText && isActive) {
            String min = (int) config.markers.start + "" + context.getResources().getString(R.string.units_watts_short);
            // The baseline sits a quarter of the text size below the bar's vertical middle to
            // roughly centre the label; the max label is right-aligned by subtracting its measured
            // width, with a 2 dp inset on each side.
            canvas.drawText(min, left + scale * 2, (bottom + top) / 2 + textSize / 4, paintBoundaryText);

            String max = (int) config.markers.end + "" + context.getResources().getString(R.string.units_watts_short);
            canvas.drawText(max, left + width - paintBoundaryText.measureText(max, 0, max.length()) - scale * 2, (bottom + top) / 2 + textSize / 4, paintBoundaryText);
        }

        Bitmap activeHouse = null;
        if (isActive) {
            // Markers exactly on a boundary take the outer colour: on greenRight it is green, on
            // yellowRight it is red.
            if (rankLeft <= greenRight) {
                activeHouse = houseGreen;
            } else if (rankLeft >= yellowRight) {
                activeHouse = houseRed;
            } else {
                activeHouse = houseYellow;
            }
        } else {
            activeHouse = houseGrey;
        }

        // Centres the house on rankLeft, then clamps it inside the bar; with left 0, width 600 and
        // a 48 px house, rank 100 gives -24, raised to 0, and rank 0 gives 576, lowered to 552.
        int rankLeft_val = Math.min(
                Math.max(
                        (int)(rankLeft - (activeHouse.getWidth() * 0.5)),
                        (int)left)
                ,
                (int)(left + width - activeHouse.getWidth())
        );

        // Object to be drawn: a picture of a house as the indicator of the score
        if (activeHouse != null) {
            // The top is headerHeight minus the green bitmap's height, so the house stands in the
            // header area with its bottom on the bar's top edge.
            canvas.drawBitmap(activeHouse, rankLeft_val, headerHeight - houseHeight, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth;
        int chosenHeight;

        // Both dimensions follow the same rule: EXACTLY takes the parent's size, AT_MOST the
        // smaller of default and limit, UNSPECIFIED the default; AT_MOST 100 px against a 150 px
        // default height gives 100.
        if (heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        } else {
            if (heightMode == MeasureSpec.AT_MOST) {
                chosenHeight = Math.min(defaultHeight, heightSize);
            } else {
                chosenHeight = defaultHeight;
            }
        }

        if (widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        } else {
            if (widthMode == MeasureSpec.AT_MOST) {
                chosenWidth = Math.min(defaultWidth, widthSize);
            } else {
                chosenWidth = defaultWidth;
            }
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    /**
     * Set the current Percentile value of the gauge.
     * @param rank The rank with the necessary clarifications
     */
    public void setCurrentRank(Rank rank){
        // If any link in the rank is null, the gauge keeps its previous config, rank and active
        // state and is not redrawn.
        if(rank != null
                && rank.category != null
                && rank.category.percentiles != null
                && rank.percentile != null){
            setActive(true);
            // A fresh Config starts both markers at 0, so a missing 0 or 100 entry leaves that end
            // label at 0 rather than the XML value.
            this.config = new Config();
            for(Rank.Percentile percentile : rank.category.percentiles){
                // Percentages are truncated, so 0.5 counts as 0 while 99.9 matches neither case;
                // the 0th-percentile score becomes the right label and the 100th the left, and a
                // later duplicate overwrites an earlier one.
                switch ((int) percentile.percentage){
                    case 0:
                        config.markers.end = Math.round(percentile.score);
                        break;
                    case 100:
                        config.markers.start = Math.round(percentile.score);
                        break;
                }
            }
            currentRank = rank.percentile.percentage;
            invalidate();
        }
    }

    /**
     * Only stores the flag; the new look appears at the next redraw, such as the one
     * setCurrentRank or setMax requests.
     */
    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Unlike setMax this requests no redraw, so the new left label shows at the next invalidate.
     */
    public void setMin(int min) {
        this.config.markers.start = min;
    }

    public void setMax(int max) {
        this.config.markers.end = max;
        invalidate();
    }
}
