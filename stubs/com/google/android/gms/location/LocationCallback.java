package com.google.android.gms.location;

/** Stand-in for play-services-location LocationCallback: receives location updates. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
