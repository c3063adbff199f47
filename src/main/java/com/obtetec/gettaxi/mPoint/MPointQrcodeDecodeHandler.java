/*
 * Decodes QR codes for the m-point scan screen as a Handler: a decode message carries a camera
 * frame's bytes, with the width in arg1 and the height in arg2, and a quit message stops the
 * looper of the thread this handler runs on. Each frame is turned a quarter turn and decoded with
 * a ZXing MultiFormatReader that gets the caller's hints once in the constructor. The outcome goes
 * to the activity's handler as decode_succeeded, carrying the result and a cropped greyscale
 * bitmap, or as decode_failed.
 */
package com.obtetec.gettaxi.mPoint;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obtetec.gettaxi.R;
import com.zijunlin.Zxing.Capture.camera.CameraManager;
import com.zijunlin.Zxing.Capture.camera.PlanarYUVLuminanceSource;

import java.util.Hashtable;

public class MPointQrcodeDecodeHandler extends Handler {

    private static final String TAG = "MPointQrcodeDecodeHandler";
    private final ActivityMPointScanQrcode activity;
    private final MultiFormatReader multiFormatReader;

    MPointQrcodeDecodeHandler(ActivityMPointScanQrcode activity,
                         Hashtable<DecodeHintType, Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.activity = activity;
    }


    @Override
    public void handleMessage(Message message) {
        int what = message.what;
        if (what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (what == R.id.quit) {
            Looper.myLooper().quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        long start = System.currentTimeMillis();
        Result rawResult = null;

        // rotate the frame by 90 degrees
        byte[] rotatedData = new byte[data.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                rotatedData[x * height + height - y - 1] = data[x + y * width];
        }
        int tmp = width; // swap width and height for the rotated frame
        width = height;
        height = tmp;
        data = rotatedData;


        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // A frame with no code throws ReaderException, which only leaves rawResult null; reset
        // clears the reader's state before the next frame either way.
        try {
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // continue
        } finally {
            multiFormatReader.reset();
        }

        if (rawResult != null) {
            // The logged time covers the rotation as well as the decoding.
            long end = System.currentTimeMillis();
            Log.d(TAG, "Found barcode (" + (end - start) + " ms):\n" + rawResult.toString());
            Message message = Message.obtain(activity.getHandler(), R.id.decode_succeeded, rawResult);
            Bundle bundle = new Bundle();
            bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message message = Message.obtain(activity.getHandler(), R.id.decode_failed);
            message.sendToTarget();
        }
    }
}
