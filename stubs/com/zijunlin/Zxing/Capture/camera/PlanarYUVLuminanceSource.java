// Stand-in for the ZXing capture code's PlanarYUVLuminanceSource: the luminance (Y) plane of a
// camera preview frame, the whole frame being the scanned area; ZXing's own source reads it.
package com.zijunlin.Zxing.Capture.camera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * One grey level per pixel from the first width * height bytes of a YUV frame.
 */
public final class PlanarYUVLuminanceSource extends LuminanceSource {

    private final com.google.zxing.PlanarYUVLuminanceSource source;

    public PlanarYUVLuminanceSource(byte[] yuvData, int width, int height) {
        super(width, height);
        source = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, width, height, 0, 0, width, height, false);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }

    /** The frame as a greyscale bitmap. */
    public Bitmap renderCroppedGreyscaleBitmap() {
        byte[] matrix = getMatrix();
        int[] pixels = new int[matrix.length];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | ((matrix[i] & 0xff) * 0x00010101);
        }
        return Bitmap.createBitmap(pixels, getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    }
}
