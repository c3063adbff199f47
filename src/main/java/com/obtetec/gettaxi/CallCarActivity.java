package com.obtetec.GetTaxi;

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
import com.obtetec.GetTaxi.adapter.ViewPagerAdapter;
import com.obtetec.GetTaxi.asynctask.DoDispatch;
import com.obtetec.GetTaxi.asynctask.GetCouponV6;
import com.obtetec.GetTaxi.asynctask.GetDirection;
import com.obtetec.GetTaxi.asynctask.GetDiscountRegion;
import com.obtetec.GetTaxi.asynctask.GetPreFare;
import com.obtetec.GetTaxi.asynctask.StopMissionGet;
import com.obtetec.GetTaxi.asynctask.WorkIdCancel;
import com.obtetec.GetTaxi.bean.DirectionBean;
import com.obtetec.GetTaxi.bean.PayCouponBean;
import com.obtetec.GetTaxi.bean.PaySigningBean;
import com.obtetec.GetTaxi.data.ActivityInfo;
import com.obtetec.GetTaxi.data.MPointBalance;
import com.obtetec.GetTaxi.data.PreFare;
import com.obtetec.GetTaxi.data.PrePayBalance;
import com.obtetec.GetTaxi.dispatch.DispatchDialog;
import com.obtetec.GetTaxi.dispatch.PlaceActivity;
import com.obtetec.GetTaxi.view.MtaxiButton;
import com.obtetec.GetTaxi.ws.StopMission;
import com.obtetec.util.FixViewPager;
import com.obtetec.util.JDialog;
import com.obtetec.util.StrikeThroughSpanTextView;
import com.obtetec.util.Triple;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Screen for placing a car order: it sets up the map and the order options, sends the dispatch and
 * tracks its timeout.
 */
public class CallCarActivity extends DispatchActivity {
    private Boolean isInhibitArea = false, isShowStopMissionAlert = false;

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
    private static final float DEFAULT_ZOOM_LEVEL = 14.0f;
    /**
     * Ten seconds after a marker without a snippet opens its info window, the origin info window
     * and the camera are restored.
     */
    private static final int DESTINATION_ADDRESS_INFOWINDOW_RESET_TIME = 1000 * 10;
    /**
     * Two seconds after any info window closes, the origin is restored, unless the ten-second
     * reset is already pending.
     */
    private static final int NONE_INFOWINDOW_RESET_TIME = 1000 * 2;
    /**
     * 250000 ms, about 4 minutes 10 seconds, after which an unanswered dispatch is cancelled.
     */
    private static final int DISPATCH_TIME_OUT = 250000;
    public static final int REQUEST_MPOINT = 9;
    public static final int REQUEST_DISCOUNT = 12;

    private TabLayout tabBusiness;
    private FixViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;

    private StrikeThroughSpanTextView textEstimateFare;

    private CheckBox cbBonus;
    private LinearLayout viewEstimate, btnOrigin, btnDest, btnSigning, viewSlide, viewTip, btnDestHint, viewSigning;
    private MtaxiButton btnBack, btnPersonal, btnOther, btnOpenCoupon, btnTip, btnCallTaxi, btnDriverMessage, btnPay, btnCoupon, btnCallCarAgent, btnRetarget, btnMoreBusiness, btnPayMethod;
    private TextView textEstimate, textOriginAddr, textDestAddr, textCouponBalance, textSigningBalance, textSigning, textTip, textArriveTime, titleSigning, textDestHint;
    private View strokeSigning, strokeCouponBalance, strokeCoupon;
    private boolean isCallCarAgentEnable, isInit, checkCardSoonExpired, isPayLink, isChangePayMethod;

    private String textDestination;

    private ActivityInfo activityInfo;
    private SharedPreferences businessSetting, bankSetting, pickTeamSetting;
    private long lastTimeGetBusyBusiness, lastTimeShowEditDestAlert;

    private DispatchDialog dispatchDialog;
    private GoogleMap mapView;
    private SupportMapFragment mapFragment;
    private Marker markerOrigin;
    private CameraUpdate cameraUpdate;

    private CountDownTimer callcarTimer, infoWindowTimer;
    private Handler dispatchTimeOutHandler;
    private Runnable dispatchTimeOutRunnable;

    private HashMap<String, String> estimateFareList;

    private StopMissionGet getStopMission;
    private ArrayList<String> busyBusiness = new ArrayList<>();
    private GetPreFare getPreFare;

    private GetDirection getDirection;
    private DirectionBean normalDirection, prefareDirection;

    private String arriveTime = "0";

    private CountDownLatch countDownLatch;

    private GetCouponV6 getCouponV6;
    private ArrayList<PayCouponBean> couponList;
    private ArrayList<PaySigningBean> signingList;
    private OneItemChooser tipChooser;

    private ConstraintLayout constraintLayout;

