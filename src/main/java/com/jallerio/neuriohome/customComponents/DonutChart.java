/*
 * Draws a ring chart of the share of energy saved from solar, with a filled centre disc that shows
 * the percentage and a currency amount. init sizes the ring from the device screen width or a
 * styled radius attribute and builds the reusable paints, paths and rectangles. setAllValues
 * stores the billing plan name and the two values, then asks for a redraw. onDraw centres every
 * rectangle in the canvas and hands the percentage to drawDonuts, which calls setGradient to
 * recolour the shared paint before each drawDonut or drawExtraDonut call. It then paints the
 * centre disc, a divider line and four lines of text, and it draws nothing until a billing type
 * has been set.
 */
package com.jallerio.neuriohome.customComponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.model.Location;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;

import java.text.NumberFormat;
import java.util.Locale;

public class DonutChart extends View {

    public static final String TAG = DonutChart.class.getName();

    /**
     * Height in dp; scaleSizes and init multiply it by the display density, so it sets both the
     * measured height and graphHeight.
     */
    public static final int DEFAULT_HEIGHT = 280;
    /**
     * Text size in dp, scaled by density wherever it is used.
     */
    public static final int TEXTSIZE = 16;

    public float screenWidth;
    public float graphWidth;
    public float graphHeight;
    /**
     * Outer radius of the main ring in pixels; every rectangle built in onDraw is a multiple of
     * it, centred in the canvas.
     */
    public float radius;
    public float ringRadius;
    public Context context;
    public float scale;
    public float defaultHeight;
    public float textSize;
    public float topPadding;
    /**
     * Stays null until setAllValues runs, and onDraw returns early while it is null.
     */
    public String billingType = null;

    /**
     * Shared by every ring segment; setGradient swaps its shader before each segment, so the
     * colour depends on the last setGradient call.
     */
    public Paint paint;
    public Paint shadowPaint;
    public Paint dataCirclePaint;
    public Paint dataTextPaint;
    public Paint innerLinePaint;

    /**
     * Reused by drawDonut and drawExtraDonut, which reset it before each segment.
     */
    public Path myPath;
    public Path shadowPath;
    public Path innerLinePath;

    /**
     * Hole of the ring, 0.85 × radius; onDraw fills it with the data disc.
     */
    public RectF innerCircle;
    /**
     * Bounds of the main ring, exactly radius from the centre.
     */
    public RectF outerCircle;
    public RectF shadowRectF;
    public float density;

    /**
     * Outer edge of the overflow ring at 1.15 × radius; extraInnerCircle is its inner edge at 1.05
     * × radius, just outside the main ring.
     */
    public RectF extraOuterCircle;
    public RectF extraInnerCircle;

    // Values
    public double savedSolarPercent = 0;
    /**
     * Currency amount shown under the divider; the sign is drawn separately from the magnitude.
     */
    public double savedSolarAmount = 0;

    /**
     * The context must be an Activity, because init casts it to one to read the screen width.
     */
    public DonutChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    //
    // void init(AttributeSet attrs)
    //
    public void init(AttributeSet attrs)
    {
        // Runs first so defaultHeight is ready before the first onMeasure.
        scaleSizes();

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.DonutChart, 0, 0);

        density = context.getResources().getDisplayMetrics().density;

        // A non-Activity context makes this cast throw ClassCastException.
        this.screenWidth = Utils.getDeviceScreenWidth((Activity)context);
        // Leaves an 80 dp margin across the width.
        graphWidth = screenWidth - (density*80);
        graphHeight = density*DonutChart.DEFAULT_HEIGHT;

        // The ring takes 75% of half the smaller side. With a 1080 px screen at density 3:
        // graphWidth = 840, graphHeight = 840, ringRadius = 0.75 × 420 = 315.
        ringRadius = (0.75f) * (Math.min(graphWidth, graphHeight) / 2);
        try {
            // A donutRadius attribute in the layout overrides the computed ringRadius.
            radius = a.getDimension(R.styleable.DonutChart_donutRadius, ringRadius);
        } finally {
            // The finally block returns the TypedArray even if reading the dimension throws.
            a.recycle();
        }// end try-finally

        // Set up a default paint with the default color
        paint = new Paint();
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(radius / 14);

