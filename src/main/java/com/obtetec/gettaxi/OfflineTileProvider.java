package com.obtetec.gettaxi;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Map tiles from local files, for the offline map of the TMC call-car build: tile zoom/x/y is
 * read from the file tiles/zoom/x/y.png in the app's files, else from that asset; there is no
 * tile when neither exists.
 */
public class OfflineTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Context context = TaxiApp.getAppContext();
        String path = String.format(Locale.US, "tiles/%d/%d/%d.png", zoom, x, y);
        File file = new File(context.getFilesDir(), path);
        try (InputStream in = file.isFile() ? new FileInputStream(file) : context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
        } catch (IOException e) {
            return NO_TILE;
        }
    }
}
