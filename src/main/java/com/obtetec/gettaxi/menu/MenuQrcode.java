/*
 * Runs a camera QR scanner and acts on the decoded text. onResume opens the camera through
 * CameraManager as soon as the preview surface exists, then creates a MenuQrcodeHandler. onPause
 * stops that handler and closes the driver, and onDestroy shuts the inactivity timer and releases
 * the beep player. handleDecode beeps and vibrates. Text that matches the http(s) pattern is
 * rewritten and opened with ACTION_VIEW. Other text is stored in the app's mTmpPayBean together
 * with its t, s, p and a query values. The app's mTmpMpayBean must be present, or the screen
 * closes on create and on every resume.
 */
package com.obtetec.gettaxi.menu;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.zijunlin.Zxing.Capture.camera.CameraManager;
import com.zijunlin.Zxing.Capture.decoding.InactivityTimer;
import com.zijunlin.Zxing.Capture.decoding.MenuQrcodeHandler;
import com.zijunlin.Zxing.Capture.view.QrcodeScannerMask;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MenuQrcode extends ModuleActivity {

    // UI
    public Button btnBack;
    public SurfaceView surfaceView;
    public QrcodeScannerMask mask;

    public TaxiApp app;

    /**
     * Created only after the camera driver opens, then quit and cleared in onPause, so null means
     * no camera session is running.
     */
    public MenuQrcodeHandler handler;
    public InactivityTimer inactivityTimer;
    public SurfaceHolder surfaceHolder;
    /**
     * Set to null on every resume together with characterSet, and passed to the handler in that
     * state.
     */
    public Vector<BarcodeFormat> decodeFormats;
    public MediaPlayer mediaPlayer;
    public boolean vibrate;
    public String characterSet;
    public boolean playBeep;
    /**
     * Set by the surface callback and cleared when the surface is destroyed. It decides whether
     * onResume opens the camera at once or waits for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * Fraction of the stream volume, applied to both the left and the right channel.
     */
    private static final float BEEP_VOLUME = 0.10f;

    /**
     * Read from the launch intent's "pin" extra and used only when building check-in links. It
     * stays null when the extra is absent.
     */
    public String pin;

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    public final OnCompletionListener beepListener = new OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Holds the outcome of the last URL pattern test in handleDecode.
     */
    public boolean isMatch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_qrcode);

        findView();
        init();
        setListener();
    }


    private void init() {
        app = (TaxiApp) getApplicationContext();

        Intent intent = getIntent();
        if (intent.hasExtra("pin"))
            pin = intent.getStringExtra("pin");

        // finish() only schedules the close, so the setup below still runs.
        if(app.mTmpMpayBean == null) finish();

        inactivityTimer = new InactivityTimer(this);

        // Set up here, in onCreate, before onResume and onPause call CameraManager.get().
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

        // The same check is repeated on each resume, because the app-wide bean can be cleared
        // while this screen is in the background.
        if (app.mTmpMpayBean == null) finish();

        // When the surface survived the pause, the camera opens at once. Otherwise the callback
        // below opens it when the surface is created.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // The guard stops a second open when the surface is created again while the
                    // flag is already set.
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
                    // The callback removes itself when the surface goes away, so the next resume
                    // adds a fresh one and callbacks do not pile up.
                    holder.removeCallback(this);
                }
            });
        }

        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes turn the beep off, but vibration is still set on below.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // The player is only built when none exists, so later resumes keep the existing one.
        initBeepSound();
        vibrate = true;
    }


    @Override
    public void onPause() {
        super.onPause();

        if (handler != null) {
            // The handler is stopped and dropped before the driver closes, so the next initCamera
            // creates a new one.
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

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // Both exception types show the same toast and return before the handler is created,
            // so no decoding starts.
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            Toast.makeText(this, "無法開啟相機", Toast.LENGTH_LONG).show();
            return;
        } catch (RuntimeException e) {
            Toast.makeText(this, "無法開啟相機", Toast.LENGTH_LONG).show();
            return;
        }
        if (handler == null) {
            handler = new MenuQrcodeHandler(this, decodeFormats, characterSet);
        }
    }

    /**
     * Handles a scanned code: opens web links, otherwise reads the payment parameters.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        // Whitespace is trimmed before matching, so a code with surrounding spaces still counts as
        // a link.
        String urlResult = rawResult.getText().toString().trim();

        //若符合Url格式>>網頁連結,否則Qrcode
        Pattern mPattern = Pattern.compile("^(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
        // 建立  matcher 物件
        Matcher mMatcher = mPattern.matcher(urlResult);
        isMatch = mMatcher.matches();

        //是否為網頁連結
        if (isMatch) {

            if (urlResult.indexOf("cid=") != -1) {
                //還需去除cid這部分
                urlResult = urlResult.replaceAll("cid=", "");
            } else if (urlResult.contains("check-in")) {

                // Existing query parameters are kept, and pin and pid are appended after them.
                Uri.Builder builder = Uri
                        .parse(urlResult)
                        .buildUpon()
                        .appendQueryParameter("pin", pin)
                        .appendQueryParameter("pid", app.getString(R.string.appTypeNew));

                // 取得url
                urlResult = builder.build().toString();
            }

            // Every matching link, rewritten or not, opens in an external viewer, and the scanner
            // then closes.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlResult)));
            finish();
        } else if (!isMatch && app.mTmpPayBean.scanType != 1) {
            try {
                // The raw text is stored first, so it is kept even when the parsing below fails.
                app.mTmpPayBean.QRCode = urlResult;

                String[] urs = urlResult.split("\\?");
                // Text without "?" gives a one-element array, so urs[1] throws and the catch
                // clears the four fields. Example: "ABC" leaves QRCode "ABC" and all four fields
                // null.
                String[] vars = urs[1].split("\\&");

                // The fields are cleared first, so a parameter missing from this code does not
                // keep the value from an earlier scan.
                app.mTmpPayBean.target = null;
                app.mTmpPayBean.shopId = null;
                app.mTmpPayBean.salesId = null;
                app.mTmpPayBean.productId = null;

                for (int i = 0; i < vars.length; i++) {
                    // Parts are tested with contains, in the order t, s, p, a, and the value is
                    // the piece after the first "=". Example: "x?t=2&s=15" sets target "2" and
                    // shopId "15". A part such as "t=" with nothing after it throws, and the catch
                    // clears all four fields.
                    if (vars[i].contains("t=")) {
                        // TYPR
                        app.mTmpPayBean.target = vars[i].split("=")[1];
                    } else if (vars[i].contains("s=")) {
                        // STORE
                        app.mTmpPayBean.shopId = vars[i].split("=")[1];
                    } else if (vars[i].contains("p=")) {
                        // PRODUCT
                        app.mTmpPayBean.productId = vars[i].split("=")[1];
                    } else if (vars[i].contains("a=")) {
                        app.mTmpPayBean.salesId = vars[i].split("=")[1];
                    }
                }
            } catch (Exception e) {
                app.mTmpPayBean.target = null;
                app.mTmpPayBean.shopId = null;
                app.mTmpPayBean.salesId = null;
                app.mTmpPayBean.productId = null;
            }
            // The screen closes whether parsing succeeded or fell into the catch.
            finish();
        }
    }

    public void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            // The volume keys now adjust the music stream, which is the same stream the beep plays
            // on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // On success the descriptor is closed right after setDataSource. On failure it is
                // closed in the catch and the player is released and nulled, so
                // playBeepSoundAndVibrate skips the sound.
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Plays beep sound and vibration
     */
    public void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            // beepListener rewinds the player after each play, so every scan starts the sound from
            // the beginning.
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 200 ms. The flag is set true again on every resume.
            vibrator.vibrate(200L);
        }
    }

    public QrcodeScannerMask getMask() {
        return mask;
    }

    /**
     * Null while the screen is paused or the camera failed to open.
     */
    public MenuQrcodeHandler getHandler() {
        return handler;
    }

}
