package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Plain stand-in for Google Analytics' GoogleAnalytics (its implementation is not served): hands
 * out trackers that send nothing.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker configuration resource is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
