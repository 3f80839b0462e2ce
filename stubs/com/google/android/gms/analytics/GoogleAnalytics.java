/*
 * STAND-IN, NOT PART OF THE APP: a plain replacement for Google Analytics' GoogleAnalytics (its
 * implementation is not served).
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers that send nothing.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    /**
     * The context is ignored here; the real GoogleAnalytics uses it.
     */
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
