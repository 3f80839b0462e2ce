/*
 * STAND-IN, NOT PART OF THE APP: replaces the project's fork of the graph library, which is not
 * served; written from this app's callers.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out title, labels and plot area, scales the series to the viewport (x) and to their bounds
 * (y), and leaves the drawing of each series to the subclass.
 */
public abstract class GraphView extends View {

    public static class GraphViewData implements GraphViewDataInterface {
        private final double x, y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }
    }

    public interface GraphBoundChangeListener {
        void onGraphBoundChanged(float min, float max);
    }

    private final String title;
    private final GraphViewStyle graphViewStyle = new GraphViewStyle();
    protected final List<GraphViewSeries> series = new ArrayList<>();
    /** A viewport size of 0 shows all the data. */
    private double viewportStart, viewportSize;
    private Double manualYMinBound;
    private boolean showHorizontalLabels = true, showVerticalLabels = true, showMax, showMin;
    protected String unitText = "";
    private GraphBoundChangeListener boundChangeListener;
    private float lastMin = Float.NaN, lastMax = Float.NaN;

    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    /** Plot area and bounds of the last draw. */
    protected final RectF plot = new RectF();
    protected double minX, maxX, minY, maxY;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title == null ? "" : title;
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
    }

    public GraphViewStyle getGraphViewStyle() {
        return graphViewStyle;
    }

    public void setShowHorizontalLabels(boolean show) {
        showHorizontalLabels = show;
        postInvalidate();
    }

    public void setShowVerticalLabels(boolean show) {
        showVerticalLabels = show;
        postInvalidate();
    }

    /** Writes the top y bound with its unit at the top of the labels column. */
    public void setShowMax(boolean show) {
        showMax = show;
        postInvalidate();
    }

    /** Writes the bottom y bound with its unit at the bottom of the labels column. */
    public void setShowMin(boolean show) {
        showMin = show;
        postInvalidate();
    }

    /** The bottom y bound is this value instead of the lowest point. */
    public void setManualYMinBound(double min) {
        manualYMinBound = min;
        postInvalidate();
    }

    public void setUnitText(String unitText) {
        this.unitText = unitText;
        postInvalidate();
    }

    /** Called on the UI thread whenever a draw finds other y bounds than the last one. */
    public void setOnGraphBoundChangeListener(GraphBoundChangeListener listener) {
        boundChangeListener = listener;
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        s.addGraphView(this);
        postInvalidate();
    }

    /** Shows x from start to start + size. */
    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        postInvalidate();
    }

    void scrollToEnd(double x) {
        if (viewportSize > 0) {
            viewportStart = x - viewportSize;
        }
    }

    /** The viewport start, or with ignoreViewport (or no viewport) the first x of the data; 0 without data. */
    public double getMinX(boolean ignoreViewport) {
        if (!ignoreViewport && viewportSize > 0) {
            return viewportStart;
        }
        double min = Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            GraphViewDataInterface[] values = s.getValues();
            if (values.length > 0) {
                min = Math.min(min, values[0].getX());
            }
        }
        return min == Double.MAX_VALUE ? 0 : min;
    }

    private double getMaxX() {
        if (viewportSize > 0) {
            return viewportStart + viewportSize;
        }
        double max = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            GraphViewDataInterface[] values = s.getValues();
            if (values.length > 0) {
                max = Math.max(max, values[values.length - 1].getX());
            }
        }
        return max == -Double.MAX_VALUE ? 0 : max;
    }

    protected float toPxX(double x) {
        return (float) (plot.left + (x - minX) / (maxX - minX) * plot.width());
    }

    protected float toPxY(double y) {
        return (float) (plot.bottom - (y - minY) / (maxY - minY) * plot.height());
    }

    /**
     * Labels are rounded to whole numbers in this stub, unlike GraphView, which formats them with
     * a number format that can keep decimals.
     */
    private String yLabel(double y) {
        return Math.round(y) + (unitText.isEmpty() ? "" : " " + unitText);
    }

    protected abstract void drawSeries(Canvas canvas, GraphViewSeries s);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // bounds: x from the viewport, y from the points in it
        minX = getMinX(false);
        maxX = getMaxX();
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            if (!s.inBounds) continue;
            for (GraphViewDataInterface v : s.getValues()) {
                if (v.getX() >= minX && v.getX() <= maxX) {
                    low = Math.min(low, v.getY());
                    high = Math.max(high, v.getY());
                }
            }
        }
        if (high < low) {
            low = high = 0;
        }
        if (manualYMinBound != null) {
            low = manualYMinBound;
        }
        if (high <= low) {
            high = low + 1;
        }
        minY = low;
        maxY = high;
        if ((float) low != lastMin || (float) high != lastMax) {
            lastMin = (float) low;
            lastMax = (float) high;
            if (boundChangeListener != null) {
                boundChangeListener.onGraphBoundChanged(lastMin, lastMax);
            }
        }

        // layout
        float text = textPaint.getTextSize();
        float labelsWidth = 0;
        if (showVerticalLabels || showMax || showMin) {
            labelsWidth = graphViewStyle.verticalLabelsWidth > 0 ? graphViewStyle.verticalLabelsWidth
                    : textPaint.measureText(yLabel(maxY)) + text / 2;
        }
        float top = text / 2 + (title.isEmpty() ? 0 : text * 1.5f);
        float bottom = getHeight() - text / 2 - (showHorizontalLabels ? text * 1.5f : 0);
        plot.set(labelsWidth, top, getWidth() - 1, Math.max(top + 1, bottom));

        // title and labels
        if (!title.isEmpty()) {
            canvas.drawText(title, (getWidth() - textPaint.measureText(title)) / 2, text, textPaint);
        }
        if (showVerticalLabels) {
            int n = graphViewStyle.numVerticalLabels;
            for (int i = 0; i < n; i++) {
                double y = n == 1 ? maxY : maxY - i * (maxY - minY) / (n - 1);
                canvas.drawText(yLabel(y), 0, toPxY(y) + text / 3, textPaint);
            }
        }
        if (showMax) {
            canvas.drawText(yLabel(maxY), 0, plot.top + text, textPaint);
        }
        if (showMin) {
            canvas.drawText(yLabel(minY), 0, plot.bottom, textPaint);
        }
        if (showHorizontalLabels) {
            int n = graphViewStyle.numHorizontalLabels;
            for (int i = 0; i < n; i++) {
                double x = n == 1 ? minX : minX + i * (maxX - minX) / (n - 1);
                // Also rounded to a whole number here, unlike GraphView's formatted x labels.
                String label = String.valueOf(Math.round(x));
                float px = Math.min(toPxX(x), getWidth() - textPaint.measureText(label));
                canvas.drawText(label, px, getHeight() - text / 2, textPaint);
            }
        }
        if (graphViewStyle.gridStyle == GraphViewStyle.GridStyle.BOX) {
            canvas.drawRect(plot, gridPaint);
        }

        canvas.save();
        canvas.clipRect(plot);
        for (GraphViewSeries s : series) {
            drawSeries(canvas, s);
        }
        canvas.restore();
    }
}
