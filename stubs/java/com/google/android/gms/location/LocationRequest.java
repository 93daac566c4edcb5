// Stand-in for Google Play services location: the called members only.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval;
	float smallestDisplacement;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/** android.location gives no faster rate than the interval, so this is not kept. */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	/** Updates come from the GPS provider, the high-accuracy one, whatever the priority. */
	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
