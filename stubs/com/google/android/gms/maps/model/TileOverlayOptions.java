package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps TileOverlayOptions. */
public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
