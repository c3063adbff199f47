/*
 * Lets the user choose how to call a taxi: a regular call, a prepaid call, or the third button,
 * which also uses the prepaid flag. It then starts CallCarActivity with a bundle naming the
 * business, condition and pay type. onCreateView inflates the layout, binds the buttons and wires
 * their listeners, then runs init. init reads the arguments: mode 0 carries a selected coupon, and
 * other modes carry a list of points. Before toCallTaxi builds the intent, each click makes sure
 * an origin address exists and that the app's cached busy-business list is filled. Several
 * asynchronous geocoding callbacks write the shared address field, so whichever finishes last sets
 * the origin.
 */
package com.obtetec.gettaxi.menu;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.ChkLatLngBusy;
import com.obtetec.gettaxi.asynctask.ChkLatLngBusyNew;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.Business;
import com.obtetec.gettaxi.data.CouponSwitch;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.DispatchSettings;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;

public class SelectConditionCallCarFragment extends BaseFragment {
    public View root;
    public MtaxiButton btnBack;
    public LinearLayout btnCallTaxi;
    public LinearLayout btnCallPrePayTaxi;
    public LinearLayout btnB330;
    /**
     * Origin of the call; set from a reverse-geocoding result or from the first point, and it may
     * still be null when a button is pressed.
     */
    public Address address;
    /**
     * Only filled from the arguments when mode is not 0; in mode 0 it stays null.
     */
    public ArrayList<Address> point;
    public FusedLocationProviderClient locationClient;
    /**
     * Mode 0 runs the coupon flow in toCallTaxi; any other value runs the urgent flow.
     */
    public int mode;
    /**
     * Holds -1 when no "pay" argument was passed; toCallTaxi resolves it and writes the result
     * back, so a later click sees the updated value.
     */
    public int selectedPay;
    public PayCouponBean selectedPayCouponBean;
    /**
     * Epoch milliseconds taken when doCheckBusy starts a busy-business lookup.
     */
    public long lastTimeGetBusyBusiness;
    /**
     * Run when the user dismisses the missing-origin dialog, so it has to be set through
     * setCallback before that dialog can appear.
     */
    public Callback callback;

