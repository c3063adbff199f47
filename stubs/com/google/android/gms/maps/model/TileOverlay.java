package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps TileOverlay: an overlay kept by its map; no tiles are fetched. */
public final class TileOverlay {
    public final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        tileProvider = options.tileProvider;
    }
}
