package com.google.android.gms.maps;

/** Stand-in for play-services-maps UiSettings: keeps the switches; there are no controls to show. */
public final class UiSettings {
    /**
     * Public fields take the place of the isScrollGesturesEnabled()-style getters that
     * play-services-maps offers.
     */
    public boolean scrollGestures = true, zoomGestures = true, rotateGestures = true, tiltGestures = true;
    public boolean compass = true, myLocationButton = true, zoomControls, mapToolbar = true, indoorLevelPicker = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPicker = enabled;
    }
}
