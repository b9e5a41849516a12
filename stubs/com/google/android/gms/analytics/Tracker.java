// Stand-in for the analytics tracker (no analytics service here): each hit is logged under the tag
// "Tracker" with the screen name it was sent for.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Only logs the hit, whereas the real tracker sends it.
        Log.i("Tracker", hit.get("type") + " " + screenName);
    }
}
