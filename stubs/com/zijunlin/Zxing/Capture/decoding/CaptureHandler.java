// Part of the stand-in for the ZXing capture code: the scanning activity's handler. It runs a
// decoding thread that reads preview frames with ZXing and hands a found code to the activity.
package com.zijunlin.Zxing.Capture.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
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
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Runs on the main looper. Messages: decode_succeeded (obj the Result, data "barcode_bitmap")
 * passes the code on, decode_failed asks for the next frame, restart_preview starts decoding
 * again after a code was handled. Frames reach the decoding thread as decode (obj the bytes,
 * arg1 the width, arg2 the height); quit stops it.
 */
abstract class CaptureHandler extends Handler {

    private final DecodeThread decodeThread;
    private boolean previewing;

    CaptureHandler(Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        decodeThread = new DecodeThread(this, decodeFormats, characterSet);
        decodeThread.start();
        restartPreviewAndDecode();
    }

    /** Hands a found code and its greyscale frame to the activity. */
    abstract void handleDecode(Result result, Bitmap barcode);

    @Override
    public void handleMessage(Message message) {
        int what = message.what;
        if (what == R.id.decode_succeeded) {
            previewing = false;
            Bitmap barcode = message.getData().getParcelable("barcode_bitmap");
            handleDecode((Result) message.obj, barcode);
        } else if (what == R.id.decode_failed) {
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        } else if (what == R.id.restart_preview) {
            restartPreviewAndDecode();
        }
    }

    /** Stops the decoding thread and drops results not handled yet. */
    public void quitSynchronously() {
        previewing = false;
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (!previewing) {
            previewing = true;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    /** The decoding thread: decodes each frame with a MultiFormatReader and reports back. */
    private static final class DecodeThread extends Thread {

        private final Handler resultHandler;
        private final Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        private final CountDownLatch ready = new CountDownLatch(1);
        private Handler handler;

        DecodeThread(Handler resultHandler, Vector<BarcodeFormat> decodeFormats, String characterSet) {
            this.resultHandler = resultHandler;
            // Without formats the reader tries every format it knows.
            if (decodeFormats != null && !decodeFormats.isEmpty()) {
                hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            }
            if (characterSet != null) {
                hints.put(DecodeHintType.CHARACTER_SET, characterSet);
            }
        }

        Handler getHandler() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return handler;
        }

        @Override
        public void run() {
            Looper.prepare();
            final MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == R.id.decode) {
                        decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                    } else if (message.what == R.id.quit) {
                        Looper.myLooper().quit();
                    }
                }
            };
            ready.countDown();
            Looper.loop();
        }

        private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
            PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
            Result result = null;
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // no code in this frame
            } finally {
                reader.reset();
            }
            if (result != null) {
                Message message = Message.obtain(resultHandler, R.id.decode_succeeded, result);
                Bundle bundle = new Bundle();
                bundle.putParcelable("barcode_bitmap", source.renderCroppedGreyscaleBitmap());
                message.setData(bundle);
                message.sendToTarget();
            } else {
                Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
