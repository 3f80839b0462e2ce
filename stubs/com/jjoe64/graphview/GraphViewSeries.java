/*
 * STAND-IN, NOT PART OF THE APP: replaces the project's fork of the graph library, which is not
 * served; written from this app's callers.
 */
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Points in rising x order drawn in one style, and the data tips (edges) shown on them. It may be
 * changed from any thread; the graphs showing it redraw on their UI thread.
 */
public class GraphViewSeries {

    public static class GraphViewSeriesStyle {
        public enum LineStyle {
            SOLID,
            DASHED
        }

        final int color;
        /** Line width in pixels. */
        final int thickness;
        final LineStyle lineStyle;

        public GraphViewSeriesStyle(int color, int thickness) {
            this(color, thickness, LineStyle.SOLID);
        }

        public GraphViewSeriesStyle(int color, int thickness, LineStyle lineStyle) {
            this.color = color;
            this.thickness = thickness;
            this.lineStyle = lineStyle;
        }
    }

    final GraphViewSeriesStyle style;
    /** Whether this series' points set the graph's y bounds (the always-on baseline does not). */
    final boolean inBounds;
    private GraphViewDataInterface[] values;
    private GraphViewDataTipInterface[] tips = new GraphViewDataTipInterface[0];
    private final List<GraphView> graphViews = new CopyOnWriteArrayList<>();

    /**
     * This stub drops the description, unlike GraphView, which keeps it for the series' legend.
     */
    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewDataInterface[] values, boolean inBounds) {
        this.style = style;
        this.values = values.clone();
        this.inBounds = inBounds;
    }

    void addGraphView(GraphView graphView) {
        graphViews.add(graphView);
    }

    synchronized GraphViewDataInterface[] getValues() {
        return values;
    }

    synchronized GraphViewDataTipInterface[] getTips() {
        return tips;
    }

    /**
     * Adds a point after the last one and keeps only the newest maxDataCount points, dropping the
     * tips left of the first point kept. A point not right of the last one is refused: false.
     */
    public boolean appendData(GraphViewDataInterface value, boolean scrollToEnd, int maxDataCount) {
        synchronized (this) {
            int n = values.length;
            if (n > 0 && value.getX() <= values[n - 1].getX()) {
                return false;
            }
            int keep = Math.max(0, Math.min(n, maxDataCount - 1));
            GraphViewDataInterface[] next = new GraphViewDataInterface[keep + 1];
            System.arraycopy(values, n - keep, next, 0, keep);
            next[keep] = value;
            values = next;

            List<GraphViewDataTipInterface> kept = new ArrayList<>();
            for (GraphViewDataTipInterface tip : tips) {
                if (tip.getX() >= next[0].getX()) {
                    kept.add(tip);
                }
            }
            tips = kept.toArray(new GraphViewDataTipInterface[0]);
        }
        for (GraphView graphView : graphViews) {
            if (scrollToEnd) {
                graphView.scrollToEnd(value.getX());
            }
            graphView.postInvalidate();
        }
        return true;
    }

    public void appendDataTip(GraphViewDataTipInterface tip) {
        synchronized (this) {
            GraphViewDataTipInterface[] next = new GraphViewDataTipInterface[tips.length + 1];
            System.arraycopy(tips, 0, next, 0, tips.length);
            next[tips.length] = tip;
            tips = next;
        }
        redraw();
    }

    public void resetData(GraphViewDataInterface[] values) {
        synchronized (this) {
            this.values = values.clone();
        }
        redraw();
    }

    public void resetData(GraphViewDataInterface[] values, GraphViewDataTipInterface[] tips) {
        synchronized (this) {
            this.values = values.clone();
            this.tips = tips.clone();
        }
        redraw();
    }

    private void redraw() {
        for (GraphView graphView : graphViews) {
            graphView.postInvalidate();
        }
    }
}
