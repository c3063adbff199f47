package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for play-services-maps Polyline: a line kept in its map's polyline list; draws nothing. */
public final class Polyline {
    private final List<Polyline> owner;
    public final List<LatLng> points;
    public final int color;
    public final float width;
    public final boolean geodesic;

    /** Made by GoogleMap.addPolyline: owner is the map's polyline list. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        geodesic = options.geodesic;
    }

    public void remove() {
        owner.remove(this);
    }
}
