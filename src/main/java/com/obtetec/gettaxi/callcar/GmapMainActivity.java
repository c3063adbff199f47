/*
 * Shows a map on which the rider settles a pickup point, then hands that point to taxi calling,
 * booking or other service screens. When the camera stops moving, the map centre is turned into an
 * address by a background reverse-geocoding task. The result passes through setOriginAddress and
 * showOriginConfirm, which draw the origin markers, store the origin in the shared dispatchInfo
 * and show or hide the call-car button. The same position change rebuilds the service tabs in
 * setBusiness and draws nearby cars in getCarList. onCreate must run findView, setListener and
 * init in that order, and everything that needs the map waits for the asynchronous onMapReady
 * callback started in init. Screens launched from here report back through onActivityResult by
 * request code, while several buttons close this screen with RESULT_OK and the current origin
 * address.
 */
package com.obtetec.gettaxi.callcar;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.AutocompleteAddress;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.EBillRedeemFragment;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.AdViewPagerAdapter;
import com.obtetec.gettaxi.adapter.FormAdapter;
import com.obtetec.gettaxi.adapter.WorkAdapter;
import com.obtetec.gettaxi.asynctask.CallCaseLogin;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.asynctask.GetAdvertisementData;
import com.obtetec.gettaxi.asynctask.GetBookingOrder;
import com.obtetec.gettaxi.asynctask.GetBookingSetting;
import com.obtetec.gettaxi.asynctask.GetCarList;
import com.obtetec.gettaxi.asynctask.GetCouponV6;
import com.obtetec.gettaxi.asynctask.GetNearby;
import com.obtetec.gettaxi.asynctask.GetUpdateAlert;
import com.obtetec.gettaxi.asynctask.LogPositionChange;
import com.obtetec.gettaxi.asynctask.OpenCoupon;
import com.obtetec.gettaxi.asynctask.SetTermReadTime;
import com.obtetec.gettaxi.asynctask.StopTimeGet;
import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.bean.Form;
import com.obtetec.gettaxi.bean.GmapMainBean;
import com.obtetec.gettaxi.bean.NearbyResult;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.bean.UpdateAlert;
import com.obtetec.gettaxi.booking.BookingMainActivity;
import com.obtetec.gettaxi.callcase.ActivityCallCaseLogin;
import com.obtetec.gettaxi.callcase.data.CallCaseLoginState;
import com.obtetec.gettaxi.chatting.activity.ChatRoomListActivity;
import com.obtetec.gettaxi.chatting.utils.ChatManager;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.BookingState;
import com.obtetec.gettaxi.data.CustomButton;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.data.Service;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.menu.MenuFragmentBookingRemindList;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.AdapterLinearLayout;
import com.obtetec.util.CirclePagerIndicatorDecoration;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.obtetec.util.OnCircularPageChangeCallback;
import com.obtetec.util.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Also receives camera start, move and idle events, but only outside call-car mode, because
 * mapUiSettings registers them there. Those events drive the re-geocoding of the map centre.
 */
