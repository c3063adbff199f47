/*
 * Scans a payment QR code with the camera, asks the server for a preview of that transaction, and
 * shows it in a bottom sheet where the user confirms or cancels. Opening the camera follows the
 * surface lifecycle: onResume opens it at once if the surface exists, and otherwise a surface
 * callback opens it later; onPause stops the decode handler and closes the camera. handleDecode
 * takes a decoded result, stores it in token and, for 32-character tokens, requests the preview,
 * which is shown by showSlide. Confirming sends a second request with the same stored token, and
 * its result opens either an error dialog that resumes scanning or a result dialog. The token
 * field is the state shared between the scan step and the confirm step.
 */
package com.obtetec.gettaxi.mPoint;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.GetMPointTransPreview;
import com.obtetec.gettaxi.asynctask.GetMPointTransResponse;
import com.obtetec.gettaxi.data.MPointPreview;
import com.obtetec.gettaxi.data.MPointResponse;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;
import com.zijunlin.Zxing.Capture.camera.CameraManager;
import com.zijunlin.Zxing.Capture.view.QrcodeScannerMask;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Executors;

public class ActivityMPointScanQrcode extends ModuleActivity {

	/**
	 * Request code for the point record screen; onActivityResult finishes this activity for this
	 * code whatever the result code is.
	 */
	private static final int REQUEST_MPOINT_RECORD = 0;
	private static final long VIBRATE_DURATION = 200L;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface;
	private QrcodeScannerMask mask;
	private Vector<BarcodeFormat> decodeFormats;
	protected String characterSet;
	protected boolean playBeep;
	private static final float BEEP_VOLUME = 0.10f;
	private MediaPlayer mediaPlayer;
	protected boolean vibrate;

	private MPointScanQrcodeHandler handler;

	private NestedScrollView viewSlide;
	private TextView textDesc;
	private TextView textMsg;
	private TextView textDriver;
	private TextView textQuota;
	private MtaxiButton btnComplete;
	private MtaxiButton btnCancel;
	private TextView textDiscount;

	private BottomSheetBehavior slide;

	private MtaxiButton btnBack;

	private TaxiApp app;

