// Stand-in for Play services' location entry (LocationServices): the API token and the fused
// location API, which hands on to the framework's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
	/** The location API, given to the API client builder. */
	public static final Api API = new Api("LocationServices.API");

	/** The fused location API. */
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		/** The newest last known location over the providers, or null (none, or no permission). */
		public Location getLastLocation(GoogleApiClient client) {
			if (!client.hasApi(API)) throw new IllegalStateException("location API not added to the client");
			LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			if (manager == null) return null;
			Location newest = null;
			try {
				for (String provider : manager.getAllProviders()) {
					Location location = manager.getLastKnownLocation(provider);
					if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
				}
			} catch (SecurityException ex) {
				return null;
			}
			return newest;
		}
	}
}
