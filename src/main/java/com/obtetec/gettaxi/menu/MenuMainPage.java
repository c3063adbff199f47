/*
 * Shows the app's menu page, where fixed entries open other screens and a grid of function
 * buttons, fetched in the background, is added below them. onCreate binds the views, wires their
 * click handlers, then hides entries according to the app type resource and call-car mode, while
 * onResume refreshes the unread-notification dot from PayDB. The update entry either opens the
 * Play Store listing or, when TaxiApp.isTmcCallCar() is true, compares versions, asks for install
 * permission if needed, downloads an APK with progress and starts the installer. Permission and
 * settings results replay the click that asked for them.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.PhoneState;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.GetLeastVersion;
import com.obtetec.gettaxi.asynctask.GetPersonalPageButton;
import com.obtetec.gettaxi.asynctask.GetUploadApkForCallcar;
import com.obtetec.gettaxi.bean.FunctionButton;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.favorite.FavoritePlace;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.net.L;
import com.obtetec.util.JDialog;

import java.io.File;
import java.util.ArrayList;

public class MenuMainPage extends DispatchActivity {

	/**
	 * View references filled by findView; setListener and init dereference them, so findView must
	 * run first.
	 */
	public MtaxiButton btnClose, btnNotification, btnShareInfo;
	public LinearLayout btnShare, btnCoupon, btnHistory, btnSetting, btnHelp, btnUpdate, btnCallTaxi, btnQrcode, btnFavorite;
	public TextView textCoupon, textUpdate;
	public LinearLayout layoutFunction;
	public ImageView imgMenuNewStatusDot, imgCoupon;

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this page, so the dot clears after the user reads notifications
		// in TmpNotificationActivity.
		checkNotificationStatus();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu_main_page);

		// Order matters: setListener and init both use the fields findView assigns, and init also
		// starts the button fetch.
		findView();
		setListener();
		init();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// back from the unknown-sources settings screen: retry the update
			case 17:
				if (resultCode == RESULT_OK) {
					btnUpdate.performClick();
				}
				break;

			default:
				break;
		}
	}

	private void init() {
		// Lets a caller land straight on MenuOnSale with this menu left beneath it in the back
		// stack.
		if (getIntent().getBooleanExtra("isToOpenCoupon", false)) {
			Intent intent = new Intent(this, MenuOnSale.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isToOpenCoupon", true);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		// Asynchronous; the grid is built later in the callback, after the rest of init has run.
		getPersonalPageButton();

		textUpdate.setText(String.format("%s %s", app.getString(R.string.menu_main_page_update), app.getVersionName()));

		// Keyed on the appTypeNew string resource; "123" only hides the call entry, "173" also
		// recolors two labels, and other values show the entry.
		switch (app.getString(R.string.appTypeNew)) {
			case "123":
				btnCallTaxi.setVisibility(View.GONE);
				break;

			case "173":
				btnCallTaxi.setVisibility(View.GONE);
				textCoupon.setTextColor(getResources().getColor(R.color.main_style));
				textUpdate.setTextColor(getResources().getColor(R.color.main_style));
				break;

			default:
				btnCallTaxi.setVisibility(View.VISIBLE);
				break;
		}

		// Runs after the switch, so call-car mode hides btnCallTaxi even where the default branch
		// made it visible.
		if (TaxiApp.isCallCar()) {
			btnCoupon.setVisibility(View.GONE);
			btnFavorite.setVisibility(View.GONE);
			btnShare.setVisibility(View.GONE);
			btnQrcode.setVisibility(View.GONE);
			btnCallTaxi.setVisibility(View.GONE);
		}
	}

	private void findView() {
		btnClose = findViewById(R.id.btn_close);
		btnNotification = findViewById(R.id.btn_notification);
		imgMenuNewStatusDot = findViewById(R.id.img_menu_new_status_dot);
		btnShare = findViewById(R.id.btn_share);
		btnShareInfo = findViewById(R.id.btn_share_info);
		btnCoupon = findViewById(R.id.btn_coupon);
		textCoupon = findViewById(R.id.text_coupon);
		btnHistory = findViewById(R.id.btn_history);
		btnSetting = findViewById(R.id.btn_setting);
		btnHelp = findViewById(R.id.btn_help);
		btnUpdate = findViewById(R.id.btn_update);
		textUpdate = findViewById(R.id.text_update);
		btnCallTaxi = findViewById(R.id.btn_call_taxi);
		btnQrcode = findViewById(R.id.btn_qrcode);
		btnFavorite = findViewById(R.id.btn_favorite);
		layoutFunction = findViewById(R.id.layout_function);
		imgCoupon = findViewById(R.id.img_coupon);
	}

	private void setListener() {
		btnClose.setOnClickListener(view -> finish());

		btnNotification.setOnClickListener(v -> {
			Intent intent = new Intent(MenuMainPage.this, TmpNotificationActivity.class);
			startActivity(intent);
		});

		btnShare.setOnClickListener(v -> changePage(Page.PAGE_SHARE, null, null));

		// Both share controls lead to the same page.
		btnShareInfo.setOnClickListener(v -> changePage(Page.PAGE_SHARE, null, null));

		btnCoupon.setOnClickListener(view -> {
			Intent intent = new Intent(MenuMainPage.this, MenuOnSale.class);
			startActivity(intent);
		});

		btnHistory.setOnClickListener(view -> {
			Intent intent = new Intent(MenuMainPage.this, MenuHistory.class);
			startActivity(intent);
		});

		btnSetting.setOnClickListener(view -> {
			Intent intent = new Intent(MenuMainPage.this, MenuSetting.class);
			startActivity(intent);
		});

		btnHelp.setOnClickListener(view -> {
			Intent intent = new Intent(MenuMainPage.this, MenuHelp.class);
			startActivity(intent);
		});

		btnUpdate.setOnClickListener(view -> {
			if (TaxiApp.isTmcCallCar()) {
				JDialog.showLoading(MenuMainPage.this);
				// Exact string comparison against getVersionName, so any difference from the
				// server's value leads to the download path.
				new GetLeastVersion(version -> {
					if (app.getVersionName().equals(version)) {
						JDialog.showDialog(MenuMainPage.this, app.getString(R.string.note), "已經是最新版本。", -1, new Object[]{app.getString(R.string.ok), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss()});
						JDialog.cancelLoading();
					} else {
						// From Android O, installing an APK needs a per-app user grant; without it
						// the user is sent to settings with request code 17, which
						// onActivityResult handles.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.getPackageManager().canRequestPackageInstalls()) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
							intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
							startActivityForResult(intent, 17);
							JDialog.cancelLoading();
						} else {
							final OnTaskCompleted callback = new OnTaskCompleted<Boolean>() {
								@Override
								public void onTaskCompleted(Boolean result) {
									if (result) {
										// Opens update.apk in the app's files directory;
										// getUriForFile throws unless a FileProvider with this
										// authority is declared and covers that path.
										String apkPath = getFilesDir().toString();
										File apkFile = new File(apkPath + File.separator + "update.apk");
										Uri contentUri = FileProvider.getUriForFile(MenuMainPage.this, "com.obtetec.mtaxi.fileprovider", apkFile);
										Intent install = new Intent(Intent.ACTION_VIEW);
										// The read grant lets the package installer open the
										// content URI; NEW_TASK starts it in its own task.
										install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										install.setDataAndType(contentUri, "application/vnd.android.package-archive");
										startActivity(install);
									} else {
										JDialog.showNoResponseDialog(MenuMainPage.this);
									}
									// Loading is cancelled on both the success and the no-response
									// branch.
									JDialog.cancelLoading();
								}
							};
							new GetUploadApkForCallcar(MenuMainPage.this, callback) {
								@Override
								public void onProgressUpdate(Float... values) {
									super.onProgressUpdate(values);
									// Replaces the loading text with the first progress value, for
									// example 42.5f shown as "42.50%".
									JDialog.showLoading(MenuMainPage.this, String.format("%.2f%%", values[0]));
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// Other builds open the store listing for this package name instead of
				// self-updating.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", getPackageName())));
				startActivity(intent);
			}
		});

		btnCallTaxi.setOnClickListener(view -> {
			// Without the permission it is requested, and a grant replays this click from
			// onRequestPermissionsResult.
			if (checkPhonePermission()) {

				JDialog.showDialog(MenuMainPage.this,
						app.getString(R.string.menu_main_page_phone_call_taxi),
						null,
						-1,
						app.getString(R.string.menu_call_mtaxi),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								doDialAction("10000", 0);
							}
						},
						app.getString(R.string.menu_call_ataxi),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								doDialAction("100001", 0);
							}
						},
						app.getString(R.string.menu_call_viptaxi),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								doDialAction("100002", 0);
							}
						},
						app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
			} else {
				requestPhonePermission();
			}
		});

		btnQrcode.setOnClickListener(view -> {
			if (checkCameraPermission()) {
				// Gives MenuQrcode a fresh TmpMpayBean on the shared app object, so no state from
				// an earlier scan is carried over.
				app.mTmpMpayBean = new TmpMpayBean();
				Intent intent = new Intent(MenuMainPage.this, MenuQrcode.class);
				startActivity(intent);
			} else {
				requestCameraPermission();
			}
		});

		btnFavorite.setOnClickListener(view -> {
			Intent intent = new Intent(MenuMainPage.this, FavoritePlace.class);
			Bundle data = new Bundle();
			// FavoritePlace is opened with mode 0 in its extras.
			data.putInt("mode", 0);
			intent.putExtras(data);
			startActivity(intent);
		});
	}

	/**
	 * PhoneState first checks whether the device can dial and on failure only its message is
	 * shown; otherwise dialConfirmation sets mMessage and the dialog offers the number as given or
	 * with a "99" prefix, so "10000" becomes tel:10000 or tel:9910000. mode is passed on as a
	 * string.
	 */
	public void doDialAction(final String number, final int mode) {
		UiHelper.hideKeyboard(this);
		final PhoneState phone = new PhoneState();
		if (!phone.capableToDial(app, true)) {
			JDialog.showMessage(this, app.getString(R.string.note), phone.mMessage);
		} else {
			phone.dialConfirmation(this, number, String.valueOf(mode));
			JDialog.showDialog(this, app.getString(R.string.note), phone.mMessage, -1,
					app.getString(R.string.contact_phone_user), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dlg, int which) {
							dlg.dismiss();
							String uri = "tel:" + number;
							L.msg(" uri=" + uri + "\n");
							// ACTION_CALL places the call directly, without the dialer screen, and
							// needs the CALL_PHONE permission.
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
						}
					},

					app.getString(R.string.contact_phone_mvpn), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							dlg.dismiss();
							String uri = "tel:99" + number;
							L.msg(" uri=" + uri + "\n");
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
						}
					},
					app.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int which) {
							dlg.dismiss();
						}
					});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 910:
				// The bound on grantResults guards against an array shorter than permissions, such
				// as the empty arrays of a cancelled request.
				for (int i = 0; i < permissions.length; i++) {
					if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						btnCallTaxi.performClick();
					}
				}
				break;

			case 914:
				// Same replay as above, for the QR code entry.
				for (int i = 0; i < permissions.length; i++) {
					if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						btnQrcode.performClick();
					}
				}
				break;

			default:
				break;
		}
	}

	public final void checkNotificationStatus(){
		PayDB DB = new PayDB(this);
		DB.open();
		// The dot shows only when the unread flag is set and at least one push record exists; the
		// database is opened and closed on each call.
		imgMenuNewStatusDot.setVisibility(DB.isNotificationUnread() && DB.getPushRecList().size() > 0 ? View.VISIBLE : View.GONE);
		DB.close();
	}

	public final void getPersonalPageButton() {
		new GetPersonalPageButton(app, new OnTaskCompleted<ArrayList<FunctionButton>>() {
			@Override
			public void onTaskCompleted(ArrayList<FunctionButton> buttons) {
				// A null result leaves the grid empty and the fixed entries unchanged.
				if (buttons != null) {
					setTabLayout(buttons);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public final void setTabLayout(final ArrayList<FunctionButton> buttons) {
		TableRow row = null;
		// Three buttons per row: a new row starts when i % 3 is 0, so 7 buttons give rows at i =
		// 0, 3 and 6 holding 3, 3 and 1 buttons.
		for (int i = 0; i < buttons.size(); i++) {
			if (i % 3 == 0) {
				row = new TableRow(this);
				TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(params);
				row.setWeightSum(3);
				layoutFunction.addView(row);
			}
			// Effectively final copies for the listener, since row and i change while the loop
			// runs.
			final TableRow finalTableRow = row;
			final int finalI = i;
			// Button creation waits for btnCoupon's next layout pass, because addButton copies its
			// measured width, which is 0 before layout; the listener removes itself so each button
			// is added only once.
			btnCoupon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					btnCoupon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					finalTableRow.addView(addButton(buttons, finalI));
				}
			});
		}
	}

	public final View addButton(final ArrayList<FunctionButton> buttons, final int position) {

		// Holds a width, not a weight; each grid item takes btnCoupon's width so grid items line
		// up with the fixed entries.
		int weight = btnCoupon.getMeasuredWidth();
		int height = btnCoupon.getMeasuredHeight();

		View itemView = getLayoutInflater().inflate(R.layout.item_function_button, null);

		ConstraintLayout btnLayout = itemView.findViewById(R.id.layout_function_btn);

//      layout setting
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(weight, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Every item gets a 20 dp top margin, and only columns 1 and 2 get a 20 dp left margin, so
		// the first column starts flush; at density 3.0 that is 60 px.
		if (position % 3 != 0) {
			params.setMargins((int) (20 * getResources().getDisplayMetrics().density), (int) (20 * getResources().getDisplayMetrics().density), 0, 0);
		} else {
			params.setMargins(0, (int) (20 * getResources().getDisplayMetrics().density), 0, 0);
		}
		btnLayout.setLayoutParams(params);
		btnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					FunctionButton button = buttons.get(position);
					// The action string is parsed as an integer; a non-numeric value makes
					// Integer.valueOf throw and the catch leaves the tap without effect.
					setPageIdAction(MenuMainPage.this, Integer.valueOf(button.getAction()), button.getTarget(), button.getName());
				} catch (Exception e) {
				}
			}
		});

//      text setting
		TextView text = itemView.findViewById(R.id.text_function_btn);
		text.setText(buttons.get(position).getName());

//      img setting
		ImageView icon = itemView.findViewById(R.id.img_function_btn);
		// The icon is loaded only while isDestroy() reports false, since Glide rejects loads for a
		// destroyed activity.
		if (!isDestroy()) {

			// Wrapping the URL in GlideUrl makes the icon request carry the app's User-Agent
			// header.
			GlideUrl glideUrl = new GlideUrl(buttons.get(position).getIcon(), new LazyHeaders.Builder()
					.addHeader("User-Agent", TaxiApp.getUserAgent()).build());
			Glide.with(this).load(glideUrl).into(icon);
		}
		return itemView;
	}
}
