package com.obtetec.gettaxi.mPoint;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.obtetec.gettaxi.R;
import com.zijunlin.Zxing.Capture.camera.CameraManager;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * The handler of ActivityMPointScanQrcode, on the main looper. It runs a decoding thread whose
 * MPointQrcodeDecodeHandler reads preview frames with ZXing. Messages: decode_succeeded (obj the
 * Result, data "barcode_bitmap") hands the code to the activity, decode_failed asks for the next
 * frame, restart_preview starts decoding again after a code was handled.
 */
public final class MPointScanQrcodeHandler extends Handler {

    private final ActivityMPointScanQrcode activity;
    private final DecodeThread decodeThread;
    private boolean previewing;

    public MPointScanQrcodeHandler(ActivityMPointScanQrcode activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        // Without formats the reader tries every format it knows.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        decodeThread = new DecodeThread(activity, hints);
        decodeThread.start();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        int what = message.what;
        if (what == R.id.decode_succeeded) {
            previewing = false;
            Bitmap barcode = message.getData().getParcelable("barcode_bitmap");
            activity.handleDecode((Result) message.obj, barcode);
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

    /** The decoding thread: a looper whose MPointQrcodeDecodeHandler decodes each frame. */
    private static final class DecodeThread extends Thread {

        private final ActivityMPointScanQrcode activity;
        private final Hashtable<DecodeHintType, Object> hints;
        private final CountDownLatch ready = new CountDownLatch(1);
        private Handler handler;

        DecodeThread(ActivityMPointScanQrcode activity, Hashtable<DecodeHintType, Object> hints) {
            this.activity = activity;
            this.hints = hints;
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
            handler = new MPointQrcodeDecodeHandler(activity, hints);
            ready.countDown();
            Looper.loop();
        }
    }
}
