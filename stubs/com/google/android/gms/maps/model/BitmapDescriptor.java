package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for play-services-maps BitmapDescriptor: names a marker image (a resource id or a bitmap). */
public final class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