	/**
	 * Holds the most recent scan, so the confirm button always sends whatever was decoded last,
	 * even if its length kept it from being previewed.
	 */
	private String token = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_MPOINT_RECORD: {
				finish();
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The handler is cleared in onPause, so after a pause this restartPreview call sends
		// nothing; the new handler comes from initCamera below.
		slide.setState(BottomSheetBehavior.STATE_HIDDEN);
		restartPreview();

		// Without a pending payment bean the screen closes, but finish() does not leave this
		// method, so the rest of setup still runs.
		if (app.mTmpMpayBean == null) {
			finish();
		}

		// If the surface does not exist yet, the camera opens from surfaceCreated instead.
		// initCamera builds a handler only when none exists.
		if (hasSurface) {
			initCamera(surfaceHolder);
		}
		else {
			surfaceHolder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					// The guard stops a second initCamera if onResume already marked the surface
					// as present.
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
					// Removing the callback keeps the next onResume, which adds a new one, from
					// stacking callbacks on the holder.
					holder.removeCallback(this);
				}
			});
		}

		decodeFormats = null;
		characterSet = null;

		// The beep is kept only in normal ringer mode, so silent and vibrate modes turn it off;
		// vibration is turned on in every case.
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != handler) {
			// The handler is stopped before the camera driver closes, and nulling it lets
			// initCamera build a fresh one on the next resume.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mpoint_scan_qrcode);
		findView();
		setListener();
		init();
	}

	private void findView() {
		btnBack = findViewById(R.id.btn_back);

		surfaceView = findViewById(R.id.surface);
		mask = findViewById(R.id.mask);

		viewSlide = findViewById(R.id.slide_preview);
		slide = BottomSheetBehavior.from(viewSlide);
		textMsg = findViewById(R.id.text_msg);
		textDriver = findViewById(R.id.text_driver);
		textQuota = findViewById(R.id.text_quota);
		textDiscount = findViewById(R.id.text_discount);
		btnComplete = findViewById(R.id.btn_complete);
		btnCancel = findViewById(R.id.btn_cancel);

		textDesc = findViewById(R.id.text_desc);
	}

	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new single-thread executor and sends the stored token; the
				// reply goes to getMPointResponseHandler.
				GetMPointTransResponse mPointTransResponse = new GetMPointTransResponse(app, getMPointResponseHandler);
				mPointTransResponse.executeOnExecutor(Executors.newSingleThreadExecutor(),
						mPointTransResponse.new Request(
								app.getPhone(),
								"android",
								getString(R.string.appTypeNew),
								app.getVersionName(),
								token,
								"1"
						));
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel hides the preview sheet and restarts the preview so another code can be
				// scanned.
				slide.setState(BottomSheetBehavior.STATE_HIDDEN);
				restartPreview();
			}
		});
	}

	private void init() {
		app = ((TaxiApp) getApplicationContext());

		if (app.mTmpMpayBean == null) {
			finish();
		}

		CameraManager.init(this);
		surfaceHolder = surfaceView.getHolder();
		slide.setState(BottomSheetBehavior.STATE_HIDDEN);
		// The regex matches the literal text backslash-n backslash-n, so a description such as
		// A\n\nB is shown as A, a newline, then B.
		textDesc.setText(app.getRecommend().getQrDesc().replaceAll("\\\\n\\\\n", "\n"));
	}

	/**
	 * On either failure a toast is shown and no handler is built, so nothing decodes until the
	 * next successful initCamera.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			FirebaseCrashlytics.getInstance().recordException(ioe);
			Toast.makeText(this, "無法開啟相機", Toast.LENGTH_LONG).show();
			return;
		} catch (RuntimeException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Toast.makeText(this, "無法開啟相機", Toast.LENGTH_LONG).show();
			return;
		}
		// An existing handler is kept, which avoids a second decode handler when this runs from
		// both onResume and surfaceCreated.
		if (handler == null) {
			handler = new MPointScanQrcodeHandler(this, decodeFormats, characterSet);
		}
	}

	public void handleDecode(Result rawResult, Bitmap barcode) {
		playBeepSoundAndVibrate();

		token = rawResult.toString();

		// Only a token of exactly 32 characters starts a preview request; any other length still
		// beeps and vibrates but sends nothing.
		if (token.length() == 32) {
			GetMPointTransPreview preview = new GetMPointTransPreview(app, getMPointTransPreviewHandler);
			preview.executeOnExecutor(Executors.newSingleThreadExecutor(),
					preview.new Request(
							app.getPhone(),
							"android",
							getString(R.string.appTypeNew),
							app.getVersionName(),
							token
					));
		}
	}

	protected void initBeepSound() {
		// The player is built only once; if loading the beep throws IOException it is reset to
		// null, and playBeepSoundAndVibrate then skips the sound.
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}
	protected void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Vibrates for VIBRATE_DURATION, which is 200 ms.
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	public void restartPreview() {
		if (handler != null) {
			// When the camera is not open the handler is null and this does nothing.
			handler.obtainMessage(R.id.restart_preview).sendToTarget();
		}
	}

	private void showSlide(MPointPreview data) {
		// A non-empty error message hides the driver, quota and confirm views and relabels cancel,
		// so the user can only dismiss the sheet.
		if (data.getErrMsg().length() > 0) {
			textDriver.setVisibility(View.GONE);
			textQuota.setVisibility(View.GONE);
			btnComplete.setVisibility(View.GONE);
			btnCancel.setText(getString(R.string.iknow));
			textMsg.setText(data.getErrMsg());
		}
		else {
			textDriver.setVisibility(View.VISIBLE);
			textQuota.setVisibility(View.VISIBLE);
			btnComplete.setVisibility(View.VISIBLE);
			textMsg.setText(data.getDesc());
			// The @drvInfo placeholder gets the car number when drvType is "0", and otherwise the
			// driver name, a space, then the car id.
			textDriver.setText(getString(R.string.mpoint_qr_preview_driver).replace("@drvInfo",
					data.getDrvType().equals("0") ? data.getCarNo() :
							data.getDrvName() + " " + data.getDrvCarId()));
			textQuota.setText(data.getOriginOpts());
			btnCancel.setText(getString(R.string.cancel));
		}

		showDiscount(textDiscount, data);

		// The peek height is set to the sheet's current height before it is expanded.
		int height = viewSlide.getHeight();
		slide.setPeekHeight(height);
		slide.setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	public QrcodeScannerMask getMask() {
		return mask;
	}

	public MPointScanQrcodeHandler getHandler() {
		return handler;
	}

	private void showResponseDialog(MPointResponse response) {
		// The server message and options are joined with a full-width comma.
		String msg = response.getMsg() + "，" + response.getOpts();
		// The back button hides the sheet and finishes; the record button opens
		// ActivityPointRecord with mode "0", and its return finishes this screen through
		// onActivityResult.
		JDialog.showDialog(this, getString(R.string.note), msg, getString(R.string.back), getString(R.string.mpoint_record_title), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				slide.setState(BottomSheetBehavior.STATE_HIDDEN);
				dialog.dismiss();
				finish();
			}
		}, true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ActivityMPointScanQrcode.this, ActivityPointRecord.class);
				intent.putExtra("mode", "0");
				startActivityForResult(intent, REQUEST_MPOINT_RECORD);
			}
		}, -1);
	}

	/**
	 * Dismissing with OK hides the sheet and restarts the preview, so the user can scan again.
	 */
	private void showInvalidDialog(String msg) {
		JDialog.showDialog(this, getString(R.string.note), msg, -1,
				new Object[] {getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						slide.setState(BottomSheetBehavior.STATE_HIDDEN);
						dialog.dismiss();
						restartPreview();
					}
				}});
	}

	private void showDiscount(TextView text, MPointPreview data) {
		// A discount of 0 hides the line; otherwise, for example, 10 replaces @discount with "10".
		if (data.getDiscount() != 0) {
			text.setVisibility(View.VISIBLE);
			text.setText(getString(R.string.mpoint_qr_preview_discount).replace("@discount", String.valueOf(data.getDiscount())));
		}
		else {
			text.setVisibility(View.GONE);
		}
	}

	private OnTaskCompleted<MPointPreview> getMPointTransPreviewHandler = new OnTaskCompleted<MPointPreview>() {
		@Override
		public void onTaskCompleted(MPointPreview data) {
			// A null result is ignored: the sheet stays hidden and restartPreview is not called
			// here.
			if (data != null) {
				showSlide(data);
			}
		}
	};

	private OnTaskCompleted<MPointResponse> getMPointResponseHandler = new OnTaskCompleted<MPointResponse>() {
		@Override
		public void onTaskCompleted(MPointResponse data) {
			if (data != null) {
				// An error message routes to the dialog that restarts scanning; otherwise the
				// result dialog offers leaving or opening the records.
				if (data.getErrMsg().length() > 0) {
					showInvalidDialog(data.getErrMsg());
				}
				else {
					showResponseDialog(data);
				}
			}
		}
	};

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinding to the start lets the next start() replay the whole beep.
			mediaPlayer.seekTo(0);
		}
	};
}
