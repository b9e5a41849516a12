/*
 * Creates Google Analytics trackers lazily, one per TrackerName, caches them in a map and sends
 * screen-view hits through the APP_TRACKER entry. Every name builds its tracker from the same
 * global_tracker XML resource.
 */
package vivian.com.levi24htintuc.common;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

import vivian.com.levi24htintuc.R;

public class Tracker {
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER
	}
    HashMap<TrackerName, com.google.android.gms.analytics.Tracker> mTrackers = new HashMap<TrackerName, com.google.android.gms.analytics.Tracker>();

    /**
     * Synchronized so two callers cannot both miss the cache and create separate trackers for one
     * name; the first call for a name creates it and later calls get the cached one.
     */
    synchronized com.google.android.gms.analytics.Tracker getTracker(TrackerName trackerId, Context context) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            com.google.android.gms.analytics.Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(R.xml.global_tracker)
		            : (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(R.xml.global_tracker)
		            : analytics.newTracker(R.xml.global_tracker);

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public void track(String screenName, Context context){
    	com.google.android.gms.analytics.Tracker t = getTracker(TrackerName.APP_TRACKER, context);
    	// The screen name is set before sending so the hit is recorded against it.
    	t.setScreenName(screenName);
    	t.send(new HitBuilders.AppViewBuilder().build());
    }
}
