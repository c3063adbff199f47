/*
 * Lets a user type or receive a promo code and redeem it against the server, sending the best
 * known coordinates with it. onCreateView marks the view ready and calls lazyLoad, which, once the
 * fragment is visible, binds the button and input, wires the click handler and runs init. init
 * loads saved coordinates, fills in a code from the arguments and may submit it, then asks for the
 * device's last location, which overwrites the coordinate fields if one arrives. A submit sends
 * the code and coordinates through OpenCoupon and reacts to the JSON reply with an alert, a
 * browser link or an error dialog.
 */
package com.obtetec.gettaxi.menu;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obtetec.gettaxi.LazyFragment;
import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.OpenCoupon;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MenuCouponFragmentEnter extends LazyFragment {

    public View child;
    public TaxiApp app;
    public MtaxiButton active_coupon;
    public EditText coupon_num;
    /**
     * Set in onCreateView before lazyLoad; together with isVisible it keeps lazyLoad from touching
     * views before they are inflated.
     */
    public boolean isPrepared;
    public FusedLocationProviderClient locationClient;
    /**
     * Decimal strings sent with each redemption; they start from saved defaults, or empty strings
     * when none are saved, and are replaced by the last known location when one is returned.
     */
    public String latitude, longitude;//緯經度
    /**
     * Compared against PromoCodeType in the server reply to choose between showing an alert and
     * opening a link.
     */
    public String MODE_COUPON = "coupon", MODE_AFFILIATE = "affiliate";
    /**
     * Static, so redemptions from every instance of this class run one at a time in submission
     * order.
     */
    private static final ExecutorService COUPON_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        //定義 Fragment 的介面
        child = inflater.inflate(R.layout.menu_coupon_fragment_enter, container, false);
        //定義變數
        app = (TaxiApp) getActivity().getApplicationContext();
        isPrepared = true;
        //初始化資料
        lazyLoad();

        return child;
    }


    @Override
    public void lazyLoad() {
        // Both flags must be true; otherwise nothing is bound and the call does nothing.
        if (!isPrepared || !isVisible) {
            return;
        }
        //初始化元件
        findView();
        //動作監聽
        setListener();
        //確認傳入的資料
        init();
    }
    //元件 findById
    private void findView(){
        active_coupon = (MtaxiButton)child.findViewById(R.id.btn_active_coupon);
        coupon_num = (EditText)child.findViewById(R.id.coupon_num);
    }

    private void setListener() {
        //輸入票券
        active_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so input of only spaces counts as empty and shows the prompt instead of
                // sending a request.
                String couponstr = coupon_num.getText().toString().trim();
                if (couponstr.length() == 0){
                    JDialog.showDialog(getActivity(), app.getString(R.string.note),
                            app.getString(R.string.coupon_enable_num_empty), -1,
                            app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Puts the cursor back in the field so the user can type the
                                    // code.
                                    coupon_num.requestFocus();
                                    dialog.dismiss();
                                }
                            });
                }else {
                    doOpenCoupon(couponstr);
                }
            }
        });
    }

    private void init(){
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        // Fallback coordinates come from the private PickTeam preferences; missing keys give empty
        // strings, which are sent as they are if no location has arrived first.
        SharedPreferences pref = activity.getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
        latitude = pref.getString("default_latitude", "");
        longitude = pref.getString("default_longitude", "");
        Bundle args = getArguments();
        if (args != null) {
            String cp;
            // The key depends on whether coupon holds a string: with arguments {cp: X} the coupon
            // lookup is null, so the value under cp is read; with {coupon: Y}, Y is read.
            cp = args.getString(args.getString("coupon") == null ? "cp" : "coupon");
            if (cp != null && cp.length() > 0){
                coupon_num.setText(cp);
                // auto_open defaults to true, so a passed code is submitted at once unless the
                // caller sets it false; performClick runs the same empty check and request as a
                // tap.
                if (args.getBoolean("auto_open", true)){
                    active_coupon.performClick();
                }
            }
        }
        UiHelper.FirebaseLog(app,
                "open_coupon",
                "03",
                "open_coupon");
        // Runs after any auto-submit, so that request carries the saved coordinates; the location
        // lookup is asynchronous and only affects later submissions.
        getCurrentLocation();
    }

    //啟用票券
    private void doOpenCoupon(String couponNumber) {
        // The loading dialog is skipped for a finishing or destroyed host, but the request is
        // still sent.
        if (!activity.isDestroy() && !activity.isFinishing()) {
            JDialog.showLoading(getActivity(), app.getString(R.string.waiting));
        }
        OpenCoupon openCoupon = new OpenCoupon(app, new OnTaskCompletedOld() {
            @Override
            public void onTaskCompleted(String result) {
                JDialog.cancelLoading();
                try {
                    JSONObject res = new JSONObject(result);
                    // Success needs a non-empty object with IsOk true; an empty object or IsOk
                    // false falls to the error branch, which shows the server Message or, when
                    // that is blank, the generic no-response text.
                    if (res.length() > 0 && res.optBoolean("IsOk")) {
                        if (res.optString("PromoCodeType").equals(MODE_COUPON)) {
                            showCouponAlert(res.optString("Message"), true);
                        } else if (res.optString("PromoCodeType").equals(MODE_AFFILIATE)) {
                            // An affiliate reply without a URL, or a PromoCodeType matching
                            // neither mode, ends silently once the loading dialog has closed.
                            if (res.optString("PromoUrl").length() > 0)
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(res.optString("PromoUrl"))));
                        }
                    } else {
                        showErrorAlert(res.optString("Message").length() > 0 ? res.optString("Message") : app.getString(R.string.no_resp));
                    }
                } catch (Exception ex) {
                    // Replies that cannot be parsed land here; the error is shown only while the
                    // host activity is alive.
                    if (!activity.isDestroy()) {
                        showErrorAlert(app.getString(R.string.no_resp));
                    }
                }
            }

        });
        // All requests share one single-thread executor. Arguments are passed in the order
        // number, latitude, longitude.
        openCoupon.executeOnExecutor(COUPON_EXECUTOR
                , couponNumber
                , latitude
                , longitude);
    }

    /**
     * Shows the server message; with goCheck true the button reads as a check-coupon action and,
     * when pressed, registers a callback that moves the host's pager to index 1 and then calls
     * skipToFragment. The cast requires the host to be MenuEnterCoupon.
     */
    public final void showCouponAlert(String message, boolean goCheck) {
        JDialog.showDialog(getActivity(), app.getString(R.string.note),
                message, -1,
                app.getString((goCheck)?R.string.menu_coupon_check_coupon:R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (goCheck) {
                            //前往查詢
                            final MenuEnterCoupon activity = (MenuEnterCoupon)getActivity();
                            activity.setFragmentSkipInterface(new MenuEnterCoupon.FragmentSkipInterface() {
                                @Override
                                public void gotoFragment(ViewPager pager) {
                                    pager.setCurrentItem(1);
                                }
                            });
                            activity.skipToFragment();
                        }
                    }
                });
    }

    private void showErrorAlert(String message) {
        // Keeps a late reply from opening a dialog on a destroyed activity.
        if (!getActivity().isDestroyed()){
            JDialog.showDialog(getActivity(), app.getString(R.string.note),
                    message, -1, app.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    //取得當前座標
    private void getCurrentLocation(){
        // Returns when neither fine nor coarse location permission is granted, leaving the saved
        // coordinates in place; either one is enough to continue.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationClient.getLastLocation()
                .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // The last location can be null, for example when none is cached; then the
                        // earlier coordinates stay.
                        if (location != null) {
                            latitude = String.valueOf(location.getLatitude());
                            longitude = String.valueOf(location.getLongitude());
                        }
                    }
                });
    }
}
