/*
 * STAND-IN, NOT PART OF THE APP: replaces the project's fork of the graph library, which is not
 * served; written from this app's callers.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jallerio.neuriohome.CostCalculator;
import com.jallerio.neuriohome.R;
import com.jallerio.neuriohome.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each series as a solid or dashed line, optionally with a dot on each point, marks the data
 * tips (edges) of a series and shows the size of the visible one, and draws the annotations. A tap
 * near a tip marker shows that tip; a tap elsewhere hides the visible one.
 */
public class LineGraphView extends GraphView {

    public interface OnDataTipVisiblilityChanged {
        void onVisibilityChanged(double dataTipX, boolean visible);
    }

    private boolean drawDataPoints;
    /** x of the tip whose size is shown, or -1. */
    private double visibleDataTipX = -1;
    private OnDataTipVisiblilityChanged onDataTipVisiblilityChanged;
    private final List<GraphViewAnnotation> annotations = new ArrayList<>();
    /** Layout height before landscape mode, or null outside it. */
    private Integer portraitHeight;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValuePositionConverter converter = new ValuePositionConverter() {
        @Override
        public Position getPosition(Position p) {
            int x = Math.round(p.x != null ? toPxX(p.x) : p.rel_x == GraphPosition.LEFT ? plot.left : plot.right);
            int y = Math.round(p.y != null ? toPxY(p.y) : p.rel_y == GraphPosition.TOP ? plot.top : plot.bottom);
            return new Position(x, y);
        }
    };

    public LineGraphView(Context context, String title) {
        super(context, title);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public void setDrawDataPoints(boolean drawDataPoints) {
        this.drawDataPoints = drawDataPoints;
        postInvalidate();
    }

    public void addAnnotation(GraphViewAnnotation annotation) {
        annotations.add(annotation);
        postInvalidate();
    }

    public void setOnDataTipVisiblilityChanged(OnDataTipVisiblilityChanged listener) {
        onDataTipVisiblilityChanged = listener;
    }

    /**
     * Shows the size of the tip at x; -1 hides it. The listener hears of the tip hidden and of the
     * one shown.
     */
    public void setVisibleDataTipX(double x) {
        double old = visibleDataTipX;
        if (x == old) return;
        visibleDataTipX = x;
        if (onDataTipVisiblilityChanged != null) {
            if (old != -1) onDataTipVisiblilityChanged.onVisibilityChanged(old, false);
            if (x != -1) onDataTipVisiblilityChanged.onVisibilityChanged(x, true);
        }
        postInvalidate();
    }

    /** Sets the graph's layout height to the given dp, until disableLandscapeMode. */
    public void enableLandscapeMode(int heightDp) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (portraitHeight == null) portraitHeight = params.height;
        params.height = Math.round(heightDp * getResources().getDisplayMetrics().density);
        setLayoutParams(params);
    }

    public void disableLandscapeMode() {
        if (portraitHeight == null) return;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = portraitHeight;
        portraitHeight = null;
        setLayoutParams(params);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewSeries s) {
        GraphViewSeries.GraphViewSeriesStyle style = s.style;
        int thickness = Math.max(1, style.thickness);
        linePaint.setColor(style.color);
        linePaint.setStrokeWidth(thickness);
        linePaint.setPathEffect(style.lineStyle == GraphViewSeries.GraphViewSeriesStyle.LineStyle.DASHED
                ? new DashPathEffect(new float[]{4 * thickness, 3 * thickness}, 0) : null);
        fillPaint.setColor(style.color);

        GraphViewDataInterface[] values = s.getValues();
        Path path = new Path();
        for (int i = 0; i < values.length; i++) {
            float x = toPxX(values[i].getX()), y = toPxY(values[i].getY());
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
            // The dot radius here is the line thickness, unlike GraphView's LineGraphView, whose
            // dots take their own settable radius.
            if (drawDataPoints) canvas.drawCircle(x, y, thickness, fillPaint);
        }
        canvas.drawPath(path, linePaint);

        for (GraphViewDataTipInterface tip : s.getTips()) {
            canvas.drawCircle(toPxX(tip.getX()), toPxY(tip.getY()), 3 * thickness, fillPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // a tip that scrolled off the left is hidden
        if (visibleDataTipX != -1 && visibleDataTipX < minX) {
            setVisibleDataTipX(-1);
        }
        GraphViewDataTipInterface tip = findTip(visibleDataTipX);
        if (tip != null) {
            float pad = textPaint.getTextSize() / 2;
            String text = tipText(tip);
            float width = textPaint.measureText(text) + 2 * pad;
            float left = Math.max(plot.left, Math.min(toPxX(tip.getX()) - width / 2, plot.right - width));
            float bottom = Math.max(plot.top + 3 * pad, toPxY(tip.getY()) - 2 * pad);
            fillPaint.setColor(0xcc333333);
            canvas.drawRoundRect(left, bottom - 3 * pad, left + width, bottom, pad, pad, fillPaint);
            int color = textPaint.getColor();
            textPaint.setColor(Color.WHITE);
            canvas.drawText(text, left + pad, bottom - pad, textPaint);
            textPaint.setColor(color);
        }

        for (GraphViewAnnotation annotation : annotations) {
            annotation.draw(getContext(), canvas, converter);
        }
    }

    /** Edge size with its sign, in the unit or, when the tip asks for cost, in cost per hour. */
    private String tipText(GraphViewDataTipInterface tip) {
        double edge = tip.getEdgeSize();
        String sign = edge < 0 ? "-" : "+";
        if (tip.showCost()) {
            return sign + Utils.getCostString(CostCalculator.getCostPerKw(Math.abs(edge) / 1000.0))
                    + getResources().getString(R.string.unit_perhour);
        }
        return sign + Math.round(Math.abs(edge)) + " " + unitText;
    }

    private GraphViewDataTipInterface findTip(double x) {
        if (x == -1) return null;
        for (GraphViewSeries s : series) {
            for (GraphViewDataTipInterface tip : s.getTips()) {
                if (tip.getX() == x) return tip;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() != MotionEvent.ACTION_UP) return false;

        // nearest tip marker within 24 dp of the tap
        float reach = 24 * getResources().getDisplayMetrics().density;
        double nearestX = -1;
        for (GraphViewSeries s : series) {
            for (GraphViewDataTipInterface tip : s.getTips()) {
                float d = (float) Math.hypot(toPxX(tip.getX()) - event.getX(), toPxY(tip.getY()) - event.getY());
                if (d < reach) {
                    reach = d;
                    nearestX = tip.getX();
                }
            }
        }
        setVisibleDataTipX(nearestX == visibleDataTipX ? -1 : nearestX);
        return true;
    }
}
