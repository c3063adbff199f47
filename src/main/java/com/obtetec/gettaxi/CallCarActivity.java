/*
 * Runs the ride-request screen. The user picks a service tab, a condition page in a pager and a
 * payment method over a map, sees a route with a fare estimate or prefare, and sends a dispatch.
 * onCreate builds the views and listeners and requests the map. The map-ready callback loads
 * preferences and calls setBusiness; its tab selection rebuilds the condition pager, and each page
 * selection then resets the pay method, coupon, route and tip. All choices live in the inherited
 * dispatchInfo, and background tasks report through OnTaskCompleted fields that update it and the
 * views. The call-car button runs an ordered chain of checks before doDispatch, whose success
 * opens a waiting dialog guarded by a cancel timeout.
 */
package com.obtetec.gettaxi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.adapter.ViewPagerAdapter;
import com.obtetec.gettaxi.asynctask.DoDispatch;
import com.obtetec.gettaxi.asynctask.GetCouponV6;
import com.obtetec.gettaxi.asynctask.GetDirection;
import com.obtetec.gettaxi.asynctask.GetDiscountRegion;
import com.obtetec.gettaxi.asynctask.GetPreFare;
import com.obtetec.gettaxi.asynctask.StopMissionGet;
import com.obtetec.gettaxi.asynctask.WorkIdCancel;
import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.data.ActivityInfo;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.data.PrePayBalance;
import com.obtetec.gettaxi.dispatch.DispatchDialog;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.ws.StopMission;
import com.obtetec.util.FixViewPager;
import com.obtetec.util.JDialog;
import com.obtetec.util.StrikeThroughSpanTextView;
import com.obtetec.util.Triple;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.os.AsyncTask;
import android.view.MotionEvent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.Business;
import com.obtetec.gettaxi.data.Condition;
import com.obtetec.gettaxi.data.CouponSwitch;
import com.obtetec.gettaxi.data.CustomInfo;
import java.util.Iterator;
import java.util.Locale;
import android.widget.CompoundButton;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.menu.MenuShareCoupon;
import com.obtetec.gettaxi.Signing.EditSigning;
import com.obtetec.gettaxi.asynctask.BonusValidate;
import com.obtetec.gettaxi.asynctask.EZPayGetBindingInfo;
import com.obtetec.gettaxi.asynctask.GetEmail;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.gettaxi.discount.ActivityDiscountMain;
import com.obtetec.gettaxi.callcar.ActivityCallCarAgent;
import com.obtetec.gettaxi.callcar.CarKindActivity;
import com.obtetec.gettaxi.dispatch.MsgsActivity;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayNewCreditCard;
import com.obtetec.gettaxi.pay.PaySelectCoupon;
import com.obtetec.gettaxi.pay.PaySelectPaymethod;
import com.obtetec.util.CrashUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.UiSettings;
import com.obtetec.gettaxi.data.PayMethod;
import java.util.ListIterator;
import android.widget.ImageView;
import androidx.viewpager.widget.ViewPager;
import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.asynctask.GetEstimateFare;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.GetPrepayPpeBalance;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.util.MapApiType;
import org.json.JSONArray;
import org.json.JSONException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obtetec.gettaxi.asynctask.DoCarList;
import com.obtetec.gettaxi.bean.GmapMainBean;
import com.obtetec.util.DrawableUtil;
import android.view.ViewGroup;
import com.obtetec.gettaxi.asynctask.ChkLatLngBusy;
import com.obtetec.gettaxi.asynctask.GetSigningListV2;
import com.obtetec.gettaxi.asynctask.SigningListGet;
import com.obtetec.gettaxi.data.BusySwitch;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.pay.PayNewEZPay;
import android.os.Build;
import androidx.constraintlayout.widget.ConstraintSet;
import com.obtetec.gettaxi.asynctask.GetActivityInfo;
import com.obtetec.gettaxi.asynctask.GetCustomInfo;
import com.obtetec.gettaxi.asynctask.GetPaymentRedirection;
import com.obtetec.gettaxi.asynctask.SendInviteData;
import com.obtetec.gettaxi.asynctask.SetActivity;
import com.obtetec.gettaxi.data.CustomButton;

/**
 * State spans three preference files. BusSetting keys choices by fleet id, by "fleet_condition"
 * and by "fleet_condition_payUi". BankSetting holds the chosen coupon number and the signing
 * company id. PickTeam holds the last no-car time, the hail time and a text copy of the last
 * dispatch. Later visits read these back through the same key formats, so a key format changed in
 * one place has to be changed everywhere it is built.
 */
public class CallCarActivity extends DispatchActivity {
    /**
     * isInhibitArea is filled from the GetDiscountRegion answer for the origin; while it is true,
     * setBusiness drops every condition whose inhibit check is on. While isShowStopMissionAlert is
     * false, the call button fetches stop missions afresh before deciding how to dispatch.
     */
    private Boolean isInhibitArea = false, isShowStopMissionAlert = false;

    /**
     * Each code pairs a launched screen with a branch of onActivityResult. That switch and most
     * launches in setListener use the bare numbers, so a changed value must also be changed in
     * both places.
     */
    private static final int
            REQUEST_BUSINESS = 1,
            REQUEST_PAYMETHOD = 2,
            REQUEST_SIGNING = 3,
            REQUEST_CONDITION = 4,
            REQUEST_COUPON = 5,
            REQUEST_DRIVER_MESSAGE = 6,
            REQUEST_ADDRESS = 7,
            REQUEST_PAY = 10,
            NEWEZPAY = 11,
            REQUEST_CALL_CAR_AGENT = 13,
            REQUEST_REIMBURSE = 14;
    private static final int CONDITION_IMG_HEIGHT = 53;
    /**
     * Zoom used to frame the origin when the map first loads; the retarget button, the prefare
     * marker and the single-point views use a literal 14 instead.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 14.0f;
    /**
     * Ten seconds. After a marker without a snippet opens its info window, the origin window and
     * the saved camera come back once this runs out.
     */
    private static final int DESTINATION_ADDRESS_INFOWINDOW_RESET_TIME = 1000 * 10;
    /**
     * Two seconds. This is the wait after any info window closes before the origin window and the
     * saved camera are restored.
     */
    private static final int NONE_INFOWINDOW_RESET_TIME = 1000 * 2;
    /**
     * 250 000 ms, or 250 s, after which an unanswered dispatch is cancelled. onResume reposts the
     * timeout with the literal 250 * 1000, which is the same value.
     */
    public static final int DISPATCH_TIME_OUT = 250000;
    /**
     * Launched as 9 from the point-add buttons of several dialogs; the return only refreshes the
     * point balance.
     */
    public static final int REQUEST_MPOINT = 9;
    /**
     * Launched as 12 from the discount screens. On return a discount signing is fetched if none is
     * held, and the balance is refreshed.
     */
    public static final int REQUEST_DISCOUNT = 12;

    private TabLayout tabBusiness;
    private FixViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;

    /**
     * Receives element 1 of a prefare message split on "&"; it is hidden whenever the message has
     * no "&".
     */
    private StrikeThroughSpanTextView textEstimateFare;

    /**
     * Shown only for ordinary cards on bonus-capable pay methods; ticking it starts an online
     * bonus check for the card.
     */
    private CheckBox cbBonus;
    private LinearLayout viewEstimate, btnOrigin, btnDest, btnSigning, viewSlide, viewTip, btnDestHint, viewSigning;
    private MtaxiButton btnBack, btnPersonal, btnOther, btnOpenCoupon, btnTip, btnCallTaxi, btnDriverMessage, btnPay, btnCoupon, btnCallCarAgent, btnRetarget, btnMoreBusiness, btnPayMethod;
    private TextView textEstimate, textOriginAddr, textDestAddr, textCouponBalance, textSigningBalance, textSigning, textTip, textArriveTime, titleSigning, textDestHint;
    private View strokeSigning, strokeCouponBalance, strokeCoupon;
    /**
     * isInit is set on map load and makes the first prefare-capable doDirection skip its fetch.
     * checkCardSoonExpired records that the user chose to go on past the card-expiry warning.
     * isPayLink marks a pay method forced by a link, which lets a disabled or unconsented
     * third-party card stay selected. isChangePayMethod forces one getPreFare past its cache.
     */
    private boolean isCallCarAgentEnable, isInit, checkCardSoonExpired, isPayLink, isChangePayMethod;

    /**
     * Address shown on the destination button, set whenever a route, a destination or the prefare
     * marker is drawn.
     */
    private String textDestination;

    private ActivityInfo activityInfo;
    private SharedPreferences businessSetting, bankSetting, pickTeamSetting;
    /**
     * lastTimeGetBusyBusiness limits the doCheckBusy call in setPaymethod to once every two
     * minutes. lastTimeShowEditDestAlert lets the edit-destination prompt appear once for each
     * recorded no-car time.
     */
    private long lastTimeGetBusyBusiness, lastTimeShowEditDestAlert;

    private DispatchDialog dispatchDialog;
    private GoogleMap mapView;
    private SupportMapFragment mapFragment;
    private Marker markerOrigin;
    /**
     * Last camera framing computed for the map; the retarget button and both info-window timers
     * move the camera back to it.
     */
    private CameraUpdate cameraUpdate;

    /**
     * callcarTimer closes the screen when its countdown runs out. infoWindowTimer holds the one
     * pending info-window reset and is nulled in onFinish, which tells the close listener that no
     * reset is pending.
     */
    private CountDownTimer callcarTimer, infoWindowTimer;
    /**
     * The runnable is kept beside its handler so onResume can post it again after onPause removed
     * it.
     */
    private Handler dispatchTimeOutHandler;
    private Runnable dispatchTimeOutRunnable;

    /**
     * Estimated fares from GetEstimateFare, keyed by a condition's dynamic flag. Null means
     * getEstimateFare must fetch, and a returned address list resets it to null.
     */
    private HashMap<String, String> estimateFareList;

    private StopMissionGet getStopMission;
    /**
     * Busy flags returned by ChkLatLngBusy for the origin. setBusiness, setTip and the busy checks
     * of the call button test a condition's busy flag against this list.
     */
    private ArrayList<String> busyBusiness = new ArrayList<>();
    /**
     * Only the latest prefare task is kept, so doDirection, getPreFare and onStop can cancel it
     * while it runs.
     */
    private GetPreFare getPreFare;

    private GetDirection getDirection;
    /**
     * normalDirection is the route returned with the estimate, and prefareDirection the one inside
     * a prefare. Both are cleared on map load and when addresses change, so the next doDirection
     * fetches afresh.
     */
    private DirectionBean normalDirection, prefareDirection;

    /**
     * Minutes to the nearest free car, as text, used as the origin marker's snippet. Because this
     * is never null, the info window adapter always gives the origin its custom layout.
     */
    private String arriveTime = "0";

    private CountDownLatch countDownLatch;

    private GetCouponV6 getCouponV6;
    /**
     * Null means not fetched yet. setCoupon then calls getCouponV6, and that handler stores the
     * list and runs setCoupon again.
     */
    private ArrayList<PayCouponBean> couponList;
    /**
     * Signings as left by filterSigning, that is without modes "4" and "5".
     */
    private ArrayList<PaySigningBean> signingList;
    /**
     * Built on first use from the configured tips and then reused for the life of the screen.
     */
    private OneItemChooser tipChooser;

    private ConstraintLayout constraintLayout;

    /**
     * Static, so setSigning opens the signing editor by itself at most once in the whole process,
     * not once per screen.
     */
    private static boolean checkedSigning = false;
    /**
     * One shared thread, so the reverse-geocoding lookups of every getEstimateFare call run one
     * after another.
     */
    private static ExecutorService getCityExecutorService = Executors.newFixedThreadPool(1);

    /**
     * True from showDispatchDialog until the dialog is dismissed; onResume uses it to post the
     * timeout again.
     */
    private boolean inDispatch = false;
    /**
     * Keyed by condition code. Each value holds the prefare, the time it was stored in ms, and the
     * coupon callflag used, or null when no coupon applied. getPreFare reuses an entry for up to
     * five minutes.
     */
    private HashMap<String, Triple<PreFare, Long, String>> fixFarehashMap = new HashMap<>();

    /**
     * Kilometres of the last route drawn by doDirection(DirectionBean).
     */
    private int distanceInKm;
    /**
     * Cleared only when the pager lands on its trailing page, so the next business tab opens at
     * its first condition instead of the remembered one. Every page selection sets it back to true
     * first.
     */
    boolean isMemoryCondition = true;

    /**
     * These balances and fetch times are static, so they outlive this screen and are shared by
     * every instance. The checks in setPaymethod and setSigning refetch only when the stored time
     * is more than three minutes old.
     */
    public static MPointBalance mPointBalance = new MPointBalance();
    public static PrePayBalance discountBalance = new PrePayBalance();
    public static long lastTimeGetDiscountBalance = 0;
    public static long lastTimeGetMPointBalance;

    /**
     * A null result keeps the stop missions dispatchInfo already holds.
     */
    private OnTaskCompleted<HashMap<String, StopMission>> getStopMissionHandler =
            stopMissions -> {
                if (stopMissions != null)
                    dispatchInfo.setStopMissions(stopMissions);
            };

