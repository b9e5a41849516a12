// Stand-in for the analytics service (none can be had here): hands out trackers that log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * The config resource is ignored, whereas the real one reads tracker settings from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
