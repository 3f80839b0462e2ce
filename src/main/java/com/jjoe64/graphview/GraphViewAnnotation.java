/*
 * Draws subclass-supplied text on a graph canvas: each draw fetches the text and a logical
 * Position, converts it to pixels through the given ValuePositionConverter, and paints it in a
 * fixed typeface.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jallerio.neuriohome.utils.Typefaces;

public abstract class GraphViewAnnotation {
    private Position position;
    private int color = 0xff000000;
    private String text = "";

    public abstract String getAnnotationText();
    public abstract Position getAnnotationPosition();

    public void setColor(int c) {
        color = c;
    }

    public void draw(Context context, Canvas canvas, ValuePositionConverter value_position_converter) {
        this.position = getAnnotationPosition();
        Position to_draw_position = value_position_converter.getPosition(this.position);

        Paint paint = new Paint();
        paint.setTypeface(Typefaces.get(context, "Calibre-Regular"));
        paint.setColor(color);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);

        // A RIGHT-anchored x moves left by the text width, so the label ends at that edge instead
        // of starting there; the converter must return a non-null x.
        if(this.position.x == null && this.position.rel_x == GraphPosition.RIGHT) {
            to_draw_position.x -= Math.round(paint.measureText(this.getAnnotationText()));
        }

        canvas.drawText(this.getAnnotationText(), to_draw_position.x, to_draw_position.y, paint);
    }
}