    /**
     * Static, so the value is shared by every instance of this activity.
     */
    private static boolean checkedSigning = false;
    /**
     * One thread, so the tasks submitted here run one at a time, in the order they were submitted.
     */
    private static ExecutorService getCityExecutorService = Executors.newFixedThreadPool(1);

    private boolean inDispatch = false;
    private HashMap<String, Triple<PreFare, Long, String>> fixFarehashMap = new HashMap<>();

    private int distanceInKm;
    boolean isMemoryCondition = true;

    /**
     * Static caches that outlive the activity. The fetch times are kept beside them.
     */
    public static MPointBalance mPointBalance = new MPointBalance();
    public static PrePayBalance discountBalance = new PrePayBalance();
    public static long lastTimeGetDiscountBalance = 0;
    public static long lastTimeGetMPointBalance;

    private OnTaskCompleted<HashMap<String, StopMission>> getStopMissionHandler =
            stopMissions -> {
                // A null result keeps the stop missions already set.
                if (stopMissions != null)
                    dispatchInfo.setStopMissions(stopMissions);
            };

    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {}
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private OnMapReadyCallback onMapReadyHandler = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Assigned first because the rest of this callback reads the map through the field.
            mapView = googleMap;
            mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(CallCarActivity.this, R.raw.mapstyle));
            mapUiSettings();

            setSlideBottomLayoutHeight();

            getCustomInfo("");
            getActivityInfo_2();
            isInit = true;

            businessSetting = getSharedPreferences("BusSetting", Context.MODE_PRIVATE);
            bankSetting = getSharedPreferences("BankSetting", Context.MODE_PRIVATE);
            pickTeamSetting = getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
            // Clears the stored coupon each time the map starts up, so a coupon saved earlier does
            // not carry into this screen.
            bankSetting.edit().putString("coupon", "").apply();
            lastTimeGetDiscountBalance = 0;

            // Measures the slide view again after its first layout pass, and then removes the
            // listener so this runs only once.
            viewSlide.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setSlideBottomLayoutHeight();
                    viewSlide.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // Only for this package name: hides two buttons and builds a timer that closes the
            // screen. The timeout setting is in seconds and is multiplied by 1000. The timer is
            // not started here.
            if ("com.obtetec.callcar".equals(getPackageName())) {
                btnOther.setVisibility(View.GONE);
                btnPay.setVisibility(View.GONE);

                callcarTimer = new CountDownTimer(app.getDispatchSettings().getCallCarInfo().getTimeout() * 1000, 1000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() { finish(); }
                };
            }

            setBusiness();
            getArriveTime();
            setDriverMessage();
            getMPointBalance();

            // A scheme launch with mode "ezpay" opens the pay-method picker as if the button had
            // been tapped.
            if (app.getSchemeData() != null && app.getSchemeData().containsKey("mode") && app.getSchemeData().getString("mode").equals("ezpay")) {
                btnPayMethod.performClick();
                app.getSchemeData().remove("page");
            }

            getStopMission = new StopMissionGet(app, getStopMissionHandler);
            getStopMission.executeOnExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());

            // Without Google Maps and with dispatch info present, the backup path runs. Otherwise
            // the origin button is hidden.
            if (!app.getMapApiSetting().isGoogleMapEnable() && dispatchInfo != null)
                setBackup();
            else
                btnOrigin.setVisibility(View.GONE);

            mapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    View myContentView = null;
                    // A marker with a snippet gets the custom window, with the snippet as arrival
                    // time and the title as address. A marker without one gets the default window
                    // (null), and the ten-second reset starts.
                    if (marker.getSnippet() != null) {
                        myContentView = getLayoutInflater().inflate(R.layout.customwindow, null);
                        TextView textTV = (TextView) myContentView.findViewById(R.id.text_arrive_time);
                        TextView infoTV = (TextView) myContentView.findViewById(R.id.text_address);
                        textTV.setText(marker.getSnippet());
                        infoTV.setText(marker.getTitle());
                    } else {
                        // Cancels any earlier reset so only one is ever pending.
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
                                // A null timer means no reset is pending. The close listener
                                // checks this.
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

            mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    markerOrigin.showInfoWindow();
                    // Returning false keeps the map's default marker-click handling.
                    return false;
                }

            });

            mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (markerOrigin != null) {
                        markerOrigin.showInfoWindow();
                    }
                }
            });

            mapView.setOnInfoWindowCloseListener(
                    new GoogleMap.OnInfoWindowCloseListener() {
                        @Override
                        public void onInfoWindowClose(Marker marker) {

                            // Starts the short reset only when none is pending, so a running
                            // ten-second reset is not replaced by the two-second one.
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
                                            // Camera failures at this point are ignored.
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

            mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {

                    // With "origin_address_only" in the scheme data, tapping the info window does
                    // not open the place editor.
                    if (app.getSchemeData() != null && app.getSchemeData().getSerializable("origin_address_only") != null) {
                        return;
                    }

                    Intent intentPlaceActivity = new Intent(CallCarActivity.this, PlaceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("point", dispatchInfo.getPoint());
                    // The target is 0 for a marker with a snippet and -1 for any other marker.
                    bundle.putInt("target", marker.getSnippet() != null ? 0 : -1);
                    bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
                    bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
                    intentPlaceActivity.putExtras(bundle);
                    startActivityForResult(intentPlaceActivity, CallCarActivity.REQUEST_ADDRESS);
                }
            });

            // Runs only when an origin exists. Only a true result rebuilds the business list. A
            // null result leaves the flag unchanged.
            if (CallCarActivity.this.dispatchInfo != null)
                if (CallCarActivity.this.dispatchInfo.getOrigin() != null)
                    new GetDiscountRegion(app, aBoolean -> {
                        if (aBoolean != null) {
                            isInhibitArea = aBoolean;

                            if (isInhibitArea)
                                setBusiness();
                        }
                    }).executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo.getOrigin().getLocation());

            cameraUpdate = CameraUpdateFactory.newLatLngZoom(dispatchInfo.getOrigin().getLocation(), DEFAULT_ZOOM_LEVEL);
            mapView.moveCamera(cameraUpdate);

            // Clears both cached routes so none is reused from before this setup.
            normalDirection = null;
            prefareDirection = null;
        }

    };

    private OnTaskCompleted<ArrayList<PayCouponBean>> getCouponV6Handler = result -> {
        couponList = result;

        // The list is stored in every case, but it is only shown when the selected condition
        // allows coupons.
        if (couponList != null && dispatchInfo.getSelectedCondition().isCouponAllow())
            setCoupon();
    };

    private final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListHandler = result -> {
        signingList = filterSigning(result);
        // The list is filtered first. It is shown only for pay UI 4.
        if (signingList != null && dispatchInfo.getSelectedPayMethod().getPayUi() == 4)
            setSigning();
    };
    private final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListV2Handler = result -> {

        // Only the first entry is used: pay UI 7 gets a discount signing, pay UI 8 a reimburse
        // signing. setSigning runs even when the result is null or empty.
        if (result != null && result.size() > 0) {
            if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7)
                dispatchInfo.setDiscountSigning(result.get(0));
            else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8)
                dispatchInfo.setReimburseSigning(result.get(0));
        }
        setSigning();
    };

    private final OnTaskCompleted<DoDispatch.Result> doDispatchHandler = new OnTaskCompleted<DoDispatch.Result>() {
        @Override
        public void onTaskCompleted(DoDispatch.Result result) {
            // Success needs a non-empty work id. Polling starts from state "0", and any earlier
            // timeout is removed before a new one is armed.
            if (result != null && result.isSuccess() && result.getWorkId().length() > 0) {
                showDispatchDialog();
                startPollingWorkState(result.getWorkId(), "0");
                if (dispatchTimeOutHandler != null) {
                    dispatchTimeOutHandler.removeCallbacksAndMessages(null);
                }
                dispatchTimeOutHandler = new Handler();
                dispatchTimeOutRunnable = new Runnable() {
                    public void run() {
                        // On timeout the work is cancelled remotely, removed locally, and the
                        // dialog is dismissed. The call-car timer then starts again.
                        new WorkIdCancel(app, null).executeOnExecutor(Executors.newSingleThreadExecutor(), result.getWorkId());
                        onFocusWorkSearchFail();
                        removeWorkByWorkId(result.getWorkId());
                        dismissDispatchDialog();
                        startCallcarTimer();
                    }
                };

                dispatchTimeOutHandler.postDelayed(dispatchTimeOutRunnable, DISPATCH_TIME_OUT);
            } else if (result != null && !result.isSuccess() && result.getWorkId().length() > 0) {
                JDialog.showDialog(CallCarActivity.this, getString(R.string.note), result.getWorkId(), -1, getString(R.string.iknow), (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                startCallcarTimer();
            } else {
                JDialog.showDialog(CallCarActivity.this, getString(R.string.note), getString(R.string.call_car_dispatch_api_fail), -1, getString(R.string.iknow), (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });
                startCallcarTimer();
            }

            // Runs after every branch, so the loading indicator never stays up.
            JDialog.cancelLoading();
        }
    };
    private final OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new OnTaskCompleted<MPointBalance>() {

        @Override
        public void onTaskCompleted(MPointBalance result) {
            // Cleared before the null check, so a failed fetch also removes the loading indicator.
            JDialog.cancelLoading();

            if (result != null) {
                // The fetch time is recorded only on success.
                lastTimeGetMPointBalance = System.currentTimeMillis();
                mPointBalance = result;

                // The balance is shown only for pay UI 5. "@balance" in the template is replaced
                // with the balance.
                if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5) {
                    strokeCouponBalance.setVisibility(View.VISIBLE);
                    textCouponBalance.setVisibility(View.VISIBLE);
                    textCouponBalance.setText(getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(mPointBalance.getBalance())));
                }
            }
        }
    };
}
