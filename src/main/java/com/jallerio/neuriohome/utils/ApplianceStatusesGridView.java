/*
 * GridView that sets its own height once its adapter has items, assuming three columns. Rows
 * holding over-space cells get the fully measured height, and the other rows get the height first
 * laid out. The heights are worked out in a global-layout listener, which each constructor
 * registers with zero over-space cells.
 */
package com.jallerio.neuriohome.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.RelativeLayout;

public class ApplianceStatusesGridView extends GridView {
    /**
     * These are static, so the heights measured by the first grid with items are reused by every
     * later instance. rowOffset is never changed here and stays 0.
     */
    private static int gridRowMinHeight = 0, gridRowMaxHeight = 0, rowOffset = 0;
    private ApplianceStatusesGridView gridView = this;

    public ApplianceStatusesGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateHeight(0);
    }

    public ApplianceStatusesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateHeight(0);
    }

    public ApplianceStatusesGridView(Context context) {
        super(context);
        updateHeight(0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void updateHeight(final int overSpaceCellCount) {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (gridView.getAdapter() != null) {
                    // Three columns are assumed. For example, 7 items give ceil(7/3) = 3 rows, and
                    // 4 over-space cells give 2 rows, capped at rowCount.
                    int rowCount = (int) Math.ceil((double) gridView.getCount() / 3);
                    int overSpaceRowCount = (int) Math.ceil((double) overSpaceCellCount / 3);

                    if (overSpaceRowCount > rowCount) {
                        overSpaceRowCount = rowCount;
                    }

                    // On the first pass with items, the laid-out height becomes the min height and
                    // measure(0, 0), with unspecified specs, gives the max. The listener stays
                    // registered, so the next layout takes the else branch. Example: 3 rows with 2
                    // over-space rows, min 100 and max 160, give 100*1 + 160*2 = 420.
                    if (gridRowMaxHeight == 0 && gridRowMinHeight == 0 && rowOffset == 0) {
                        if (gridView.getAdapter().getCount() > 0) {
                            gridRowMinHeight = gridView.getMeasuredHeight();

                            gridView.measure(0, 0);
                            gridRowMaxHeight = gridView.getMeasuredHeight();

                            RelativeLayout.LayoutParams gridViewlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    (gridRowMinHeight * (rowCount - overSpaceRowCount)) + ((gridRowMaxHeight + rowOffset) * overSpaceRowCount));
                            gridView.setLayoutParams(gridViewlayoutParams);
                        }
                    }
                    else {
                        RelativeLayout.LayoutParams gridViewlayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                (gridRowMinHeight * (rowCount - overSpaceRowCount)) + ((gridRowMaxHeight + rowOffset) * overSpaceRowCount));
                        gridView.setLayoutParams(gridViewlayoutParams);

                        // The listener is removed only after the cached heights are applied. While
                        // the adapter is null, or empty with no heights cached yet, it keeps
                        // firing on every layout.
                        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });
    }
}
