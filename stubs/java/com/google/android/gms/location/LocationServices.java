// Stand-in for Google Play services location: the Play services app is not on this device, so
// locations and the settings check come from android.location.LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final SettingsApi SettingsApi = new SettingsApi();

	private static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static class FusedLocationProviderApi {
		private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

		@SuppressLint("MissingPermission")
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener) {
			removeLocationUpdates(client, listener);
			android.location.LocationListener forward = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			listeners.put(listener, forward);
			// Updates come from the GPS provider alone, on the main looper, unlike the fused
			// provider in Play services, which can also draw on network sources.
			locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
					request.interval, request.smallestDisplacement, forward, Looper.getMainLooper());
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener forward = listeners.remove(listener);
			if (forward != null)
				locationManager(client).removeUpdates(forward);
		}
	}

	public static class SettingsApi {
		/**
		 * SUCCESS when the GPS provider is on; else RESOLUTION_REQUIRED, whose resolution opens the
		 * location settings.
		 */
		public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
				LocationSettingsRequest request) {
			// The request argument is ignored in this stub, so only whether the GPS provider is on
			// decides the status, unlike Play services, which checks the device settings against
			// the location requests it was given.
			boolean gps = locationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER);
			Status status = gps ? new Status(LocationSettingsStatusCodes.SUCCESS, null)
					: new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
							new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			return new PendingResult<>(new LocationSettingsResult(status));
		}
	}
}
