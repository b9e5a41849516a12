// Stand-in for the ad service's interstitial (no ad service can be had here): a load is filled at
// once with no ad fetched, show() logs under the tag "InterstitialAd" and uses the ad up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "load " + adUnitId + " for test devices " + request.testDevices);
        // Marked loaded at once, whereas the real ad loads asynchronously.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i(TAG, "show " + adUnitId);
        loaded = false;
    }
}
