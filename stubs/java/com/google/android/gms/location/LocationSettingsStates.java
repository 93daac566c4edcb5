// Stand-in for Google Play services location: the called members only.
package com.google.android.gms.location;

public class LocationSettingsStates {
}
