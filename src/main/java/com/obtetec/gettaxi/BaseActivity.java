/*
 * Base for the app's screens: every layout is wrapped in a new root that also holds a full-screen
 * fragment container with id 10000, and a title bar found in the layout gets a remote image as its
 * background. While a screen is visible it listens for connectivity changes and shows or removes
 * an offline banner in the content frame. Subclasses that call registerGpsListener get the same
 * for location providers and location permission. The static isFromBackground flag is set false in
 * onPause and true in onStop, and is shared by all screens. It decides whether onResume calls
 * resumeFromBackground and whether a lost connection shows the banner. The class also holds
 * fragment stack helpers, navigation to the pay-method and call-taxi screens, permission checks
 * with their request codes, and a lazily built Resources object.
 */
package com.obtetec.gettaxi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obtetec.gettaxi.asynctask.GetTitleBarBackground;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.callcar.OnCar;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.Business;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.pay.select.PaySelectActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CustomResource;
import com.obtetec.util.JDialog;
import com.obtetec.util.PermissionTool;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Id of the FrameLayout built in setContentView; startFragment and replaceFragment put
     * fragments into it, so every screen has one even without a layout of its own.
     */
    public static final int FRAGMENT_CONTAINER_VIEW_ID = 10000;

    /**
     * One thread for all screens, so title bar background fetches run one after another rather
     * than in parallel.
     */
    private static final Executor TITLE_BAR_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * 從背景到前景
     */
    public static boolean isFromBackground = true;

    /**
     * App主程式
     */
    protected TaxiApp app;

    /**
     * Built on the first getResources call and reused afterwards.
     */
    private CustomResource customResource;
    /**
     * The activity's own toString, so each instance logs under its own tag.
     */
    protected final String TAG = toString();
    /**
     * In this class it is only reset, on every onResume.
     */
    protected boolean isButtonClick = false;
    /**
     * Registered in onResume and unregistered in onStop. A connected active network removes the
     * offline banner at once. Otherwise, including when the connectivity service is missing, the
     * banner is shown only while isFromBackground is true.
     */
    private BroadcastReceiver networkStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    onNetWorkConcretionChange(true);
                    return;
                }
            }

            if (isFromBackground) {
                onNetWorkConcretionChange(false);
            }
        }
    };
    /**
     * Registered only through registerGpsListener. Location counts as on when either the GPS or
     * the network provider is enabled; onLocationStateChange also requires a location permission.
     */
    private BroadcastReceiver locationStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean hasLocationService = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                onLocationStateChange(hasLocationService);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("lifecycle", toString() + " onCreate");
        super.onCreate(savedInstanceState);
        // Builds a root holding only the fragment container, so fragments can be shown even when a
        // subclass never sets a layout; a later setContentView call replaces this whole root.
        setContentView((View) null);
        // The title bar code in setContentView reads app, so a subclass must call super.onCreate
        // before setting a layout that contains R.id.title_bar.
        app = (TaxiApp) getApplicationContext();
    }

    @Override
    public void setContentView(int layoutResID) {
        // If inflation throws, the exception is passed on to the caller.
        try {
            // Inflated without a parent, so the layout root's own layout params are dropped and
            // the one-argument overload gives it MATCH_PARENT both ways.
            View view = getLayoutInflater().inflate(layoutResID, null, false);
            setContentView(view);
        } catch (Exception e) {
            Log.e(TAG, "setContentView inflate failed", e);
            throw e;
        }
    }

    @Override
    public void setContentView(View layoutView) {
        setContentView(layoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View layoutView, ViewGroup.LayoutParams params) {
        // layoutView is null when called from onCreate; only the fragment container is added then
        ConstraintLayout frameLayout = new ConstraintLayout(BaseActivity.this);
        if (layoutView != null) {
            layoutView.setLayoutParams(params);
            frameLayout.addView(layoutView);

            // Only a view with id title_bar somewhere in the layout gets the background.
            View titleBar = layoutView.findViewById(R.id.title_bar);
            if (null != titleBar) {
                // A cached array from the ad settings is applied at once; otherwise it is fetched,
                // and applied only when the task returns a non-null array.
                if (null != app.getAdSettings().getTitleBarBackground()) {
                    setTitleBarBackground(titleBar, app.getAdSettings().getTitleBarBackground());
                } else {
                    // Fetches run on one shared single-thread executor.
                    new GetTitleBarBackground(app, new OnTaskCompleted<String[]>() {
                        @Override
                        public void onTaskCompleted(String[] result) {
                            if (null != result) {
                                setTitleBarBackground(titleBar, result);
                            }

                        }
                    }).executeOnExecutor(TITLE_BAR_EXECUTOR);
                }
            }
        }

        FrameLayout fragmentContainer = new FrameLayout(BaseActivity.this);
        fragmentContainer.setId(FRAGMENT_CONTAINER_VIEW_ID);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fragmentContainer.setLayoutParams(layoutParams);
        frameLayout.addView(fragmentContainer);

        super.setContentView(frameLayout);
    }

    @Override
    protected void onStart() {
        Log.i("lifecycle", toString() + " onStart");
        try {
            super.onStart();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestart() {
        Log.i("lifecycle", toString() + " onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.i("lifecycle", toString() + " onResume, isFromBackground: " + isFromBackground);
        super.onResume();
        isButtonClick = false;
        registerNetworkListener();
        // The flag is still true only when no screen has paused since the last onStop, or at first
        // launch since it starts true; a switch between screens pauses the old screen first, so
        // the new screen's onResume skips the hook.
        if (isFromBackground) {
            resumeFromBackground();
        }
    }

    @Override
    protected void onPause() {
        Log.i("lifecycle", toString() + " onPause");
        super.onPause();
        // Android pauses the old screen before resuming the new one, so the new screen sees false
        // here.
        isFromBackground = false;
    }

    @Override
    protected void onStop() {
        Log.i("lifecycle", toString() + " onStop");
        super.onStop();
        unregisterNetworkListener();
        // Stopping sets it true, so the next onResume without a pause in between counts as a
        // return from background.
        isFromBackground = true;
    }

    @Override
    protected void onDestroy() {
        Log.i("lifecycle", toString() + " onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("lifecycle", toString() + " onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("lifecycle", toString() + " onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTitleBarBackground(View titleBar, String[] titles) {

        if (null == titles || 0 == titles.length)
            return;

        // Main map and ride pages use the first image, all other pages the second
        String url = !(this instanceof GmapMainActivity) && !(this instanceof CarComing) && !(this instanceof OnCar) ? titles[1] : titles[0];
        if (0 == url.length()) {
            return;
        }

        // Loading waits for a layout pass in which the bar has a nonzero size, so Glide can
        // request the image at exactly that width and height; until then the listener stays
        // attached and runs on each later layout.
        titleBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // isDestroy keeps a load from starting for a screen that is finishing or
                    // destroyed.
                    if (null != titleBar && titleBar.getWidth() > 0 && titleBar.getHeight() > 0 && !isDestroy()) {
                        Glide.with(BaseActivity.this)
                                .load(url)
                                .into(new CustomTarget<Drawable>(titleBar.getWidth(), titleBar.getHeight()) {
                                    @Override
                                    public void onResourceReady(final Drawable drawable, Transition<? super Drawable> transition) {
                                        titleBar.setBackground(drawable);
                                        // Animated drawables do not play until start is called.
                                        if (drawable instanceof Animatable) {
                                            ((Animatable) drawable).start();
                                        }
                                    }

                                    @Override
                                    public void onLoadCleared(Drawable placeholder) {

                                    }
                                });


                        // Removed only once a load has begun, so the image is requested once per
                        // setTitleBarBackground call.
                        titleBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    private void registerNetworkListener() {
        registerReceiver(networkStateChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkListener() {
        try {
            if (networkStateChangedReceiver != null) {
                unregisterReceiver(networkStateChangedReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Subclasses may override this; the base shows the offline banner on false and removes it on
     * true.
     */
    protected void onNetWorkConcretionChange(boolean hasNet) {
        if (!hasNet) {
            showNetworkErrorWindow();
        } else {
            dismissNetworkErrorWindow();
        }
    }

    private void showNetworkErrorWindow() {
        // The banner goes into the system content frame beside the root set by setContentView, so
        // it lies over the page.
        FrameLayout flayout = findViewById(android.R.id.content);
        // At most one banner: a call while one is shown does nothing.
        if (networkErrorBanner(flayout) != null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        TextView textView = (TextView) inflater.inflate(R.layout.item_network_error_alert, flayout, false);

        // The message, a space, then the help text in the link color; e.g. a 10-character message
        // gives start 11, so the color covers only the help text.
        SpannableStringBuilder spanCopyWriting = new SpannableStringBuilder(getString(R.string.net_work_is_not_connected_msg)).append(" ");
        int start = spanCopyWriting.length();
        spanCopyWriting.append(getString(R.string.help));
        spanCopyWriting.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_link)), start, spanCopyWriting.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(spanCopyWriting);
        // A tap anywhere on the banner opens a dialog whose confirm button opens the wireless
        // settings.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JDialog.showDialog(BaseActivity.this, null, getString(R.string.login_first_no_binding_prompt_help),
                        -1,
                        getString(R.string.to_setting), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(intent);
                            }
                        },
                        getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
        // Full width and its own height, placed at the top of the content frame.
        textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        flayout.addView(textView);
    }

    private void dismissNetworkErrorWindow() {
        FrameLayout flayout = findViewById(android.R.id.content);
        if (flayout != null) {
            View tv = networkErrorBanner(flayout);
            if (tv != null) {
                flayout.removeView(tv);
            }
        }
    }

    /**
     * The offline banner among content's direct children, else null. Only a direct child counts:
     * the GPS banner holds a view with the same id.
     */
    protected static View networkErrorBanner(FrameLayout content) {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getId() == R.id.btn_network_error) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    protected void registerGpsListener() {
        registerReceiver(locationStateChangedReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    protected void unregisterGpsListener() {
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered; that is caught here.
        try {
            unregisterReceiver(locationStateChangedReceiver);
        } catch (Exception e) {
        }
    }

    protected void onLocationStateChange(boolean enabled) {
        // The banner is cleared only when both a location permission is granted and a provider is
        // on; if either is missing it is shown.
        if (checkLocationPermission() && enabled) {
            dismissLocationErrorWindow();
        } else {
            showLocationErrorWindow();
        }
    }

    public void showLocationErrorWindow() {
        FrameLayout flayout = findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(this);
        // A new view is inflated on every call but added only when the content frame holds no
        // layout_gps_error view at any depth, so repeated calls keep a single GPS banner.
        ConstraintLayout gpsErrorView = (ConstraintLayout) inflater.inflate(R.layout.item_gps_error_alert, flayout, false);
        MtaxiButton btnTurnOn = gpsErrorView.findViewById(R.id.btn_turn_on);
        MtaxiButton btnSelectCar = gpsErrorView.findViewById(R.id.btn_find_driver);
        gpsErrorView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnTurnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a permission the button asks for one; once granted it opens the location
                // settings, with request code 0 reaching onActivityResult.
                if (!checkLocationPermission()) {
                    requestLocationPermission();
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                }
            }
        });

        btnSelectCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The banner stays away until the next onLocationStateChange or checkGPSPermission
                // shows it again.
                dismissLocationErrorWindow();
            }
        });
        if (flayout.findViewById(R.id.layout_gps_error) == null)
            flayout.addView(gpsErrorView);
    }

    protected void dismissLocationErrorWindow() {
        FrameLayout flayout = findViewById(android.R.id.content);
        if (flayout != null) {
            ConstraintLayout tv = flayout.findViewById(R.id.layout_gps_error);
            if (tv != null) {
                flayout.removeView(tv);
            }
        }
    }

    protected void checkGPSPermission(){
        // Same rule as onLocationStateChange, but reads the providers through UiHelper on demand
        // instead of from a broadcast.
        if (checkLocationPermission() && UiHelper.isAnyProvider(this)) {
            dismissLocationErrorWindow();
        } else {
            showLocationErrorWindow();
        }
    }

    public void startFragment(Fragment fragment, String tag, boolean addToBackStack) {
        startFragment(fragment, tag, addToBackStack, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    protected void startFragment(Fragment fragment, String tag, boolean addToBackStack, int transit) {
        try {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // The fragment at the top of the back stack is found by the entry's name, which works
            // because this class names entries after the fragment's tag; with an empty back stack
            // nothing is hidden.
            int count = fm.getBackStackEntryCount();
            if (count > 0) {
                FragmentManager.BackStackEntry backStack = fm.getBackStackEntryAt(count - 1);
                Fragment topFrag = fm.findFragmentByTag(backStack.getName());
                fragmentTransaction.hide(topFrag);
            }
            // add, not replace: earlier fragments stay in the container, hidden, and keep their
            // state.
            fragmentTransaction.add(FRAGMENT_CONTAINER_VIEW_ID, fragment, tag);
            if (addToBackStack) {
                // The entry takes the tag that add just set, which the lookup above relies on for
                // the next call.
                fragmentTransaction.addToBackStack(fragment.getTag());
            }
            fragmentTransaction.setTransition(transit);
            fragmentTransaction.commit();
        } catch (Exception e) {
        }
    }

    protected void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Removes every fragment in the container before adding this one; unlike startFragment,
        // nothing is only hidden.
        fragmentTransaction.replace(FRAGMENT_CONTAINER_VIEW_ID, fragment, tag);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(fragment.getTag());
        }

        fragmentTransaction.commit();
    }

    protected void finishFragment() {
        // Reverses the last back stack transaction; it runs asynchronously with the pending
        // transactions.
        this.getSupportFragmentManager().popBackStack();
    }

    protected void finishAllFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only fragments that
        // were added without the back stack.
        fm.popBackStack((String) null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Goes to a page. MtaxiActivity adds a guard against a second navigation.
     */
    public void changePage(Page page, Bundle bundle, Integer abortKey) {
        page.goTo(this, bundle, abortKey);
    }

    /**
     * Opens PaySelectActivity on the given pay methods; it answers request code 1 with the chosen
     * index under "paymethod" (and "selectedCreditCard", "signing", "nego" ... as chosen). The
     * current card, signing and nego of dispatchInfo and the flags go along.
     */
    public void toPaySelect(BaseActivity activity, ArrayList<Address> point, ArrayList<PayMethod> payMethods,
                            PayMethod selected, int selectedPayTabPosition, boolean toSigningTab, boolean isPreFare,
                            boolean isLockThirdPay, boolean isLockGooglePay, boolean isLockGLuck,
                            boolean isLockSigning, boolean isLockOther) {
        Intent intent = new Intent(activity, PaySelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("paymethod", payMethods);
        // -1 when the list is null or does not hold selected; e.g. the list {cash, card, ebill}
        // with card selected gives 1.
        bundle.putInt("selected_paymethod", payMethods == null ? -1 : payMethods.indexOf(selected));
        bundle.putInt("selectedPayTabPosition", selectedPayTabPosition);
        bundle.putSerializable("point", point);
        // Nothing from dispatchInfo is sent when it is null, and selected_card_id only when a card
        // is set.
        if (DispatchActivity.dispatchInfo != null) {
            if (DispatchActivity.dispatchInfo.getCreditCard() != null) {
                bundle.putString("selected_card_id", DispatchActivity.dispatchInfo.getCreditCard().getId());
            }
            bundle.putSerializable("signing", DispatchActivity.dispatchInfo.getSigning());
            bundle.putSerializable("nego", DispatchActivity.dispatchInfo.getNego());
        }
        bundle.putBoolean("toSigningTab", toSigningTab);
        bundle.putBoolean("isPreFare", isPreFare);
        bundle.putBoolean("isLockThirdPay", isLockThirdPay);
        bundle.putBoolean("isLockGooglePay", isLockGooglePay);
        bundle.putBoolean("isLockGLuck", isLockGLuck);
        bundle.putBoolean("isLockSigning", isLockSigning);
        bundle.putBoolean("isLockOther", isLockOther);
        intent.putExtras(bundle);
        // Started from the activity argument, so that activity's onActivityResult receives code 1,
        // which is not necessarily this one's.
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Opens the call-taxi screen at the address: the gacha business when the dispatch settings
     * offer it, else the fixed-fare (prepay) or the taxi business. The same extras go into
     * pending scheme data.
     */
    public void toCallTaxi(BaseActivity activity, Address address, boolean isPrePay, int pay, String desc) {
        boolean hasGacha = false;
        // hasGacha is true when any business in the dispatch settings has the bfleet id
        // pack-gacha; missing settings or a missing list count as false.
        if (app.getDispatchSettings() != null && app.getDispatchSettings().getBusiness() != null) {
            for (Business business : app.getDispatchSettings().getBusiness()) {
                if ("pack-gacha".equals(business.getBfleetId())) {
                    hasGacha = true;
                    break;
                }
            }
        }
        // Example: no gacha, not prepay and pay PAY_UI_EBILL give business pack-taxi with
        // condition coupon_B_compPay_Mtaxi; any pay other than discount or ebill there gives
        // coupon_F70_drvPay_Super.
        String business = hasGacha ? "pack-gacha" : (isPrePay ? "pack-fix0" : "pack-taxi");
        String condition;
        if (hasGacha) {
            condition = isPrePay ? "fix0_auto_cond" : "coupon_autocond";
        } else if (isPrePay) {
            condition = "fix0_y0_comfort_nometer_thentaxi";
        } else {
            condition = (pay == PayMethod.PAY_UI_DISCOUNT || pay == PayMethod.PAY_UI_EBILL) ? "coupon_B_compPay_Mtaxi" : "coupon_F70_drvPay_Super";
        }
        Bundle extras = new Bundle();
        extras.putSerializable("currentAddress", address);
        extras.putString("business", business);
        extras.putString("condition", condition);
        extras.putInt("pay", pay);
        extras.putString("desc", desc);
        // Copied into the app's scheme data only when that already exists; it is not created here.
        if (app.getSchemeData() != null) {
            app.getSchemeData().putAll(extras);
        }
        Intent intent = new Intent(activity, CallCarActivity.class);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    /**
     * Empty hook that onResume calls when isFromBackground is true; subclasses override it.
     */
    protected void resumeFromBackground() {
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("lifecycle", toString() + " onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stops at the shorter of the two arrays. Only the first permission that was denied and
        // for which shouldShowRequestPermissionRationale is false is passed on, with
        // PERMISSION_SETTING as its code.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                PermissionTool.ifDontAskAgain(this, permissions[i], PERMISSION_SETTING);
                break;
            }
        }
    }

    public boolean checkPhonePermission() {
        return PermissionTool.checkPermission(this, Manifest.permission.CALL_PHONE);
    }

    public void requestPhonePermission() {
        if (!checkPhonePermission()) {
            PermissionTool.requestPhonePermission(this, REQUEST_PERMISSION_PHONE);
        }
    }

    /**
     * Same as the overload above but with a caller-chosen request code; both do nothing once
     * CALL_PHONE is granted.
     */
    public void requestPhonePermission(int resultCode) {
        if (!checkPhonePermission()) {
            PermissionTool.requestPhonePermission(this, resultCode);
        }
    }

    public boolean checkLocationPermission() {
        // Either the fine or the coarse location permission is enough.
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestLocationPermission() {
        // Asks for both without checking first, so it prompts even when one is already granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
    }

    public boolean checkStoragePermission() {
        return PermissionTool.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestStoragePermission() {
        if (!checkStoragePermission()) {
            PermissionTool.requestStoragePermission(this, REQUEST_PERMISSION_STORAGE);
        }
    }

    public boolean checkContactsPermission() {
        return PermissionTool.checkPermission(this, Manifest.permission.READ_CONTACTS);
    }

    public void requestContactsPermission() {
        if (!checkContactsPermission()) {
            PermissionTool.requestContactsPermission(this, REQUEST_PERMISSION_CONTACTS);
        }
    }

    public boolean checkCameraPermission() {
        return PermissionTool.checkPermission(this, Manifest.permission.CAMERA);
    }

    public void requestCameraPermission() {
        if (!checkCameraPermission()) {
            PermissionTool.requestCameraPermission(this, REQUEST_PERMISSION_CAMERA);
        }
    }

    /**
     * READ_MEDIA_IMAGES (Android 13 and later; callers check storage on older versions).
     */
    public boolean checkMediaImagePermission() {
        return PermissionTool.checkPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
    }

    public void requestMediaImagePermission() {
        if (!checkMediaImagePermission()) {
            // Shares REQUEST_PERMISSION_STORAGE with requestStoragePermission, so both results
            // arrive under 912.
            PermissionTool.getPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_PERMISSION_STORAGE);
        }
    }

    public boolean checkReadCalendarPermission() {
        return PermissionTool.checkPermission(this, Manifest.permission.READ_CALENDAR);
    }

    public void requestReadCalendarPermission() {
        if (!checkReadCalendarPermission()) {
            // Read and write calendar requests share REQUEST_PERMISSION_CALENDAR; the permissions
            // array in the result tells them apart.
            PermissionTool.getPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, REQUEST_PERMISSION_CALENDAR);
        }
    }

    public boolean checkWriteCalendarPermission() {
        return PermissionTool.checkPermission(this, Manifest.permission.WRITE_CALENDAR);
    }

    public void requestWriteCalendarPermission() {
        if (!checkWriteCalendarPermission()) {
            PermissionTool.getPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR}, REQUEST_PERMISSION_CALENDAR);
        }
    }

    /**
     * READ_PHONE_NUMBERS, needed to read the SIM country on the register screens.
     */
    public boolean checkPhoneNumberPermission() {
        return PermissionTool.checkPermission(this, Manifest.permission.READ_PHONE_NUMBERS);
    }

    public void requestPhoneNumberPermission() {
        if (!checkPhoneNumberPermission()) {
            PermissionTool.getPermissions(this, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, REQUEST_PERMISSION_PHONE_NUMBER);
        }
    }

    /**
     * Request code handed to PermissionTool.ifDontAskAgain from onRequestPermissionsResult.
     */
    public final static int PERMISSION_SETTING = 900;
    /**
     * Request codes run from 910 to 916; 915 serves both calendar requests, and 912 serves both
     * the storage and the media image requests.
     */
    public final static int REQUEST_PERMISSION_PHONE = 910;
    public final static int REQUEST_PERMISSION_LOCATION = 911;
    public final static int REQUEST_PERMISSION_STORAGE = 912;
    public final static int REQUEST_PERMISSION_CONTACTS = 913;
    public final static int REQUEST_PERMISSION_CAMERA = 914;
    public final static int REQUEST_PERMISSION_CALENDAR = 915;
    public final static int REQUEST_PERMISSION_PHONE_NUMBER = 916;

    /**
     * 是否已銷毀
     * If the activity is finishing or destroyed, don't do some display UI work.
     */
    public boolean isDestroy() {
        // && binds tighter than ||: finishing alone is enough, and isDestroyed is consulted only
        // on API 17 and later.
        return isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
    }

    @Override
    public Resources getResources() {
        // Created once from the base assets, display metrics and configuration, then returned for
        // every call, including the link color lookup in the offline banner.
        if (customResource == null)
            customResource = new CustomResource(super.getAssets(), super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
        return customResource;
    }

    /**
     * 隱藏鍵盤
     */
    public void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // With no focused view, a new detached View is used; its window token is null.
        if (v == null) v = new View(this);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
