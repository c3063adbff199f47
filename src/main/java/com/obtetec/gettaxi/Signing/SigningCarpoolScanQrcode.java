/*
 * Opens the camera only once the preview surface exists. onResume either opens it at once, when
 * the surface survived, or registers a SurfaceHolder callback that opens it when the surface is
 * created. onPause stops the decode handler and closes the camera driver, and the next onResume
 * rebuilds both. handleDecode takes the decoded result, so one successful scan ends the screen.
 * The shared CameraManager must be initialised in onCreate before any get().
 */
package com.obtetec.gettaxi.Signing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.zijunlin.Zxing.Capture.camera.CameraManager;
import com.zijunlin.Zxing.Capture.decoding.InactivityTimer;
import com.zijunlin.Zxing.Capture.decoding.SigningCarpoolScanQrcodeHandler;

import java.io.IOException;
import java.util.Vector;

/**
 * Scans a carpool rider's QR code with the camera and returns its text as RESULT_OK with the
 * "qrcode" extra (EditSigningFragment reads the rider from it). Back returns nothing.
 */
public class SigningCarpoolScanQrcode extends ModuleActivity {
    public Button btnBack;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;

    /**
     * Created after the camera opens and cleared in onPause, so each resume gets a fresh handler.
     */
    public SigningCarpoolScanQrcodeHandler handler;
    public InactivityTimer inactivityTimer;
    public Vector<BarcodeFormat> decodeFormats;
    public String characterSet;
    /**
     * True from surfaceCreated until surfaceDestroyed; it tells onResume whether the camera can be
     * opened straight away.
     */
    private boolean hasSurface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signing_carpool_scan_qrcode);

        findView();
        init();
        setListener();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        surfaceView = findViewById(R.id.surface);
    }

    private void init() {
        // Lives for the whole screen and is shut down in onDestroy.
        inactivityTimer = new InactivityTimer(this);
        // Must run before CameraManager.get() is used in onPause or initCamera.
        CameraManager.init(this);
        surfaceHolder = surfaceView.getHolder();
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
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            // surfaceDestroyed removes this callback, so callbacks do not pile up over repeated
            // resumes.
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Guards against a second creation event opening the camera twice.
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
        // Any format, any character set.
        decodeFormats = null;
        characterSet = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the handler before the driver closes, then nulling it, lets initCamera build a
        // new one on the next resume.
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
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, "無法開啟相機", Toast.LENGTH_LONG).show();
            return;
        }
        // Keeps a single handler when the camera is opened again while one already exists.
        if (handler == null) {
            handler = new SigningCarpoolScanQrcodeHandler(this, decodeFormats, characterSet);
        }
    }

    /**
     * The first code found ends the scan.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        // Reports activity to the timer, then returns the QR text under "qrcode" and closes; a
        // second result cannot follow.
        inactivityTimer.onActivity();
        Intent intent = new Intent();
        intent.putExtra("qrcode", rawResult.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
