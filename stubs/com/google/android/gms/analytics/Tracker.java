/*
 * Stand-in for the analytics service's Tracker. A hit is written to the log under the tag
 * "Tracker" with the current screen name, and is not sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private String screenName;

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Only logs the hit; the real Tracker dispatches it.
	 */
	public void send(Map<String, String> hit) {
		Log.i("Tracker", hit.get("&t") + " " + screenName);
	}
}
