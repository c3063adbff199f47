package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for play-services-maps Projection: Web Mercator maths for a camera over a view of a given
 * size, with 256 dp per world width at zoom 0. A map without a laid-out view sees only its target.
 */
public final class Projection {
    private final CameraPosition camera;
    private final double width, height;

    /** width and height in dp. */
    Projection(CameraPosition camera, double width, double height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom);
        double halfLng = width / 2 / world * 360;
        double y = mercatorY(camera.target.latitude), halfY = height / 2 / world * 2 * Math.PI;
        return new VisibleRegion(new LatLng(latitude(y - halfY), camera.target.longitude - halfLng),
                new LatLng(latitude(y + halfY), camera.target.longitude + halfLng));
    }

    /** Mercator y of a latitude, in radians (the world is 2 pi high). */
    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(mercatorY)));
    }
}
