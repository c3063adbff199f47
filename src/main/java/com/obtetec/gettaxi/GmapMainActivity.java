/*
 * Runs the main map screen where a rider picks a pickup point and starts a taxi dispatch. Camera
 * listeners turn each resting map position into a reverse-geocoding request. Its result, or a
 * nearby-place fallback, becomes the origin inside the shared dispatchInfo, and the same position
 * also rebuilds the service tabs and fetches car markers. Form items, the hint bar, marker taps
 * and launch extras lead to actionToCallCar or to other screens, and onActivityResult folds their
 * answers back into dispatchInfo. Boolean flags plus lockOrigAddr decide which camera events may
 * replace the origin, and under the callcar package name the map is pinned to a stored address
 * with gestures off.
 */
package com.obtetec.gettaxi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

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
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.adapter.FormAdapter;
import com.obtetec.gettaxi.adapter.WorkAdapter;
import com.obtetec.gettaxi.asynctask.CallCaseLogin;
import com.obtetec.gettaxi.asynctask.DoCarList;
import com.obtetec.gettaxi.asynctask.DoLoginMsg;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.asynctask.GetBanner;
import com.obtetec.gettaxi.asynctask.GetBookingSetting;
import com.obtetec.gettaxi.asynctask.GetNearby;
import com.obtetec.gettaxi.asynctask.GetTutorialCallCar;
import com.obtetec.gettaxi.asynctask.LoginAdGet;
import com.obtetec.gettaxi.asynctask.OpenCoupon;
import com.obtetec.gettaxi.asynctask.StopTimeGet;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.bean.Form;
import com.obtetec.gettaxi.bean.GmapMainBean;
import com.obtetec.gettaxi.bean.NearbyResult;
import com.obtetec.gettaxi.booking.BookingMainActivity;
import com.obtetec.gettaxi.callcase.ActivityCallCaseLogin;
import com.obtetec.gettaxi.callcase.data.CallCaseLoginState;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.LoginAd;
import com.obtetec.gettaxi.data.LoginMsg;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.data.Service;
import com.obtetec.gettaxi.data.TutorialGallery;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.discount.ActivityPointPartnerAdd;
import com.obtetec.gettaxi.dispatch.PlaceActivity;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.AdapterLinearLayout;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.obtetec.util.Triple;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GmapMainActivity extends DispatchActivity
        implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    /**
     * Request codes for startActivityForResult. REQUEST_ADDRESS is 0, the same code used when
     * opening the location settings screens, so returning from settings also enters that case;
     * with no result data it changes nothing. REQUEST_BOOKING has no case in onActivityResult.
     */
    private static final int REQUEST_ADDRESS      = 0;
    private static final int REQUEST_DRIVER_MESSAGE = 6;
    private static final int REQUEST_CALL_TAXI    = 7;
    private static final int REQUEST_MAP_POINT    = 8;
    private static final int REQUEST_BOOKING      = 9;
    private static final int REQUEST_CALL_CASE    = 11;

    /**
     * Every moveCamera call uses this zoom; it lies inside the 5 to 20 range set in mapUiSettings.
     */
    private static final float   DEFAULT_ZOOM_LEVEL     = 17f;
    /**
     * Milliseconds before the address hint reappears; it is also the tick interval, so the timer
     * effectively fires only onFinish.
     */
    private static final int     HINT_MARKER_TIMER_COUNT = 7000;

    private SupportMapFragment mapFragment;
    private GoogleMap       mapView;
    private boolean         isEnableGps = false;
    private Marker          centerPinMarker;        // 中心點 pin
    private Marker          infoWindowMarker;       // 上方停留地址 infowindow
    private Marker          originMarker;
    private Marker          landMarker;
    private boolean         isDefaultAddr;          // 是否使用預設位置
    private boolean         isDefaultOrigAddr;      // 是否使用預設地址
    private boolean         isNearbyOrigin;
    /**
     * When false, the next onCameraIdle just resets it and returns. updateAddr(Address) clears it
     * before moving the camera, so the idle caused by that move does not geocode the camera target
     * over the chosen address. The next idle consumes the flag, whatever move causes it.
     */
    private boolean         isUpdateAddr         = true;
    /**
     * These two flags start false. showOriginConfirm sets both true and getNotCompleteAddr sets
     * both false, and setErrorInfoation shows the call button only when both are true.
     */
    private boolean         isOrigAddrOk;
    private boolean         isOrigAddrComplete;
    /**
     * zoomToFit(list) sets this before animating. During that animation onCameraMove skips center
     * tracking, and the following idle only drops a pin and marks the address complete instead of
     * geocoding again.
     */
    private boolean         isNearbyOriginAddr;
    /**
     * Becomes true once the user accepts the enable-GPS dialog; the provider receiver and the
     * update request in onResume act only after that.
     */
    private boolean         isChangeGPS;
    /**
     * True after a real location fix, or at once under the callcar package; onResume retries
     * locating only while it is false.
     */
    private boolean         isGpsReady;

    // Car 圖示
    private BitmapDescriptor CAR_UNAVAILABLE_IMG;   // 不可叫車
    private BitmapDescriptor CAR_AVAILABLE_IMG;     // 可叫車
    private BitmapDescriptor CAR_OUT_OF_SERVICE_IMG; // 暫停服務
    private BitmapDescriptor CAR_UNKNOW_STATE_IMG;  // 未知

    /**
     * Replaced with a fresh builder for each car marker in getCarList.
     */
    private MarkerOptions   carOptions   = new MarkerOptions();
    private ReverseGeocoding getOrigAddr;
    private DoLoginMsg       doLoginMsg;
    private StopTimeGet      getStopTime;
    /**
     * Origin handed in through launch extras. While it is set, retargeting and targetCurrentLatLng
     * move the camera back to it instead of to the device location.
     */
    private Address         lockOrigAddr = null;
    /**
     * Last camera center recorded by onCameraMove; setOriginAddress searches nearby places around
     * it when geocoding gives no usable address.
     */
    private LatLng          position;
    private CountDownTimer  hintMarkerTimer;

    private boolean isShowLowAccuracyDialog;
    private boolean isLocationReceiverRegistered;

    /**
     * Runs for 3000 ms, ticking each second. As soon as LocationUtil reports a current location it
     * cancels itself, so onFinish, and its dialog, only happen if no fix appeared in the whole
     * window.
     */
    private CountDownTimer noGpsRetryTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (LocationUtil.getCurrentLocation(GmapMainActivity.this) != null) noGpsRetryTimer.cancel();
        }

        @Override
        public void onFinish() {
            // The dialog is wrapped in try because the activity may already be finishing when the
            // timer ends; any failure is dropped.
            try {
                JDialog.showDialog(GmapMainActivity.this, getString(R.string.note),
                        getString(R.string.map_main_location_fail), -1, getString(R.string.ok), (DialogInterface.OnClickListener) (dialog, which) -> {
                    // Locale.TAIWAN keeps a dot as the decimal separator, and %.06f prints six
                    // decimals, so a latitude of 25.033 becomes 25.033000 in the geo URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.TAIWAN, "geo:%.06f, %.06f", LocationUtil.getDefaultLatLng().latitude, LocationUtil.getDefaultLatLng().longitude)));
                    // Targets the Google Maps app package; the resolveActivity check skips
                    // startActivity when no installed app handles the intent, which avoids
                    // ActivityNotFoundException.
                    intent.setPackage("com.google.android.apps.maps");
                    if (intent.resolveActivity(getPackageManager()) != null) startActivity(intent);
                    dialog.dismiss();
                });
            } catch (Exception ignored) {}
        }
    };

    /* ── GPS Location callback ── */
    private LocationRequest     locationRequest;
    private FusedLocationProviderClient locationClient;
    private LocationCallback    locationCallback;

    /* ── Main layout ── */
    private ConstraintLayout mapConstraintLayout;
    private LinearLayout     layoutMain;
    private BottomSheetBehavior slideBottomLayout;
    private ImageView        imgCenter, imgHintMarker;
    private Banner           banner;
    private LinearLayout     layoutMapHint, layoutHint;
    private TextView         textAddressHint;

    /* ── Buttons ── */
    private MtaxiButton btnOpenCoupon, btnPersonal, btnPay, btnRetarget, btnCallCar;
    private MtaxiButton btnHelp, fuck2, btnPoint, btnOther, btnMoreWork;

    /* ── Tabs ── */
    private TabLayout tabBusiness;

    /* ── More car ── */
    private HorizontalScrollView viewOtherWork;
    private AdapterLinearLayout  viewOtherWorkMain;
    private WorkAdapter moreTaxiAdapter;

    /* ── Form ── */
    private ClickableRecyclerView recyclerForm;
    private FormAdapter formAdapter;

    /* ── Slider ── */
    private ConstraintLayout viewSlider;

    /* ── Call car / call case info ── */
    private TextView textCallcarName, textCallcarContact;
    private SharedPreferences callCaseSP;
    /**
     * Index of the first tab that setBusiness adds, or -1 when none was added; a tab of type 2
     * reselects it after opening its web page, so the selection returns to the earlier service.
     */
    private int        lastServiceIndex;
    private String     callCaseAccount, callCasePassword, callCaseExt;

    /* ── GPS retarget ── */
    private OnSuccessListener<Location> retargetGetLocationSuccessListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location result) {
            if (result != null) {
                retargetLocation(new LatLng(result.getLatitude(), result.getLongitude()));
            }
        }
    };
    /**
     * On failure the error is logged and the camera goes to the default coordinate instead.
     */
    private OnFailureListener retargetGetLocationFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            CrashUtil.logException(e);
            retargetLocation(LocationUtil.getDefaultLatLng());
        }
    };

    /**
     * Last real device fix, written only when targetCurrentLatLng gets a non-null location;
     * getCarList measures the origin's distance from it to decide how many cars to draw.
     */
    private LatLng mLoc;
    /**
     * Origin of the last car-list request; getCarList skips a new request for the same point at
     * six-decimal precision.
     */
    private LatLng lastPositionDoCarList;

    /* ── Callbacks ── */
    private final OnTaskCompleted<CallCaseLoginState> callCaseLoginHandler =
        state -> { if (state != null && state.isCorrect()) { saveCallCaseLoginInfo(); toCallCaseLogin(state); } };

    /**
     * Copies the three stop times into dispatchInfo; a null response leaves the earlier values in
     * place.
     */
    private OnTaskCompleted<StopTimeGet.Response> getStopTimeHandler =
        stopTime -> {
            if (stopTime != null) {
                dispatchInfo.setNoshowStopTime(stopTime.getNoshowStopTime());
                dispatchInfo.setCancelStopTime(stopTime.getCancelStopTime());
                dispatchInfo.setLatecancelStopTime(stopTime.getLatecancelStopTime());
            }
        };

    /**
     * Sizes the bottom sheet after the first full layout, when view heights are known, then
     * removes itself so later layout passes do not resize it again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutMainGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            setSlideBottomLayoutHeight();
            layoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    /**
     * Registered by showEnableGPSAlert. It flags GPS as enabled only if the user accepted that
     * dialog and the GPS provider is now on; onResume reads the flag and unregisters the receiver.
     */
    private BroadcastReceiver locationStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED") && isChangeGPS && lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                isEnableGps = true;
        }
    };

    // --------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a logged-in session the method returns before setting the layout. The order that
        // follows matters: setListener needs the views from findView, and init fills the adapters
        // those listeners read.
        super.onCreate(savedInstanceState);
        if (!app.isLoginSuccess()) return;
        setContentView(R.layout.activity_gmap_main);
        findView();
        setListener();
        init();
    }

    @Override
    protected void onStart() {
        // If the base onStart throws, setBackup redoes the layout sizing and geocodes the current
        // location so the screen still has an origin.
        try { super.onStart(); }
        catch (Exception e) { setBackup(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBanner();
        // Retries locating only when the map is ready, no fix has been seen yet, and the base
        // class reports a return from background.
        if (mapView != null && !isGpsReady && isFromBackground) gmapFindPosInit();
        // Clears any coupon picked on another screen each time this screen returns.
        app.getMemberProfile().setCoupon(null);
        // Starts a one-shot high-accuracy update after the user has turned GPS on through the
        // settings screen.
        if (isEnableGps && isChangeGPS) requestLocationUpdates();
        // The provider receiver is needed only while the settings screen is open, so it is dropped
        // on return; a failure to unregister is logged.
        if (locationStateChangedReceiver != null && isLocationReceiverRegistered) {
            isLocationReceiverRegistered = false;
            try { unregisterReceiver(locationStateChangedReceiver); }
            catch (Exception e) { CrashUtil.logException(e); }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the timers, location updates and running background tasks, so their callbacks do
        // not touch the views after the screen is hidden.
        noGpsRetryTimer.cancel();
        if (locationCallback != null) removeLocationUpdates();
        if (getOrigAddr != null && getOrigAddr.getStatus() == AsyncTask.Status.RUNNING) getOrigAddr.cancel(true);
        if (doLoginMsg != null && doLoginMsg.getStatus() == AsyncTask.Status.RUNNING) doLoginMsg.cancel(true);
        if (getStopTime != null && getStopTime.getStatus() == AsyncTask.Status.RUNNING) getStopTime.cancel(true);
        if (hintMarkerTimer != null) hintMarkerTimer.cancel();
    }

    @Override
    public void onWorkListChange() { super.onWorkListChange(); setMoreCar(); }

    @Override
    protected void onBackgroundWorkGetState(Work work) { super.onBackgroundWorkGetState(work); moreTaxiAdapter.notifyDataSetChanged(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ADDRESS:
                // The place picker may return driver text, an address note and the full point
                // list. Only a point list moves the map and sets the destination.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.hasExtra("disp_msg"))
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("disp_msg"));
                    if (data.hasExtra("addr_desc"))
                        dispatchInfo.setExtraMessage(data.getStringExtra("addr_desc"));
                    if (data.hasExtra("point")) {
                        dispatchInfo.setPoint((ArrayList<Address>) data.getSerializableExtra("point"));
                        updateAddr(dispatchInfo.getOrigin());
                        setDestinationAddress(dispatchInfo.getDestination());
                    }
                    // Picking an address by hand means the origin is no longer the default one, so
                    // actionToCallCar will not stop at the GPS alert.
                    if (dispatchInfo.getPoint().size() >= 1) { isDefaultAddr = false; actionToCallCar(); }
                }
                break;

            case REQUEST_DRIVER_MESSAGE:
                // Only RESULT_OK with data applies the note and canned messages, then
                // setDriverMessage rebuilds the combined text.
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("ps"))
                        dispatchInfo.setExtraMessage(data.getStringExtra("ps"));
                    if (data.hasExtra("driverCannedMessage"))
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("driverCannedMessage"));
                    setDriverMessage();
                }
                break;

            case REQUEST_CALL_TAXI:
                // When the user backs out of the call-car screen, the origin and destination in
                // dispatchInfo are drawn on the map again.
                if (resultCode == RESULT_CANCELED) {
                    if (dispatchInfo.getOrigin() != null) updateAddr(dispatchInfo.getOrigin());
                    setDestinationAddress(dispatchInfo.getDestination());
                }
                break;

            case REQUEST_MAP_POINT:
                // Extras are applied whatever the result code, but only RESULT_OK with at least
                // one point continues to the call-car screen.
                if (data != null) {
                    if (data.hasExtra("disp_msg"))
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("disp_msg"));
                    if (data.hasExtra("addr_desc"))
                        dispatchInfo.setExtraMessage(data.getStringExtra("addr_desc"));
                    if (data.hasExtra("point")) {
                        dispatchInfo.setPoint((ArrayList<Address>) data.getSerializableExtra("point"));
                        updateAddr(dispatchInfo.getOrigin());
                    }
                    if (resultCode == RESULT_OK && dispatchInfo.getPoint().size() >= 1) actionToCallCar();
                }
                break;

            case REQUEST_CALL_CASE:
                // Returning from the call-case login selects the first tab, so the call-case tab
                // is not left selected.
                if (tabBusiness != null && tabBusiness.getTabCount() > 0) tabBusiness.getTabAt(0).select();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // location permission request
        if (requestCode == 911) {
            // Enables the my-location layer for each granted entry. gmapFindPosInit runs
            // afterwards even if every permission was denied, and then targetCurrentLatLng falls
            // back to the default coordinate.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) setMyLocation();
            }
            gmapFindPosInit();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ── Init helpers ────────────────────────────────────────────────────

    private void findView() {
        btnOpenCoupon    = findViewById(R.id.btn_open_coupon);
        btnPersonal       = findViewById(R.id.btn_personal);
        btnPay            = findViewById(R.id.btn_pay);
        imgCenter         = findViewById(R.id.img_center);
        btnRetarget       = findViewById(R.id.btn_retarget);
        tabBusiness       = findViewById(R.id.tab_business);
        btnCallCar        = findViewById(R.id.btn_call_car);
        slideBottomLayout = BottomSheetBehavior.from(findViewById(R.id.slideLayout));
        viewOtherWorkMain = findViewById(R.id.view_other_work_main);
        viewOtherWork     = findViewById(R.id.view_other_work);
        btnMoreWork       = findViewById(R.id.btn_more_work);
        btnOther          = findViewById(R.id.btn_other);
        banner            = findViewById(R.id.banner);
        mapConstraintLayout = findViewById(R.id.layout_map);
        layoutMain        = findViewById(R.id.layout_main);
        fuck2             = findViewById(R.id.fuck2);
        btnPoint          = findViewById(R.id.btn_point);
        textCallcarName   = findViewById(R.id.text_callcar_name);
        textCallcarContact = findViewById(R.id.text_callcar_contact);
        btnHelp           = findViewById(R.id.btn_help);
        viewSlider        = findViewById(R.id.view_slider);
        layoutMapHint     = findViewById(R.id.layout_map_hint);
        recyclerForm      = findViewById(R.id.recycler_form);
        layoutHint        = findViewById(R.id.layout_hint);
        imgHintMarker     = findViewById(R.id.img_hint_marker);
        textAddressHint   = findViewById(R.id.text_address_hint);
    }

    private void setListener() {
        // The menu page receives isToOpenCoupon=true, so it goes straight to coupon entry.
        btnOpenCoupon.setOnClickListener(v -> { Bundle b = new Bundle(); b.putBoolean("isToOpenCoupon", true); changePage(Page.PAGE_MENU, b, null); });
        btnPay.setOnClickListener(v -> changePage(Page.PAGE_MPAY, null, null));
        btnPersonal.setOnClickListener(v -> changePage(Page.PAGE_MENU, null, null));
        btnOther.setOnClickListener(v -> changePage(Page.PAGE_OTHER, null, null));

        btnRetarget.setOnClickListener(v -> {
            // With no GPS provider the user gets a dialog whose OK opens location settings; the
            // camera is not moved.
            if (!UiHelper.isGPSProvider(GmapMainActivity.this)) {
                JDialog.showDialog(GmapMainActivity.this, getString(R.string.note),
                        getString(R.string.gps_is_not_connected_msg), -1,
                        getString(R.string.cancel), (DialogInterface.OnClickListener) (d, w) -> d.dismiss(),
                        getString(R.string.ok), (DialogInterface.OnClickListener) (d, w) -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0));
                return;
            }
            // Without fine or coarse permission the tap does nothing. Otherwise the last known
            // location goes to the retarget listeners declared above.
            if (ActivityCompat.checkSelfPermission(GmapMainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(GmapMainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            locationClient.getLastLocation()
                    .addOnSuccessListener(retargetGetLocationSuccessListener)
                    .addOnFailureListener(retargetGetLocationFailureListener);
        });

        tabBusiness.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                Service service = (Service) tab.getTag();
                // The service with id fex is the call-case login. Stored non-empty account and
                // password log in directly; otherwise the login screen opens with a null state.
                if (service.getId().equals("fex")) {
                    callCaseSP = getSharedPreferences("CallCase", Context.MODE_PRIVATE);
                    if (callCaseSP.getString("callCaseAccount", "").length() > 0 && callCaseSP.getString("callCasePassword", "").length() > 0) {
                        setCallCaseLoginInfo(); doCallCaseLogin();
                    } else { toCallCaseLogin(null); }
                    return;
                }
                // Type 2 opens the link in the in-app web view and then reselects the first tab
                // from setBusiness; type 4 hands the link to an external app. Other types do
                // nothing beyond the selection.
                switch (service.getType()) {
                    case "2": MWebView.open(GmapMainActivity.this, service.getName(), service.getLink());
                        if (lastServiceIndex >= 0 && lastServiceIndex < tabBusiness.getTabCount()) tabBusiness.getTabAt(lastServiceIndex).select();
                        break;
                    case "4": startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(service.getLink())));
                        break;
                }
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        recyclerForm.setOnItemClickListener((view, position, id) -> {
            // Forms need a ready map, except under the callcar package, and at least one point in
            // dispatchInfo, so a booking always has an origin.
            if (mapView == null && !"com.obtetec.callcar".equals(getPackageName())) return;
            if (dispatchInfo.getPoint().size() < 1) return;
            Form form = (Form) formAdapter.getItem(position);
            // Only booking forms go further: an exact match on the delivery title, or a name
            // containing the airport, general or tour label. Other forms, such as plain taxi, do
            // nothing here.
            if (form.getName().equals(getString(R.string.booking_delivery_title))
                    || form.getName().contains(getString(R.string.map_main_form_booking_airport_seeoff))
                    || form.getName().contains(getString(R.string.map_main_form_booking_general))
                    || form.getName().contains(getString(R.string.map_main_form_booking_tour))) {
                // Guests are sent to the login prompt instead of booking.
                if (app.getMemberProfile().isGuest()) { UiHelper.loginLaterAct(GmapMainActivity.this, false); return; }
                if (!isDestroy()) JDialog.showLoading(GmapMainActivity.this, getString(R.string.wating));
                GetBookingSetting getBookingSetting = new GetBookingSetting(app, new OnTaskCompleted<ArrayList<BookingSetting>>() {
                    @Override public void onTaskCompleted(ArrayList<BookingSetting> result) {
                        JDialog.cancelLoading();
                        if (result != null) {
                            // Picks the booking tab whose types equal the form's url. With no
                            // match the first tab, index 0, is used; a null result only closes the
                            // loading dialog.
                            int position = 0;
                            for (int i = 0; i < result.size(); i++) {
                                if (form.getUrl().equals(result.get(i).getTypes())) { position = i; break; }
                            }
                            Intent intent = new Intent(GmapMainActivity.this, BookingMainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("tabPosition", position);
                            bundle.putSerializable("bookingSettings", result);
                            bundle.putSerializable("point", dispatchInfo.getPoint());
                            intent.putExtras(bundle);
                            startActivityForResult(intent, REQUEST_BOOKING);
                        }
                    }
                });
                // The request carries the app type, the platform string and the member phone. Each
                // call makes a new single-thread executor, so tasks never queue behind one
                // another.
                getBookingSetting.executeOnExecutor(Executors.newSingleThreadExecutor(), getBookingSetting.new Request(getString(R.string.appTypeNew), "Android", app.getPhone()));
            }
        });

        viewOtherWorkMain.setOnItemClickListener((layout, view, position, id) -> {
            // The tapped work becomes the focus. For states 0 and 1 init rebuilds this screen; any
            // other state goes through changeView in the base class.
            app.setFocusWork((Work) layout.getAdapter().getItem(position));
            if (app.getFocusWork().getState() == 0 || app.getFocusWork().getState() == 1)
                init(); else changeView();
        });

        fuck2.setOnClickListener(v -> {
            // Guests get the login prompt instead of the share page.
            if (app.getMemberProfile().isGuest()) { UiHelper.loginLaterAct(GmapMainActivity.this, false); return; }
            changePage(Page.PAGE_SHARE, null, null);
        });

        btnPoint.setOnClickListener(v -> {
            if (app.getMemberProfile().isGuest()) { UiHelper.loginLaterAct(GmapMainActivity.this, false); return; }
            Intent it = new Intent(GmapMainActivity.this, ActivityPointPartnerAdd.class);
            // Opens the point-partner screen with fixed type and pid extras.
            Bundle b = new Bundle(); b.putString("type", "dpurse_buy"); b.putString("pid", "sitimulus");
            it.putExtras(b); startActivity(it);
        });

        btnHelp.setOnClickListener(v -> {
            // The tutorial screen opens only when the fetched gallery list is non-empty; a null or
            // empty list leaves the tap without effect.
            GetTutorialCallCar getTutorialCallCar = new GetTutorialCallCar(app, galleryList -> {
                if (galleryList != null && galleryList.size() > 0) {
                    Intent intent = new Intent(GmapMainActivity.this, ActivityTutorialGallery.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("help_gallery", galleryList);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            getTutorialCallCar.executeOnExecutor(Executors.newSingleThreadExecutor(), getTutorialCallCar.new Request(getString(R.string.appTypeNew)));
        });

        btnCallCar.setOnClickListener(v -> actionToCallCar());

        // Tapping the hint bar opens the place picker on point 0 with the current driver text and
        // note; the answer arrives as REQUEST_ADDRESS.
        layoutHint.setOnClickListener(v -> {
            Intent intent = new Intent(GmapMainActivity.this, PlaceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("point", dispatchInfo.getPoint());
            bundle.putInt("target", 0);
            bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
            bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_ADDRESS);
        });
    }

    private void init() {
        // initFormAdapter runs first because recyclerForm needs its adapter before the map
        // callbacks fire. The maps initializer is needed before the BitmapDescriptorFactory calls
        // in onMapReady.
        initFormAdapter();
        MapsInitializer.initialize(getApplicationContext());
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        btnMoreWork.setVisibility(View.GONE);
        // The points button is hidden for two app type values and shown for every other one.
        btnPoint.setVisibility("123".equals(getString(R.string.appTypeNew)) || "168".equals(getString(R.string.appTypeNew)) ? View.GONE : View.VISIBLE);

        if (app.getLocaleStr().equals("zh-TW")) {
            SpannableString spannableString = new SpannableString(getString(R.string.slide_map_main_call_car));
            // Shrinks the first eight characters of the call button label to 75 percent size. This
            // assumes the localized string has at least eight characters, since setSpan throws
            // past the end.
            spannableString.setSpan(new RelativeSizeSpan(0.75f), 0, 8, 0);
            btnCallCar.setText(spannableString);
        } else {
            imgHintMarker.setImageResource(R.drawable.ic_origin_marker_en);
        }

        // The login message, and the email-confirm prompt before it, are skipped when scheme data
        // carries car_mode or condition, so deep-link launches go straight to the map.
        if (app.getSchemeData() == null || (app.getSchemeData() != null && !app.getSchemeData().containsKey("car_mode") && !app.getSchemeData().containsKey("condition"))) {
            // The email-confirm prompt shows while the mail is unconfirmed and the stored
            // first_register_email_confirm flag is true, or absent, because its default is true.
            if (!app.getMemberProfile().isMailConfirm()
                    && app.getSharedPreferences("PickTeam", 0).getBoolean("first_register_email_confirm", true)) {
                startActivity(new Intent(this, MenuMember.class));
            }
            doLoginMsg();
        }

        // A fresh DispatchInfo on every init, including reruns from the more-car strip, so earlier
        // points and messages are dropped.
        dispatchInfo = new DispatchInfo();
        if (app.getSchemeData() != null) {
            if (app.getSchemeData().containsKey("driver_msg")) {
                // The driver message from scheme data counts if it has no time, or if its time is
                // at most 600000 ms old. For example, one stamped 11 minutes ago is ignored.
                if (!app.getSchemeData().containsKey("time") || (System.currentTimeMillis() - app.getSchemeData().getLong("time", 0)) <= 60 * 1000 * 10) {
                    dispatchInfo.setExtraMessage(app.getSchemeData().getString("driver_msg"));
                }
            }
            if (app.getSchemeData().containsKey("driver_msg_hail")) dispatchInfo.setExtraMessageHail(app.getSchemeData().getString("driver_msg_hail"));
            if (app.getSchemeData().containsKey("autocoupon")) {
                String autocoupon = app.getSchemeData().getString("autocoupon");
                // A non-empty autocoupon code is redeemed right away.
                if (autocoupon != null && autocoupon.length() > 0) doOpenCoupon(autocoupon);
            }
        }

        // Fetches the no-show and cancel stop times that getStopTimeHandler stores in
        // dispatchInfo.
        getStopTime = new StopTimeGet(app, getStopTimeHandler);
        getStopTime.executeOnExecutor(Executors.newSingleThreadExecutor());

        if (app.getMemberProfile() != null && app.getMemberProfile().getAlertText() != null && app.getMemberProfile().getAlertText().length() > 0) {
            showLoginAlert();
        }

        // The fragment is added first; getMapAsync then calls back once the map exists, and every
        // map-dependent step waits in that callback.
        addMapFragment();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Car icons are built here because BitmapDescriptorFactory needs the maps
                        // system initialized; getCarList only draws after mapView is set, so these
                        // are ready by then.
                        CAR_UNAVAILABLE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_unavailable);
                        CAR_AVAILABLE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_available);
                        CAR_OUT_OF_SERVICE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_out_of_service);
                        CAR_UNKNOW_STATE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_unknown);
                        mapView = googleMap;
                        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(GmapMainActivity.this, R.raw.mapstyle));
                        mapUiSettings();
                        // Starts at the default coordinate; targetCurrentLatLng or launch extras
                        // move it later.
                        moveCamera(LocationUtil.getDefaultLatLng());
                        mapView.setOnMarkerClickListener(marker -> {
                            // Tapping a nearby marker whose tag is an Address swaps it with the
                            // current origin. A faded marker goes where the origin was, the tapped
                            // address becomes the origin, and the tapped marker is removed.
                            if (marker.getTag() instanceof Address) {
                                landMarker = mapView.addMarker(new MarkerOptions()
                                        .position(dispatchInfo.getOrigin().getLocation())
                                        .icon(BitmapDescriptorFactory.fromResource(app.getLocaleStr().equals("zh-TW") ? R.drawable.ic_nearby_marker : R.drawable.ic_nearby_marker_en))
                                        .alpha(0.5f)
                                        .zIndex(0.9f));
                                landMarker.setTag(dispatchInfo.getOrigin());
                                showOriginConfirm((Address) marker.getTag());
                                marker.remove();
                            } else if (marker.getTag() instanceof NearbyResult) {
                                // A NearbyResult tag is resolved to a full address first; the swap
                                // happens only when resolving succeeds, but the tapped marker is
                                // removed either way.
                                NearbyResult nearbyResult = (NearbyResult) marker.getTag();
                                GetAddressFromPlaceIdUrl getAddressFromPlaceIdUrl = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                                    @Override public void onTaskCompleted(Address result) {
                                        if (result != null) {
                                            mapView.addMarker(new MarkerOptions()
                                                    .position(dispatchInfo.getOrigin().getLocation())
                                                    .icon(BitmapDescriptorFactory.fromResource(app.getLocaleStr().equals("zh-TW") ? R.drawable.ic_nearby_marker : R.drawable.ic_nearby_marker_en))
                                                    .alpha(0.5f)
                                                    .zIndex(0.9f)).setTag(dispatchInfo.getOrigin());
                                            showOriginConfirm(result);
                                        }
                                        marker.remove();
                                    }
                                });
                                getAddressFromPlaceIdUrl.executeOnExecutor(Executors.newSingleThreadExecutor(), nearbyResult.getNextUrl());
                                // Set before the resolve finishes, so the callback's
                                // showOriginConfirm skips zoomToFit and the camera stays put;
                                // onCameraMove resets it.
                                isNearbyOrigin = true;
                            } else if (marker.getTag() instanceof String) {
                                if (dispatchInfo.getPoint().size() > 0) {
                                    Intent intent = new Intent(GmapMainActivity.this, PlaceActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("point", dispatchInfo.getPoint());
                                    bundle.putInt("target", 0);
                                    bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
                                    bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, REQUEST_ADDRESS);
                                }
                            }
                            // Returning true consumes the tap, so the map neither centers on the
                            // marker nor shows its default info window.
                            return true;
                        });

                        // Sizes the bottom sheet and the map area after the next layout pass.
                        layoutMain.getViewTreeObserver().addOnGlobalLayoutListener(layoutMainGlobalFocusChangeListener);

                        // Under the callcar package the stored address index is clamped to 0 when
                        // out of range. For example, index 3 with two addresses becomes 0. The
                        // origin, camera, memo and tabs then follow that address.
                        if ("com.obtetec.callcar".equals(getPackageName())) {
                            SharedPreferences preferences = getSharedPreferences("PickTeam", MODE_PRIVATE);
                            int addressIndex = preferences.getInt("callcar_address_index", 0);
                            if (addressIndex >= app.getDispatchSettings().getCallCarInfo().getAddress().size() || addressIndex < 0) addressIndex = 0;
                            Address address = app.getDispatchSettings().getCallCarInfo().getAddress(addressIndex);
                            setOriginAddress(address, true);
                            moveCamera(address.getLocation());
                            dispatchInfo.setExtraMessageCallcar(app.getDispatchSettings().getCallCarInfo().getAddrMemo(addressIndex));
                            setBusiness(address.getLocation());
                            setDriverMessage();
                        } else {
                            // Activity extras take precedence; scheme data is used only when the
                            // intent has none.
                            Bundle bundle = getIntent().getExtras();
                            if (bundle == null) bundle = app.getSchemeData();
                            if (bundle != null) {
                                if (bundle.containsKey("auto_next")) {
                                    String autoNext = bundle.getString("auto_next");
                                    Address dest = (Address) bundle.getSerializable("destination_address");
                                    if (dest != null) setDestinationAddress(dest);
                                    switch (autoNext) {
                                        case "auto":
                                            // In auto mode with permission, a known origin goes
                                            // straight to the call-car screen. Otherwise the last
                                            // location is reverse-geocoded into the origin first;
                                            // a null location or a null geocode stops the flow.
                                            if (checkLocationPermission()) {
                                                if (dispatchInfo.getOrigin() != null) {
                                                    actionToCallCar();
                                                } else {
                                                    locationClient = LocationServices.getFusedLocationProviderClient(GmapMainActivity.this);
                                                    locationClient.getLastLocation().addOnSuccessListener(GmapMainActivity.this, location -> {
                                                        if (location != null) {
                                                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                                            ReverseGeocoding reverseGeocoding = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                                                                @Override public void onTaskCompleted(ReverseGeocoding.Response result) {
                                                                    if (result != null) {
                                                                        setOriginAddress(result.getAddress(), result.isFromMtaxiApi());
                                                                        actionToCallCar();
                                                                    }
                                                                }
                                                            }, app.getMapApiSetting().getType());
                                                            reverseGeocoding.executeOnExecutor(Executors.newSingleThreadExecutor(), latLng);
                                                        }
                                                    });
                                                }
                                            } else {
                                                // Without permission only the request is made; auto
                                                // mode does not continue afterwards.
                                                requestLocationPermission();
                                            }
                                            break;
                                        case "1":
                                            Address origin = (Address) bundle.getSerializable("origin_address");
                                            // isDefaultOrigAddr stops targetCurrentLatLng from
                                            // moving the camera away from this supplied origin.
                                            if (origin != null) { updateAddr(origin); isDefaultOrigAddr = true; }
                                            if (origin != null) actionToCallCar();
                                            break;
                                    }
                                } else {
                                    Address origin = (Address) bundle.getSerializable("origin_address");
                                    if (origin != null) { updateAddr(origin); isDefaultOrigAddr = true; }
                                    Address dest = (Address) bundle.getSerializable("destination_address");
                                    if (dest != null) setDestinationAddress(dest);
                                    // Removes the consumed keys from the bundle in hand, after
                                    // origin and destination have been applied.
                                    bundle.remove("origin_address");
                                    bundle.remove("destination_address");
                                    dispatchInfo.getPoint().size();

                                    // The only-keys count only within 600000 ms of the bundle's
                                    // time. A missing time reads as 0, so the elapsed time is huge
                                    // and they are skipped.
                                    if (System.currentTimeMillis() - bundle.getLong("time", 0) <= 60 * 1000 * 10) {
                                        Address originOnly = (Address) bundle.getSerializable("origin_address_only");
                                        if (originOnly != null) {
                                            // Detaching the camera listeners means panning can no
                                            // longer replace this origin; lockOrigAddr also makes
                                            // retargeting return to it.
                                            mapView.setOnCameraMoveStartedListener(null);
                                            mapView.setOnCameraMoveListener(null);
                                            mapView.setOnCameraIdleListener(null);
                                            lockOrigAddr = originOnly;
                                            updateAddr(lockOrigAddr);
                                            actionToCallCar();
                                        }
                                        Address destOnly = (Address) bundle.getSerializable("destination_address_only");
                                        if (destOnly != null) { setDestinationAddress(destOnly); actionToCallCar(); }
                                    }
                                    // With non-empty business and condition strings and a supplied
                                    // origin, the origin is confirmed and the call-car screen
                                    // opens.
                                    if (bundle.getString("business", "").length() > 0 && bundle.getString("condition", "").length() > 0 && origin != null) {
                                        showOriginConfirm(origin);
                                        actionToCallCar();
                                    }
                                }
                            }
                        }
                    }
                });

        // This runs right after getMapAsync, before the map is ready. setOriginAddress with
        // isMtaxiApi true reaches showOriginConfirm, which only stores the origin while mapView is
        // null.
        if ("com.obtetec.callcar".equals(getPackageName())) {
            fuck2.setVisibility(View.GONE);
            btnPay.setVisibility(View.GONE);
            btnOther.setVisibility(View.GONE);
            imgCenter.setVisibility(View.GONE);
            btnRetarget.setVisibility(View.GONE);
            textCallcarName.setVisibility(View.VISIBLE);
            textCallcarContact.setVisibility(View.VISIBLE);
            int addressCount = app.getDispatchSettings().getCallCarInfo().getAddress().size();
            // The fixed address counts as complete and located, so the call button and onResume do
            // not wait for GPS.
            isGpsReady = true; isOrigAddrOk = true; isOrigAddrComplete = true;
            app.getDispatchSettings().setMaxCar(app.getDispatchSettings().getCallCarInfo().getMaxCar());
            textCallcarName.setText(app.getDispatchSettings().getCallCarInfo().getName());
            textCallcarContact.setText(app.getDispatchSettings().getCallCarInfo().getContact());
            SharedPreferences preferences = getSharedPreferences("PickTeam", MODE_PRIVATE);
            int addressIndex = preferences.getInt("callcar_address_index", 0);
            if (addressIndex >= addressCount || addressIndex < 0) addressIndex = 0;
            Address address = app.getDispatchSettings().getCallCarInfo().getAddress(addressIndex);
            setOriginAddress(address, true);
            dispatchInfo.setExtraMessageCallcar(app.getDispatchSettings().getCallCarInfo().getAddrMemo(addressIndex));
            setBusiness(address.getLocation());
        } else {
            // Other builds ask for location permission; the answer arrives in
            // onRequestPermissionsResult.
            requestLocationPermission();
        }
        setDriverMessage();
        setMoreCar();
        setBanner();
    }

    private void initFormAdapter() {
        // Takes the forms of service 0 and replaces name and icon for five known url values; forms
        // with any other url keep what the server sent.
        ArrayList<Form> formList = app.getDispatchSettings().getService(0).getForm();
        for (Form item : formList) {
            switch (item.getUrl()) {
                case "CallTaxi":
                    item.setName(getString(R.string.map_main_form_taxi));
                    item.setDrawable(getResources().getDrawable(R.drawable.ic_form_taxi_focus));
                    break;
                case "General":
                    item.setName(getString(R.string.map_main_form_booking_general));
                    item.setDrawable(getResources().getDrawable(R.drawable.ic_form_booking_general));
                    break;
                case "Tour":
                    item.setName(getString(R.string.map_main_form_booking_tour));
                    item.setDrawable(getResources().getDrawable(R.drawable.ic_form_booking_tour));
                    break;
                case "AirportSeeOff":
                    item.setName(getString(R.string.map_main_form_booking_airport_seeoff));
                    item.setDrawable(getResources().getDrawable(R.drawable.ic_form_booking_airport_seeoff));
                    break;
                case "Delivery":
                    item.setName(getString(R.string.map_main_form_booking_delivery));
                    item.setDrawable(getResources().getDrawable(R.drawable.ic_form_booking_delivery));
                    break;
            }
        }
        formAdapter = new FormAdapter(this, formList);
        recyclerForm.setAdapter(formAdapter);
    }

    private void addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        // replace swaps out any map fragment from an earlier init, so reruns do not stack maps.
        fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

    private void doLoginMsg() {
        // A non-null message shows a dialog with up to three buttons. For each button, link type 1
        // opens an in-app page, where only ShareWithFriend is handled, and type 2 opens the link
        // as a URL. When the matching never flag is set the message id is recorded.
        doLoginMsg = new DoLoginMsg(app, msg -> {
            if (msg != null) {
                try {
                    JDialog.showDialog(GmapMainActivity.this, msg.getMsgTitle(), msg.getMsgContent(), -1,
                            msg.getMsgKeyOne(), (dialog, which) -> {
                                if (msg.getMsgLinkOne().length() > 0) {
                                    switch (msg.getMsgLinkOneType()) {
                                        case 1:
                                            switch (msg.getMsgLinkOne()) {case "ShareWithFriend": changePage(Page.PAGE_SHARE, null, null); break; }
                                            break;
                                        case 2:
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getMsgLinkOne())));
                                            break;
                                    }
                                }
                                if (msg.isKeyOneNever()) doRecordMsg(msg.getMsgId());
                            },
                            msg.getMsgKeyTwo(), (dialog, which) -> {
                        if (msg.getMsgLinkTwo().length() > 0)
                            switch (msg.getMsgLinkTwoType()) { case 1: break; case 2: startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getMsgLinkTwo()))); break; }
                        if (msg.isKeyTwoNever()) doRecordMsg(msg.getMsgId());
                    }, msg.getMsgKeyThree(), (dialog, which) -> {
                        if (msg.getMsgLinkThree().length() > 0)
                            switch (msg.getMsgLinkThreeType()) { case 1: break; case 2: startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getMsgLinkThree()))); break; }
                        if (msg.isKeyThreeNever()) doRecordMsg(msg.getMsgId());
                    });
                } catch (Exception e) { CrashUtil.logException(e); }
            } else {
                // With no login message the login ads are fetched instead, and the ad screen opens
                // only for a non-empty list.
                LoginAdGet getLoginAd = new LoginAdGet(app, loginAdList -> {
                    if (loginAdList != null && loginAdList.size() > 0) {
                        Intent intent = new Intent(GmapMainActivity.this, ActivityLoginAd.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("login_ad", loginAdList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                getLoginAd.executeOnExecutor(Executors.newSingleThreadExecutor());
            }
        });
        doLoginMsg.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void showLoginAlert() {
        // Update now opens the store URL kept in resources; later only closes the dialog.
        JDialog.showDialog(GmapMainActivity.this, app.getMemberProfile().getAlertTitle(),
                app.getMemberProfile().getAlertText(), -1,
                getString(R.string.map_main_update_now), (DialogInterface.OnClickListener) (dialogInterface, i) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.service_googleplay)))),
                getString(R.string.later), (DialogInterface.OnClickListener) (dialogInterface, i) -> dialogInterface.dismiss());
    }

    private void doRecordMsg(String id) {
        // Records the message id in the local PayDB so it can be excluded later; the database is
        // opened and closed around the single insert.
        PayDB db = new PayDB(this); db.open(); db.insertMsgRec(id); db.close();
    }

    private void setSlideBottomLayoutHeight() {
        // Peek height is the sum of the bottom edges of the slider and the banner. The map takes
        // the rest, plus 10. For example 1800 - 120 - 200 - 80 - 600 + 10 = 810.
        int layoutsHeight = viewSlider.getBottom() + banner.getBottom();
        slideBottomLayout.setPeekHeight(layoutsHeight);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapConstraintLayout.getLayoutParams();
        params.height = layoutMain.getHeight() - tabBusiness.getHeight() - recyclerForm.getHeight() - layoutMapHint.getHeight() - layoutsHeight + 10;
        mapConstraintLayout.setLayoutParams(params);
    }

    // ── GMAP Listeners ──────────────────────────────────────────────────

    @Override
    public void onCameraMoveStarted(int i) {
        // While the camera moves, the floating center image is shown, the hint is hidden, and the
        // pin, origin and info-window markers are removed along with the call button.
        imgCenter.setAlpha(1.0f);
        layoutHint.setVisibility(View.GONE);
        removePinMarker();
    }

    @Override
    public void onCameraMove() {
        // Any manual move clears isNearbyOrigin, so a later showOriginConfirm zooms to fit again.
        isNearbyOrigin = false;
        if (isNearbyOriginAddr) return;
        showCenterCoordinate();
    }

    @Override
    public void onCameraIdle() {
        // First consumes the skip flag set by updateAddr(Address), then the nearby-zoom case; only
        // a plain move reaches the geocoding below.
        if (!isUpdateAddr) { isUpdateAddr = true; return; }
        if (isNearbyOriginAddr) { addPinMarker(); isNearbyOriginAddr = false; isOrigAddrComplete = true; return; }
        // Clearing removes every marker, cars and nearby places included, before the new position
        // refetches them.
        mapView.clear();
        // Only longitude is compared. A target with exactly the default longitude counts as still
        // at the default point and only refreshes the tabs, without geocoding.
        if (mapView.getCameraPosition().target.longitude != LocationUtil.getDefaultLatLng().longitude) {
            isDefaultAddr = false;
            textAddressHint.setText(getString(R.string.map_main_hint_address));
            layoutHint.setVisibility(View.VISIBLE);
            updateAddr(mapView.getCameraPosition().target);
        } else {
            textAddressHint.setText(getString(R.string.map_main_hint_address));
            layoutHint.setVisibility(View.VISIBLE);
            setBusiness(LocationUtil.getDefaultLatLng());
        }
        addPinMarker();
    }

    // ── Location / map ──────────────────────────────────────────────────

    private void showCenterCoordinate() {
        if (mapView == null) return;
        // Records the center for setOriginAddress's fallback nearby search.
        position = mapView.getCameraPosition().target;
        imgCenter.setAlpha(1.0f);
    }

    private void updateAddr(LatLng latLng) {
        // Geocodes the point into an origin, rebuilds tabs and fetches cars, all for the same
        // coordinate.
        doPositionToAddress(latLng);
        setBusiness(latLng);
        getCarList(latLng);
    }

    private void updateAddr(Address address) {
        // Ignored under the callcar package or for null. The camera move happens after
        // isUpdateAddr is cleared, so the idle event it triggers skips geocoding.
        if (!"com.obtetec.callcar".equals(getPackageName()) && address != null) {
            isUpdateAddr = false;
            moveCamera(address.getLocation());
            setOriginAddress(address, true);
            setBusiness(address.getLocation());
            getCarList(address.getLocation());
        }
    }

    private boolean samePoint(LatLng a, LatLng b) {
        // Compares coordinates truncated to six decimals after scaling by 1E6. For example
        // 25.0330001 and 25.0330009 both become 25033000 and count as the same point; either null
        // gives false.
        return a != null && b != null && (int)(a.longitude * 1E6) == (int)(b.longitude * 1E6) && (int)(a.latitude * 1E6) == (int)(b.latitude * 1E6);
    }

    private void getCarList(LatLng origin) {
        // Skips when the origin is null, repeats the last requested point, or the map is not
        // ready.
        if (origin == null || samePoint(origin, lastPositionDoCarList) || mapView == null) return;
        DoCarList doCarList = new DoCarList(app, result -> {
            int gpsDistence = (int) LocationUtil.getDistance(mLoc, origin);
            // Draws only the first two cars unless the origin lies within getMapGpsDistance of the
            // last device fix, or the member is a test user. For example 10 cars, 3000 away with a
            // setting of 1000, draws just two.
            for (int i = 0; i < result.size() && (i < 2 || gpsDistence <= app.getDispatchSettings().getMapGpsDistance() || app.getMemberProfile().isTestUser()); i++) {
                GmapMainBean car = result.get(i);
                try {
                    carOptions = new MarkerOptions().position(car.getLatLng());
                    // Each car state code picks one of four icons. A null state makes the switch
                    // throw, which the catch logs before going on to the next car.
                    switch (car.getCarState()) {
                        case "1": case "9": carOptions.icon(CAR_AVAILABLE_IMG); break;
                        case "2": case "8": carOptions.icon(CAR_UNAVAILABLE_IMG); break;
                        case "a": carOptions.icon(CAR_OUT_OF_SERVICE_IMG); break;
                        default: carOptions.icon(CAR_UNKNOW_STATE_IMG); break;
                    }
                    mapView.addMarker(carOptions);
                } catch (Exception e) { CrashUtil.logException(e); }
            }
        });
        // Request string is latitude|longitude|business fleet id|condition fleet id|test flag,
        // with six decimals and Locale.TAIWAN so the decimal separator stays a dot.
        doCarList.executeOnExecutor(Executors.newSingleThreadExecutor(), String.format(Locale.TAIWAN, "%.6f|%.6f|%s|%s|%s", origin.latitude, origin.longitude, app.getDispatchSettings().getBusiness(0).getBfleetId(), app.getDispatchSettings().getBusiness(0).getCondition(0).getFleetId(), app.getMemberProfile().isTestUser() ? "1" : "0"));
        // Recorded as soon as the request is sent, so a second request for the same point is
        // suppressed even while the first is in flight.
        lastPositionDoCarList = origin;
    }

    private void gmapFindPosInit() {
        targetCurrentLatLng();
        // The no-provider alert appears at most once, guarded by the isNetChecked flag kept on the
        // application object.
        if (!UiHelper.isAnyProvider(this) && !app.mTmpPayBean.isNetChecked) {
            app.mTmpPayBean.isNetChecked = true;
            showEnableGPSAlert();
        }
    }

    private void targetCurrentLatLng() {
        // A locked origin wins over any device location.
        if (mapView != null && lockOrigAddr != null) { moveCamera(lockOrigAddr.getLocation()); return; }
        if (checkLocationPermission() && locationClient != null) {
            locationClient.getLastLocation()
                    .addOnSuccessListener(this, location -> {
                        LatLng mLoc;
                        if (location != null) {
                            mLoc = new LatLng(location.getLatitude(), location.getLongitude());
                            // Only a real fix updates the mLoc field and isGpsReady; the default
                            // coordinate stays local.
                            GmapMainActivity.this.mLoc = mLoc;
                            isGpsReady = true;
                        } else {
                            mLoc = LocationUtil.getDefaultLatLng();
                        }
                        if (mapView != null && !isDefaultOrigAddr) {
                            // A saved or history address near the fix, as chosen by
                            // filterRecommendLatLng, is shown instead of the fix, but only once
                            // per app session through isShowRecommend; isDefaultOrigAddr blocks
                            // both moves.
                            if (filterRecommendLatLng(mLoc) != null && !app.isShowRecommend) {
                                moveCamera(filterRecommendLatLng(mLoc));
                            } else { moveCamera(mLoc); }
                            app.isShowRecommend = true;
                        }
                        if (dispatchInfo.getOrigin() != null) {
                            if (LocationUtil.getDistance(mLoc, dispatchInfo.getOrigin().getLocation()) <= 5) {

                            }
                        }
                    })
                    .addOnFailureListener(e -> {
                        // If the location request fails the default coordinate is used, unless a
                        // supplied origin holds the camera.
                        LatLng mLoc = LocationUtil.getDefaultLatLng();
                        if (mapView != null && !isDefaultOrigAddr) moveCamera(mLoc);
                        if (dispatchInfo.getOrigin() != null) {
                            if (LocationUtil.getDistance(mLoc, dispatchInfo.getOrigin().getLocation()) <= 5) {

                            }
                        }
                    });
        } else {
            // Without permission or client the default coordinate is used; this path does not
            // check isDefaultOrigAddr.
            LatLng mLoc = LocationUtil.getDefaultLatLng();
            if (mapView != null) moveCamera(mLoc);
            if (dispatchInfo != null && dispatchInfo.getOrigin() != null) {
                if (LocationUtil.getDistance(mLoc, dispatchInfo.getOrigin().getLocation()) <= 5) {

                }
            }
        }
    }

    private void mapUiSettings() {
        UiSettings s = mapView.getUiSettings();
        // Under the callcar package no camera listeners are attached and panning and zooming are
        // off, so the map stays on the fixed address and never geocodes.
        if ("com.obtetec.callcar".equals(getPackageName())) {
            s.setScrollGesturesEnabled(false); s.setZoomGesturesEnabled(false);
        } else {
            mapView.setOnCameraMoveStartedListener(this);
            mapView.setOnCameraMoveListener(this);
            mapView.setOnCameraIdleListener(this);
            setMyLocation();
            s.setScrollGesturesEnabled(true); s.setZoomGesturesEnabled(true);
        }
        mapView.setMaxZoomPreference(20);
        mapView.setMinZoomPreference(5);
        s.setTiltGesturesEnabled(false);
        s.setRotateGesturesEnabled(false);
        s.setCompassEnabled(false);
        s.setMyLocationButtonEnabled(false);
        s.setZoomControlsEnabled(false);
        s.setMapToolbarEnabled(false);
    }

    private void setMyLocation() {
        if (mapView == null) return;
        // The my-location layer follows the current permission; without this check enabling it
        // would throw a SecurityException.
        if (checkLocationPermission()) mapView.setMyLocationEnabled(true);
        else mapView.setMyLocationEnabled(false);
    }

    private void setBusiness(LatLng latLng) {
        // Tabs are rebuilt only for points more than 5000 from (0,0), so an unset zero coordinate
        // leaves the current tabs untouched.
        if (LocationUtil.getDistance(latLng, new LatLng(0, 0)) > 5000) {
            lastServiceIndex = -1;
            tabBusiness.removeAllTabs();
            for (int i = 0; i < app.getDispatchSettings().getService().size(); i++) {
                Service service = app.getDispatchSettings().getService(i);
                // In English the taxi and fex services get localized names; other locales keep the
                // server names.
                if (app.getLocaleStr().equals("en")) {
                    switch (service.getId()) {
                        case "taxi": service.setName(getString(R.string.map_main_get_car)); break;
                        case "fex": service.setName(getString(R.string.map_main_call_case)); break;
                    }
                }
                // A service is offered when it ignores GPS, or when the point lies inside its
                // range.
                if (!service.isGps() || service.getRange().isInArea(latLng)) {
                    tabBusiness.addTab(tabBusiness.newTab().setText(service.getName()).setTag(service), false);
                    if (lastServiceIndex == -1) lastServiceIndex = tabBusiness.getTabCount() - 1;
                }
            }
            // When nothing matches, a default Service is added so the tab bar is never empty.
            if (tabBusiness.getTabCount() == 0) {
                Service service = new Service();
                tabBusiness.addTab(tabBusiness.newTab().setText(service.getName()).setTag(service), false);
            }
            // Tabs are added unselected, so this select dispatches onTabSelected and the first
            // matching service's action runs as if tapped.
            if (lastServiceIndex >= 0 && lastServiceIndex < tabBusiness.getTabCount())
                tabBusiness.getTabAt(lastServiceIndex).select();
        }
    }

    private void doPositionToAddress(LatLng latLng) {
        // Cancelling the earlier geocode keeps a slow, stale answer from overwriting the origin
        // for the newest camera position.
        if (getOrigAddr != null && getOrigAddr.getStatus() == AsyncTask.Status.RUNNING) getOrigAddr.cancel(true);
        // Restarts the 7000 ms hint countdown for each new lookup.
        setHintMarkerTimer();
        getOrigAddr = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
            @Override public void onTaskCompleted(ReverseGeocoding.Response result) {
                // Nearby markers are drawn before the origin is set; a null response changes
                // nothing.
                if (result != null) { getNearby(result.getNearbyResult()); setOriginAddress(result.getAddress(), result.isFromMtaxiApi()); }
            }
        }, app.getMapApiSetting().getType());
        getOrigAddr.executeOnExecutor(Executors.newSingleThreadExecutor(), latLng);
    }

    private void doDestPositionToAddress(LatLng latLng) {
        new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
            @Override public void onTaskCompleted(ReverseGeocoding.Response result) {
                // A result with no location clears the destination.
                if (result.getAddress().getLocation() != null) setDestinationAddress(result.getAddress()); else setDestinationAddress(null);
            }
        }, app.getMapApiSetting().getType()).executeOnExecutor(Executors.newSingleThreadExecutor(), latLng);
    }

    private void retargetLocation(LatLng latLng) {
        // A locked origin always wins over the requested point.
        if (lockOrigAddr != null) { moveCamera(lockOrigAddr.getLocation()); return; }
        moveCamera(latLng);
        if (mapView != null && mapView.getCameraPosition() != null) {
            // If the camera ended within 5 of the requested point the origin marker stays;
            // otherwise it is hidden.
            double meters = LocationUtil.getDistance(latLng, mapView.getCameraPosition().target);
            if (meters >= 0 && meters < 5) return;
        }
        if (originMarker != null) originMarker.setVisible(false);
    }

    private void setOriginAddress(Address address, boolean isMtaxiApi) {
        // Falls back to a nearby-place search around the last camera center when there is no
        // address or location, or when an outside geocoder returned no street number.
        if (address == null || address.getLocation() == null || (!isMtaxiApi && address.getNumber().length() <= 0)) {
            getNearbyLandMark(position);
        } else if (isMtaxiApi) {
            showOriginConfirm(address);
        } else {
            // An outside result counts only within 300 of the camera center; farther away, a
            // nearby search runs around the returned location.
            if (LocationUtil.getDistance(mapView.getCameraPosition().target, address.getLocation()) <= 300)
                showOriginConfirm(address); else getNearbyLandMark(address.getLocation());
        }
        // Runs before any nearby search finishes, so the call button reflects the flags as they
        // stand now.
        setErrorInfoation();
    }

    private void setDestinationAddress(Address address) {
        // Under the callcar package the destination is never set here.
        if ("com.obtetec.callcar".equals(getPackageName())) return;
        if (address != null) dispatchInfo.setDestination(address); else dispatchInfo.setDestination(null);
    }

    private void removePinMarker() {
        if (centerPinMarker != null) centerPinMarker.remove();
        if (originMarker != null) originMarker.remove();
        if (infoWindowMarker != null) infoWindowMarker.remove();
        btnCallCar.setVisibility(View.GONE);
    }

    private void addPinMarker() {
        // At rest the floating center image is hidden and a pin marker is placed at the camera
        // target instead.
        imgCenter.setAlpha(0);
        centerPinMarker = mapView.addMarker(new MarkerOptions().position(mapView.getCameraPosition().target).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_black)));
    }

    private void showOriginConfirm(Address address) {
        // Before the map is ready the origin is only stored; no markers, flags or zoom change.
        if (mapView == null) { dispatchInfo.setOrigin(address); return; }
        if (originMarker != null) originMarker.remove();
        if (infoWindowMarker != null) infoWindowMarker.remove();
        layoutHint.setVisibility(View.GONE);

        if (mapView != null && address.getLocation() != null) {
            if (infoWindowMarker != null) infoWindowMarker.remove();
            // The info-window marker uses the origin's latitude but the camera's longitude, so it
            // stays horizontally centered on screen above the origin.
            infoWindowMarker = mapView.addMarker(new MarkerOptions().position(new LatLng(address.getLocation().latitude, mapView.getCameraPosition().target.longitude))
                            .icon(BitmapDescriptorFactory.fromBitmap(getInfoWindowMarker(address.getDisplay())))
                            .snippet(address.getDisplay()));
            infoWindowMarker.setTag(address.getDisplay());
            // zIndex 1.0 keeps the origin marker above the faded nearby markers at 0.9.
            originMarker = mapView.addMarker(new MarkerOptions().position(address.getLocation())
                    .icon(BitmapDescriptorFactory.fromResource(app.getLocaleStr().equals("zh-TW") ? R.drawable.ic_origin_marker : R.drawable.ic_origin_marker_en))
                    .zIndex(1.0f)
                    .snippet(address.getDisplay()));
        }
        dispatchInfo.setOrigin(address);
        isOrigAddrOk = true; isOrigAddrComplete = true;
        // Skipped when the origin came from a tapped nearby marker, so that choice does not move
        // the camera.
        if (!isNearbyOrigin && address.getLocation() != null) zoomToFit(address);
    }

    private void setErrorInfoation() {
        String sTmp = "";
        // The text is assembled from the two flags, but only its emptiness matters: an empty
        // string, both flags true, shows the call button.
        if (!isOrigAddrOk) sTmp += getString(R.string.map_main_address_fail);
        if (!isOrigAddrComplete) sTmp += ("".equals(sTmp) ? "" : "\n") + getString(R.string.map_main_address_not_complete);
        btnCallCar.setVisibility("".equals(sTmp) ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the origin and both flags and hides the call button until a new address arrives.
     */
    private void getNotCompleteAddr() { dispatchInfo.setOrigin(null); isOrigAddrOk = false; isOrigAddrComplete = false; btnCallCar.setVisibility(View.GONE); }

    private void actionToCallCar() {
        // Needs at least one point and an origin with non-empty address text; otherwise nothing
        // happens.
        if (dispatchInfo.getPoint().size() == 0 || dispatchInfo.getOrigin() == null || dispatchInfo.getOrigin().getAddress().length() == 0) return;
        // While the default address is in use the user is asked to enable GPS instead of
        // proceeding.
        if (isDefaultAddr) { showEnableGPSAlert(); return; }
        Intent intent = new Intent(this, CallCarActivity.class);
        Bundle bundle = new Bundle();
        Bundle bundle2 = getIntent().getExtras();
        // The launch extras are copied first, so the dispatchInfo put afterwards replaces any
        // extra of the same name.
        if (bundle2 != null) bundle.putAll(bundle2);
        bundle.putSerializable("dispatchInfo", dispatchInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CALL_TAXI);
    }

    private void setMoreCar() {
        ArrayList<Work> works = new ArrayList<>();
        if (app.getWorkList() != null) {
            works = new ArrayList<>(app.getWorkList().values());
            // The focused work is left out of the strip.
            works.remove(app.getFocusWork());
            if ("com.obtetec.callcar".equals(getPackageName())) {
                // Under the callcar package, when the call-car info says on-car entries expire,
                // works in state 5 or 6 are dropped from the app map through the iterator, which
                // avoids a ConcurrentModificationException, as well as from this list and by work
                // id.
                if (app.getDispatchSettings().getCallCarInfo() != null && app.getDispatchSettings().getCallCarInfo().isOnCarExpire()) {
                    Iterator<Map.Entry<String, Work>> iterator = app.getWorkList().entrySet().iterator();
                    Work tmpWork;
                    while (iterator.hasNext()) {
                        Map.Entry<String, Work> next = iterator.next();
                        tmpWork = next.getValue();
                        switch (tmpWork.getState()) {
                            case 5: case 6:
                                iterator.remove();
                                works.remove(tmpWork);
                                removeWorkByWorkId(tmpWork.getWorkId());
                                break;
                        }
                    }
                }
            }
        }
        // The override resizes the strip after every data change, including calls from
        // onBackgroundWorkGetState.
        moreTaxiAdapter = new WorkAdapter(this, works) {
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                setMoreCarWidth();
            }
        };
        viewOtherWorkMain.setAdapter(moreTaxiAdapter);
    }

    private void setMoreCarWidth() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewOtherWork.getLayoutParams();
        // Sets the scroll view's width to the measured width of its inner layout; before layout
        // that width is 0.
        params.width = viewOtherWorkMain.getWidth();
        viewOtherWork.setLayoutParams(params);
    }

    private void destAddrToGPS(String keyword) {
        Geocoding geocoding = new Geocoding(app, new OnTaskCompleted<Address>() {
            @Override public void onTaskCompleted(Address result) {
                // A keyword that cannot be geocoded leaves the destination unchanged.
                if (result != null) setDestinationAddress(result);
            }
        }, app.getMapApiSetting().getType());
        geocoding.executeOnExecutor(Executors.newSingleThreadExecutor(), keyword);
    }

    private void moveCamera(LatLng pos) {
        if (mapView != null) {
            // Does nothing before the map is ready or for a null point.
            if (pos != null) mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, DEFAULT_ZOOM_LEVEL));
        }
    }

    private void showGpsLowAccuracyDialog() {
        // Shown at most once per activity instance.
        if (isShowLowAccuracyDialog) return;
        JDialog.showDialog(GmapMainActivity.this, getString(R.string.note),
                getString(R.string.map_main_gps_low_accuracy_msg), -1,
                getString(R.string.gps_low_accuracy_move_map),
                (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss(),
                getString(R.string.map_main_gps_low_accuracy_open_wifi),
                (DialogInterface.OnClickListener) (dialog, which) -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        isShowLowAccuracyDialog = true;
    }

    private void setBanner() {
        // When the banner list has not been loaded it is fetched first and the banner is drawn
        // once the task completes.
        if (app.getAdSettings().getBannerList() == null) {
            GetBanner getBanner = new GetBanner(app, result -> UiHelper.setBanner(GmapMainActivity.this, banner));
            getBanner.executeOnExecutor(Executors.newSingleThreadExecutor());
        } else {
            UiHelper.setBanner(this, banner);
        }
    }

    private void setDriverMessage() {
        // Joins driver canned text, the note, the hail message and, under the callcar package, the
        // address memo, separated by full-width commas.
        StringBuilder sb = new StringBuilder();
        if (dispatchInfo.getDriverText() != null && dispatchInfo.getDriverText().size() > 0)
            sb.append(UiHelper.Map2Str(dispatchInfo.getDriverText()));
        if (dispatchInfo.getExtraMessage() != null && dispatchInfo.getExtraMessage().length() > 0) {
            if (sb.length() > 0) sb.append("，");
            sb.append(dispatchInfo.getExtraMessage());
        }
        long hailTime = app.getSharedPreferences("PickTeam", 0).getLong("scheme_hail_time", 0);
        // The hail message counts only within 600000 ms of the stored scheme_hail_time; a missing
        // time reads as 0, which drops it.
        if (dispatchInfo.getExtraMessageHail() != null && dispatchInfo.getExtraMessageHail().length() > 0 && (System.currentTimeMillis() - hailTime) <= 60 * 1000 * 10) {
            if (sb.length() > 0) sb.append("，");
            sb.append(dispatchInfo.getExtraMessageHail());
        }
        if ("com.obtetec.callcar".equals(getPackageName())) {
            if (sb.length() > 0) sb.append("，");
            sb.append(dispatchInfo.getExtraMessageCallcar());
        }
    }

    private void getNearby(ArrayList<NearbyResult> results) {
        if (results != null) {
            // Each result is resolved separately. landMarker ends up holding only the last marker
            // added; earlier ones stay on the map until mapView.clear.
            if (landMarker != null) landMarker.remove();
            for (int i = 0; i < results.size(); i++) {
                GetAddressFromPlaceIdUrl getAddressFromPlaceIdUrl = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                    @Override public void onTaskCompleted(Address result) {
                        if (result != null) {
                            landMarker = mapView.addMarker(new MarkerOptions()
                                    .position(result.getLocation())
                                    .title(result.getDisplay())
                                    .icon(BitmapDescriptorFactory.fromResource(app.getLocaleStr().equals("zh-TW") ? R.drawable.ic_nearby_marker : R.drawable.ic_nearby_marker_en))
                                    .alpha(0.5f)
                                    .zIndex(0.9f));
                            landMarker.setTag(result);
                        }
                    }
                });
                getAddressFromPlaceIdUrl.executeOnExecutor(Executors.newSingleThreadExecutor(), results.get(i).getNextUrl());
            }
        }
    }

    private void getNearbyLandMark(LatLng latLng) {
        if (latLng == null) return;
        GetNearby getNearby = new GetNearby(app, new OnTaskCompleted<ArrayList<NearbyResult>>() {
            @Override public void onTaskCompleted(ArrayList<NearbyResult> result) {
                // No nearby place means the origin is incomplete: origin, flags and both origin
                // markers are cleared.
                if (result == null || result.size() == 0) {
                    getNotCompleteAddr();
                    if (originMarker != null) originMarker.remove();
                    if (infoWindowMarker != null) infoWindowMarker.remove();
                    return;
                }
                if (landMarker != null) landMarker.remove();
                // The first, nearest, result is resolved and becomes the origin; the camera zooms
                // to it before it is removed from the list, because zoomToFit reads element 0.
                GetAddressFromPlaceIdUrl getAddressFromPlaceIdUrl = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                    @Override public void onTaskCompleted(Address result) { if (result != null) showOriginConfirm(result); }
                });
                getAddressFromPlaceIdUrl.executeOnExecutor(Executors.newSingleThreadExecutor(), result.get(0).getNextUrl());
                zoomToFit(result);
                result.remove(0);
                for (NearbyResult item : result) {
                    try {
                        // The remaining places become faded, tappable markers titled with address
                        // and name, tagged with their NearbyResult for the marker click handler.
                        String title = item.getAddress() + ", " + item.getName();
                        landMarker = mapView.addMarker(new MarkerOptions()
                                .position(item.getLocation())
                                .title(title)
                                .icon(app.getLocaleStr().equals("zh-TW") ? BitmapDescriptorFactory.fromResource(R.drawable.ic_nearby_marker) : BitmapDescriptorFactory.fromResource(R.drawable.ic_nearby_marker_en))
                                .alpha(0.5f)
                                .zIndex(0.9f));
                        landMarker.setTag(item);
                    } catch (Exception e) { CrashUtil.logException(e); }
                }
            }
        });
        getNearby.executeOnExecutor(Executors.newSingleThreadExecutor(), latLng);
    }

    private void zoomToFit(Address originAddress) {
        int mapRadius = getMapRadius();
        // Acts only when the origin is farther than 65 percent of the center-to-corner distance;
        // with a radius of 1000 that threshold is 650.
        if (LocationUtil.getDistance(mapView.getCameraPosition().target, originAddress.getLocation()) > mapRadius * 0.65) {
            // Mirrors the origin through the camera center. For a center at (25.00, 121.50) and an
            // origin at (25.01, 121.52) the mirror is (24.99, 121.48), so bounds holding both keep
            // the center and zoom out just enough.
            double lat = mapView.getCameraPosition().target.latitude - (originAddress.getLocation().latitude - mapView.getCameraPosition().target.latitude);
            double lon = mapView.getCameraPosition().target.longitude - (originAddress.getLocation().longitude - mapView.getCameraPosition().target.longitude);
            LatLng newLatLng = new LatLng(lat, lon);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(originAddress.getLocation());
            builder.include(newLatLng);
            // Padding equals the confirm icon's height so the origin marker is not cut at the
            // edge. newLatLngBounds throws before the map is laid out, which the catch absorbs.
            int padding = getResources().getDrawable(R.drawable.ic_confirm_origin).getIntrinsicHeight();
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                mapView.animateCamera(cu);
            } catch (Exception ignored) {}
        }
    }

    private void zoomToFit(ArrayList<NearbyResult> result) {
        int mapRadius = getMapRadius();
        // The threshold is 70 percent of the radius, or 50 percent when the offset is more
        // north-south than east-west, since the view reaches less far in that direction on a
        // portrait screen.
        double radiusFactor = mapRadius * 0.7;
        if (Math.abs(mapView.getCameraPosition().target.latitude - result.get(0).getLocation().latitude)
                > Math.abs(mapView.getCameraPosition().target.longitude - result.get(0).getLocation().longitude)) {
            radiusFactor = mapRadius * 0.5;
        }
        if (LocationUtil.getDistance(mapView.getCameraPosition().target, result.get(0).getLocation()) > radiusFactor) {
            double lat = mapView.getCameraPosition().target.latitude - (result.get(0).getLocation().latitude - mapView.getCameraPosition().target.latitude);
            double lon = mapView.getCameraPosition().target.longitude - (result.get(0).getLocation().longitude - mapView.getCameraPosition().target.longitude);
            LatLng newLatLng = new LatLng(lat, lon);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(result.get(0).getLocation());
            builder.include(newLatLng);
            int padding = getResources().getDrawable(R.drawable.ic_confirm_origin).getIntrinsicHeight();
            // Set before the animation so the camera events it causes do not geocode again;
            // onCameraIdle clears it.
            isNearbyOriginAddr = true;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            mapView.animateCamera(cu);
        }
    }

    private int getMapRadius() {
        LatLng center = mapView.getCameraPosition().target;
        if (center == null) return 0;
        // Distance from the camera center to the visible region's far-right corner; a null center
        // gives 0.
        return (int) LocationUtil.getDistance(mapView.getProjection().getVisibleRegion().farRight, center);
    }

    private void showEnableGPSAlert() {
        JDialog.showDialog(GmapMainActivity.this, getString(R.string.note), getString(R.string.map_main_gps_open_msg), -1,
                getString(R.string.cancel), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss(),
                getString(R.string.ok), (DialogInterface.OnClickListener) (dialog, which) -> {
                    // Accepting marks the GPS change as requested and registers the provider
                    // receiver once, before opening settings; onResume unregisters it on return.
                    GmapMainActivity.this.isChangeGPS = true;
                    if (!isLocationReceiverRegistered) {
                        GmapMainActivity.this.registerReceiver(locationStateChangedReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
                        isLocationReceiverRegistered = true;
                    }
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                });
    }

    private void requestLocationUpdates() {
        locationRequest = LocationRequest.create();
        // High accuracy every 5000 ms. An earlier callback is removed before a new one is made, so
        // at most one stays registered.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(5000);
        if (locationCallback != null) removeLocationUpdates();
        getLocationCallback();
        // Without fine or coarse permission the request is not made; the callback is still
        // created.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        // Callbacks run on the main thread, where moveCamera must be called.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    private void removeLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback);
    }

    private void getLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override public void onLocationResult(final LocationResult locationResult) {
                if (locationResult == null) return;
                // The first non-null location moves the camera and removes the updates, so this
                // acts as a single-shot fix.
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()));
                        removeLocationUpdates();
                    }
                }
            }
        };
    }

    private LatLng filterRecommendLatLng(LatLng mLoc) {
        LatLng result = null;
        if (mLoc != null) {
            ArrayList<Address> tmpAddressList = new ArrayList<>();
            FavoriteBean fHome = FavoriteBean.getFavoriteHome(this);
            FavoriteBean fCompany = FavoriteBean.getFavoriteCompany(this);
            // Candidates are home, company, each favorite and each history address that has a
            // location.
            if (fHome != null && fHome.getAddress() != null && fHome.getAddress().getLocation() != null) tmpAddressList.add(fHome.getAddress());
            if (fCompany != null && fCompany.getAddress() != null && fCompany.getAddress().getLocation() != null) tmpAddressList.add(fCompany.getAddress());
            for (FavoriteBean fList : FavoriteBean.getFavoriteList(this)) if (fList.getAddress() != null && fList.getAddress().getLocation() != null) tmpAddressList.add(fList.getAddress());
            for (Triple item : History.filterHistoryAddr(this)) if (item.getFirst() != null && ((Address) item.getFirst()).getLocation() != null) tmpAddressList.add((Address) item.getFirst());
            if (tmpAddressList.size() > 0) result = sortLocations(tmpAddressList, mLoc);
        }
        return result;
    }

    private LatLng sortLocations(ArrayList<Address> tmpAddressList, LatLng mLoc) {
        // Sorts ascending by Location.distanceBetween metres from the fix. If sorting throws, the
        // list stays in its original order and its first entry is used.
        try { Collections.sort(tmpAddressList, (address1, address2) -> { float[] d1 = new float[3]; Location.distanceBetween(mLoc.latitude, mLoc.longitude, address1.getLocation().latitude, address1.getLocation().longitude, d1); float[] d2 = new float[3]; Location.distanceBetween(mLoc.latitude, mLoc.longitude, address2.getLocation().latitude, address2.getLocation().longitude, d2); return Float.valueOf(d1[0]).compareTo(d2[0]); }); } catch (Exception ignored) {}
        return filterDistance(tmpAddressList, mLoc);
    }

    private LatLng filterDistance(ArrayList<Address> tmpAddressList, LatLng mLoc) {
        if (tmpAddressList.size() > 0) {
            float[] distance = new float[3];
            Location.distanceBetween(mLoc.latitude, mLoc.longitude, tmpAddressList.get(0).getLocation().latitude, tmpAddressList.get(0).getLocation().longitude, distance);
            Float fDistance = distance[0];
            int setDistance = app.getDispatchSettings().getHistoryAddrDist();
            // Returns the nearest address only when it is closer than getHistoryAddrDist metres.
            // For example 150 against a setting of 200 qualifies; a setting of 0 turns the feature
            // off.
            if (setDistance != 0 && fDistance < setDistance) return new LatLng(tmpAddressList.get(0).getLocation().latitude, tmpAddressList.get(0).getLocation().longitude);
        }
        return null;
    }

    private void doOpenCoupon(String coupon) {
        if (!isDestroy()) JDialog.showLoading(this, getString(R.string.wating));
        OpenCoupon openCoupon = new OpenCoupon(app, new OnTaskCompletedOld() {
            @Override public void onTaskCompleted(String result) {
                // Closes the loading dialog; a response that fails to parse as JSON is dropped.
                try { JDialog.cancelLoading(); if ("1".equals(new JSONObject(result).getString("retid"))) { } } catch (Exception ignored) {}
            }
        });
        openCoupon.executeOnExecutor(Executors.newSingleThreadExecutor(), coupon);
    }

    private void setBackup() {
        // Fallback for a failed onStart: sizes the layout, then geocodes the current location and
        // rebuilds the tabs when a location exists.
        layoutMain.getViewTreeObserver().addOnGlobalLayoutListener(layoutMainGlobalFocusChangeListener);
        if (LocationUtil.getCurrentLocation(this) != null) {
            LatLng latLng;
            latLng = new LatLng(LocationUtil.getCurrentLocation(this).getLatitude(), LocationUtil.getCurrentLocation(this).getLongitude());
            doPositionToAddress(latLng); setBusiness(latLng);
        }
    }

    private Bitmap getInfoWindowMarker(String address) {
        View marker = getLayoutInflater().inflate(R.layout.item_infowindow_marker, null, false);
        TextView numTxt = marker.findViewById(R.id.text_address);
        // Addresses over 15 characters get a fixed width of 70 percent of the screen so the text
        // wraps. For example 1080 pixels gives 756.
        if (address.length() > 15) {
            ViewGroup.LayoutParams params = numTxt.getLayoutParams();
            params.width = (int) (getScreenWidth() * 0.7);
        }
        numTxt.setText(address);
        return createDrawableFromView(marker);
    }

    public int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public Bitmap createDrawableFromView(View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Raw pixel counts passed as measure specs carry the UNSPECIFIED mode, so the view takes
        // its content size, and that size sets the bitmap.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    private void doCallCaseLogin() {
        // Sends the account, password and extension loaded by setCallCaseLoginInfo; the answer
        // goes to callCaseLoginHandler.
        CallCaseLogin callCaseLogin = new CallCaseLogin(callCaseLoginHandler);
        callCaseLogin.executeOnExecutor(Executors.newSingleThreadExecutor(),
                callCaseLogin.new Request(callCaseAccount, callCasePassword, callCaseExt));
    }

    private void setCallCaseLoginInfo() {
        callCaseAccount  = callCaseSP.getString("callCaseAccount", "");
        callCasePassword = callCaseSP.getString("callCasePassword", "");
        // The extension is overwritten only by a non-empty stored value; otherwise the value
        // already in the field stays.
        if (callCaseSP.getString("callCaseExt", "").length() > 0) callCaseExt = callCaseSP.getString("callCaseExt", "");
    }

    private void saveCallCaseLoginInfo() {
        // Writes back the credentials that just logged in; an empty extension is not stored.
        callCaseSP.edit().putString("callCaseAccount", callCaseAccount).apply();
        callCaseSP.edit().putString("callCasePassword", callCasePassword).apply();
        if (callCaseExt != null && callCaseExt.length() > 0) callCaseSP.edit().putString("callCaseExt", callCaseExt).apply();
    }

    private void toCallCaseLogin(CallCaseLoginState loginState) {
        Intent intent = new Intent(this, ActivityCallCaseLogin.class);
        Bundle bundle = new Bundle();
        // A null state is passed when no stored credentials exist; the result returns as
        // REQUEST_CALL_CASE.
        bundle.putSerializable("callCaseLoginState", loginState);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CALL_CASE);
    }

    private void setHintMarkerTimer() {
        // Cancelling first keeps only one countdown running per lookup.
        if (hintMarkerTimer != null) hintMarkerTimer.cancel();
        hintMarkerTimer = new CountDownTimer(HINT_MARKER_TIMER_COUNT, HINT_MARKER_TIMER_COUNT) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // After 7000 ms without a complete origin the countdown hint is shown; a completed
                // address leaves the hint as it is.
                if (!isOrigAddrComplete) {
                    textAddressHint.setText(getString(R.string.map_main_hint_address_countdown));
                    layoutHint.setVisibility(View.VISIBLE);
                    hintMarkerTimer = null;
                }
            }
        };
        hintMarkerTimer.start();
    }
    
}
