/*
 * Stand-in for the analytics service's GoogleAnalytics (its implementation is not served). It
 * makes trackers that send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * Empty here; in Google Analytics this sets the dispatch period.
	 */
	public void setLocalDispatchPeriod(int seconds) {
	}

	public void dispatchLocalHits() {
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
