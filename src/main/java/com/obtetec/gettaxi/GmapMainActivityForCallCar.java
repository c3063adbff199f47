/*
 * Runs the call-car pickup screen for a fleet: it loads the fleet's preset pickup addresses, puts
 * the chosen one into the shared dispatchInfo as the origin, and from there starts the call-car,
 * booking, driver-message and place-editing screens. When the fleet allows address changes, a
 * Google map is added. Camera idle events then drive reverse geocoding, nearby-place markers, car
 * markers and a rebuild of the service tabs. The isUpdateAddr flag separates programmatic camera
 * moves from user drags, so a move made by the code is not geocoded again. onCreate must run
 * findView, setListener and init in that order. init builds the origin address before the
 * map-ready callback reads it.
 */
package com.obtetec.gettaxi;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.adapter.CallcarAddressAdapter;
import com.obtetec.gettaxi.adapter.FormAdapter;
import com.obtetec.gettaxi.adapter.WorkRecyclerAdapter;
import com.obtetec.gettaxi.asynctask.CallCaseLogin;
import com.obtetec.gettaxi.asynctask.DoDispatch;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.asynctask.GetBookingSetting;
import com.obtetec.gettaxi.asynctask.GetCarList;
import com.obtetec.gettaxi.asynctask.GetNearby;
import com.obtetec.gettaxi.asynctask.GetUpdateAlert;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.asynctask.StopMissionGet;
import com.obtetec.gettaxi.asynctask.StopTimeGet;
import com.obtetec.gettaxi.bean.Form;
import com.obtetec.gettaxi.bean.GmapMainBean;
import com.obtetec.gettaxi.bean.NearbyResult;
import com.obtetec.gettaxi.bean.UpdateAlert;
import com.obtetec.gettaxi.booking.BookingMainActivity;
import com.obtetec.gettaxi.dispatch.MsgsActivity;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.callcase.ActivityCallCaseLogin;
import com.obtetec.gettaxi.callcase.data.CallCaseLoginState;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.CallCarInfo;
import com.obtetec.gettaxi.data.CustomButton;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.data.Service;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.obtetec.util.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Screen built on DispatchActivity, whose inherited app, dispatchInfo, work polling and page
 * helpers it uses throughout. Results from the screens it starts come back under request codes 0,
 * 6, 7, 9 and 11. Only code 6 is handled here beyond the super call.
 */
public class GmapMainActivityForCallCar extends DispatchActivity {
    /**
     * Stays null until the getMapAsync callback runs, and stays null for good when the fleet
     * forbids address changes, because setupMap then returns early. For that reason every map
     * helper checks it first.
     */
    private GoogleMap mapView;
    private ConstraintLayout layoutMap;
    private TextView btnDrvMsg;
    private TextView textOrigAddr;
    private FormAdapter formAdapter;
    private GetBookingSetting getBookingSetting;
    private GetCarList getCarList;
    private TabLayout tabService;
    private ClickableRecyclerView listForm;
    private ClickableRecyclerView listWork;
    private MtaxiButton btnMenu;
    private MtaxiButton btnUpdate;
    private TextView textCallCarName;
    private TextView textCallCarContact;
    private MtaxiButton btnCallCar;
    /**
     * Index of the first tab added in the latest tab rebuild, or -1 while a rebuild has not added
     * one. The web-link tab type uses it to jump back to that tab.
     */
    private int lastServiceIndex;
    private ReverseGeocoding getOrigAddr;
    private GetNearby getNearby;
    // 呼叫車
    private LatLng lastPositionDoCarList;
    /**
     * Starts at (0, 0), so the first setService call rebuilds the tabs for any origin more than 5
     * km from that point.
     */
    private LatLng lastPositionDoService = new LatLng(0, 0);

    private MtaxiButton btnRetarget;
    private StopMissionGet getStopMission;
    private StopTimeGet getStopTime;
    private CallCaseLogin callCaseLogin;
    private WorkRecyclerAdapter moreTaxiAdapter;

    /**
     * True means the next camera movement should be geocoded into a new origin. moveCamera(...,
     * false) and zoomToFit clear it, and onCameraIdle sets it back after skipping exactly one
     * geocode.
     */
    private boolean isUpdateAddr = true;

