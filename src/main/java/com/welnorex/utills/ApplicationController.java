/*
 * Application subclass that lazily builds one Google Analytics Tracker from the global_tracker XML
 * resource and returns that same instance to every caller.
 */
package com.welnorex.utills;

import android.app.Application;

import com.welnorex.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ApplicationController extends Application {
    private Tracker tracker;

    /**
     * synchronized, so concurrent first calls cannot build two trackers.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(30);   //change dispatch to 30s
            analytics.dispatchLocalHits();
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }
}
