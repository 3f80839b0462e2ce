/*
 * Feeds EndlessScrollListener hand-made onScroll values (view, first visible row, visible rows,
 * total rows) and records each onLoadMore call as "page/total". It checks that the listener asks
 * once per page near the end, waits while loading, and asks again for the same page after
 * setLoading(false).
 */
package com.jallerio.neuriohome.vendor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EndlessScrollListenerTest {

    @Test
    public void asksForTheNextPageNearTheEndOnceUntilItArrives() {
        List<String> asked = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                asked.add(page + "/" + totalItemsCount);
            }
        };
        listener.onScroll(null, 0, 10, 0);   // nothing shown yet
        listener.onScroll(null, 0, 10, 20);  // first page: 15 rows below the top of the last 5
        listener.onScroll(null, 6, 10, 20);  // within 5 rows of the end: page 2
        listener.onScroll(null, 7, 10, 20);  // still loading
        listener.setLoading(false);          // the fetch brought nothing new (ApplianceActivity)
        listener.onScroll(null, 7, 10, 20);  // page 2 again
        listener.onScroll(null, 7, 10, 40);  // page 2 arrived, far from its end
        listener.onScroll(null, 26, 10, 40); // page 3
        // Page 2 is asked for twice at 20 rows, once and again after loading was cleared; page 3
        // is asked for once the total reaches 40 and row 26 is shown (26 + 10 is within 5 of 40).
        assertEquals("[2/20, 2/20, 3/40]", asked.toString());
    }
}
