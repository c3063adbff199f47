package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for play-services-maps CameraUpdate: a camera target with a zoom, or bounds to fit with padding. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, for a view of width x height px at the given density. Bounds are
     * centred (in Mercator y) and get the largest zoom that fits them inside the padding; with no room
     * (no laid-out view) the zoom stays as it was.
     */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) return new CameraPosition(target, zoom);
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        float newZoom = current.zoom;
        if (width > 2 * padding && height > 2 * padding) {
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) lngSpan += 360;
            double ySpan = north - south;
            double zx = log2((width - 2 * padding) / density / 256.0 / (lngSpan / 360));
            double zy = log2((height - 2 * padding) / density / 256.0 / (ySpan / (2 * Math.PI)));
            newZoom = (float) Math.min(zx, zy);
        }
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), bounds.getCenter().longitude);
        return new CameraPosition(center, newZoom);
    }

    private static double log2(double d) {
        return Math.log(d) / Math.log(2);
    }
}