    public interface Callback {
        void callback();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_menu_coupon_call_car, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    private void findView() {
        btnBack = root.findViewById(R.id.btn_back);
        btnCallTaxi = root.findViewById(R.id.btn_call_taxi);
        btnCallPrePayTaxi = root.findViewById(R.id.btn_call_prepay_taxi);
        btnB330 = root.findViewById(R.id.btn_call_b330);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnCallTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a located origin, the location fetch ends in toCallTaxi. With one, a
                // non-empty cached busy list goes straight to the call; otherwise the busy list is
                // refreshed first. The isAdded check stops an immediate launch from a detached
                // fragment.
                if (address == null || address.getLocation() == null) {
                    getCurrentLocation(false);
                } else {
                    if (app.getBusyBusiness() != null && app.getBusyBusiness().size() > 0 && isAdded()) {
                        toCallTaxi(activity, address, false);
                    } else {
                        doCheckBusy(false);
                    }
                }
            }
        });
        btnCallPrePayTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (address == null || address.getLocation() == null) {
                    getCurrentLocation(true);
                } else {
                    if (app.getBusyBusiness() != null && app.getBusyBusiness().size() > 0 && isAdded()) {
                        toCallTaxi(activity, address, true);
                    } else {
                        doCheckBusy(true);
                    }
                }
            }
        });
        btnB330.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other two buttons, only a null address triggers the location fetch
                // here, so an address without a location takes the busy-check path.
                if (address == null) {
                    getCurrentLocation(true);
                } else {
                    if (app.getBusyBusiness() != null && app.getBusyBusiness().size() > 0 && isAdded()) {
                        toCallTaxi(activity, address, true);
                    } else {
                        doCheckBusy(true);
                    }
                }
            }
        });
    }

    private void init() {
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        // getInt returns 0 when "mode" is absent, so a missing mode selects the coupon flow.
        mode = getArguments().getInt("mode");
        selectedPay = getArguments().containsKey("pay") ? getArguments().getInt("pay") : -1;
        if (mode == 0) {
            selectedPayCouponBean = (PayCouponBean) getArguments().getSerializable("selectedPayCouponBean");
            // Permission is requested only in mode 0; in other modes the later location fetches
            // simply skip or fall back without it.
            if (!checkLocationPermission()) {
                requestLocationPermission();
            }
            // Geocodes the saved default position so the address has an early value. An empty
            // response leaves the address unchanged.
            AsyncTask<LatLng, Void, ReverseGeocoding.Response> asyncTask = new ReverseGeocoding(app,
                    new OnTaskCompleted<ReverseGeocoding.Response>() {
                        @Override
                        public void onTaskCompleted(ReverseGeocoding.Response response) {
                            if (response != null && response.getAddress() != null) {
                                address = response.getAddress();
                            }
                        }
                    }, app.getMapApiSetting().getType());
            // The default coordinates are stored as strings in the "PickTeam" preferences; when
            // absent, LocationUtil's default position is used and parsed back to doubles.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LatLng(Double.valueOf(app.getSharedPreferences("PickTeam", 0).getString("default_latitude", String.valueOf(LocationUtil.getDefaultLatLng()
                    .latitude))), Double.valueOf(app.getSharedPreferences("PickTeam", 0).getString("default_longitude", String.valueOf(LocationUtil.getDefaultLatLng()
                    .longitude)))));
        } else {
            point = (ArrayList<Address>) getArguments().getSerializable("point");
        }

        // In mode 0 point is null, so this only applies to the other modes, where the first point
        // becomes the origin if its display text is non-empty.
        if (point != null && point.get(0) != null && point.get(0).getDisplay().length() > 0) {
            address = point.get(0);
        }
        // Runs after the point assignment, so a device-location result that arrives later can
        // replace it.
        getCurrentLocation();
    }

    /**
     * Returns silently without location permission. Otherwise it geocodes the last known location,
     * or the saved default when the last location is null. A result with empty display text falls
     * back to the first point, if there is one.
     */
    private void getCurrentLocation() {
        if (!checkLocationPermission()) {
            return;
        }
        String latitude = app.getSharedPreferences("PickTeam",
                0).getString("default_latitude", String.valueOf(LocationUtil.getDefaultLatLng().latitude));
        String longitude = app.getSharedPreferences("PickTeam",
                0).getString("default_longitude", String.valueOf(LocationUtil.getDefaultLatLng().longitude));
        locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Geocodes the fetched location, else the saved default position
                new ReverseGeocoding(app,
                        new OnTaskCompleted<ReverseGeocoding.Response>() {
                            @Override
                            public void onTaskCompleted(ReverseGeocoding.Response response) {
                                if (response != null && response.getAddress() != null && response.getAddress().getDisplay().length() > 0) {
                                    address = response.getAddress();
                                } else {
                                    if (point != null && point.size() > 0) {
                                        address = point.get(0);
                                    }
                                }
                            }
                        }, app.getMapApiSetting().getType()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location != null ? LocationUtil.locationToLatLng(location) : new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)));
            }
        });
    }

    /**
     * Button-driven variant that always ends in toCallTaxi: after geocoding when permission is
     * granted, or at once with the current address when it is not. Its fallback coordinates come
     * from getSettingLatLng instead of getDefaultLatLng.
     */
    private void getCurrentLocation(boolean isPrePay) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            String latitude = app.getSharedPreferences("PickTeam",
                    0).getString("default_latitude", String.valueOf(LocationUtil.getSettingLatLng().latitude));
            String longitude = app.getSharedPreferences("PickTeam",
                    0).getString("default_longitude", String.valueOf(LocationUtil.getSettingLatLng().longitude));
            locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The loading dialog spans the asynchronous geocoding and is cancelled first
                    // in the callback, before any branch runs.
                    JDialog.showLoading(activity);
                    new ReverseGeocoding(app,
                            new OnTaskCompleted<ReverseGeocoding.Response>() {
                                @Override
                                public void onTaskCompleted(ReverseGeocoding.Response response) {
                                    JDialog.cancelLoading();
                                    if (response != null && response.getAddress() != null && response.getAddress().getDisplay().length() > 0) {
                                        address = response.getAddress();
                                    } else {
                                        if (point != null && point.size() > 0) {
                                            address = point.get(0);
                                        }
                                    }

                                    // Called even when address is still null; toCallTaxi then
                                    // shows the need-origin dialog instead of launching.
                                    toCallTaxi(activity, address, isPrePay);
                                }
                            }, app.getMapApiSetting().getType()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location != null ? LocationUtil.locationToLatLng(location) : new LatLng(Double.valueOf(latitude), Double.valueOf(longitude)));
                }
            });
        } else {
            toCallTaxi(activity, address, isPrePay);
        }
    }

    /**
     * Needs a non-null address, since its location is passed to the lookup task. The busy version
     * setting picks which task runs. A non-null response is cached in the app and then the call
     * proceeds; a null response ends without any call.
     */
    public final void doCheckBusy(boolean isPrepay) {
        lastTimeGetBusyBusiness = System.currentTimeMillis();
        if (app.getDispatchSettings().getBusyVersion().equals(DispatchSettings.BUSY_VERSION_V0)) {
            new ChkLatLngBusy(app, new OnTaskCompleted<ArrayList<String>>() {
                @Override
                public void onTaskCompleted(ArrayList<String> response) {
                    if (response != null) {
                        app.setBusyBusiness(response);
                        toCallTaxi(activity, address, isPrepay);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address.getLocation());
        } else {
            new ChkLatLngBusyNew(new OnTaskCompleted<ArrayList<String>>() {
                @Override
                public void onTaskCompleted(ArrayList<String> response) {
                    if (response != null) {
                        app.setBusyBusiness(response);
                        toCallTaxi(activity, address, isPrepay);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address.getLocation());
        }
    }

    /**
     * A missing origin shows a dialog. Otherwise, mode 0 builds a coupon call and any other mode
     * builds an urgent call. Any exception is logged and swallowed, leaving the user on this
     * screen.
     */
    public void toCallTaxi(BaseActivity activity, Address address, boolean isPrePay) {
        try {
            if (address == null || address.getLocation() == null) {
                app.getMemberProfile().getBookingSettingErrMsg();
                // Dismissing the dialog runs the callback and then closes this fragment.
                JDialog.showDialog(activity, app.getString(R.string.note), getString(R.string.menu_coupon_need_origin), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.callback();
                        finish();
                    }
                });
                return;
            }
            if (mode == 0) {
                boolean isTMCBusiness = false;
                // Checks whether any configured business has the fleet id "pack-gacha"; the loop
                // stops at the first match.
                for (Business business : app.getDispatchSettings().getBusiness()) {
                    if (business.getBfleetId().equals("pack-gacha")) {
                        isTMCBusiness = true;
                        break;
                    }
                }
                // The coupon switch is looked up by the selected coupon's call flag and then by
                // key "0"; its condition and fail message feed the bundle.
                CouponSwitch couponSwitch = app.getDispatchSettings().getCouponSwitch().get(
                        selectedPayCouponBean.getCallflag()).get("0");
                String condition = "";

                // Condition table: for a gacha business, prepaid gives fix0_auto_cond and regular
                // gives coupon_autocond; otherwise prepaid gives fix0_comfort_nometer_thentaxi and
                // regular takes the switch's own condition.
                if (isTMCBusiness) {
                    condition = isPrePay ? "fix0_auto_cond" : "coupon_autocond";
                } else {
                    if (isPrePay)
                        condition = "fix0_comfort_nometer_thentaxi";
                    else
                        condition = couponSwitch.getSwitchCondition();
                }
                Intent intent = new Intent(activity, CallCarActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isCouponCallCar", true);
                bundle.putSerializable("currentAddress", address);
                // A gacha business overrides the prepaid choice; otherwise prepaid maps to
                // pack-fix0 and regular to pack-taxi.
                bundle.putString("business", isTMCBusiness ? "pack-gacha" : (isPrePay ? "pack-fix0" : "pack-taxi"));
                bundle.putString("condition", condition);
                // The coupon flow always sends pay 1, whatever selectedPay holds.
                bundle.putInt("pay", 1);
                bundle.putString("autocoupon", selectedPayCouponBean.getActId());
                bundle.putString("autoCouponId", selectedPayCouponBean.getCoupon());
                bundle.putString("failmsg", couponSwitch.getFailMessage());
                intent.putExtras(bundle);
                // When scheme data is pending, the same keys are written into it and stored back
                // on the app, so that bundle carries the coupon-call values too.
                if (app.getSchemeData() != null) {
                    bundle = app.getSchemeData();
                    bundle.putBoolean("isCouponCallCar", true);
                    bundle.putSerializable("currentAddress", address);
                    bundle.putString("business", isTMCBusiness ? "pack-gacha" : (isPrePay ? "pack-fix0" : "pack-taxi"));
                    bundle.putString("condition", condition);
                    bundle.putInt("pay", 1);
                    bundle.putString("autocoupon", selectedPayCouponBean.getActId());
                    bundle.putString("autoCouponId", selectedPayCouponBean.getCoupon());
                    bundle.putString("failmsg", couponSwitch.getFailMessage());
                    app.setSchemeData(bundle);
                }
                if (isAdded())
                    startActivity(intent);
            } else {
                // Example traces: prepaid with selectedPay -1 gives 1. Mode 1, prepaid, with
                // selectedPay 2 fails the first test and then gets 0 because mode is 1. Mode 2,
                // regular, with -1 gives 0. Mode 2, prepaid, with 2 keeps 2.
                if (isPrePay && (selectedPay == 0 || selectedPay == -1)) {
                    selectedPay = 1;
                } else if (mode == 1 || (!isPrePay && selectedPay == -1))
                    selectedPay = 0;
                int pay = selectedPay;
                Intent intent = new Intent(activity, CallCarActivity.class);
                Bundle bundle = new Bundle();
                // dispatchInfo is a static field on DispatchActivity, created here on first use
                // and then given this fragment's points.
                if (DispatchActivity.dispatchInfo == null) {
                    DispatchActivity.dispatchInfo = new DispatchInfo();
                }
                DispatchActivity.dispatchInfo.setPoint(point);
                bundle.putBoolean("isCouponCallCar", true);
                bundle.putString("business", "pack-urgent");
                // isJsonBook is only added when book info text exists and is non-empty.
                if (DispatchActivity.dispatchInfo.getJsonBookInfo() != null && DispatchActivity.dispatchInfo.getJsonBookInfo().length() > 0) {
                    bundle.putBoolean("isJsonBook", true);
                }
                // The urgent flow always sends business pack-urgent; only the condition depends on
                // the prepaid flag.
                bundle.putString("condition", isPrePay ? "fix0_urgent" : "coupon_B_urgent");
                bundle.putInt("pay", pay);
                intent.putExtras(bundle);
                // Unlike the coupon flow, the urgent flow discards any pending scheme data instead
                // of filling it.
                if (app.getSchemeData() != null) {
                    app.setSchemeData(null);
                }
                if (isAdded())
                    startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("SelectConditionCallCar", "toCallTaxi failed", e);
        }
    }

    /**
     * Must be called before the missing-origin dialog can be dismissed, because that dialog
     * invokes the stored callback.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