    /**
     * Created in the map-ready callback just before mapView is assigned, so getCarList, which
     * returns while mapView is null, never reads them unset.
     */
    private BitmapDescriptor CAR_UNAVAILABLE_IMG, CAR_AVAILABLE_IMG, CAR_OUT_OF_SERVICE_IMG, CAR_UNKNOW_STATE_IMG;
    /**
     * One-shot 7-second timer: if reverse geocoding has not answered by then, the address line
     * shows a hint instead of staying blank. positionToAddressCountDown restarts it, a non-null
     * geocoding response cancels it, and so does onStop.
     */
    private final CountDownTimer positionToAddressTimer = new CountDownTimer(7000, 7000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Reached only when no geocoding response arrived within 7 s; a later response still
            // overwrites this text.
            textOrigAddr.setText(app.getString(R.string.map_main_hint_address_countdown));
        }
    };
    /**
     * Holds nearby-place markers and also former origins re-added as nearby markers after a swap.
     * zoomToFit measures these, and removeNearbyMarker empties the list when a new address lookup
     * starts.
     */
    private final ArrayList<Marker> nearbyMarkers = new ArrayList<>();
    /**
     * Markers for the latest car list; removeCarMarker clears them before each new request, so
     * cars from different camera positions are never mixed.
     */
    private final ArrayList<Marker> carMarkers = new ArrayList<>();
    private FusedLocationProviderClient locationClient;
    /**
     * Latest device fix from locationCallback, updated every ~5 s while registered. It is null
     * until the first fix and is the reference point for the car distance check.
     */
    private LatLng myLocation;
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Ignores an empty delivery and keeps the previous fix.
            if (locationResult == null) {
                return;
            }
            Location location = locationResult.getLastLocation();
            // Only the newest location of the batch is kept; earlier ones in the same result are
            // dropped.
            myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }
    };
    /**
     * The single origin marker. addOriginAddrMarker replaces it, and camera moves that will be
     * geocoded remove it.
     */
    private Marker originMarker;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 6 is the driver-message screen started from btnDrvMsg; no other code gets
        // handling in this switch.
        switch (requestCode) {
            case 6:    // 司機訊息
                if (resultCode == RESULT_OK) {
                    // Each extra is copied only when present, so a missing key leaves the current
                    // value in dispatchInfo untouched.
                    if (data.hasExtra("ps")) {
                        dispatchInfo.setExtraMessage(data.getStringExtra("ps"));
                    }
                    if (data.hasExtra("driverCannedMessage")) {
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("driverCannedMessage"));
                    }
                    // Rebuilds the label so the new message or canned texts show immediately.
                    setDriverMessage();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 911 stands for the location permission request. The loop stops at the
        // shorter of the two arrays, and any denied entry returns at once, skipping both
        // setMyLocation and the super call.
        if (requestCode == 911) {
            for (int i = 0; i < permissions.length; i++) {
                if (i >= grantResults.length) break;
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // Reached only when every reported permission was granted, so the blue my-location dot
            // can be turned on.
            setMyLocation();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ========== Activity Life Cycle ========== //
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a successful login no layout is set and none of the view, listener or map setup
        // runs.
        if (!app.isLoginSuccess()) {
            return;
        }

        // Views must be found before setListener and init, because both touch them.
        setContentView(R.layout.activity_gmap_main_for_callcar);
        findView();
        setListener();
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returns early until the map exists; the map-ready callback registers again if the
        // activity is already started by then.
        registerLocationUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the work grid each time the screen returns, because works may have changed
        // while another screen was on top.
        setWorkList();

        // On resume only an alert with exactly one button is shown again; getUpdateAlert shows
        // alerts with any non-zero number of buttons when they first arrive.
        if (app.getUpdateAlert() != null && app.getUpdateAlert().getAlertButtonList() != null
                && app.getUpdateAlert().getAlertButtonList().size() == 1) {
            showUpdateAlert(app.getUpdateAlert());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // 取消 task
        if (getStopMission != null && getStopMission.getStatus() == AsyncTask.Status.RUNNING) {
            // Each task still running is cancelled with interrupt, so its completion callback does
            // not touch views while the screen is stopped.
            getStopMission.cancel(true);
        }
        if (getStopTime != null && getStopTime.getStatus() == AsyncTask.Status.RUNNING) {
            getStopTime.cancel(true);
        }

        if (getCarList != null && getCarList.getStatus() == AsyncTask.Status.RUNNING) {
            getCarList.cancel(true);
        }

        if (getOrigAddr != null && getOrigAddr.getStatus() == AsyncTask.Status.RUNNING) {
            getOrigAddr.cancel(true);
        }

        if (getNearby != null && getNearby.getStatus() == AsyncTask.Status.RUNNING) {
            getNearby.cancel(true);
        }

        if (callCaseLogin != null && callCaseLogin.getStatus() == AsyncTask.Status.RUNNING) {
            callCaseLogin.cancel(true);
        }

        if (getBookingSetting != null && getBookingSetting.getStatus() == AsyncTask.Status.RUNNING) {
            getBookingSetting.cancel(true);
        }


        // 取消反查地址的倒數計時器
        positionToAddressTimer.cancel();

        // 暫停取得目前位置
        unregisterLocationUpdate();
    }

    @Override
    public void onGetState(Work work) {
        super.onGetState(work);

        // The base class has already updated the work; this only redraws the grid that shows it.
        moreTaxiAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetailUpdate(GetWorkIdDetail.Response work) {
        super.onDetailUpdate(work);

        // Same redraw as onGetState, triggered by a fresh work detail.
        moreTaxiAdapter.notifyDataSetChanged();
    }

    @Override
    public void onWorkListChange() {
        super.onWorkListChange();
        // The list of works itself changed, so the adapter gets a new snapshot, not just a redraw.
        setWorkList();
    }

    // ========== private methods ========== //
    private void findView() {
        tabService = findViewById(R.id.tab_business);
        listForm = findViewById(R.id.recycler_form);
        btnMenu = findViewById(R.id.btn_personal);
        btnUpdate = findViewById(R.id.btn_help);
        textCallCarName = findViewById(R.id.text_callcar_name);
        textCallCarContact = findViewById(R.id.text_callcar_contact);

        layoutMap = findViewById(R.id.layout_map);
        btnRetarget = findViewById(R.id.btn_retarget);
        listWork = findViewById(R.id.list_work);

        textOrigAddr = findViewById(R.id.text_origin_address);
        btnDrvMsg = findViewById(R.id.text_driver_msg);
        btnCallCar = findViewById(R.id.btn_call_car);
    }

    private void setListener() {
        // btnUpdate opens the update/help screen; btnMenu switches to the menu page with no extra
        // data.
        btnUpdate.setOnClickListener(v -> startActivity(new Intent(this, MenuUpdateActivity.class)));
        btnMenu.setOnClickListener(v -> changePage(Page.PAGE_MENU, null, null));

        // Reacts only to selection; reselecting the current tab does nothing. setService calls
        // select() on its first tab after every rebuild, so this listener also fires on the code's
        // own tab rebuilds.
        tabService.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final Service business = (Service) tab.getTag();
                // The "fex" service never goes through the type switch. With stored credentials it
                // logs in first; without them it opens the login screen with a null state.
                if (business.getId().equals("fex")) {
                    SharedPreferences pref = getSharedPreferences("CallCase", MODE_PRIVATE);
                    String callCaseAccount = pref.getString("callCaseAccount", "");
                    String callCasePassword = pref.getString("callCasePassword", "");
                    // Unlike account and password, a missing extension is passed on as null rather
                    // than an empty string.
                    String callCaseExt = pref.getString("callCaseExt", null);
                    if (callCaseAccount.length() > 0 && callCasePassword.length() > 0) {
                        if (callCaseLogin != null && callCaseLogin.getStatus() == AsyncTask.Status.RUNNING) {
                            callCaseLogin.cancel(true);
                        }
                        // Whatever the login result, it goes to toCallCaseLogin, so the login
                        // screen opens either way, carrying the state.
                        callCaseLogin = new CallCaseLogin(loginState -> toCallCaseLogin(loginState));
                        callCaseLogin.executeOnExecutor(Executors.newSingleThreadExecutor(),
                                callCaseLogin.new Request(callCaseAccount, callCasePassword, callCaseExt));
                    } else {
                        toCallCaseLogin(null);
                    }
                    return;
                }

                // Type "2" opens an in-app web page and then reselects the remembered first tab,
                // so the web tab does not stay selected. Type "4" hands the link to an external
                // viewer. Any other type does nothing here.
                switch (business.getType()) {
                    case "2":
                        MWebView.open(GmapMainActivityForCallCar.this, business.getName(), business.getLink());
                        if (lastServiceIndex >= 0 && lastServiceIndex < tabService.getTabCount()) {
                            tabService.getTabAt(lastServiceIndex).select();
                        }
                        break;
                    case "4":
                        Intent intent_service_ext = new Intent(Intent.ACTION_VIEW, Uri.parse(business.getLink()));
                        startActivity(intent_service_ext);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        listForm.setOnItemClickListener((view, position, viewType) -> {
            // Without a map, clicks are ignored unless this is a call-car build.
            if (mapView == null && !TaxiApp.isCallCar()) {
                return;
            }

            // 起點未填好時不繼續下個動作
            if (dispatchInfo.getPoint().size() < 1) {
                return;
            }

            // Only booking-type forms continue, matched by the display names that setupForm
            // assigned. The plain taxi form falls through and does nothing on click.
            Form item = formAdapter.getItem(position);
            if (item.getName().equals(app.getString(R.string.booking_delivery_title)) ||
                    item.getName().contains(app.getString(R.string.map_main_form_booking_airport_seeoff)) ||
                    item.getName().contains(app.getString(R.string.map_main_form_booking_general)) ||
                    item.getName().contains(app.getString(R.string.map_main_form_booking_tour))) {

                // editor登入是 guset 的話，導回到已註冊的流程
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(this, false);
                    return;
                }

                // The loading dialog is shown only while the activity is alive; the callback
                // closes it in both outcomes.
                if (!isDestroy()) {
                    JDialog.showLoading(this, app.getString(R.string.waiting));
                }
                // A still-running settings request is cancelled so that only the latest click
                // opens the booking screen.
                if (getBookingSetting != null && getBookingSetting.getStatus() == AsyncTask.Status.RUNNING) {
                    getBookingSetting.cancel(true);
                }
                // Picks the booking tab whose types string equals the form's url, defaulting to 0.
                // For example, settings with types [General, Tour] and a form url "Tour" give
                // tabPosition 1.
                getBookingSetting = new GetBookingSetting(app, list -> {
                    if (list != null) {
                        int position_tab = 0;
                        for (int i = 0; i < list.size(); i++) {
                            if (item.getUrl().equals(((BookingSetting) list.get(i)).getTypes())) {
                                position_tab = i;
                                break;
                            }
                        }

                        Intent intent = new Intent(this, BookingMainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("tabPosition", position_tab);
                        bundle.putSerializable("bookingSettings", list);
                        // The current pickup points travel with the booking request, so the
                        // booking screen starts from the same origin.
                        bundle.putSerializable("point", dispatchInfo.getPoint());
                        intent.putExtras(bundle);
                        // Started under request code 9; onActivityResult here does not handle that
                        // code beyond super.
                        startActivityForResult(intent, 9);
                    } else {
                        // 用api來暫存訊息，所以這裡要在比較
                        if (app.getMemberProfile().getBookingSettingErrMsg() != null &&
                                app.getMemberProfile().getBookingSettingErrMsg().length() > 0) {
                            // 取預約設定失敗，顯示錯誤訊息視窗
                            JDialog.showDialog(this, app.getString(R.string.note),
                                    app.getMemberProfile().getBookingSettingErrMsg(), -1,
                                    app.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                        }
                    }
                    JDialog.cancelLoading();
                });

                // Each request runs on its own new single-thread executor, so requests are not
                // queued behind other tasks.
                getBookingSetting.executeOnExecutor(Executors.newSingleThreadExecutor(),
                        getBookingSetting.new Request(app.getString(R.string.appTypeNew),
                                "Android", app.getPhone()));
            }
        });

        // A work in state 1 is re-dispatched from its saved dispatch info. Any other state becomes
        // the focused work, and the view switches to it.
        listWork.setOnItemClickListener((view, position, viewType) -> {
            final Work item = moreTaxiAdapter.getItem(position);
            // 等待呼叫
            if (item.getState() == 1) {
                DispatchInfo dispatchInfo = item.getDispatchInfo();
                // A waiting work without dispatch info cannot be re-sent, so the click is ignored.
                if (dispatchInfo == null) {
                    return;
                }
                // Whatever the dispatch result, the callback moves the work to a new focused work,
                // drops the old entry, restarts polling and rebuilds the grid.
                new DoDispatch(app, result -> {
                    // 搬派遣資訊到 dispatchInfo(手動重送)
                    app.setFocusWork(new Work(dispatchInfo));

                    // 刪除預備呼叫清單
                    removeWorkByWorkId(item.getWorkId());
                    // 重新輪詢
                    startPollingAllWorkState();

                    setWorkList();
                }, 1).executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo);
                return;
            }

            // changeView is inherited and presumably shows the page for the focused work.
            app.setFocusWork(item);
            changeView();
        });

        btnRetarget.setOnClickListener(v -> {
            // Without a GPS provider the user is offered the system location settings (request
            // code 0), and nothing is relocated.
            if (!UiHelper.isGPSProvider(this)) {
                JDialog.showDialog(GmapMainActivityForCallCar.this, app.getString(R.string.note),
                        app.getString(R.string.gps_is_not_connected_msg), -1,
                        app.getString(R.string.cancel),
                        (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss(),
                        app.getString(R.string.ok),
                        (DialogInterface.OnClickListener) (dialog, which) -> startActivityForResult(
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                );
                return;
            }

            // 檢查是否取得權限
            int coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (coarse != PackageManager.PERMISSION_GRANTED && fine != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
                return;
            }

            // 重定位(抓網路或GPS)
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location == null) {
                            return;
                        }

                        // The one-argument moveCamera leaves isUpdateAddr true, so the following
                        // idle geocodes the device position into a new origin.
                        moveCamera(new LatLng(location.getLatitude(), location.getLongitude()));
                    })
                    .addOnFailureListener(e -> {
                        Triple<Address, String, String> defaultAddr = getDefaultAddr();
                        // The preset is applied directly through the triple overload, so no
                        // geocoding follows this camera move.
                        moveCamera(defaultAddr.getFirst().getLocation(), false);
                        updateAddr(defaultAddr.getFirst(), defaultAddr.getSecond(), defaultAddr.getThird());
                    });
        });

        btnDrvMsg.setOnClickListener(v -> {
            // The screen gets the current free text and canned texts; edits come back through
            // request code 6.
            final Intent intent = new Intent(this, MsgsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ps", dispatchInfo.getExtraMessage());
            bundle.putSerializable("driverCannedMessage", dispatchInfo.getDriverText());
            intent.putExtras(bundle);
            startActivityForResult(intent, 6);
        });

        btnCallCar.setOnClickListener(v -> {
            // Shares toCallCar with init's "call_more" path; nothing happens until a pickup point
            // exists.
            toCallCar();
        });
    }

    private void init() {
        // 清空數據
        dispatchInfo = new DispatchInfo();
        app.isCallMoreCarVerify = true;

        // Forms and the work grid must have adapters before setupCallCarInfo, because updateAddr
        // runs inside it.
        setupForm();
        setupWorkList();

        // Reads scheme data into the fresh dispatchInfo before setupCallCarInfo builds the
        // driver-message label from it.
        setupSchemeData();

        setupStopMission();
        setupStopTime();

        setupLoginAlert();
        // Sets the origin address in dispatchInfo. setupMap's ready callback later reads that
        // origin to center the map and place its marker.
        setupCallCarInfo();

        // 建立地圖
        setupMap();

        getUpdateAlert();

        // 轉派來的
        if (getIntent().getBooleanExtra("call_more", false)) {
            toCallCar();
        } else if (getIntent().getBooleanExtra("search_fail", false)) {
            toCallCar(true);
            getIntent().removeExtra("search_fail");
        }
    }

    /**
     * Rebuilds the service tabs only when the position is more than 5000 m from where they were
     * last built. For example, after a build at point A, an origin 3 km away keeps the tabs and
     * one 6 km away rebuilds them.
     */
    private void setService(LatLng currentPosition) {
        double lastServiceDouble = LocationUtil.getDistance(currentPosition, lastPositionDoService);

        if (lastServiceDouble > 5000) {        // 距離超過5km重抓
            // The build position is stored before any tab is added, so even a rebuild cut short by
            // the early return below counts as done for this spot.
            lastPositionDoService = currentPosition;
            lastServiceIndex = -1;

            tabService.removeAllTabs();
            for (int i = 0; i < app.getDispatchSettings().getService().size(); i++) {
                Service businesses = app.getDispatchSettings().getService(i);
                // Outside Chinese locales, the "fex" and "taxi" services get localized names from
                // resources, written back into the shared Service objects.
                if (!app.getLocaleStr().contains("zh")) {
                    switch (businesses.getId()) {
                        case "fex":
                            businesses.setName(app.getString(R.string.map_main_call_case));
                            break;
                        case "taxi":
                            businesses.setName(app.getString(R.string.map_main_get_car));
                            break;
                    }
                }

                // 指定車隊的 App 遇到 fex 時不再建立後續的服務
                if (businesses.getId().equals("fex") && "示例車隊".equals(app.getString(R.string.app_name))) {
                    return;
                }
                // GPS-bound services appear only when the position lies inside their range.
                if (businesses.isGps() && !businesses.getRange().isInArea(currentPosition)) {
                    continue;
                }

                tabService.addTab(tabService.newTab().setText(businesses.getName()).setTag(businesses), false);
                // This records the tab index of the first service added.
                if (lastServiceIndex == -1) {
                    lastServiceIndex = tabService.getTabCount() - 1;
                }
            }

            // 至少要有一個business
            if (tabService.getTabCount() == 0) {
                Service businesses = new Service();
                tabService.addTab(tabService.newTab().setText(businesses.getName()).setTag(businesses), false);
            }

            // selection cannot be negative or greater than count (0) ???
            if (lastServiceIndex >= 0 && lastServiceIndex < tabService.getTabCount()) {
                tabService.getTabAt(lastServiceIndex).select();
            }
        }
    }

    private void setupForm() {
        // Only the first service's forms are shown. Urls not listed below keep their original name
        // and drawable.
        ArrayList<Form> dataList = app.getDispatchSettings().getService(0).getForm();
        for (Form form : dataList) {
            switch (form.getUrl()) {
                case "CallTaxi":
                    form.setName(app.getString(R.string.map_main_form_taxi));
                    form.setDrawable(ContextCompat.getDrawable(this, R.drawable.ic_form_taxi_focus));
                    break;
                case "AirportSeeOff":
                    form.setName(app.getString(R.string.map_main_form_booking_airport_seeoff));
                    form.setDrawable(ContextCompat.getDrawable(this, R.drawable.ic_form_booking_airport_seeoff));
                    break;
                case "Tour":
                    form.setName(app.getString(R.string.map_main_form_booking_tour));
                    form.setDrawable(ContextCompat.getDrawable(this, R.drawable.ic_form_booking_tour));
                    break;
                case "Delivery":
                    form.setName(app.getString(R.string.map_main_form_booking_delivery));
                    form.setDrawable(ContextCompat.getDrawable(this, R.drawable.ic_form_booking_delivery));
                    break;
                case "General":
                    form.setName(app.getString(R.string.map_main_form_booking_general));
                    form.setDrawable(ContextCompat.getDrawable(this, R.drawable.ic_form_booking_general));
                    break;
            }
        }

        // The adapter shares dataList with the dispatch settings, so the names and drawables set
        // above belong to those shared Form objects.
        formAdapter = new FormAdapter(this, dataList);
        listForm.setAdapter(formAdapter);
    }

    private void setupWorkList() {
        // Three columns. The second constructor argument is passed through unchanged; its meaning
        // lies in the adapter.
        moreTaxiAdapter = new WorkRecyclerAdapter(this, false);
        listWork.setLayoutManager(new GridLayoutManager(this, 3));
        listWork.setAdapter(moreTaxiAdapter);
    }

    /**
     * Builds the grid from a snapshot of the app's work map. An empty list is shown when that map
     * is null.
     */
    private void setWorkList() {
        ArrayList<Work> list = new ArrayList<>();
        if (app.getWorkList() != null) {
            // 依照後台設定決定是否移除逾時工單
            if (app.getDispatchSettings().getCallCarInfo() != null &&
                    app.getDispatchSettings().getCallCarInfo().isOnCarExpire()) {
                // 逾時工單不顯示
                Iterator<Map.Entry<String, Work>> iterator = app.getWorkList().entrySet().iterator();
                while (iterator.hasNext()) {
                    Work work = iterator.next().getValue();
                    int state = work.getState();
                    if (state == 5 || state == 6) {
                        iterator.remove();
                        removeWorkByWorkId(work.getWorkId());
                    }
                }
            }
            // A copy of the values, so later changes to the app map do not change the adapter's
            // list until the next call.
            list = new ArrayList<>(app.getWorkList().values());
        }
        moreTaxiAdapter.setList(list);
    }

    private void setupSchemeData() {
        // 判斷有沒有掃描data
        BaseBundle data = app.getSchemeData();
        if (data != null) {
            // 設定司機的訊息
            if (data.containsKey("driver_msg") &&
                    (!data.containsKey("time") || System.currentTimeMillis() - data.getLong("time", 0) <= 10 * 60 * 1000)) {
                dispatchInfo.setExtraMessage(data.getString("driver_msg"));
            }
            // The hail message is stored with no age check here. setDriverMessage shows it only
            // within 10 minutes of the saved scheme_hail_time.
            if (data.containsKey("driver_msg_hail")) {
                dispatchInfo.setExtraMessageHail(data.getString("driver_msg_hail"));
            }
        }
    }

    private void setupStopMission() {
        // Fire-and-forget: a null result leaves dispatchInfo's stop missions as they were.
        getStopMission = new StopMissionGet(app, stopMissions -> {
            if (stopMissions != null) {
                dispatchInfo.setStopMissions(stopMissions);
            }
        });
        getStopMission.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void setupStopTime() {
        // Copies the three stop times (no-show, cancel, late cancel) only when the fetch returned
        // a value.
        getStopTime = new StopTimeGet(app, stopTime -> {
            if (stopTime != null) {
                dispatchInfo.setNoshowStopTime(stopTime.getNoshowStopTime());
                dispatchInfo.setCancelStopTime(stopTime.getCancelStopTime());
                dispatchInfo.setLatecancelStopTime(stopTime.getLatecancelStopTime());
            }
        });
        getStopTime.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void setupLoginAlert() {
        // Any non-empty alert text on the member profile shows the alert once at screen creation.
        if (app.getMemberProfile().getAlertText().length() > 0) {
            showLoginAlert();
        }
    }

    private void showLoginAlert() {
        // "Update now" opens the store link from resources; "later" only closes the dialog.
        JDialog.showDialog(this, app.getMemberProfile().getAlertTitle(), app.getMemberProfile().getAlertText(), -1,
                app.getString(R.string.map_main_update_now),
                (DialogInterface.OnClickListener) (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.service_googleplay)))),
                app.getString(R.string.later),
                (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());
    }

    // 車隊資訊
    private void setupCallCarInfo() {
        // The dispatch settings must already hold call-car info; the max car count is copied onto
        // the settings for later dispatch.
        final CallCarInfo info = app.getDispatchSettings().getCallCarInfo();

        app.getDispatchSettings().setMaxCar(info.getMaxCar());
        textCallCarName.setText(info.getName());
        textCallCarContact.setText(info.getContact());

        // 預設地址
        setupAddress();
    }

    /**
     * Builds the address picker and applies the saved preset. The entry list holds every preset
     * address, plus a null entry at the end that stands for "edit point" when addresses may
     * change.
     */
    private void setupAddress() {
        final CallCarInfo info = app.getDispatchSettings().getCallCarInfo();

        ArrayList<Triple<Address, String, String>> datas = new ArrayList<>(6);
        datas.addAll(info.getAddress());

        if (info.isAddrChange()) {
            // 編輯地點
            datas.add(null);
        }

        // More than one entry gives a dropdown. For example, one preset plus the edit entry makes
        // two rows; a single preset that allows changes opens the editor directly; a single fixed
        // preset makes the line inert.
        if (datas.size() > 1) {
            textOrigAddr.setOnClickListener(v -> {
                PopupWindow popupWindow = new PopupWindow(this);
                // The popup is 90% of the line's width and offset by 5% on the x axis, which
                // centers it under the text.
                popupWindow.setWidth((int) (v.getWidth() * 0.9));
                popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                View view = getLayoutInflater().inflate(R.layout.view_drop_callcar_address, null, false);
                ClickableRecyclerView listAddress = view.findViewById(R.id.list_address);
                popupWindow.setContentView(view);
                popupWindow.setBackgroundDrawable(null);
                popupWindow.setOutsideTouchable(true);

                CallcarAddressAdapter addressAdapter = new CallcarAddressAdapter(this, datas);
                listAddress.setAdapter(addressAdapter);
                listAddress.setOnItemClickListener((itemView, position, viewType) -> {
                    // A null item is the edit-point entry appended above.
                    Triple<Address, String, String> callCarAddress = (Triple<Address, String, String>) addressAdapter.getItem(position);
                    if (callCarAddress != null) {
                        SharedPreferences prefs = getSharedPreferences("PickTeam", MODE_PRIVATE);
                        // The saved row position matches the index into info.getAddress, because
                        // the presets come first and the null entry is last.
                        prefs.edit().putInt("callcar_address_index", position).apply();
                        moveCamera(callCarAddress.getFirst().getLocation(), false);
                        // Nearby markers from an earlier map position would be misleading once a
                        // preset is picked, so they are cleared before the new origin is applied.
                        removeNearbyMarker();
                        updateAddr(callCarAddress.getFirst(), callCarAddress.getSecond(),
                                callCarAddress.getThird());
                    } else {
                        // 編輯起點
                        toEditPoint();
                    }
                    popupWindow.dismiss();
                });
                // The negative y offset lifts the popup above the text line: the line's height
                // plus 60 dp per row. For example, 3 rows at density 2 move it up by the line
                // height plus 360 px.
                popupWindow.showAsDropDown(v, (int) (v.getWidth() * 0.05), (int) -(v.getHeight() + addressAdapter.getItemCount() * 60 * getResources().getDisplayMetrics().density));
            });
        } else if (info.isAddrChange()) {
            textOrigAddr.setOnClickListener(v -> toEditPoint());
        } else {
            textOrigAddr.setClickable(false);
            Drawable[] drawables = textOrigAddr.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right, bottom; only the right-hand drawable,
            // the dropdown cue, is removed.
            textOrigAddr.setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
        }

        SharedPreferences prefs = getSharedPreferences("PickTeam", MODE_PRIVATE);
        // A saved index outside the current preset list falls back to 0. For example, a saved 2
        // with only two presets becomes 0.
        int addrIndex = prefs.getInt("callcar_address_index", 0);
        if (addrIndex >= app.getDispatchSettings().getCallCarInfo().getAddress().size() || addrIndex < 0) {
            addrIndex = 0;
        }
        Triple<Address, String, String> callCarAddress = info.getAddress(addrIndex);
        // init calls setupMap after this, so mapView is still null and moveCamera returns. The
        // map-ready callback centers on the origin set by updateAddr below.
        moveCamera(callCarAddress.getFirst().getLocation(), false);
        updateAddr(callCarAddress.getFirst(), callCarAddress.getSecond(), callCarAddress.getThird());
    }

    private void setupMap() {
        // 不可更改地址就不顯示地圖
        if (!app.getDispatchSettings().getCallCarInfo().isAddrChange()) {
            return;
        }

        layoutMap.setVisibility(View.VISIBLE);
        MapsInitializer.initialize(getApplicationContext());

        SupportMapFragment mapFragment = addMapFragment();
        // Runs later on the main thread. By then setupCallCarInfo has set the origin, which the
        // final two lines rely on.
        mapFragment.getMapAsync(googleMap -> {
            CAR_UNAVAILABLE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_unavailable);  // 無車
            CAR_AVAILABLE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_available);      // 有車
            CAR_OUT_OF_SERVICE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_out_of_service);
            CAR_UNKNOW_STATE_IMG = BitmapDescriptorFactory.fromResource(R.drawable.ic_car_state_unknown);

            mapView = googleMap;
            mapUiSettings();
            // Registration in onStart happened before the map existed and returned early, so it is
            // repeated here while the activity is started.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                registerLocationUpdate();
            }

            // The move is not geocoded, so the preset origin is not replaced by a lookup of the
            // same spot.
            moveCamera(dispatchInfo.getOrigin().getLocation(), false);
            addOriginAddrMarker(dispatchInfo.getOrigin());
        });

        // registerLocationUpdate returns early whenever mapView is still null, so the
        // registrations that take effect are the one in the callback and the ones in onStart.
        registerLocationUpdate();
    }

    private SupportMapFragment addMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // replace() drops any map fragment already in the container before the new one is added.
        fm.beginTransaction().replace(R.id.map_container, mapFragment).commit();
        return mapFragment;
    }

    private void mapUiSettings() {
        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));

        UiSettings uiSettings = mapView.getUiSettings();

        // These three listeners drive the address flow: clear the origin on move start, blank the
        // text while moving, geocode when idle.
        mapView.setOnCameraMoveStartedListener(this::onCameraMoveStarted);
        mapView.setOnCameraMoveListener(this::onCameraMove);
        mapView.setOnCameraIdleListener(this::onCameraIdle);

        setMyLocation();

        uiSettings.setScrollGesturesEnabled(true);

        // 啟用縮放
        uiSettings.setZoomGesturesEnabled(true);
        // Zoom is limited to 5–20; moveCamera always uses 17, inside that range.
        mapView.setMaxZoomPreference(20);
        mapView.setMinZoomPreference(5);

        // 禁止傾斜
        uiSettings.setTiltGesturesEnabled(false);

        // 禁止旋轉
        uiSettings.setRotateGesturesEnabled(false);

        // 隱藏指南針
        uiSettings.setCompassEnabled(false);

        // 隱藏定位按鈕
        uiSettings.setMyLocationButtonEnabled(false);

        // 隱藏縮放按鈕
        uiSettings.setZoomControlsEnabled(false);

        uiSettings.setMapToolbarEnabled(false);

        // This build hides the base map and draws tiles from OfflineTileProvider instead.
        if (TaxiApp.isTmcCallCar()) {
            // 設定網路地圖
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileProvider()));
        }

        // Clicking a nearby marker swaps it with the origin: a faded marker is left at the current
        // origin and the clicked place becomes the origin. Returning true consumes the click, so
        // the map's default info window and camera move do not happen.
        mapView.setOnMarkerClickListener(marker -> {
            long test_start = System.currentTimeMillis();
            // An Address tag marks a former origin that was already resolved, so no network lookup
            // is needed.
            if (marker.getTag() instanceof Address) {
                // 標記已經是 address 了，只要加新的標記及更新上面讀條
                Marker originMarker = mapView.addMarker(new MarkerOptions()
                        .position(dispatchInfo.getOrigin().getLocation())
                        .icon(BitmapDescriptorFactory.fromResource(app.getLocaleStr().equals("zh_TW") ?
                                R.drawable.ic_nearby_marker : R.drawable.ic_nearby_marker_en))
                        .alpha(0.5f)
                        .zIndex(0.9f));

                originMarker.setTag(dispatchInfo.getOrigin());

                nearbyMarkers.add(originMarker);
                // The single-argument updateAddr passes true, so the address is accepted as-is
                // without a distance check or re-geocoding.
                updateAddr((Address) marker.getTag());

                marker.remove();
                nearbyMarkers.remove(marker);

                long test_end = System.currentTimeMillis();

            } else if (marker.getTag() instanceof NearbyResult) {
                // 標記是 NearbyResult，需向機編再抓一次地址資料
                long api_start = System.currentTimeMillis();
                GetAddressFromPlaceIdUrl getAddressTask = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                    @Override
                    public void onTaskCompleted(Address address) {
                        long api_end = System.currentTimeMillis();

                        if (address != null) {
                            // marker.remove() 以上執行有可能會發生 marker 還存在的情況
                            Marker nowMarker = mapView.addMarker(new MarkerOptions()
                                    .position(dispatchInfo.getOrigin().getLocation())
                                    .icon(BitmapDescriptorFactory.fromResource(
                                            app.getLocaleStr().equals("zh_TW") ? R.drawable.ic_nearby_marker
                                                    : R.drawable.ic_nearby_marker_en))
                                    .alpha(.5f)
                                    .zIndex(.9f));

                            nowMarker.setTag(dispatchInfo.getOrigin());

                            nearbyMarkers.add(nowMarker);
                            updateAddr(address);

                            marker.remove();
                            nearbyMarkers.remove(marker);

                            long test_end = System.currentTimeMillis();
                        }
                    }
                });
                getAddressTask.executeOnExecutor(Executors.newSingleThreadExecutor(),
                        ((NearbyResult) marker.getTag()).getNextUrl());
            }
            // Returned for every marker, including ones without a tag, so no marker ever shows the
            // default info window.
            return true;
        });
    }

    private void registerLocationUpdate() {
        // Requires location permission and a ready map; without either, no updates are requested.
        if (!checkLocationPermission()) {
            return;
        }

        if (mapView == null) {
            return;
        }

        // 使用Google play service的定位功能
        LocationRequest request = LocationRequest.create();
        // High accuracy every 5 s; callbacks arrive on the main looper, so myLocation is only
        // written on the UI thread.
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(5 * 1000);

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
    }

    private void unregisterLocationUpdate() {
        try {
            // If registration never happened, locationClient is null and the exception is
            // swallowed, so onStop needs no separate check.
            locationClient.removeLocationUpdates(locationCallback);
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns the my-location layer on or off to match the current permission; without a map it does
     * nothing.
     */
    private void setMyLocation() {
        if (mapView == null) {
            return;
        }

        if (checkLocationPermission()) {
            mapView.setMyLocationEnabled(true);
        } else {
            mapView.setMyLocationEnabled(false);
        }
    }

    // 取得編輯取上的預設點值
    private Triple<Address, String, String> getDefaultAddr() {
        // Same saved-index lookup and clamp as setupAddress, so a failed relocation returns to the
        // preset the user last chose.
        final CallCarInfo info = app.getDispatchSettings().getCallCarInfo();

        SharedPreferences prefs = getSharedPreferences("PickTeam", MODE_PRIVATE);
        int addrIndex = prefs.getInt("callcar_address_index", 0);
        if (addrIndex >= app.getDispatchSettings().getCallCarInfo().getAddress().size() || addrIndex < 0) {
            addrIndex = 0;
        }
        return info.getAddress(addrIndex);
    }

    // ========== private methods of Map ========== //
    private void onCameraMoveStarted(int reason) {
        // During a move that will be geocoded, the old origin marker is removed so it does not sit
        // at a stale spot.
        if (!isUpdateAddr) {
            return;
        }

        removeOriginAddrMarker();
    }

    /**
     * Fires repeatedly during a move; it only blanks the address text.
     */
    private void onCameraMove() {
        showCenterCoordinate();
    }

    private void onCameraIdle() {
        // Cars are refreshed on every idle, whether or not the address is updated; getCarList
        // itself skips repeat positions.
        getCarList();

        if (!isUpdateAddr) {
            // The flag is cleared by a programmatic move, and this idle is the one that move
            // caused. Resetting it here means only the next user move is geocoded.
            isUpdateAddr = true;        // 重置旗標
            return;
        }

        removeNearbyMarker();

        // The hint stays until geocoding or the 7-second timer replaces it.
        textOrigAddr.setText(app.getString(R.string.map_main_hint_address));
        updateAddr(mapView.getCameraPosition().target);
    }

    private void moveCamera(@NonNull LatLng latLng) {
        // The default is true: the camera target becomes a new origin once the move settles.
        moveCamera(latLng, true);
    }

    private void moveCamera(@NonNull LatLng latLng, boolean isUpdateAddr) {
        // A null position or a missing map is ignored, and the flag is left as it was.
        if (mapView == null || latLng == null) {
            return;
        }

        // The flag must be set before moveCamera, because the idle event that reads it follows
        // this move.
        this.isUpdateAddr = isUpdateAddr;
        // 設定目前的原點為中心
        mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
    }

    private void addOriginAddrMarker(Address origin) {
        // Only one origin marker exists at a time; the old one is removed before the new one is
        // added.
        removeOriginAddrMarker();

        originMarker = mapView.addMarker(new MarkerOptions()
                .position(origin.getLocation())
                .icon(BitmapDescriptorFactory.fromResource(
                        app.getLocaleStr().equals("zh_TW") ? R.drawable.ic_origin_marker
                                : R.drawable.ic_origin_marker_en))
                .zIndex(1f)
                .snippet(origin.getDisplay()));

        // A marker at the screen edge can trigger a zoom-out so it stays in view.
        zoomToFit();
    }

    private void removeOriginAddrMarker() {
        if (originMarker != null) {
            // The field keeps pointing at the removed marker until addOriginAddrMarker replaces
            // it.
            originMarker.remove();
        }
    }

    private void removeNearbyMarker() {
        for (Marker marker : nearbyMarkers) {
            marker.remove();
        }
        // Clears the list after removing every marker from the map, so zoomToFit no longer
        // measures them.
        nearbyMarkers.clear();
    }

    private void removeCarMarker() {
        for (Marker marker : carMarkers) {
            marker.remove();
        }
        carMarkers.clear();
    }

    private void showCenterCoordinate() {
        if (mapView == null || !isUpdateAddr) {
            return;
        }

        // Setting null blanks the line while the camera moves, but only for moves that will be
        // geocoded.
        textOrigAddr.setText(null);
    }

    private void updateAddr(final LatLng target) {
        doPositionToAddress(target);
    }

    /**
     * Any lookup still running is cancelled so an older answer cannot overwrite a newer position.
     * A null response keeps the timer running, and the countdown hint appears after 7 s.
     */
    private void doPositionToAddress(final LatLng target) {
        // 避免還在跑所以這邊要cancel 正在運行的
        if (getOrigAddr != null && getOrigAddr.getStatus() == AsyncTask.Status.RUNNING) {
            getOrigAddr.cancel(true);
        }

        // 開始倒數
        positionToAddressCountDown();

        getOrigAddr = new ReverseGeocoding(app, response -> {
            if (response != null) {
                // 因為還是會顯示搜尋問號，所以取得就要馬上取消，
                // response有可能是空直，所以若回來是空直則持續等
                positionToAddressTimer.cancel();
                // Nearby markers from the response are added before the address is applied. The
                // response's own-API flag tells updateAddr whether the address can be trusted
                // without a distance check.
                getNearby(response.getNearbyResult());
                updateAddr(response.getAddress(), response.isFromMtaxiApi());
            }
        }, app.getMapApiSetting().getType());
        getOrigAddr.executeOnExecutor(Executors.newSingleThreadExecutor(), target);
    }

    // 重新倒數，結束時顯示提示文字
    private void positionToAddressCountDown() {
        // Cancelling first makes each call restart a full 7 seconds, not continue an older
        // countdown.
        positionToAddressTimer.cancel();
        positionToAddressTimer.start();
    }

    /**
     * Fetches nearby places around a point. An empty or null result shows the failure text.
     * Otherwise the first place is resolved into the new origin and the rest become markers. For
     * example, 4 results give 1 origin lookup and 3 markers.
     */
    private void getNearby(LatLng target) {
        if (target == null) {
            return;
        }

        // Only one nearby search runs at a time; a newer target cancels the older search.
        if (getNearby != null && getNearby.getStatus() == AsyncTask.Status.RUNNING) {
            getNearby.cancel(true);
        }

        getNearby = new GetNearby(app, nearbyResults -> {
            if (nearbyResults == null || nearbyResults.size() == 0) {
                textOrigAddr.setText(app.getString(R.string.map_main_address_fail));
                return;
            }

            removeNearbyMarker();

            // 地址更新
            new GetAddressFromPlaceIdUrl(app, this::updateAddr).executeOnExecutor(Executors.newSingleThreadExecutor(),
                    ((NearbyResult) nearbyResults.get(0)).getNextUrl());
            // The first entry is dropped once its lookup has started, so it is not also drawn as a
            // marker.
            nearbyResults.remove(0);

            // 地圖增加標記
            for (NearbyResult nearbyResult : (ArrayList<NearbyResult>) nearbyResults) {
                addNearbyMarker(nearbyResult);
            }
            zoomToFit();
        });
        getNearby.executeOnExecutor(Executors.newSingleThreadExecutor(), target);
    }

    /**
     * Overload for a list already in hand, as in a geocoding response; it adds the markers without
     * a network call. zoomToFit runs after each marker, so the view keeps widening to include the
     * farthest.
     */
    private void getNearby(ArrayList<NearbyResult> nearbyList) {
        if (nearbyList == null) {
            return;
        }

        for (NearbyResult nearbyResult : nearbyList) {
            addNearbyMarker(nearbyResult);

            zoomToFit();
        }
    }

    private void addNearbyMarker(final NearbyResult result) {
        // Without a map, nearby results are ignored.
        if (mapView == null) {
            return;
        }

        Marker marker = mapView.addMarker(new MarkerOptions()
                .position(result.getLocation())
                .title(result.getAddress() + ", " + result.getName())
                .icon(BitmapDescriptorFactory.fromResource(
                        app.getLocaleStr().equals("zh_TW") ? R.drawable.ic_nearby_marker
                                : R.drawable.ic_nearby_marker_en))
                .alpha(0.5f)
                .zIndex(0.9f));
        // The tag lets the marker click listener tell a fetched place from a former origin.
        marker.setTag(result);
        nearbyMarkers.add(marker);
    }

    /**
     * Requests cars around the camera target. Positions equal to the last request (see samePoint)
     * are skipped, and a running request is cancelled. Old car markers are cleared before the new
     * request starts.
     */
    private void getCarList() {
        if (mapView == null) {
            return;
        }

        final LatLng position = mapView.getCameraPosition().target;
        if (samePoint(position, lastPositionDoCarList)) {
            return;
        }

        if (getCarList != null && getCarList.getStatus() == AsyncTask.Status.RUNNING) {
            getCarList.cancel(true);
        }

        removeCarMarker();

        getCarList = new GetCarList(app, new OnTaskCompleted<ArrayList<GmapMainBean>>() {
            @Override
            public void onTaskCompleted(ArrayList<GmapMainBean> list) {
                // 前二輛車不判斷距離，二輛之後的車輛要距離在判斷
                double distance = LocationUtil.getDistance(myLocation, position);
                for (int i = 0; i < list.size(); i++) {
                    if (i < 2) {
                        // 前兩輛車不判斷距離
                    } else if ((int) distance > app.getDispatchSettings().getMapGpsDistance() &&
                            !app.getMemberProfile().isTestUser()) {
                        // 會員不是測試帳號，距離又超過後管要求的距離，就不在顯示車輛
                        break;
                    }

                    GmapMainBean bean = list.get(i);
                    try {
                        MarkerOptions options = new MarkerOptions()
                                .position(bean.getLatLng());
                        // Status codes select the icon; any code not listed gets the unknown-state
                        // icon.
                        switch (bean.getCarState()) {
                            case "1":
                            case "9":
                                options.icon(CAR_AVAILABLE_IMG);
                                break;

                            case "2":
                            case "8":
                                options.icon(CAR_UNAVAILABLE_IMG);
                                break;

                            case "a":
                                options.icon(CAR_OUT_OF_SERVICE_IMG);
                                break;

                            default:
                                options.icon(CAR_UNKNOW_STATE_IMG);
                                break;
                        }
                        Marker marker = mapView.addMarker(options);
                        carMarkers.add(marker);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The request uses the fleet ids of the selected business in dispatchInfo and the camera
        // target.
        getCarList.executeOnExecutor(Executors.newSingleThreadExecutor(), getCarList.new Request(
                dispatchInfo.getSelectedBusiness().getFleetId(),
                dispatchInfo.getSelectedBusiness().getBfleetId(),
                position.latitude, position.longitude));
        // Recorded when the request starts, so an idle at the same spot does not fetch again even
        // if this request is later cancelled.
        lastPositionDoCarList = position;
    }

    /**
     * Compares two points after truncating degrees × 1e6 to int. For example, 25.0330001 and
     * 25.0330009 both give 25033000 and count as the same point. A null on either side means not
     * the same, so the first request always runs.
     */
    private boolean samePoint(final LatLng latLng1, final LatLng latLng2) {
        return latLng1 != null && latLng2 != null &&
                (int) (latLng1.longitude * 1E6) == (int) (latLng2.longitude * 1E6) &&
                (int) (latLng1.latitude * 1E6) == (int) (latLng2.latitude * 1E6);
    }

    private void updateAddr(final Address origin) {
        // Addresses passed through this overload are treated as coming from a nearby lookup and
        // accepted without a distance check.
        updateAddr(origin, true);
    }

    private void updateAddr(final Address origin, boolean whenNearbyGetAddress) {
        // A missing address or location falls back to a nearby search at the camera target. So
        // does a house number left empty by a lookup that is not trusted.
        if (origin == null || origin.getLocation() == null ||
                (!whenNearbyGetAddress && origin.getNumber().isEmpty())) {
            // 怕切換地圖在抓一次

            getNearby(mapView.getCameraPosition().target);
        } else {
            // An address is accepted when it is trusted or lies within 300 m of the camera center.
            // For example, an untrusted result 450 m away starts a nearby search at that address's
            // position instead.
            boolean nearby = whenNearbyGetAddress || LocationUtil.getDistance(mapView.getCameraPosition().target, origin.getLocation()) <= 300;
            if (nearby) {
                updateAddr(origin, "", "");
            } else {
                // 怕切換地圖在抓一次
                getNearby(origin.getLocation());
            }
        }
    }

    /**
     * A non-empty setId, marking a saved address, replaces the whole point list with this single
     * origin. Otherwise only index 0 is replaced and any later stops are kept, so the list must
     * already hold an entry. The extra message and setId are then stored for the driver label.
     */
    private void updateAddr(final Address origin, final String extraMessage, final String setId) {
        ArrayList<Address> points = dispatchInfo.getPoint();
        if (setId != null && setId.length() > 0) {
            // 常用地址要清空
            points = new ArrayList<>(1);
            points.add(origin);
        } else {
            points.set(0, origin);
        }
        dispatchInfo.setExtraMessageCallcar(extraMessage);
        dispatchInfo.setSetId(setId);
        updateAddr(points);
    }

    private void updateAddr(final ArrayList<Address> points) {
        // Stores the points first, because every step below reads the origin back from
        // dispatchInfo.
        dispatchInfo.setPoint(points);
        textOrigAddr.setText(dispatchInfo.getOrigin().getDisplay());
        // The label is rebuilt here because a saved address may have brought its own message.
        setDriverMessage();
        // The service tabs are re-evaluated once the origin is more than 5 km from where they were
        // last built, because GPS-bound services depend on the position.
        setService(dispatchInfo.getOrigin().getLocation());

        // Without a map the origin is only shown as text; no marker or zoom.
        if (mapView != null) {
            addOriginAddrMarker(dispatchInfo.getOrigin());
            zoomToFit();
        }
    }

    /**
     * Joins the message parts with a full-width comma in this order: saved-address message, canned
     * texts, free text, hail text. For example, canned "A", free text "B" and saved-address "C"
     * give "C，A，B".
     */
    private void setDriverMessage() {
        StringBuilder msg = new StringBuilder();
        if (dispatchInfo.getDriverText() != null && dispatchInfo.getDriverText().size() > 0) {
            if (msg.length() > 0) {
                msg.append("，");
            }
            msg.append(UiHelper.Map2Str(dispatchInfo.getDriverText()));
        }

        if (dispatchInfo.getExtraMessage() != null && dispatchInfo.getExtraMessage().length() > 0) {
            if (msg.length() > 0) {
                msg.append("，");
            }
            msg.append(dispatchInfo.getExtraMessage());
        }

        // 司機留言(HailAddress)，10 分鐘內有效
        SharedPreferences sp = app.getSharedPreferences("PickTeam", MODE_PRIVATE);
        // A missing time reads as 0, so the hail text is shown only when the timestamp was saved
        // within the last 10 minutes.
        long time = sp.getLong("scheme_hail_time", 0);
        if (dispatchInfo.getExtraMessageHail() != null && dispatchInfo.getExtraMessageHail().length() > 0 &&
                System.currentTimeMillis() - time <= 10 * 60 * 1000) {
            if (msg.length() > 0) {
                msg.append("，");
            }
            msg.append(dispatchInfo.getExtraMessageHail());
        }


        // 常用地址的留言放在最前面
        if (dispatchInfo.getExtraMessageCallcar() != null && dispatchInfo.getExtraMessageCallcar().length() > 0) {
            if (msg.length() > 0) {
                msg.insert(0, "，");
            }
            msg.insert(0, dispatchInfo.getExtraMessageCallcar());
        }

        btnDrvMsg.setText(msg);
    }

    private void toEditPoint() {
        // Opens the place editor on point index 0 (the origin), with the current messages, under
        // request code 0.
        final Intent intent = new Intent(this, PlaceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("point", dispatchInfo.getPoint());
        bundle.putInt("target", 0);
        bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
        bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }

    private void toCallCar() {
        toCallCar(false);
    }

    private void toCallCar(boolean isSearchFail) {
        // Nothing happens until at least one pickup point exists.
        if (dispatchInfo.getPoint().size() == 0) {
            return;
        }

        final Intent intent = new Intent(this, CallCarActivityForCallCar.class);
        Bundle bundle = new Bundle();
        // 保留原本 intent 帶進來的資料
        Bundle extrasBundle = getIntent().getExtras();
        // The incoming extras, such as "call_more", are copied first, so dispatchInfo and the
        // search_fail flag added after them take precedence on equal keys.
        if (extrasBundle != null) {
            bundle.putAll(extrasBundle);
        }
        bundle.putSerializable("dispatchInfo", dispatchInfo);
        if (isSearchFail) {
            bundle.putBoolean("search_fail", true);
        }
        intent.putExtras(bundle);
        // Started under request code 7; the result only reaches the super call.
        startActivityForResult(intent, 7);
    }

    private void toCallCaseLogin(final CallCaseLoginState state) {
        final Intent intent = new Intent(this, ActivityCallCaseLogin.class);
        Bundle bundle = new Bundle();
        // A null state means no stored credentials, so the login screen opens empty.
        bundle.putSerializable("callCaseLoginState", state);
        intent.putExtras(bundle);
        startActivityForResult(intent, 11);
    }

    /**
     * Finds the point farthest from the camera center among the origin and the nearby markers. If
     * it lies beyond half the center-to-corner distance, the camera fits a box from that point to
     * its mirror through the center, so the center stays put. isUpdateAddr is cleared so the
     * resulting idle does not geocode. For example, a 800 m corner distance gives a 400 m limit,
     * so a marker 600 m away triggers the zoom-out.
     */
    private void zoomToFit() {
        long test_start = System.currentTimeMillis();

        double mapRadius = 0.5 * getMapRadius();

        // 一開始以起點作為預計的對調點
        double distance = LocationUtil.getDistance(mapView.getCameraPosition().target,
                dispatchInfo.getOrigin().getLocation());
        LatLng inverseLatLng = dispatchInfo.getOrigin().getLocation();

        // 將新加入的每個 marker.position 與 camera.position 求得 distance
        // 並比較大小選最大作為對調點
        for (Marker marker : nearbyMarkers) {
            double tempDistance = LocationUtil.getDistance(mapView.getCameraPosition().target,
                    marker.getPosition());
            if (tempDistance > distance) {
                distance = tempDistance;
                inverseLatLng = marker.getPosition();
            }
        }

        // distance 要與先前設下限距離(mapRadius)做比較
        if (distance > mapRadius) {
            // 距離大於設定的limit時才調整縮放

            // cameraLat = inverseLat - (inverseLat - cameraLat)
            // e.g. cameraLat = 1, inverseLat = 10, newCameraLat = 1-(10-1) = -8
            double newCameraLat = mapView.getCameraPosition().target.latitude -
                    (inverseLatLng.latitude - mapView.getCameraPosition().target.latitude);
            double newCameraLng = mapView.getCameraPosition().target.longitude -
                    (inverseLatLng.longitude - mapView.getCameraPosition().target.longitude);
            LatLng newLatLng = new LatLng(newCameraLat, newCameraLng);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(inverseLatLng);
            builder.include(newLatLng);

            // 偏移距離設定為點圖示的高度(飽有緩衝)
            int display_offset = getResources().getDrawable(R.drawable.ic_confirm_origin).getIntrinsicHeight();
            try {
                // newLatLngBounds can throw when the map has no size yet; then the zoom is skipped
                // and the flag is left unchanged.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), display_offset);
                isUpdateAddr = false;
                mapView.animateCamera(cu);
            } catch (Exception ignored) {
            }
        }

        long test_end = System.currentTimeMillis();
    }

    // 地圖中心到可視範圍左下角的距離
    private int getMapRadius() {
        LatLng center = mapView.getCameraPosition().target;
        if (center == null) {
            return 0;
        }
        VisibleRegion region = mapView.getProjection().getVisibleRegion();
        LatLng viewCorner = region.nearLeft;
        return (int) LocationUtil.getDistance(viewCorner, center);
    }


    // 取系統更新資訊
    private void getUpdateAlert() {
        // An alert is saved on the app and shown only when it has at least one button, which lets
        // onResume show it again later.
        GetUpdateAlert getUpdateAlert = new GetUpdateAlert(app, updateAlert -> {
            if (updateAlert != null && updateAlert.getAlertButtonList() != null
                    && updateAlert.getAlertButtonList().size() > 0) {
                app.setUpdateAlert(updateAlert);
                showUpdateAlert(app.getUpdateAlert());
            }
        });
        getUpdateAlert.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void showUpdateAlert(UpdateAlert updateAlert) {
        ArrayList<CustomButton> buttons = new ArrayList<>();
        for (final UpdateAlert.AlertButtonList button : updateAlert.getAlertButtonList()) {
            // A button without a target does nothing. With a target, this build opens the in-app
            // update screen and other builds open the target link.
            buttons.add(new CustomButton(button.getText(), (dialog, which) -> {
                if (button.getTarget() == null || button.getTarget().length() <= 0) {
                    return;
                }

                if (TaxiApp.isTmcCallCar()) {
                    startActivity(new Intent(this, MenuUpdateActivity.class));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(button.getTarget()));
                    startActivity(intent);
                }
            }));
        }

        // JDialog receives the buttons as a plain Object array, in the order they appear in the
        // alert.
        Object[] btns = buttons.toArray();
        JDialog.showUpdateDialog(this, app.getString(R.string.map_main_update_alert_title),
                updateAlert.getContent(), btns);
    }
}
