/*
 * Subscribes to GPS and network location updates when constructed and keeps whichever fix arrived
 * last, answering every read from that one field. The provider list is fixed at construction, so a
 * provider turned on later gets no subscription, though isProviderEnabled and isGpsMode query the
 * live state. Call stop to release the listener from all providers.
 */
package com.welnorex.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the newest fix from the GPS and network providers that are on when it is created, seeded
 * with their last known locations.
 */
public class LocationHelper implements LocationListener {
	private LocationManager locationManager;
	private Location location = null;

	@SuppressLint("MissingPermission")
	public LocationHelper(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
		// GPS comes first, so its last known fix wins when both providers have one.
		for (String provider : providers) {
			if (locationManager.isProviderEnabled(provider)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && location == null)
					location = last;
				// Zero time and zero distance make every update count; callbacks run on the
				// constructing thread's Looper, which that thread must have.
				locationManager.requestLocationUpdates(provider, 0, 0, this);
			}
		}
	}

	public Location getCachedLocation() {
		return location;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Needs a fix: getLocation stays null until a provider had a last known location or reported
	 * one, so check it first.
	 */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/**
	 * True while GPS or the network provider is on.
	 */
	public boolean isProviderEnabled() {
		return isGpsMode() || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isGpsMode() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
