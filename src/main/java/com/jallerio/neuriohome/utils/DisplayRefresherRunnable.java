package com.jallerio.neuriohome.utils;

import android.os.Handler;
import android.widget.ArrayAdapter;

/**
 * Calls notifyDataSetChanged every 15 s on the constructing thread's looper. That thread must have
 * a Looper for the Handler to be created.
 */
public class DisplayRefresherRunnable implements Runnable {

    private static final String TAG = DisplayRefresherRunnable.class.getCanonicalName();

    // Posts the refreshes on the looper of the creating thread
    private Handler handler = new Handler();
    private ArrayAdapter adapter;

    /*
     * Constructor for a runnable that periodically refreshes the given adapter.
     */
    public DisplayRefresherRunnable(ArrayAdapter arrayAdapter) {
        adapter = arrayAdapter;
    }

    @Override
    public void run() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Ensure we don't double register
        handler.removeCallbacks(DisplayRefresherRunnable.this);

        // Post a runnable to call itself again after specified seconds
        handler.postDelayed(DisplayRefresherRunnable.this, (15000));
    }

    /**
     * Runs the first refresh after 50 ms, then continues on the 15 s cycle. pause() stops it until
     * the next resume().
     */
    public void resume() {
        //remove any previous callbacks
        handler.removeCallbacks(DisplayRefresherRunnable.this);
        //repost the callback to poll after 50ms
        handler.postDelayed(DisplayRefresherRunnable.this, 50);
    }


    public void pause() {
        //remove any pending posts of callbacks
        handler.removeCallbacks(this);
    }
}
