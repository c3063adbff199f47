/*
 * Wraps the caller's list of fixes without copying it.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** Stand-in for play-services-location LocationResult: a batch of fixes, oldest first. */
public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
