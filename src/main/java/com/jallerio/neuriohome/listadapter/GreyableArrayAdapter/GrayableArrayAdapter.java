/*
 * Wraps an ArrayAdapter so that rows at or past a settable position are drawn disabled, and
 * changing that position redraws the list.
 */
package com.jallerio.neuriohome.listadapter.GreyableArrayAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/** Array adaptor that can support grey-out after a certain position in the list.
 */
public class GrayableArrayAdapter<T extends Object> extends ArrayAdapter<T> {

    /**
     * MAX_VALUE leaves every row enabled until a boundary is set; e.g. a boundary of 3 keeps rows
     * 0–2 enabled and disables rows 3 onward.
     */
    private int grayPositionBoundary = Integer.MAX_VALUE;

    public GrayableArrayAdapter(Context context,
                                int textViewResourceId,
                                T[] objects) {
        super(context, textViewResourceId, objects);
    }

    /** Gray everything from this position and beyond */
    public void setGrayPositionBoundary(int boundary) {
        grayPositionBoundary = boundary;
        // Re-runs getView for the visible rows so the new boundary shows at once.
        notifyDataSetChanged();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        v.setEnabled(position < grayPositionBoundary);
        // The inverse of enabled: rows past the boundary are made clickable, so the row view
        // handles its own taps instead of passing them to the list's item-click handling.
        v.setClickable(position >= grayPositionBoundary);
        return v;
    }
}
