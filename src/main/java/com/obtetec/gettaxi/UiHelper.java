/*
 * Static helpers shared by the taxi app's screens: keyboard and list-view setup, input filters,
 * date and full-width text conversion, location choice, contact export to JSON, Google Maps
 * web-service calls, payment-method display, phone dialing dialogs, and guarded navigation to
 * member-only screens. Most methods reach app-wide state by casting the context's application to
 * TaxiApp. Payment cards live in PayDB, which each method opens and closes around its own queries.
 * Several SharedPreferences files (PickTeam, BankSetting, UserData and others) act as shared
 * stores, and logout clears them along with the local databases. Every to* navigator first checks
 * TaxiApp's member profile and sends guests to loginLaterAct, and setBanner routes banner taps
 * through these same navigators.
 */
package com.obtetec.gettaxi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.menu.MenuEnterCoupon;
import com.obtetec.gettaxi.menu.MenuHelp;
import com.obtetec.gettaxi.menu.MenuHistory;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.menu.MenuPaySetting;
import com.obtetec.gettaxi.menu.MenuShareCoupon;
import com.obtetec.gettaxi.asynctask.GetBookingSetting;
import com.obtetec.gettaxi.bean.CommentCannedMsg;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.bean.MainPageBean;
import com.obtetec.gettaxi.bean.PageMgrBean;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.Welfare;
import com.obtetec.gettaxi.booking.BookingMainActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.MPayMethod;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.database.FavoriteDb;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.login.ActivityRegister;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.mPoint.ActivityPointRecord;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.gettaxi.net.HttpURLConnection_POST;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayMpayMainPage;
import com.obtetec.net.L;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.DrawableUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every field and method is static, so the two Dialog fields are shared
 * by all callers for the life of the process.
 */
public class UiHelper {
	/**
	 * Base address for getBookingWeb, which appends the booking type and the app id to it as query
	 * parameters.
	 */
	private static final String URL_BOOKING_WEB = "https://booking.ridehub.example/web/booking";
	/**
	 * Public, process-wide dialog handle that getShareDialog hands back; because it is static it
	 * is not tied to any one Activity's lifecycle.
	 */
	public static Dialog mDialog;
	private static Dialog mHelpDialog;

