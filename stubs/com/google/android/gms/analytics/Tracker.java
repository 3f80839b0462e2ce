/*
 * STAND-IN, NOT PART OF THE APP: a plain replacement for Google Analytics' Tracker (its
 * implementation is not served).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the fields set on it and sends nothing.
 */
public class Tracker {
    /**
     * Unread here; the real Tracker adds these to each hit sent.
     */
    private final Map<String, String> fields = new HashMap<>();

    public void setHostname(String hostname) {
        fields.put("&dh", hostname);
    }

    public void setAppVersion(String version) {
        fields.put("&av", version);
    }

    public void setAppInstallerId(String installerId) {
        fields.put("&aiid", installerId);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }
}
