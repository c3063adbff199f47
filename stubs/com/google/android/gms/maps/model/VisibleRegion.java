package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps VisibleRegion: corners of the area the camera shows. */
public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng farRight;

    public VisibleRegion(LatLng nearLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
    }
}