	/**
	 * Hides the soft keyboard by passing the focused view's window token to InputMethodManager;
	 * with no focused view there is no token, so it returns without doing anything.
	 */
	public static void hideKeyboard(Activity activity) {
		// Check if no view has focus:
		View view = activity.getCurrentFocus();
		if (view == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Downloads httpurl through HttpConnection into the local file named by file, which
	 * setCreditCardView later reads from getFilesDir(). Any exception is logged through CrashUtil
	 * and swallowed, and sResult is never reassigned, so the empty string comes back on every
	 * path; callers judge success by whether the file exists or decodes.
	 */
	public static String downloadPNG(Context context, String httpurl, String file) {
		HttpConnection httpConn = new HttpConnection();
		String sResult = "";
		try {
			httpConn.downloadFile(httpurl, null, context, file);
		} catch (Exception e) {
			CrashUtil.logException(e);
		}
		return sResult;
	}

	/**
	 * Reports whether the device has telephony hardware; it checks only the package-manager
	 * feature, not whether a SIM or an SMS app is present.
	 */
	public static boolean isSMSAvailable(Activity act) {
		if (act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			return true;
		}
		return false;
	}
	// 觸發手機分享功能
	public static Intent getShareIntent(Activity activity, String substance, String subject, String msg) {
		boolean found = false;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Gets available sharing application
		PackageManager manager = activity.getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
		// An empty list means no installed app accepts text/plain shares.
		if (list.isEmpty()) {
			return null;
		}
		for (ResolveInfo resolveInfo : list) {
			if (resolveInfo.activityInfo.packageName.toLowerCase().contains(substance) ||
					resolveInfo.activityInfo.name.toLowerCase().contains(substance)) {
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				intent.setPackage(resolveInfo.activityInfo.packageName);
				found = true;
				break;
			}
		}
		if (!found) {
			return null;
		}
		return intent;
	}

	/**
	 * Finds the view with id listView inside layout when one is given, otherwise in the activity's
	 * content, then applies the optional divider and the adapter. The id must exist, or lv is null
	 * and the calls below throw.
	 */
	public static ListView initListView(Activity activity, View layout, Drawable divider,
																			ListAdapter la) {
		ListView lv;
		if (layout != null) {
			lv = (ListView) layout.findViewById(R.id.listView);
		} else {
			lv = (ListView) activity.findViewById(R.id.listView);
		}
		if (divider != null) {
			int height = divider.getIntrinsicHeight();

			lv.setDivider(divider);
			// Drawables with no intrinsic size, such as a plain color, report -1, which ListView
			// would take as the divider height, so 1 pixel is set explicitly. Drawables with a
			// real height keep the height setDivider takes from them.
			if (height == -1) {
				// is color, width default 1
				lv.setDividerHeight(1);
			}
		}

		lv.setAdapter(la);
		return lv;
	}

	public static void setBackground(ImageView view, BitmapDrawable bitmapDrawable) {
		// View.setBackground exists only from API 16 (JELLY_BEAN); older releases need the
		// deprecated setBackgroundDrawable, so the SDK level picks the call.
		final int sdk = android.os.Build.VERSION.SDK_INT;
		if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(bitmapDrawable);
		} else {
			view.setBackgroundDrawable(bitmapDrawable);
		}
	}

	/**
	 * Seeds PayDB's page-manager table with eighteen fixed navigation paths. Each row names a
	 * target screen, the chain of screens leading to it (page1 onward, up to page4) and a Chinese
	 * label. A fresh PageMgrBean is made per row, so pages left unset keep the bean's defaults
	 * instead of values from the previous row. The database is opened once here and closed after
	 * the last insert.
	 */
	public static void insertPageMgr(Activity activity) {
		PayDB mPayDB;
		mPayDB = new PayDB(activity);
		mPayDB.open();

		PageMgrBean pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PayCardMgrDetail");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PayCardMgr");
		pageMgrBean.setPage3("PayCardMgrQuery");
		pageMgrBean.setPage4("PayCardMgrDetail");
		pageMgrBean.setDesc("新增信用卡");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PayCouponMgrEnable");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PayCouponMgr");
		pageMgrBean.setPage3("PayCouponMgrEnable");
		pageMgrBean.setDesc("啟用酬賓券");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("Activity_Home");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("Activity_Home");
		pageMgrBean.setDesc("里程紅利");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("CommercialMainPage");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("CommercialMainPage");
		pageMgrBean.setDesc("好康專區");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PaySigningMgrQuery");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PaySigningMgr");
		pageMgrBean.setPage3("PaySigningMgrQuery");
		pageMgrBean.setDesc("查詢可用簽單");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("HomeDelivery");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("HomeDelivery");
		pageMgrBean.setDesc("我餓了外送");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("EditProfile");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("MemberSetting");
		pageMgrBean.setPage3("EditProfile");
		pageMgrBean.setDesc("修改會員資料");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("ShareWithFriend");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("ShareWithFriend");
		pageMgrBean.setDesc("分享");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		// DispatchConfirm, and PushDataD further down, start from GmapMain rather than OthersMenu.
		pageMgrBean.setTarget("DispatchConfirm");
		pageMgrBean.setPage1("GmapMain");
		pageMgrBean.setPage2("DispatchConfirm");
		pageMgrBean.setDesc("叫車");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PayMCard");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PayCardMgr");
		pageMgrBean.setPage3("PayMCard");
		pageMgrBean.setDesc("使用178支付");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PayCardMgr");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PayCardMgr");
		pageMgrBean.setDesc("178支付與信用卡管理");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PayCouponMgr");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PayCouponMgr");
		pageMgrBean.setDesc("酬賓券管理");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PaySigningMgr");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PaySigningMgr");
		pageMgrBean.setDesc("178支付與電子簽單管理");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("MemberSetting");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("MemberSetting");
		pageMgrBean.setDesc("會員專區");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PayCompoundMgr");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PayCompoundMgr");
		pageMgrBean.setDesc("信用卡簽單酬賓券管理");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PushDataD");
		pageMgrBean.setPage1("GmapMain");
		pageMgrBean.setPage2("MemberSetting");
		pageMgrBean.setPage3("PushDataList");
		pageMgrBean.setPage4("PushDataD");
		pageMgrBean.setDesc("推播訊息查閱");
		mPayDB.insertPageMgr(pageMgrBean);

		// A second row for target PayCouponMgrEnable, reached through PayCompoundMgr instead of
		// PayCouponMgr; insertPageMgr decides how the repeated target is stored.
		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PayCouponMgrEnable");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PayCompoundMgr");
		pageMgrBean.setPage3("PayCouponMgrEnable");
		pageMgrBean.setDesc("啟用酬賓券");
		mPayDB.insertPageMgr(pageMgrBean);

		pageMgrBean = new PageMgrBean();
		pageMgrBean.setTarget("PayMpayPage");
		pageMgrBean.setPage1("OthersMenu");
		pageMgrBean.setPage2("PayMpayPage");
		pageMgrBean.setDesc("愛心捐款");
		mPayDB.insertPageMgr(pageMgrBean);

		mPayDB.close();
	}


	/**
	 * 全形轉半形：全形空格為12288，半形空格為32；其他字元半形(33-126)與全形(65281-65374)相差65248
	 */
	public static String ToDBC(String input) {
		// Works on a char-array copy in one pass. Example: full-width 'Ａ' (65313) minus 65248
		// gives 'A' (65), the ideographic space 12288 becomes 32, and characters outside both
		// cases are left as they are. A null input throws.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * Returns the most useful last-known fix without requesting a fresh one. GPS and network fixes
	 * are read only from providers that are enabled. A GPS fix is compared with the network fix
	 * through getBetterLocation, and a network fix alone is used when GPS has none. The result is
	 * null when neither provider has a cached fix, or when any call throws (for example without
	 * location permission), in which case the exception goes to Crashlytics.
	 */
	public static Location getLocation(Context context) {
		Location location = null;
		try {
			LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_FINE);
			crit.setAltitudeRequired(false);
			crit.setBearingRequired(false);
			crit.setCostAllowed(true);
			crit.setPowerRequirement(Criteria.POWER_LOW);
			Location gpsLocaiton = null;
			if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				gpsLocaiton = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			Location networkLocation = null;
			if (mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				networkLocation = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (gpsLocaiton != null) {
				// getBetterLocation treats the GPS fix as the new candidate and the network fix as
				// the current best; a null network fix makes it return the GPS fix directly.
				location = getBetterLocation(gpsLocaiton, networkLocation);
			} else {
				if (networkLocation != null) {
					location = networkLocation;
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return location;
	}

	/**
	 * Serialises every stored card of type ThirdPay into a JSON array string, one object per card
	 * with the number, expiry, lower-cased card type as eci, auth code and encoded number.
	 * openOrderTaker and banner app launches pass it as the creditcardinfo extra. With no such
	 * cards the result is "[]".
	 */
	public static String getCardInfo(Context context) {
		//信用卡資訊
		PayDB payDB = new PayDB(context);
		payDB.open();
		// Only ThirdPay cards are read, and the database is closed before the JSON is built.
		ArrayList<PayCardBean> thirdPartyList = payDB.getCreditCardList("ThirdPay");
		payDB.close();

		JSONArray ccjsary = new JSONArray();
		try {
			for (int i = 0; i < thirdPartyList.size(); i++) {
				JSONObject ccJbj = new JSONObject();
				ccJbj.put("creditcard", thirdPartyList.get(i).getCardNum());
				// Expiry is stored as MMYY and sent as YYYYMM with the century fixed to 20: "0927"
				// becomes "20" + "27" + "09" = "202709". The value needs at least four characters;
				// a StringIndexOutOfBoundsException is not caught by the JSONException handler and
				// reaches the caller.
				String dueDate = "20" + thirdPartyList.get(i).getCardLimitDate().substring(2, 4)
					+ thirdPartyList.get(i).getCardLimitDate().substring(0, 2);
				ccJbj.put("dueDate", dueDate);
				ccJbj.put("eci", thirdPartyList.get(i).getCardType().toLowerCase());
				ccJbj.put("authCode", thirdPartyList.get(i).getCardAuthNum());
				ccJbj.put("creditcardEncode", thirdPartyList.get(i).getEncodeNum());
				ccjsary.put(ccJbj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ccjsary.toString();
	}

	/**
	 * Removes cards whose 3D check flag is false. Only when at least one row was deleted does it
	 * show a one-button notice asking the user to complete the check. A database failure leaves
	 * deleteCount at 0, so no notice appears.
	 */
	public static void deleteCardNot3dChecked(Context context) {
		int deleteCount = 0;
		try {
			PayDB mPayDB = new PayDB(context);
			mPayDB.open();
			deleteCount = mPayDB.deleteCreditCardByIs3dChecked(false);
			mPayDB.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (deleteCount > 0) {
			JDialog.showDialog(context, context.getString(R.string.note)
				, context.getString(R.string.mpay_new_credit_card_do_3d_check)
				, context.getString(R.string.iknow)
				, null
				, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}
				, false
				, null
				, -1);
		}
	}

	/**
	 * True only when an active network exists and reports both connected and available; a null
	 * NetworkInfo (no active network) gives false.
	 */
	public static boolean haveInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		boolean connectionExists = (info != null && info.isConnected() && info.isAvailable());
		return connectionExists;
	}

	/**
	 * Reads the airplane-mode flag from Settings.System with 0 as the default, so a missing
	 * setting counts as off.
	 */
	public static boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
			Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Two minutes in milliseconds (120000), the age gap beyond which getBetterLocation decides on
	 * time alone.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * 比較兩個位置資訊，以取得最佳的一個
	 */
	public static Location getBetterLocation(Location newLocation, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return newLocation;
		}

		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();

		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			Log.i("isSignificantlyNewer", "isSignificantlyNewer");
			return newLocation;
		} else if (isSignificantlyOlder) {
			Log.i("isSignificantlyOlder", "isSignificantlyOlder");
			return currentBestLocation;
		}

		// The float difference is truncated to int, so 10.7 m becomes 10, and differences under 1
		// m count as equal accuracy.
		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
			currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return newLocation;
		} else if (isNewer && !isLessAccurate) {
			return newLocation;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return newLocation;
		}
		return currentBestLocation;
	}

	/**
	 * Checks whether two providers are the same
	 */
	public static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	public static Dialog getShareDialog() {
		return mDialog;
	}

	/**
	 * Turns a compact yyyyMMddHHmm timestamp into a display string of weekday, month, day, hour
	 * and minute with Chinese unit characters, using the default locale for the weekday and month
	 * names. The minute is unpadded, so 14:08 shows as 14點8分. Unparseable input is logged and
	 * yields "".
	 */
	public static String trDateFormat(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		SimpleDateFormat sdfs = new SimpleDateFormat("EEEMMMd日HH點m分");
		Date dt;
		String strDate = "";
		try {
			dt = sdf.parse(dateStr);
			strDate = sdfs.format(dt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strDate;
	}

	/**
	 * Same display format as trDateFormat but parses a dashed yyyy-MM-dd HH:mm:ss string. Seconds
	 * are dropped from the output, and a parse failure gives "".
	 */
	public static String trDateFormat2(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdfs = new SimpleDateFormat("EEEMMMd日HH點m分");
		Date dt;
		String strDate = "";
		try {
			dt = sdf.parse(dateStr);
			strDate = sdfs.format(dt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strDate;
	}

	/**
	 * Reformats a compact yyyyMMddHHmmss string to the dashed yyyy-MM-dd HH:mm:ss form, returning
	 * "" when it cannot be parsed.
	 */
	public static String trDateFormat3(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt;
		String strDate = "";
		try {
			dt = sdf.parse(dateStr);
			strDate = sdfs.format(dt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strDate;
	}


	/**
	 * Current local time as yyyyMMddHHmm, the compact form trDateFormat and StrToDate parse;
	 * Locale.US keeps the digits ASCII whatever the device language.
	 */
	public static String getNowDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		return sdf.format(new Date());
	}

	/**
	 * Current time as MMddHHmmss with no year, formatted in the default locale.
	 */
	public static String getNowDate3() {
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
		return sdf.format(new Date());
	}

	/**
	 * Current local time as yyyy-MM-dd HH:mm:ss, the form trDateFormat2 parses, with ASCII digits
	 * from Locale.US.
	 */
	public static String getNowDate2() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return sdf.format(new Date());
	}

	/**
	 * Parses MM as a yyyyMM month and returns the first instant of the month before it. Calendar
	 * is lenient by default, so month 0 minus 1 rolls back to December of the previous year. If
	 * parsing fails, the calendar is untouched and the current time is returned.
	 */
	public static Date getLastMonth(String MM) {
		Calendar calendar = Calendar.getInstance();
		try {
			DateFormat df = new SimpleDateFormat("yyyyMM");
			Date date = df.parse(MM);
			calendar.setTime(date);
			int month = calendar.get(Calendar.MONTH);
			calendar.set(Calendar.MONTH, month - 1);
		} catch (Exception ignored) {

		}
		return calendar.getTime();
	}

	/**
	 * Classifies a card expiry given in yyyyMM form by reducing both it and the current time to
	 * the first day of their month. If the expiry month is before the current month, the
	 * card-expired text is returned. Otherwise, if the current month is on or after the month
	 * before expiry, the will-expire text is returned. So the warning covers the month before
	 * expiry and the expiry month itself; a later expiry, or input that fails to parse, gives "".
	 */
	public static String getCardWarningMsg(FragmentActivity fa, String MMYY) {
		String msg = "";
		try {
			DateFormat df = new SimpleDateFormat("yyyyMM");
			Date date = df.parse(MMYY);
			String curDateStr = df.format(new Date());
			// Formatting and reparsing truncates now to the start of the current month, so it
			// compares equal to an expiry in the same month.
			Date nowDate = df.parse(curDateStr);

			Date lastMonth = getLastMonth(MMYY);

			int result = date.compareTo(nowDate);
			int resultWarning = nowDate.compareTo(lastMonth);

			if (result < 0) {
				msg = fa.getString(R.string.call_car_card_expired);
			} else {
				if (resultWarning >= 0) {
					msg = fa.getString(R.string.call_car_card_will_expired);
				}
			}
		} catch (Exception ignored) {
		}
		return msg;
	}

	/**
	 * Pass-through to getCardWarningMsg, taking the same yyyyMM input.
	 */
	public static String getCardWarningMsgMMYY(FragmentActivity fa, String MMYY) {
		return UiHelper.getCardWarningMsg(fa, MMYY);
	}


	/**
	 * Parses yyyyMMddHHmm into epoch milliseconds in the default time zone. The boxed Long is null
	 * when parsing fails, so callers must check it before unboxing.
	 */
	public static Long StrToDate(String dateStr) {

		DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		Long date = null;
		try {
			date = df.parse(dateStr).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * True while the current moment is before midnight at the start of the day after date, that
	 * is, through the whole of the given yyyy/MM/dd day. Unlike the other parsers here it throws
	 * ParseException instead of returning a default.
	 */
	public static boolean compareToDate(String date) throws ParseException {

		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");

		final Calendar curDate = Calendar.getInstance();
		final Calendar expDate = Calendar.getInstance();
		expDate.setTime(df.parse(date));
		expDate.add(Calendar.DATE, 1);

		int result = curDate.compareTo(expDate);

		return result < 0;
	}

	/**
	 * Underlines the whole message with one span and sets a fixed opaque ARGB text color,
	 * replacing any earlier color on the view.
	 */
	public static void setUnderLineString(TextView txv, String msg) {
		SpannableString spanStr = new SpannableString(msg);
		spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
		txv.setTextColor(0xff2b27ff);
		txv.setText(spanStr);
	}

	/**
	 * Looks for the running process whose name equals the package name and reports whether its
	 * importance is anything other than foreground. Returns false when no such process is listed,
	 * or when the lookup throws, which also covers a null process list.
	 */
	public static boolean isApplicationBackground(final Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo topInfo : tasks) {
				if (topInfo.processName.equals(context.getPackageName())) {
					return topInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Joins each DriverCannedMsg's canned name with a full-width comma, then drops the final
	 * separator by cutting one character; an empty map gives "". Order follows HashMap iteration,
	 * not the order entries were added. Example: names A and B give "A，B".
	 */
	public static String Map2Str(HashMap<String, DriverCannedMsg> engine) {
		if (engine.size() == 0) {
			return "";
		}
		StringBuffer str = new StringBuffer();
		for (Map.Entry<String, DriverCannedMsg> m : engine.entrySet()) {
			str.append(m.getValue().getCannedName()).append("，");
		}
		String full = str.toString();
		full = full.substring(0, full.length() - 1);
		return full;
	}

	/**
	 * Same joining as Map2Str but over CommentCannedMsg's second name with "@" as the separator,
	 * so names A and B give "A@B"; an empty map gives "".
	 */
	public static String Map2StrRatting(HashMap<String, CommentCannedMsg> engine) {
		if (engine.size() == 0) {
			return "";
		}
		StringBuffer str = new StringBuffer();
		for (Map.Entry<String, CommentCannedMsg> m : engine.entrySet()) {
			str.append(m.getValue().getCannedTwoName()).append("@");
		}
		String full = str.toString();
		full = full.substring(0, full.length() - 1);
		return full;
	}

	/**
	 * Logs an analytics event through TaxiApp's Firebase Analytics instance. The String parameter
	 * named mFirebaseAnalytics is used as the event name, and the two item strings go under
	 * item_id and item_name.
	 */
	public static void FirebaseLog(TaxiApp taxiApp, String mFirebaseAnalytics
		, String FIREBASE_ITEM_ID, String FIREBASE_ITEM_NAME) {
		Bundle bundle = new Bundle();
		bundle.putString("item_id", FIREBASE_ITEM_ID);
		bundle.putString("item_name", FIREBASE_ITEM_NAME);
		taxiApp.mFirebaseAnalytics.logEvent(mFirebaseAnalytics, bundle);
	}

	/**
	 * 計算出來的位置，y方向在anchorView的上面或下面對齊顯示
	 */
	public static int[] calculatePopWindowPos(final View anchorView, final View contentView) {
		final int anchorXoff = 350;
		final int anchorYoff = 10;
		final int[] windowPos = new int[2];
		final int[] anchorLoc = new int[2];
		// 獲取錨的螢幕坐標
		anchorView.getLocationOnScreen(anchorLoc);
		final int anchorHeight = anchorView.getHeight();
		final int anchorWidth = anchorView.getWidth();


		final int screenHeight = getScreenHeight( anchorView.getContext());
		final int screenWidth = getScreenWidth( anchorView.getContext());
		// 計算寬度和高度
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The measure call just above, with UNSPECIFIED specs, fills these with the content's
		// natural size even though the content has not been laid out yet.
		final int contentHeight = contentView.getMeasuredHeight();
		final int contentWidth = contentView.getMeasuredWidth();

		final boolean onTop = screenHeight - anchorLoc[1] - anchorHeight < contentHeight;//計算上方顯示

		if (onTop) { //上方顯示
			windowPos[0] = anchorWidth;
			windowPos[1] = anchorLoc[1] - contentHeight;
		} else { //下面顯示
			windowPos[0] = anchorWidth + anchorXoff;
			windowPos[1] = anchorLoc[1] + anchorHeight - anchorYoff;
		}
		return windowPos;
	}

	//獲取螢幕高度
	private static int getScreenHeight(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	//獲取螢幕寬度
	private static int getScreenWidth(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	/**
	 * Caps the user's font scale at 1.1. When the configuration asks for more, the passed
	 * Configuration is changed in place, scaledDensity is recomputed from the real display
	 * density, and both are pushed into the base context's resources. Example: scale 1.3 on a
	 * density 3 screen becomes 1.1, giving scaledDensity 3.3. Scales at or below 1.1 leave
	 * everything untouched.
	 */
	public static void adjustFontScale(FragmentActivity fa, Configuration configuration) {
		float max = 1.1f;
		if (configuration.fontScale > 1.1) {
			configuration.fontScale = max;
			DisplayMetrics metrics = fa.getResources().getDisplayMetrics();
			WindowManager wm = (WindowManager) fa.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			metrics.scaledDensity = configuration.fontScale * metrics.density;
			fa.getBaseContext().getResources().updateConfiguration(configuration, metrics);
		}
	}

	/**
	 * Opens the separate OrderTaker app when it is installed, otherwise its store page.
	 * getPackageInfo throws NameNotFoundException for a missing package, which selects the store
	 * branch. The launch intent carries the phone number, the current or fallback coordinates,
	 * updateInfo, the ThirdPay card JSON and any pending shop, product and sales selection.
	 */
	public static void openOrderTaker(FragmentActivity fa) {
		final TaxiApp taxiApp = (TaxiApp) fa.getApplicationContext();
		String pkgName = "com.obtetec.goods.OrderTaker";
		Intent orderTaker = null;
		try {
			fa.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			Location location = UiHelper.getLocation(fa);
			// Fixed fallback coordinates, replaced only when getLocation finds a cached fix.
			String lat = "25.034727";
			String lng = "121.521622";
			if (location != null) {
				lat = String.valueOf(location.getLatitude());
				lng = String.valueOf(location.getLongitude());
			}
			String activityInfo = "";
			try {
				// The activity info JSON is built only when a shop id is pending; productId and
				// salesId then default to "" when null.
				if (taxiApp.mTmpPayBean.shopId != null) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("shopId", taxiApp.mTmpPayBean.shopId==null?"":taxiApp.mTmpPayBean.shopId);
					jsonObject.put("productId", taxiApp.mTmpPayBean.productId==null?"":taxiApp.mTmpPayBean.productId);
					jsonObject.put("salesId", taxiApp.mTmpPayBean.salesId==null?"":taxiApp.mTmpPayBean.salesId);
					activityInfo = jsonObject.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			orderTaker = new Intent();
			orderTaker = fa.getPackageManager().getLaunchIntentForPackage(pkgName);
			orderTaker.addCategory(Intent.CATEGORY_LAUNCHER);
			Bundle bundle = new Bundle();
			bundle.putString("phoneNum", taxiApp.getPhone());
			bundle.putString("lat", lat);
			bundle.putString("lng", lng);
			bundle.putString("drive", "android");
			bundle.putString("updateInfo", taxiApp.tmpPageBean.getUpdateInfo());
			bundle.putString("creditcardinfo", UiHelper.getCardInfo(fa));
			bundle.putString("activityInfo", activityInfo);
			orderTaker.putExtras(bundle);

			// The pending page and pay state is one-shot: once copied into the extras it is reset,
			// so a second launch sends updateInfo "false" and no activity info.
			taxiApp.tmpPageBean.setUpdateInfo("false");
			taxiApp.mTmpPayBean.target = null;
			taxiApp.mTmpPayBean.shopId = null;
			taxiApp.mTmpPayBean.productId = null;
			taxiApp.mTmpPayBean.salesId = null;
		} catch (PackageManager.NameNotFoundException e) {
			// Reached only when the package is not installed; the intent opens the app's store
			// listing.
			orderTaker = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obtetec.goods.OrderTaker"));
		}
		fa.startActivity(orderTaker);
	}

	/**
	 * Signs the user out locally. It clears six SharedPreferences files, resets TaxiApp's profile,
	 * work list and focused work, and empties the credit-card, work, history and favorite tables.
	 * The preference clears use apply(), so they are written to disk asynchronously.
	 */
	public static void logout(Activity activity, boolean isRestart) {
		activity.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().clear().apply();
		activity.getSharedPreferences("BusSetting", Context.MODE_PRIVATE).edit().clear().apply();
		activity.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().clear().apply();
		activity.getSharedPreferences("BankSetting", Context.MODE_PRIVATE).edit().clear().apply();
		activity.getSharedPreferences("Recommend", Context.MODE_PRIVATE).edit().clear().apply();
		activity.getSharedPreferences("ThirdPaySetting", Context.MODE_PRIVATE).edit().clear().apply();
		TaxiApp app = (TaxiApp) activity.getApplicationContext();
		app.setProfile();
		app.setWorkList(null);
		app.setFocusWork(null);

		PayDB mPayDB = new PayDB(activity);
		mPayDB.open();
		mPayDB.deleteCreditCard();
		mPayDB.close();

		WorkDb workDb = new WorkDb(activity);
		workDb.open();
		workDb.deleteAll();
		workDb.close();
		HistoryDb historyDb = new HistoryDb(activity);
		historyDb.open();
		historyDb.deleteAll();
		historyDb.close();
		FavoriteDb favoriteDb = new FavoriteDb(activity);
		favoriteDb.open();
		favoriteDb.deleteAll();
		favoriteDb.close();

		// finishAffinity closes this task's activities before PickTeam starts, and PickTeam
		// receives auto_login false in its extras.
		if (isRestart) {
			Intent intent = new Intent(activity, PickTeam.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("auto_login", false);
			intent.putExtras(bundle);
			activity.finishAffinity();
			activity.startActivity(intent);
		}
	}

	/**
	 * 立即/暫時登入會員
	 */
	public static void loginLaterAct(final Context context, boolean isSign) {
		String message;
		if (isSign) {
			message = context.getString(R.string.login_register_hint);
		} else {
			message = context.getString(R.string.login_register_hint);
		}
		JDialog.showDialog(context
			, context.getString(R.string.note)
			, message
			, context.getString(R.string.later)
			, context.getString(R.string.login_register_to_register)
			, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}
			, true
			, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(context, ActivityRegister.class);
					context.startActivity(it);
				}
			}, -1);
	}

	/**
	 * Asks the Google Distance Matrix web service for the travel time between two points. It
	 * returns the human-readable duration text from rows[0].elements[0], in Traditional Chinese
	 * per the language parameter. It performs a blocking network request, so it must be called off
	 * the main thread. Any failure, including a response without those fields, returns "".
	 */
	public static String doCalculateTime(final TaxiApp taxiApp, LatLng origin, LatLng destination) {
		String ret = "";
		try {
			String url = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + origin.latitude + "," + origin.longitude +
				"&destinations=" + destination.latitude + "," + destination.longitude + "&language=zh_tw&sensor=false" + "&key=" + taxiApp.getString(R.string.google_map_v2_key);
			HttpURLConnection_POST mPOST = new HttpURLConnection_POST(taxiApp, url, null);
			ret = mPOST.sendHttpURLConnectionPOST();

			JSONObject jsonObject = new JSONObject(ret);
			String rows = jsonObject.getString("rows");
			JSONArray jsonArray = new JSONArray(rows);
			jsonObject = jsonArray.getJSONObject(0);
			String elements = jsonObject.getString("elements");

			jsonArray = new JSONArray(elements);
			jsonObject = jsonArray.getJSONObject(0);
			ret = jsonObject.getJSONObject("duration").getString("text");
		} catch (Exception e) {
			e.fillInStackTrace();
			ret = "";
		}
		return ret;
	}

	/**
	 * Requests routes with alternatives from the Google Directions web service and returns
	 * "meters@minutes" for the route whose first leg is shortest, with seconds divided by 60 and
	 * truncated. Example: routes of 5200 m/780 s and 4800 m/900 s give "4800@15". With no routes
	 * the result is "0@0", and a network or JSON failure gives "". source and destination go into
	 * the query as given, so they must already be URL-safe. It blocks on the network.
	 */
	public static String doCalculate(final TaxiApp taxiApp, String source, String destination) {
		try {
			String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + source +
				"&destination=" + destination + "&language=zh_tw&alternatives=true" + "&key=" + taxiApp.getString(R.string.google_map_v2_key);

			HttpURLConnection_POST mPOST = new HttpURLConnection_POST(taxiApp, url, null);
			String ret = mPOST.sendHttpURLConnectionPOST();
			JSONObject jsonObject = new JSONObject(ret);
			String route = jsonObject.getString("routes");
			JSONArray jsonArray = new JSONArray(route);

			// 取距離最短的路線及其時間
			int min = 0, mindu = 0;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = (JSONObject) jsonArray.get(i);//取得每一種路線
				JSONArray legs = new JSONArray(jsonObject.getString("legs"));
				int distance = legs.getJSONObject(0).getJSONObject("distance").getInt("value");//距離
				// min stays 0 until the first route is read, so the first route seeds the minimum,
				// and later routes replace it only when strictly shorter.
				if (min == 0) {
					min = distance;
					mindu = legs.getJSONObject(0).getJSONObject("duration").getInt("value");//時間
				} else if (min > distance) {
					min = distance;
					mindu = legs.getJSONObject(0).getJSONObject("duration").getInt("value");
				}
			}

			ret = min + "@" + (mindu / 60);
			return ret;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Built-in payment-method configuration in the JSON shape MPayMethod parses, with status OK
	 * and two dataList entries, codes credit and signing. It is used when preferences hold none or
	 * theirs fails to parse.
	 */
	private static final String DEFAULT_MPAY_METHOD = "{\"dataList\":[{\"code\":\"credit\",\"title\":\"\u4fe1\u7528\u5361\u652f\u4ed8\",\"type\":\"1\",\"urlFirst\":\"0\",\"url\":\"\",\"desc\":\"\u8acb\u9078\u4e00\u5f35\u5361\uff0c\u6309\u300e\u6383\u53f8\u6a5fQR\u78bc\u300f\u6216\u300e\u8f38\u5165\u53f8\u6a5f\u4ee3\u78bc\u300f\u3002\u7528\u7d05\u5229\u9ede\u62b5\u8eca\u8cc7\u8acb\u6309\u300e\u7528\u7d05\u5229\u300f\u3002\",\"couponAllowed\":\"0\",\"ccReward\":\"0\",\"currency\":\"0\",\"adType\":\"\",\"noDiscount\":\"0\",\"osDrive\":\"0\"},{\"code\":\"signing\",\"title\":\"\u4f01\u696d\u96fb\u5b50\u7c3d\u55ae\",\"type\":\"3\",\"urlFirst\":\"0\",\"url\":\"\",\"desc\":\"\u8acb\u4e0b\u65b9\u9078\u4e00\u5f35\u96fb\u5b50\u7c3d\u55ae\",\"couponAllowed\":\"0\",\"ccReward\":\"0\",\"currency\":\"0\",\"adType\":\"\",\"noDiscount\":\"1\",\"osDrive\":\"0\"}],\"normalTranc\":\"\u4ed8\u6b3e\u6388\u6b0a\u4e2d\uff0c\u8acb\u7a0d\u5f8c\",\"pollAmountDesc\":\"\u8acb\u63d0\u9192\u53f8\u6a5f\u8f38\u5165\u91d1\u984d\",\"needAcmountTransactDesc\":\"\u5148\u8acb\u53f8\u6a5f\u8f38\u5165\u91d1\u984d\u5f8c\uff0c\u518d\u7b49\u5f85\u4ed8\u6b3e\u6388\u6b0a\u5b8c\",\"status\":\"OK\",\"mainDescript\":\"178 Pay\u662f\u8def\u908a\u62db\u8eca\u6216\u73fe\u91d1\u53eb\u8eca\u4e0a\u8eca\u5f8c\uff0c\u8981\u66f4\u6539\u6210\u96fb\u5b50\u4ed8\u6b3e\u6642\u4f7f\u7528\u3002\u5982\u60a8\u53eb\u8eca\u6642\uff0c\u5df2\u6307\u5b9a\u4fe1\u7528\u5361\u6216\u96fb\u5b50\u7c3d\u55ae\uff0c\u5c31\u80fd\u76f4\u63a5\u96fb\u5b50\u4ed8\u6b3e\uff0c\u4e0d\u5fc5\u7528178 Pay\u66f4\u6539\u3002\\r\\n\\r\\n\u5982\u9700\u7528178 Pay \u6539\u96fb\u5b50\u4ed8\u6b3e\u65b9\u5f0f\uff0c\u8acb\u60a8\\r\\n(1) \u9078\u5b9a\u4fe1\u7528\u5361\u6216\u96fb\u5b50\u7c3d\u55ae\uff0c\\r\\n(2) \u6383\u53f8\u6a5fQR\u78bc\u6216\u8f38\u5165\u53f8\u6a5f\u4ee3\u78bc\u3002\\r\\n\\r\\n\u5982\u6709\u7591\u554f\uff0c\u8acb\u624b\u6a5f\u76f4\u64a555178\u7531\u5ba2\u670d\u5c08\u54e1\u5354\u52a9\u3002\",\"needAmountDesc\":\"\u6309\u4e0b\u4e00\u6b65\u5f8c\uff0c\u7531\u53f8\u6a5f\u8f38\u5165\"}";

	/**
	 * Loads the payment-method configuration into taxiApp.mMpayMethod rather than returning it.
	 * The source is the MPayMethod string in PickTeam preferences, or DEFAULT_MPAY_METHOD when
	 * that string is empty. If parsing or MPayMethod construction fails, the default is tried
	 * instead, and only if that also fails is the field set to null.
	 */
	public static void getMPayMethod(FragmentActivity fa) {
		TaxiApp taxiApp = (TaxiApp) fa.getApplicationContext();
		String mPayMethod = fa.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("MPayMethod", "");
		// 尚無設定時使用預設付款方式
		if (mPayMethod.length() == 0) {
			mPayMethod = DEFAULT_MPAY_METHOD;
		}
		try {
			JSONObject jsonObject = new JSONObject(mPayMethod);
			taxiApp.mMpayMethod = new MPayMethod(jsonObject);
		} catch (Exception e) {
			try {
				taxiApp.mMpayMethod = new MPayMethod(new JSONObject(DEFAULT_MPAY_METHOD));
			} catch (JSONException e1) {
				e1.printStackTrace();
				taxiApp.mMpayMethod = null;
			}
		}
	}

	/**
	 * Lists every phone row from the contacts provider as a map with name and phone keys, so a
	 * contact with several numbers appears once per number. It needs permission to read contacts
	 * and reads columns by PROJECTION positions 1 and 2.
	 */
	public static ArrayList<HashMap<String, String>> getAllContactsPhone(Activity activity) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		String ContactName, Phone;
		// Uri 表示要操作的数据
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		// 系统查询，将游标移动到第一条
		Cursor cursor = activity.getContentResolver().query(uri, PROJECTION, null, null, null);
		// 对 cursor 进行遍历，取出姓名和电话号码
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			ContactName = cursor.getString(cursor.getColumnIndex(PROJECTION[1]));
			Phone = cursor.getString(cursor.getColumnIndex(PROJECTION[2]));
			map.put("name", ContactName);
			map.put("phone", Phone);
			result.add(map);
		}
		cursor.close();
		return result;
	}

	/**
	 * Lists every email row as a map with name and mail keys, one entry per address. It reuses the
	 * phone PROJECTION, whose third entry names the generic data1 column, which in the email table
	 * holds the address.
	 */
	public static ArrayList<HashMap<String, String>> getAllContactsEmail(Activity activity) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		String ContactName, mail;
		// Uri 表示要操作的数据
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		// 系统查询，将游标移动到第一条
		Cursor cursor = activity.getContentResolver().query(uri, PROJECTION, null, null, null);
		// 对 cursor 进行遍历，取出姓名和邮箱
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			ContactName = cursor.getString(cursor.getColumnIndex(PROJECTION[1]));
			mail = cursor.getString(cursor.getColumnIndex(PROJECTION[2]));

			map.put("name", ContactName);
			map.put("mail", mail);
			result.add(map);
		}
		cursor.close();
		return result;
	}

	/**
	 * Sets the icon of the tab whose view id is tabIndex, expecting a RelativeLayout whose first
	 * child is a LinearLayout whose first child is an ImageView. Returns false when the id is not
	 * found or the hierarchy differs (the cast failure is caught), and true once the image is set.
	 */
	private static boolean updateOneTab(Activity activity, int tabIndex, int selRes) {
		try {
			RelativeLayout rl = (RelativeLayout) activity.findViewById(tabIndex);
			if (rl == null) {
				return false;
			}
			LinearLayout ll = (LinearLayout) rl.getChildAt(0);
			ImageView iv = (ImageView) ll.getChildAt(0);
			iv.setImageResource(selRes);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * 含空白或 |/{}<>()'"^*=／ 的輸入一律濾掉
	 *
	 * @return
	 */
	private static InputFilter validTextFilter() {
		// Any chunk containing a rejected character is dropped whole, because returning ""
		// replaces the entire inserted range, while null keeps the input unchanged. Example:
		// pasting "ab c" inserts nothing, while "abc" goes in. Character.isSpaceChar also catches
		// the full-width space.
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end
				, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					char ch = source.charAt(i);
					if (Character.isSpaceChar(ch)
						|| (ch == '|')
						|| (ch == '/')
						|| (ch == '{')
						|| (ch == '}')
						|| (ch == '<')
						|| (ch == '>')
						|| (ch == '(')
						|| (ch == ')')
						|| (ch == '\'')
						|| (ch == '\"')
						|| (ch == '^')
						|| (ch == '*')
						|| (ch == '=')
						|| (ch == '／')
						|| (ch == ' ')) {
						return "";
					}
				}
				return null;
			}
		};
	}

	/**
	 * 只產生+,0-9
	 *
	 * @return
	 */
	private static InputFilter validPhoneFilter() {
		// Keeps only '+' and ASCII digits from each inserted chunk and always returns the filtered
		// copy. Example: pasting "+1 (23) 45-6" inserts "+123456"; full-width digits are removed,
		// not converted.
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end
				, Spanned dest, int dstart, int dend) {
				StringBuilder buf = new StringBuilder();
				for (int i = start; i < end; i++) {
					char ch = source.charAt(i);
					if ((ch == '+')
						|| (ch == '0') || (ch == '1') || (ch == '2') || (ch == '3') || (ch == '4')
						|| (ch == '5') || (ch == '6') || (ch == '7') || (ch == '8') || (ch == '9')
						) {
						buf.append(ch);
					}
				}
				return buf.toString();
			}
		};
	}

	/**
	 * Returns a new one-element array holding the text filter, ready for setFilters, so the field
	 * accepts no spaces or listed symbols.
	 */
	public static InputFilter[] getTextFilters() {
		InputFilter[] filters = new InputFilter[]{
			UiHelper.validTextFilter()
		};
		return filters;
	}

	/**
	 * Returns a new one-element array holding the phone filter, so the field accepts only '+' and
	 * digits.
	 */
	public static InputFilter[] getPhoneFilters() {
		InputFilter[] filters = new InputFilter[]{
			UiHelper.validPhoneFilter()
		};
		return filters;
	}

	/**
	 * 前 roadLen 個字元不可修改
	 */
	public static InputFilter[] getAddrFilters(final int roadLen) {
		// Combines the text filter with a lock on the first roadLen characters; the filters run in
		// array order. An edit that starts before roadLen returns the text it would replace, so
		// the field stays as it was. Example: with roadLen 5, typing at index 3 or deleting
		// indices 4 to 7 changes nothing, while edits from index 5 on pass.
		InputFilter[] filters = new InputFilter[]{
			UiHelper.validTextFilter()
			, new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end
					, Spanned dest, int dstart, int dend) {
					if (dstart < roadLen) {
						return dest.subSequence(dstart, dend);
					}
					return null;
				}
			}
		};
		return filters;
	}

	public static InputFilter[] getReadonlyFilters() {
		// A deletion arrives with an empty source and is undone by returning the replaced text;
		// any inserted text is replaced by "", so nothing new is typed in.
		InputFilter[] filters = new InputFilter[]{
			new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end
					, Spanned dest, int dstart, int dend) {
					return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
				}
			}
		};
		return filters;
	}

	/**
	 * Columns for the contacts queries: index 0 is the row id, index 1 the display name, and index
	 * 2 the data1 column read as a number or an email.
	 */
	private static final String[] PROJECTION = {
		ContactsContract.CommonDataKinds.Phone._ID,
		ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Phone.NUMBER,
		ContactsContract.CommonDataKinds.Phone.NUMBER
	};

	/**
	 * Exports the whole address book as a JSON array of objects with key (contact id),
	 * friend_name, friend_memid (array of phone numbers) and friend_mail (array of emails). Each
	 * contact costs two extra queries filtered by its CONTACT_ID. On success the array is cached
	 * as a string under FeatchContact in PickTeam preferences with a synchronous commit. On any
	 * exception the array built so far is returned and the cache is left alone.
	 */
	public static JSONArray fetchContactInformation(TaxiApp taxiApp) {
		JSONArray jsonArray = null;
		// Get Cursor to main Contact Content URI
		Cursor cursor1 = null;
		try {
			jsonArray = new JSONArray();
			ContentResolver cr = taxiApp.getContentResolver();
			cursor1 = cr.query(ContactsContract.Contacts.CONTENT_URI
				, null, null, null, null);

			jsonArray = new JSONArray();
			while (cursor1.moveToNext()) {
				// Get 系统联络人的ID和Name
				String id = cursor1.getString(cursor1
					.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor1.getString(cursor1
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("key", id);
				jsonObject.put("friend_name", name);
				// 找出联络人的電話号码
				Cursor phoneCursor = cr.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					PROJECTION,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
						+ id, null, null);
				JSONArray jsonArrayPhone = new JSONArray();
				while (phoneCursor.moveToNext()) {
					jsonArrayPhone.put(phoneCursor
						.getString(phoneCursor.getColumnIndex(PROJECTION[2])));
				}
				phoneCursor.close();
				jsonObject.put("friend_memid", jsonArrayPhone);
				// 找出联络人的電子郵件
				Cursor emailCursor = cr.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					PROJECTION,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "="
						+ id, null, null);
				JSONArray jsonArrayEmail = new JSONArray();
				while (emailCursor.moveToNext()) {
					jsonArrayEmail.put(emailCursor
						.getString(emailCursor.getColumnIndex(PROJECTION[2])));
				}
				emailCursor.close();
				jsonObject.put("friend_mail", jsonArrayEmail);
				jsonArray.put(jsonObject);
			}
			cursor1.close();

			SharedPreferences svPrfrnc = taxiApp.getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = svPrfrnc.edit();
			editor.putString("FeatchContact", jsonArray.toString()).commit();
		} catch (Exception e) {
		} finally {
			// The finally block closes the main cursor whether the export finished or threw.
			if (cursor1 != null) {
				cursor1.close();
			}
		}
		return jsonArray;
	}

	/**
	 * Fetch Contact account information from the phone
	 */
	public static JSONArray fetchContactInformationFirst100(TaxiApp taxiApp) {
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray();
			ContentResolver cr = taxiApp.getContentResolver();
			// Get Cursor to main Contact Content URI
			Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);
			// The loop bound caps the export at 100 contacts; moveToNext returning false ends it
			// early when there are fewer.
			for (int i = 0; i < 100; i++) {
				if (!cursor.moveToNext()) {
					break;
				}
				// Get 系统联络人的ID和Name
				String id = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("key", id);
				jsonObject.put("friend_name", name);
				// 找出联络人的電話号码
				Cursor phoneCursor = cr.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					PROJECTION,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
						+ id, null, null);
				JSONArray jsonArrayPhone = new JSONArray();
				while (phoneCursor.moveToNext()) {
					jsonArrayPhone.put(phoneCursor
						.getString(phoneCursor.getColumnIndex(PROJECTION[2])));
				}
				phoneCursor.close();
				jsonObject.put("friend_memid", jsonArrayPhone);

				// 找出联络人的電子郵件
				Cursor emailCursor = cr.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					PROJECTION,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "="
						+ id, null, null);
				JSONArray jsonArrayEmail = new JSONArray();
				while (emailCursor.moveToNext()) {
					jsonArrayEmail.put(emailCursor
						.getString(emailCursor.getColumnIndex(PROJECTION[2])));
				}
				emailCursor.close();

				jsonObject.put("friend_mail", jsonArrayEmail);

				jsonArray.put(jsonObject);
			}
			cursor.close();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("fetchContactInformation", e.getMessage());
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return jsonArray;
	}

	/**
	 * Adds a non-selectable footer: a spacer of heightDP converted to pixels and rounded up,
	 * tinted when color is not null, optionally followed by a stroke-coloured line. Example: 10 dp
	 * at density 2.75 gives ceil(27.5) = 28 px. The line is ceil(0.5 × density), so it is at least
	 * 1 px.
	 */
	public static void appendListViewFooter(Context context, ListView listView, int heightDP
		, Integer color, boolean showStroke) {
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(context);
		AbsListView.LayoutParams llParams = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(llParams);
		layout.setOrientation(LinearLayout.VERTICAL);

		View view = new View(context);
		if (color != null) {
			view.setBackgroundColor(color);
		}
		int height = (int) Math.ceil(heightDP * density);
		LinearLayout.LayoutParams vwParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, height);
		layout.addView(view, vwParams);

		if (showStroke) {
			// 分隔線
			view = new View(context);
			view.setBackgroundColor(context.getResources().getColor(R.color.stroke));
			height = (int) Math.ceil(density * 0.5);
			vwParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
			layout.addView(view, vwParams);
		}
		// Null data and isSelectable false keep the footer from being clicked or selected as a
		// list item.
		listView.addFooterView(layout, null, false);
	}

	/**
	 * Header counterpart of appendListViewFooter, with the same spacer-then-line order and pixel
	 * rounding, added as a non-selectable header.
	 */
	public static void appendListViewHeader(Context context, ListView listView, int heightDP
		, Integer color, boolean showStroke) {
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(context);
		AbsListView.LayoutParams llParams = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(llParams);
		layout.setOrientation(LinearLayout.VERTICAL);

		View view = new View(context);
		if (color != null) {
			view.setBackgroundColor(color);
		}
		int height = (int) Math.ceil(heightDP * density);
		LinearLayout.LayoutParams vwParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, height);
		layout.addView(view, vwParams);

		if (showStroke) {
			// 分隔線
			view = new View(context);
			view.setBackgroundColor(context.getResources().getColor(R.color.stroke));
			height = (int) Math.ceil(density * 0.5);
			vwParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
			layout.addView(view, vwParams);
		}
		listView.addHeaderView(layout, null, false);
	}

	/**
	 * Adds a 35 dp background spacer with a stroke line as header and as footer, each only when
	 * the list has none yet, so repeated calls do not stack them. The line sits next to the list
	 * rows in both: the header is spacer then line, the footer is line then spacer, and the
	 * built-in header and footer dividers are turned off so only the drawn line shows.
	 */
	public static void appendListViewHeaderFooter(Context context, ListView listView) {
		final float density = context.getResources().getDisplayMetrics().density;
		// 加空白保留
		if (listView.getHeaderViewsCount() == 0) {
			LinearLayout layout = new LinearLayout(context);
			AbsListView.LayoutParams llParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(llParams);
			layout.setOrientation(LinearLayout.VERTICAL);

			View view = new View(context);
			view.setBackgroundColor(context.getResources().getColor(R.color.background));
			int height = (int) Math.ceil(35 * density);
			LinearLayout.LayoutParams vwParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
			layout.addView(view, vwParams);
			// 分隔線
			view = new View(context);
			view.setBackgroundColor(context.getResources().getColor(R.color.stroke));
			height = (int) Math.ceil(density * 0.5);
			vwParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
			layout.addView(view, vwParams);
			// 關閉 header 分隔線
			listView.setHeaderDividersEnabled(false);
			listView.addHeaderView(layout, null, false);
		}

		if (listView.getFooterViewsCount() == 0) {
			// 加空白保留
			LinearLayout layout = new LinearLayout(context);
			AbsListView.LayoutParams llParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(llParams);
			layout.setOrientation(LinearLayout.VERTICAL);

			// 分隔線
			View view = new View(context);
			int height = (int) Math.ceil(density * 0.5);
			view.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));
			view.setBackgroundColor(context.getResources().getColor(R.color.stroke));
			layout.addView(view);

			view = new View(context);
			height = (int) Math.ceil(35 * density);
			view.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));
			view.setBackgroundColor(context.getResources().getColor(R.color.background));
			layout.addView(view);

			// 關閉 footer 分隔線
			listView.setFooterDividersEnabled(false);
			listView.addFooterView(layout, null, false);
		}
	}

	/**
	 * 依項目內容重新設定listView的高度
	 */
	public static void setListViewHeightWrapContent(final ListView listView) {
		listView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The adapter must be set before the first layout, or getCount is called on
					// null.
					ListAdapter listAdp = listView.getAdapter();
					int height = 0;
					for (int k = 0; k < listAdp.getCount(); k++) {
						View listItem = listAdp.getView(k, null, listView);
						listItem.measure(0, 0);
						// 加1個像素防trim小數點後的資料
						double h = height + (listItem.getMeasuredHeight() + (0.5 * Resources.getSystem().getDisplayMetrics().density) + 1);
						height = (int) h;
					}

					// Change Height of ListView
					ViewGroup.LayoutParams params = listView.getLayoutParams();
					params.height = height;
					listView.setLayoutParams(params);
					// Removing the listener makes this a one-shot sizing; later adapter changes
					// need another call.
					listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
	}

	/**
	 * 設置地址資訊
	 *
	 * @param showSinglePointChangeButton: true 只有單點時加上終點列
	 */
	public static void setLayoutPoint(final LinearLayout layout
		, final ArrayList<Address> points
		, boolean showChangePoint
		, final View.OnClickListener onClickListener
		, boolean showSinglePointChangeButton) {
		// Appends one row per visible Address to layout without clearing it. The position in the
		// full list, not among visible ones, picks the row type: index 0 uses the origin layout,
		// the last index the destination layout, and others the middle-point layout. The
		// destination's change button shows only when showChangePoint is true. A thin divider,
		// indented 35 dp left and 15 dp right, follows each row except the one at the last index.
		float density = layout.getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT
			, (int) (0.5 * density));
		lineParam.setMargins((int) (35 * density), 0, (int) (15 * density), 0);
		if (points != null) {
			for (int i = 0; i < points.size(); i++) {
				Address mAddress = points.get(i);
				if (!mAddress.isVisible()) {
					continue;
				}

				View itemView;
				if (i == 0) {
					itemView = LayoutInflater.from(layout.getContext())
						.inflate(R.layout.item_origin_address, layout, false);
				} else if (i == points.size() - 1) {
					itemView = LayoutInflater.from(layout.getContext())
						.inflate(R.layout.item_destination_address, layout, false);
					itemView.findViewById(R.id.btn_change)
						.setVisibility(showChangePoint ? View.VISIBLE : View.GONE);
					itemView.findViewById(R.id.btn_change).setOnClickListener(onClickListener);
				} else {
					itemView = LayoutInflater.from(layout.getContext())
						.inflate(R.layout.item_point_address, layout, false);
				}

				TextView mTextView = (TextView) itemView.findViewById(R.id.text_address);
				mTextView.setText(mAddress.getDisplay());
				layout.addView(itemView);

				if (i != points.size() - 1) {
					Context ctx = layout.getContext();
					View mView = new View(ctx);
					mView.setLayoutParams(lineParam);
					layout.addView(mView);
				}
			}

			// 單點,加終點
			if ((points.size() == 1) && showSinglePointChangeButton) {
				// With a single address, index 0 already produced the origin row, so a destination
				// row with no address text and the same change button is added when requested.
				View mView = LayoutInflater.from(layout.getContext())
					.inflate(R.layout.item_destination_address, layout, false);
				mView.findViewById(R.id.btn_change)
					.setVisibility(showChangePoint ? View.VISIBLE : View.GONE);
				mView.findViewById(R.id.btn_change).setOnClickListener(onClickListener);
				layout.addView(mView);
			}
		}
	}

	/**
	 * 設置地址資訊
	 */
	public static void setLayoutPoint(final LinearLayout layout
		, final ArrayList<Address> points
		, boolean showChangePoint
		, final View.OnClickListener onClickListener) {
		// Turns on the extra destination row for single-address lists by default.
		setLayoutPoint(layout, points, showChangePoint, onClickListener, true);
	}

	/**
	 * 設置廣告輪播
	 */
	public static void setBanner(final Context context, final Banner banner) {
		// Configures the banner's image loader and click routing from TaxiApp's ad settings, then
		// starts it. The loader draws only MainPageBean items, through Glide with the application
		// context. With no banner list the banner gets an empty image list and the method returns
		// before any click listener is set or start() is called. The list is copied, so click
		// positions index the same items the banner was given.
		final TaxiApp taxiApp = (TaxiApp) context.getApplicationContext();

		banner.setImageLoader(new ImageLoader() {
			@Override
			public void displayImage(Context context, Object path, ImageView imageView) {
				if (path instanceof MainPageBean) {
					try {
						MainPageBean info = (MainPageBean) path;
						Glide.with(context.getApplicationContext()).load(info.getImg()).into(imageView);
					} catch (Exception ignored) {
					}
				}
			}
		});

		if (taxiApp.getAdSettings().getBannerList() == null) {
			banner.setImages(new ArrayList<>());
			return;
		}
		final ArrayList<MainPageBean> bannerList = new ArrayList<>(taxiApp.getAdSettings().getBannerList());
		banner.setImages(bannerList)
			.setOnBannerListener(new OnBannerListener() {
				@Override
				public void OnBannerClick(int position) {
					MainPageBean info;
					info = bannerList.get(position);
					switch (info.getType()) {
						// Type 1 opens an in-app screen named by link; only ShareWithFriend is
						// handled, and only from an Activity context.
						case "1":
							if (context instanceof Activity) {
								switch (info.getLink()) {
									case "ShareWithFriend":
										UiHelper.toMenuShareCoupon(taxiApp, context);
										break;
								}
							}
							break;
						// Type 2 routes by id to the member-only navigators below; an empty or
						// unknown id does nothing.
						case "2":
							if ("".equals(info.getId())) {
								return;
							}
							switch (info.getId()) {
								case "csr_entry":
									toHelp(taxiApp, context);
									break;
								case "taxi_order_detail":
									toTravelDetail(taxiApp, context);
									break;
								case "referpage":
									UiHelper.toMenuShareCoupon(taxiApp, context);
									break;
								case "chkcoupon":
									toMenuEnterCoupon(taxiApp, context, 1, "");
									break;
								case "opencoupon":
									toMenuEnterCoupon(taxiApp, context, 0, "");
									break;
								case "voucherCharge":
									toPrePaySigning(taxiApp, context);
									break;
								case "setcredit":
									toSetCredit(taxiApp, context);
									break;
								case "setemail":
									toSetEmail(taxiApp, context);
									break;
								case "discount_add":
									toDiscountAdd(taxiApp, context);
									break;
								case "discount_record":
									toDiscountRecord(taxiApp, context);
									break;
							}
							break;
						// Type 3 opens the link as a web page. webMode 0 hands it to an external
						// viewer, falling back to a chooser when no activity resolves it directly.
						// webModes 1 and 2 use the in-app MWebView when the context is an
						// Activity.
						case "3":
							if ("".equals(info.getLink())) {
								return;
							}
							switch (info.getWebMode()) {
								case "0":
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
									if (intent.resolveActivity(context.getPackageManager()) != null) {
										context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink())));
									} else {
										context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
												Uri.parse(info.getLink())), "請選擇開啟工具")
										);
									}
									break;
								case "1":
								case "2":
									if (context instanceof Activity) {
										MWebView.open((Activity) context, null, info.getLink());
									} else {
										context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink())));
									}
									break;
							}
							break;
						// Type 4 treats link as an app package: if it is installed, it is launched
						// with the same extras openOrderTaker sends, minus the activity info. Any
						// failure, including a missing package, falls back to viewing link as a
						// URI. Starting the activity is guarded, so an intent nothing can handle
						// is only logged.
						case "4":
							Intent appIntent;
							try {
								PackageManager mPM = context.getPackageManager();
								mPM.getPackageInfo(info.getLink(), PackageManager.GET_ACTIVITIES);
								LatLng curPosition = LocationUtil.getCurrentLatLngOrDefault(context);
								appIntent = mPM.getLaunchIntentForPackage(info.getLink());
								appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								Bundle bundle = new Bundle();
								bundle.putString("phoneNum", taxiApp.getPhone());
								bundle.putString("lat", String.valueOf(curPosition.latitude));
								bundle.putString("lng", String.valueOf(curPosition.longitude));
								bundle.putString("drive", "android");
								bundle.putString("updateInfo", taxiApp.tmpPageBean.getUpdateInfo());
								bundle.putString("creditcardinfo", getCardInfo(taxiApp));
								bundle.putString("activityInfo", "");
								appIntent.putExtras(bundle);
								// updateInfo is sent once and then reset, as in openOrderTaker.
								taxiApp.tmpPageBean.setUpdateInfo("false");
							} catch (Exception e) {
								appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getLink()));
								CrashUtil.logException(e);
							}
							try {
								context.startActivity(appIntent);
							} catch (ActivityNotFoundException e) {
								CrashUtil.logException(e);
							}
							break;
					}
				}
			}).start();
	}

	/**
	 * Opens MenuShareCoupon for members, while guests get the login prompt and a false result.
	 * Every navigator below uses the same guest gate, so false always means the user was a guest.
	 */
	public static boolean toMenuShareCoupon(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		context.startActivity(new Intent(context, MenuShareCoupon.class));
		return true;
	}

	/**
	 * Opens MenuEnterCoupon on tab tabPosition. The coupon extra is added only for a non-empty
	 * code, so the screen sees no coupon key otherwise. Banner ids use tab 1 for chkcoupon and tab
	 * 0 for opencoupon.
	 */
	public static boolean toMenuEnterCoupon(TaxiApp taxiApp, Context context, int tabPosition, String coupon) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		Intent intent = new Intent(context, MenuEnterCoupon.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tabPosition", tabPosition);
		if (coupon != null && coupon.length() > 0) {
			bundle.putString("coupon", coupon);
		}
		intent.putExtras(bundle);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Opens ActivityPointAdd with mode "2"; the banner id voucherCharge leads here.
	 */
	public static boolean toPrePaySigning(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		Intent intent = new Intent(context, ActivityPointAdd.class);
		Bundle bundle = new Bundle();
		bundle.putString("mode", "2");
		intent.putExtras(bundle);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Opens MenuMember for members; the banner id setemail leads here.
	 */
	public static boolean toSetEmail(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		context.startActivity(new Intent(context, MenuMember.class));
		return true;
	}

	/**
	 * Opens MenuPaySetting with toPage set to toSetCredit; the banner id setcredit leads here.
	 */
	public static boolean toSetCredit(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		Intent intent = new Intent(context, MenuPaySetting.class);
		Bundle bundle = new Bundle();
		bundle.putString("toPage", "toSetCredit");
		intent.putExtras(bundle);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Opens PayMpayMainPage with the caller's bundle as its extras, so the bundle must not be
	 * null.
	 */
	public static boolean toMPay(TaxiApp taxiApp, Context context, Bundle bundle) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		Intent intent = new Intent(context, PayMpayMainPage.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Opens PayMpayMainPage with action "qr" as its only extra.
	 */
	public static boolean toMPayQR(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		Intent intent = new Intent(context, PayMpayMainPage.class);
		Bundle bundle = new Bundle();
		bundle.putString("action", "qr");
		intent.putExtras(bundle);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Opens MenuHelp; the banner id csr_entry leads here.
	 */
	public static boolean toHelp(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		context.startActivity(new Intent(context, MenuHelp.class));
		return true;
	}

	/**
	 * Opens ActivityPointAdd with mode "5"; toDiscountRecord sends the same mode to
	 * ActivityPointRecord.
	 */
	public static boolean toDiscountAdd(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		Intent intent = new Intent(context, ActivityPointAdd.class);
		Bundle bundle = new Bundle();
		bundle.putString("mode", "5");
		intent.putExtras(bundle);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Opens ActivityPointRecord with mode "5"; the banner id discount_record leads here.
	 */
	public static boolean toDiscountRecord(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		Intent intent = new Intent(context, ActivityPointRecord.class);
		Bundle bundle = new Bundle();
		bundle.putString("mode", "5");
		intent.putExtras(bundle);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Fetches booking settings in the background, then opens BookingMainActivity on the tab of the
	 * requested type. The method returns true as soon as the task is queued, before the settings
	 * arrive, and each call makes its own single-thread executor. type must be non-null because it
	 * is compared with equals.
	 */
	public static boolean toBooking(final TaxiApp taxiApp, final Context context, final String type) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		GetBookingSetting getBookingSetting = new GetBookingSetting(taxiApp, new OnTaskCompleted<ArrayList<BookingSetting>>() {
			@Override
			public void onTaskCompleted(ArrayList<BookingSetting> bookingSettings) {
				// The completion callback always cancels the loading dialog, then stops when the
				// settings could not be fetched, so no screen opens.
				JDialog.cancelLoading();
				if (bookingSettings == null) {
					return;
				}
				// 找出指定類型所在的頁籤，找不到時為1
				int tabPosition = 1;
				// Tabs are 1-based, so a match at index i gives tab i + 1: types [A, B, C] with
				// type B select tab 2, and no match keeps tab 1.
				for (int i = 0; i < bookingSettings.size(); i++) {
					BookingSetting bookingSetting = bookingSettings.get(i);
					if (type.equals(bookingSetting.getTypes())) {
						tabPosition = i + 1;
						break;
					}
				}
				Intent intent = new Intent(context, BookingMainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("tabPosition", tabPosition);
				bundle.putSerializable("bookingSettings", bookingSettings);
				bundle.putString("type", type);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		getBookingSetting.executeOnExecutor(Executors.newSingleThreadExecutor(),
			new GetBookingSetting.Request[]{getBookingSetting.new Request(context.getString(R.string.appTypeNew), "Android",
				taxiApp.getPhone())});
		return true;
	}

	/**
	 * Opens MenuHistory; the banner id taxi_order_detail leads here.
	 */
	public static boolean toTravelDetail(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		context.startActivity(new Intent(context, MenuHistory.class));
		return true;
	}

	/**
	 * Opens ActivityPointAdd with mode "0".
	 */
	public static boolean toMPointRecord(TaxiApp taxiApp, Context context) {
		if (taxiApp.getMemberProfile().isGuest()) {
			loginLaterAct(context, false);
			return false;
		}
		Intent intent = new Intent(context, ActivityPointAdd.class);
		Bundle bundle = new Bundle();
		bundle.putString("mode", "0");
		intent.putExtras(bundle);
		context.startActivity(intent);
		return true;
	}

	/**
	 * 依付款方式設定圖示與文字
	 */
	public static void setPaymethodView(TextView view, PayMethod mPayMethod
		, PayCardBean mPayCardBean, boolean isNone) {
		// Replaces only the left compound drawable, keeping the top, right and bottom ones. payUi
		// 1 and 99 are card methods, drawn by setCreditCardView from mPayCardBean and isNone. The
		// other listed values get a fixed icon and the method title through setPayMethodTitle.
		switch (mPayMethod.getPayUi()) {
			case 0:
			case 100:
				view.setCompoundDrawablesWithIntrinsicBounds(view.getResources().getDrawable(R.drawable.ic_cash_payment)
					, view.getCompoundDrawables()[1]
					, view.getCompoundDrawables()[2]
					, view.getCompoundDrawables()[3]);
				setPayMethodTitle(view, mPayMethod);
				break;
			case 1:
			case 99:
				setCreditCardView(view, mPayCardBean, isNone);
				break;
			case 2:
				view.setCompoundDrawablesWithIntrinsicBounds(view.getResources().getDrawable(R.drawable.ic_paper_sign_payment_copy)
					, view.getCompoundDrawables()[1]
					, view.getCompoundDrawables()[2]
					, view.getCompoundDrawables()[3]);
				setPayMethodTitle(view, mPayMethod);
				break;
			case 3:
				view.setCompoundDrawablesWithIntrinsicBounds(view.getResources().getDrawable(R.drawable.ic_paper_sign_payment)
					, view.getCompoundDrawables()[1]
					, view.getCompoundDrawables()[2]
					, view.getCompoundDrawables()[3]);
				setPayMethodTitle(view, mPayMethod);
				break;
			case 4:
				view.setCompoundDrawablesWithIntrinsicBounds(view.getResources().getDrawable(R.drawable.ic_electronic_sign_payment)
					, view.getCompoundDrawables()[1]
					, view.getCompoundDrawables()[2]
					, view.getCompoundDrawables()[3]);
				setPayMethodTitle(view, mPayMethod);
				break;
			case 5:
				view.setCompoundDrawablesWithIntrinsicBounds(view.getResources().getDrawable(R.drawable.ic_mpoint_payment)
					, view.getCompoundDrawables()[1]
					, view.getCompoundDrawables()[2]
					, view.getCompoundDrawables()[3]);
				setPayMethodTitle(view, mPayMethod);
				break;
			case 7:
				view.setCompoundDrawablesWithIntrinsicBounds(view.getResources().getDrawable(R.drawable.ic_discount_payment)
					, view.getCompoundDrawables()[1]
					, view.getCompoundDrawables()[2]
					, view.getCompoundDrawables()[3]);
				setPayMethodTitle(view, mPayMethod);
				break;
			case 8:
				view.setCompoundDrawablesWithIntrinsicBounds(view.getResources().getDrawable(R.drawable.ic_reimburse_payment)
					, view.getCompoundDrawables()[1]
					, view.getCompoundDrawables()[2]
					, view.getCompoundDrawables()[3]);
				setPayMethodTitle(view, mPayMethod);
				break;
			default:
				// 其他 payUi 不更新
				break;
		}
	}

	/**
	 * As setPaymethodView above; a reimburse method (payUi 8) shows its card's last digits, and a
	 * chosen welfare shows its name as the title.
	 */
	public static void setPaymethodView(TaxiApp app, TextView view, PayMethod mPayMethod
		, PayCardBean mPayCardBean, boolean isNone, Welfare welfare) {
		// The base rendering runs first, so the two overrides below replace only its text, never
		// its icon. The welfare name is applied last and wins over the reimburse text.
		setPaymethodView(view, mPayMethod, mPayCardBean, isNone);
		if (mPayMethod.getPayUi() == PayMethod.PAY_UI_REIMBURSE) {
			view.setText(setPayMethodCardLast4(mPayMethod.getTitle(), mPayCardBean, app));
		}
		if (welfare != null && welfare.getName() != null && welfare.getName().length() > 0) {
			view.setText(welfare.getName());
		}
	}

	/**
	 * The title followed by the card's last 4 digits, e.g. "報帳-1234"; the title alone without a
	 * card.
	 */
	public static String setPayMethodCardLast4(String title, PayCardBean cardBean, TaxiApp app) {
		// Card numbers shorter than 4 characters and ThirdPay entries, whose number field holds a
		// provider code, fall back to the plain title.
		if (cardBean == null || cardBean.getCardNum() == null || cardBean.getCardNum().length() < 4
			|| "ThirdPay".equals(cardBean.getCardType())) {
			return title;
		}
		return String.format("%s-%s", title, cardBean.getCardNum().substring(cardBean.getCardNum().length() - 4));
	}

	/**
	 * Opens the web booking page of the given booking type (e.g. "General", "bookinggeneral"),
	 * used by guests who cannot book in the app.
	 */
	public static void getBookingWeb(Activity activity, String type) {
		// Uri.Builder percent-encodes the appended values. The app id comes from the appTypeNew
		// string resource, and MWebView opens the page with an empty title.
		Uri.Builder builder = Uri.parse(URL_BOOKING_WEB).buildUpon();
		builder.appendQueryParameter("type", type);
		builder.appendQueryParameter("appid", activity.getString(R.string.appTypeNew));
		MWebView.open(activity, "", builder.toString());
	}

	/**
	 * Returns a Maps BitmapDescriptor for the drawable by delegating to DrawableUtil.
	 */
	public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int drawableId) {
		return DrawableUtil.bitmapDescriptorFromVector(context, drawableId);
	}

	/**
	 * Shows a card as a left icon plus a label. Network cards are labelled with the memo, or with
	 * the bank name when the memo is empty, then a dash and the number's last 4 digits (5 for AE):
	 * an empty memo, bank X and a number ending 4321 give "X-4321". A null card shows the none
	 * text without an icon when isNone, else a generic card icon with the unknown text. An
	 * unrecognised type clears both icon and text.
	 */
	public static void setCreditCardView(TextView view, final PayCardBean cardBean, boolean isNone) {
		Drawable dbtm = null;
		String payText;
		if (cardBean != null) {
			// cardType must not be null, because a string switch throws on null.
			switch (cardBean.getCardType()) {
				case "VISA":// 信用卡顯示圖示
					dbtm = view.getResources().getDrawable(R.drawable.ic_visa_payment);
					payText = String.format("%s-%s"
						, cardBean.getMemo() != null && cardBean.getMemo().length() != 0 ? cardBean.getMemo() : cardBean.getBankName()
						, cardBean.getCardNum().substring(cardBean.getCardNum().length() - 4));
					break;
				case "MASTER":
					dbtm = view.getResources().getDrawable(R.drawable.ic_master_card_payment);
					payText = String.format("%s-%s"
						, cardBean.getMemo() != null && cardBean.getMemo().length() != 0 ? cardBean.getMemo() : cardBean.getBankName()
						, cardBean.getCardNum().substring(cardBean.getCardNum().length() - 4));
					break;
				case "JCB":
					dbtm = view.getResources().getDrawable(R.drawable.ic_jcb_payment);
					payText = String.format("%s-%s"
						, cardBean.getMemo() != null && cardBean.getMemo().length() != 0 ? cardBean.getMemo() : cardBean.getBankName()
						, cardBean.getCardNum().substring(cardBean.getCardNum().length() - 4));
					break;
				case "AE":
					dbtm = view.getResources().getDrawable(R.drawable.ic_american_express_payment);
					payText = String.format("%s-%s"
						, cardBean.getMemo() != null && cardBean.getMemo().length() != 0 ? cardBean.getMemo() : cardBean.getBankName()
						, cardBean.getCardNum().substring(cardBean.getCardNum().length() - 5));
					break;
				case "ANDROIDPAY":
					dbtm = view.getResources().getDrawable(R.drawable.ic_google_pay_mark_800_gray);
					payText = cardBean.getCardNum();
					break;
				case "ThirdPay": {
					// ThirdPay entries use cardNum as a provider code: ezpay with a non-empty
					// token adds the bound-state text to the memo, androidpay gets the pay mark,
					// and any other provider has its icon fetched from the URL held in bankName.
					payText = cardBean.getMemo();
					if ("ezpay".equals(cardBean.getCardNum())
						&& cardBean.getCardToken().length() > 0) {
						payText = String.format("%s-%s"
							, cardBean.getMemo()
							, view.getContext().getString(R.string.mpay_ez_pay_binding_state_ok));
					}
					if ("androidpay".equals(cardBean.getCardNum())) {
						dbtm = view.getResources().getDrawable(R.drawable.ic_google_pay_mark_800_gray);
					} else {
						// bankName 為圖示網址，本機沒有時先下載
						Uri url = Uri.parse(cardBean.getBankName());
						String file = url.getLastPathSegment();
						// The icon is cached in the app files directory under the URL's last path
						// segment and is downloaded only when that file is missing.
						if (!UiHelper.isFileExist(view.getContext(), file)) {
							UiHelper.downloadPNG(view.getContext(), url.toString(), file);
						}

						try {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inPreferredConfig = Bitmap.Config.ALPHA_8;

							Bitmap pngBmp = BitmapFactory.decodeFile(
								view.getContext().getFilesDir() + "/" + file, opts);
							if (pngBmp != null) {
								final int imageHeight = opts.outHeight;
								final int imageWidth = opts.outWidth;
								final float imgSize = 24f;
								float scaleWidth = 1.f;
								float scaleHeight = 1.f;
								// The icon is limited to 24 dp tall: at density 3 that is 72 px,
								// so a 144 px high image is scaled by 0.5 on both axes, while
								// images at or under the limit keep their size.
								final int imgDpi = (int) (view.getResources()
									.getDisplayMetrics().density * imgSize);
								if (imageHeight > imgDpi) {
									scaleWidth = (float) imgDpi / imageHeight;
									scaleHeight = (float) imgDpi / imageHeight;
								}
								Matrix matrix = new Matrix();
								matrix.postScale(scaleWidth, scaleHeight);

								BitmapDrawable bd = new BitmapDrawable(view.getContext().getResources(),
									Bitmap.createBitmap(pngBmp, 0, 0, imageWidth,
										imageHeight, matrix, true)
								);
								dbtm = bd;
							}
						} catch (Exception e) {
							// bitmap error
						}
					}
				}
				break;
				default:
					payText = "";
					break;
			}
		} else {
			if (isNone) {
				payText = view.getContext().getString(R.string.mpay_confirm_paymethod_credit_card_none);
			} else {
				dbtm = view.getResources().getDrawable(R.drawable.ic_visa_payment);
				payText = view.getContext().getString(R.string.mpay_confirm_paymethod_credit_card_unknow);
			}
		}

		// A null dbtm removes any previous left icon.
		view.setCompoundDrawablesWithIntrinsicBounds(dbtm
			, view.getCompoundDrawables()[1]
			, view.getCompoundDrawables()[2]
			, view.getCompoundDrawables()[3]);
		view.setText(payText);
	}

	private static void setPayMethodTitle(TextView txvPayMethod, PayMethod payMethod) {
		// 括號後的文字縮小為14sp
		if (payMethod.getTitle().contains("(")) {
			String[] splits = payMethod.getTitle().split("\\(");
			Spannable span = new SpannableString(payMethod.getTitle());
			if (splits.length > 1 && splits[1].length() > 0) {
				span.setSpan(new AbsoluteSizeSpan(14, true)
					, splits[0].length(), payMethod.getTitle().length()
					, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			txvPayMethod.setText(span);
		} else {
			txvPayMethod.setText(payMethod.getTitle());
		}
	}

	public static boolean isFileExist(Context context, String file) {
		// Checks for file directly under the app's files directory; a null or empty name gives
		// false without touching the filesystem.
		if (file == null || file.length() == 0) {
			return false;
		}
		File mFile;
		try {
			mFile = new File(context.getFilesDir() + "/" + file);
		} catch (Exception ignored) {
			return false;
		}
		if (mFile.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * 是否在經緯度範圍內
	 */
	public static boolean isPointInMap(double minlat,double maxlat,double minlng,double maxlng,double lat,double lng){
		// Inclusive bounding-box test. Each min must not exceed its max, so a box crossing the
		// 180° meridian cannot be expressed.
		return (minlat<=lat&&lat<=maxlat&&minlng<=lng&&lng<=maxlng)?true:false;
	}

	/**
	 * 判斷系統是否允許定位
	 *
	 * @param context
	 * @return
	 */
	public static boolean isAnyProvider(Context context) {
		// True when either GPS or network location is switched on; it says nothing about app
		// permission or whether a fix exists.
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gp = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return gp || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}


	/**
	 * 判斷系統定位服務是否為GPS模式
	 *
	 * @param context
	 * @return
	 */
	public static boolean isGPSProvider(Context context) {
		// True only when the GPS provider is on, regardless of network location.
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * 撥號
	 */
	public static void doDialAction(final Context context, final String phoneNumber, final String exten) {
		// Checks through PhoneState whether dialing is possible and, if not, shows its message and
		// stops. Otherwise dialConfirmation runs first, and the dialog shows dialAry.mMessage as
		// it stands after that call. Calls use ACTION_CALL, which dials at once and needs the
		// CALL_PHONE permission. The tel URI puts two commas, which are dial pauses, before the
		// extension: number 123 and extension 45 give tel:123,,45.
		PhoneState dialAry = new PhoneState();
		TaxiApp taxiApp = (TaxiApp) context.getApplicationContext();

		if (!dialAry.capableToDial(taxiApp, true)) {
			JDialog.showMessage(context, context.getString(R.string.note), dialAry.mMessage);
			return;
		}
		dialAry.dialConfirmation(context, phoneNumber, exten);
		// For numbers containing 55178, unless the appTypeNew string is 173, three choices appear:
		// call directly, call with the 99 prefix (tel:99123,,45 for the example above), or cancel.
		// Other numbers get only cancel and call.
		if (!"173".equals(context.getString(R.string.appTypeNew)) && phoneNumber.contains("55178")) {
			// mvpn, user phone
			JDialog.showDialog(context
				, context.getString(R.string.note)
				, dialAry.mMessage
				, -1
				, context.getString(R.string.contact_phone_user)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String uri = String.format("tel:%s,,%s", phoneNumber, exten);
						L.msg(" uri=" + uri + "\n");
						Intent dial = new Intent("android.intent.action.CALL", Uri.parse(uri));
						context.startActivity(dial);
					}
				}
				, context.getString(R.string.contact_phone_mvpn)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String uri = String.format("tel:99%s,,%s", phoneNumber, exten);
						L.msg(" uri=" + uri + "\n");
						Intent dial = new Intent("android.intent.action.CALL", Uri.parse(uri));
						context.startActivity(dial);
					}
				}
				, context.getString(R.string.cancel)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
			);
		} else {
			JDialog.showDialog(context
				, context.getString(R.string.note)
				, dialAry.mMessage
				, -1
				, new Object[]{
					context.getString(R.string.cancel)
					, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
					, context.getString(R.string.rating_call)
					, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						String uri = String.format("tel:%s,,%s", phoneNumber, exten);
						L.msg(" uri=" + uri + "\n");

						Intent call = new Intent("android.intent.action.CALL", Uri.parse(uri));
						context.startActivity(call);
					}
				}
				}
			);
		}
	}
	/**
	 * Same checks, dialogs and tel URIs as doDialAction; the plain dialog's call button uses a
	 * literal label instead of the rating_call resource.
	 */
	public static void chatDialAction(final Context context, final String phoneNumber, final String exten) {
		PhoneState dialAry = new PhoneState();
		TaxiApp taxiApp = (TaxiApp) context.getApplicationContext();

		if (!dialAry.capableToDial(taxiApp, true)) {
			JDialog.showMessage(context, context.getString(R.string.note), dialAry.mMessage);
			return;
		}
		dialAry.dialConfirmation(context, phoneNumber, exten);
		if (!"173".equals(context.getString(R.string.appTypeNew)) && phoneNumber.contains("55178")) {
			// mvpn, user phone
			JDialog.showDialog(context
				, context.getString(R.string.note)
				, dialAry.mMessage
				, -1
				, context.getString(R.string.contact_phone_user)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String uri = String.format("tel:%s,,%s", phoneNumber, exten);
						L.msg(" uri=" + uri + "\n");
						Intent dial = new Intent("android.intent.action.CALL", Uri.parse(uri));
						context.startActivity(dial);
					}
				}
				, context.getString(R.string.contact_phone_mvpn)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String uri = String.format("tel:99%s,,%s", phoneNumber, exten);
						L.msg(" uri=" + uri + "\n");
						Intent dial = new Intent("android.intent.action.CALL", Uri.parse(uri));
						context.startActivity(dial);
					}
				}
				, context.getString(R.string.cancel)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
			);
		} else {
			JDialog.showDialog(context
				, context.getString(R.string.note)
				, dialAry.mMessage
				, -1
				, new Object[]{
					context.getString(R.string.cancel)
					, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
					, "撥打電話"
					, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						String uri = String.format("tel:%s,,%s", phoneNumber, exten);
						L.msg(" uri=" + uri + "\n");

						Intent call = new Intent("android.intent.action.CALL", Uri.parse(uri));
						context.startActivity(call);
					}
				}
				}
			);
		}
	}

	/**
	 * 由 SharedPreferences BankSetting 的 id 取得選定的信用卡，
	 * 找不到時改用第一張卡並記錄其 id
	 *
	 * @param context
	 * @return
	 */
	public static PayCardBean getSelectedCreditCard(Context context) {
		PayDB payDB = new PayDB(context);
		PayCardBean payCardBean = null;

		SharedPreferences bankSetting = context.getSharedPreferences("BankSetting", Context.MODE_PRIVATE);
		String id = bankSetting.getString("id", "");
		// An empty stored id skips the lookup, and a stored id whose card no longer exists falls
		// through to the first card.
		if (!"".equals(id)) {
			payDB.open();
			payCardBean = payDB.getCreditCard(id);
			payDB.close();

			if (payCardBean != null) {
				return payCardBean;
			}
		}

		payDB.open();
		ArrayList<PayCardBean> payDataBeans = payDB.getCreditCardList("");
		payDB.close();
		// With no cards the result is null and the stored id is left unchanged.
		if (payDataBeans.size() > 0) {
			payCardBean = payDataBeans.get(0);
			bankSetting.edit().putString("id", payCardBean.getId()).apply();
		}
		return payCardBean;
	}

	/**
	 * Same selection as the other getSelectedCreditCard, restricted to cards whose type is in
	 * types. The fallback writes the first matching card's id into the shared BankSetting id,
	 * which replaces the selection the unrestricted variant also reads.
	 */
	public static PayCardBean getSelectedCreditCard(Context context, ArrayList<String> types) {
		PayDB payDB = new PayDB(context);
		PayCardBean payCardBean = null;

		SharedPreferences bankSetting = context.getSharedPreferences("BankSetting", Context.MODE_PRIVATE);
		String id = bankSetting.getString("id", "");
		if (!"".equals(id)) {
			payDB.open();
			payCardBean = payDB.getCreditCardByIdInTypes(id, types);
			payDB.close();

			if (payCardBean != null) {
				return payCardBean;
			}
		}

		payDB.open();
		ArrayList<PayCardBean> payDataBeans = payDB.getCreditCardListByTypes(types);
		payDB.close();
		if (payDataBeans.size() > 0) {
			payCardBean = payDataBeans.get(0);
			bankSetting.edit().putString("id", payCardBean.getId()).apply();
		}
		return payCardBean;
	}
}
