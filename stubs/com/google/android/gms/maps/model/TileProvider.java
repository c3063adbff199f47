package com.google.android.gms.maps.model;

/** Stand-in for play-services-maps TileProvider: hands the map the tile at (x, y) for a zoom level. */
public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
