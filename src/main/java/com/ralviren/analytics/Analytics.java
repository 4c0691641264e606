/*
 * Lazily builds one analytics tracker per tracker kind and reports screen views through the app
 * tracker. The first request for a kind reads its id from the injected source, creates the
 * tracker, enables advertising-id collection and caches it in the map. Later requests return the
 * cached tracker. The method is synchronized, so concurrent first requests for a kind create a
 * single tracker.
 */
package com.ralviren.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Analytics {
    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
    }
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    ITrackerIdSource source;
    public Analytics(ITrackerIdSource source){
        this.source = source;
    }
    synchronized Tracker getTracker(TrackerName trackerId, Context context) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            // The library logger logs at every level; the tracker id strings come from the source
            // on first use only.
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker t = null;
            switch (trackerId) {

                case GLOBAL_TRACKER:
                    t = analytics.newTracker(source.getGlobalTracker());
                    break;
                case ECOMMERCE_TRACKER:
                    t = analytics.newTracker(source.getEcomerceTracker());
                    break;
                // APP_TRACKER falls through to default, so it and any unlisted kind use the app
                // tracker id.
                case APP_TRACKER:

                default:
                    t = analytics.newTracker(source.getAppTracker());
                    break;
            }
            t.enableAdvertisingIdCollection(true);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
    public void sendViewed(ICanBeTracked screen){

        final Context context =  screen.getContext();
        Tracker t = getTracker(TrackerName.APP_TRACKER, context);
        // The screen name is the fully qualified class name, so an instance of com.ralviren.X is
        // reported as "com.ralviren.X".
        t.setScreenName(screen.getClass().getName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
