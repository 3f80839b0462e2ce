/*
 * Plots per-period prices as a line over a grey fill, spanning the width from the first period's
 * start to finalDate. A dashed line and a translucent wedge then run from the last point to the
 * forecast value at the right edge, followed by a horizontal budget line with its label and a
 * days-remaining caption under the plot. setAllValues stores the data and finds the value range
 * over all prices and the forecast; updateBudget changes only the budget, and both redraw. onDraw
 * sorts the list by start, maps every value with one shared scale built from smallestYValue and
 * topY, and draws fills before lines and text so those stay on top. Nothing is drawn until
 * setAllValues has given a non-empty list, a date and a non-negative day count.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.neuriowrapper.model.ConsumptionSummary;
import com.jallerio.neuriohome.utils.Typefaces;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ForecastGraph extends View {
    //
    // Nested Classes
    //
    public static class PricedConsumptionSummary extends ConsumptionSummary {

        public PricedConsumptionSummary() {
            super();
        }
        
        /**
         * Copies consumptionEnergy, start and end; price keeps its default of 0 until set.
         */
        public PricedConsumptionSummary(ConsumptionSummary consumptionSummary) {
            this.consumptionEnergy = consumptionSummary.consumptionEnergy;
            this.start = consumptionSummary.start;
            this.end = consumptionSummary.end;
        }
        
        // Price plotted for this period.
        public double price;
    }

    //
    // STATIC members
    //
    private static final String TAG = ForecastGraph.class.getName();
    /**
     * Heights and sizes in dp, scaled by density in scaleSizes.
     */
    private static final int DEFAULT_HEIGHT = 210;
    private static final int TEXTSIZE = 16;
    private static final int TOP_PADDING = 2;

    /**
     * Set by setAllValues and sorted in place by onDraw, so the caller's list is reordered.
     */
    private ArrayList<PricedConsumptionSummary> usedSummary;
    private Date finalDate = null;
    /**
     * -1 here and MAX_VALUE for totalForecast mark "not yet set", and onDraw aborts while they
     * remain.
     */
    private long daysLeft = -1;
    private float totalForecast = Float.MAX_VALUE;
    private float budget = -1;
    private Context context;
    private float scale;
    private float defaultHeight;
    private float textSize;
    private float topPadding;
    /**
     * Value range over all prices and the forecast; setAllValues recomputes it each call.
     */
    private double dataMinValue = Double.MAX_VALUE;
    private double dataMaxValue = Double.MIN_VALUE;

    public ForecastGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void setAllValues(
            ArrayList<PricedConsumptionSummary> usedSummary,
            Date             finalDate,
            double           totalForecast,
            long             daysLeft,
            double           budget)
    {
        this.usedSummary = usedSummary;
        this.finalDate = finalDate;
        this.daysLeft = daysLeft;
        this.totalForecast = (float) totalForecast;
        // The budget is stored as a float.
        this.budget = (float) (budget * 100) / 100;
        this.dataMinValue = Double.MAX_VALUE;
        this.dataMaxValue = Double.MIN_VALUE;

        // usedSummary must be non-null here, since the loop dereferences it.
        for (PricedConsumptionSummary usedItem:usedSummary) {
            if (usedItem.price < dataMinValue) {
                dataMinValue = usedItem.price;
            }

            if (usedItem.price > dataMaxValue) {
                dataMaxValue = usedItem.price;
            }
        }
        
        // The forecast joins the range so its endpoint fits on the plot.
        if (this.totalForecast < dataMinValue) {
            dataMinValue = this.totalForecast;
        }
        
        if (this.totalForecast > dataMaxValue) {
            dataMaxValue = this.totalForecast;
        }

        // The range always reaches zero, so the fill has a zero baseline to close on. Prices of 5
        // to 20 give a range of 0 to 20.
        dataMinValue = Math.min(0, dataMinValue);

        invalidate();
    }

    /**
     * The range is not recomputed here; onDraw widens it with the budget itself.
     */
    public void updateBudget(double budget) {
        this.budget = (float)budget;
        invalidate();
    }

    private void scaleSizes() {
        scale = context.getResources().getDisplayMetrics().density;
        defaultHeight = ForecastGraph.DEFAULT_HEIGHT*scale;
        textSize = ForecastGraph.TEXTSIZE*scale;
        topPadding = ForecastGraph.TOP_PADDING*scale;
    }

    private void init() {
        scaleSizes();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Recalculate dimensions considering the additional requirements from the Graph.
        
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        final float scale = context.getResources().getDisplayMetrics().density;

        // Same sizing rule as DonutChart: EXACTLY keeps the parent's size, AT_MOST caps
        // defaultHeight, UNSPECIFIED uses defaultHeight.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = height;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(Math.round(defaultHeight), height);
        } else { // MeasureSpec.UNSPECIFIED
            height = Math.round(defaultHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Exit if no enough information is given
        if (usedSummary == null ||
                usedSummary.isEmpty() ||
                finalDate == null ||
                daysLeft < 0 ||
                totalForecast == Float.MAX_VALUE ||
                dataMinValue == Float.MAX_VALUE) {
            Log.w(TAG, "Forecast Graph doesn't have enough information to draw a full graph. Aborting!");
            return;
        }
        
        // Orders periods by ascending start so the line joins them in time order; equal starts
        // compare as 0.
        Collections.sort(usedSummary, new Comparator<ConsumptionSummary>() {

            @Override
            public int compare(ConsumptionSummary lhs, ConsumptionSummary rhs) { 
                if (lhs.start.after(rhs.start)) {
                    return 1;
                }

                if (lhs.start.equals(rhs.start)) {
                    return 0;
                }

                return -1;
            }
        });

        // Space below the plot is reserved for the days-remaining text: one text height plus 2 dp,
        // plus the top padding.
        float graphHeight = this.getMeasuredHeight() - this.textSize - (2* this.scale) - this.topPadding;
        float graphWidth = this.getMeasuredWidth();

        // Create a paint object:
        Paint graphPaint = new Paint();
        graphPaint.setAntiAlias(true);

        // Consumption
        Path graphedPath = new Path();
        Path fillPath = new Path();

        // The budget widens the range so its line always falls inside the plot.
        float smallestYValue = Math.min((float)dataMinValue, budget);
        float topYValueWOOffsets = Math.max((float)dataMaxValue, budget);

        float topY = topYValueWOOffsets;

        float textPadding = 4;

        float yRange = topYValueWOOffsets - smallestYValue;

        // Leave room above the budget line for the budget text
        if ((this.budget - smallestYValue) / yRange * graphHeight + textPadding * scale + textSize > graphHeight)
        {
            // Raises topY so the budget line sits at least one text height plus padding below the
            // top. With graphHeight 500, range 0–100, budget 100, padding 12 and text 48: topY =
            // 100 × 500 / 440 ≈ 113.6, and the budget line then lands 440 px up, leaving 60 px
            // above it.
            topY = (this.budget - smallestYValue) * graphHeight / (graphHeight - textPadding * scale - textSize) + smallestYValue;
        }

        float firstXPoint = 0;
        // Maps a value so smallestYValue hits the bottom of the plot and topY hits topPadding.
        float firstYPoint = topPadding + (float) (1 - (usedSummary.get(0).price - smallestYValue) / (topY - smallestYValue)) * graphHeight;

        // Gives the y of value 0. With range −20 to 80 it is 0.8, so bottomY is 80% of the way
        // down the plot.
        float bottomYValue = smallestYValue / (topY - smallestYValue) + 1;

        float bottomY = topPadding + graphHeight * bottomYValue;

        // Green when the forecast stays within budget, otherwise red; reused for the wedge and the
        // dashed line.
        int forecastColor = totalForecast <= this.budget ?
                context.getResources().getColor(R.color.jallerioGreen) :
                context.getResources().getColor(R.color.jallerioAlertRed);

        graphedPath.moveTo(firstXPoint, firstYPoint);
        fillPath.moveTo(firstXPoint, firstYPoint);

        float lastX = firstXPoint;
        float lastY = firstYPoint;

        for (PricedConsumptionSummary dataElement:usedSummary) {
            // Each point is placed at its period's end, in proportion between the first start and
            // finalDate. With a first start on day 0, finalDate on day 30 and an end on day 15, x
            // is half the width.
            long firstDateInGraph = usedSummary.get(0).start.getTime();
            lastX = (float)(dataElement.end.getTime() - firstDateInGraph) / (this.finalDate.getTime() - firstDateInGraph) * graphWidth;

            lastY = (1 - ((float) dataElement.price - smallestYValue) / (topY - smallestYValue)) * graphHeight + topPadding;

            graphedPath.lineTo(lastX, lastY);

            fillPath.lineTo(lastX, lastY);
        }

        // Drops to the zero line and back to the start so the filled area sits under the curve.
        fillPath.lineTo(lastX, bottomY);
        fillPath.lineTo(firstXPoint, bottomY);
        fillPath.close();

        // 1. Draw the filled part of the "Bills already paid" graph:
        graphPaint.setStyle(Paint.Style.FILL);
        fillPath.setFillType(Path.FillType.WINDING);
        graphPaint.setColor(context.getResources().getColor(R.color.jallerioGray));
        canvas.drawPath(fillPath, graphPaint);

        // 2. Draw the stroke (actual solid line) of the "Bills already paid" graph:
        graphPaint.setStrokeJoin(Paint.Join.ROUND);
        graphPaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds the line's corners with a 3 px radius.
        graphPaint.setPathEffect(new CornerPathEffect(3));
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setStrokeWidth(this.scale);
        graphPaint.setColor(context.getResources().getColor(R.color.jallerioGrayDarker));
        canvas.drawPath(graphedPath, graphPaint);

        //
        // Forecast part
        //

        graphPaint.setPathEffect(new CornerPathEffect(0));

        // The wedge spans from the last data point to the forecast at the right edge and down to
        // the zero line.
        Path forecastFill = new Path();

        // Forecast value mapped with the same scale as the data.
        float forecastYValue = (1 - (totalForecast - smallestYValue) / (topY - smallestYValue)) * graphHeight + topPadding;

        forecastFill.setFillType(Path.FillType.WINDING);
        forecastFill.moveTo(lastX, lastY);
        forecastFill.lineTo(graphWidth, forecastYValue);
        forecastFill.lineTo(graphWidth, bottomY);
        forecastFill.lineTo(lastX, bottomY);
        forecastFill.lineTo(lastX, lastY);
        forecastFill.close();

        graphPaint.setStyle(Paint.Style.FILL);

        graphPaint.setColor(forecastColor);
        // Applied after setColor, which resets the alpha to the colour's own value; 80 of 255
        // makes the wedge translucent.
        graphPaint.setAlpha(80);
        canvas.drawPath(forecastFill, graphPaint);

        //
        // Days remaining text
        //
        String daysRemainingText = String.format(context.getResources().getString(
                daysLeft == 1 ?
                R.string.card_forecast_dayremaining: 
                R.string.card_forecast_daysremaining),
                daysLeft);

        // The singular string is picked only when daysLeft equals 1.
        graphPaint.setTextSize(textSize);
        graphPaint.setColor(context.getResources().getColor(R.color.jallerioGrayDarker));
        graphPaint.setTypeface(Typefaces.get(this.context, "Calibre-Light"));

        float textWidth = graphPaint.measureText(daysRemainingText);
        // Right-aligned, with its baseline one text height below the plot.
        canvas.drawText(daysRemainingText, graphWidth - textWidth, topPadding + graphHeight + textSize, graphPaint);

        //
        // Budget Line
        //

        float textMargin = 2;

        // Same value-to-y mapping, applied to the budget.
        float budgetY = topPadding + graphHeight * (1 - ((budget - smallestYValue) / (topY - smallestYValue)));
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setColor(context.getResources().getColor(R.color.jallerioGrayDarker));

        canvas.drawLine(0, budgetY, graphWidth, budgetY, graphPaint);

        //
        // Budget Text
        //

        String budgetText = (budget < 0 ? "-" : "") + Utils.getCostString(Math.abs(budget));

        // The budget text stays in the forecast wedge's stroke colour settings but is switched to
        // fill style for drawing.
        graphPaint.setStyle(Paint.Style.FILL);
        graphPaint.setTypeface(Typefaces.get(this.context, "Calibre-Semibold"));

        // Left-aligned, with the baseline 4 dp above the budget line.
        canvas.drawText(budgetText,
                0,
                budgetY - (textPadding * scale),
                graphPaint);

        // Measured while the semibold typeface is still set, so the caption starts 2 dp after the
        // amount as actually drawn.
        float textStart = textMargin * scale + graphPaint.measureText(budgetText);

        graphPaint.setTypeface(Typefaces.get(this.context, "Calibre-Regular"));
        canvas.drawText(context.getResources().getString(R.string.card_forecast_budget_copy),
                textStart,
                budgetY - (textPadding * scale),
                graphPaint);

        // Dashed line

        Path dashedLinePath = new Path();

        dashedLinePath.moveTo(lastX, lastY);
        dashedLinePath.lineTo(graphWidth, forecastYValue);

        graphPaint.setColor(forecastColor);
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setAlpha(255);

        // Dashes of 20 px with 6 px gaps; the alpha was restored to 255 above so the line is
        // opaque.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{20, 6}, 0);
        graphPaint.setPathEffect(dashPathEffect);
        graphPaint.setStrokeWidth(this.scale);

        canvas.drawPath(dashedLinePath, graphPaint);
    }

}
