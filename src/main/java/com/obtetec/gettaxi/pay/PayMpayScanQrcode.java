/*
 * Scans a payment QR code with the camera and turns its query parameters into the pending payment
 * held in app.mTmpMpayBean, which must be non-null or the screen finishes. The camera opens in
 * onResume once the preview surface exists. MpayScanQrcodeHandler then drives decoding, and
 * handleDecode receives the result. A decoded code opens a web view, moves on to
 * PayMpaySelectPaymethod, or shows an error dialog that restarts the preview. onPause stops the
 * handler and closes the camera, and onDestroy releases the inactivity timer and the beep player.
 */
package com.obtetec.gettaxi.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.util.JDialog;
import com.zijunlin.Zxing.Capture.camera.CameraManager;
import com.zijunlin.Zxing.Capture.decoding.InactivityTimer;
import com.zijunlin.Zxing.Capture.decoding.MpayScanQrcodeHandler;
import com.zijunlin.Zxing.Capture.view.QrcodeScannerMask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class PayMpayScanQrcode extends ModuleActivity {
    public TaxiApp app;
    public Button btnBack;
    public InactivityTimer inactivityTimer;
    public boolean playBeep;
    public boolean vibrate;
    public MpayScanQrcodeHandler handler;
    public Vector<BarcodeFormat> decodeFormats;
    public String characterSet;
    public MediaPlayer mediaPlayer;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public QrcodeScannerMask mask;
    /**
     * Records whether the preview surface currently exists. When it does, onResume opens the
     * camera directly; otherwise it waits for surfaceCreated.
     */
    private boolean hasSurface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_mpay_scan_qrcode);

        findView();
        // findView must run first because init reads surfaceView to get its holder.
        init();
        setListener();
    }

    private void init() {
        app = (TaxiApp) getApplicationContext();

        // finish() does not stop this method, so setup continues; onResume repeats the check and
        // returns early.
        if (app.mTmpMpayBean == null) finish();

        inactivityTimer = new InactivityTimer(this);
        // Must run before any CameraManager.get() call in initCamera or onPause.
        CameraManager.init(this);
        surfaceHolder = surfaceView.getHolder();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        surfaceView = findViewById(R.id.surface);
        mask = findViewById(R.id.mask);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (app.mTmpMpayBean == null) {
            finish();
            return;
        }

        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            // A callback is added on each resume that lacks a surface. surfaceDestroyed removes
            // it, and the hasSurface guard keeps initCamera from running twice.
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (!hasSurface) {
                        hasSurface = true;
                        initCamera(holder);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    hasSurface = false;
                    holder.removeCallback(this);
                }
            });
        }

        decodeFormats = null;
        characterSet = null;
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);

        // The beep is allowed only in normal ringer mode; silent and vibrate modes suppress it.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }

        initBeepSound();
        vibrate = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The handler is stopped before the camera driver closes and is then cleared, so the next
        // initCamera builds a fresh one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }

        CameraManager.get().closeDriver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        inactivityTimer.shutdown();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * If the driver fails to open, a toast is shown and no handler is created, so no decoding
     * takes place.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException | RuntimeException ioe) {
            Toast.makeText(this, "無法開啟相機", Toast.LENGTH_LONG).show();
            return;
        }

        if (handler == null) {
            handler = new MpayScanQrcodeHandler(this, decodeFormats, characterSet);
        }
    }

    public QrcodeScannerMask getMask() {
        return mask;
    }

    /**
     * Every query parameter is copied into the pending payment. For
     * "pay?xa=S1&xb=E1&xc=Q1&xd=100", sid is S1, encode is E1, qrId is Q1 and amt is 100; the code
     * has no "PayFee", so the flow moves to PayMpaySelectPaymethod. Absent parameters become null.
     * Plain text such as "abc" yields null xb and xc, and throwing into the catch shows the error
     * dialog.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        String qrcode = rawResult.getText();

        try {
            Uri uri = Uri.parse(qrcode);
            app.mTmpMpayBean.setSid(uri.getQueryParameter("xa"));
            app.mTmpMpayBean.setEncode(uri.getQueryParameter("xb"));
            app.mTmpMpayBean.setQrId(uri.getQueryParameter("xc"));
            app.mTmpMpayBean.setAmt(uri.getQueryParameter("xd"));
            app.mTmpMpayBean.setDphwid(uri.getQueryParameter("dphwid"));
            app.mTmpMpayBean.setOldFare(uri.getQueryParameter("old"));
            app.mTmpMpayBean.setDynamicParamMap(getDynamicParam(uri));

            // This is a substring match on the raw text, checked before the id test, so a PayFee
            // code opens the web view even without xb or xc, and this activity stays open.
            if (qrcode.contains("PayFee")) {
                Uri.Builder builder = uri.buildUpon();
                MWebView.open(this, app.getString(R.string.mpoint_paymethod), builder.toString());
            } else if (TextUtils.isEmpty(app.mTmpMpayBean.getQrId())||TextUtils.isEmpty(app.mTmpMpayBean.getEncode())) {
                // A missing or empty QR id or encode value is treated as an invalid code
                Exception exception = new Exception();
                throw exception;
            } else {
                startActivity(new Intent(this, PayMpaySelectPaymethod.class));
                finish();
            }
        } catch (Exception e) {
            JDialog.showDialog(
                    PayMpayScanQrcode.this,
                    app.getString(R.string.mpay_scan_qrcode_error_title),
                    app.getString(R.string.mpay_scan_qrcode_error_msg),
                    app.getString(R.string.iknow),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler != null) {
                                // After the error dialog is dismissed, the preview restarts so
                                // scanning can continue; if the handler was cleared by onPause,
                                // nothing restarts.
                                handler.obtainMessage(R.id.restart_preview).sendToTarget();
                            }
                            dialog.dismiss();
                        }
                    },
                    false,
                    null,
                    -1);
        }
    }

    /**
     * Maps every distinct query key to its first value; for "?a=1&a=2" the map holds a=1. A URI
     * with no query gives an empty map.
     */
    public final HashMap<String, String> getDynamicParam(Uri uri) {
        HashMap<String, String> result = new HashMap<>();

        for (String key : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(key);
            result.put(key, value);
        }

        return result;
    }

    /**
     * Builds the player only once and only when beeping is allowed. It plays the raw beep at 0.1
     * volume, and if loading throws IOException the player stays null, so no beep plays.
     */
    public void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);

            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    public final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds after each playback so the next start plays the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    public void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }

        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 200 ms on every decode, because vibrate is set true in onResume.
            vibrator.vibrate(200);
        }
    }

    public MpayScanQrcodeHandler getHandler() {
        return handler;
    }
}
