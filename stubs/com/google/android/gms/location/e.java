// Stand-in for the obfuscated location services entry (com.google.android.gms.location.e,
// LocationServices): the API token (a) and the fused location API (b), which hands on to the
// framework's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.f;

public class e {
	/** The location API, given to the API client builder. */
	public static final com.google.android.gms.common.api.a a = new com.google.android.gms.common.api.a("LocationServices.API");

	/** The fused location API. */
	public static final FusedLocationApi b = new FusedLocationApi();

	public static class FusedLocationApi {
		/** The newest last known location over the providers, or null (none, or no permission). */
		public Location a(f client) {
			if (!client.hasApi(e.a)) throw new IllegalStateException("location API not added to the client");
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