public class GmapMainActivity extends DispatchActivity implements
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener {

    /**
     * When true, actionToCallCar shows the enable-GPS dialog instead of continuing. It is cleared
     * when the camera settles away from the default longitude or when request 0 returns a point
     * list.
     */
    private boolean isDefaultAddr;
    /**
     * Set just before the user is sent to the location settings screen. Together with isEnableGps
     * it decides whether onResume starts live location updates.
     */
    private boolean isChangeGPS;    // 判斷使否有切換 GPS
    /**
     * Set only by locationStateChangedReceiver, and only when a provider change arrives after
     * isChangeGPS was set and the GPS provider is then enabled.
     */
    private boolean isEnableGps;    // 是否開啟定位
    /**
     * Records that locationStateChangedReceiver was registered, so that onResume unregisters it
     * exactly once after the user returns from settings.
     */
    private boolean isLocationReceiverRegistered;
    /**
     * Created in init before the map is requested. It is used by retarget, by targetCurrentLatLng,
     * by the auto-call flows and by live location updates.
     */
    private FusedLocationProviderClient locationClient;
    private LinearLayout layoutMain;
    private ConstraintLayout mapConstraintLayout;
    private ClickableRecyclerView recyclerForm;
    private ConstraintLayout viewSlider, layoutSlideButton;
    private ViewPager2 viewPager2;

    private TextView textCallcarName, textCallcarContact;

    private LinearLayout layoutBookingAlarm;
    private LinearLayout layoutBookingAlarmCount;
    private TextView textBookingAlarmCount;
    private MtaxiButton fuck2;
    private MtaxiButton btnOpenCoupon;
    private MtaxiButton btnPersonal;
    private MtaxiButton btnFastCallCar;
    private MtaxiButton btnPay;
    private MtaxiButton btnRetarget;
    private ImageView imgCenter;
    private MtaxiButton btnChangeTextMode;
    private MtaxiButton btnMoreWork;
    private MtaxiButton btnOpenGps;
    private MtaxiButton btnUpdateSkip;
    private MtaxiButton btnUpdateNow;
    private MtaxiButton btnChatMsg;
    private TabLayout tabBusiness;
    private BottomSheetBehavior slideBottomLayout;
    private AdapterLinearLayout viewOtherWorkMain;
    private HorizontalScrollView viewOtherWork;
    private ConstraintLayout layoutUpdate;
    private MtaxiButton btnOther;
    private LinearLayout btnCallCar;
    private LinearLayout layoutHint;
    private ImageView imgHintMarker;
    private TextView textAddressHint;
    private FormAdapter formAdapter;
    private SupportMapFragment mapFragment;
    /**
     * Stays null until onMapReady runs. Most drawing and camera helpers check it, and
     * showOriginConfirm only stores the origin while it is null.
     */
    private GoogleMap mapView;
    /**
     * Pin drawn at the camera target once the camera is idle. It replaces the imgCenter overlay
     * and is removed again as soon as the camera starts moving.
     */
    private Marker centerPinMarker;
    private Marker originMarker;    // 出發地點的位置
    private Marker infoWindowMarker;    // 訊息框的位置
    private Marker landMarker;    // 出發/上車 位置的標誌
    private WorkAdapter moreTaxiAdapter;
    /**
     * Set when the user taps a NearbyResult marker, so that showOriginConfirm skips zoomToFit for
     * that pick. The next camera move clears it.
     */
    private boolean isNearbyOrigin;
    /**
     * Set by zoomToFit(list) before its animation starts. The animated move then neither updates
     * position nor triggers a new reverse geocoding; onCameraIdle only redraws the pin and clears
     * the flag.
     */
    private boolean isNearbyOriginAddr;
    /**
     * Index of the first tab added by the last setBusiness rebuild, or -1 if none was added. It is
     * used to reselect the real service after a web-view tab.
     */
    private int lastServiceIndex;
    /**
     * Camera target recorded on each camera move. getNearbyLandMark searches around it when a
     * geocoded address cannot be used.
     */
    private LatLng position;
    /**
     * Last device location obtained in targetCurrentLatLng. getCarList measures its distance to
     * the searched point to decide how many car markers to draw.
     */
    private LatLng mLoc;
    private CountDownTimer hintMarkerTimer;
    /**
     * The reverse-geocoding task now in flight. It is cancelled before a new one starts and in
     * onStop, so that an older result cannot overwrite a newer origin.
     */
    private ReverseGeocoding getOrigAddr;
    /**
     * One-shot skip flag. updateAddr(Address) clears it before moving the camera itself, so the
     * next onCameraIdle ignores that move instead of re-geocoding it, and then sets the flag back
     * to true.
     */
    private boolean isUpdateAddr = true;
    /**
     * True once a device location has been obtained, and forced true in call-car mode. While it is
     * false, onResume retries positioning after the app returns from the background.
     */
    private boolean isGpsReady;
    private SharedPreferences callCaseSP;
    private String callCaseAccount;
    private String callCasePassword;
    private String callCaseExt;
    /**
     * Both this flag and isOrigAddrOk are set by showOriginConfirm and cleared by
     * getNotCompleteAddr. setErrorInfoation hides the call-car button if either one is false.
     */
    private boolean isOrigAddrComplete; // 定位是否完成
    private boolean isOrigAddrOk;
    private StopTimeGet getStopTime;
    /**
     * Loaded in onMapReady so that they exist before any car list arrives. getCarList chooses one
     * of them from each car's state code.
     */
    private BitmapDescriptor CAR_UNAVAILABLE_IMG, CAR_AVAILABLE_IMG;
    private BitmapDescriptor CAR_OUT_OF_SERVICE_IMG; // 暫停服務車輛
    private BitmapDescriptor CAR_UNKNOW_STATE_IMG;
    /**
     * Point of the last car-list request. getCarList skips a new request when the point matches it
     * to six decimal places.
     */
    private LatLng lastPositionDoCarList;
    private MarkerOptions carOptions = new MarkerOptions();
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * When set, camera targeting and showOriginConfirm prefer it over the device location or the
     * map centre. getCurrentLocation fills it from saved coordinates, and the retarget button
     * clears it.
     */
    private Address lockOrigAddr = null;    // 鎖定的上車地點

    private MPointBalance mPointBalance = new MPointBalance();

    /**
     * Set when the launching bundle supplied an origin. targetCurrentLatLng then leaves the camera
     * alone, and a granted permission does not re-run positioning.
     */
    private boolean isDefaultOrigAddr;
    /**
     * Set once getBookingState finds pending bookings. It decides whether the booking alarm is
     * shown whenever the call-car button becomes visible.
     */
    private boolean isShowBookingAlarm = false;

    /**
     * Three-second timer that checks for a location once per second and cancels itself as soon as
     * LocationUtil returns one. If no location appears, it offers to open a maps app at the
     * default coordinates. onStop cancels it.
     */
    private CountDownTimer noGpsRetryTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (LocationUtil.getCurrentLocation(GmapMainActivity.this) != null) {
                noGpsRetryTimer.cancel();
            }
        }

        @Override
        public void onFinish() {
            try {
                // Any exception thrown while showing the dialog, for example after the activity
                // has gone away, is dropped here.
                JDialog.showDialog(GmapMainActivity.this, app.getString(R.string.note), app.getString(R.string.map_main_location_fail), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fixed locale keeps the decimal point as '.', and %.06f gives six
                        // decimals. For example, 1.5 and 2.25 become "geo:1.500000, 2.250000".
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(String.format(Locale.TAIWAN, "geo:%.06f, %.06f", LocationUtil.getDefaultLatLng().latitude, LocationUtil.getDefaultLatLng().longitude)));
                        // Limits the intent to the Maps package. The resolveActivity check avoids
                        // an ActivityNotFoundException when that app is missing, in which case
                        // only the dialog closes.
                        intent.setPackage("com.google.android.apps.maps");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    }
                });
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Used by the retarget button. A null last location, which happens when no cached fix exists,
     * leaves the camera where it is.
     */
    private OnSuccessListener<Location> retargetGetLocationSuccessListener =
            new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        retargetLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                }
            };
    /**
     * When the last-location lookup fails, the error is logged and the camera goes to the app's
     * default position instead.
     */
    private OnFailureListener retargetGetLocationFailureListener =
            new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    CrashUtil.logException(e);
                    retargetLocation(LocationUtil.getDefaultLatLng());
                }
            };
    private AdViewPagerAdapter adViewPagerAdapter;
    private OnCircularPageChangeCallback onCircularPageChangeCallback;
    /**
     * Acts only on a non-null, correct login state: it saves the credentials that were sent and
     * opens the call-case screen with that state. Failed or missing results are ignored.
     */
    private final OnTaskCompleted<CallCaseLoginState> callCaseLoginHandler = new OnTaskCompleted<CallCaseLoginState>() {
        @Override
        public void onTaskCompleted(CallCaseLoginState state) {
            if (state != null) {
                if (state.isCorrect()) {
                    saveCallCaseLoginInfo();
                    toCallCaseLogin(state);
                }
            }
        }
    };
    /**
     * Copies the no-show, cancel and late-cancel stop times from the server into dispatchInfo.
     * They travel with it to the call-car screen.
     */
    private OnTaskCompleted<StopTimeGet.Response> getStopTimeHandler = new OnTaskCompleted<StopTimeGet.Response>() {
        @Override
        public void onTaskCompleted(StopTimeGet.Response response) {
            if (response != null) {
                dispatchInfo.setNoshowStopTime(response.getNoshowStopTime());
                dispatchInfo.setCancelStopTime(response.getCancelStopTime());
                dispatchInfo.setLatecancelStopTime(response.getLatecancelStopTime());
            }
        }
    };
    /**
     * Runs once after layoutMain has been laid out, when real view heights exist. It shrinks the
     * ad, sizes the bottom sheet and the map, and unregisters itself so it does not run on every
     * layout pass. Only then does it build the other-cars list.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutMainGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            adViewPagerAdapter.setHaveCarOriginalSize(false);
            setSlideBottomLayoutHeight();
            layoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            setMoreCar();
        }
    };
    /**
     * Caches the fetched coupons on the app object. init only fetches them while that cache is
     * still null.
     */
    private OnTaskCompleted<ArrayList<PayCouponBean>> getCouponV6Handler = new OnTaskCompleted<ArrayList<PayCouponBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PayCouponBean> coupon) {
            if (coupon != null) {
                app.setCouponList(coupon);
            }
        }
    };
    /**
     * Listens for location-provider changes while the user is away in settings. It sets
     * isEnableGps only if the change was started from this screen and GPS is now on, and onResume
     * then requests live updates.
     */
    private BroadcastReceiver locationStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager lm = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                if (isChangeGPS) {
                    if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        isEnableGps = true;
                    }
                }
            }
        }
    };


    /**
     * If the app login has not succeeded, no layout is inflated and no listeners are attached.
     * findView must come first, because setListener and init use the views it looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!app.isLoginSuccess()) {
            return;
        }
        setContentView(R.layout.activity_gmap_main);
        findView();
        setListener();
        init();
    }

    /**
     * If the inherited onStart throws, setBackup geocodes the current device location directly, so
     * the screen still gets an origin and service tabs.
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            setBackup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A cached update alert with exactly one button is shown again on every resume. Alerts
        // with other button counts are shown only when getUpdateAlert fetches them.
        if (app.getUpdateAlert() != null && app.getUpdateAlert().getAlertButtonList() != null
                && app.getUpdateAlert().getAlertButtonList().size() == 1) {
            showUpdateAlert(app.getUpdateAlert());
        }

        // Retries positioning when the app comes back from the background and no device fix has
        // been obtained yet.
        if (mapView != null && !isGpsReady && MtaxiActivity.isFromBackground) {
            gmapFindPosInit();
        }
        // Clears any coupon selected on the member profile, so each visit to this screen starts
        // without one.
        app.getMemberProfile().setCoupon(null);

        if (isEnableGps && isChangeGPS) {
            requestLocationUpdates();
        }
        // An ad list of one item is rebuilt through setAdMediaHaveCar. That method fetches from
        // the server only when no list is cached, so here it mostly re-runs setAdAdapter, which
        // drops videos that are not cached.
        if (adViewPagerAdapter != null && (adViewPagerAdapter.getItemCount() == 1)) {
            setAdMediaHaveCar();
        }

        // The flag is cleared before unregistering, so a failed unregister is logged once and not
        // retried on later resumes.
        if (locationStateChangedReceiver != null && isLocationReceiverRegistered) {
            isLocationReceiverRegistered = false;
            try {
                unregisterReceiver(locationStateChangedReceiver);
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
        }

        // Restarts the ad carousel's auto-advance timer from the page now shown, after onPause or
        // onStop paused it.
        if (adViewPagerAdapter != null && adViewPagerAdapter.getItemCount() > 0) {
            if (onCircularPageChangeCallback != null) {
                onCircularPageChangeCallback.setCountDownTimer(viewPager2.getCurrentItem());
            }
        }
        // Each resume refreshes the booking alarm and the update alert, updates the chat button,
        // and registers this activity with ChatManager.
        getBookingState();
        // 手動檢查更新,顯示更新提醒
        getUpdateAlert();

        // 取得聊天訊息的入口點
        setupChatMsgButton();
        ChatManager.getInstance().setActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops timers, live location updates and running tasks so their callbacks do not update a
        // screen that is no longer visible, then pauses the ad carousel.
        noGpsRetryTimer.cancel();
        if (locationCallback != null) {
            removeLocationUpdates();
        }
        if (getOrigAddr != null && (getOrigAddr.getStatus() == AsyncTask.Status.RUNNING)) {
            getOrigAddr.cancel(true);
        }
        if (getStopTime != null && (getStopTime.getStatus() == AsyncTask.Status.RUNNING)) {
            getStopTime.cancel(true);
        }
        if (hintMarkerTimer != null) {
            hintMarkerTimer.cancel();
        }
        if (onCircularPageChangeCallback != null) {
            onCircularPageChangeCallback.setPause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (onCircularPageChangeCallback != null) {
            onCircularPageChangeCallback.setPause();
        }
    }

    /**
     * 多車派遣指派車子後,顯示其他台車子
     */
    @Override
    public void onWorkListChange() {
        // Rebuilds the other-cars list, because the inherited handler has just changed the shared
        // work list.
        super.onWorkListChange();
        setMoreCar();
    }

    /**
     * 接收背景車子狀態,更新其他車子的列表
     */
    @Override
    public void onBackgroundWorkGetState(Work work) {
        super.onBackgroundWorkGetState(work);
        // Calls the notifyDataSetChanged override set up in setMoreCar, which also resizes the
        // strip and may switch the focused work.
        moreTaxiAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode
        // 0:起點選擇
        // 6:司機備註
        // 7:叫車選項
        // 8:編輯終點 起點
        // 10:返回主頁
        // 11:從ActivityCallCaseLogin返回
        // 12:從AutocompleteAddress返回點選到的address
        switch (requestCode) {
            // An origin-selection result carries driver messages and the full point list. Origin
            // and destination are applied from that list, and a non-empty list moves straight on
            // to calling a car. Location settings screens started with request 0 usually return
            // without RESULT_OK and data, so they stop at this check.
            case 0:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.hasExtra("disp_msg")) {
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("disp_msg"));
                    }
                    if (data.hasExtra("point")) {
                        dispatchInfo.setPoint((ArrayList) data.getSerializableExtra("point"));
                        updateAddr(dispatchInfo.getOrigin());
                        setDestinationAddress(dispatchInfo.getDestination());
                    }
                    // Any point at all is enough to proceed, and isDefaultAddr is cleared first so
                    // that actionToCallCar does not show the GPS prompt.
                    if (dispatchInfo.getPoint().size() >= 1) {
                        isDefaultAddr = false;
                        actionToCallCar();
                    }
                }
                break;
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    // The driver canned message only replaces the current one when the returned
                    // intent carries it. setDriverMessage is called in either case.
                    if (data.hasExtra("driverCannedMessage")) {
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("driverCannedMessage"));
                    }
                    setDriverMessage();
                }
                break;
            case 7:
                // When the call-car screen is cancelled, the origin marker and destination are
                // redrawn from dispatchInfo. The fast-call button also starts location settings
                // with request 7 and ends up here.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (dispatchInfo.getOrigin() != null) {
                        updateAddr(dispatchInfo.getOrigin());
                    }
                    setDestinationAddress(dispatchInfo.getDestination());
                }
                break;
            case 8:
                // Unlike request 0, this path updates only the origin, and it continues to call a
                // car only when the result is RESULT_OK and at least one point exists.
                if (data != null) {
                    if (data.hasExtra("disp_msg")) {
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("disp_msg"));
                    }
                    if (data.hasExtra("point")) {
                        dispatchInfo.setPoint((ArrayList) data.getSerializableExtra("point"));
                        updateAddr(dispatchInfo.getOrigin());
                    }
                    if (resultCode == Activity.RESULT_OK && dispatchInfo.getPoint().size() >= 1) {
                        actionToCallCar();
                    }
                }
                break;
            case 10:
                finish();
                break;
            // Coming back from the call-case login screen reselects the first service tab, so the
            // call-case tab does not stay highlighted.
            case 11:
                if (tabBusiness != null && tabBusiness.getTabCount() > 0) {
                    tabBusiness.getTabAt(0).select();
                }
                break;
            case 12:
                // The address picked in AutocompleteAddress is handed to the caller and this
                // screen finishes. The address is put in the result only when an origin already
                // existed.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Address addr = (Address) data.getSerializableExtra("address");
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    if (dispatchInfo != null && dispatchInfo.getOrigin() != null) {
                        bundle.putSerializable("address", addr);
                    }
                    intent.putExtras(bundle);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For request 911, a granted first permission re-runs positioning, but only if some
        // location provider is on and the origin was not supplied by the launching bundle.
        if (requestCode == 911) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (UiHelper.isAnyProvider(this) && !isDefaultOrigAddr) {
                    gmapFindPosInit();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 設定聊天訊息按鈕,沒有聊天紀錄時隱藏
     */
    public void setupChatMsgButton() {
        // Runs on every resume, so the button appears once a chat history exists and disappears
        // when it is empty.
        if (btnChatMsg != null) {
            if (ChatManager.getInstance().isChatHistoryEmpty()) {
                btnChatMsg.setVisibility(View.GONE);
            } else {
                btnChatMsg.setVisibility(View.VISIBLE);
                ChatManager.getInstance().isChatHistoryAllRead();
            }
        }
    }

    /**
     * Must run before setListener and init, which use every field assigned here.
     */
    private void findView() {
        btnOpenCoupon = (MtaxiButton) findViewById(R.id.btn_open_coupon);
        btnPersonal = (MtaxiButton) findViewById(R.id.btn_personal);
        btnFastCallCar = (MtaxiButton) findViewById(R.id.btn_fast_call_car);
        btnPay = (MtaxiButton) findViewById(R.id.btn_pay);
        imgCenter = (ImageView) findViewById(R.id.img_center);
        btnRetarget = (MtaxiButton) findViewById(R.id.btn_retarget);
        tabBusiness = (TabLayout) findViewById(R.id.tab_business);
        slideBottomLayout = BottomSheetBehavior.from(findViewById(R.id.slideLayout));
        viewOtherWorkMain = (AdapterLinearLayout) findViewById(R.id.view_other_work_main);
        viewOtherWork = (HorizontalScrollView) findViewById(R.id.view_other_work);
        btnMoreWork = (MtaxiButton) findViewById(R.id.btn_more_work);
        btnOther = (MtaxiButton) findViewById(R.id.btn_other);
        btnCallCar = (LinearLayout) findViewById(R.id.layout_call_car);
        mapConstraintLayout = (ConstraintLayout) findViewById(R.id.layout_map);
        layoutMain = (LinearLayout) findViewById(R.id.layout_main);
        fuck2 = (MtaxiButton) findViewById(R.id.fuck2);
        textCallcarName = (TextView) findViewById(R.id.text_callcar_name);
        textCallcarContact = (TextView) findViewById(R.id.text_callcar_contact);
        viewSlider = (ConstraintLayout) findViewById(R.id.view_slider);
        layoutUpdate = (ConstraintLayout) findViewById(R.id.layout_update);
        btnUpdateSkip = (MtaxiButton) findViewById(R.id.btn_update_skip);
        btnUpdateNow = (MtaxiButton) findViewById(R.id.btn_update_now);
        recyclerForm = (ClickableRecyclerView) findViewById(R.id.recycler_form);
        layoutHint = (LinearLayout) findViewById(R.id.layout_hint);
        imgHintMarker = (ImageView) findViewById(R.id.img_hint_marker);
        textAddressHint = (TextView) findViewById(R.id.text_address_hint);
        btnOpenGps = (MtaxiButton) findViewById(R.id.btn_open_gps);
        layoutBookingAlarm = (LinearLayout) findViewById(R.id.layout_booking_alarm);
        textBookingAlarmCount = (TextView) findViewById(R.id.text_booking_alarm_count);
        layoutBookingAlarmCount = (LinearLayout) findViewById(R.id.layout_booking_alarm_count);
        viewPager2 = findViewById(R.id.viewpager_ad);
        btnChangeTextMode = findViewById(R.id.btn_change_text_mode);
        layoutSlideButton = findViewById(R.id.layout_slide_button);

        btnChatMsg = findViewById(R.id.btn_chatting);
    }

    /**
     * 元件監聽設定
     */
    private void setListener() {
        // Each button below opens a page or screen. Several of them end this activity with
        // RESULT_OK and the current origin, so the caller can continue with it.
        btnOpenCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle data = new Bundle();
                changePage(Page.PAGE_COUPON, data, null);
            }
        });
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(Page.PAGE_MPAY, null, null);
            }
        });
        btnFastCallCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast calling needs an origin. Without one, the dialog offers location settings
                // under request 7, and cancelling out of those settings returns through the
                // request-7 branch.
                if (dispatchInfo != null && dispatchInfo.getOrigin() != null) {
                    Fragment fragment = new FastCallCarFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("origin_address", dispatchInfo.getOrigin());
                    bundle.putSerializable("destination_address", dispatchInfo.getDestination());
                    fragment.setArguments(bundle);
                    startFragment(fragment, "fastCallCarFragment", true);
                } else {
                    JDialog.showDialog(GmapMainActivity.this, app.getString(R.string.note), app.getString(R.string.map_main_gps_open_msg), -1,
                            app.getString(R.string.map_main_gps_open), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 7);
                                }
                            }
                    );
                }
            }
        });
        btnPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePage(Page.PAGE_MENU, null, null);
            }
        });
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePage(Page.PAGE_OTHER, null, null);
            }
        });
        btnRetarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the lock lets retargetLocation move to the device position instead of
                // the saved pickup point.
                lockOrigAddr = null;
                if (!UiHelper.isGPSProvider(GmapMainActivity.this)) {
                    JDialog.showDialog(GmapMainActivity.this, app.getString(R.string.note), app.getString(R.string.gps_is_not_connected_msg), -1,
                            new Object[]{app.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    },
                                    app.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                        }
                                    }
                            }
                    );
                } else {
                    // Permission is requested only when both fine and coarse location are denied.
                    // Either one granted is enough to read the last location.
                    if (ContextCompat.checkSelfPermission(GmapMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(GmapMainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        requestLocationPermission();
                        return;
                    }
                    locationClient.getLastLocation()
                            .addOnSuccessListener(retargetGetLocationSuccessListener)
                            .addOnFailureListener(retargetGetLocationFailureListener);
                }
            }
        });
        tabBusiness.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tags are Service objects set in setBusiness. Id "fex" starts the call-case flow,
                // type "2" opens a web view, type "4" opens the link externally, and other types
                // only change the selection.
                final Service service = (Service) tab.getTag();
                if (service.getId().equals("fex")) {
                    callCaseSP = getSharedPreferences("CallCase", Context.MODE_PRIVATE);

                    // Stored credentials mean a background login whose handler opens the call-case
                    // screen. Without them, that screen opens with a null state.
                    if (callCaseSP.getString("callCaseAccount", "").length() > 0 && callCaseSP.getString("callCasePassword", "").length() > 0) {
                        //已經登入過，執行login api取得必需資料
                        setCallCaseLoginInfo();
                        doCallCaseLogin();
                    } else {
                        //尚未登入過，直接前往ActivityCallCaseLogin
                        toCallCaseLogin(null);
                    }
                } else {
                    switch (service.getType()) {
                        case "2":
                            MWebView.open(GmapMainActivity.this, service.getName(), service.getLink());
                            // webview返回後要把原本的service選回來
                            if (lastServiceIndex >= 0 && lastServiceIndex < tabBusiness.getTabCount()) {
                                tabBusiness.getTabAt(lastServiceIndex).select();
                            }
                            break;
                        case "4":
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(service.getLink())));
                            break;
                    }

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        recyclerForm.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int groupPosition, int childPosition) {
                // Form taps need the map to be ready, or call-car mode, plus at least one point.
                // Only the six booking form URLs listed react.
                if ((mapView != null || TaxiApp.isCallCar()) && dispatchInfo.getPoint().size() >= 1) {
                    Form tmpForm = formAdapter.getItem(groupPosition);
                    if (tmpForm.getUrl().equals("AirportPickUp") ||
                            tmpForm.getUrl().equals("AirportSeeOff") ||
                            tmpForm.getUrl().equals("General") ||
                            tmpForm.getUrl().equals("Tour") ||
                            tmpForm.getUrl().equals("TourList") || tmpForm.getUrl().equals("Delivery")) {
                        // Guests are sent to the booking web page. Members see a loading dialog,
                        // which toBooking closes when the booking settings arrive.
                        if (app.getMemberProfile().isGuest()) {
                            UiHelper.getBookingWeb(GmapMainActivity.this, tmpForm.getUrl());
                        } else {
                            if (!GmapMainActivity.this.isDestroy()) {
                                JDialog.showLoading(GmapMainActivity.this, app.getString(R.string.waiting));
                            }
                            toBooking(tmpForm.getUrl());
                        }
                    }
                }
            }
        });
        viewOtherWorkMain.setOnItemClickListener(new AdapterLinearLayout.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterLinearLayout parent, View view, int position, long id) {
                // The tapped work becomes the focused one. Works in state 0 or 1 reinitialise this
                // screen, and any other state switches through the inherited changeView.
                app.setFocusWork((Work) parent.getAdapter().getItem(position));
                if (app.getFocusWork().getState() == 0 ||
                        app.getFocusWork().getState() == 1) {
                    init();
                } else {
                    changeView();
                }
            }
        });
        fuck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are asked to log in first. Other users open the share page.
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(GmapMainActivity.this, false);
                } else {
                    changePage(Page.PAGE_SHARE, null, null);
                }
            }
        });

        btnChangeTextMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the origin back with target 0 and no autocomplete list, finishes, and then
                // stores "text" as the home page mode.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                if (dispatchInfo != null && dispatchInfo.getOrigin() != null) {
                    bundle.putSerializable("address", dispatchInfo.getOrigin());
                }
                bundle.putInt("target", 0);
                bundle.putBoolean("showAutoCompleteList", false);
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();

                // 更新配置
                SharedPreferences prefs = getSharedPreferences("PickTeam", MODE_PRIVATE);
                prefs.edit().putString("home_page_mode", "text").apply();

                LogPositionChange task = new LogPositionChange(app);
                // apply() updates the in-memory preferences at once, so the value read back here
                // is "text" and that is the mode that gets logged.
                task.executeOnExecutor(Executors.newSingleThreadExecutor(),
                        getSharedPreferences("PickTeam", MODE_PRIVATE).getString("home_page_mode", "").equals("map") ? "map" : "text");
            }
        });

        btnCallCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the current origin, if there is one, to the caller and closes this
                // screen. No target key is set, unlike the hint-bar tap below.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                if (dispatchInfo != null && dispatchInfo.getOrigin() != null) {
                    bundle.putSerializable("address", dispatchInfo.getOrigin());
                }
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        layoutHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the call-car button, but adds target 0 to the result.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                if (dispatchInfo != null && dispatchInfo.getOrigin() != null) {
                    bundle.putSerializable("address", dispatchInfo.getOrigin());
                }
                bundle.putInt("target", 0);
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        btnOpenGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver is registered before the settings screen opens, so a provider
                // change made there is caught. The flag lets onResume unregister it afterwards.
                isChangeGPS = true;
                isLocationReceiverRegistered = true;
                registerReceiver(locationStateChangedReceiver, new IntentFilter(
                        "android.location.PROVIDERS_CHANGED"));
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });
        btnUpdateSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the update banner without opening the store.
                layoutUpdate.setVisibility(View.INVISIBLE);
            }
        });
        btnUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse(app.getString(R.string.service_googleplay))));
                layoutUpdate.setVisibility(View.INVISIBLE);
            }
        });
        layoutBookingAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the booking page in its booking-state-list view.
                Bundle data = new Bundle();
                data.putString("type", "bookingstatelist");
                changePage(Page.PAGE_BOOKING, data, null);
            }
        });
        btnChatMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chat room list with fromChatRoom set to false.
                Intent intent = new Intent(GmapMainActivity.this, ChatRoomListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromChatRoom",false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * activity初始化
     */
    private void init() {
        // Runs from onCreate and again when the user focuses a work in state 0 or 1. Everything
        // that needs the map is deferred to the onMapReady callback registered below.
        hideKeyboard();
        setAdMediaHaveCar();
        // Seeds lockOrigAddr from the saved coordinates before the map is ready, so
        // targetCurrentLatLng centres on the last pickup point.
        getCurrentLocation();
        initFormAdapter();
        MapsInitializer.initialize(getApplicationContext());
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        btnMoreWork.setVisibility(View.GONE);
        btnFastCallCar.setVisibility(View.VISIBLE);
        // Removes pay choices stored by an earlier dispatch, so a new call starts without them.
        SharedPreferences busSettingSharedPreferences = getSharedPreferences("BusSetting", MODE_PRIVATE);
        if (busSettingSharedPreferences.contains("dispatchPayIndex")) {
            busSettingSharedPreferences.edit().remove("dispatchPayIndex").apply();
        }
        if (busSettingSharedPreferences.contains("isPaySupportSuccess")) {
            busSettingSharedPreferences.edit().remove("isPaySupportSuccess").apply();
        }
        // Any locale other than zh_TW uses the English hint marker.
        if (!app.getLocaleStr().equals("zh_TW")) {
            imgHintMarker.setImageResource(R.drawable.ic_origin_marker_en);
        }

        // An existing dispatchInfo is kept when init runs again, so points and messages already
        // chosen survive.
        if (dispatchInfo == null) {
            dispatchInfo = new DispatchInfo();
        }
        // Deep-link data can supply an extra hail message for the driver and a coupon id, which is
        // opened straight away.
        if (app.getSchemeData() != null) {
            if (app.getSchemeData().containsKey("driver_msg_hail")) {
                dispatchInfo.setExtraMessageHail(app.getSchemeData().getString("driver_msg_hail"));
            }
            if (app.getSchemeData().containsKey("autocoupon")) {
                String couponId = app.getSchemeData().getString("autocoupon");
                if (couponId != null && couponId.length() > 0) {
                    doOpenCoupon(couponId);
                }
            }
        }
        getStopTime = new StopTimeGet(app, getStopTimeHandler);
        getStopTime.executeOnExecutor(Executors.newSingleThreadExecutor());
        if (app.getMemberProfile() != null) {
            if (app.getMemberProfile().getAlertText() != null && app.getMemberProfile().getAlertText().length() > 0) {
                showLoginAlert();
            }
        }
        // Coupons are fetched only while the app-level cache is empty, so at most once until
        // something clears it.
        if (app.getCouponList() == null)
            getCouponV6();

        // The map fragment is added, and all further setup waits for onMapReady.
        addMapFragment();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Car-state icons are created here, once the map is available.
                CAR_UNAVAILABLE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_unavailable);
                CAR_AVAILABLE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_available);
                CAR_OUT_OF_SERVICE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_out_of_service);
                CAR_UNKNOW_STATE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_unknown);
                mapView = googleMap;
                mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(GmapMainActivity.this, R.raw.mapstyle));
                mapUiSettings();
                targetCurrentLatLng();
                // A tap on the map shrinks an enlarged ad back down.
                mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (mapView != null && adViewPagerAdapter.isEnableHaveCarChangeSize()) {
                            adViewPagerAdapter.setHaveCarOriginalSize(false);
                        }
                    }
                });
                // Marker tags decide the action. An Address from getNearby becomes the origin, a
                // NearbyResult is resolved to a full address first, and a String tag, which
                // belongs to the info-window marker, opens address autocomplete under request 12.
                // Returning true consumes the tap, so the map's default info window and camera
                // move do not happen.
                mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(final Marker marker) {
                        if (marker.getTag() instanceof Address) {
                            if (dispatchInfo.getOrigin() != null) {
                                //當點選Nearby時，不改變原本的地址
                                landMarker = mapView.addMarker(new MarkerOptions()
                                        .position(dispatchInfo.getOrigin().getLocation()).icon((dispatchInfo.getOrigin().getPageId() != null && dispatchInfo.getOrigin().getPageId().equals("bookingairportpickup")) ? BitmapDescriptorFactory
                                                .fromResource(R.drawable.ic_origin_orange_marker) : BitmapDescriptorFactory.fromResource(app.getLocaleStr().equals("zh_TW") ? R.drawable.ic_nearby_marker :
                                                R.drawable.ic_nearby_marker_en)).alpha(0.5f).zIndex(0.9f));
                                landMarker.setTag(dispatchInfo.getOrigin());
                                showOriginConfirm((Address) marker.getTag());
                                marker.remove();
                            }

                        } else if (marker.getTag() instanceof NearbyResult) {
                            // The flag is set right after the task starts, and the callback runs
                            // later on the main thread, so showOriginConfirm sees it and skips
                            // zooming.
                            AsyncTask getAddrTask = new GetAddressFromPlaceIdUrl(app,
                                    new OnTaskCompleted<Address>() {
                                        @Override
                                        public void onTaskCompleted(Address result) {
                                            if (result != null) {
                                                //當點選Nearby時，不改變原本的地址
                                                mapView.addMarker(new MarkerOptions()
                                                        .position(dispatchInfo.getOrigin().getLocation()).icon((dispatchInfo.getOrigin().getPageId() != null && dispatchInfo.getOrigin().getPageId().equals("bookingairportpickup")) ? BitmapDescriptorFactory
                                                                .fromResource(R.drawable.ic_origin_orange_marker) : BitmapDescriptorFactory.fromResource(app.getLocaleStr().equals("zh_TW") ? R.drawable.ic_nearby_marker :
                                                                R.drawable.ic_nearby_marker_en)).alpha(0.5f).zIndex(0.9f))
                                                        .setTag(dispatchInfo.getOrigin());
                                                showOriginConfirm(result);
                                            }
                                            marker.remove();
                                        }
                                    });
                            getAddrTask.executeOnExecutor(Executors.newSingleThreadExecutor(), ((NearbyResult) marker.getTag()).getNextUrl());
                            isNearbyOrigin = true;
                        } else {
                            if (marker.getTag() instanceof String) {
                                if (dispatchInfo.getPoint().size() > 0) {
                                    Intent intent = new Intent(GmapMainActivity.this, AutocompleteAddress.class);
                                    Bundle data = new Bundle();
                                    data.putInt("target", 0);
                                    data.putSerializable("address", dispatchInfo.getOrigin() != null ? dispatchInfo.getOrigin() : null);
                                    intent.putExtras(data);
                                    startActivityForResult(intent, 12);
                                }
                            }
                        }
                        return true;
                    }
                });
                // 呼車平台使用預設的上車地址
                if (TaxiApp.isCallCar()) {
                    SharedPreferences preferences = getSharedPreferences("PickTeam", MODE_PRIVATE);
                    int defaultIndex = preferences.getInt("callcar_address_index", 0);
                    if (!(defaultIndex < app.getDispatchSettings().getCallCarInfo().getAddress().size() && defaultIndex >= 0)) {
                        defaultIndex = 0;
                    }
                    Address first = (Address) app.getDispatchSettings().getCallCarInfo().getAddress(defaultIndex).getFirst();
                    setOriginAddress(first, true);
                    moveCamera(first.getLocation());
                    dispatchInfo.setExtraMessageCallcar(app.getDispatchSettings().getCallCarInfo().getAddrMemo(defaultIndex));
                    setBusiness(first.getLocation());
                    setDriverMessage();
                } else {
                    // Intent extras take priority, and scheme data is used only when the intent
                    // has none.
                    Bundle bundle = getIntent().getExtras();
                    if (bundle == null) {
                        bundle = app.getSchemeData();
                    }
                    if (bundle != null) {
                        // Key "Sn" opens the booking reminder list, page "bookingnocar" shows the
                        // no-car alert, and page "ebqr_redeem" opens redemption. Each handler
                        // removes its keys so they are not handled twice.
                        if (bundle.containsKey("Sn")) {
                            showRemindAction();
                        }
                        if (bundle.containsKey("page") && bundle.getString("page").equals("bookingnocar")) {
                            if (bundle.getString("para") != null) {
                                showBookingNoCarAlert(bundle.getString("para"));
                            }
                        }
                        if (bundle.containsKey("page") && bundle.getString("page").equals("ebqr_redeem")) {
                            showRedeemAction(bundle.getString("id", ""));
                        }

                        // Key "auto_next" skips manual picking. "1" uses the supplied origin,
                        // while "auto" uses the current origin or, when there is none,
                        // reverse-geocodes the last device location and then calls a car.
                        if (bundle.containsKey("auto_next")) {
                            String autoNext = bundle.getString("auto_next");
                            // 點推播進來，但app中有要帶入的終點
                            Address destinationAddress = (Address) bundle.getSerializable("destination_address");
                            if (destinationAddress != null) {
                                setDestinationAddress(destinationAddress);
                            }
                            if (autoNext.equals("1")) {
                                Address originAddress = (Address) bundle.getSerializable("origin_address");
                                if (originAddress != null) {
                                    updateAddr(originAddress);
                                    isDefaultOrigAddr = true;
                                }
                                if (originAddress != null) {
                                    actionToCallCar();
                                }
                            } else if (autoNext.equals("auto")) {
                                // Without location permission, "auto" only requests it. The call
                                // does not continue by itself after permission is granted.
                                if (!checkLocationPermission()) {
                                    requestLocationPermission();
                                } else if (dispatchInfo.getOrigin() != null) {
                                    actionToCallCar();
                                } else {
                                    locationClient = LocationServices.getFusedLocationProviderClient(GmapMainActivity.this);
                                    locationClient.getLastLocation().addOnSuccessListener(GmapMainActivity.this, new OnSuccessListener<Location>() {
                                        @Override
                                        public void onSuccess(Location location) {
                                            // Got last known location. In some rare situations this can be null.
                                            if (location != null) {
                                                // 取得目前地址
                                                LatLng[] positions = new LatLng[1];
                                                positions[0] = new LatLng(location.getLatitude(), location.getLongitude());
                                                ReverseGeocoding getOrigAddressTask = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                                                    @Override
                                                    public void onTaskCompleted(ReverseGeocoding.Response response) {
                                                        if (response != null) {
                                                            Address address = response.getAddress();
                                                            setOriginAddress(address, response.isFromMtaxiApi());
                                                            actionToCallCar();
                                                        }
                                                    }
                                                }, app.getMapApiSetting().getType());
                                                getOrigAddressTask.executeOnExecutor(Executors.newSingleThreadExecutor(), positions);
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Supplied endpoints are applied and then removed from the bundle, so
                            // a later pass over the same bundle does not apply them again.
                            Address originAddress = (Address) bundle.getSerializable("origin_address");
                            if (originAddress != null) {
                                updateAddr(originAddress);
                                isDefaultOrigAddr = true;
                            }
                            Address destinationAddress = (Address) bundle.getSerializable("destination_address");
                            if (destinationAddress != null) {
                                setDestinationAddress(destinationAddress);
                            }
                            bundle.remove("origin_address");
                            bundle.remove("destination_address");
                            dispatchInfo.getPoint().size();

                            // 點訂位紀錄進來，超過10分鐘的紀錄都不會帶入上車點
                            if (System.currentTimeMillis() - bundle.getLong("time", 0) <= 10 * 60 * 1000) {
                                Address originPdAddress = (Address) bundle.getSerializable("origin_address_only");
                                if (originPdAddress != null) {
                                    // Detaching the camera listeners stops later camera moves from
                                    // re-geocoding and replacing the locked pickup point. The
                                    // return then skips the business check below.
                                    mapView.setOnCameraMoveStartedListener(null);
                                    mapView.setOnCameraMoveListener(null);
                                    mapView.setOnCameraIdleListener(null);
                                    lockOrigAddr = originPdAddress;
                                    updateAddr(originPdAddress);
                                    actionToCallCar();
                                    return;
                                } else {
                                    // A destination with no origin uses the current origin if
                                    // there is one, and otherwise reverse-geocodes the last device
                                    // location before calling a car.
                                    Address destinationPdAddress = (Address) bundle.getSerializable("destination_address_only");
                                    if (destinationPdAddress != null) {
                                        setDestinationAddress(destinationPdAddress);
                                        if (dispatchInfo.getOrigin() != null) {
                                            actionToCallCar();
                                        } else {
                                            locationClient = LocationServices.getFusedLocationProviderClient(GmapMainActivity.this);
                                            locationClient.getLastLocation().addOnSuccessListener(GmapMainActivity.this, new OnSuccessListener<Location>() {
                                                @Override
                                                public void onSuccess(Location location) {
                                                    // Got last known location. In some rare situations this can be null.
                                                    if (location != null) {
                                                        LatLng[] positions = new LatLng[1];
                                                        positions[0] = new LatLng(location.getLatitude(), location.getLongitude());
                                                        ReverseGeocoding getOrigAddr1Task = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                                                            @Override
                                                            public void onTaskCompleted(ReverseGeocoding.Response response) {
                                                                if (response != null) {
                                                                    Address address = response.getAddress();
                                                                    setOriginAddress(address, response.isFromMtaxiApi());
                                                                    actionToCallCar();
                                                                }
                                                            }
                                                        }, app.getMapApiSetting().getType());
                                                        getOrigAddr1Task.executeOnExecutor(Executors.newSingleThreadExecutor(), positions);
                                                    }
                                                }
                                            });
                                        }
                                        return;
                                    }
                                }
                            }

                            // A business id or bfleet id together with a condition, plus a
                            // supplied origin, goes straight to confirming that origin and calling
                            // a car.
                            if ((bundle.getString("business", "").length() > 0 && bundle.getString("condition", "").length() > 0 ||
                                    bundle.getString("bfleet_id", "").length() > 0 && bundle.getString("condition", "").length() > 0)) {
                                if (originAddress != null) {
                                    showOriginConfirm(originAddress);
                                    actionToCallCar();
                                }
                            }

                        }
                    }
                }
            }
        });
        // Call-car mode hides the map controls and marks location and address as ready, because
        // the origin comes from the configured address list rather than from GPS.
        if (TaxiApp.isCallCar()) {
            fuck2.setVisibility(View.GONE);
            btnPay.setVisibility(View.GONE);
            btnOther.setVisibility(View.GONE);
            imgCenter.setVisibility(View.GONE);
            btnRetarget.setVisibility(View.GONE);
            textCallcarName.setVisibility(View.VISIBLE);
            textCallcarContact.setVisibility(View.VISIBLE);
            isGpsReady = true;
            isOrigAddrOk = true;
            isOrigAddrComplete = true;
            app.getDispatchSettings().setMaxCar(app.getDispatchSettings().getCallCarInfo().getMaxCar());
            textCallcarName.setText(app.getDispatchSettings().getCallCarInfo().getName());
            textCallcarContact.setText(app.getDispatchSettings().getCallCarInfo().getContact());
            SharedPreferences preferences = getSharedPreferences("PickTeam", MODE_PRIVATE);
            int defaultIndex = preferences.getInt("callcar_address_index", 0);
            if (!(defaultIndex < app.getDispatchSettings().getCallCarInfo().getAddress().size() && defaultIndex >= 0)) {
                defaultIndex = 0;
            }
            Address first = (Address) app.getDispatchSettings().getCallCarInfo().getAddress(defaultIndex).getFirst();
            setOriginAddress(first, true);

            dispatchInfo.setExtraMessageCallcar(app.getDispatchSettings().getCallCarInfo().getAddrMemo(defaultIndex));
            setBusiness(first.getLocation());
        } else {
            // Outside call-car mode, location permission is requested here.
            requestLocationPermission();
        }
        btnChangeTextMode.setTextColor(getResources().getColor(app.getString(R.string.appTypeNew).equals("173") ? R.color.text_btn : R.color.Light_Red));
        setDriverMessage();
        // Registers the one-shot layout listener, and updateSlideBottomLayoutHeight adds a second
        // one. Both size the bottom sheet once the real view heights are known.
        layoutMain.getViewTreeObserver().addOnGlobalLayoutListener(layoutMainGlobalFocusChangeListener);
        updateSlideBottomLayoutHeight();
        showTermAgreeAlert();
    }

    // 以上次儲存的位置作為鎖定的上車地點
    private void getCurrentLocation() {
        // A lock is created only when both saved coordinate strings are non-empty and no lock
        // exists yet. The address text is left empty.
        SharedPreferences preferences = getSharedPreferences("PickTeam", MODE_PRIVATE);
        String lastLocationLatitude = preferences.getString("default_latitude", "");
        String lastLocationLongitude = preferences.getString("default_longitude", "");
        if (!lastLocationLatitude.isEmpty() && !lastLocationLongitude.isEmpty() && lockOrigAddr == null) {
            lockOrigAddr = new Address("", new LatLng((double) Double.parseDouble(lastLocationLatitude),
                    (double) Double.parseDouble(lastLocationLongitude)));
        }
    }

    /**
     * 設定快速叫車表單
     */
    private void initFormAdapter() {
        // Forms of the first service get localised names and icons by URL. Any URL not listed
        // keeps the name and icon it already has.
        ArrayList<Form> form = app.getDispatchSettings().getService(0).getForm();
        for (Form f : form) {
            switch (f.getUrl()) {
                case "CallTaxi":
                    f.setName(app.getString(R.string.map_main_form_taxi));
                    f.setDrawable(getResources().getDrawable(R.drawable.ic_form_taxi_focus));
                    break;
                case "AirportPickUp":
                    f.setName(app.getString(R.string.map_main_form_booking_airport_pickup));
                    f.setDrawable(getResources().getDrawable(R.drawable.ic_form_booking_airport_pickup));
                    break;
                case "AirportSeeOff":
                    f.setName(app.getString(R.string.map_main_form_booking_airport_seeoff));
                    f.setDrawable(getResources().getDrawable(R.drawable.ic_form_booking_airport_seeoff));
                    break;
                case "General":
                    f.setName(app.getString(R.string.map_main_form_booking_general));
                    f.setDrawable(getResources().getDrawable(R.drawable.ic_form_booking_general));
                    break;
                case "Tour":
                    f.setName(app.getString(R.string.map_main_form_booking_tour));
                    f.setDrawable(getResources().getDrawable(R.drawable.ic_form_booking_tour));
                    break;
                case "Delivery":
                    f.setName(app.getString(R.string.map_main_form_booking_delivery));
                    f.setDrawable(getResources().getDrawable(R.drawable.ic_form_booking_delivery));
                    break;
            }
        }
        formAdapter = new FormAdapter(this, form);
        recyclerForm.setAdapter(formAdapter);
    }

    /**
     * Using replace rather than add means that running init again swaps in a new map fragment
     * instead of stacking one on top.
     */
    private void addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

    /**
     * Shows the member profile's alert with one button that opens the store link and one that
     * closes the dialog.
     */
    private void showLoginAlert() {
        JDialog.showDialog(GmapMainActivity.this,
                app.getMemberProfile().getAlertTitle(),
                app.getMemberProfile().getAlertText(),
                -1,
                new Object[]{app.getString(R.string.map_main_update_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent("android.intent.action.VIEW",
                                        Uri.parse(app.getString(R.string.service_googleplay))));
                            }
                        },
                        app.getString(R.string.later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                }
        );
    }

    /**
     * 設定下面滑動區塊的收合高度
     */
    public void updateSlideBottomLayoutHeight() {
        // Layout heights are zero until the view is measured, so the sizing waits for the next
        // layout pass and then unregisters itself.
        ViewTreeObserver vto = layoutMain.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setSlideBottomLayoutHeight();
                layoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * 改變slideBottomLayout的peekHeight
     */
    private void setSlideBottomLayoutHeight() {
        // Peek height is the slide button plus the slider plus the ad pager. The map fills what
        // remains, plus the slide button and 3 scaled pixels. Density is cast to int before
        // multiplying: with density 2, main 1600, tabs 100, form 200, peek 500 and button 60, the
        // map gets 1600-100-200-500+60+6 = 866 px.
        int PeekHeight = layoutSlideButton.getHeight() + viewSlider.getHeight() + viewPager2.getHeight();
        slideBottomLayout.setPeekHeight(PeekHeight);
        ConstraintLayout.LayoutParams layoutParams1 = (ConstraintLayout.LayoutParams) mapConstraintLayout.getLayoutParams();
        DisplayMetrics displayMetrics3 = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics3);
        layoutParams1.height = layoutMain.getHeight() - tabBusiness.getHeight() - recyclerForm.getHeight() - PeekHeight + layoutSlideButton.getHeight() + (int) Resources.getSystem().getDisplayMetrics().density * 3;
        mapConstraintLayout.setLayoutParams(layoutParams1);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) btnRetarget.getLayoutParams();
        // Keeps the retarget button just above the collapsed sheet: the peek height, less the
        // call-car bar, less 15 times the truncated density.
        layoutParams.bottomMargin = PeekHeight - btnCallCar.getHeight() - (int) Resources.getSystem().getDisplayMetrics().density * 15;
        btnRetarget.setLayoutParams(layoutParams);
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // As soon as a drag starts, the centre overlay comes back and the pins, the call button
        // and the booking alarm are removed until a new origin settles.
        imgCenter.setAlpha(1.0f);
        layoutHint.setVisibility(View.GONE);
        removePinMarker();
        if (mapView != null && adViewPagerAdapter.isEnableHaveCarChangeSize() && adViewPagerAdapter.isHaveCarOriginalSize()) {
            adViewPagerAdapter.setHaveCarOriginalSize(false);
        }
    }

    @Override
    public void onCameraMove() {
        // Any movement cancels the nearby-tap flag. During a zoomToFit(list) animation the camera
        // position is not recorded.
        isNearbyOrigin = false;
        if (isNearbyOriginAddr) {
            return;
        }
        showCenterCoordinate();
    }

    @Override
    public void onCameraIdle() {
        // Skips exactly one idle event after updateAddr(Address) moved the camera itself, and
        // re-arms the flag for the next user move.
        if (!isUpdateAddr) {
            isUpdateAddr = true;
            return;
        }

        if (isNearbyOriginAddr) {
            addPinMarker();
            isNearbyOriginAddr = false;
            isOrigAddrComplete = true;
        } else {
            // clear() removes every marker, including cars and landmarks, before the new origin is
            // looked up. The default position is detected by its longitude alone, and there only
            // the tabs are rebuilt.
            mapView.clear();
            if (mapView.getCameraPosition().target.longitude != LocationUtil.getDefaultLatLng().longitude) {
                isDefaultAddr = false;
                textAddressHint.setText(app.getString(R.string.map_main_hint_address));
                btnOpenGps.setVisibility(View.GONE);
                layoutHint.setVisibility(View.VISIBLE);
                // Any other position is reverse-geocoded, and its service tabs and cars are
                // refreshed.
                updateAddr(mapView.getCameraPosition().target);
            } else {
                textAddressHint.setText(app.getString(R.string.map_main_hint_address));
                btnOpenGps.setVisibility(View.GONE);
                layoutHint.setVisibility(View.VISIBLE);
                setBusiness(LocationUtil.getDefaultLatLng());
            }

            addPinMarker();
        }
    }

    private void showCenterCoordinate() {
        // Does nothing until the map is ready. Otherwise it records the camera target for
        // getNearbyLandMark and shows the centre overlay.
        if (mapView == null) return;
        position = mapView.getCameraPosition().target;
        imgCenter.setAlpha(1.0f);
    }

    private void updateAddr(LatLng latLng) {
        // Starts reverse geocoding for a raw position and refreshes the service tabs and nearby
        // cars for it. The origin itself is set later, in the geocoding callback.
        doPositionToAddress(latLng);
        setBusiness(latLng);
        getCarList(latLng);
    }

    private void updateAddr(Address address) {
        // 呼車平台的地址不變動
        if (!TaxiApp.isCallCar() && address != null) {
            isUpdateAddr = false;
            moveCamera(address.getLocation());
            setOriginAddress(address, true);
            setBusiness(address.getLocation());
            getCarList(address.getLocation());
        }
    }

    /**
     * 判斷兩點的latitude、longitude是否相同，若為完全相同則回傳true
     */
    private boolean samePoint(LatLng point1, LatLng point2) {
        // Compares positions truncated to millionths of a degree. For example, 25.0000004 and
        // 25.0000009 both become 25000000 and count as equal. Either point being null gives false.
        if (point1 != null && point2 != null) {
            if ((int) (point1.longitude * 1E6) == (int) (point2.longitude * 1E6) &&
                    (int) (point1.latitude * 1E6) == (int) (point2.latitude * 1E6)) {
                return true;
            }
        }
        return false;
    }

    private void getCarList(final LatLng latLng) {
        if (latLng != null) {
            // No request is made for the same point as last time or before the map exists.
            // lastPositionDoCarList is updated when the request is sent, not when it succeeds.
            if (!samePoint(latLng, lastPositionDoCarList) && mapView != null) {
                GetCarList getCarListTask = new GetCarList(app,
                        new OnTaskCompleted<ArrayList<GmapMainBean>>() {
                            @Override
                            public void onTaskCompleted(ArrayList<GmapMainBean> gmapMainBeans) {
                                int dist = (int) LocationUtil.getDistance(mLoc, latLng);
                                if (gmapMainBeans != null) {
                                    for (int i = 0; i < gmapMainBeans.size(); i++) {
                                        // The first two cars are always drawn. The rest are drawn
                                        // only when the searched point lies within the configured
                                        // GPS distance of the device, or for test users. A list of
                                        // 10 cars beyond that distance shows 2 markers.
                                        if (i < 2 || dist <= app.getDispatchSettings().getMapGpsDistance() || app.getMemberProfile().isTestUser()) {
                                            GmapMainBean bean = gmapMainBeans.get(i);
                                            try {
                                                carOptions = new MarkerOptions().position(bean.getLatLng());
                                                // Maps state codes to icons: "1" and "9" available,
                                                // "2" and "8" unavailable, "a" out of service, and
                                                // anything else unknown.
                                                switch (bean.getCarState()) {
                                                    case "1":
                                                    case "9":
                                                        carOptions.icon(CAR_AVAILABLE_IMG);
                                                        break;
                                                    case "2":
                                                    case "8":
                                                        carOptions.icon(CAR_UNAVAILABLE_IMG);
                                                        break;
                                                    case "a":
                                                        carOptions.icon(CAR_OUT_OF_SERVICE_IMG);
                                                        break;
                                                    default:
                                                        carOptions.icon(CAR_UNKNOW_STATE_IMG);
                                                        break;
                                                }
                                                mapView.addMarker(carOptions);
                                            } catch (Exception e) {
                                                CrashUtil.logException(e);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                // The request always uses the fleet ids of the first business entry.
                GetCarList.Request request = getCarListTask.new Request(app.getDispatchSettings().getBusiness(0).getFleetId(), app.getDispatchSettings().getBusiness(0).getBfleetId(), latLng.latitude, latLng.longitude);
                getCarListTask.executeOnExecutor(Executors.newSingleThreadExecutor(), request);
                lastPositionDoCarList = latLng;
            }
        }
    }

    /**
     * 定位到目前位置,沒有開啟定位時提醒開啟GPS
     */
    private void gmapFindPosInit() {
        // Centres the map. If no location provider is on, the enable-GPS dialog is shown only
        // once, tracked by a flag on the app's pay bean.
        targetCurrentLatLng();
        if (!UiHelper.isAnyProvider(this)) {
            if (!app.mTmpPayBean.isNetChecked) {
                app.mTmpPayBean.isNetChecked = true;
                showEnableGPSAlert();
            }
        }
    }

    private void targetCurrentLatLng() {
        // The locked pickup point wins once the map exists. Otherwise the last device location is
        // used, or the default position when there is none, when the lookup fails, or when
        // permission is missing.
        if (mapView != null && lockOrigAddr != null) {
            moveCamera(lockOrigAddr.getLocation());
        } else {
            if (checkLocationPermission() && locationClient != null) {
                locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        LatLng latLng;
                        if (location != null) {
                            latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            mLoc = latLng;
                            isGpsReady = true;
                        } else {
                            latLng = LocationUtil.getDefaultLatLng();
                        }
                        if (mapView != null && !isDefaultOrigAddr) {
                            // The nearest saved or history address within the configured distance
                            // is used instead of the raw fix, but only once, since isShowRecommend
                            // is set right after.
                            if (filterRecommendLatLng(latLng) != null && !app.isShowRecommend) {
                                moveCamera(filterRecommendLatLng(latLng));
                            } else {
                                moveCamera(latLng);
                            }
                            app.isShowRecommend = true;
                        }
                        if (dispatchInfo.getOrigin() != null) {
                            LocationUtil.getDistance(latLng, dispatchInfo.getOrigin().getLocation());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        LatLng latLng = LocationUtil.getDefaultLatLng();
                        if (mapView != null && !isDefaultOrigAddr) {
                            moveCamera(latLng);
                        }
                        if (dispatchInfo.getOrigin() != null) {
                            LocationUtil.getDistance(latLng, dispatchInfo.getOrigin().getLocation());
                        }
                    }
                });
            } else {
                LatLng latLng = LocationUtil.getDefaultLatLng();
                if (mapView != null) {
                    moveCamera(latLng);
                }
                if (dispatchInfo != null && dispatchInfo.getOrigin() != null) {
                    LocationUtil.getDistance(latLng, dispatchInfo.getOrigin().getLocation());
                }
            }
        }
    }

    /**
     * gmapActivity地圖設定
     */
    private void mapUiSettings() {
        // Call-car mode disables pan and zoom and registers no camera listeners, so the configured
        // origin cannot move. Otherwise the camera events drive re-geocoding. In both modes zoom
        // stays between 5 and 20 and tilt, rotation and the built-in controls are off.
        UiSettings mapUiSettings = mapView.getUiSettings();
        if (TaxiApp.isCallCar()) {
            mapUiSettings.setScrollGesturesEnabled(false);
            mapUiSettings.setZoomGesturesEnabled(false);
        } else {
            mapView.setOnCameraMoveStartedListener(this);
            mapView.setOnCameraMoveListener(this);
            mapView.setOnCameraIdleListener(this);
            setMyLocation();
            mapUiSettings.setScrollGesturesEnabled(true);
            mapUiSettings.setZoomGesturesEnabled(true);
        }
        mapView.setMaxZoomPreference(20f);
        mapView.setMinZoomPreference(5f);
        mapUiSettings.setTiltGesturesEnabled(false);
        mapUiSettings.setRotateGesturesEnabled(false);
        mapUiSettings.setCompassEnabled(false);
        mapUiSettings.setMyLocationButtonEnabled(false);
        mapUiSettings.setZoomControlsEnabled(false);
        mapUiSettings.setMapToolbarEnabled(false);
    }

    private void setMyLocation() {
        // The my-location layer is enabled only when location permission has been granted.
        if (mapView == null) {
            return;
        }
        if (checkLocationPermission()) {
            mapView.setMyLocationEnabled(true);
        } else {
            mapView.setMyLocationEnabled(false);
        }
    }

    /**
     * 根據目前經緯度設定服務列表
     */
    private void setBusiness(LatLng latLng) {
        // Positions within 5000 m of (0, 0) are treated as unset and keep the current tabs.
        // Otherwise the tab row is rebuilt from the dispatch settings.
        if (LocationUtil.getDistance(latLng, new LatLng(0.0, 0.0)) > 5000) {
            // 重建服務列表
            lastServiceIndex = -1;
            tabBusiness.removeAllTabs();
            for (int i = 0; i < app.getDispatchSettings().getService().size(); i++) {
                Service s = app.getDispatchSettings().getService(i);
                // 非中文語系時替換服務名稱
                if (!app.getLocaleStr().contains("zh")) {
                    // Outside Chinese locales, the "taxi" and "fex" services get localised names.
                    // This changes the shared Service objects themselves.
                    switch (s.getId()) {
                        case "taxi":
                            s.setName(app.getString(R.string.map_main_get_car));
                            break;
                        case "fex":
                            s.setName(app.getString(R.string.map_main_call_case));
                            break;
                    }
                }

                if (s.getId().equals("fex") && "範例車隊".equals(app.getString(R.string.app_name))) {
                    continue;
                }
                // GPS-bound services get a tab only when the position lies inside their range.
                // Other services always get one.
                if (s.isGps()) {
                    if (s.getRange().isInArea(latLng)) {
                        tabBusiness.addTab(tabBusiness.newTab().setText(s.getName()).setTag(s), false);
                        if (lastServiceIndex == -1) {
                            lastServiceIndex = tabBusiness.getTabCount() - 1;
                        }
                    }
                } else {
                    tabBusiness.addTab(tabBusiness.newTab().setText(s.getName()).setTag(s), false);
                    if (lastServiceIndex == -1) {
                        lastServiceIndex = tabBusiness.getTabCount() - 1;
                    }
                }
            }
            // A placeholder Service keeps at least one tab, which the tab listener and
            // lastServiceIndex rely on.
            if (tabBusiness.getTabCount() == 0) {
                // 一個可用的服務都沒有的情況，給假tab
                Service s = new Service();
                tabBusiness.addTab(tabBusiness.newTab().setText(s.getName()).setTag(s), false);
            }
            // Selecting the tab fires onTabSelected, so a first tab for call-case, web or link
            // services starts that service's action.
            if (lastServiceIndex >= 0 && lastServiceIndex < tabBusiness.getTabCount()) {
                tabBusiness.getTabAt(lastServiceIndex).select();
            }
        }
    }

    /**
     * 根據經緯度取得地址
     */
    private void doPositionToAddress(LatLng latLng) {
        // A running lookup is cancelled before a new one starts, so only the newest position can
        // set the origin. The hint timer is restarted for the new lookup.
        if (getOrigAddr != null && getOrigAddr.getStatus() == AsyncTask.Status.RUNNING) {
            getOrigAddr.cancel(true);
        }
        setHintMarkerTimer();
        getOrigAddr = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
            @Override
            public void onTaskCompleted(ReverseGeocoding.Response response) {
                // A response draws nearby landmarks and offers the address, flagged by whether it
                // came from the mtaxi API, to setOriginAddress.
                if (response != null) {
                    getNearby(response.getNearbyResult());
                    Address address = response.getAddress();
                    setOriginAddress(address, response.isFromMtaxiApi());
                }
            }
        }, app.getMapApiSetting().getType());
        getOrigAddr.executeOnExecutor(Executors.newSingleThreadExecutor(), latLng);
    }

    private void retargetLocation(LatLng latLng) {
        // The lock wins. Otherwise the camera moves, and the origin marker is hidden unless the
        // camera ends up within 5 m of the target.
        if (lockOrigAddr != null) {
            moveCamera(lockOrigAddr.getLocation());
        } else {
            moveCamera(latLng);
            if (mapView != null && mapView.getCameraPosition() != null) {
                double distance = LocationUtil.getDistance(latLng, mapView.getCameraPosition().target);
                if (distance >= 0 && distance < 5) {
                    return;
                }
            }
            if (originMarker != null) {
                originMarker.setVisible(false);
            }
        }
    }

    /**
     * 設定出發地點
     */
    private void setOriginAddress(Address address, boolean isExact) {
        // Exact addresses are accepted as they are. Inexact ones need a house number and must lie
        // within 300 m of the map centre. For example, an inexact address 450 m away leads to a
        // landmark search instead, and an unusable address searches around the last recorded
        // camera target.
        if (address != null && address.getLocation() != null && (isExact || (address.getNumber().length() > 0))) {
            if (isExact) {
                showOriginConfirm(address);
            } else {
                // 與center位置距離大於300m,重新定位
                if (LocationUtil.getDistance(mapView.getCameraPosition().target, address.getLocation()) > 300) {
                    getNearbyLandMark(address.getLocation());
                } else {
                    showOriginConfirm(address);
                }
            }
        } else {
            getNearbyLandMark(position);
        }
        // Refreshes the call-button visibility from the two address flags after whatever the
        // branch above did.
        setErrorInfoation();
    }

    private void setDestinationAddress(Address address) {
        // Call-car mode never sets a destination. Otherwise a null address clears it.
        if (TaxiApp.isCallCar()) {
            return;
        }
        if (address != null) {
            dispatchInfo.setDestination(address);
        } else {
            dispatchInfo.setDestination(null);
        }
    }

    /**
     * 移除中心點與出發地標記
     */
    private void removePinMarker() {
        // Removes the pin, origin and info-window markers, and hides the call and booking controls
        // until a new origin is confirmed.
        if (centerPinMarker != null) {
            centerPinMarker.remove();
        }
        if (originMarker != null) {
            originMarker.remove();
        }
        if (infoWindowMarker != null) {
            infoWindowMarker.remove();
        }
        btnCallCar.setVisibility(View.INVISIBLE);
        layoutBookingAlarm.setVisibility(View.INVISIBLE);
    }

    /**
     * 畫地圖中心點標記
     */
    private void addPinMarker() {
        // Hides the centre overlay and draws a real pin at the camera target in its place.
        imgCenter.setAlpha(0f);
        centerPinMarker = mapView.addMarker(
                new MarkerOptions().position(mapView.getCameraPosition().target)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_black))
        );
    }

    /**
     * 設定出發地址並畫上對應地址資訊
     */
    private void showOriginConfirm(Address origAddr) {
        // Before the map exists the origin is only stored, and it is drawn when onMapReady calls
        // this again.
        if (mapView == null) {
            // activity刚启动时，mapView还未准备好，此时origAddr赋值，之后还会进入
            dispatchInfo.setOrigin(origAddr);
            return;
        }
        final Address address;
        // A lock that has display text overrides the offered address, so a pickup point chosen
        // from a record survives map moves.
        if (lockOrigAddr != null && lockOrigAddr.getDisplay().length() > 0) {
            address = lockOrigAddr;
        } else {
            address = origAddr;
        }
        if (originMarker != null) {
            originMarker.remove();
        }
        if (infoWindowMarker != null) {
            infoWindowMarker.remove();
        }
        layoutHint.setVisibility(View.GONE);
        if (mapView != null && address.getLocation() != null) {
            if (infoWindowMarker != null) {
                infoWindowMarker.remove();
            }
            // The info window uses the address latitude with the camera longitude. Its String tag
            // makes a tap open address autocomplete.
            infoWindowMarker = mapView.addMarker(new MarkerOptions()
                    .position(new LatLng(address.getLocation().latitude, mapView.getCameraPosition().target.longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(getInfoWindowMarker(address)))
                    .snippet(address.getLocaleDisplay().length() > 0 ? address.getLocaleDisplay() : address.getDisplay()));
            infoWindowMarker.setTag((address.getLocaleDisplay().length() > 0 ? address.getLocaleDisplay() : address.getDisplay()));

            originMarker = mapView.addMarker(new MarkerOptions()
                    .position(address.getLocation())
                    .icon((address.getPageId() != null && address.getPageId().equals("bookingairportpickup"))
                            ? BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_orange_marker)
                            : BitmapDescriptorFactory.fromResource(app.getLocaleStr().equals("zh_TW") ? R.drawable.ic_origin_marker : R.drawable.ic_origin_marker_en))
                    .zIndex(1.0f)
                    .snippet(address.getLocaleDisplay().length() > 0 ? address.getLocaleDisplay() : address.getDisplay()));
            // Saves the confirmed coordinates, which getCurrentLocation and the ad request read on
            // a later launch.
            SharedPreferences pref = getSharedPreferences("PickTeam", MODE_PRIVATE);
            pref.edit().putString("default_latitude", String.valueOf(address.getLocation().latitude)).apply();
            pref.edit().putString("default_longitude", String.valueOf(address.getLocation().longitude)).apply();
        }
        dispatchInfo.setOrigin(address);
        isOrigAddrOk = true;
        isOrigAddrComplete = true;
        // 將出發地點與其他自動定位出常用地點一同顯示
        if (!isNearbyOrigin && address.getLocation() != null) {
            zoomToFit(address);
        }
        btnCallCar.setVisibility(View.VISIBLE);
        layoutBookingAlarm.setVisibility(isShowBookingAlarm ? View.VISIBLE : View.INVISIBLE);

    }

    /**
     * 判斷是否有地址資訊，若否則顯示錯誤訊息
     */
    private void setErrorInfoation() {
        // The message is built only to decide whether the call-car button and booking alarm are
        // shown. The text itself is not displayed.
        String errorMsg = "";
        if (!isOrigAddrOk) {
            errorMsg = errorMsg + app.getString(R.string.map_main_address_fail);
        }
        if (!isOrigAddrComplete) {
            errorMsg = errorMsg + ("".equals(errorMsg) ? "" : "\n") + app.getString(R.string.map_main_address_not_complete);
        }
        if (!"".equals(errorMsg)) {
            btnCallCar.setVisibility(View.INVISIBLE);
            layoutBookingAlarm.setVisibility(View.INVISIBLE);
        } else {
            btnCallCar.setVisibility(View.VISIBLE);
            layoutBookingAlarm.setVisibility(isShowBookingAlarm ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void getNotCompleteAddr() {
        // Clears the origin and both address flags and hides the call controls, so no call can
        // start with a stale address.
        dispatchInfo.setOrigin(null);
        isOrigAddrOk = false;
        isOrigAddrComplete = false;
        btnCallCar.setVisibility(View.INVISIBLE);
        layoutBookingAlarm.setVisibility(View.INVISIBLE);
    }

    private void actionToCallCar() {
        // Needs at least one point and an origin with address text. A default-position origin gets
        // the GPS prompt instead of a call.
        if (dispatchInfo.getPoint().size() != 0) {
            if (dispatchInfo.getOrigin() != null && dispatchInfo.getOrigin().getAddress().length() != 0) {
                if (isDefaultAddr) {
                    // 跳出提示，請開啟或授權GPS功能
                    showEnableGPSAlert();
                    return;
                }
                // Airport pickups go to the booking screen, book-only, on the AirportPickUp tab,
                // or the first tab if none matches. Otherwise CallCarActivity starts under request
                // 7 with the launcher's extras plus dispatchInfo.
                if (dispatchInfo.getOrigin().getPageId() != null && dispatchInfo.getOrigin().getPageId().equals("bookingairportpickup")) {
                    GetBookingSetting getBookingSettingTask = new GetBookingSetting(app, new OnTaskCompleted<ArrayList<BookingSetting>>() {
                        @Override
                        public void onTaskCompleted(ArrayList<BookingSetting> bookingSettings) {
                            if (bookingSettings != null) {
                                int defaultPosition = 0;
                                for (int i = 0; i < bookingSettings.size(); i++) {
                                    if ("AirportPickUp".equals(bookingSettings.get(i).getTypes())) {
                                        defaultPosition = i;
                                        break;
                                    }
                                }
                                Intent bookingIntent = new Intent(GmapMainActivity.this, BookingMainActivity.class);
                                Bundle bookingBundle = new Bundle();
                                bookingBundle.putInt("tabPosition", defaultPosition);
                                bookingBundle.putSerializable("bookingSettings", bookingSettings);
                                bookingBundle.putSerializable("point", dispatchInfo.getPoint());
                                bookingBundle.putBoolean("isBookOnly", true);
                                bookingIntent.putExtras(bookingBundle);
                                startActivity(bookingIntent);
                            } else {
                                // If booking settings are missing, the profile's error message is
                                // shown when it has one. Otherwise nothing happens.
                                if (app.getMemberProfile().getBookingSettingErrMsg() != null && app.getMemberProfile().getBookingSettingErrMsg().length() > 0) {
                                    JDialog.showDialog(GmapMainActivity.this, app.getString(R.string.note), app.getMemberProfile().getBookingSettingErrMsg(), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    GetBookingSetting.Request getBookingSettingRequest = getBookingSettingTask.new Request(app.getString(R.string.appTypeNew), "Android", app.getPhone());
                    getBookingSettingTask.executeOnExecutor(Executors.newSingleThreadExecutor(), getBookingSettingRequest);
                } else {
                    Intent intent = new Intent(GmapMainActivity.this, CallCarActivity.class);
                    Bundle bundle = new Bundle();
                    Bundle getBundle = getIntent().getExtras();
                    if (getBundle != null) {
                        bundle.putAll(getBundle);
                    }
                    bundle.putSerializable("dispatchInfo", dispatchInfo);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 7);
                    SharedPreferences pref = getSharedPreferences("PickTeam", MODE_PRIVATE);
                    // The origin is saved as the default position, as showOriginConfirm also does,
                    // so the next launch starts from it.
                    pref.edit().putString("default_latitude", String.valueOf(dispatchInfo.getOrigin().getLocation().latitude)).apply();
                    pref.edit().putString("default_longitude", String.valueOf(dispatchInfo.getOrigin().getLocation().longitude)).apply();
                }
            }
        }
    }

    /**
     * 設定其他車輛列表
     */
    private void setMoreCar() {
        // Lists every work except the focused one. In call-car mode with an expired car, works in
        // state 5 or 6 are also removed from the shared work list.
        ArrayList<Work> list = new ArrayList<>();
        if (app.getWorkList() != null) {
            list = new ArrayList<>(app.getWorkList().values());
            list.remove(app.getFocusWork());
            if (TaxiApp.isCallCar()) {
                if (app.getDispatchSettings().getCallCarInfo() != null && app.getDispatchSettings().getCallCarInfo().isOnCarExpire()) {
                    // 車輛過期時移除狀態為5、6的訂單
                    for (Iterator<Map.Entry<String, Work>> iterator = app.getWorkList().entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, Work> entry = iterator.next();
                        Work work = entry.getValue();
                        switch (work.getState()) {
                            case 5:
                            case 6:
                                iterator.remove();
                                list.remove(work);
                                removeWorkByWorkId(work.getWorkId());
                                break;
                        }
                    }
                }
            }
        }
        moreTaxiAdapter = new WorkAdapter(this, list) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                setMoreCarWidth();
                for (Work w : app.getWorkList().values()) {
                    if (w.getDispatchState().getReadOnly().equals("1") || !app.isCallMoreCarVerify) {
                        app.setFocusWork(w);
                        changeView();
                    }
                }
            }
        };
        viewOtherWorkMain.setAdapter(moreTaxiAdapter);
    }

    private void setMoreCarWidth() {
        // Sets the scroll view to the current width of its content.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewOtherWork.getLayoutParams();
        param.width = viewOtherWorkMain.getWidth();
        viewOtherWork.setLayoutParams(param);
    }

    private void moveCamera(LatLng latLng) {
        // Zooms to 17 once an origin exists and to 15 before. Null positions and an unready map
        // are ignored.
        if (mapView != null && latLng != null) {
            // 有選好出發地時,放大地圖
            mapView.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(latLng, dispatchInfo != null && dispatchInfo.getOrigin() != null ? 17 : 15)
            );
        }
    }

    /**
     * 呼叫Setting 取得廣告
     */
    private void setAdMediaHaveCar() {
        // Without cached ads, a local default ad is installed at once so the pager is never empty.
        // Then the have-car ads are fetched for the saved coordinates, or for the default ones
        // when none are saved.
        SharedPreferences pref = getSharedPreferences("PickTeam", MODE_PRIVATE);
        String latitude = pref.getString("default_latitude", "");
        String longitude = pref.getString("default_longitude","");

        if (app.getAdSettings().getAdHaveCarMap() == null) {
            ArrayList<AdvertisementDatas> localList = new ArrayList<>();
            localList.add(AdvertisementDatas.DefaultHaveCarMap(this));
            app.getAdSettings().setAdHaveCarMap(localList);

            // A non-empty server result replaces the placeholder list and rebuilds the pager.
            GetAdvertisementData get = new GetAdvertisementData(app, this, new OnTaskCompleted<ArrayList<AdvertisementDatas>>() {
                @Override
                public void onTaskCompleted(ArrayList<AdvertisementDatas> result) {
                    if (result != null && result.size() > 0) {
                        app.getAdSettings().setAdHaveCarMap(result);
                        setAdAdapter();
                    }
                }
            });
            GetAdvertisementData.Request request = get.new Request("have_car", latitude.length() <= 0 ? String.valueOf(LocationUtil.getDefaultLatLng().latitude) : latitude, longitude.length() <= 0 ? String.valueOf(LocationUtil.getDefaultLatLng().longitude) : longitude, "map");
            get.executeOnExecutor(Executors.newSingleThreadExecutor(), request);
        }
        setAdAdapter();
    }

    /**
     * 組合司機備註訊息
     */
    private void setDriverMessage() {
        // Joins the canned driver texts, then the hail message, then the call-car memo, separated
        // by "，".
        StringBuilder driverMessage = new StringBuilder();

        if (dispatchInfo.getDriverText() != null && dispatchInfo.getDriverText().size() > 0) {
            driverMessage.append(UiHelper.Map2Str(dispatchInfo.getDriverText()));
        }
        SharedPreferences pref = getSharedPreferences("PickTeam", MODE_PRIVATE);
        long hailTime = pref.getLong("scheme_hail_time", 0);
        // 司機備註只在10分鐘內顯示
        if (dispatchInfo.getExtraMessageHail() != null && dispatchInfo.getExtraMessageHail().length() > 0 && System.currentTimeMillis() - hailTime <= 600 * 1000) {
            if (driverMessage.length() > 0) {
                driverMessage.append("，");
            }
            driverMessage.append(dispatchInfo.getExtraMessageHail());
        }
        if (TaxiApp.isCallCar()) {
            if (driverMessage.length() > 0) {
                driverMessage.append("，");
            }
            driverMessage.append(dispatchInfo.getExtraMessageCallcar());
        }
    }

    /**
     * 畫中心點附近標誌物
     */
    private void getNearby(ArrayList<NearbyResult> nearbyList) {
        // Only the previous landMarker is removed first. Each result is resolved to an address in
        // the background and drawn as a faded marker tagged with that Address, and landMarker ends
        // up pointing at the last one drawn.
        if (nearbyList != null) {
            if (landMarker != null) {
                landMarker.remove();
            }
            for (NearbyResult nearby : nearbyList) {
                // Each landmark is drawn once its full address is known.
                new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                    @Override
                    public void onTaskCompleted(Address addr) {
                        if (addr == null || mapView == null) {
                            return;
                        }
                        if ((addr.getPageId() != null && addr.getPageId().equals("bookingairportpickup"))) {
                            landMarker = mapView.addMarker(new MarkerOptions().position(addr.getLocation()).title(addr.getLocaleDisplay().length() > 0 ? addr.getLocaleDisplay() : addr.getDisplay())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_orange_marker))
                                    .alpha(0.5f).zIndex(0.9f));
                            landMarker.setTag(addr);
                        } else {
                            landMarker = mapView.addMarker(new MarkerOptions().position(addr.getLocation()).title(addr.getLocaleDisplay().length() > 0 ? addr.getLocaleDisplay() : addr.getDisplay())
                                    .icon(app.getLocaleStr().equals("zh_TW") ?
                                            BitmapDescriptorFactory.fromResource(R.drawable.ic_nearby_marker)
                                            : BitmapDescriptorFactory.fromResource(R.drawable.ic_nearby_marker_en))
                                    .alpha(0.5f).zIndex(0.9f));
                            landMarker.setTag(addr);
                        }
                    }
                }).executeOnExecutor(Executors.newSingleThreadExecutor(), nearby.getNextUrl());
            }
        }
    }

    private void getNearbyLandMark(LatLng latLng) {
        // The first result is resolved and becomes the origin. The rest are drawn as faded markers
        // tagged with their NearbyResult, and the camera is fitted to the first of them.
        if (latLng != null) {
            GetNearby getNearby = new GetNearby(app, new OnTaskCompleted<ArrayList<NearbyResult>>() {
                @Override
                public void onTaskCompleted(ArrayList<NearbyResult> nearbyResultArrayList) {
                    if (nearbyResultArrayList != null && nearbyResultArrayList.size() != 0) {
                        if (landMarker != null) {
                            landMarker.remove();
                        }
                        GetAddressFromPlaceIdUrl getAddressFromPlaceIdUrl = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                            @Override
                            public void onTaskCompleted(Address address) {
                                if (address != null) {
                                    showOriginConfirm(address);
                                }
                            }
                        });
                        getAddressFromPlaceIdUrl.executeOnExecutor(Executors.newSingleThreadExecutor(), nearbyResultArrayList.get(0).getNextUrl());
                        nearbyResultArrayList.remove(0);
                        for (NearbyResult result : nearbyResultArrayList) {
                            try {
                                String title = result.getAddress() + ", " + result.getName();
                                landMarker = mapView.addMarker(new MarkerOptions().position(result.getLocation()).title(title)
                                        .icon(app.getLocaleStr().equals("zh_TW") ? BitmapDescriptorFactory.fromResource(R.drawable.ic_nearby_marker)
                                                : BitmapDescriptorFactory.fromResource(R.drawable.ic_nearby_marker_en))
                                        .alpha(0.5f).zIndex(0.9f));
                                landMarker.setTag(result);
                            } catch (Exception e) {
                                CrashUtil.logException(e);
                            }
                        }
                        zoomToFit(nearbyResultArrayList);
                    } else {
                        // nearbyResult為空,原先主動抓取的位置,不顯示
                        getNotCompleteAddr();
                        if (originMarker != null) {
                            originMarker.remove();
                        }
                        if (infoWindowMarker != null) {
                            infoWindowMarker.remove();
                        }
                    }
                }
            });
            getNearby.executeOnExecutor(Executors.newSingleThreadExecutor(), latLng);
        }
    }

    /**
     * 將單個位置定位於當前地圖中間
     */
    private void zoomToFit(Address address) {
        // Acts only if the address lies beyond 65% of the visible radius. The bounds hold the
        // address and its mirror image across the centre, so the camera keeps its centre while
        // zooming out. For example, centre (10, 20) and address (10.01, 20.02) give the mirror
        // (9.99, 19.98).
        double zoomRadius = getMapRadius() * 0.65;
        if (LocationUtil.getDistance(mapView.getCameraPosition().target, address.getLocation()) > zoomRadius) {
            double latDelta = mapView.getCameraPosition().target.latitude;
            double lngDelta = mapView.getCameraPosition().target.longitude;
            double lat2 = latDelta - (address.getLocation().latitude - latDelta);
            double lng2 = lngDelta - (address.getLocation().longitude - lngDelta);
            LatLng center = new LatLng(lat2, lng2);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(address.getLocation());
            builder.include(center);
            int offset = getResources().getDrawable(R.drawable.ic_confirm_origin).getIntrinsicHeight();
            // Any exception from building or applying the bounds, for example before the map is
            // laid out, is ignored and the camera stays put.
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), offset);
                mapView.animateCamera(cu);
            } catch (Exception ignored) {
            }
        }
    }

    private void zoomToFit(ArrayList<NearbyResult> nearbyResultList) {
        // The threshold is 70% of the radius, or 50% when the first landmark is offset more
        // north-south than east-west. isNearbyOriginAddr is set so the animation is not
        // re-geocoded.
        double zoomRadius = getMapRadius() * 0.7;
        if (Math.abs(mapView.getCameraPosition().target.latitude - nearbyResultList.get(0).getLocation().latitude)
                > Math.abs(mapView.getCameraPosition().target.longitude - nearbyResultList.get(0).getLocation().longitude)) {
            zoomRadius = getMapRadius() * 0.5;
        }
        if (LocationUtil.getDistance(mapView.getCameraPosition().target, nearbyResultList.get(0).getLocation()) > zoomRadius) {
            double latDelta = mapView.getCameraPosition().target.latitude;
            double lngDelta = mapView.getCameraPosition().target.longitude;
            double lat2 = latDelta - (nearbyResultList.get(0).getLocation().latitude - latDelta);
            double lng2 = lngDelta - (nearbyResultList.get(0).getLocation().longitude - lngDelta);
            LatLng northeast = new LatLng(lat2, lng2);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(nearbyResultList.get(0).getLocation());
            builder.include(northeast);
            int offset = getResources().getDrawable(R.drawable.ic_confirm_origin).getIntrinsicHeight();
            isNearbyOriginAddr = true;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), offset);
            mapView.animateCamera(cu);
        }
    }

    /**
     * 取得地圖中心到可視範圍右上角的距離
     */
    private int getMapRadius() {
        // Returns the distance in metres from the camera target to the far-right corner of the
        // visible region, or 0 when there is no target.
        LatLng target = mapView.getCameraPosition().target;
        if (target == null) {
            return 0;
        }
        return (int) LocationUtil.getDistance(mapView.getProjection().getVisibleRegion().farRight, target);
    }

    /**
     * 使用者未開啟GPS時提醒要打開GPS設定
     *
     */
    private void showEnableGPSAlert() {
        // Opening settings registers the provider receiver first, as the GPS button does. Choosing
        // understand only closes the dialog.
        JDialog.showDialog(GmapMainActivity.this,
                app.getString(R.string.note),
                app.getString(R.string.map_main_gps_open_msg),
                -1,
                new Object[]{app.getString(R.string.map_main_gps_open),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isChangeGPS = true;
                                isLocationReceiverRegistered = true;
                                registerReceiver(locationStateChangedReceiver, new IntentFilter(
                                        "android.location.PROVIDERS_CHANGED"));
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);

                            }
                        },
                        app.getString(R.string.understand),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                }
        );
    }

    public void requestLocationUpdates() {
        // Asks for high-accuracy fixes every 5000 ms. Any previous callback is removed first so
        // only one stays registered.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000);
        if (locationCallback != null) {
            removeLocationUpdates();
        }
        getLocationCallback();
        // With neither permission granted, the callback is built but never registered.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationClient.requestLocationUpdates(locationRequest,
                locationCallback,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates() {
        // Expects locationClient and locationCallback to have been set by init and
        // getLocationCallback.
        locationClient.removeLocationUpdates(locationCallback);
    }

    private void getLocationCallback() {
        // Works as a one-shot re-centre: the first non-null fix moves the camera and stops further
        // updates.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()));
                        removeLocationUpdates();
                    }
                }
            }
        };
    }

    /**
     * 從常用地址及歷史地址中找出距離目前位置最近的推薦位置
     */
    private LatLng filterRecommendLatLng(LatLng mCurrentLoc) {
        // Candidates are the home, company and favourite addresses plus history, each kept only if
        // it has a location. The nearest one within the configured distance is returned, otherwise
        // null.
        if (mCurrentLoc != null) {
            ArrayList<Address> latlngList = new ArrayList<>();
            FavoriteBean favoriteHome = FavoriteBean.getFavoriteHome(this);
            FavoriteBean favoriteCompany = FavoriteBean.getFavoriteCompany(this);

            if (favoriteHome != null && favoriteHome.getAddress() != null && favoriteHome.getAddress().getLocation() != null) {
                latlngList.add(favoriteHome.getAddress());
            }
            if (favoriteCompany != null && favoriteCompany.getAddress() != null && favoriteCompany.getAddress().getLocation() != null) {
                latlngList.add(favoriteCompany.getAddress());
            }
            ArrayList<FavoriteBean> favoriteList = FavoriteBean.getFavoriteList(this);
            for (FavoriteBean bean : favoriteList) {
                if (bean.getAddress() != null && bean.getAddress().getLocation() != null) {
                    latlngList.add(bean.getAddress());
                }
            }
            ArrayList<Triple<Address, String, String>> triples = History.filterHistoryAddr(this, app);
            for (Triple<Address, String, String> triple : triples) {
                if (triple.getFirst() != null && triple.getFirst().getLocation() != null) {
                    latlngList.add(triple.getFirst());
                }
            }
            LatLng recommendLatLng = null;
            if (latlngList.size() > 0) {
                recommendLatLng = sortLocations(latlngList, mCurrentLoc);
            }
            return recommendLatLng;
        } else {
            return null;
        }
    }

    private LatLng sortLocations(ArrayList<Address> locations, LatLng mCurrentLoc) {
        try {
            // Sorts ascending by distance from the current location. Any exception during sorting
            // is swallowed and the list keeps whatever order it had.
            Collections.sort(locations, (lhs, rhs) -> {
                float[] results = new float[3];
                Location.distanceBetween(mCurrentLoc.latitude, mCurrentLoc.longitude,
                        lhs.getLocation().latitude, lhs.getLocation().longitude, results);
                Float distance1 = results[0];
                Location.distanceBetween(mCurrentLoc.latitude, mCurrentLoc.longitude,
                        rhs.getLocation().latitude, rhs.getLocation().longitude, results);
                Float distance2 = results[0];
                return distance1.compareTo(distance2);
            });
        } catch (Exception e) {

        }
        return filterDistance(locations, mCurrentLoc);
    }

    private LatLng filterDistance(ArrayList<Address> locations, LatLng mCurrentLoc) {
        if (locations.size() > 0) {
            // Only the first, nearest entry is checked. A limit of 0 turns recommendation off.
            // With a 300 m limit, an entry 120 m away is returned and one 350 m away gives null.
            float[] results = new float[3];
            Location.distanceBetween(mCurrentLoc.latitude, mCurrentLoc.longitude,
                    locations.get(0).getLocation().latitude, locations.get(0).getLocation().longitude, results);
            Float distance1 = results[0];
            int metres = app.getDispatchSettings().getHistoryAddrDist();
            if (metres == 0) {
                return null;
            }
            try {
                if (distance1 < metres) {
                    return new LatLng((double) locations.get(0).getLocation().latitude, (double) locations.get(0).getLocation().longitude);
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    private void doOpenCoupon(String id) {
        // The loading dialog is shown only while the activity is alive, and the callback closes
        // it. The result is only parsed, and parse errors are ignored.
        if (!isDestroy()) {
            JDialog.showLoading(this, app.getString(R.string.waiting));
        }
        OpenCoupon task = new OpenCoupon(app, new OnTaskCompletedOld() {
            @Override
            public void onTaskCompleted(String result) {
                try {
                    JDialog.cancelLoading();
                    JSONObject job = new JSONObject(result);
                    if ("1".equals(job.getString("retid"))) {
                    }
                } catch (Exception e) {
                }
            }
        });
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), id);
    }

    private void setBackup() {
        // Fallback used when onStart fails: geocodes the current device location and rebuilds the
        // tabs, and does nothing when no location is available.
        if (LocationUtil.getCurrentLocation(this) != null) {
            LatLng mLoc = new LatLng(LocationUtil.getCurrentLocation(this).getLatitude(),
                    LocationUtil.getCurrentLocation(this).getLongitude());
            doPositionToAddress(mLoc);
            setBusiness(mLoc);
        }
    }

    /**
     * 設定出發地址資訊錨點icon
     */
    private Bitmap getInfoWindowMarker(Address address) {
        // Inflates the info-window layout with the address text and a marker icon, orange for
        // airport pickups, and renders it into a bitmap for a map marker.
        View view = getLayoutInflater().inflate(R.layout.item_infowindow_marker, null, false);
        TextView textAddress = view.findViewById(R.id.text_address);
        ImageView imgMarker = view.findViewById(R.id.img_marker);
        imgMarker.setImageDrawable(address.getPageId() != null && address.getPageId().equals("bookingairportpickup") ?
                getResources().getDrawable(R.drawable.ic_origin_orange_marker) : getResources().getDrawable(R.drawable.ic_origin_marker));
        textAddress.setText(address.getLocaleDisplay().length() > 0 ? address.getLocaleDisplay() : address.getDisplay());
        return createDrawableFromView(view);
    }

    public Bitmap createDrawableFromView(View view) {
        // Measures and lays out the view using the screen size, draws it onto an ARGB_8888 bitmap
        // of its measured size, and returns that bitmap.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) GmapMainActivity.this).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * 叫車案件服務登入
     */
    private void doCallCaseLogin() {
        // The result arrives in callCaseLoginHandler, which saves the credentials and opens the
        // call-case screen only if the login is correct.
        CallCaseLogin callCaseLoginTask = new CallCaseLogin(callCaseLoginHandler);
        CallCaseLogin.Request request = callCaseLoginTask.new Request(callCaseAccount, callCasePassword, callCaseExt);
        callCaseLoginTask.executeOnExecutor(Executors.newSingleThreadExecutor(), request);
    }

    private void setCallCaseLoginInfo() {
        callCaseAccount = callCaseSP.getString("callCaseAccount", "");
        callCasePassword = callCaseSP.getString("callCasePassword", "");
        // The stored extension replaces the field only when it is non-empty, so an earlier value
        // is kept otherwise.
        if (callCaseSP.getString("callCaseExt", "").length() > 0) {
            callCaseExt = callCaseSP.getString("callCaseExt", "");
        }
    }

    private void saveCallCaseLoginInfo() {
        callCaseSP.edit().putString("callCaseAccount", callCaseAccount).apply();
        callCaseSP.edit().putString("callCasePassword", callCasePassword).apply();
        // The extension is saved only when it is non-empty, so a blank value does not erase one
        // stored earlier.
        if (callCaseExt != null && callCaseExt.length() > 0) {
            callCaseSP.edit().putString("callCaseExt", callCaseExt).apply();
        }
    }

    private void toCallCaseLogin(CallCaseLoginState callCaseLogin) {
        // A null state means there is no saved login. The request-11 result reselects the first
        // tab.
        Intent intent = new Intent(GmapMainActivity.this, ActivityCallCaseLogin.class);
        Bundle b = new Bundle();
        b.putSerializable("callCaseLoginState", callCaseLogin);
        intent.putExtras(b);
        startActivityForResult(intent, 11);
    }

    // 4秒後如果地址仍未完成,提醒使用者
    private void setHintMarkerTimer() {
        // Only one hint timer runs at a time. It fires once after 4000 ms and does nothing on
        // tick; if the address is still incomplete, the hint changes and the GPS button appears
        // when no provider is on.
        if (hintMarkerTimer != null) {
            hintMarkerTimer.cancel();
        }
        hintMarkerTimer = new CountDownTimer(4000, 4000) {
            @Override
            public void onFinish() {
                if (!isOrigAddrComplete) {
                    textAddressHint
                            .setText(UiHelper.isAnyProvider(GmapMainActivity.this) ? app
                                    .getString(R.string.map_main_hint_address_countdown) : app
                                    .getString(R.string.map_main_hint_address_countdown_open_gps));
                    btnOpenGps
                            .setVisibility(UiHelper.isAnyProvider(GmapMainActivity.this) ? View.GONE : View.VISIBLE);
                    btnOpenGps.setTextColor(getResources().getColor(app.getString(R.string.appTypeNew).equals("173") ? R.color.text_btn : R.color.Light_Red));
                    layoutHint.setVisibility(View.VISIBLE);
                    hintMarkerTimer = null;
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();
    }

    private void setAdAdapter() {
        // 必須要先快取再使用
        if (app.getAdSettings().getAdHaveCarMap() != null) {
            // 清理未快取成功的影片
            for (int i = 0; i < app.getAdSettings().getAdHaveCarMap().size(); i++) {
                AdvertisementDatas datas = (AdvertisementDatas) app.getAdSettings().getAdHaveCarMap().get(i);
                if (datas.getFormat().equals("video")) {
                    if (!app.getProxy().isCached(datas.getFormat().equals("video") ? datas.getUrl() : datas.getSecondUrl())) {
                        // 加入不可見的影片元件,觸發proxy快取
                        ConstraintLayout rootView = (ConstraintLayout) findViewById(R.id.title_bar);
                        VideoView videoView = new VideoView(this);
                        videoView.setVideoPath(app.getProxy().getProxyUrl(datas.getFormat()
                                .equals("video") ? datas.getUrl() : datas.getSecondUrl()));
                        videoView
                                .setLayoutParams(new ConstraintLayout.LayoutParams(1, 1));
                        videoView.setAlpha(0);
                        rootView.addView(videoView);
                    }

                    if (datas.getFormat().equals("video") && !app.getProxy().isCached(datas.getFormat().equals("video") ? datas.getUrl() : datas.getSecondUrl())) {
                        // 尚未快取完成的影片不使用
                        app.getAdSettings().getAdHaveCarMap().remove(datas);
                        i--;
                    }
                }
            }
        }


        if (app.getAdSettings().getAdHaveCarMap() != null && app.getAdSettings().getAdHaveCarMap().size() > 0) {
            adViewPagerAdapter = new AdViewPagerAdapter(app, this,
                    app.getAdSettings().getAdHaveCarMap()
                    , "have_car"
                    , "map"
                    , "Map");

            viewPager2.setAdapter(adViewPagerAdapter);
            // Existing decorations are removed before adding the indicator, so rebuilding the
            // pager does not stack several indicators.
            while (viewPager2.getItemDecorationCount() > 0) {
                viewPager2.removeItemDecorationAt(0);
            }
            viewPager2.addItemDecoration(new CirclePagerIndicatorDecoration());
            adViewPagerAdapter.setHaveCarOriginalSize(false);

            // Auto-advance is set up only for more than one ad. The old callback is unregistered
            // first so two timers do not drive the pager.
            if (adViewPagerAdapter.getItemCount() > 1) {
                if (onCircularPageChangeCallback != null) {
                    viewPager2.unregisterOnPageChangeCallback(onCircularPageChangeCallback);
                }
                onCircularPageChangeCallback = new OnCircularPageChangeCallback(app, viewPager2, adViewPagerAdapter, "Map", "Show");
                viewPager2.registerOnPageChangeCallback(onCircularPageChangeCallback);
            }
        }
        // Re-registers the one-shot layout listener so the sheet and map are resized for the new
        // ad height.
        layoutMain.getViewTreeObserver().addOnGlobalLayoutListener(layoutMainGlobalFocusChangeListener);
    }

    /**
     * 取得最新優惠券清單
     */
    private void getCouponV6() {
        // Asks for coupons with an empty first field, type "D" and "0". The handler caches any
        // non-null result on the app.
        GetCouponV6 couponTask = new GetCouponV6(app, getCouponV6Handler);
        GetCouponV6.Request getCouponRequest = couponTask.new Request("", "D", "0");
        couponTask.executeOnExecutor(Executors.newSingleThreadExecutor(), getCouponRequest);
    }

    private void getBookingState() {
        GetBookingOrder getBookingOrderTask = new GetBookingOrder(app, new OnTaskCompleted<ArrayList<ArrayList<BookingState>>>() {
            @Override
            public void onTaskCompleted(ArrayList<ArrayList<BookingState>> result) {
                // Both alarm views are hidden first. Only a non-empty first group of bookings
                // shows the alarm with its count and sets isShowBookingAlarm.
                layoutBookingAlarm.setVisibility(View.INVISIBLE);
                layoutBookingAlarmCount.setVisibility(View.INVISIBLE);
                if (result != null && result.size() > 0) {
                    if (result.get(0) != null) {
                        if (result.get(0).size() > 0) {
                            isShowBookingAlarm = true;
                            layoutBookingAlarm.setVisibility(View.VISIBLE);
                            textBookingAlarmCount.setText(String.valueOf(result.get(0).size()));
                        }
                        if (result.get(0).size() > 0) {
                            layoutBookingAlarmCount.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        GetBookingOrder.Request getBookingOrderRequest = getBookingOrderTask.new Request(app.getString(R.string.appTypeNew), app.getPhone());
        getBookingOrderTask.executeOnExecutor(Executors.newSingleThreadExecutor(), getBookingOrderRequest);
    }

    private void toBooking(String type) {
        // Closes the loading dialog from the form tap, then opens booking on the tab whose type
        // matches the tapped form, or the first tab when none matches, under request 9.
        GetBookingSetting getBookingSettingTask = new GetBookingSetting(app, new OnTaskCompleted<ArrayList<BookingSetting>>() {
            @Override
            public void onTaskCompleted(ArrayList<BookingSetting> bookingSettings) {
                JDialog.cancelLoading();
                if (bookingSettings != null) {
                    int defaultPosition = 0;
                    for (int i = 0; i < bookingSettings.size(); i++) {
                        if (type.equals(bookingSettings.get(i).getTypes())) {
                            defaultPosition = i;
                            break;
                        }
                    }
                    Intent bookingIntent = new Intent(GmapMainActivity.this, BookingMainActivity.class);
                    Bundle bookingBundle = new Bundle();
                    bookingBundle.putInt("tabPosition", defaultPosition);
                    bookingBundle.putSerializable("bookingSettings", bookingSettings);
                    bookingBundle.putSerializable("point", dispatchInfo.getPoint());
                    bookingIntent.putExtras(bookingBundle);
                    startActivityForResult(bookingIntent, 9);
                } else {
                    if (app.getMemberProfile().getBookingSettingErrMsg() != null && app.getMemberProfile().getBookingSettingErrMsg().length() > 0) {
                        JDialog.showDialog(GmapMainActivity.this, app.getString(R.string.note), app.getMemberProfile().getBookingSettingErrMsg(), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
        GetBookingSetting.Request getBookingSettingRequest = getBookingSettingTask.new Request(app.getString(R.string.appTypeNew), "Android", app.getPhone());
        getBookingSettingTask.executeOnExecutor(Executors.newSingleThreadExecutor(), getBookingSettingRequest);
    }

    private void showRedeemAction(final String id) {
        // Opens redemption for the QR id and removes the page and id keys from both scheme data
        // and the intent, so a later init does not open it again.
        Fragment redeemFragment = new EBillRedeemFragment();
        Bundle bundle = new Bundle();
        bundle.putString("qrid", id);
        redeemFragment.setArguments(bundle);
        startFragment(redeemFragment, "eBillRedeemFragment", true);

        if (app.getSchemeData() != null) {
            app.getSchemeData().remove("page");
            app.getSchemeData().remove("id");
        }
        getIntent().removeExtra("page");
        getIntent().removeExtra("id");
    }

    /**
     * Push "remind": opens the booking reminder list.
     */
    private void showRemindAction() {
        startFragment(new MenuFragmentBookingRemindList(), "menuFragmentBookingRemindList", true);
        // Removes "Sn" from scheme data and the intent, so the reminder list is not reopened by a
        // later init.
        if (app.getSchemeData() != null) {
            app.getSchemeData().remove("Sn");
        }
        getIntent().removeExtra("Sn");
    }

    /**
     * Push "bookingnocar": a booking found no car. para is the push's parameter JSON.
     */
    private void showBookingNoCarAlert(String para) {
        // Uses the "msg" field of the push parameter JSON. If it is missing or the JSON cannot be
        // parsed, the default no-car text is shown.
        String msg = "";
        try {
            msg = new JSONObject(para).optString("msg");
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        JDialog.showDialog(this, app.getString(R.string.note), msg.length() > 0 ? msg : app.getString(R.string.map_main_booking_no_car),
                -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Removes page and para from both sources, so the alert appears only once.
        if (app.getSchemeData() != null) {
            app.getSchemeData().remove("page");
            app.getSchemeData().remove("para");
        }
        getIntent().removeExtra("page");
        getIntent().removeExtra("para");
    }

    /**
     * 手動檢查更新,顯示更新提醒
     */
    private void getUpdateAlert() {
        // Only a result with at least one button is cached on the app and shown.
        GetUpdateAlert getUpdateAlert = new GetUpdateAlert(app, new OnTaskCompleted<UpdateAlert>() {
            @Override
            public void onTaskCompleted(UpdateAlert result) {
                if (result != null && result.getAlertButtonList() != null && result.getAlertButtonList().size() > 0) {
                    app.setUpdateAlert(result);
                    showUpdateAlert(app.getUpdateAlert());
                }
            }
        });
        getUpdateAlert.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * 手動檢查更新,顯示更新提醒
     */
    private void showUpdateAlert(UpdateAlert updateAlert) {
        // Each server button opens its target URI when one is given. Buttons with an empty target
        // add no action of their own.
        ArrayList<CustomButton> items = new ArrayList<>();
        for (UpdateAlert.AlertButtonList alertButtonList : updateAlert.getAlertButtonList()) {
            items.add(new CustomButton(alertButtonList.getText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (alertButtonList.getTarget() != null && !alertButtonList.getTarget().isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(alertButtonList.getTarget()));
                        startActivity(intent);
                    }
                }
            }));
        }
        Object[] objects = items.toArray();
        JDialog.showUpdateDialog(this, app.getString(R.string.map_main_update_alert_title), updateAlert.getContent(), objects);
    }

    /**
     * 顯示隱私權條款同意提示
     */
    public void showTermAgreeAlert() {
        // Shown only when the profile asks for agreement and the stored isTermAgree flag is false.
        // The app-level flag limits it to once per app session, and agreeing reports the read time
        // in the background.
        if (app.getMemberProfile().isShowAgreeTerm() && !app.getSharedPreferences("PickTeam", 0).getBoolean("isTermAgree", false)) {
            if (!app.isShowTermAgreeAlert()) {
                app.setIsShowTermAgreeAlert(true);
                JDialog.showTermAgreeDialog(GmapMainActivity.this,
                        app.getString(R.string.map_main_term_agree_title),
                        getString(R.string.map_main_term_agree_msg),
                        app.getLoginSettings().getPurpose(),
                        Gravity.BOTTOM,
                        app.getString(R.string.map_main_term_agree),
                        (DialogInterface.OnClickListener) (dialog, id) -> {
                            SetTermReadTime setTermReadTime = new SetTermReadTime(app);
                            setTermReadTime.executeOnExecutor(Executors.newSingleThreadExecutor());
                            dialog.dismiss();
                        }
                );
            }
        }
    }
}