    /**
     * Registered in onResume and removed in onStop. Every callback is empty, so updates arrive but
     * change nothing on this screen.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {}
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Most setup waits for this callback, because markers, camera moves and the route drawing
     * reached from setBusiness all need the map object.
     */
    private OnMapReadyCallback onMapReadyHandler = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mapView = googleMap;
            // Map colours come from the raw mapstyle resource.
            mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(CallCarActivity.this, R.raw.mapstyle));
            mapUiSettings();

            // First sizing of the map area; the layout listener below repeats it once the panel
            // has been measured.
            setSlideBottomLayoutHeight();

            // Customer info and campaign info load in the background. Their handlers may enable
            // the call-car agent button and arm the campaign alert on the call button.
            getCustomInfo("");
            getActivityInfo_2();
            // Must be set before setBusiness, whose cascade reaches doDirection. For a prefare
            // condition with a destination, doDirection then clears the flag instead of fetching.
            isInit = true;

            // Loaded before setBusiness, because onTabSelected reads businessSetting as soon as
            // setDefaultBusiness selects a tab.
            businessSetting = getSharedPreferences("BusSetting", Context.MODE_PRIVATE);
            bankSetting = getSharedPreferences("BankSetting", Context.MODE_PRIVATE);
            pickTeamSetting = getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
            // An empty stored coupon number is neither a saved coupon nor "noUse". setCoupon
            // therefore starts this visit without a remembered coupon and falls back to link or
            // auto-coupon rules.
            bankSetting.edit().putString("coupon", "").apply();
            // Zero makes the next discount-signing display fetch the balance, since any real time
            // is more than three minutes later.
            lastTimeGetDiscountBalance = 0;

            // Heights can only be read after layout. The listener removes itself at once, so the
            // resize happens a single time.
            viewSlide.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setSlideBottomLayoutHeight();
                    viewSlide.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // The build with the callcar package name hides the other and pay buttons. It also
            // creates a timer that closes the screen after the configured timeout in seconds; a
            // timeout of 60 gives 60 000 ms.
            if ("com.obtetec.callcar".equals(getPackageName())) {
                btnOther.setVisibility(View.GONE);
                btnPay.setVisibility(View.GONE);

                callcarTimer = new CountDownTimer(app.getDispatchSettings().getCallCarInfo().getTimeout() * 1000, 1000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() { finish(); }
                };
            }

            // setBusiness selects a tab, which sets the condition and the pay method.
            // getArriveTime reads the selected business and condition, so it has to come after.
            setBusiness();
            getArriveTime();
            setDriverMessage();
            // The point balance is fetched on every map load; its handler shows it only for pay UI
            // 5.
            getMPointBalance();

            // A link with mode "ezpay" opens the pay method picker at once, and its "page" key is
            // dropped.
            if (app.getSchemeData() != null && app.getSchemeData().containsKey("mode") && app.getSchemeData().getString("mode").equals("ezpay")) {
                btnPayMethod.performClick();
                app.getSchemeData().remove("page");
            }

            // Stop missions load on their own thread. onStop cancels the task if it is still
            // running when the screen stops.
            getStopMission = new StopMissionGet(app, getStopMissionHandler);
            getStopMission.executeOnExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());

            // Without Google Maps enabled, the origin is shown as text on the origin button.
            // Otherwise the button is hidden and the origin appears as the map marker.
            if (!app.getMapApiSetting().isGoogleMapEnable() && dispatchInfo != null)
                setBackup();
            else
                btnOrigin.setVisibility(View.GONE);

            // Markers with a snippet get the custom window with time and address, and every origin
            // marker has one through arriveTime. For other markers this returns null, so the
            // default window is used, and a ten-second reset timer is started.
            mapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    View myContentView = null;
                    if (marker.getSnippet() != null) {
                        myContentView = getLayoutInflater().inflate(R.layout.customwindow, null);
                        TextView textTV = (TextView) myContentView.findViewById(R.id.text_arrive_time);
                        TextView infoTV = (TextView) myContentView.findViewById(R.id.text_address);
                        textTV.setText(marker.getSnippet());
                        infoTV.setText(marker.getTitle());
                    } else {
                        // Any earlier reset timer is cancelled first, so at most one reset is
                        // pending.
                        if (infoWindowTimer != null) {
                            infoWindowTimer.cancel();
                        }
                        infoWindowTimer = new CountDownTimer(DESTINATION_ADDRESS_INFOWINDOW_RESET_TIME, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                if (markerOrigin != null) {
                                    markerOrigin.showInfoWindow();
                                }
                                if (mapView != null && cameraUpdate != null) {
                                    mapView.moveCamera(cameraUpdate);
                                }
                                infoWindowTimer = null;
                            }
                        };
                        infoWindowTimer.start();
                    }

                    return myContentView;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }

            });

            // The origin window is opened first. Returning false then keeps the map's default
            // click handling of the tapped marker as well.
            mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    markerOrigin.showInfoWindow();
                    return false;
                }

            });

            // A tap on the map reopens the origin window whenever an origin marker exists.
            mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (markerOrigin != null) {
                        markerOrigin.showInfoWindow();
                    }
                }
            });

            // Each window close starts a two-second reset unless one is already pending.
            // moveCamera failures inside this reset are caught and dropped.
            mapView.setOnInfoWindowCloseListener(
                    new GoogleMap.OnInfoWindowCloseListener() {
                        @Override
                        public void onInfoWindowClose(Marker marker) {

                            if (infoWindowTimer == null) {
                                infoWindowTimer = new CountDownTimer(NONE_INFOWINDOW_RESET_TIME, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        if (markerOrigin != null) {
                                            markerOrigin.showInfoWindow();
                                        }
                                        if (mapView != null && cameraUpdate != null) {
                                            try {
                                                mapView.moveCamera(cameraUpdate);
                                            } catch (Exception e) {}
                                        }
                                        infoWindowTimer = null;
                                    }
                                };
                                infoWindowTimer.start();
                            }
                        }
                    }
            );

            // Tapping a window opens the place picker with request 7: target 0 for the origin,
            // whose marker carries a snippet, and -1 for any other marker. A link with
            // origin_address_only blocks this.
            mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {

                    if (app.getSchemeData() != null && app.getSchemeData().getSerializable("origin_address_only") != null) {
                        return;
                    }

                    Intent intentPlaceActivity = new Intent(CallCarActivity.this, PlaceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("point", dispatchInfo.getPoint());
                    // The snippet test tells origin from destination markers, since only origin
                    // markers are built with one.
                    bundle.putInt("target", marker.getSnippet() != null ? 0 : -1);
                    bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
                    bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
                    intentPlaceActivity.putExtras(bundle);
                    startActivityForResult(intentPlaceActivity, CallCarActivity.REQUEST_ADDRESS);
                }
            });

            // The origin's region check runs in the background. A true answer reruns setBusiness
            // so inhibit-check conditions disappear; a null answer changes nothing.
            if (CallCarActivity.this.dispatchInfo != null)
                if (CallCarActivity.this.dispatchInfo.getOrigin() != null)
                    new GetDiscountRegion(app, aBoolean -> {
                        if (aBoolean != null) {
                            isInhibitArea = aBoolean;

                            if (isInhibitArea)
                                setBusiness();
                        }
                    }).executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo.getOrigin().getLocation());

            // The starting camera frames the origin at DEFAULT_ZOOM_LEVEL. It is stored so the
            // retarget button and the timers can return to it.
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(dispatchInfo.getOrigin().getLocation(), DEFAULT_ZOOM_LEVEL);
            mapView.moveCamera(cameraUpdate);

            // Cleared so the first doDirection after this fetches routes afresh.
            normalDirection = null;
            prefareDirection = null;
        }

    };

    /**
     * The list is stored even when null. setCoupon runs only when the selected condition allows
     * coupons.
     */
    private OnTaskCompleted<ArrayList<PayCouponBean>> getCouponV6Handler = result -> {
        couponList = result;

        if (couponList != null && dispatchInfo.getSelectedCondition().isCouponAllow())
            setCoupon();
    };

    /**
     * filterSigning turns a null result into an empty list. A failed fetch therefore leads
     * setSigning to the no-signing text with the button disabled, and no second fetch starts.
     */
    private final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListHandler = result -> {
        signingList = filterSigning(result);
        if (signingList != null && dispatchInfo.getSelectedPayMethod().getPayUi() == 4)
            setSigning();
    };
    /**
     * The first signing returned becomes the discount signing for pay UI 7, or the reimburse
     * signing for pay UI 8. setSigning runs even for an empty result; for UI 8 without a signing
     * it then asks for the redirect URL.
     */
    private final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListV2Handler = result -> {

        if (result != null && result.size() > 0) {
            if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7)
                dispatchInfo.setDiscountSigning(result.get(0));
            else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8)
                dispatchInfo.setReimburseSigning(result.get(0));
        }
        setSigning();
    };

    /**
     * There are three outcomes. A success with a work id starts the waiting dialog, polling from
     * state "0" and a 250-second timeout. A failure with text in the work id field shows that
     * text, and anything else shows the generic failure. Loading is cancelled in every case.
     */
    private final OnTaskCompleted<DoDispatch.Result> doDispatchHandler = new OnTaskCompleted<DoDispatch.Result>() {
        @Override
        public void onTaskCompleted(DoDispatch.Result result) {
            if (result != null && result.isSuccess() && result.getWorkId().length() > 0) {
                showDispatchDialog();
                startPollingWorkState(result.getWorkId(), "0");
                // Callbacks left from an earlier dispatch are removed, so only one timeout is ever
                // pending.
                if (dispatchTimeOutHandler != null) {
                    dispatchTimeOutHandler.removeCallbacksAndMessages(null);
                }
                dispatchTimeOutHandler = new Handler();
                // On timeout the work is cancelled on the server, treated as a failed search and
                // removed locally. The dialog then closes and the idle timer restarts.
                dispatchTimeOutRunnable = new Runnable() {
                    public void run() {
                        new WorkIdCancel(app, null).executeOnExecutor(Executors.newSingleThreadExecutor(), result.getWorkId());
                        onFocusWorkSearchFail();
                        removeWorkByWorkId(result.getWorkId());
                        dismissDispatchDialog();
                        startCallcarTimer();
                    }
                };

                dispatchTimeOutHandler.postDelayed(dispatchTimeOutRunnable, DISPATCH_TIME_OUT);
            } else if (result != null && !result.isSuccess() && result.getWorkId().length() > 0) {
                // On a failed dispatch the work id field carries the message shown to the user.
                JDialog.showDialog(CallCarActivity.this, getString(R.string.note), result.getWorkId(), -1, getString(R.string.iknow), (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                // doDispatch stopped the idle timer, so it restarts whenever no dispatch is
                // waiting.
                startCallcarTimer();
            } else {
                JDialog.showDialog(CallCarActivity.this, getString(R.string.note), getString(R.string.call_car_dispatch_api_fail), -1, getString(R.string.iknow), (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                startCallcarTimer();
            }

            JDialog.cancelLoading();
        }
    };
    private final OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new OnTaskCompleted<MPointBalance>() {

        @Override
        public void onTaskCompleted(MPointBalance result) {
            // getMPointBalance showed this loading.
            JDialog.cancelLoading();

            // A null result keeps the old balance and time, so the next three-minute check still
            // sees the balance as stale.
            if (result != null) {
                lastTimeGetMPointBalance = System.currentTimeMillis();
                mPointBalance = result;

                // The balance row is shown only while points (pay UI 5) are the selected method.
                if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5) {
                    strokeCouponBalance.setVisibility(View.VISIBLE);
                    textCouponBalance.setVisibility(View.VISIBLE);
                    textCouponBalance.setText(getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(mPointBalance.getBalance())));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a successful login this returns before a layout is set, so no views, listeners
        // or map are created.
        if (!app.isLoginSuccess())
            return;
        setContentView(R.layout.activity_call_car);
        // findView must run before setListener, which attaches to the found views. init requests
        // the map last, once both are in place.
        findView();
        setListener();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerLocationListener(locationListener);
        // The timeout restarts with a full 250 s, not the time left, because onPause removed it.
        if (inDispatch)
            dispatchTimeOutHandler.postDelayed(dispatchTimeOutRunnable, 250 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes every pending callback, the dispatch timeout included, while the screen is
        // hidden.
        if (dispatchTimeOutHandler != null)
            dispatchTimeOutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        try {
            // If starting up throws, the origin falls back to the text origin button.
            super.onStart();
            startCallcarTimer();
        } catch (Exception e) {
            setBackup();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The idle timer and location listener stop with the screen. The three background tasks
        // below are cancelled with interruption only while they are running.
        stopCallcarTimer();
        unregisterLocationListener(locationListener);
        //call car 頁面關閉, 中斷定價
        if (getPreFare != null && getPreFare.getStatus() == AsyncTask.Status.RUNNING)
            getPreFare.cancel(true);
        //call car 頁面關閉, 中斷載點查詢
        if (getStopMission != null && getStopMission.getStatus() == AsyncTask.Status.RUNNING)
            getStopMission.cancel(true);
        //call car 頁面關閉, 中斷計算路費+起跳價
        if (getDirection != null && getDirection.getStatus() == AsyncTask.Status.RUNNING)
            getDirection.cancel(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dismissDispatchDialog goes through the overridden dismiss, which also clears the timeout
        // and inDispatch.
        dismissDispatchDialog();
        if (dispatchTimeOutHandler != null)
            dispatchTimeOutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cases use bare numbers that match the request constants, for example 7 for
        // REQUEST_ADDRESS and 11 for NEWEZPAY.
        switch (requestCode) {
            case 1:
                // Selecting the returned tab runs onTabSelected, which rebuilds the condition
                // pages for that business.
                if (resultCode == RESULT_OK && data.hasExtra("businessIndex")) {
                    dispatchInfo.setBusinessIndex(data.getIntExtra("businessIndex", 0));
                    tabBusiness.getTabAt(dispatchInfo.getBusinessIndex()).select();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The pay method index is set first, so the card key below uses the new pay
                    // UI. For example, fleet "pack-taxi", condition "C1" and pay UI 1 give
                    // "pack-taxi_C1_1".
                    dispatchInfo.setPayMethodIndex(data.getIntExtra("paymethod", 0));
                    if (data.hasExtra("card_id"))
                        businessSetting.edit()
                                .putString(String.format(Locale.TAIWAN, "%s_%s_%d", dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getCode(), dispatchInfo.getSelectedPayMethod().getPayUi()), data.getStringExtra("card_id"))
                                .apply();

                    // For prefare conditions the next getPreFare ignores its cache, since the fare
                    // request sends the pay UI.
                    if (dispatchInfo.getSelectedCondition().isPreFare()) {
                        isChangePayMethod = true;
                    }
                    // Drops the link's "pay" and "pay2" keys so setDefaultPayMethod stops forcing
                    // the linked method over this choice.
                    removeSchemePay();
                    setPaymethod();
                }
                break;
            case 3:
                if (resultCode == RESULT_OK && data.hasExtra("signing") && data.hasExtra("nego")) {
                    PaySigningBean signingBean = (PaySigningBean) data.getSerializableExtra("signing");
                    PpeNegoMsgBean ppeNegoMsgBean = (PpeNegoMsgBean) data.getSerializableExtra("nego");
                    PayCardBean payCardBean = (PayCardBean) data.getSerializableExtra("card_bean");
                    dispatchInfo.setSigning(signingBean);
                    // Stored so setSigning's scan later prefers a signing from the same company.
                    bankSetting.edit().putString("signing_company_id", signingBean.getCompanyId()).apply();
                    dispatchInfo.setNego(ppeNegoMsgBean);
                    // A card from the editor is kept only for mode "3" signings, which are paid by
                    // card.
                    if (signingBean.getMode().equals("3") && payCardBean != null)
                        dispatchInfo.setCreditCard(payCardBean);
                    setSigning();
                }
                break;
            case 5:
                // This runs whatever the result code is; only an extra named "coupon" counts.
                try {
                    if (data != null && data.hasExtra("coupon")) {
                        final PayCouponBean couPayCouponBeanponBean = (PayCouponBean) data.getSerializableExtra("coupon");
                        // "noUse" is the picker's marker for choosing no coupon.
                        if (!"noUse".equals(couPayCouponBeanponBean.getCoupon())) {
                            // A coupon whose callflag the condition accepts is stored and applied.
                            // Otherwise a switch rule may move the user to a condition that
                            // accepts it.
                            if (dispatchInfo.getSelectedCondition().getCouponType().contains(couPayCouponBeanponBean.getCallflag())) {
                                bankSetting.edit().putString("coupon", couPayCouponBeanponBean.getCoupon()).apply();
                                dispatchInfo.setCoupon(couPayCouponBeanponBean);
                            } else {
                                // Switch rules are found by callflag and then by key "0".
                                // getOrDefault with an empty map makes an unknown callflag give
                                // null, which leads to the generic disable alert.
                                final CouponSwitch couponSwitch = app.getDispatchSettings().getCouponSwitch().getOrDefault(couPayCouponBeanponBean.getCallflag(), new HashMap<>()).get("0");//如果沒有取到couponSwitch是不會成功的

                                if (couponSwitch != null) {
                                    JDialog.showDialog(this, getString(R.string.note), couponSwitch.getMessage(), getString(R.string.iknow),
                                            getString(R.string.to_edit),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, true, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        // Resolves business, condition and pay method in
                                                        // turn. Each index must fall inside its list, or the
                                                        // matching failure message is shown.
                                                        final int businessIndex = dispatchInfo.findBusinessIndex(couponSwitch.getSwitchBusiness());
                                                        String alertMsg;

                                                        if (businessIndex >= 0 && businessIndex < dispatchInfo.getBusiness().size()) {
                                                            Business business = dispatchInfo.getBusiness(businessIndex);

                                                            int conditionIndex = dispatchInfo.findConditionIndex(business, couponSwitch.getSwitchCondition());

                                                            if (conditionIndex >= 0 && conditionIndex < dispatchInfo.getBusiness(businessIndex).getCondition().size()) {
                                                                Condition condition = business.getCondition(conditionIndex);

                                                                int paymethodIndex = dispatchInfo.findPaymethodIndex(condition, couponSwitch.getSwitchPaymethod());

                                                                int lastPayMethod;
                                                                // Pay method choice: the rule's own index, else the
                                                                // integer saved under "fleet_condition".
                                                                if (paymethodIndex >= 0 && paymethodIndex < condition.getPayMethod().size())
                                                                    lastPayMethod = paymethodIndex;
                                                                else//如果付費方式無法成功轉換
                                                                    lastPayMethod = businessSetting.getInt(String.format("%s_%s", business.getBfleetId(), condition.getCode()), -1);

                                                                // Anything still out of range becomes 0, the
                                                                // condition's first pay method.
                                                                lastPayMethod = lastPayMethod >= 0 && lastPayMethod < condition.getPayMethod().size() ? lastPayMethod : 0;

                                                                // The selection and coupon number are saved before
                                                                // the tab is selected. The rebuilt page's setCoupon
                                                                // can then find the saved number and apply the
                                                                // coupon, and return skips the failure dialog.
                                                                dispatchInfo.setBusinessIndex(businessIndex);
                                                                dispatchInfo.setConditionIndex(conditionIndex);
                                                                dispatchInfo.setPayMethodIndex(lastPayMethod);

                                                                writeSelection();
                                                                bankSetting.edit().putString("coupon", couPayCouponBeanponBean.getCoupon()).apply();
                                                                tabBusiness.getTabAt(businessIndex).select();
                                                                return;
                                                            }
                                                            // Test users also see the target ids that could not
                                                            // be found.
                                                            alertMsg = getString(R.string.call_car_switch_condition_fail) + (app.getMemberProfile().isTestUser() ? couponSwitch.getSwitchBusiness() + " > "+ couponSwitch.getSwitchCondition() : "");
                                                        } else {
                                                            alertMsg = getString(R.string.call_car_switch_business_fail) + (app.getMemberProfile().isTestUser() ?  couponSwitch.getSwitchBusiness() : "");
                                                        }
                                                        JDialog.showDialog(CallCarActivity.this, getString(R.string.note), alertMsg, -1,
                                                                new Object[]{getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface alertDialog, int alertWhich) {
                                                                        alertDialog.dismiss();
                                                                    }
                                                                }});
                                                    } catch (Exception e) {
                                                        // Any exception during the switch shows the rule's
                                                        // own fail message instead.
                                                        showCouponDisableAlert(couponSwitch.getFailMessage());
                                                    }
                                                }
                                            }, -1);
                                } else {
                                    showCouponDisableAlert(getString(R.string.call_car_callflag_coupon_disable));
                                }
                            }
                            // Refreshes the coupon button and route for both outcomes above.
                            setCoupon();
                        } else {
                            // The marker is saved so later setCoupon calls keep showing no coupon
                            // instead of picking one by themselves.
                            bankSetting.edit().putString("coupon", couPayCouponBeanponBean.getCoupon()).apply();
                            dispatchInfo.setCoupon(null);
                            btnCoupon.setText(getString(R.string.esigning_bill_select_coupon_no_use));
                            // The prefare request carries coupon fields, so it is fetched again
                            // without them.
                            if (dispatchInfo.getSelectedCondition().isPreFare())
                                getPreFare();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case 6:
                // Note and canned messages change only on an OK return; each is replaced only when
                // its extra is present.
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("ps"))
                        dispatchInfo.setExtraMessage(data.getStringExtra("ps"));
                    if (data.hasExtra("driverCannedMessage"))
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("driverCannedMessage"));
                    setDriverMessage();
                }
                break;
            case 7:
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("point"))
                        dispatchInfo.setPoint((ArrayList<Address>) data.getSerializableExtra("point"));
                    if (data.hasExtra("disp_msg"))
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("disp_msg"));
                    if (data.hasExtra("addr_desc"))
                        dispatchInfo.setExtraMessage(data.getStringExtra("addr_desc"));

                    // New addresses make every cached route, fare and prefare invalid.
                    normalDirection = null;
                    prefareDirection = null;
                    estimateFareList = null;
                    fixFarehashMap.clear();
                    // With no destination left, the destination button is hidden.
                    if (dispatchInfo.getDestination() == null)
                        btnDest.setVisibility(View.GONE);
                    // setBusiness reruns because GPS-limited businesses and conditions depend on
                    // the origin. The map is then resized and the ETA and message refreshed for
                    // the new points.
                    setBusiness();
                    setSlideBottomLayoutHeight();
                    getArriveTime();
                    setDriverMessage();
                } else {
                    // On cancel, null placeholders are removed. showStopNoOffAddrDialog or
                    // showEditDestDialog appended them before the picker opened.
                    for (Iterator<Address> iterator = dispatchInfo.getPoint().iterator(); iterator.hasNext();) {
                        Address address = iterator.next();
                        if (address == null) {
                            iterator.remove();
                        }
                    }
                }
                break;
            case 9:
                // The point balance is refetched whatever the add page returned.
                getMPointBalance();
                break;
            case 10:
                // Returning from the pay page refreshes the point balance (UI 5) or the discount
                // balance (UI 7 with a signing), then redraws the pay method.
                if (dispatchInfo.getBusiness() != null) {
                    if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5)
                        getMPointBalance();
                    else if(dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && dispatchInfo.getDiscountSigning() != null)
                        getDiscountBalance();
                    setPaymethod();
                }
                break;
            case 11:
                // Stores the card under the same "fleet_condition_payUi" key as case 2, but leaves
                // the prefare flag and the link keys alone.
                dispatchInfo.setPayMethodIndex(data.getIntExtra("paymethod", 0));
                if (data.hasExtra("card_id"))
                    businessSetting.edit()
                            .putString(String.format(Locale.TAIWAN, "%s_%s_%d", dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getCode(), dispatchInfo.getSelectedPayMethod().getPayUi()), data.getStringExtra("card_id"))
                            .apply();
                setPaymethod();
                break;
            case 12:
                // For pay UI 7 with no discount signing, one is fetched with code "5"; the balance
                // refreshes either way.
                if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && dispatchInfo.getDiscountSigning() == null)
                    getSigningListV2("5");
                getDiscountBalance();
                break;
            case 13:
                // Only redraws the agent state when dispatchInfo holds an agent flag.
                if (dispatchInfo != null && dispatchInfo.getIsCarCallAgent() != null)
                    setCallCarAgent();
                break;
            case 14:
                // For the reimburse page, a missing signing is fetched with code "4". When one
                // exists, an OK result may replace both the signing and the card.
                if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8) {
                    if (dispatchInfo.getReimburseSigning() == null) {
                        getSigningListV2("4");
                    } else {
                        if (resultCode == RESULT_OK) {
                            PaySigningBean paySigningBean = (PaySigningBean) data.getSerializableExtra("signing");
                            PayCardBean payCardBean = (PayCardBean) data.getSerializableExtra("card_bean");

                            if (paySigningBean != null)
                                dispatchInfo.setReimburseSigning(paySigningBean);
                            if (payCardBean != null)
                                dispatchInfo.setCreditCard(payCardBean);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the current dispatchInfo as a cancel result, so the caller keeps edits to
        // addresses and messages.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("dispatchInfo", dispatchInfo);
        intent.putExtras(bundle);
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    /**
     * 取得折扣餘額，付款方式為 7 時顯示餘額
     */
    private final OnTaskCompleted<PrePayBalance> getDiscountBalanceHandler = new OnTaskCompleted<PrePayBalance>() {
        @Override
        public void onTaskCompleted(PrePayBalance balance) {
            // A null balance keeps the cached one. A stored time lets setSigning skip the next
            // fetch for three minutes.
            if (balance != null) {
                lastTimeGetDiscountBalance = System.currentTimeMillis();
                discountBalance = balance;
                if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {
                    textSigningBalance.setText(getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(discountBalance.getBalance())));
                    textSigningBalance.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * 依客戶類型設定代叫車提示
     */
    private final OnTaskCompleted<CustomInfo> getCustomInfoHandler = new OnTaskCompleted<CustomInfo>() {
        @Override
        public void onTaskCompleted(CustomInfo bean) {
            // Each customer type "normal" or "shop" goes to setCallCarAgentAlert, and other types
            // are ignored.
            if (bean != null && bean.typeList != null && bean.typeList.size() > 0) {
                for (CustomInfo.CustomTypeList typeList : bean.typeList) {
                    switch (typeList.getCustType()) {
                        case "normal":
                        case "shop":
                            setCallCarAgentAlert(typeList);
                            break;
                    }
                }
            }
        }
    };

    /**
     * 取得活動訊息
     */
    private final OnTaskCompleted<ActivityInfo> getActivityInfoHandler = new OnTaskCompleted<ActivityInfo>() {
        @Override
        public void onTaskCompleted(ActivityInfo activityInfo) {
            // A non-null value makes the call button show showActivityAlert instead of
            // dispatching.
            CallCarActivity.this.activityInfo = activityInfo == null ? null : activityInfo;
        }
    };

    /**
     * reimburse 客戶保轉址
     */
    private final OnTaskCompleted<String> getPaymentRedirectionHandler = new OnTaskCompleted<String>() {
        @Override
        public void onTaskCompleted(String redirectUrl) {
            // getPaymentRedirection showed this loading.
            JDialog.cancelLoading();
            //只有在付款方式為 8 且尚無報帳簽單時，才儲存轉址
            if (redirectUrl != null && redirectUrl.length() > 0 && dispatchInfo.getSelectedPayMethod().getPayUi() == 8 && dispatchInfo.getReimburseSigning() == null)
                app.getMemberProfile().setReimburseUrl(redirectUrl);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //每次手指按到螢幕關閉舊的叫車timer，並開啟新的timer
        stopCallcarTimer();
        // Only touches that no child view consumed reach this method, and each one restarts the
        // idle countdown from its full length.
        startCallcarTimer();
        return super.onTouchEvent(event);
    }

	private void findView() {        	
		btnBack = findViewById(R.id.btn_back);
		tabBusiness = findViewById(R.id.tab_business);
		btnMoreBusiness = findViewById(R.id.btn_more_business);		
		btnRetarget = findViewById(R.id.btn_retarget);
		btnCallTaxi = findViewById(R.id.btn_call_car);
		btnDriverMessage = findViewById(R.id.btn_driver_message);		
		btnPayMethod = findViewById(R.id.btn_paymethod);
		cbBonus = findViewById(R.id.checkbox_bonus);
		btnSigning = findViewById(R.id.btn_signing);
    	titleSigning = findViewById(R.id.title_signing);		
		btnCoupon = findViewById(R.id.btn_coupon);
		textEstimate = findViewById(R.id.text_estimate);
		textEstimateFare = findViewById(R.id.text_estimate_fare);
		viewTip = findViewById(R.id.view_tip);
		btnTip = findViewById(R.id.btn_tip);
		textTip = findViewById(R.id.text_tip);
		viewSlide = findViewById(R.id.view_slide_menu);
		viewEstimate = findViewById(R.id.view_estimate);
		viewSigning = findViewById(R.id.view_signing);
    	strokeSigning = findViewById(R.id.stroke_signing);		
    	strokeCoupon = findViewById(R.id.stroke_coupon);		
		viewPager = findViewById(R.id.viewPager);
		textDestAddr = findViewById(R.id.text_dest_address);
		constraintLayout = findViewById(R.id.constraint);
	    btnOrigin = findViewById(R.id.btn_origin);
	    btnDest = findViewById(R.id.btn_dest);
        btnDestHint = findViewById(R.id.btn_dest_hint);
        textDestHint = findViewById(R.id.text_dest_hint);

        btnOpenCoupon = findViewById(R.id.btn_open_coupon);
        btnPersonal = findViewById(R.id.btn_personal);
        btnPay = findViewById(R.id.btn_pay);
        btnOther = findViewById(R.id.btn_other);	
	        
        // These two are looked up inside btnOrigin, so the ids resolve to that button's children
        // and not elsewhere in the layout.
        textOriginAddr = btnOrigin.findViewById(R.id.text_address);
        textArriveTime = btnOrigin.findViewById(R.id.text_arrive_time);
        
        
        textSigning = findViewById(R.id.text_signing);
        textSigningBalance = findViewById(R.id.text_signing_balance);      
        btnCallCarAgent = findViewById(R.id.btn_call_car_agent);
        textCouponBalance = findViewById(R.id.text_coupon_balance);   
        strokeCouponBalance = findViewById(R.id.stroke_coupon_balance);                
    }

	private void setListener() {
		// The cancel result carries dispatchInfo plus its note and canned messages as separate
		// extras.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("dispatchInfo", dispatchInfo);
				bundle.putString("ps", dispatchInfo.getExtraMessage());
				bundle.putSerializable("driverCannedMessage", dispatchInfo.getDriverText());
				intent.putExtras(bundle);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		btnMoreBusiness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request 1. The chosen index comes back in onActivityResult and selects the
				// matching tab.
				Intent intent = new Intent(CallCarActivity.this, CarKindActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("business", dispatchInfo.getBusiness());
				bundle.putString("selectedBusiness", dispatchInfo.getSelectedBusiness().getBfleetId());
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});

		btnRetarget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(mapView == null) {
					return;
				}

				// Before any framing is stored, the retarget button falls back to the origin at
				// zoom 14.
				if (cameraUpdate != null) {
					mapView.moveCamera(cameraUpdate);
				} else {
					mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(dispatchInfo.getOrigin().getLocation(), 14));
				}

				if (markerOrigin != null) {
					markerOrigin.showInfoWindow();
				}
			}
		});

		btnDriverMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CallCarActivity.this, MsgsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("ps", dispatchInfo.getExtraMessage());
				bundle.putSerializable("driverCannedMessage", dispatchInfo.getDriverText());
				intent.putExtras(bundle);
				startActivityForResult(intent, 6);
			}
		});

		tabBusiness.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The tag is the Business that setBusinessTab attached to this tab.
				Business businessTemp = (Business)tab.getTag();
				dispatchInfo.setBusinessIndex(tab.getPosition());
				// Pages are rebuilt before one is chosen, because setCurrentItem needs the new
				// adapter.
				setCondition();

				// 上次點選的叫車條件 從memory or local
				String lastCondition = businessSetting.getString(businessTemp.getBfleetId(), "");
				// The condition is the one remembered for this fleet id while isMemoryCondition
				// holds. An out-of-range result becomes 0.
				int conditionIndex = 0;
				if(isMemoryCondition){
					conditionIndex = dispatchInfo.findConditionIndex(businessTemp, lastCondition);
				}
				if (conditionIndex < 0 || conditionIndex > businessTemp.getCondition().size() - 1) {
					conditionIndex = 0;
				}

				// 如果從外部 scheme intent, 而且有condition參數值
				Bundle data  = app.getSchemeData();
				// Link data wins over intent extras. The "condition" key is removed after use, so
				// it affects only one tab selection.
				if(data == null){
					data = getIntent().getExtras();
				}
				if (data != null) {
					lastCondition = data.getString("condition");
					if (lastCondition != null) {
						data.remove("condition");
						int schemeIndex = dispatchInfo.findConditionIndex(businessTemp, lastCondition);
						// only a condition found in this business replaces the index chosen above
						if (schemeIndex >= 0 && schemeIndex < businessTemp.getCondition().size()) {
							conditionIndex = schemeIndex;
						}
					}
				}
				// Page 0 is the header that leads to the previous business, so condition i sits at
				// page i + 1; condition 2 is page 3.
				viewPager.setCurrentItem(conditionIndex + 1);

				// Saved so setDefaultBusiness reopens this business next time.
				businessSetting.edit().putString("last_business",businessTemp.getBfleetId()).apply();
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Reselection runs the same work, so flows that select the tab already shown still
				// rebuild its pages.
				onTabSelected(tab);
			}
		});




		btnPayMethod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dispatchInfo.getBusiness() == null){
					return;
				}

				Intent intent = new Intent(CallCarActivity.this, PaySelectPaymethod.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("paymethod", dispatchInfo.getSelectedCondition().getPayMethod());
				bundle.putInt("selected_paymethod", dispatchInfo.getPayMethodIndex());
				// Only card payment (UI 1) passes the current card id, and an empty string when no
				// card is chosen.
				if(dispatchInfo.getSelectedPayMethod().getPayUi() == 1){
					bundle.putString("selected_card_id", dispatchInfo.getCreditCard() == null ? "" : dispatchInfo.getCreditCard().getId());
				}
				bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
				intent.putExtras(bundle);
				startActivityForResult(intent, 2);
			}
		});
		cbBonus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking sends the first six digits of the card number for a bonus check. A
				// failed or null answer unticks the box and shows a notice.
				if(isChecked && dispatchInfo.getCreditCard() != null) {
					BonusValidate bonusValidate = new BonusValidate(app, new OnTaskCompleted<BonusValidate.Response>() {
						@Override
						public void onTaskCompleted(BonusValidate.Response res) {
							if (res != null && res.isValid()) {
								dispatchInfo.setCreditCardBonus(true);
							} else {
								dispatchInfo.setCreditCardBonus(false);
								cbBonus.setChecked(false);
								JDialog.showMessage(CallCarActivity.this,
										getString(R.string.note),
										getString(R.string.call_car_no_bonus));
							}
							JDialog.cancelLoading();
						}
					});
					// Loading is shown after the task starts and cancelled in its handler.
					bonusValidate.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo.getCreditCard().getCardNum().substring(0,6));
					JDialog.showLoading(CallCarActivity.this);
				} else {
					// Unticking, or ticking with no card, clears the bonus flag.
					dispatchInfo.setCreditCardBonus(false);
				}
			}
		});
		btnSigning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dispatchInfo.getBusiness() == null){
					return;
				}

				// Pay UI 7 opens the discount screen with request 12 and UI 8 the reimburse flow;
				// any other UI opens the signing editor with request 3.
				if(dispatchInfo.getSelectedPayMethod().getPayUi() == 7){ //優惠預付款
					Intent intent = new Intent(CallCarActivity.this, ActivityDiscountMain.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("signing", dispatchInfo.getDiscountSigning());
					intent.putExtras(bundle);
					startActivityForResult(intent, 12);
				}
				else if(dispatchInfo.getSelectedPayMethod().getPayUi() == 8){ //報帳簽單
					// 有報帳簽單、mode 為 4 且有簽單號碼，跳簽單選填頁
					if(dispatchInfo.getReimburseSigning()!=null
							&& dispatchInfo.getReimburseSigning().getMode().equals("4")
							&& dispatchInfo.getReimburseSigning().getSigningNo().length() > 0 ){

						// A mode "4" reimburse signing with a number opens the editor with request
						// 14. Otherwise the stored redirect URL, if any, opens in a web view, and
						// with neither nothing happens.
						Intent intent = new Intent(CallCarActivity.this, EditSigning.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("signing", dispatchInfo.getReimburseSigning());
						intent.putExtras(bundle);
						startActivityForResult(intent, 14);

					}
					else  if(app.getMemberProfile().getReimburseUrl()!= null &&
							app.getMemberProfile().getReimburseUrl().length() > 0 ){
						//打開報帳網頁
						MWebView.open(CallCarActivity.this,"", app.getMemberProfile().getReimburseUrl());
					}
				}else{
					Intent intent = new Intent(CallCarActivity.this, EditSigning.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("signing", dispatchInfo.getSigning());
					bundle.putSerializable("nego", dispatchInfo.getNego());
					bundle.putInt("carpool_mode", 0);

					intent.putExtras(bundle);
					startActivityForResult(intent, 3);
				}

			}
		});
		btnDestHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocked only when the link fixes both the origin and the destination.
				if(app.getSchemeData() != null &&
						app.getSchemeData().getSerializable("origin_address_only") != null &&
						app.getSchemeData().getSerializable("destination_address_only") != null) {
					return;
				}

				Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("point", dispatchInfo.getPoint());
				// Target index is 1 in the callcar build or with at most one point, else the last
				// index; three points give 2.
				bundle.putInt("target", getPackageName().equals("com.obtetec.callcar") || dispatchInfo.getPoint().size() <=1 ? 1 : dispatchInfo.getPoint().size() - 1);
				bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
				bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
				intent.putExtras(bundle);
				startActivityForResult(intent, 7);
			}
		});

		btnTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTipChooser();
			}
		});

		btnCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request 5. The result is handled even without RESULT_OK.
				Intent intent = new Intent(CallCarActivity.this, PaySelectCoupon.class);
				Bundle bundle = new Bundle();
				try {
					if(dispatchInfo.getCoupon() != null) {
						bundle.putString("used_coupon", dispatchInfo.getCoupon().getCoupon());
					}
					// The accepted coupon types are sent so the picker can filter. A failure here
					// is only recorded, and the picker still opens.
					bundle.putString("coupon_type", dispatchInfo.getSelectedCondition().getStringufyCouponType());
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				intent.putExtras(bundle);
				startActivityForResult(intent, 5);
			}
		});

		btnCallTaxi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loading is shown up front. Every branch below that stops short cancels it.
				if (!isDestroy() && !isFinishing()) {
					JDialog.showLoading(CallCarActivity.this);
				}
				// Invite data is sent before any check, so it goes out even when the call stops
				// later.
				sendInviteData();

				if(dispatchInfo.getBusiness() == null){
					return;
				}


				// Checks run in order and only the first match acts. Several branches end by
				// clicking this button again, which reruns the whole chain once the user has
				// resolved the problem.
				if ("noRegister".equals(dispatchInfo.getSelectedCondition().getCallCarButton()) || app.getMemberProfile().isGuest()) {
					JDialog.cancelLoading();
					UiHelper.loginLaterAct(CallCarActivity.this, false);
				}
				else if ("noShow".equals(dispatchInfo.getSelectedCondition().getCallCarButton())) {
					// "noShow" conditions cannot be called and show their no-car message instead.
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null, dispatchInfo.getSelectedCondition().getNoCarMsg(),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.iknow), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);
				}
				else if (app.getMemberProfile().isGuest()) {
					JDialog.cancelLoading();
					UiHelper.loginLaterAct(CallCarActivity.this, false);
				}
				else if (activityInfo != null) {
					// A pending campaign alert is shown instead of dispatching. Its buttons clear
					// activityInfo, so the next click goes past this check.
					JDialog.cancelLoading();
					showActivityAlert();
				}
				else if (dispatchInfo.getSelectedCondition().isMailCheck() && app.getMemberProfile().isMailConfirm() == false) {
					// Mail confirmation is checked online. A confirmed answer clicks the button
					// again; otherwise the dialog leads to the member page.
					JDialog.cancelLoading();
					JDialog.showLoading(CallCarActivity.this);
					GetEmail asyncTask = new GetEmail(app, new OnTaskCompleted<Boolean>() {
						@Override
						public void onTaskCompleted(Boolean confirmed) {
							if (confirmed != null && confirmed) {
								btnCallTaxi.performClick();
							}
							else {
								JDialog.showDialog(
										CallCarActivity.this, null, getString(R.string.call_car_email_check_msg),
										DialogInterface.BUTTON_POSITIVE,
										getString(R.string.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent(CallCarActivity.this, MenuMember.class);
												startActivity(intent);
											}
										}
								);
							}
							JDialog.cancelLoading();
						}
					});
					asyncTask.executeOnExecutor(Executors.newSingleThreadExecutor());
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPoint().size() < 2) {
					//預估費用 起訖點沒有值
					JDialog.cancelLoading();
					// Prefare conditions need an origin and a destination before a call.
					JDialog.showDialog(
							CallCarActivity.this, null, getString(R.string.call_car_no_destination),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && (dispatchInfo.getPreFare() != null) &&
						(dispatchInfo.getPreFare().getErrorMsg() != null && dispatchInfo.getPreFare().getErrorMsg().length() > 0)) {
					//cancel loading
					JDialog.cancelLoading();
					// A prefare that came back with an error is dropped and fetched again, and
					// this click does not dispatch.
					dispatchInfo.setPreFare(null);
					getPreFare();
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() == null) {
					//cancel loading
					JDialog.cancelLoading();
					// A prefare condition with no prefare yet cannot be called.
					JDialog.showDialog(
							CallCarActivity.this, null, getString(R.string.call_car_no_destination),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5 && mPointBalance.getBalance() == 0) {
					// Point payment (UI 5) with a zero balance is refused; a negative balance gets
					// the purse message below.
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.mpoint_call_car_no_balance).replace("@balance", String.valueOf(mPointBalance.getBalance()))
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5 && mPointBalance.getBalance() < 0) {
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.mpoint_call_car_purse_balance).replace("@balance", String.valueOf(mPointBalance.getBalance()))
					);
				}
				else if ((dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && dispatchInfo.getDiscountSigning()==null) //7：優惠預付款
						||(dispatchInfo.getDiscountSigning() != null &&  !dispatchInfo.getDiscountSigning().getMode().equals("5")) ) { //必須是預付款簽單才能
					// Refused when pay UI 7 has no discount signing. It is also refused when any
					// discount signing is held whose mode is not "5", whatever the pay UI.
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.discount_call_car_no_balance)
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && discountBalance != null && discountBalance.getBalance().intValue() == 0) { //7：優惠預付款
					// Zero and negative discount balances get the same two messages as points,
					// compared by their int value.
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.mpoint_call_car_no_balance).replace("@balance", String.valueOf(discountBalance.getBalance()))
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && discountBalance != null && discountBalance.getBalance().intValue() < 0) { //7：優惠預付款
					JDialog.cancelLoading();
					showMPonitNullBalanceDialog(
							getString(R.string.mpoint_call_car_purse_balance).replace("@balance", String.valueOf(discountBalance.getBalance()))
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() != null &&  //且有預估費用
						dispatchInfo.getSelectedPayMethod().getPayUi() == 5 && mPointBalance.getBalance() < dispatchInfo.getPreFare().getFare()) {
					// Points must cover the prefare. A balance of 150 against a fare of 200 fills
					// @balance with 150 and @fare with 200.
					JDialog.cancelLoading();
					showBalanceNotEnoughDialog(
							getString(R.string.mpoint_call_car_not_enough)
									.replace("@balance", String.valueOf(mPointBalance.getBalance()))
									.replace("@fare", String.valueOf(dispatchInfo.getPreFare().getFare()))
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() != null &&  //且有預估費用
						dispatchInfo.getSelectedPayMethod().getPayUi() == 7  && discountBalance.getBalance().intValue()<dispatchInfo.getPreFare().getFare()) { //7：優惠預付款
					// The same rule applies to the discount balance, compared as an int.
					JDialog.cancelLoading();
					showBalanceNotEnoughDialog(
							getString(R.string.mpoint_call_car_not_enough)
									.replace("@balance", String.valueOf(discountBalance.getBalance()))
									.replace("@fare", String.valueOf(dispatchInfo.getPreFare().getFare()))
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() != null &&  //且有預估費用
						dispatchInfo.getSelectedPayMethod().getPayUi() == 4 &&  //是簽單
						dispatchInfo.getSigning().getMode().equals("1") && dispatchInfo.getSigning().getSigningTask()!=null &&
						dispatchInfo.getSigning().getSigningTask().getQuota()<dispatchInfo.getPreFare().getFare() )
				{
					// A mode "1" signing with a signing task must have a quota of at least the
					// prefare.
					JDialog.cancelLoading();
					showErrorDialog(getString(R.string.mpoint_call_car_not_enough)
							.replace("@balance", String.valueOf(dispatchInfo.getSigning().getSigningTask().getQuota()))
							.replace("@fare", String.valueOf(dispatchInfo.getPreFare().getFare())));
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1 && dispatchInfo.getCreditCard() == null) {
					// Card payment (UI 1) needs a selected card.
					JDialog.cancelLoading();
					JDialog.showMessage(
							CallCarActivity.this,
							getString(R.string.note),
							getString(R.string.call_car_credit_card_not_selected)
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1 && dispatchInfo.getCreditCard() != null && dispatchInfo.getCreditCard().isExpired() > 0) {
					// An expiry value above 0 blocks the call. The button deletes the stored card
					// and opens the new-card page.
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this,
							getString(R.string.note),
							getString(R.string.call_car_card_expired),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.call_car_card_date_change),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The card is removed from the local store and from
									// dispatchInfo before setPaymethod, so the pay button no
									// longer shows it.
									PayDB payDB = new PayDB(CallCarActivity.this);
									payDB.open();
									payDB.deleteCreditCardWhere(dispatchInfo.getCreditCard().getId());
									payDB.close();
									dispatchInfo.setCreditCard(null);
									setPaymethod();

									Intent intent = new Intent(CallCarActivity.this, PayNewCreditCard.class);
									startActivity(intent);
								}
							}
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1 && dispatchInfo.getCreditCard() != null &&
						dispatchInfo.getCreditCard().isExpired() == 0 && checkCardSoonExpired == false)
				{
					// An expiry value of exactly 0 warns once, while values below 0 pass this
					// check.
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this,
							getString(R.string.note),
							getString(R.string.call_car_card_will_expired),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.later), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Marks the warning as seen and reruns the chain. setPaymethod
									// resets the flag, so another card is warned again.
									checkCardSoonExpired = true;
									btnCallTaxi.performClick();
								}
							},
							getString(R.string.call_car_card_date_change),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									PayDB payDB = new PayDB(CallCarActivity.this);
									payDB.open();
									payDB.deleteCreditCardWhere(dispatchInfo.getCreditCard().getId());
									payDB.close();
									dispatchInfo.setCreditCard(null);
									setPaymethod();

									Intent intent = new Intent(CallCarActivity.this, PayNewCreditCard.class);
									startActivity(intent);
								}
							}
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 && dispatchInfo.getSigning() == null) {
					// Signing payment (UI 4) needs a signing.
					JDialog.cancelLoading();
					JDialog.showMessage(
							CallCarActivity.this,
							getString(R.string.note),
							getString(R.string.esigning_not_selected)
					);
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 && !dispatchInfo.getSigning().isRideTime()) {
					// The signing must also be usable at the current time; its own message
					// explains when.
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this,
							getString(R.string.note),
							dispatchInfo.getSigning().getRideTimeMsg(),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.ok)
					);
				}
				else if (dispatchInfo.getSelectedCondition().isPurseCheck() && (mPointBalance.getBalance() < 0)) {
					// Conditions with a purse check refuse a negative point balance, whatever the
					// pay method.
					JDialog.cancelLoading();
					showPurseCheckDialog();
				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8 && dispatchInfo.getReimburseSigning() == null) {
					// Reimburse signing (UI 8) needs a signing first.
					JDialog.cancelLoading();
					showErrorDialog(getString(R.string.reimburse_signing_bill_none));

				}
				else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8 && dispatchInfo.getReimburseSigning() != null &&
						( dispatchInfo.getCreditCard() == null || (dispatchInfo.getCreditCard()!=null && dispatchInfo.getCreditCard().getCardType().equals("ThirdPay") )) ) //不能是第三方支付
				{
					// It also needs a card, and that card may not be of type ThirdPay.
					JDialog.cancelLoading();
					showErrorDialog(getString(R.string.reimburse_call_car_credit_card_not_selected_msg));
				}
				else if ( (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 &&
							dispatchInfo.getSigning().getMode().equals("3") && dispatchInfo.getCreditCard() == null ) ||
						 (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 &&
								 dispatchInfo.getSigning().getMode().equals("3") && dispatchInfo.getCreditCard()!= null && dispatchInfo.getCreditCard().getCardType().equals("ThirdPay") ) //不能是第三方支付
						) {
					// Mode "3" signings are paid by card, so a missing or ThirdPay card sends the
					// user to choose one in the signing editor.
					JDialog.cancelLoading();
					showCreditSigningNoCreditCardDialog();
				}
				else if ((dispatchInfo.getPoint().size() < 2 && dispatchInfo.getSelectedCondition().isButtonStopNoOffAddr()) ||
						(dispatchInfo.getPoint().size() > 1 && dispatchInfo.getPoint().get(dispatchInfo.getPoint().size() - 1) == null)) {
					// Refused when the condition needs a destination and only one point exists, or
					// when the last point is still a null placeholder.
					JDialog.cancelLoading();
					showStopNoOffAddrDialog();
				}
				// 3分鐘內發生過無車
				else if ((dispatchInfo.getPoint().size() < 2) && (System.currentTimeMillis() - 3 * 60 * 1000 < pickTeamSetting.getLong("last_no_car", 0)) &&
						(lastTimeShowEditDestAlert < pickTeamSetting.getLong("last_no_car", 0))) {
					// Within three minutes (180 000 ms) of a no-car result, a call without a
					// destination prompts once. showEditDestDialog stores a time later than the
					// no-car time, so the next click passes. With no car at t, a click at t + 100
					// s shows it.
					JDialog.cancelLoading();
					showEditDestDialog();
				}

				else if (busyBusiness.contains(dispatchInfo.getSelectedCondition().getBusyFlag())
						&& dispatchInfo.getSelectedCondition().getStopCallCar() == 1
						&& app.getDispatchSettings().getBusySwitch().get(dispatchInfo.getSelectedCondition().getBusyJump()) != null) {
					// A busy condition that stops calls offers its busy switch, but only if a
					// switch rule exists for its busy jump key.
					JDialog.cancelLoading();
					showBusySwitchDialog();
				}
				else if (dispatchInfo.getNoshowStopTime() > System.currentTimeMillis()) { //停止時間未到 不能叫車
					// Penalties for no-show, cancel and late cancel each block calls until their
					// end time. The dialog shows that time with the settings message.
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null,
							String.format("%s %s",app.getDispatchSettings().getNoshowStopMsg(),
									new SimpleDateFormat("yyyy年M月d日HH時mm分",Locale.TAIWAN).format(new Date(dispatchInfo.getNoshowStopTime()))),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.iknow)
					);
				}
				else if(dispatchInfo.getCancelStopTime() > System.currentTimeMillis()){
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null,
							String.format("%s %s",app.getDispatchSettings().getCancelStopMsg(),
									new SimpleDateFormat("yyyy年M月d日HH時mm分",Locale.TAIWAN).format(new Date(dispatchInfo.getCancelStopTime()))),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.iknow)
					);
				}
				else if(dispatchInfo.getLatecancelStopTime() > System.currentTimeMillis()){
					JDialog.cancelLoading();
					JDialog.showDialog(
							CallCarActivity.this, null,
							String.format("%s %s",app.getDispatchSettings().getLatecancelStopMsg(),
									new SimpleDateFormat("yyyy年M月d日HH時mm分",Locale.TAIWAN).format(new Date(dispatchInfo.getLatecancelStopTime()))),
							DialogInterface.BUTTON_POSITIVE,
							getString(R.string.iknow)
					);
				}
				else if(dispatchInfo.getStopMissions()!=null && !((dispatchInfo.getSelectedPayMethod().getPayUi() == 1) &&
						("ezpay".equals(dispatchInfo.getCreditCard().getCardNum())) &&
						(ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardToken().length() == 0 ||
								ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardKey().length() > 0)) ){

					// Stop missions apply unless the card is the "ezpay" entry and its token is
					// empty or its key is set. Those cases fall through to the EZPay branches
					// below.
					JDialog.cancelLoading();
					// The mission is picked by the condition's dynamic flag. Without a matching
					// mission, the call dispatches straight away.
					String dynamicFlag = dispatchInfo.getSelectedCondition().getDynamicFlag();

					StopMission stopMission =dispatchInfo.getStopMissions(dynamicFlag) ;

					if(stopMission!=null) {
						try {

							String startTime = stopMission.getStartTime();

							if (!isShowStopMissionAlert) {
								JDialog.showLoading(CallCarActivity.this);

								// Missions are fetched again so the dialog uses current data. A
								// null answer dispatches directly.
								getStopMission = new StopMissionGet(app, new OnTaskCompleted<HashMap<String, StopMission>>() {
									@Override
									public void onTaskCompleted(HashMap<String, StopMission> stopMissionMap) {
										if (stopMissionMap != null) {
											try {
												dispatchInfo.setStopMissions(stopMissionMap);

												StopMission NewStopMission = dispatchInfo.getStopMissions(dynamicFlag);

												// When compareToDate on the start time is false, the
												// after-key text is used and the main button
												// switches condition instead of dispatching.
												boolean isYesterday = !UiHelper.compareToDate(NewStopMission.getStartTime());

												String mainBtnText = isYesterday ? NewStopMission.getAfterkey() : NewStopMission.getBeforekey();
												String subBtnText = NewStopMission.getBeforekey();
												String nocouponBtnText = NewStopMission.getNocoupon();
												String msg = NewStopMission.getMsg();
												String mode = NewStopMission.getMode();

												// In "coupon" mode, the second button dispatches
												// when a coupon is applied and moves to the
												// busy-switch condition when none is.
												if (mode.equals("coupon")) {
													if (dispatchInfo.getCoupon() != null) {//優惠券跳提示頁 //有下優惠券才跳提示
														JDialog.showDialog(CallCarActivity.this, getString(R.string.note), msg, DialogInterface.BUTTON_POSITIVE,
																new Object[]{getString(R.string.to_share),
																		(DialogInterface.OnClickListener) (dialog, which) -> {
																			Intent intent = new Intent(CallCarActivity.this, MenuShareCoupon.class);
																			startActivity(intent);
																		},
																		subBtnText,
																		(DialogInterface.OnClickListener) (dialog, which) -> doDispatch()
																});

														JDialog.cancelLoading();
													}
													else{ //沒有使用優惠券
														JDialog.showDialog(CallCarActivity.this, getString(R.string.note), msg, DialogInterface.BUTTON_POSITIVE,
																new Object[]{getString(R.string.to_share),
																		(DialogInterface.OnClickListener) (dialog, which) -> {
																			Intent intent = new Intent(CallCarActivity.this, MenuShareCoupon.class);
																			startActivity(intent);
																		},
																		nocouponBtnText,
																		(DialogInterface.OnClickListener) (dialog, which) -> setBusySwitch()
																});

														JDialog.cancelLoading();
													}
												}
												else if (mode.equals("deadline")) {
													// In "deadline" mode the message is prefixed with
													// the start time read from the earlier mission.
													JDialog.showDialog(CallCarActivity.this, getString(R.string.note), startTime + msg, DialogInterface.BUTTON_POSITIVE,
															new Object[]{getString(R.string.to_edit),
																	(DialogInterface.OnClickListener) (dialog, which) -> {
																		Intent intent = new Intent(CallCarActivity.this, MenuShareCoupon.class);
																		startActivity(intent);
																	},
																	mainBtnText,
																	(DialogInterface.OnClickListener) (dialog, which) -> {
																		if (isYesterday) {
																			setBusySwitch();
																		} else {
																			doDispatch();
																		}
																		dialog.dismiss();
																	}
															});

													JDialog.cancelLoading();
												}
											} catch (Exception e) {
												// A failure while reading the fresh mission falls
												// back to dispatching.
												CrashUtil.logException(e);
												doDispatch();
											}
										}
										else{
											doDispatch();
										}
									}
								});
								getStopMission.executeOnExecutor(Executors.newSingleThreadExecutor());
								return;
							}
						}catch(Exception e){
							CrashUtil.logException(e);
						}
					}
					// Reached when no mission matches or the alert flag is set, and the call
					// dispatches at once.
					doDispatch();
				}
				// 有綁定，但是為空的情況

				else if ((dispatchInfo.getSelectedPayMethod().getPayUi() == 1) &&
						("ezpay".equals(dispatchInfo.getCreditCard().getCardNum())) &&
						(ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardToken().length() == 0)) {
					// A bound "ezpay" entry without a token asks the user to bind it or change the
					// pay method.
					JDialog.cancelLoading();
					if (ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardToken().length() == 0) {
						showEditEZPayDialog();
					} else {
						doDispatch();
					}
				}

				else if ((dispatchInfo.getSelectedPayMethod().getPayUi() == 1) &&
						("ezpay".equals(dispatchInfo.getCreditCard().getCardNum())) &&
						(ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardToken().length() > 0) &&
						(ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardKey().length() > 0)) {

					// With both token and key, the binding is checked online. Status "S"
					// dispatches and any other status asks to rebind; a null answer only cancels
					// loading.
					JDialog.cancelLoading();
					JDialog.showLoading(CallCarActivity.this);
					EZPayGetBindingInfo ezPayGetBindingInfo = new EZPayGetBindingInfo(new OnTaskCompleted<EZPayGetBindingInfo.Result>() {
						@Override
						public void onTaskCompleted(EZPayGetBindingInfo.Result res) {
							if (res != null) {
								if ("S".equals(res.getPaymentTokenStatus())) {
									//有綁定、有信用卡資訊
									doDispatch();
								}
								else {
									showEditEZPayDialog();
								}
							}

							JDialog.cancelLoading();
						}
					});
					ezPayGetBindingInfo.executeOnExecutor(Executors.newSingleThreadExecutor(),
							ezPayGetBindingInfo.new Request(ThirdPay.getEZPayBeanFromDB(CallCarActivity.this).getCardToken()));

				}
				else {
					// Every check passed.
					doDispatch();
				}
			}
		});


		btnOrigin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(app.getSchemeData() != null &&
						app.getSchemeData().getSerializable("origin_address_only") != null) {
					return;
				}

				Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("point", dispatchInfo.getPoint());
				// The origin picker always edits point 0, unless a link fixes the origin.
				bundle.putInt("target", 0);
				bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
				bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
				intent.putExtras(bundle);
				startActivityForResult(intent, 7);
			}
		});

		btnDest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(app.getSchemeData() != null &&
						app.getSchemeData().getSerializable("destination_address_only") != null) {
					return;
				}

				Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("point", dispatchInfo.getPoint());
				// The destination target is the last index, or 1 when only the origin exists.
				bundle.putInt("target", dispatchInfo.getPoint().size() > 1 ? dispatchInfo.getPoint().size() - 1 : 1);
				bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
				bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
				intent.putExtras(bundle);
				startActivityForResult(intent, 7);
			}
		});

		btnOpenCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Opens the menu with its coupon section requested.
				bundle.putBoolean("isToOpenCoupon", true);
				changePage(Page.PAGE_MENU, bundle, null);
			}
		});

		btnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request 10 routes the return to the pay refresh branch.
				changePage(Page.PAGE_MPAY, null, 10);
			}
		});

		btnPersonal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(Page.PAGE_MENU, null, null);
			}
		});
		btnOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(Page.PAGE_OTHER, null, null);
			}
		});
		btnCallCarAgent.setOnClickListener(v -> {
			Intent intent = new Intent(this, ActivityCallCarAgent.class);
			startActivityForResult(intent, 13);
		});
	}

    private void init() {
        // The fragment must be attached before getMapAsync. onMapReadyHandler then continues
        // setup.
        addMapFragment();
        mapFragment.getMapAsync(onMapReadyHandler);
    }

    private void setBackup() {
        // Shows the origin as text when the map is not used or onStart failed.
        btnOrigin.setVisibility(View.VISIBLE);
        textOriginAddr.setText(dispatchInfo.getOrigin().getDisplay());
    }

    private void mapUiSettings() {

        // The location layer is turned on only with location permission.
        if (checkLocationPermission())
            //noinspection MissingPermission
            mapView.setMyLocationEnabled(true);
        else
            mapView.setMyLocationEnabled(false);

        // Zoom is limited to 5–20. Tilt, rotation, compass, toolbar and built-in buttons are off;
        // the screen's retarget button takes the place of the location button.
        mapView.setMaxZoomPreference(20.0F);
        mapView.setMinZoomPreference(5.0F);

        UiSettings uiSettings = mapView.getUiSettings();
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
    }


    private void addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A new fragment replaces whatever is in map_container, and mapFragment is kept for later
        // sizing.
        mapFragment = SupportMapFragment.newInstance();
        fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

    private void setDriverMessage() {
        // Parts are joined with the full-width comma "，": canned messages, the free note, the hail
        // message and, in the callcar build, its fixed message. Canned "A" and note "B" give
        // "A，B".
        StringBuilder sb = new StringBuilder();
        if (dispatchInfo.getDriverText() != null && dispatchInfo.getDriverText().size() > 0) {
            sb.append(UiHelper.Map2Str(dispatchInfo.getDriverText()));
        }
        if (dispatchInfo.getExtraMessage() != null && dispatchInfo.getExtraMessage().length() > 0) {
            if (sb.length() > 0)
                sb.append("，");
            sb.append(dispatchInfo.getExtraMessage());
        }
        long schemeHailTime = app.getSharedPreferences("PickTeam", MODE_PRIVATE).getLong("scheme_hail_time", 0L);
        if (dispatchInfo.getExtraMessageHail() != null && dispatchInfo.getExtraMessageHail().length() > 0 &&
                System.currentTimeMillis() - schemeHailTime <= (10 * 60 * 1000)) {        // Hail time in the latest 10 minutes.
            if (sb.length() > 0)
                sb.append("，");
            sb.append(dispatchInfo.getExtraMessageHail());
        }

        if ("com.obtetec.callcar".equals(getPackageName())) {
            if (sb.length() > 0)
                sb.append("，");
            sb.append(dispatchInfo.getExtraMessageCallcar());
        }

        // Empty text falls back to the placeholder in the main colour; filled text uses the
        // comment colour.
        btnDriverMessage.setText(sb.length() == 0 ? getString(R.string.address_driver_message) : sb);
        btnDriverMessage.setTextColor(sb.length() == 0 ? getResources().getColor(R.color.main_style) : getResources().getColor(R.color.text_comment));
    }

    private void setBusiness() {
        // Each call starts again from the configured businesses, so reruns from doCheckBusy or the
        // region check filter afresh.
        ArrayList<Business> availableBusinessList = new ArrayList<>(app.getDispatchSettings().getBusiness().size());

        for (Business bs : app.getDispatchSettings().getBusiness()) {
            // English titles are set on the configured Business objects themselves, before they
            // are copied.
            if(app.getLocaleStr().equals("en")){
                switch (bs.getBfleetId()) {
                    case "pack-black":
                        bs.setTitle(getString(R.string.call_car_business_limo));
                        break;
                    case "pack-fix":
                        bs.setTitle(getString(R.string.call_car_business_fix));
                        break;
                    case "pack-fix0":
                        bs.setTitle(getString(R.string.call_car_business_fix));
                        break;
                    case "pack-special":
                        bs.setTitle(getString(R.string.call_car_business_special));
                        break;
                    case "pack-taxi":
                        bs.setTitle(getString(R.string.call_car_business_taxi));
                        break;
                }
            }

            // GPS-limited businesses are kept only when no origin is known or the origin lies
            // inside their range.
            if (bs.isGps()) {
                if (dispatchInfo == null || dispatchInfo.getOrigin() == null || bs.getRange().isInArea(dispatchInfo.getOrigin().getLocation()))
                    ;
                else
                    continue;
            }
            // A copy is used so that removing conditions leaves the configured business untouched.
            Business nb = new Business(bs);
            ArrayList<Condition> al = nb.getCondition();
            for (Iterator<Condition> iterator = al.iterator() ; iterator.hasNext();) {
                Condition c = iterator.next();
                // Conditions are dropped for an origin out of range, a "busy" rule whose flag is
                // not busy, a "notbusy" rule whose flag is busy, and an inhibit check in an
                // inhibited area.
                if (c.isGps() && dispatchInfo != null && dispatchInfo.getOrigin() != null
                        && !c.getRange().isInArea(dispatchInfo.getOrigin().getLocation())) {
                    iterator.remove();
                    continue;
                }

                if(c.getShow().equals("busy")){
                    if(!busyBusiness.contains(c.getBusyFlag())){
                        iterator.remove();
                        continue;
                    }
                }
                if(c.getShow().equals("notbusy")){
                    if(busyBusiness.contains(c.getBusyFlag())){
                        iterator.remove();
                        continue;
                    }
                }
                if(isInhibitArea )
                    if(c.isInhibitCheck()){
                        iterator.remove();
                    }
            }

            // A business left with no conditions is not offered.
            if(al.size()>0)
                availableBusinessList.add(nb);
        }

        // scheme data may restrict the list to one business and condition
        if(app.getSchemeData()!=null && (System.currentTimeMillis() - app.getSchemeData().getLong("time", 0) <= (10 * 60 * 1000))){        // Scheme time in the latest 10 minutes.
            Bundle schemeData=app.getSchemeData();
            // Empty defaults mean a missing key never matches a business or condition.
            String businessOnly=schemeData.getString("business_only","");
            String conditionOnly=schemeData.getString("condition_only","");
            boolean done=false;
            for(Business bs:availableBusinessList){
                if (businessOnly.length() > 0 && bs.getBfleetId().equals(businessOnly)) {
                    boolean conditionDone=false;
                    if (conditionOnly.length() > 0) {
                        for(Condition c: bs.getCondition()){
                            if(c.getCode().equals(conditionOnly)){
                                availableBusinessList=new ArrayList<>(1);
                                Business b=Business.copyWithoutCondition(bs);
                                b.getCondition().add(c);
                                availableBusinessList.add(b);
                                conditionDone=true;
                                break;
                            }
                        }
                    }
                    // If no condition matched conditionOnly, the list is restricted to this
                    // business alone.
                    done=conditionDone;
                    if(!done) {                     // set for businessOnly only if conditionOnly failed
                        availableBusinessList=new ArrayList<>(1);
                        availableBusinessList.add(bs);
                    }
                    break;
                }
            }
        }


        // Disabled fleet ids are removed even from a list restricted by a link.
        removeDisableBusinessList(availableBusinessList);


        // An empty Business keeps the list non-empty, so the tab and selection code still find
        // index 0.
        if (availableBusinessList.size() == 0)
            availableBusinessList.add(new Business());

        dispatchInfo.setBusiness(availableBusinessList);
        // Tabs are rebuilt and one is then selected, which fires onTabSelected for the default
        // business.
        setBusinessTab();
        setDefaultBusiness();
    }

    private void setDefaultBusiness() {
        // The default is the last business saved in onTabSelected, else index 0.
        String lastBusiness = businessSetting != null ? businessSetting.getString("last_business", "") : "";
        int selectedIndex = dispatchInfo.findBusinessIndex(lastBusiness);

        if (selectedIndex < 0 || selectedIndex >= dispatchInfo.getBusiness().size())
            selectedIndex = 0;

        // A "business" key in link data or intent extras overrides the default once. It is removed
        // whether or not it matched.
        Bundle schemeData = app.getSchemeData() != null ? app.getSchemeData() : getIntent().getExtras();
        if (schemeData != null) {
            String business = schemeData.getString("business");
            if (business != null) {
                int index = dispatchInfo.findBusinessIndex(business);
                schemeData.remove("business");
                if (index >= 0 && index < dispatchInfo.getBusiness().size()) {
                    selectedIndex = index;
                }
            }
        }

        // Tabs are added unselected, so selecting one here runs onTabSelected.
        tabBusiness.getTabAt(selectedIndex).select();
    }

    /***
     * 取消在DispatchSettings DisableBusinessList中的業種
     * @param availableBusinessList
     */
    private void removeDisableBusinessList(ArrayList<Business> availableBusinessList) {
        // Removes every business whose fleet id equals any disabled id. The list iterator allows
        // removal during the walk.
        if (app.getDispatchSettings().getDisableBusinessList() != null &&
                app.getDispatchSettings().getDisableBusinessList().size() > 0) {
            for (String disableBfleetId : app.getDispatchSettings().getDisableBusinessList()) {

                ListIterator<Business> businessListIterator = availableBusinessList.listIterator();
                while (businessListIterator.hasNext()) {
                    Business business = businessListIterator.next();
                    if (business.getBfleetId().equals(disableBfleetId)) {
                        businessListIterator.remove();
                    }
                }

            }
        }
    }

    private void setBusinessTab() {
        tabBusiness.removeAllTabs();
        for (Business bs : dispatchInfo.getBusiness()) {
            // Each tab carries its Business as tag for onTabSelected. Passing false leaves the
            // tabs unselected until setDefaultBusiness picks one.
            tabBusiness.addTab(tabBusiness.newTab().setText(bs.getTitle()).setTag(bs), false);
        }
    }

    /***
     * 設定支付方式
     */
    private void setPaymethod() {
        // Clears the expiry acknowledgement, so a newly chosen card is warned again.
        checkCardSoonExpired = false;
        // The PayMethod used below can come from a link and then differs from dispatchInfo's
        // selection.
        PayMethod paymethod = setDefaultPayMethod();
        // In agent mode the forced cash choice is not saved over the user's own choice.
        if (!(dispatchInfo.getSelectedCondition().isShowCallCarAgent() && dispatchInfo.getIsCarCallAgent().equals("1"))) {
            businessSetting.edit().putInt(String.format("%s_%s", dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getCode()), paymethod.getPayUi()).apply();
        }

        // Optional rows start hidden, and each pay UI case shows what it needs.
        textCouponBalance.setVisibility(View.GONE);
        strokeCouponBalance.setVisibility(View.GONE);
        viewSigning.setVisibility(View.GONE);
        strokeSigning.setVisibility(View.GONE);
        cbBonus.setVisibility(View.GONE);
        cbBonus.setChecked(false);
        switch (paymethod.getPayUi()) {
            case 0: //cash
                break;
            case 1: //creditCard
                String bfleetID = dispatchInfo.getSelectedBusiness().getBfleetId();
                String conditionCode = dispatchInfo.getSelectedCondition().getCode();
                // The card id is saved under "fleet_condition_payUi", such as "pack-taxi_C1_1".
                // PayDB looks it up with the pay method's credit lock, and a miss falls back to
                // UiHelper's selected "creditcard" card.
                String selectedStr = businessSetting.getString(String.format(Locale.TAIWAN, "%s_%s_%d", bfleetID, conditionCode, paymethod.getPayUi()), "");
                PayDB payDB = new PayDB(this);
                payDB.open();
                PayCardBean card = payDB.getCreditCardByIdInTypes(selectedStr, dispatchInfo.getSelectedPayMethod().getCreditLock());
                if (card == null) {
                    ArrayList<String> types = new ArrayList<String>();
                    types.add("creditcard");
                    card = UiHelper.getSelectedCreditCard(this, types);
                }

                payDB.close();
                dispatchInfo.setCreditCard(card);
                SharedPreferences thirdPaySetting = getSharedPreferences("ThirdPaySetting", MODE_PRIVATE);
                // A ThirdPay card must be enabled and have consent stored under its card number in
                // ThirdPaySetting. Unless a link chose it, a card failing either test falls back
                // to pay method 0 with no card.
                if (card != null && "ThirdPay".equals(card.getCardType())) {
                    boolean hasThirdPayConsent = thirdPaySetting.getBoolean(card.getCardNum(), false);
                    if ((!isPayLink && !card.isEnabled()) || (!isPayLink && !hasThirdPayConsent)) {
                        dispatchInfo.setPayMethodIndex(0);
                        dispatchInfo.setCreditCard(null);
                        paymethod = dispatchInfo.getSelectedPayMethod();
                    } else
                        businessSetting.edit().putString(String.format(Locale.TAIWAN, "%s_%s_%d",
                                dispatchInfo.getSelectedBusiness().getBfleetId(),
                                dispatchInfo.getSelectedCondition().getCode(),
                                dispatchInfo.getSelectedPayMethod().getPayUi()), card.getId()).apply();
                }

                // The bonus box is offered for ordinary cards on bonus-capable pay methods, and
                // starts ticked when the card's bonus is 1.
                if (dispatchInfo.getCreditCard() != null && !("ThirdPay".equals(dispatchInfo.getCreditCard().getCardType())) && !"ANDROIDPAY".equals(dispatchInfo.getCreditCard().getCardType()) && dispatchInfo.getSelectedPayMethod().isBonus()) {
                    cbBonus.setVisibility(View.VISIBLE);
                    cbBonus.setChecked(dispatchInfo.getCreditCard().getBonus() == 1);
                }
                break;
            case 4: //esigning
                setSigning();
                break;
            case 5: //mpoint
                // 3 * 60 * 1000 = 180 000 ms; a fresher balance is reused.
                if (System.currentTimeMillis() - lastTimeGetMPointBalance > 3 * 60 * 1000)
                    getMPointBalance();
                break;
            case 7: //discountSigning
                if(dispatchInfo.getDiscountSigning()!=null){
                    setSigning();
                    break;
                }
                // Without a discount signing the row shows empty while getSigningListV2 fetches
                // one with code "5".
                viewSigning.setVisibility(View.VISIBLE);
                strokeSigning.setVisibility(View.VISIBLE);
                textSigning.setText("");
                showDiscountView();
                getSigningListV2("5");
                break;
            case 8: //reimburseSigningCar
                if(dispatchInfo.getReimburseSigning()!=null){
                    setSigning();
                    break;
                }
                // Reimburse signings are fetched with code "4". The handler stores the first one
                // and calls setSigning.
                getSigningListV2("4");
        }

        // setCoupon ends in doDirection, so every pay method change also redraws the route or
        // prefare.
        UiHelper.setPaymethodView(btnPayMethod, paymethod, dispatchInfo.getCreditCard(), true);
        setCoupon();

        // Busy flags are refreshed at most every two minutes (120 000 ms).
        if (System.currentTimeMillis() - lastTimeGetBusyBusiness > 2 * 60 * 1000)
            doCheckBusy();

        if (paymethod.getPayUi() == 5) {
            strokeCouponBalance.setVisibility(View.VISIBLE);
            textCouponBalance.setVisibility(View.VISIBLE);
            // Shows the cached point balance at once; a fetch started above updates it in its
            // handler.
            textCouponBalance.setText(getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(mPointBalance.getBalance())));
        }
    }

    private PayMethod setDefaultPayMethod() {

        // Agent mode selects the cash pay method (pay UI 0, the last one if there are several) and
        // returns a default PayMethod.
        if (dispatchInfo.getSelectedCondition().isShowCallCarAgent() && dispatchInfo.getIsCarCallAgent().equals("1")) {
            for (PayMethod payMethod : dispatchInfo.getSelectedCondition().getPayMethod())
                if (payMethod.getPayUi() == 0)
                    dispatchInfo.setPayMethodIndex(payMethod.getIndex());
            return new PayMethod();
        } else {
            String selectedStr;
            isPayLink = false;
            // Link data first, else intent extras.
            Bundle schemeData = app.getSchemeData() != null ? app.getSchemeData() : getIntent().getExtras();
            if (schemeData != null) {
                selectedStr = schemeData.getString("pay");
                String card_id = schemeData.getString("pay2");
                String card_mode = schemeData.getString("car_mode");

                // The pattern accepts digits with an optional decimal part. "1" and "1.0" both
                // become pay UI 1, while "x" is ignored.
                if (selectedStr != null && selectedStr.matches("\\d+(?:\\.\\d+)?")) {
                    isPayLink = true;
                    if (card_id != null) {
                        // "mobilepay" in the link is looked up as "androidpay".
                        if ("mobilepay".equals(card_id))
                            card_id = "androidpay";
                        PayDB payDB = new PayDB(this);
                        payDB.open();
                        PayCardBean card = payDB.getCreditCardByNum(card_id);
                        payDB.close();
                        if (card != null) {
                            dispatchInfo.setCreditCard(card);
                            businessSetting.edit()
                                    .putString(String.format(Locale.TAIWAN, "%s_%s_%d",
                                            dispatchInfo.getSelectedBusiness().getBfleetId(),
                                            dispatchInfo.getSelectedCondition().getCode(),
                                            dispatchInfo.getSelectedPayMethod().getPayUi()),
                                            card.getId()).apply();
                            // car_mode "only" locks the pay method button on the linked card.
                            if (card_mode != null && "only".equals(card_mode)) {
                                btnPayMethod.setClickable(false);
                            }
                        } else
                            businessSetting.edit().putString(String.format(Locale.TAIWAN, "%s_%s_%d", dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getCode(), dispatchInfo.getSelectedPayMethod().getPayUi()), "").apply();
                    }
                    // The decimal string is truncated to an int pay UI.
                    return new PayMethod(Double.valueOf(selectedStr).intValue());
                }
            }
        }

        // A copy of the current selection.
        return new PayMethod(dispatchInfo.getSelectedPayMethod());
    }

    private void removeSchemePay() {
        // Only link data is changed; intent extras keep their keys.
        if (app.getSchemeData() != null) {
            if (app.getSchemeData().containsKey("pay"))
                app.getSchemeData().remove("pay");
            if (app.getSchemeData().containsKey("pay2"))
                app.getSchemeData().remove("pay2");
        }
    }

    /***
     * init signing payment view
     */
    private void setSigning() {
        // The view starts from a reset state, with title and row shown, balance hidden and button
        // clickable; each branch then adjusts it.
        titleSigning.setVisibility(View.VISIBLE);
        titleSigning.setText(R.string.slide_call_car_select_edit_signing);
        viewSigning.setVisibility(View.VISIBLE);
        strokeSigning.setVisibility(View.VISIBLE);
        textSigningBalance.setVisibility(View.GONE);
        btnSigning.setClickable(true);
        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {//discount
            PaySigningBean discountSigning=dispatchInfo.getDiscountSigning();
            showDiscountView();
            // Mode "5" discount signings show the last three characters of their number; "A12345"
            // shows "345".
            if (discountSigning!= null && discountSigning.getMode().equals("5") && discountSigning.getSigningNo().length()>0) {
                textSigning.setText(getString(R.string.discount_slide_bill_number).replace("@number",
                        discountSigning.getSigningNo().substring(discountSigning.getSigningNo().length() - 3)));
                if (System.currentTimeMillis() - lastTimeGetDiscountBalance > 3 * 60 * 1000)
                    getDiscountBalance();
            } else {
                textSigning.setText(getString(R.string.discount_signing_none));
            }
            if (System.currentTimeMillis() - lastTimeGetDiscountBalance > 3 * 60 * 1000)
                getDiscountBalance();
        }
        else if(dispatchInfo.getSelectedPayMethod().getPayUi() == 8){//reimburse
            // Mode "4" reimburse signings with a number are shown by company and number. Otherwise
            // the redirect URL is fetched and the no-bill text shown.
            PaySigningBean reimburseSigning=dispatchInfo.getReimburseSigning();
            if (reimburseSigning!= null && reimburseSigning.getMode().equals("4") &&
                    reimburseSigning.getSigningNo().length()>0) {
            	//xxxx@xxxx-尾*@*@*
            	String companyNameHint=reimburseSigning.getCompanyName();
            	// Names of 4 or more characters are cut to their first 4; the name is put inside
            	// reimburse_slide_msg; "@no" is then filled with the last 3 characters of the
            	// signing number.
            	if(companyNameHint.length()>=4){
                    companyNameHint=companyNameHint.substring(0, 4);
                }
                companyNameHint=getString(R.string.reimburse_slide_msg).replace("@cname", companyNameHint);
                companyNameHint=companyNameHint.replace("@no", reimburseSigning.getSigningNo().substring(reimburseSigning.getSigningNo().length() - 3));
                textSigning.setText(companyNameHint);
            } else {
                getPaymentRedirection();
                textSigning.setText(getString(R.string.reimburse_signing_bill_none));
                btnSigning.setClickable(true);
            }
        }
        else {
            PaySigningBean signing = dispatchInfo.getSigning();
            // Ordinary signings leave out modes "4" and "5", which belong to the reimburse and
            // discount pay methods.
            if (signing != null && (!signing.getMode().equals("5") && !signing.getMode().equals("4"))) {
                PpeNegoMsgBean nego = dispatchInfo.getNego();

                // Within ride time the label shows the number's last three characters, then either
                // the negotiated drop-off and price or the meter text.
                if (signing.isRideTime()) {
                    textSigning.setText(String.format("部門-專案-備註-%s(%s)", signing.getSigningNo().substring(signing.getSigningNo().length() - 3), nego != null ? String.format("%s$%s", nego.getOf_addr(), nego.getPrice()) : getString(R.string.call_car_esigning_bill_text_nego_meter)));
                } else
                    textSigning.setText(String.format("部門-專案-備註-%s: %s", signing.getDepartment(), signing.getRideTimeMsg()));
            } else {
                // An excluded (mode 4 or 5) signing is dropped, so the scan below cannot keep it
                // and call setSigning again with it.
                dispatchInfo.setSigning(null);
                if (signingList != null) {
                    if (signingList.size() > 0) {
                        // A usable signing has no quota or a quota entry under -1, is within ride
                        // time, does not return rider info, and is not mode "4" or "5". One from
                        // the saved company wins at once; otherwise the first usable one stays.
                        String cid = bankSetting.getString("signing_company_id", "");
                        for (PaySigningBean bean : signingList) {
                            if ((bean.getQuota() == null || (bean.getQuota() != null && bean.getQuota().get(-1)!=null)) && bean.isRideTime() && !bean.isReturnRiderInfo() && (!bean.getMode().equals("5") && !bean.getMode().equals("4"))) {
                                if (cid.equals(bean.getCompanyId())) {
                                    dispatchInfo.setSigning(bean);
                                    dispatchInfo.setNego(null);
                                    break;
                                } else if (dispatchInfo.getSigning() == null) {
                                    dispatchInfo.setSigning(bean);
                                    dispatchInfo.setNego(null);
                                }
                            }
                        }
                        // With a signing chosen, the method calls itself. That signing passes the
                        // mode test above, so the second call shows its label and does not recurse
                        // again.
                        if (dispatchInfo.getSigning() != null) {
                            setSigning();
                        } else {
                            textSigning.setText(getString(R.string.slide_call_car_esigning_bill_text_default));
                            // When nothing is usable, the editor opens by itself once per process.
                            if (!checkedSigning) {
                                btnSigning.performClick();
                                checkedSigning = true;
                            }
                        }
                    } else {
                        // An empty list disables the button.
                        textSigning.setText(getString(R.string.call_car_esigning_none));
                        btnSigning.setClickable(false);
                    }
                } else {
                    textSigning.setText(getString(R.string.slide_call_car_esigning_bill_text_default));
                    // A null list starts a fetch whose handler calls setSigning again.
                    getSigningList();
                }
            }
        }
    }

    private void setCondition(){
        if (dispatchInfo.getBusiness() == null) {
            return;
        }
        // These Condition objects are shared with dispatchInfo, so name changes below stay on
        // them.
        final ArrayList<Condition> datas = dispatchInfo.getSelectedBusiness().getCondition();

        View topView;
        View bottomView;
        // With several businesses, the header and footer pages name the previous and next
        // business, wrapping around. With 3 businesses at index 0, the header shows index (0 − 1 +
        // 3) % 3 = 2 and the footer index 1.
        if (dispatchInfo.getBusiness().size() > 1) {
            topView = getLayoutInflater().inflate(R.layout.view_header, null);
            bottomView = getLayoutInflater().inflate(R.layout.view_footer, null);

            TextView topText = topView.findViewById(R.id.header);
            TextView bottomText = bottomView.findViewById(R.id.footer);

            topText.setText(dispatchInfo.getBusiness((dispatchInfo.getBusinessIndex() - 1 + dispatchInfo.getBusiness().size()) % dispatchInfo.getBusiness().size()).getTitle());
            bottomText.setText(dispatchInfo.getBusiness((dispatchInfo.getBusinessIndex() + 1) % dispatchInfo.getBusiness().size()).getTitle());
        }else{
            // With one business they are blank views, yet they still fill the first and last
            // pages.
            topView = new View(this);
            bottomView = new View(this);
        }

        // A new adapter replaces the old one, so its pages hold this business's conditions only.
        viewPagerAdapter = new ViewPagerAdapter(this, datas);
        viewPager.setAdapter(viewPagerAdapter);

        viewPagerAdapter.addView(topView);

        for(int i = 0; i < datas.size(); i++) {
            final Condition data = datas.get(i);
            if(app.getLocaleStr().equals("en")){
                // The "173" app type uses its own names for three conditions and leaves
                // voucher_mtaxi with its configured name.
                if(!"173".equals(getString(R.string.appTypeNew))) {
                    switch (data.getCode()) {
                        case "coupon_AG_drvPay_vip":
                            data.setName(getString(R.string.call_car_condition_coupon_AG_drvPay_vip));
                            break;
                        case "coupon_B_compPay_Mtaxi":
                            data.setName(getString(R.string.call_car_condition_coupon_B_compPay_Mtaxi));
                            break;
                        case "coupon_F70_drvPay_Super":
                            data.setName(getString(R.string.call_car_condition_coupon_F70_drvPay_Super));
                            break;
                        case "coupon_I80_drvPay_Diamond":
                        case "coupon_I80_drvPay_Diamond_taichung":
                            data.setName(getString(R.string.call_car_condition_coupon_I80_drvPay_Diamond));
                            break;
                        case "voucher_mtaxi":
                            data.setName(getString(R.string.call_car_condition_voucher_mtaxi));
                            break;
                    }
                }else{
                    switch(data.getCode()){
                        case "coupon_AG_drvPay_vip":
                            data.setName(getString(R.string.call_car_condition_coupon_AG_drvPay_vip_173));
                            break;
                        case "coupon_B_compPay_Mtaxi":
                            data.setName(getString(R.string.call_car_condition_coupon_B_compPay_Mtaxi));
                            break;
                        case "coupon_F70_drvPay_Super":
                            data.setName(getString(R.string.call_car_condition_coupon_F70_drvPay_Super_173));
                            break;
                        case "coupon_I80_drvPay_Diamond":
                        case "coupon_I80_drvPay_Diamond_taichung":
                            data.setName(getString(R.string.call_car_condition_coupon_I80_drvPay_Diamond_173));
                            break;
                    }
                }
            }
            View view1 = getLayoutInflater().inflate(R.layout.item_condition, null);

            TextView text1 = (TextView) view1.findViewById(R.id.text_condition);
            text1.setText(data.getName());

            ImageView img1 = (ImageView) view1.findViewById(R.id.img_condition);
            MtaxiButton btn1 = (MtaxiButton) view1.findViewById(R.id.btn_condition);

            // Glide is not started for a destroyed activity.
            if (!isDestroy()) {
                Glide.with(this).load(data.getIconUrl()).into(img1);
            }

            // An info button appears only when the condition has a description, which opens in a
            // web view.
            if (data.getDescription().length() > 0) {
                btn1.setVisibility(View.VISIBLE);
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MWebView.open(CallCarActivity.this, getString(R.string.call_car_condition_info), data.getDescription());
                    }
                });
            }else{
                btn1.setVisibility(View.GONE);
            }

            viewPagerAdapter.addView(view1);
        }

        viewPagerAdapter.addView(bottomView);

        viewPagerAdapter.notifyDataSetChanged();
        viewPagerAdapter.setItemClickListener(new OnViewClickListener() {
            @Override
            public void onItemClickListener(View view, int position) {
                // Page taps: the header selects the previous tab and the footer the next, both
                // wrapping; any other page becomes current.
                if (dispatchInfo.getBusiness() == null || dispatchInfo.getBusiness().size() == 0) {
                    return;
                }
                if (position == 0) {
                    tabBusiness.getTabAt((dispatchInfo.getBusinessIndex() - 1 + dispatchInfo.getBusiness().size()) % dispatchInfo.getBusiness().size()).select();
                } else {
                    if (position == viewPagerAdapter.getCount() - 1 && tabBusiness != null) {
                        tabBusiness.getTabAt((dispatchInfo.getBusinessIndex() + 1) % dispatchInfo.getBusiness().size()).select();
                    }else {
                        viewPager.setCurrentItem(position);
                    }

                }
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i2) {}

            @Override
            public void onPageSelected(int position){
                // Any exception ends the update silently, and the steps after it are skipped.
                try {
                    // Reset first; only the footer case clears it.
                    isMemoryCondition = true;
                    if (dispatchInfo.getBusiness() == null || dispatchInfo.getBusiness().size() <= 0) {
                        return;
                    }

                    // Landing on the header or footer switches business, wrapping at either end,
                    // and the tab selection rebuilds the pager.
                    if (position == 0) {
                        if (dispatchInfo.getBusinessIndex() == 0) {
                            tabBusiness.getTabAt(dispatchInfo.getBusiness().size() - 1).select();
                        }else{
                            tabBusiness.getTabAt(dispatchInfo.getBusinessIndex() - 1).select();
                        }
                    } else if (position == viewPagerAdapter.getCount() - 1) {
                        isMemoryCondition = false;
                        if (dispatchInfo.getBusinessIndex() == dispatchInfo.getBusiness().size() - 1) {
                            tabBusiness.getTabAt(0).select();
                        }else{
                            tabBusiness.getTabAt(dispatchInfo.getBusinessIndex() + 1).select();
                        }
                    } else {
                        // Neighbouring condition pages dim to half opacity. The header and footer,
                        // at 0 and count − 1, are left alone.
                        if (position - 1 > 0) {
                            viewPagerAdapter.getView(position - 1).setAlpha(0.5f);
                        }
                        if (position + 1 < viewPagerAdapter.getCount() - 1) {
                            viewPagerAdapter.getView(position + 1).setAlpha(0.5f);
                        }
                        viewPagerAdapter.getView(position).setAlpha(1f);
                    }
                    // Page p maps to condition p − 1, so page 1 is condition 0.
                    dispatchInfo.setConditionIndex(viewPager.getCurrentItem() - 1);
                    Condition condition = dispatchInfo.getSelectedCondition();
                    // Saved both as last_condition and under the fleet id, which onTabSelected
                    // reads back.
                    businessSetting.edit().putString("last_condition", condition.getCode()).apply();
                    businessSetting.edit().putString(dispatchInfo.getSelectedBusiness().getBfleetId(), condition.getCode()).apply();
                    // The value saved under "fleet_condition" is matched by findPaymethodIndex; a
                    // result outside the list gives index 0.
                    int index = businessSetting.getInt(String.format("%s_%s", dispatchInfo.getSelectedBusiness().getBfleetId(), condition.getCode()), -1);
                    int paymethodIndex = dispatchInfo.findPaymethodIndex(condition, index);

                    if (paymethodIndex < 0 || paymethodIndex >= condition.getPayMethod().size()) {
                        paymethodIndex = 0;
                    }
                    Bundle bundle = getIntent().getExtras();
                    // An intent "pay" above 0 overrides the choice once and is then removed.
                    index = bundle.getInt("pay", -1);
                    if (index > 0) {
                        bundle.remove("pay");
                        int payIndex = dispatchInfo.findPaymethodIndex(condition, index);
                        if (payIndex >= 0 && payIndex < dispatchInfo.getSelectedCondition().getPayMethod().size()) {
                            paymethodIndex = payIndex;
                        }
                    }
                    dispatchInfo.setPayMethodIndex(paymethodIndex);

                    // The pay method must be set before doDirection, because getPreFare sends the
                    // pay UI and the signing mode.
                    setPaymethod();

                    doDirection();
                    setTip();
                    setCallCarButton();
                    setCallCarAgent();
                }catch (Exception ignored) {}
            }

            @Override
            public void onPageScrollStateChanged(int i){}
        });
    }

    private void setCallCarButton(){
        // The button shows the condition name in brackets before the call text.
        btnCallTaxi.setText(String.format("(%s) %s", dispatchInfo.getSelectedCondition().getName(), getString(R.string.call_car_call_taxi)));
    }

    private void setCoupon(){

        //自動帶入
        ArrayList<String> autoCoupon = null;
        // Link coupons name activity ids: the part after the first "@" of "autocoupon", plus each
        // entry of the JSON array "autocoupon_sub". "x@77" with ["88"] gives 77 and 88.
        if(app.getSchemeData() !=null && app.getSchemeData().containsKey("autocoupon")){
            autoCoupon = new ArrayList<String>();
            String couponString = app.getSchemeData().getString("autocoupon");
            String couponSubString = app.getSchemeData().getString("autocoupon_sub");
            if(couponString != null && couponString.length() > 0) try {
                autoCoupon.add(couponString.split("@")[1]);
                if(couponSubString != null) {
                    JSONArray jsonArray = new JSONArray(couponSubString);
                    for(int i = 0; i < jsonArray.length(); i++){
                        autoCoupon.add(jsonArray.get(i).toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // The coupon row serves coupon-allowing conditions on pay methods other than the signing
        // UIs 4, 7 and 8.
        if (dispatchInfo.getSelectedCondition().isCouponAllow() && dispatchInfo.getSelectedPayMethod().getPayUi() != 4
                && dispatchInfo.getSelectedPayMethod().getPayUi() != 7
                && dispatchInfo.getSelectedPayMethod().getPayUi() != 8) {

            btnCoupon.setVisibility(View.VISIBLE);
            strokeCoupon.setVisibility(View.VISIBLE);

            if (dispatchInfo.getCoupon() != null) {
                // A used coupon, or one the condition no longer accepts, is cleared before a new
                // choice.
                if (dispatchInfo.getCoupon().isUsed() || !dispatchInfo.getSelectedCondition().getCouponType().contains(dispatchInfo.getCoupon().getCallflag())) {
                    dispatchInfo.setCoupon(null);
                }
            }
            String text = getString(R.string.esigning_bill_select_coupon);
            if (dispatchInfo.getCoupon() == null) {

                // The saved coupon number from BankSetting; "noUse" means the user chose none.
                String couponNum = bankSetting.getString("coupon", "");

                if (couponList != null) {
                    if (couponList.size() > 0) {
                        if (!"noUse".equals(couponNum)) {
                            // Unused, accepted coupons are tried in list order. A link id match
                            // sets the coupon, replacing an earlier one, while the auto-coupon
                            // rule sets one only if none is set. A match with the pending page
                            // coupon or the saved number sets it and ends the scan.
                            for (PayCouponBean bean : couponList) {
                                if (!bean.isUsed() && dispatchInfo.getSelectedCondition().getCouponType().contains(bean.getCallflag())) {

                                    //自動帶入
                                    if(autoCoupon != null && autoCoupon.size() > 0) {
                                        for (String coupon : autoCoupon)
                                            if (coupon.equals(bean.getActId())) {
                                                dispatchInfo.setCoupon(bean);
                                                text = dispatchInfo.getCoupon().getS_txt();
                                                break;
                                            }
                                    }

                                    if(dispatchInfo.getCoupon() == null) {
                                        if(dispatchInfo.getSelectedCondition().isAutoCoupon()){
                                            dispatchInfo.setCoupon(bean);
                                            text = dispatchInfo.getCoupon().getS_txt();
                                        }
                                    }

                                    if (app.tmpPageBean != null && app.tmpPageBean.getCouponNum() != null && bean.getCoupon().equals(app.tmpPageBean.getCouponNum())) {
                                        dispatchInfo.setCoupon(bean);
                                        // The pending page coupon number is cleared once matched,
                                        // so it applies a single time.
                                        app.tmpPageBean.setCouponNum(null);
                                        break;
                                    }
                                    if (couponNum.equals(bean.getCoupon())) {
                                        dispatchInfo.setCoupon(bean);
                                        text = dispatchInfo.getCoupon().getS_txt();
                                        break;
                                    }
                                }
                            }
                        }else{
                            dispatchInfo.setCoupon(null);
                            text = getString(R.string.esigning_bill_select_coupon_no_use);
                        }
                    } else {
                        btnCoupon.setText(getString(R.string.menu_coupon_nocoupon));
                        btnCoupon.setClickable(false);

                    }
                }else{
                    // This fetch's handler calls setCoupon again.
                    getCouponV6();
                }
            } else {
                text = dispatchInfo.getCoupon().getS_txt();
            }
            btnCoupon.setText(text);
            btnCoupon.setClickable(true);
        } else {
            // The row is hidden but keeps its space, except for the signing pay UIs, where it
            // collapses.
            int visible = View.INVISIBLE;
            if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4
                    || dispatchInfo.getSelectedPayMethod().getPayUi() == 7
                    || dispatchInfo.getSelectedPayMethod().getPayUi() == 8) {
                visible = View.GONE;
            }

            btnCoupon.setVisibility(visible);
            strokeCoupon.setVisibility(View.INVISIBLE);

            dispatchInfo.setCoupon(null);

        }
        // Runs on every path, so coupon changes also refresh the route and prefare.
        doDirection();
    }

    private void getMPointBalance() {
        // The handler cancels this loading.
        JDialog.showLoading(this);
        GetMPointBalance task = new GetMPointBalance(app, getMPointBalanceHandler);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(app.getPhone(), "android", getString(R.string.appTypeNew), app.getVersionName()));
    }

    private void getDiscountBalance() {
        GetPrepayPpeBalance task = new GetPrepayPpeBalance(app, getDiscountBalanceHandler);
        // The discount balance is asked for by the discount signing's company id, or by the phone
        // number when there is no signing.
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[] {
                dispatchInfo.getDiscountSigning() != null ? dispatchInfo.getDiscountSigning().getCompanyId() : app.getPhone()
        });
    }

    private void getEstimateFare() {

        // Cached fares are reused together with the cached route.
        if (estimateFareList != null) {
            setEstimateFare();
            doDirection(normalDirection);
        } else {
            // The wait happens on a plain thread, so the main thread never blocks on the latch.
            new Thread () {
                @Override
                public void run() {
                    // One count per point. Points with a country count down at once; the others
                    // count down after their reverse-geocoding answer, whether it succeeds or not.
                    CountDownLatch countDownLatch = new CountDownLatch(dispatchInfo.getPoint().size());

                    //更新auto poi的city
                    for(Address address : dispatchInfo.getPoint()) {
                        if(address.getCountry().length() == 0) {
                            ReverseGeocoding task = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                                @Override
                                public void onTaskCompleted(ReverseGeocoding.Response response) {
                                    if (response != null && response.getAddress() != null && response.getAddress().getLocation() != null) {
                                        address.setAddress(response.getAddress());
                                    }
                                    countDownLatch.countDown();
                                }
                            }, app.getMapApiSetting().getType());
                            task.executeOnExecutor(getCityExecutorService, address.getLocation());
                        }else{
                            countDownLatch.countDown();
                        }
                    }

                    try{
                        // An interrupted wait is logged and the fare request still goes out.
                        countDownLatch.await();
                    }catch (Exception e) {
                        CrashUtil.logException(e);
                    }
                    GetEstimateFare task = new GetEstimateFare(app, new OnTaskCompleted<GetEstimateFare.Response>() {
                        @Override
                        public void onTaskCompleted(GetEstimateFare.Response response) {
                            if (response != null) {
                                estimateFareList = response.getFareList();
                                normalDirection = response.getDirection();
                                doDirection(normalDirection);
                                setEstimateFare();
                            }
                        }
                    });
                    // Fare and route are always requested with MapApiType.here.
                    task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(MapApiType.here, dispatchInfo.getPoint()));
                }
            }.start();
        }
    }

    private void setEstimateFare() {
        textDestHint.setText(R.string.slide_map_main_estimate_fare_default);
        // A fare is shown when the entry for the condition's dynamic flag is not the empty string.
        if (estimateFareList != null && dispatchInfo.getBusiness() != null && !"".equals(estimateFareList.get(dispatchInfo.getSelectedCondition().getDynamicFlag()))) {
            textEstimate.setText(estimateFareList.get(dispatchInfo.getSelectedCondition().getDynamicFlag()));
            textEstimate.setSelected(true);
            textEstimate.setVisibility(View.VISIBLE);
            textEstimateFare.setVisibility(View.GONE);
        } else {
            textEstimate.setVisibility(View.GONE);
            textEstimateFare.setVisibility(View.GONE);
        }
        // The destination hint shows until a destination exists, that is with fewer than two
        // points.
        btnDestHint.setVisibility(dispatchInfo.getPoint().size() >= 2 ? View.GONE : View.VISIBLE);
    }

    private void setEstimateFare(PreFare preFare) {
        if (preFare != null) {
            // A message with "&" is split: element 1 goes to textEstimateFare and element 2 to
            // textEstimate, and element 0 is unused. "x&300&250" shows "300" and "250".
            if (preFare.getFareMsg().contains("&")) {
                String[] regexStr = preFare.getFareMsg().split("&");
                textEstimateFare.setText(regexStr[1]);
                textEstimate.setText(regexStr[2]);
            } else {
                textEstimate.setText(String.valueOf(preFare.getFareMsg()));
            }
            textEstimate.setVisibility(View.VISIBLE);
            textEstimateFare.setVisibility(preFare.getFareMsg().contains("&") ? View.VISIBLE : View.GONE);
        } else {
            // With no prefare, the hint asks for a destination.
            textDestHint.setText(R.string.call_car_destination_hint);
            textEstimate.setVisibility(View.GONE);
            textEstimateFare.setVisibility(View.GONE);
        }
        btnDestHint.setVisibility(dispatchInfo.getPoint().size() >= 2 ? View.GONE : View.VISIBLE);
    }

    private void getArriveTime() {
        if (dispatchInfo.getOrigin() == null)
            return;
        // The query string is latitude, longitude, fleet id, condition fleet id and "1" for test
        // users. For example "1.500000|2.250000|pack-taxi|F1|0".
        new DoCarList(app, new OnTaskCompleted<ArrayList<GmapMainBean>>() {
            @Override
            public void onTaskCompleted(ArrayList<GmapMainBean> list) {
                for (final GmapMainBean sbean : list) {
                    // Only the first car in state "1" or "9" is timed. Its travel time to the
                    // origin becomes arriveTime and the origin marker's snippet.
                    if ("1".equals(sbean.getCarState()) || "9".equals(sbean.getCarState())) {
                        new GetDirection(app, new OnTaskCompleted<DirectionBean>() {
                            @Override
                            public void onTaskCompleted(DirectionBean bean) {
                                if (bean != null) {
                                    arriveTime = String.valueOf(bean.getDurationInMin());
                                    if (markerOrigin != null){
                                        markerOrigin.setSnippet(String.valueOf(bean.getDurationInMin()));
                                        markerOrigin.showInfoWindow();
                                    }
                                    textArriveTime.setText(arriveTime);

                                }
                            }
                        }, app.getMapApiSetting().getType()).executeOnExecutor(Executors.newSingleThreadExecutor(), sbean.getLatLng(), dispatchInfo.getOrigin().getLocation());
                        break;
                    }
                }
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor(), String.format(Locale.TAIWAN, "%.6f|%.6f|%s|%s|%s", dispatchInfo.getOrigin().getLocation().latitude, dispatchInfo.getOrigin().getLocation().longitude,
                dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getFleetId(),app.getMemberProfile().isTestUser() ? "1" : "0"));
    }

    private void setTip() {
        // The tip row shows for tip key "Y", or for "B" when the busy flag is set or the last
        // no-car was under 30 minutes (1 800 000 ms) ago. Otherwise the tip resets to 0.
        if (!"Y".equals(dispatchInfo.getSelectedCondition().getTipKey()) && (!"B".equals(dispatchInfo.getSelectedCondition().getTipKey()) || (!busyBusiness.contains(dispatchInfo.getSelectedCondition().getBusyFlag()) && System.currentTimeMillis() - pickTeamSetting.getLong("last_no_car", 0L) >= 1800000L))) {
            viewTip.setVisibility(View.GONE);
            viewEstimate.setVisibility(View.VISIBLE);
            viewEstimate.setGravity(Gravity.CENTER);
            dispatchInfo.setTip(0);
        } else {
            viewTip.setVisibility(View.VISIBLE);
            // With the tip row present, the estimate shows only once a destination exists.
            viewEstimate.setVisibility(dispatchInfo.getPoint().size() >= 2 ? View.VISIBLE : View.GONE);
            viewEstimate.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textDestHint.setText(getString(R.string.slide_map_main_estimate_fare_default));
            if (dispatchInfo.getTip() != 0) {
                SpannableStringBuilder spantext = new SpannableStringBuilder();
                // The text is the tip label, the amount and a space. From the last "$" to the end
                // it is set to 14 sp bold.
                spantext.append(String.format(Locale.TAIWAN, "%s%d ", getString(R.string.call_car_tip_price), dispatchInfo.getTip()));
                spantext.setSpan(new AbsoluteSizeSpan(14, true), spantext.toString().lastIndexOf("$"), spantext.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spantext.setSpan(new StyleSpan(Typeface.BOLD), spantext.toString().lastIndexOf("$"), spantext.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                textTip.setText(spantext);
                btnTip.setText(getString(R.string.modify));
            } else {
                textTip.setText("");
                btnTip.setText(getString(R.string.call_car_tip_title));
            }
        }
    }

    public void showTipChooser() {
        if (tipChooser == null) {
            tipChooser = new OneItemChooser(this, R.style.dialog, app.getDispatchSettings().getTips());
            tipChooser.setOnDismissListener(new OneItemChooser.OnDismissListener() {
                @Override
                public void onDismissListener(String data, int position, boolean isOk) {
                    if (isOk) {
                        // Tip strings end in "元", which is removed before parsing; "50元" becomes
                        // 50.
                        dispatchInfo.setTip(Integer.parseInt(data.replace("元", "")));
                        setTip();
                    }
                }
            });
        }
        tipChooser.show();
    }

    private void writeSelection() {
        // Writes fleet id → condition code and "fleet_condition" → pay UI, the keys onTabSelected
        // and onPageSelected read back.
        Business business = dispatchInfo.getSelectedBusiness();
        Condition condition = dispatchInfo.getSelectedCondition();
        PayMethod payMethod = dispatchInfo.getSelectedPayMethod();

        businessSetting.edit()
                .putString(business.getBfleetId(), condition.getCode())
                .putInt(String.format("%s_%s", business.getBfleetId(), condition.getCode()), payMethod.getPayUi())
                .apply();
    }

    private void doDirection(DirectionBean path) {

        // Without a map nothing is drawn.
        if (mapView == null) {
            return;
        }
        // Clearing removes every marker and line, so markerOrigin is built again below.
        mapClear();
        ArrayList<Address> point = dispatchInfo.getPoint();
        if (path != null) {
            distanceInKm = path.getDistanceInKm();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            builder.include(path.getNortheastLatLng());
            builder.include(path.getSouthwestLatLng());

            // Padding in pixels passed to newLatLngBounds.
            int mapPadding = 0;
            for (int i = 0; i < path.getPoint().size(); i++) {
                if (i == 0) {
                    // Route point 0 is the origin. Its z-index is the point count, higher than
                    // every later marker.
                    markerOrigin = mapView.addMarker(new MarkerOptions()
                            .icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                            .title(point.get(i).getDisplay())
                            .snippet(arriveTime)
                            .zIndex(point.size() - i)
                            .position(path.getPoint().get(i)));
                    markerOrigin.showInfoWindow();
                    textOriginAddr.setText(point.get(i).getDisplay());
                } else {
                    mapView.addMarker(new MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_destination))
                            .position(path.getPoint().get(i))
                            .zIndex(point.size() - i));
                    // Stored addresses are used only when the point and route point counts match;
                    // otherwise the text is empty.
                    textDestination = point.size() == path.getPoint().size() ? point.get(i).getAddress() : "";
                    btnDest.setVisibility(View.VISIBLE);
                    textDestAddr.setText(textDestination);
                    // Moves the destination button according to whether the origin lies north or
                    // south of it.
                    setConstraints();

                    double lat1 = point.get(0).getLocation().latitude;
                    double lng1 = point.get(0).getLocation().longitude;
                    double lat2 = point.size() == path.getPoint().size() ? point.get(i).getLocation().latitude : path.getPoint().get(i).latitude;
                    double lng2 = point.size() == path.getPoint().size() ? point.get(i).getLocation().longitude : path.getPoint().get(i).longitude;
                    double diffLat = lat1 - lat2;
                    double absLat = Math.abs(diffLat);
                    double diffLng = lng1 - lng2;
                    double absLng = Math.abs(diffLng);
                    // The bounds also include a point beyond the origin, on the side away from the
                    // destination. Origin latitude 10 and destination 12 give diff −2, so 10 + (−2
                    // × 0.4) = 9.2.
                    if (absLat > absLng) {
                        LatLng latLng = new LatLng(lat1 + diffLat * 0.4, lng1 + diffLng * 0.8);
                        builder.include(new LatLng(lat2, lng2));
                        builder.include(latLng);
                        // When the latitude gap is larger, the padding is the destination button's
                        // height plus 2 dp; otherwise it is 60 px.
                        mapPadding = (int) (2 * getResources().getDisplayMetrics().density) + findViewById(R.id.btn_dest).getHeight();
                    } else {
                        LatLng latLng = new LatLng(lat1 + diffLat * 0.3, lng1 + diffLng * 0.8);
                        builder.include(new LatLng(lat2, lng2));
                        builder.include(latLng);
                        mapPadding = 60;
                    }
                }
            }
            // Routes under 200, in the bean's distance unit, get neither a line nor a camera move.
            if (path.getDistance() >= 200) {
                PolylineOptions options = new PolylineOptions().geodesic(true).color(Color.BLACK).width(3 * getResources().getDisplayMetrics().density);

                for (LatLng polylatlng : path.getRoute()) {
                    options.add(polylatlng);
                }
                mapView.addPolyline(options);
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), mapPadding);
                moveCamera(cameraUpdate);
            }
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // With no route, markers sit at the stored addresses and the camera fits them all.
            for (int i = 0; i < point.size(); i++) {
                Address address = point.get(i);
                if (i == 0) {
                    markerOrigin = mapView.addMarker(new MarkerOptions()
                            .icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                            .title(address.getDisplay())
                            .snippet(arriveTime)
                            .position(address.getLocation()));
                    markerOrigin.showInfoWindow();
                } else {
                    mapView.addMarker(new MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_destination)).title(address.getAddress()).position(address.getLocation()));
                }
                builder.include(address.getLocation());
            }
            // No route here, so fit the camera to the markers
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
            moveCamera(cameraUpdate);
        }
    }

    private void doDirection() {
        // This runs after each selection change. Prefare conditions fetch a prefare, and the
        // others use the estimate route.
        mapClear();
        // Running tasks are cancelled without interruption. A cancelled AsyncTask skips
        // onPostExecute, so stale results are never shown.
        if (getPreFare != null && getPreFare.getStatus() == AsyncTask.Status.RUNNING) {
            getPreFare.cancel(false);
        }
        if (getDirection != null && getDirection.getStatus() == AsyncTask.Status.RUNNING) {
            getDirection.cancel(false);
        }

        // The old prefare is cleared so the call button cannot use one from another condition.
        dispatchInfo.setPreFare(null);

        if (dispatchInfo.getSelectedCondition().isPreFare()) {
            // A null point 1 is the placeholder for a destination still being picked.
            if (dispatchInfo.getPoint().size() < 2 || dispatchInfo.getPoint().get(1) == null) {
                setEstimateFare(null);
                if (mapView != null) {
                    markerOrigin = mapView.addMarker(new MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                            .title(dispatchInfo.getOrigin().getDisplay())
                            .snippet(arriveTime)
                            .position(dispatchInfo.getOrigin().getLocation()));
                    markerOrigin.showInfoWindow();
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(dispatchInfo.getOrigin().getLocation(), 14f);
                    moveCamera(cameraUpdate);
                }
            } else {
                // The first call after map load only clears isInit.
                if (!isInit)
                    getPreFare();
                else
                    isInit = false;
            }
        } else {
            if (normalDirection == null && dispatchInfo != null) {
                ArrayList<Address> point = dispatchInfo.getPoint();
                // Removes the destination placeholder so only the origin remains.
                if (point.size() > 1 && point.get(1) == null)
                    dispatchInfo.getPoint().remove(1);

                textOriginAddr.setText(dispatchInfo.getOrigin().getDisplay());

                if (point.size() == 1) {//沒有路徑
                    if (mapView != null) {
                        markerOrigin = mapView.addMarker(new MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                                .title(dispatchInfo.getOrigin().getDisplay())
                                .snippet(arriveTime)
                                .position(dispatchInfo.getOrigin().getLocation()));
                        markerOrigin.showInfoWindow();
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(dispatchInfo.getOrigin().getLocation(), 14f);
                        moveCamera(cameraUpdate);
                    }
                    setEstimateFare();
                } else if (point.get(point.size() - 1) != null) {
                    textDestination = point.get(point.size() - 1).getAddress();
                    btnDest.setVisibility(View.VISIBLE);
                    textDestAddr.setText(textDestination);
                    getEstimateFare();
                }
            } else if (normalDirection != null) {//有路徑
                // A cached route is drawn again with the cached fares.
                doDirection(normalDirection);
                setEstimateFare();
            } else {
                getEstimateFare();
            }
        }
    }

    private void getPreFare() {
        // Needs a non-null second point.
        if (dispatchInfo.getPoint().size() < 2 || dispatchInfo.getPoint().get(1) == null)
            return;
        setEstimateFare(null);
        textEstimate.setText("計算車資中");
        textEstimate.setVisibility(View.VISIBLE);
        textEstimateFare.setVisibility(View.GONE);
        final Condition condition = dispatchInfo.getSelectedCondition();
        final PayCouponBean coupon = dispatchInfo.getCoupon();
        final String conditionCode = condition.getCode();
        // A cache entry is reused when it is under 5 minutes old (300 000 ms), the pay method is
        // unchanged and the coupon state matches. An applied coupon must match the stored
        // callflag, and no applied coupon needs a null one. An entry stored with "A" two minutes
        // ago is fetched again once the coupon is removed.
        Triple<PreFare, Long, String> triple = fixFarehashMap.get(conditionCode);
        //若 hash 裡有資料，判斷是否需要重新計算車資
        if (triple != null && //有資料
                System.currentTimeMillis() - triple.getSecond() <= 5 * 60 * 1000 && //有效期限五分鐘內
                !isChangePayMethod && //付款方式沒有改變
                ((coupon != null && condition.isCouponAllow()) || triple.getThird() == null) && //使用優惠代碼且 hash 資料不是一般單，判斷優惠代號有無變更
                (coupon == null || !condition.isCouponAllow() || coupon.getCallflag().equals(triple.getThird()))//因優惠 code 變更
        ) {
            setPreFare(triple.getFirst());
        } else {
            if (getPreFare != null && getPreFare.getStatus() == AsyncTask.Status.RUNNING) {
                getPreFare.cancel(true);
            }
            // The flag is used up by this fetch.
            isChangePayMethod = false;
            textEstimate.setText("計算車資中");
            getPreFare = new GetPreFare(app, new OnTaskCompleted<PreFare>() {
                @Override
                public void onTaskCompleted(PreFare prefare) {
                    if (prefare != null) {
                        // An error prefare is stored so the call button fetches again instead of
                        // dispatching.
                        if (prefare.getErrorMsg() != null && prefare.getErrorMsg().length() > 0) {
                            showPreFareMarker();
                            JDialog.showDialog(CallCarActivity.this, null, prefare.getErrorMsg(), -1, new Object[]{getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }});
                            dispatchInfo.setPreFare(prefare);
                        } else {
                            // The cache holds the same object that is decorated below.
                            fixFarehashMap.remove(conditionCode);
                            fixFarehashMap.put(conditionCode, new Triple<>(prefare, System.currentTimeMillis(), coupon != null ? coupon.getCallflag() : null));
                            prefare.setCarClass(dispatchInfo.getSelectedCondition().getCarClass());
                            prefare.setDiscountMode(dispatchInfo.getSelectedCondition().getDiscount());
                            prefare.setReturnTrip("");
                            prefare.setNeedTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())));
                            prefare.setDiscountFormula("");
                            prefare.setRouteMin("");
                            // Without a coupon the coupon fields are set to empty strings.
                            if (dispatchInfo.getCoupon() != null) {
                                prefare.setCallflag(dispatchInfo.getCoupon().getCallflag());
                                prefare.setAmt(dispatchInfo.getCoupon().getAmt());
                                prefare.setDynamicFlagFlag(dispatchInfo.getCoupon().getDynamic_flag_flag());
                            } else {
                                prefare.setCallflag("");
                                prefare.setAmt("");
                                prefare.setDynamicFlagFlag("");
                            }
                            setPreFare(prefare);
                        }
                    } else {
                        // No response: an origin-only view and a notice.
                        if (mapView != null) {
                            showPreFareMarker();
                        }
                        JDialog.showDialog(CallCarActivity.this, null, getString(R.string.call_car_get_fare_no_resp), -1, new Object[]{getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }});
                    }
                }
            });
            // Coupon fields go out only when the condition allows coupons; otherwise empty strings
            // are sent.
            if (coupon != null && condition.isCouponAllow()) {
                getPreFare.executeOnExecutor(Executors.newSingleThreadExecutor(),
                        getPreFare.new Request(condition.getPreFareMapApiType(), dispatchInfo.getPoint(), condition.getCarClass(), condition.getDiscount(),
                                condition.isReturnTrip(), condition.getDynamicFlag(), condition.getDispatchCond(), dispatchInfo.getSelectedCondition().getFareLock(),
                                dispatchInfo.getSelectedCondition().getFareCheck(),
                                coupon.getCallflag(), coupon.getAmt(), coupon.getDynamic_flag_flag(), String.valueOf(dispatchInfo.getSelectedPayMethod().getPayUi()), getSigningBillType(), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())))
                );
            } else {
                getPreFare.executeOnExecutor(Executors.newSingleThreadExecutor(),
                        getPreFare.new Request(condition.getPreFareMapApiType(), dispatchInfo.getPoint(), condition.getCarClass(), condition.getDiscount(),
                                condition.isReturnTrip(), condition.getDynamicFlag(), condition.getDispatchCond(), dispatchInfo.getSelectedCondition().getFareLock(),
                                dispatchInfo.getSelectedCondition().getFareCheck(), "",
                                "", "", String.valueOf(dispatchInfo.getSelectedPayMethod().getPayUi()), getSigningBillType(), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())))
                );
            }
        }
    }

    private void setPreFare(PreFare preFare) {
        dispatchInfo.setPreFare(preFare);

        // The prefare's own route is drawn when it has one.
        prefareDirection = preFare.getDirection();
        if (prefareDirection != null) {
            doDirection(prefareDirection);
        }

        setEstimateFare(preFare);

        setCallCarButton();
    }
    private void getCouponV6() {
        // A running fetch is cancelled, so only the latest list reaches the handler.
        if (getCouponV6 != null) {
            if (getCouponV6.getStatus() == AsyncTask.Status.RUNNING) {
                getCouponV6.cancel(true);
            }
        }

        getCouponV6 = new GetCouponV6(app, getCouponV6Handler);
        getCouponV6.executeOnExecutor(Executors.newSingleThreadExecutor(), getCouponV6.new Request("", "D", "0"));
    }
    private void getSigningList() {
        SigningListGet signingListGet = new SigningListGet(app, getSigningListHandler);
        signingListGet.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void getSigningListV2(String code) {
        GetSigningListV2 getSigningListV2 = new GetSigningListV2(app, getSigningListV2Handler);
        // The code picks the kind of signing, "5" for discount and "4" for reimburse as used here;
        // the second argument is empty.
        getSigningListV2.executeOnExecutor(Executors.newSingleThreadExecutor(), getSigningListV2.new Request(code, ""));
    }

    private void doCheckBusy() {
        if (dispatchInfo == null || dispatchInfo.getOrigin() == null) {
            return;
        }

        ChkLatLngBusy chkLatLngBusy = new ChkLatLngBusy(app, new OnTaskCompleted<ArrayList<String>>() {
            @Override
            public void onTaskCompleted(ArrayList<String> result) {
                // A null result keeps the old flags and time, so the next setPaymethod tries
                // again.
                if (result != null) {
                    busyBusiness = result;
                    lastTimeGetBusyBusiness = System.currentTimeMillis();
                    // Busy flags change which conditions show, so the business list and tabs are
                    // rebuilt.
                    setBusiness();
                }
            }
        });
        chkLatLngBusy.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo.getOrigin().getLocation());
    }

    private void showBusySwitchDialog() {
        // The switch rule is picked by the condition's busy jump key.
        final BusySwitch busySwitch = app.getDispatchSettings().getBusySwitch().get(dispatchInfo.getSelectedCondition().getBusyJump());

        if (busySwitch != null) {
            try {
                JDialog.showDialog(this, getString(R.string.note),
                        busySwitch.getMessage(), getString(R.string.iknow), getString(R.string.call_car_busy_switch_switch), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    int switchBusinessIndex = dispatchInfo.findBusinessIndex(busySwitch.getSwitchBusiness());
                                    String devInfo = "";
                                    String errorMsg;
                                    // Resolution matches the coupon switch: business, then
                                    // condition, then pay method, each range-checked.
                                    if (switchBusinessIndex >= 0 && switchBusinessIndex < dispatchInfo.getBusiness().size()) {
                                        Business switchBusiness = dispatchInfo.getBusiness(switchBusinessIndex);
                                        int switchConditionIndex = dispatchInfo.findConditionIndex(switchBusiness, busySwitch.getSwitchCondition());

                                        if (switchConditionIndex >= 0 && switchConditionIndex < dispatchInfo.getBusiness(switchBusinessIndex).getCondition().size()) {
                                            Condition switchCondition = switchBusiness.getCondition(switchConditionIndex);
                                            int switchPayMethodIndex = dispatchInfo.findPaymethodIndex(switchCondition, busySwitch.getSwitchPaymethod());
                                            if (switchPayMethodIndex >= 0 && switchPayMethodIndex < switchCondition.getPayMethod().size()) {

                                            } else {
                                                // fall back to the last pay method saved for this business and condition
                                                switchPayMethodIndex = businessSetting.getInt(
                                                        String.format("%s_%s", switchBusiness.getBfleetId(), switchCondition.getCode()), -1);
                                            }


                                            // 0 when neither the rule nor the saved value gives a
                                            // valid index.
                                            switchPayMethodIndex = switchPayMethodIndex >= 0 && switchPayMethodIndex < switchCondition.getPayMethod().size() ? switchPayMethodIndex : 0;

                                            dispatchInfo.setBusinessIndex(switchBusinessIndex);
                                            dispatchInfo.setConditionIndex(switchConditionIndex);
                                            dispatchInfo.setPayMethodIndex(switchPayMethodIndex);

                                            // Saved before the tab selection so onTabSelected and
                                            // onPageSelected read back the new choice.
                                            writeSelection();
                                            tabBusiness.getTabAt(switchBusinessIndex).select();
                                        } else {
                                            if (app.getMemberProfile().isTestUser()) {
                                                devInfo = busySwitch.getSwitchBusiness() + " > " + busySwitch.getSwitchCondition();
                                            }
                                            errorMsg = getString(R.string.call_car_switch_condition_fail) + devInfo;

                                            JDialog.showDialog(CallCarActivity.this, getString(R.string.note),
                                                    errorMsg, -1, new Object[]{CallCarActivity.this.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                    });
                                        }
                                    } else {
                                        if (app.getMemberProfile().isTestUser()) {
                                            devInfo = busySwitch.getSwitchBusiness();
                                        }
                                        errorMsg = getString(R.string.call_car_switch_business_fail) + devInfo;

                                        JDialog.showDialog(CallCarActivity.this, getString(R.string.note),
                                                errorMsg, -1, new Object[]{CallCarActivity.this.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                                });
                                    }
                                } catch (Exception e) {
                                    // Any exception shows the rule's fail message.
                                    JDialog.showDialog(CallCarActivity.this, getString(R.string.note),
                                            busySwitch.getFailMessage(),getString(R.string.iknow), null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, false, null, -1);
                                }
                            }
                        }, -1);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // Without a rule, the condition's no-car text is shown.
            JDialog.showDialog(this, getString(R.string.note),
                    dispatchInfo.getSelectedCondition().getNoCarMsg(), -1,
                    new Object[]{getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
                    });
        }
    }

    private void showStopNoOffAddrDialog() {
        JDialog.showDialog(this, getString(R.string.note), getString(R.string.call_car_no_destination_msg),
                getString(R.string.iknow), getString(R.string.to_edit), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, true, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (app.getSchemeData() != null && app.getSchemeData().getSerializable("origin_address_only") != null && app.getSchemeData().getSerializable("destination_address_only") != null) {
                            return;
                        }

                        // A null placeholder is appended as the last point, so the picker adds a
                        // destination; case 7 strips it if the picker is cancelled.
                        dispatchInfo.getPoint().add(dispatchInfo.getPoint().size(), null);

                        Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("point", dispatchInfo.getPoint());
                        // Target 1 is sent whatever the list length.
                        bundle.putInt("target", 1);
                        bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
                        bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 7);
                    }
                }, -1);
    }

    private void showEditDestDialog() {
        // Stored so the call button's three-minute rule prompts only once per no-car.
        lastTimeShowEditDestAlert = System.currentTimeMillis();
        JDialog.showDialog(this, getString(R.string.note), getString(R.string.call_car_edit_destination_msg),
                getString(R.string.iknow), getString(R.string.to_edit), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, true, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (app.getSchemeData() != null && app.getSchemeData().getSerializable("origin_address_only") != null && app.getSchemeData().getSerializable("destination_address_only") != null) {
                            return;
                        }

                        dispatchInfo.getPoint().add(dispatchInfo.getPoint().size(), null);

                        Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("point", dispatchInfo.getPoint());
                        bundle.putInt("target", 1);
                        bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
                        bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 7);
                    }
                }, -1);
    }

    private void doDispatch() {
        // The idle timer stops so the screen cannot close while the request runs.
        stopCallcarTimer();

        if (!isDestroy() && !isFinishing()) {
            JDialog.showLoading(this);
        }
        DoDispatch doDispatch = new DoDispatch(app, doDispatchHandler);
        // The whole dispatchInfo is sent, and doDispatchHandler receives the result.
        doDispatch.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo);
        businessSetting.edit().putString("PayPushTimeStamp", "").apply();

        // A text form of the dispatch is kept in PickTeam.
        pickTeamSetting.edit().putString("last_dispatch_info", dispatchInfo.toString()).apply();
    }

    private void showDispatchDialog() {
        // Set even when the activity is finishing and no dialog is shown.
        inDispatch = true;

        if (!isDestroy() && !isFinishing()) {
            dispatchDialog = new DispatchDialog(CallCarActivity.this, app, dispatchInfo) {
                @Override
                public void dismiss() {
                    super.dismiss();

                    // Any dismissal, by the user or by the timeout, removes the pending timeout
                    // and clears inDispatch.
                    dispatchTimeOutHandler.removeCallbacksAndMessages(null);
                    inDispatch = false;
                }
            };

            dispatchDialog.show();
        }
    }

    private void dismissDispatchDialog() {
        if (dispatchDialog != null) {
            dispatchDialog.dismiss();
        }
    }

    @Override
    protected void onFocusWorkGetState() {
        // Work state 2 clears the member's cached coupons before the base handling.
        if (app.getFocusWork().getState() == 2) {
            //reset coupon list
            app.getMemberProfile().setCoupon(null);
        }

        super.onFocusWorkGetState();
    }

    @Override
    public void onFocusWorkSearchFail() {
        // Records the no-car time read by setTip and by the call button's three-minute rule.
        pickTeamSetting.edit().putLong("last_no_car", System.currentTimeMillis()).apply();

        removeWorkByWorkId(app.getFocusWork().getWorkId());
        app.setFocusWork(new Work());

        // Prefares with automatic discount are dropped from the cache after a failed search.
        if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare().getDiscountMode().equals("auto")) {
            fixFarehashMap.clear();
        }

        // The busy switch is offered and the waiting dialog closed. The tip row then updates for
        // the new no-car time, and busy flags are checked again.
        showBusySwitchDialog();
        dismissDispatchDialog();

        setTip();

        doCheckBusy();
    }

    private void setSlideBottomLayoutHeight() {
        // Map height is the constraint height minus the panel height plus the pay row height: 1800
        // − 700 + 120 = 1220 px.
        int topHeight = findViewById(R.id.constraint).getHeight() - viewSlide.getHeight() + findViewById(R.id.view_paymethod).getHeight();

        // Skipped until the fragment's view exists.
        if (mapFragment.getView() != null) {

            ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
            params.height = topHeight;
            mapFragment.getView().setLayoutParams(params);
        }
    }

    private void showMPonitNullBalanceDialog(String msg) {
        // The first button changes pay method with request 2. The second adds funds: the point
        // page in mode "0" for UI 5, or the discount page in mode "5" for UI 7. Other pay UIs do
        // nothing.
        JDialog.showDialog(this, getString(R.string.note),
                msg, -1, new Object[]{getString(R.string.mpoint_change_paymethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CallCarActivity.this, PaySelectPaymethod.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("paymethod", dispatchInfo.getSelectedCondition().getPayMethod());
                        bundle.putInt("selected_paymethod", dispatchInfo.getPayMethodIndex());
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1) {
                            bundle.putString("selected_card_id", dispatchInfo.getCreditCard() == null ? "" : dispatchInfo.getCreditCard().getId());
                        }
                        bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
                        intent.putExtras(bundle);
                        CallCarActivity.this.startActivityForResult(intent, 2);
                    }
                }, getString(R.string.mpoint_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5) {
                            Intent intent = new Intent(CallCarActivity.this, ActivityPointAdd.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", "0");
                            intent.putExtras(bundle);
                            CallCarActivity.this.startActivityForResult(intent, 9);
                        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {
                            Intent intent = new Intent(CallCarActivity.this, ActivityDiscountMain.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", "5");
                            bundle.putSerializable("signing", dispatchInfo.getDiscountSigning());
                            intent.putExtras(bundle);
                            CallCarActivity.this.startActivityForResult(intent, 12);
                        }
                    }
                }
                });
    }

    private void showEditEZPayDialog() {
        // Offers the pay method picker, or the EZPay binding page started without a result.
        JDialog.showDialog(this, getString(R.string.note), getString(R.string.mpay_ez_pay_binding_msg), -1,
                new Object[]{getString(R.string.mpoint_change_paymethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(CallCarActivity.this, PaySelectPaymethod.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("paymethod", dispatchInfo.getSelectedCondition().getPayMethod());
                        bundle.putInt("selected_paymethod", dispatchInfo.getPayMethodIndex());
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1) {
                            bundle.putString("selected_card_id", dispatchInfo.getCreditCard() == null ? "" : dispatchInfo.getCreditCard().getId());
                        }
                        bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
                        intent.putExtras(bundle);
                        CallCarActivity.this.startActivityForResult(intent, 2);
                    }
                }, getString(R.string.mpay_ez_pay_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(CallCarActivity.this, PayNewEZPay.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("page", "paymethod");
                        bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
                        intent.putExtras(bundle);
                        CallCarActivity.this.startActivity(intent);
                    }
                }
                });
    }

    private void showErrorDialog(String msg) {
        JDialog.showDialog(this, getString(R.string.note),
                msg, -1, new Object[]{getString(R.string.understand), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                });
    }

    private void showBalanceNotEnoughDialog(String msg) {
        // Three ways on: switch to the busy-switch condition, add funds as in the null-balance
        // dialog, or change pay method.
        JDialog.showDialog(this, getString(R.string.note),
                msg, -1, getString(R.string.call_car_balance_not_enough_change_condition), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setBusySwitch();
                    }
                }, getString(R.string.call_car_balance_not_enough_add_point), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5) {
                            Intent intent = new Intent(CallCarActivity.this, ActivityPointAdd.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", "0");
                            intent.putExtras(bundle);
                            CallCarActivity.this.startActivityForResult(intent, 9);
                        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {
                            Intent intent = new Intent(CallCarActivity.this, ActivityDiscountMain.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", "5");
                            bundle.putSerializable("signing", dispatchInfo.getDiscountSigning());
                            intent.putExtras(bundle);
                            CallCarActivity.this.startActivityForResult(intent, 12);
                        }
                    }
                }, getString(R.string.call_car_balance_not_enough_change_paymethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CallCarActivity.this, PaySelectPaymethod.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("paymethod", dispatchInfo.getSelectedCondition().getPayMethod());
                        bundle.putInt("selected_paymethod", dispatchInfo.getPayMethodIndex());
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1) {
                            bundle.putString("selected_card_id", dispatchInfo.getCreditCard() == null ? "" : dispatchInfo.getCreditCard().getId());
                        }
                        bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
                        intent.putExtras(bundle);
                        CallCarActivity.this.startActivityForResult(intent, 2);
                    }
                }
                );
    }

    private void showCreditSigningNoCreditCardDialog() {
        // Offers the signing editor with request 3 to attach a card.
        JDialog.showDialog(this, getString(R.string.note)
                , getString(R.string.esigning_creditpay_not_selected), -1
                , new Object[] {
                        getString(R.string.iknow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        getString(R.string.esigning_creditpay_selected_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(CallCarActivity.this, EditSigning.class);
                                Bundle bl = new Bundle();
                                bl.putSerializable("signing", dispatchInfo.getSigning());
                                bl.putSerializable("nego", dispatchInfo.getNego());
                                bl.putInt("carpool_mode", 0);
                                intent.putExtras(bl);
                                startActivityForResult(intent, 3);
                            }
                        }
                });
    }

    /**
     * 上下車重新對齊
     */
    public void setConstraints() {
        // Compares the latitudes of the first and last point.
        double latOrigin = ((Address) dispatchInfo.getPoint().get(0)).getLocation().latitude;
        double latDest = ((Address) dispatchInfo.getPoint().get(dispatchInfo.getPoint().size() - 1)).getLocation().latitude;

        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        // tags return to default
        set.clear(R.id.btn_dest,ConstraintSet.TOP);
        set.clear(R.id.btn_dest,ConstraintSet.BOTTOM);

        // If the origin has the larger latitude, the button's bottom sits 10 above the panel top;
        // otherwise its top aligns with the panel top. The left margin is 15 in both.
        if (latOrigin > latDest) {
            set.connect(R.id.btn_dest
                    , ConstraintSet.BOTTOM
                    , R.id.view_slide_menu
                    , ConstraintSet.TOP
                    , 10);
            set.connect(R.id.btn_dest
                    , ConstraintSet.LEFT
                    , R.id.view_slide_menu
                    , ConstraintSet.LEFT
                    , 15);
        } else {
            set.connect(R.id.btn_dest
                    , ConstraintSet.TOP
                    , R.id.view_slide_menu
                    , ConstraintSet.TOP
                    , 10);
            set.connect(R.id.btn_dest
                    , ConstraintSet.LEFT
                    , R.id.view_slide_menu
                    , ConstraintSet.LEFT
                    , 15);
        }
        set.applyTo(constraintLayout);
    }

    private void startCallcarTimer() {
        // The call-car timer runs only in the package com.obtetec.callcar. Elsewhere both start and
        // stop do nothing.
        if (!"com.obtetec.callcar".equals(getPackageName())) {
            return;
        }
        // Created on first use. start runs the full timeout again after stopCallcarTimer.
        if (callcarTimer == null) {
            // The configured timeout in seconds times 1000, ticking every second.
            callcarTimer = new CountDownTimer(app.getDispatchSettings().getCallCarInfo().getTimeout() * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    CallCarActivity.this.finish();
                }
            };
        }

        callcarTimer.start();
    }

    private void stopCallcarTimer() {
        if (!"com.obtetec.callcar".equals(getPackageName())) {
            return;
        }
        if (callcarTimer != null) {
            callcarTimer.cancel();
        }
    }

    private void mapClear() {
        if (mapView == null) {
            return;
        }
        mapView.clear();
    }

    private void moveCamera(com.google.android.gms.maps.CameraUpdate update) {
        if (mapView == null) {
            return;
        }
        // On Android 7 and later, moves are skipped in multi-window mode and failures are ignored;
        // older versions call moveCamera directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
                return;
            }
            try {
                mapView.moveCamera(update);
            } catch (Exception e) {
            }
        } else {
            mapView.moveCamera(update);
        }
    }

    private void sendInviteData() {
        // Only members with an invite mission send the condition's dynamic flag.
        if (this.app.getMemberProfile().isInviteMission()) {
            SendInviteData task = new SendInviteData(this.app);
            SendInviteData.Request request = task.new Request(dispatchInfo.getSelectedCondition().getDynamicFlag());
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), request);

        }
    }

    private void showPurseCheckDialog() {
        // The purse message comes from settings; add-value opens the point page with request 9.
        JDialog.showDialog(this, getString(R.string.note)
                , app.getDispatchSettings().getPurseMinusMsg(), -1
                , new Object[] {getString(R.string.skip), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.call_car_purse_check_add_value), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CallCarActivity.this, ActivityPointAdd.class);
                        Bundle b = new Bundle();
                        b.putString("mode", "0");
                        intent.putExtras(b);

                        startActivityForResult(intent, 9);
                    }
                }});
    }

    private void setBusySwitch() {
        // The target comes from the condition's busy jump key. Any step that cannot be resolved
        // returns without changes.
        BusySwitch switchBS = (BusySwitch) app.getDispatchSettings().getBusySwitch()
                .get(dispatchInfo.getSelectedCondition().getBusyJump());
        if (switchBS == null) {
            return;
        }
        int switchTabIndex = dispatchInfo.findBusinessIndex(switchBS.getSwitchBusiness());
        if (switchTabIndex < 0 || switchTabIndex >= dispatchInfo.getBusiness().size()) {
            return;
        }
        Business business = dispatchInfo.getBusiness(switchTabIndex);
        int switchCondIndex = dispatchInfo.findConditionIndex(business, switchBS.getSwitchCondition());
        if (switchCondIndex < 0 || switchCondIndex >= dispatchInfo.getBusiness(switchTabIndex).getCondition().size()) {
            return;
        }

        Condition condition = business.getCondition(switchCondIndex);
        int switchPayMethodIndex = dispatchInfo.findPaymethodIndex(condition, switchBS.getSwitchPaymethod());

        PayMethod selectedPayMethod = dispatchInfo.getSelectedPayMethod();
        // Keeps the current pay UI if the target condition offers it, the last matching index
        // winning; else the rule's pay method, else 0.
        for (int i = 0; i < dispatchInfo.getBusiness(switchTabIndex).getCondition(switchCondIndex).getPayMethod().size(); i++) {
            PayMethod payMethod = dispatchInfo.getBusiness(switchTabIndex).getCondition(switchCondIndex).getPayMethod().get(i);
            if (selectedPayMethod.getPayUi() == payMethod.getPayUi()) {
                switchPayMethodIndex = i;
            }
        }
        if (switchPayMethodIndex < 0 || switchPayMethodIndex >= condition.getPayMethod().size()) {
            switchPayMethodIndex = 0;
        }

        dispatchInfo.setBusinessIndex(switchTabIndex);
        dispatchInfo.setConditionIndex(switchCondIndex);
        dispatchInfo.setPayMethodIndex(switchPayMethodIndex);
       writeSelection();
       // 切換付款方式要重選使用票券
       tabBusiness.getTabAt(switchTabIndex).select();
       // The stored coupon is cleared, so the next setCoupon does not restore an old coupon
       // number.
       bankSetting.edit().putString("coupon", "").apply();
       setCoupon();
    }

    private ArrayList<PaySigningBean> filterSigning(ArrayList<PaySigningBean> signList) {
        // 排除 mode 4、5
        ArrayList<PaySigningBean> filterList = new ArrayList<>();
        // Modes "4" and "5" are dropped, and a null input returns an empty list.
        if (signList != null && signList.size() > 0) {
            for (PaySigningBean bean : signList) {
                if (bean.getMode().equals("5") || bean.getMode().equals("4")) {
                    continue;
                }
                filterList.add(bean);
            }
        }

        return filterList;
    }

    /*** 優惠車隊 ***/
    private void showDiscountView() {
        // Shows the cached discount balance in place of the title.
        titleSigning.setVisibility(View.GONE);
        textSigningBalance.setVisibility(View.VISIBLE);
        textSigningBalance.setText(this.getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(discountBalance.getBalance())));
     }

     private void setCallCarAgent() {
        // Visible only when customer info enabled it and the condition allows the agent; INVISIBLE
        // keeps its space.
        btnCallCarAgent
                .setVisibility(
                        isCallCarAgentEnable && dispatchInfo.getSelectedCondition().isShowCallCarAgent()
                                ? View.VISIBLE
                                : View.INVISIBLE);

        // With agent flag "1" the pay button locks, and setPaymethod forces cash through
        // setDefaultPayMethod.
        if (dispatchInfo.getSelectedCondition().isShowCallCarAgent() && dispatchInfo.getIsCarCallAgent().equals("1")) {
            btnCallCarAgent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_box_check, 0, R.drawable.ic_arrow_down_small_red, 0);

            btnPayMethod.setClickable(false);
            setPaymethod();
        } else {
            btnPayMethod.setClickable(true);
            btnCallCarAgent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_box_no_check, 0, R.drawable.ic_arrow_down_small_red, 0);
        }
    }

    private void getCustomInfo(String flag) {
        // Flag "" on map load, and "updateShop" from the alert's next button.
        GetCustomInfo task = new GetCustomInfo(app, getCustomInfoHandler);
        GetCustomInfo.Request request = task.new Request(flag);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), request);
    }
    private void getActivityInfo_2() {
        GetActivityInfo task = new GetActivityInfo(app, getActivityInfoHandler);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
    }
    private void getPaymentRedirection() {
        // The handler cancels this loading.
        JDialog.showLoading(this);
        GetPaymentRedirection task = new GetPaymentRedirection(app, getPaymentRedirectionHandler);
        GetPaymentRedirection.Request request = task.new Request(dispatchInfo.getSelectedPayMethod().getPayUi());
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), request);

    }

    private void setActivity(String url) {
        // Sends the given event value and waits for no result.
        SetActivity task = new SetActivity(app);
        SetActivity.Request request = task.new Request(url);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), request);

    }

    private void showPreFareMarker() {
        // Needs a map and a destination. Shows the origin marker and the destination text after a
        // failed prefare.
        if (mapView == null || dispatchInfo.getDestination() == null) return;
        mapClear();
        markerOrigin = mapView
                .addMarker(
                        new com.google.android.gms.maps.model.MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                                .title(dispatchInfo.getOrigin().getDisplay())
                                .snippet(arriveTime)
                                .position(dispatchInfo.getOrigin().getLocation()));
        markerOrigin.showInfoWindow();
        cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory
                .newLatLngZoom(dispatchInfo.getOrigin().getLocation(), 14);
        moveCamera(cameraUpdate);
        textDestination = dispatchInfo.getDestination().getAddress();

        btnDest.setVisibility(View.VISIBLE);
        textDestAddr.setText(textDestination);

    }

    private String getSigningBillType() {
        // Returns the mode of the signing tied to the pay UI: 4 ordinary, 7 discount, 8 reimburse;
        // "" otherwise or when none is held.
        PaySigningBean signingBean = null;
        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4) {
            signingBean = dispatchInfo.getSigning();
        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {
            signingBean = dispatchInfo.getDiscountSigning();
        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8) {
            signingBean = dispatchInfo.getReimburseSigning();
        }
        return signingBean != null ? signingBean.getMode() : "";
    }

    private void showCouponDisableAlert(String msg) {
        // 跳出dialog 告知coupon 失效原因
        JDialog.showDialog(
        		this,
                getString(R.string.note),
                msg,
                getString(R.string.iknow),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                false,
                null,
                -1
        );
    }
    private void setCallCarAgentAlert(final CustomInfo.CustomTypeList list) {
        // Set before the message test, so an empty message still enables the agent button.
        isCallCarAgentEnable = true;
        if (list.getMsg().length() > 0) {
            // A next button reruns getCustomInfo with "updateShop".
            if (list.getNextBtn() != null && list.getNextBtn().length() > 0) {
                JDialog.showDialog(this, getString(R.string.note)
                        , list.getMsg(), -1
                        , new Object[]{
                                getString(R.string.iknow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                list.getNextBtn(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getCustomInfo("updateShop");
                                    }
                                }
                        });
            } else {
                JDialog.showDialog(this, getString(R.string.note)
                        , list.getMsg(), -1
                        , new Object[]{
                                getString(R.string.iknow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                        });
            }
        }

    }

    private void showActivityAlert() {
        if(activityInfo != null) {
            // Without pop buttons no dialog appears and activityInfo stays set.
            if(activityInfo.getPopButtons() != null && activityInfo.getPopButtons().size() > 0) {
                ArrayList<CustomButton> list = new ArrayList<>();
                for(ActivityInfo.PopButtons popButtons : activityInfo.getPopButtons()) {
                    CustomButton customButton = new CustomButton(popButtons.getButtonText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A "saveDB" button with an event value reports it through
                            // SetActivity. Every button clears activityInfo, so the next call goes
                            // ahead.
                            if (popButtons.getActivity().equals("saveDB") && popButtons.getEventValue().length() > 0) {
                                setActivity(popButtons.getEventValue());
                            }
                            activityInfo = null;
                            dialog.dismiss();
                        }
                    });
                    list.add(customButton);
                }

                Object[] li = list.toArray();
                JDialog.showActivityDialog(this, activityInfo.getTitle(), activityInfo.getContent(), activityInfo.getSecondTitle(), activityInfo.getTips(), -1, li);

            }
        }
    }
}
