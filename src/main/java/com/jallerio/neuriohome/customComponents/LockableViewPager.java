/*
 * A ViewPager whose swipe paging can be switched off with setScrollingEnabled while child views
 * still receive touches.
 */
package com.jallerio.neuriohome.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {

    private boolean mScrollable = true;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /************************************************************************
     * Touch intercepts that block paging while scrolling is disabled
     ************************************************************************/

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Non-move events always reach ViewPager so presses and releases are still handled; a move
        // while locked is not passed on and returns false.
        if (ev.getAction() != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(ev);
        } else if (mScrollable) {
            return super.onTouchEvent(ev);
        }
        return mScrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while locked keeps the pager from taking the gesture away from its
        // children.
        if (!mScrollable) return false;
        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }
}