        shadowPaint = new Paint();
        shadowPaint.setColor(0xf0000000);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStrokeWidth(6);
        shadowPaint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.SOLID));

        dataCirclePaint = new Paint();
        dataCirclePaint.setDither(true);
        dataCirclePaint.setStyle(Paint.Style.FILL);
        dataCirclePaint.setAntiAlias(true);
        dataCirclePaint.setColor(context.getResources().getColor(R.color.jallerioDarkBlueGray2));

        innerLinePaint = new Paint();
        innerLinePaint.setDither(true);
        innerLinePaint.setStyle(Paint.Style.STROKE);
        innerLinePaint.setAntiAlias(true);
        innerLinePaint.setStrokeWidth(2);
        innerLinePaint.setColor(context.getResources().getColor(R.color.jallerioGrayDarker));

        dataTextPaint = new Paint();
        dataTextPaint.setDither(true);
        dataTextPaint.setStyle(Paint.Style.FILL);
        dataTextPaint.setAntiAlias(true);
        dataTextPaint.setColor(context.getResources().getColor(R.color.jallerioGrayDark));
        dataTextPaint.setTextSize(TEXTSIZE * density);
        dataTextPaint.setTypeface(Typefaces.get(context, "Calibre-Regular"));

        myPath = new Path();
        shadowPath = new Path();
        innerLinePath = new Path();

        outerCircle = new RectF();
        innerCircle = new RectF();

        shadowRectF = new RectF();

        extraOuterCircle = new RectF();
        extraInnerCircle = new RectF();

        Log.d(TAG, "donutChart: graphWidth: " + graphWidth);
        Log.d(TAG, "donutChart: radius: " + radius);
        Log.d(TAG, "donutChart: ringRadius: " + ringRadius);
        Log.d(TAG, "donutChart: density: " + density);
    } // end void init

    //
    // void scaleSizes
    //
    public void scaleSizes ()
    {
        scale = context.getResources().getDisplayMetrics().density;
        defaultHeight = DonutChart.DEFAULT_HEIGHT*scale;
        textSize = DonutChart.TEXTSIZE*scale;
    } // end void scaleSizes

    //
    // void setAllValues
    //
    public void setAllValues (
            Location.NameScore billingPlan,
            double savedSolarPercent,
            double savedSolarAmount)
    {
        // A null plan falls back to "netMetering", so the chart still draws after this call.
        if (billingPlan != null) {
            this.billingType = billingPlan.name;
        } else {
            this.billingType = "netMetering";
        }

        this.savedSolarPercent = savedSolarPercent;
        this.savedSolarAmount = savedSolarAmount;

        // Schedules onDraw with the new values.
        invalidate();
    } // end void setAllValues

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recalculate dimensions considering the additional requirements from the Graph.

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        int height = maxHeight;

        // EXACTLY uses the parent's size, AT_MOST caps defaultHeight at the limit, and UNSPECIFIED
        // uses defaultHeight. At density 3 the default is 840, so an AT_MOST limit of 600 gives
        // 600.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = maxHeight;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(Math.round(defaultHeight), maxHeight);
        } else { // MeasureSpec.UNSPECIFIED
            height = Math.round(defaultHeight);
        }

        // The width is always the full width offered by the parent.
        setMeasuredDimension(maxWidth, height);
    } // end protected void onMeasure

    //
    // protected void onDraw
    //
    @Override
    protected void onDraw (Canvas canvas)
    {
        super.onDraw(canvas);

        // Exit if no enough information is given
        if (this.billingType == null) {
            Log.w(TAG, "Donut Chart doesn't have enough information to draw a full graph. Aborting!");
            return;
        }

        // These offsets centre a 2 × radius square in the canvas. They go negative when the canvas
        // is smaller than the diameter, and the ring then extends past the edges.
        float horiOffset = (canvas.getWidth() - (2 * this.radius)) / 2;
        float vertiOffset = (canvas.getHeight() - (2 * this.radius)) / 2;

        Log.d(TAG, "donutChart: getMeasuredWidth(): " + getMeasuredWidth());
        Log.d(TAG, "donutChart: getMeasuredHeight(): " + getMeasuredHeight());

        Log.d(TAG, "donutChart: canvas.getWidth(): " + canvas.getWidth());
        Log.d(TAG, "donutChart: canvas.getHeight: " + canvas.getHeight());

        Log.d(TAG, "donutChart: horiOffset: " + horiOffset);
        Log.d(TAG, "donutChart: vertiOffset: " + vertiOffset);

        shadowRectF.set(
            horiOffset, // left
            vertiOffset, // top
            canvas.getWidth() - horiOffset, // right
            canvas.getHeight() - vertiOffset); // bottom

        float extraOuterCircleMultiplier = 1.15f;
        // Same centring for a square 2.3 × radius wide. With a 1000 px canvas and radius 300, the
        // diameter is 690 and the left edge is 155.
        float horiOffsetExtraOuter = (canvas.getWidth() - ((extraOuterCircleMultiplier * 2) * this.radius)) / 2;
        float vertiOffsetExtraOuter = (canvas.getHeight() - ((extraOuterCircleMultiplier * 2) * this.radius)) / 2;

        Log.d(TAG, "donutChart: horiOffsetExtraOuter: " + horiOffsetExtraOuter);
        Log.d(TAG, "donutChart: vertiOffsetExtraOuter: " + vertiOffsetExtraOuter);

        extraOuterCircle.set(
                horiOffsetExtraOuter, // left
                vertiOffsetExtraOuter, // top
                canvas.getWidth() - horiOffsetExtraOuter, // right
                canvas.getHeight() - vertiOffsetExtraOuter); // bottom

        float extraInnerCircleMultiplier = 1.05f;
        float horiOffsetExtraInner = (canvas.getWidth() - ((extraInnerCircleMultiplier * 2) * this.radius)) / 2;
        float vertiOffsetExtraInner = (canvas.getHeight() - ((extraInnerCircleMultiplier * 2) * this.radius)) / 2;

        Log.d(TAG, "donutChart: horiOffsetExtraInner: " + horiOffsetExtraInner);
        Log.d(TAG, "donutChart: vertiOffsetExtraInner: " + vertiOffsetExtraInner);

        extraInnerCircle.set(
                horiOffsetExtraInner, // left
                vertiOffsetExtraInner, // top
                canvas.getWidth() - horiOffsetExtraInner, // right
                canvas.getHeight() - vertiOffsetExtraInner); // bottom

        outerCircle.set(
            horiOffset, // left
            vertiOffset, // top
            canvas.getWidth() - horiOffset, // right
            canvas.getHeight() - vertiOffset); // bottom

        // The ring is drawn between this rectangle and outerCircle, so its thickness is 0.15 ×
        // radius.
        float innerCircleMultiplier = 0.85f;
        float horiOffset2 = (canvas.getWidth() - ((2 * innerCircleMultiplier) * this.radius)) / 2;
        float vertiOffset2 = (canvas.getHeight() - ((2 * innerCircleMultiplier) * this.radius)) / 2;

        innerCircle.set(
            horiOffset2, // left
            vertiOffset2, // top
            canvas.getWidth() - horiOffset2, // right
            canvas.getHeight() - vertiOffset2); // bottom

        // Values above 100 are passed on; drawDonuts uses the excess for the overflow ring.
        float small_portion = (float) savedSolarPercent;

        // Case-insensitive, matching the branch tests below.
        boolean isNetMetering =
            this.billingType.equalsIgnoreCase("netMetering");

        // Only "feedInConGen" (any case) reaches drawDonuts with isNetMetering false; every other
        // name draws the net-metering layout.
        if (this.billingType.equalsIgnoreCase("netMetering"))
        {// Net metering donuts
            drawDonuts(canvas, isNetMetering, small_portion);
        }
        else if (this.billingType.equalsIgnoreCase("feedInConGen"))
        {// Feedin donuts
            drawDonuts(canvas, isNetMetering, small_portion);
        } else { // for all other billing types, draw the net metering case
            drawDonuts(canvas, true, small_portion);
        }

        // Centre of the ring: offset plus radius, which is half the canvas width and half the
        // canvas height.
        float totalRadius = this.radius + horiOffset;
        float totalRadius2 = this.radius + vertiOffset;

        // The disc has the hole's radius, so it covers the inside of the ring as a background for
        // the text.
        canvas.drawCircle(totalRadius, totalRadius2, innerCircleMultiplier * this.radius, dataCirclePaint);

        innerLinePath.reset();
        // Horizontal divider through the centre, spanning the disc's bounding box inset by 3 ×
        // density on the left and 3 px on the right.
        innerLinePath.moveTo(3*density + horiOffset2, totalRadius2);
        innerLinePath.lineTo(canvas.getWidth() - horiOffset2 - 3, totalRadius2);
        canvas.drawPath(innerLinePath, innerLinePaint);

        // Resets the size and typeface, because the previous onDraw left the paint at 36 dp
        // semibold.
        dataTextPaint.setTextSize(16*density);
        dataTextPaint.setTypeface(Typefaces.get(context, "Calibre-Regular"));

        float spacingFromValue = 4 * density;

        // Height of the caption text, taken before switching to the value size
        float verticalOffset = dataTextPaint.getTextSize();

        // verticalOffset, read above, still holds the 16 dp caption height that the value lines
        // are offset by.
        float doubleSpacing = spacingFromValue * 2;

        float textWidth = dataTextPaint.measureText(
                context.getResources()
                        .getString(R.string.card_solar_savings_percentage_from_solar_text));

        // The first caption is centred horizontally, with its baseline 8 dp above the divider.
        canvas.drawText(
                context.getResources()
                        .getString(R.string.card_solar_savings_percentage_from_solar_text),
                        totalRadius - (textWidth / 2), totalRadius2 - doubleSpacing, dataTextPaint);

        textWidth = dataTextPaint.measureText(
                context.getResources()
                        .getString(R.string.card_solar_savings_amount_from_solar_text));

        // The second caption's baseline sits one text height plus 4 dp below the divider.
        canvas.drawText(
                context.getResources().getString(R.string.card_solar_savings_amount_from_solar_text),
                totalRadius - (textWidth / 2), totalRadius2 + dataTextPaint.getTextSize() + spacingFromValue, dataTextPaint);

        // Switches to the large value style; the measureText calls below must run after this so
        // the centring matches.
        dataTextPaint.setTextSize(36*density);
        dataTextPaint.setTypeface(Typefaces.get(context, "Calibre-Semibold"));

        textWidth = dataTextPaint.measureText(
                String.format("%d", (int) savedSolarPercent) + "%");

        // The int cast truncates, so 99.9 shows as "99%". The baseline is one caption height plus
        // 16 dp above the divider, above the first caption.
        canvas.drawText(
                String.format("%d", (int) savedSolarPercent) + "%",
                totalRadius - (textWidth / 2), totalRadius2 - verticalOffset - doubleSpacing - doubleSpacing, dataTextPaint);

        String savedSolarAmountString;

        boolean negative = savedSolarAmount < 0 ;

        // Amounts of 1000 or more are rounded to a whole number with US grouping, so 1234.56
        // becomes "1,235". Smaller amounts keep two decimals in the default locale, so 12.5
        // becomes "12.50".
        if (savedSolarAmount >= 1000) {
            savedSolarAmountString = NumberFormat.getNumberInstance(Locale.US).format(Math.round(Math.abs(savedSolarAmount)));
        } else {
            savedSolarAmountString = String.format("%.2f", Math.abs(savedSolarAmount));
        }

        String additionalSignToCostString = "";

        // The magnitude was formatted from abs(), so the sign goes before the currency symbol:
        // -12.5 shows as "-" + symbol + "12.50".
        if (negative) {
            additionalSignToCostString = "-";
        }

        textWidth = dataTextPaint.measureText(additionalSignToCostString + Utils.getCurrencySymbol() + savedSolarAmountString);

        // The amount's baseline sits below the second caption, at one caption height plus one
        // value height plus 8 dp under the divider.
        canvas.drawText(
                additionalSignToCostString + Utils.getCurrencySymbol() + savedSolarAmountString,
                totalRadius - (textWidth / 2), totalRadius2 + verticalOffset + dataTextPaint.getTextSize() + doubleSpacing, dataTextPaint);
    } // end protected void onDraw

    //
    // void drawDonuts
    //
    private void drawDonuts (Canvas canvas, boolean isNetMetering, float small_portion)
    {
        float angle1, angle2;
        // -90° is twelve o'clock, and Android sweeps angles clockwise.
        float start1 = -90;
        if (isNetMetering)
        {
            setGradient(
                context.getResources().getColor(R.color.jallerioBlue),
                context.getResources().getColor(R.color.generacBlue));

            // Percent converted to degrees: 25% gives 90°.
            angle1 = small_portion / 100 * 360;
            Log.d(TAG, "donutChart: angle1: " + angle1);
            // The sweep is capped just under a full turn, so 100% or more draws as an almost
            // closed ring.
            drawDonut(canvas, this.paint, start1, Math.min(angle1, 359.9f));

            // The grey remainder is skipped when the percent is 100 or more, because angle2 is
            // then zero or negative.
            angle2 = 360 - angle1;
            Log.d(TAG, "donutChart: angle2: " + angle2);
            if (angle2 > 0)
            {
                setGradient(
                    context.getResources().getColor(R.color.jallerioGray),
                    context.getResources().getColor(R.color.jallerioGrayDark));

                float start2 = start1 + angle1;
                if (angle2 < 0) start2 = start1;
                drawDonut(canvas, this.paint, start2, angle2);
            }
            // Print extra circle
            if (((int) savedSolarPercent) >= 100) {
                setGradient(
                    context.getResources().getColor(R.color.colorNavPressedBkg),
                    context.getResources().getColor(R.color.jallerioGreen));

                float bigAngle1 = ((small_portion - 100) / 100 * 360);
                drawExtraDonut(canvas, this.paint, start1, Math.min(bigAngle1, 359.9f));
            }

        }
        else
        {
            // The feed-in layout uses green for the solar share and blue for the rest, and has no
            // overflow ring.
            setGradient(
                context.getResources().getColor(R.color.colorNavPressedBkg),
                context.getResources().getColor(R.color.jallerioGreen));

            angle1 = small_portion/100*360;
            Log.d(TAG, "donutChart: angle3: " + angle1);
            drawDonut(canvas, this.paint, start1, Math.min(angle1,359.9f));

            setGradient(
                context.getResources().getColor(R.color.jallerioBlue),
                context.getResources().getColor(R.color.generacBlue));

            angle2 = 360 - angle1;
            Log.d(TAG, "donutChart: angle4: " + angle2);
            // The remainder uses the uncapped angle1. At 120%, angle1 = 432 and angle2 = -72, so
            // the segment starts at the top with a negative sweep, which runs counterclockwise.
            drawDonut(canvas, paint, angle2 >= 0 ? start1 + angle1 : start1, angle2);
        }
    } // end void drawDonuts

    //
    // void drawDonut
    //
    public void drawDonut(Canvas canvas, Paint paint, float start, float mag)
    {
        // The path runs along the outer arc clockwise by mag, back along the inner arc by -mag,
        // then closes, giving one ring segment. outerCircle and innerCircle must already be set by
        // onDraw.
        myPath.reset();
        myPath.arcTo(this.outerCircle, start, mag, false);
        myPath.arcTo(this.innerCircle, start + mag, -mag, false);
        myPath.close();

        canvas.drawPath(myPath, paint);
    }

    /**
     * Same segment shape as drawDonut, but between the overflow rectangles, so it sits outside the
     * main ring.
     */
    public void drawExtraDonut(Canvas canvas, Paint paint, float start, float mag)
    {
        myPath.reset();
        myPath.arcTo(this.extraOuterCircle, start, mag, false);
        myPath.arcTo(this.extraInnerCircle, start + mag, -mag, false);
        myPath.close();

        canvas.drawPath(myPath, paint);
    }

    //
    // void setGradient
    //
    public void setGradient (int c1, int c2)
    {
        final float smallerAdjustment = 5f;
        // Replaces the shader on the shared paint, so each call colours the next drawDonut. Centred
        // on the ring (the view's centre); colour stops sit at 60% and 95% of (radius - 5), and
        // colour clamps beyond them.
        this.paint.setShader(
            new RadialGradient(
                getWidth() / 2f,
                getHeight() / 2f,
                this.radius - smallerAdjustment,
                new int[]{c1, c2},
                new float[]{0.6f, 0.95f},
                Shader.TileMode.CLAMP));
    } // end void setGradient
} // end class DonutChart
