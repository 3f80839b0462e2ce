/*
 * Turns an AbsListView's scroll events into page requests. Each onScroll compares the item count
 * with the last one seen, to notice a page arriving or the list shrinking. It then calls
 * onLoadMore once the last visible row comes near the end.
 */
package com.jallerio.neuriohome.vendor;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list is scrolled to within a few rows of its end. The listener waits
 * (isLoading) until the list grows, or until setLoading(false) is called, before asking again.
 * Pages count from 1 for the data first shown, so the first request is for page 2.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /** Rows left below the visible ones when more is asked for */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /** True until the first data arrives */
    private boolean loading = true;

    public EndlessScrollListener() {
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list was emptied or replaced by a shorter one: start over.
        if (totalItemCount < previousTotalItemCount) {
            // A shorter list restarts the page count, so the next request is for page 1; a shorter
            // list that is not empty is not marked loading and may ask at once.
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }

        // The list grew: a page arrived.
        if (totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // E.g. 20 items, first visible 8, 7 visible: 8 + 7 + 5 = 20 >= 20, so once the first 20
        // items have arrived (currentPage 1) it asks for page 2.
        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = true;
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
