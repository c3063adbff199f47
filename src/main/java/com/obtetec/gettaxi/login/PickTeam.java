/*
 * Runs the app's launch screen. It starts several background requests, turns any incoming link or
 * push extras into a scheme Bundle stored on app, and then logs in with the phone and password
 * saved in the "PickTeam" preferences. Each onResume without a "register" fragment calls init,
 * which ends in handleDeepLink; every branch there parses the scheme before calling doLogin, so
 * scheme data is stored before the login request starts. loginHandler decides between Controller
 * (via onLoginSuccess and actionLogin) and ActivityRegister. In the TMC build, a null result while
 * connected shows a retry panel with a 10-second countdown, and connectivity changes restart or
 * cancel that retry. Locale strings fetched for English are parsed from XML into the "localeMap"
 * preferences, keyed by resource id.
 */
package com.obtetec.gettaxi.login;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.Controller;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.CallCarFilterGet;
import com.obtetec.gettaxi.asynctask.DoLogin;
import com.obtetec.gettaxi.asynctask.GetAdvertisementData;
import com.obtetec.gettaxi.asynctask.GetMGMPid;
import com.obtetec.gettaxi.asynctask.GetWorkIdList;
import com.obtetec.gettaxi.asynctask.LocaleGetFile;
import com.obtetec.gettaxi.asynctask.OpenCoupon;
import com.obtetec.gettaxi.asynctask.SavaPushLog;
import com.obtetec.gettaxi.asynctask.SetScoreLog;
import com.obtetec.gettaxi.asynctask.ShareWidJoin;
import com.obtetec.gettaxi.bean.TmpPageBean;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.LocaleFile;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.obtetec.util.NotificationTool;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Uses app, changePage, checkLocationPermission and the network callback from BaseActivity; the
 * login and scheme state below live on this instance and on app.
 */
public class PickTeam extends BaseActivity {

    /**
     * Retry panel; loginHandler, onNetWorkConcretionChange and the countdown show or hide it.
     * findView binds it in onCreate, before onResume can start a login that touches it.
     */
    public View layoutRelogin;
    /**
     * Text inside the retry panel; it holds either the fixed 299 message or the countdown text
     * written by reloginTimer.onTick.
     */
    public TextView textMsg;

    /**
     * Set true only in the TMC branch of loginHandler, after a non-success, non-299 result or a
     * null result while offline; it lets onNetWorkConcretionChange retry on reconnect.
     */
    public boolean isLogin = false;
    /**
     * Holds the most recent login task so onStop can cancel it; each doLogin call replaces it.
     */
    public DoLogin doLogin;

    /**
     * Handles the JSON returned by DoLogin; the two builds, chosen by TaxiApp.isTmcCallCar(),
     * react to failure differently.
     */
    public OnTaskCompleted<JSONObject> loginHandler = new OnTaskCompleted<JSONObject>() {

        @Override
        public void onTaskCompleted(JSONObject result) {
            // Outside the TMC build there is no retry: any null or non-"success" result goes
            // straight to registration.
            if (!TaxiApp.isTmcCallCar()) {
                String msg;
                // DoLogin.initParameters applies the response and returns a status string; only
                // "success" counts. On success the raw response is cached as text under
                // "loginJson" in the preferences file of the same name.
                if (result != null && (msg = DoLogin.initParameters(PickTeam.this, result)).equals("success")) {
                    SharedPreferences prefs = getSharedPreferences("loginJson", Context.MODE_PRIVATE);
                    prefs.edit().putString("loginJson", result.toString()).apply();
                    onLoginSuccess();
                } else {
                    toRegister();
                }
                return;
            }
            // The TMC branch tells apart three outcomes: a response with status "299", any other
            // failed response, and no response at all.
            if (result != null) {
                String msg;

                if ((msg = DoLogin.initParameters(PickTeam.this, result)).equals("success")) {
                    SharedPreferences prefs = getSharedPreferences("loginJson", Context.MODE_PRIVATE);
                    prefs.edit().putString("loginJson", result.toString()).apply();
                    onLoginSuccess();
                    return;
                } else if (msg.equals("299")) {
                    // Status 299 keeps the user here with the panel and a fixed message. No timer
                    // is started and isLogin stays unchanged, so a reconnect does not retry.
                    layoutRelogin.setVisibility(View.VISIBLE);
                    textMsg.setText("\u767b\u5165\u5931\u6557\uff0c\u53ef\u80fd\u5e33\u5bc6\u4e0d\u5339\u914d\uff0c\u8acb\u9023\u7d61\u696d\u52d9\u7a97\u53e3\u3002");
                    return;
                } else {
                    // After toRegister, control falls through to the isLogin assignment below.
                    toRegister();
                }
            } else {
                // A null result with an active connection is treated as a timeout and retried by
                // the countdown. With no connection, or no ConnectivityManager, the panel is
                // hidden and the retry waits for onNetWorkConcretionChange.
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                //網路狀態
                if (manager != null) {
                    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        layoutRelogin.setVisibility(View.VISIBLE);
                        // Starting the timer leads to doLogin in onFinish; if that attempt also
                        // returns null while connected, this branch starts the timer again, so
                        // retries repeat every 10 seconds.
                        reloginTimer.start();
                        return;
                    } else {
                        layoutRelogin.setVisibility(View.GONE);
                    }
                } else {
                    layoutRelogin.setVisibility(View.GONE);
                }
            }
            isLogin = true;
        }
    };

    /**
     * Ten-second countdown with one-second ticks. It is started only by loginHandler and cancelled
     * only when the connection drops.
     */
    public CountDownTimer reloginTimer = new CountDownTimer(10 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // The remaining time is shown in whole seconds by truncating division; for example,
            // 7400 ms left shows 7.
            textMsg.setText("\u767b\u5165\u903e\u6642\uff0c\u5c07\u65bc" + millisUntilFinished / 1000
                    + "\u79d2\u5f8c\u91cd\u65b0\u767b\u5165\u3002");
        }

        @Override
        public void onFinish() {
            // The countdown ends in a fresh login through the same loginHandler.
            doLogin();
        }
    };

    /**
     * Reacts to connectivity changes reported through BaseActivity.
     */
    @Override
    public void onNetWorkConcretionChange(boolean isConnected) {
        super.onNetWorkConcretionChange(isConnected);
        //監聽網路狀態
        if (isConnected) {
            // A reconnect restarts login only after an earlier TMC attempt has concluded
            // (isLogin). The panel is shown so the user sees an attempt is in progress.
            if (isLogin) {
                layoutRelogin.setVisibility(View.VISIBLE);
                doLogin();
            }
        } else {
            // On disconnect, the pending countdown is stopped so it cannot fire a login while
            // offline.
            reloginTimer.cancel();
        }
    }

    /**
     * Set only in the call-car build when CallCarFilterGet returns a response; otherwise it stays
     * null and actionLogin passes null to DoLogin.onLoginSuccess.
     */
    public CallCarFilterGet.Response callCarFilter;

    /**
     * Only sets up the screen: volume keys drive the media stream, the notification channel is
     * registered, and views are bound. Login starts in onResume via init.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.activity_pick_team);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        NotificationTool.setNotificationChannel(this);

        findView();
        setListener();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Deep links that arrive while the activity already exists are parsed here, and each one
        // starts its own login.
        super.onNewIntent(intent);
        //deep link
        if (intent != null) {
            handleDeepLink(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the registration fragment is showing, init is skipped so the login flow does not
        // start again underneath it. Otherwise every resume reruns init, including a new login.
        if (getSupportFragmentManager().findFragmentByTag("register") == null) {
            init();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a task still in RUNNING status is cancelled, with interruption allowed; a pending
        // or finished task is left alone.
        if (doLogin != null && doLogin.getStatus() == AsyncTask.Status.RUNNING) {
            doLogin.cancel(true);
        }
    }

    private void findView() {
        layoutRelogin = findViewById(R.id.layout_relogin);
        textMsg = findViewById(R.id.text_msg);
    }

    private void setListener() {

    }

    /**
     * Order matters only at the end: handleDeepLink ends in doLogin. The requests before it run in
     * parallel on their own executors. The ad requests read saved coordinates that this run's
     * checkGPS may not have written yet, so they may use the previous fix or the default location.
     */
    private void init() {
        getLocaleFile();
        // Resets the ad-popup flag on every pass so the popup can be shown again after this launch
        // or resume.
        app.setIsShownAdPopup(false);

        getMGMPid();

        checkGPS();

        checkUuid();
        uploadInstalledApplication();

        handleDeepLink(getIntent());
    }

    /**
     * Outside the TMC build, Firebase Dynamic Links resolves the intent first. On success, the
     * resolved link is used if present, otherwise the intent's own data URI; on failure, the
     * intent data is used and the exception is logged. Each path runs checkScheme before doLogin.
     */
    public final void handleDeepLink(Intent intent) {
        if (!TaxiApp.isTmcCallCar()) {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            Uri deepLink;
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                                checkScheme(deepLink);
                            } else {
                                checkScheme(intent.getData());
                            }
                            doLogin();
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            checkScheme(intent.getData());
                            CrashUtil.logException(e);
                            doLogin();
                        }
                    });
        } else {
            checkScheme(intent.getData());
            doLogin();
        }
    }

    public final void uploadInstalledApplication() {
    }

    /**
     * Keeps one random UUID per installation: it is generated only when "new_uuid" is empty,
     * stored, and reused on later runs. Each init copies it onto app.
     */
    public final void checkUuid() {
        SharedPreferences prefs = getSharedPreferences("PickTeam", MODE_PRIVATE);
        String uuid = prefs.getString("new_uuid", "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("new_uuid", uuid).apply();
        }

        app.setUuid(uuid);
    }

    /**
     * When the user is not yet a brand ambassador and the app allows it, GetMGMPid runs first and
     * its callback fires the four ad requests, whatever value it returns. Otherwise the ads are
     * fetched only if a phone number is stored (non-empty).
     */
    public final void getMGMPid() {
        if (!app.isBrandAmbassador && app.enableGetBrandAmbassador()) {

            // The callback requests three have_car slots and the popup; each request runs on its
            // own new single-thread executor, so they proceed in parallel.
            GetMGMPid getMGMPid = new GetMGMPid(app, value -> {
                getAdHaveCar("map");
                getPopup();
                getAdHaveCar("carComing");
                getAdHaveCar("onCar");
            });
            getMGMPid.executeOnExecutor(Executors.newSingleThreadExecutor());
        } else {
            if (app.getPhone().length() > 0) {
                getAdHaveCar("map");
                getPopup();
                getAdHaveCar("carComing");
                getAdHaveCar("onCar");
            }
        }
    }

    /**
     * Requests popup ads with an empty subtype at the cached coordinates, read as strings from the
     * "PickTeam" preferences. An empty cached value falls back to LocationUtil's default LatLng.
     */
    public final void getPopup() {
        String defaultLatitude = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_latitude", "");
        String defaultLongitude = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_longitude", "");

        GetAdvertisementData adHaveCar = new GetAdvertisementData(app, this,
                advertisementDatas -> {
                    // A null or empty list leaves the previously stored popup ads unchanged.
                    if (advertisementDatas != null && advertisementDatas.size() > 0) {
                        app.getAdSettings().setAdPopup(advertisementDatas);
                    }
                });
        adHaveCar.executeOnExecutor(Executors.newSingleThreadExecutor(),
                adHaveCar.new Request("popup",
                        defaultLatitude.length() <= 0 ? String.valueOf(LocationUtil.getDefaultLatLng().latitude) : defaultLatitude,
                        defaultLongitude.length() <= 0 ? String.valueOf(LocationUtil.getDefaultLatLng().longitude) : defaultLongitude,
                        ""));
    }

    /**
     * Same request as getPopup with kind "have_car", and type sent as the subtype. The callback
     * captures type to decide which ad slot receives the result.
     */
    public final void getAdHaveCar(String type) {
        String defaultLatitude = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_latitude", "");
        String defaultLongitude = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_longitude", "");

        GetAdvertisementData adHaveCar = new GetAdvertisementData(app, this,
                arrayList -> {
                    if (arrayList != null && arrayList.size() > 0) {
                        // Only "map", "carComing" and "onCar" are stored; any other type is
                        // fetched but dropped, and empty results are ignored.
                        switch (type) {
                            case "map":
                                app.getAdSettings().setAdHaveCarMap(arrayList);
                                break;
                            case "carComing":
                                app.getAdSettings().setAdHaveCarCarComing(arrayList);
                                break;
                            case "onCar":
                                app.getAdSettings().setAdHaveCarOnCar(arrayList);
                                break;
                            default:
                        }
                    }
                });
        adHaveCar.executeOnExecutor(Executors.newSingleThreadExecutor(),
                adHaveCar.new Request("have_car",
                        defaultLatitude.length() <= 0 ? String.valueOf(LocationUtil.getDefaultLatLng().latitude) : defaultLatitude,
                        defaultLongitude.length() <= 0 ? String.valueOf(LocationUtil.getDefaultLatLng().longitude) : defaultLongitude,
                        type));
    }

    /**
     * Runs only with location permission. It caches the last known fix as strings in "PickTeam" so
     * later ad requests can use it instead of the default location.
     */
    public final void checkGPS() {
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
        if (checkLocationPermission()) {
            locationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // getLastLocation yields null when the device has no recent fix; in
                            // that case the previous cached coordinates stay.
                            if (location != null) {
                                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                                getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putString("default_latitude", String.valueOf(latLng.latitude)).apply();
                                getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putString("default_longitude", String.valueOf(latLng.longitude)).apply();
                            }
                        }
                    });
        }
    }

    /**
     * Turns a link's query parameters into a Bundle. Null or opaque URIs (such as mailto:) give an
     * empty Bundle, which makes the Bundle overload fall back to the intent extras.
     */
    public final void checkScheme(Uri data) {
        Bundle bundle = new Bundle();
        if (data != null && !data.isOpaque()) {
            Set<String> names = data.getQueryParameterNames();
            for (String name : names) {
                // With repeated parameter names, getQueryParameter returns the first value, so
                // only that one is kept.
                bundle.putString(name, data.getQueryParameter(name));
            }
            // A link that carries only injson is routed to the JSON format by giving it cmd "UP";
            // for example, ?injson={...} gains cmd=UP.
            if (bundle.containsKey("injson") && !bundle.containsKey("cmd")) {
                bundle.putString("cmd", "UP");
            }
        }
        checkScheme(bundle);
    }

    /**
     * Parses either a link Bundle (non-empty) or, failing that, the launching intent's extras, as
     * sent by notifications. It builds a fresh output Bundle and stores it with app.setSchemeData.
     * Input with no entries returns without storing anything.
     */
    public final void checkScheme(Bundle bundle) {
        boolean isScheme = bundle != null && bundle.size() != 0;
        Bundle data = isScheme ? bundle : getIntent().getExtras();
        if (data == null || data.size() == 0) {
            return;
        }
        try {
            // clear_data is honoured only from intent extras, never from a link. A value of "1"
            // wipes all app user data and stops parsing.
            if (!isScheme && data.getString("clear_data", "0").equals("1")) {
                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                return;
            }

            String cmd = data.getString("cmd");

            // The variable is reused for the output; the input now lives only in data.
            bundle = new Bundle();
            // New format: injson must be JSON with a "type" string. A missing or unparsable value
            // throws JSONException, which the outer catch logs, and no scheme data is stored.
            if (cmd != null && cmd.length() > 0) {//new(up)
                bundle.putLong("time", System.currentTimeMillis());
                JSONObject schemeData = new JSONObject(data.getString("injson"));
                String type = schemeData.getString("type");
                // Only type "booklong" gets the "booking_" prefix, so for example time becomes
                // booking_time. The keys "page", "type" and those written by schemePageChange are
                // never prefixed.
                String prefix = "";
                switch (type) {
                    case "booklong":
                        prefix = "booking_";
                }
                bundle.putString("type", type);
                SharedPreferences prefs = getSharedPreferences("PickTeam", MODE_PRIVATE);
                // The raw scheme JSON and the time it arrived are kept in preferences, separate
                // from the Bundle handed to app.
                prefs.edit().putLong("scheme_time", System.currentTimeMillis()).putString("scheme_data", schemeData.toString()).apply();
                JSONObject paraJson = schemeData.optJSONObject("parajson");
                if (paraJson != null) {
                    String time = paraJson.optString("time", "");
                    // optString with a "" default never returns null, so only the length test
                    // filters anything here and in the similar checks below.
                    if (time != null && time.length() > 0) {//預約上車
                        bundle.putString(prefix + "time", time);
                    }
                    String page = paraJson.optString("page", "");
                    schemePageChange(bundle, page, paraJson);

                    String mid = paraJson.optString("mid", "");
                    String carno = paraJson.optString("carno", "");
                    // The driver id is kept only when the scheme type is "driver".
                    if (mid != null && mid.length() > 0 && type.equals("driver")) {//指定司機
                        bundle.putString(prefix + "driver_mid", mid);
                    }
                    String sn = paraJson.optString("sn", "");
                    if (sn != null && sn.length() > 0) {//推薦人(10碼)
                        bundle.putString(prefix + "sn", sn);
                    }
                    String tag = paraJson.optString("tag", "");
                    if (tag != null && tag.length() > 0) {
                        bundle.putString(prefix + "tag", tag);
                    }
                    String com = paraJson.optString("com", "");
                    if (com != null && com.length() > 0) {//推薦人(3碼)
                        bundle.putString(prefix + "com", com);
                    }
                    String ref = paraJson.optString("ref", "");
                    if (ref != null && ref.length() > 0) {//MGM推薦人workID
                        bundle.putString(prefix + "ref", ref);
                    }
                    String idtrace = paraJson.optString("idtrace", "");
                    if (idtrace != null && idtrace.length() > 0) {
                        app.setIdTrace(idtrace);
                    }
                    // A wid is also written to the ref key; because it comes after ref, it wins
                    // when both are present.
                    String wid = paraJson.optString("wid", "");
                    if (wid != null && wid.length() > 0) {//MGM推薦人workID
                        bundle.putString(prefix + "ref", wid);

                        // Joins the referrer's share; only the exact reply "OK" triggers a refresh
                        // of the work-id list, whose result is ignored.
                        ShareWidJoin shareWidJoin = new ShareWidJoin(app, resStr -> {
                            if (resStr != null && resStr.equals("OK")) {
                                GetWorkIdList getWorkIdList = new GetWorkIdList(app, result -> {

                                });
                                getWorkIdList.executeOnExecutor(Executors.newSingleThreadExecutor());
                            }
                        });
                        shareWidJoin.executeOnExecutor(Executors.newSingleThreadExecutor(), shareWidJoin.new Request(wid));
                    }
                }

                JSONObject sidJson = schemeData.optJSONObject("sidjson");
                if (sidJson != null) {//預約上車
                    bundle.putString(prefix + "sid", sidJson.toString());
                }
                JSONObject onJson = schemeData.optJSONObject("onjson");
                if (onJson != null) {//上車地址
                    // on_addr_mode "only" and "changeable" choose the key; any other mode drops
                    // the address.
                    String onAddrMode = onJson.optString("on_addr_mode", "changeable");//only/changeable
                    String onAddr = onJson.optString("on_addr", "");
                    double onLng;
                    // on_lng is preferred; the key on_long is read only when on_lng is absent.
                    double onLat = onJson.optDouble("on_lat", 0);
                    if (onJson.has("on_lng")) {
                        onLng = onJson.optDouble("on_lng", 0);
                    } else {//舊版
                        onLng = onJson.optDouble("on_long", 0);
                    }
                    String autoNext = onJson.optString("auto_next", "");
                    // The pickup is kept only with a non-empty address and both coordinates
                    // non-zero. For example, on_lat 25.03 with on_lng missing gives 0, and the
                    // address is dropped.
                    boolean isLatLng = onAddr.length() > 0 && onLat != 0 && onLng != 0;
                    if (isLatLng) {
                        Address address = new Address(onAddr, new LatLng(onLat, onLng));
                        switch (onAddrMode) {
                            case "only":
                                bundle.putSerializable(prefix + "origin_address_only", address);
                                break;
                            case "changeable":
                                bundle.putSerializable(prefix + "origin_address", address);
                                break;
                        }
                    }
                    String toDrv = onJson.optString("todrv", "");//給司機資訊
                    if (toDrv != null && toDrv.length() > 0) {
                        bundle.putString(prefix + "driver_msg", toDrv);
                    }
                    if (autoNext != null && autoNext.length() > 0) {
                        bundle.putString(prefix + "auto_next", autoNext);
                    }
                }
                JSONObject offJson = schemeData.optJSONObject("offjson");
                if (offJson != null) {//下車地址
                    String offAddrMode = offJson.optString("off_addr_mode", "changeable");//only/changeable
                    String offAddr = offJson.optString("off_addr", "");
                    double offLat = offJson.optDouble("off_lat", 0);
                    // Same on_lng/on_long fallback as the pickup, written inline.
                    double offLng = offJson.optDouble(offJson.has("off_lng") ? "off_lng" : "off_long", 0);
                    // Same rule as the pickup: an empty address or a zero coordinate drops the
                    // destination.
                    boolean isLatLng = offAddr.length() > 0 && offLat != 0 && offLng != 0;
                    if (isLatLng) {
                        Address address = new Address(offAddr, new LatLng(offLat, offLng));
                        switch (offAddrMode) {
                            case "only":
                                bundle.putSerializable(prefix + "destination_address_only", address);
                                break;
                            case "changeable":
                                bundle.putSerializable(prefix + "destination_address", address);
                                break;
                        }
                    }
                }
                JSONObject carJson = schemeData.optJSONObject("carjson");
                if (carJson != null) {//車種選擇
                    String carMode = carJson.optString("car_mode", "changeable");//only/changeable
                    String business = carJson.optString("bfleet_id", "");
                    String condition = carJson.optString("condition", "");
                    String pay = carJson.optString("pay", "");
                    String pay2 = carJson.optString("pay2", "");
                    String autocoupon = carJson.optString("autocoupon", "");
                    String autocoupon_sub = carJson.optString("autocoupon_sub", "");
                    // car_mode picks the key suffix for fleet and condition. An unknown mode
                    // stores neither of them, but car_mode itself is still written below.
                    switch (carMode) {
                        case "only":
                            if (business != null && business.length() > 0)
                                bundle.putString(prefix + "business_only", business);
                            if (condition != null && condition.length() > 0)
                                bundle.putString(prefix + "condition_only", condition);
                            break;
                        case "changeable":
                            if (business != null && business.length() > 0)
                                bundle.putString(prefix + "business", business);
                            if (condition != null && condition.length() > 0)
                                bundle.putString(prefix + "condition", condition);
                            break;
                    }
                    // pay2 is stored only together with a non-empty pay.
                    if (pay != null && pay.length() > 0) {
                        bundle.putString(prefix + "pay", pay);
                        if (pay2 != null && pay2.length() > 0)
                            bundle.putString(prefix + "pay2", pay2);
                    }
                    if (autocoupon != null && autocoupon.length() > 0) {//自動開啟坐車優惠券
                        // The coupon is opened on the server right away, in parallel with login,
                        // and its reply is ignored.
                        OpenCoupon openCoupon = new OpenCoupon(app, result -> {

                        });
                        openCoupon.executeOnExecutor(Executors.newSingleThreadExecutor(), autocoupon);
                        bundle.putString(prefix + "autocoupon", autocoupon);
                    }
                    if (autocoupon_sub != null && autocoupon_sub.length() > 0) {//自動現折車資
                        bundle.putString(prefix + "autocoupon_sub", autocoupon_sub);
                    }
                    if (carMode != null && carMode.length() > 0) {
                        bundle.putString(prefix + "car_mode", carMode);
                    }
                }
                JSONObject couponJson = schemeData.optJSONObject("couponjson");
                if (couponJson != null) {
                    String activity = couponJson.optString("activity", "");//優惠券分類
                    if (activity != null && activity.length() > 0) {
                        bundle.putString(prefix + "activity", activity);
                    }
                    String refer = couponJson.optString("refer", "");
                    if (refer != null && refer.length() > 0) {
                        bundle.putString(prefix + "refer", refer);
                    }
                }
                // optString without a default returns "" for a missing key, so expire and tag are
                // written only when present and non-empty.
                String expire = schemeData.optString("expire");
                if (expire != null && expire.length() > 0) {//scheme期效
                    bundle.putString(prefix + "expire", expire);
                }
                // A top-level tag overwrites any tag taken from parajson.
                String tag = schemeData.optString("tag");
                if (tag != null && tag.length() > 0) {
                    bundle.putString(prefix + "tag", tag);
                }

                // For booklong this runs after schemePageChange, so "booking" replaces any page
                // set from parajson.
                switch (type) {
                    case "booklong":
                        bundle.putString("page", "booking");
                        break;
                }
                app.setSchemeData(bundle);

            } else {//old

                // Old format, chosen by version "v". CP and CP2 open the coupon page with or
                // without auto-open, and mpay opens the payment page; all three pass through
                // TmpPageBean and store an empty scheme Bundle.
                String v = data.getString("v");//版本
                if (v != null && v.length() > 0) {
                    switch (v) {
                        case "CP": {
                            TmpPageBean tmpPageBean = new TmpPageBean("PayCouponMgrEnable");
                            tmpPageBean.setAutoOpenCoupon(true);
                            tmpPageBean.setCouponNum(data.getString("n"));
                            app.setTmpPageBean(tmpPageBean);
                            break;
                        }
                        case "CP2": {
                            TmpPageBean tmpPageBean = new TmpPageBean("PayCouponMgrEnable");
                            tmpPageBean.setAutoOpenCoupon(false);
                            tmpPageBean.setCouponNum(data.getString("n"));
                            app.setTmpPageBean(tmpPageBean);
                            break;
                        }
                        case "mpay":
                            TmpPageBean tmpPageBean = new TmpPageBean("PayMpayMainPage");
                            tmpPageBean.setEncode(data.getString("encode"));
                            tmpPageBean.setQrid(data.getString("Qrid"));
                            tmpPageBean.setAmount(data.getString("amount"));
                            tmpPageBean.setOldFare(data.getString("old"));

                            app.setTmpPageBean(tmpPageBean);
                            break;
                        case "dispatch": {

                            bundle = new Bundle();
                            bundle.putString("cmd", "dispatch");
                            String originAddrEdit = data.getString("dest");
                            String originLat = data.getString("dest_gps_lat");
                            String originLng = data.getString("dest_gps_lng");
                            if (originAddrEdit != null && originAddrEdit.length() > 0 && originLat != null && !originLat.equals("") && originLng != null && !originLng.equals("")) {
                                // Double.valueOf throws on non-numeric coordinates. The outer
                                // catch then logs it, and no scheme data is stored for this call.
                                Address address = new Address(originAddrEdit, new LatLng(Double.valueOf(originLat), Double.valueOf(originLng)));
                                bundle.putSerializable("origin_address", address);
                            }
                            String destAddrEdit = data.getString("dest");
                            String destLat = data.getString("dest_gps_lat");
                            String destLng = data.getString("dest_gps_lng");
                            if (destAddrEdit != null && destAddrEdit.length() > 0 && destLat != null && !destLat.equals("") && destLng != null && !destLng.equals("")) {
                                Address address = new Address(destAddrEdit, new LatLng(Double.valueOf(destLat), Double.valueOf(destLng)));
                                bundle.putSerializable("destination_address", address);
                            }

                            String business = data.getString("fleet");
                            String condition = data.getString("condition");
                            String pay = data.getString("pay");
                            // Each field depends on the one before: condition is kept only with a
                            // fleet, and pay only with a condition. A pay value that is not an
                            // integer is logged and skipped, and the rest is kept.
                            if (business != null && business.length() > 0) {//fleet
                                bundle.putString("business", business);
                                if (condition != null && condition.length() > 0) {//condition
                                    bundle.putString("condition", condition);
                                    if (pay != null && pay.length() > 0) {//pay
                                        try {
                                            bundle.putInt("pay", Integer.valueOf(pay));
                                        } catch (Exception e) {
                                            CrashUtil.logException(e);
                                        }
                                    }
                                }
                            }
                            String coupon = data.getString("coupon");//活動
                            if (coupon != null && coupon.length() > 0) {
                                bundle.putString("coupon", coupon);
                            }
                            String signing = data.getString("signing");
                            if (signing != null && signing.length() > 0) {
                                bundle.putString("signing", signing);
                            }
                            String drvmsg = data.getString("drvmsg");
                            if (drvmsg != null && drvmsg.length() > 0) {
                                bundle.putString("driver_msg", drvmsg);
                            }
                            break;
                        }

                    }
                    // Any v value stores the Bundle and returns, even when no case matched and the
                    // Bundle is empty.
                    app.setSchemeData(bundle);
                    return;
                }

                // Push or plain-link format: page plus optional "para" JSON. Unparsable para text
                // aborts the call through the outer catch.
                String page = data.getString("page");
                JSONObject p = data.containsKey("para") ? new JSONObject(data.getString("para")) : null;
                if (data.containsKey("title")) {
                    bundle.putString("title", data.getString("title"));
                }
                //紀錄開啟通知
                if (data.containsKey("pushId") && data.getString("pushId").length() > 0) {
                    SavaPushLog savaPushLog = new SavaPushLog(app);
                    savaPushLog.executeOnExecutor(Executors.newSingleThreadExecutor(), savaPushLog.new Request(data.getString("pushId")));
                }
                schemePageChange(bundle, page, p);
                app.setSchemeData(bundle);
            }
        } catch (Exception e) {
            // Every failure while parsing ends here; setSchemeData is skipped if the exception
            // happens before it, but preferences written earlier stay.
            CrashUtil.logException(e);
        }
    }

    /**
     * Uses the stored phone and password, or empty strings if none were saved. Every "_-_" is
     * removed from the password first; for example, "ab_-_cd" becomes "abcd". The request runs on
     * the shared AsyncTask pool, and the field is replaced so onStop cancels the newest task.
     */
    private void doLogin() {
        SharedPreferences prefs = getSharedPreferences("PickTeam", MODE_PRIVATE);
        String phone = prefs.getString("phone", "");
        String pw = prefs.getString("password", "");
        pw = pw.replace("_-_", "");

        String[] params = {phone, pw};
        doLogin = new DoLogin(app, loginHandler);
        doLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * finish() removes this screen, so Back from registration does not return to it.
     */
    public final void toRegister() {
        Intent it = new Intent(this, ActivityRegister.class);
        startActivity(it);
        finish();
    }

    /**
     * The call-car build must also pass a filter check before continuing. A null response logs the
     * user out and shows a fixed message whose OK button leads to registration.
     */
    private void onLoginSuccess() {
        if (TaxiApp.isCallCar()) {
            CallCarFilterGet callCarFilterGet = new CallCarFilterGet(app,
                    (CallCarFilterGet.Response resultCallCarFilter) -> {
                        if (resultCallCarFilter != null) {
                            callCarFilter = resultCallCarFilter;
                            actionLogin();
                        } else {
                            UiHelper.logout(PickTeam.this, false);
                            JDialog.showDialog(PickTeam.this, null, "\u60a8\u4e0d\u662f\u5408\u4f5c\u6703\u54e1\u3002", -1,
                                    app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            toRegister();
                                        }
                                    });
                        }
                    });
            callCarFilterGet.executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        } else {
            actionLogin();
        }
    }

    /**
     * Completes login with the filter (null outside call-car) and replaces this screen with
     * Controller.
     */
    private void actionLogin() {
        DoLogin.onLoginSuccess(app, callCarFilter);
        Intent mainPage = new Intent(this, Controller.class);
        startActivity(mainPage);
        finish();
    }

    /**
     * Maps a page name from a link or push into the Bundle's "page" value plus page-specific keys.
     * Most names are copied as they are; booklong, referpage, voucherCharge and mpay are renamed.
     * blacklist_drv and widListGet act directly instead of writing keys, and unknown or empty
     * names leave the Bundle unchanged.
     */
    public final void schemePageChange(Bundle bundle, String page, JSONObject jsonO) {
        if (page == null || page.length() == 0) {
            return;
        }
        switch (page) {
            case "payconfirm":
                bundle.putString("page", "payconfirm");
                bundle.putString("mode", jsonO.optString("mode"));
                bundle.putString("mvpn", jsonO.optString("mvpn", ""));
                bundle.putString("amt", jsonO.optString("amt", ""));
                break;
            case "bookingestimate":
                bundle.putString("page", "bookingestimate");
                bundle.putString("fareId", jsonO.optString("FareId"));
                break;
            case "booklong":
                bundle.putString("page", "booking");//預約上車
                break;
            case "chatroom":
                bundle.putString("page", "chatroom");
                if (jsonO != null) {
                    bundle.putString("wid", jsonO.optString("wid"));
                }
                break;
            case "bookingairportpickup":
                bundle.putString("page", "bookingairportpickup");//機場接車
                if (jsonO != null) {
                    String airportTerminal = jsonO.optString("AT", "");
                    if (airportTerminal.length() > 0) {
                        bundle.putString("airportTerminal", airportTerminal);
                    }
                }
                if (jsonO != null) {
                    String promoCode = jsonO.optString("pc", "");
                    // optString with a "" default is never null, so promoCode is always written
                    // here (possibly empty) when jsonO exists; the same holds in the other booking
                    // cases.
                    if (promoCode != null) {
                        bundle.putString("promoCode", promoCode);
                    }
                }
                break;
            case "bookingdelivery":
                bundle.putString("page", "bookingdelivery");//快遞
                break;
            case "bookinggeneral":
                bundle.putString("page", "bookinggeneral");
                if (jsonO != null) {
                    String promoCode = jsonO.optString("pc", "");
                    if (promoCode != null) {
                        bundle.putString("promoCode", promoCode);
                    }
                }
                break;
            case "bookingtour":
                bundle.putString("page", "bookingtour");//旅遊
                if (jsonO != null) {
                    String tourId = jsonO.optString("route", "");
                    if (tourId.length() > 0) {
                        bundle.putString("route", tourId);
                    }
                }
                if (jsonO != null) {
                    String promoCode = jsonO.optString("pc", "");
                    if (promoCode != null) {
                        bundle.putString("promoCode", promoCode);
                    }
                }
                break;
            case "bookingnocar":
                bundle.putString("page", "bookingnocar");
                // The whole parameter object is passed on as JSON text for the target page to
                // read.
                bundle.putString("para", jsonO.toString());
                break;
            case "bookingairportseeoff":
                bundle.putString("page", "bookingairportseeoff");//機場送機
                if (jsonO != null) {
                    String promoCode = jsonO.optString("pc", "");
                    if (promoCode != null) {
                        bundle.putString("promoCode", promoCode);
                    }
                }
                break;
            case "blacklist_drv":
                // Switches page at once through BaseActivity instead of recording it in the
                // Bundle.
                changePage(Page.PAGE_BLACKLIST_DRV, null, null);
                break;
            case "bookingstatelist":
                bundle.putString("page", "bookingstatelist");//預約列表
                break;
            case "favoriteaddress":
                bundle.putString("page", "favoriteaddress");//我的地址簿
                break;
            case "paymethod":
                bundle.putString("page", "paymethod");
                bundle.putString("mode", jsonO.optString("mode"));
                // Coordinates arrive as strings with "0" as the default; a non-numeric value
                // throws NumberFormatException to the caller's catch.
                LatLng latLng = new LatLng(Double.valueOf(jsonO.optString("latitude", "0")), Double.valueOf(jsonO.optString("longitude", "0")));
                Address originAddress = new Address(jsonO.optString("originAddr", ""), latLng);
                bundle.putSerializable("origin_address", originAddress);
                bundle.putString("business", jsonO.optString("business", ""));
                bundle.putString("condition", jsonO.optString("condition", ""));
                break;
            case "mpayvoucher":
                bundle.putString("page", "mpayvoucher");//點數列表
                break;
            case "mpayqr":
                bundle.putString("page", "mpayqr");//點數weblink
                break;
            case "siri":
                bundle.putString("page", "siri");//查詢set siri狀態
                break;
            case "webcallcar":
                bundle.putString("page", "webcallcar");//website回傳登入狀態
                break;
            case "csr_entry":
                bundle.putString("page", "csr_entry");//gotoCsrEntry
                break;
            case "dpurse_buy":
                bundle.putString("page", "dpurse_buy");//折扣幣buy
                bundle.putString("type", "dpurse_buy");//付款計算
                bundle.putString("pid", jsonO.optString("pid"));
                break;

            case "discount_bill_open":
                bundle.putString("page", "discount_bill_open");
                bundle.putString("did", jsonO.optString("did"));
                bundle.putString("targetID", jsonO.optString("targetID"));//追蹤用
                break;
            case "mgm_diplomat":
                bundle.putString("page", "mgm_diplomat");
                // The value under "did" is stored under the key webid.
                bundle.putString("webid", jsonO.optString("did"));
                break;
            case "setcredit":
                bundle.putString("page", "setcredit");//信用卡專用設定
                break;
            case "setemail":
                bundle.putString("page", "setemail");//email設定
                break;

            case "profile":
                bundle.putString("page", "profile");//個人專頁
                break;
            case "traveltour":
                bundle.putString("page", "traveltour");//目的地旅遊
                if (jsonO != null) {
                    String tourId = jsonO.optString("route", "");
                    if (tourId.length() > 0) {
                        bundle.putString("route", tourId);
                    }
                }
                if (jsonO != null) {
                    String promoCode = jsonO.optString("pc", "");
                    if (promoCode != null) {
                        bundle.putString("promoCode", promoCode);
                    }
                }
                break;
            case "opencoupon":
                bundle.putString("page", "opencoupon");//開啟指定折價券
                if (jsonO != null) {
                    // The coupon id is read from "coupon", falling back to "cp", then to "".
                    bundle.putString("coupon", jsonO.optString("coupon", jsonO.optString("cp")));
                }
                break;
            case "chkcoupon":
                bundle.putString("page", "chkcoupon");//檢查所有折價券
                break;
            case "referpage":
                bundle.putString("page", "share_coupon");//新增推薦碼
                break;
            case "remind":
                bundle.putString("page", "remind");//Email EventSubscribe
                bundle.putString("Sn", jsonO.optString("Sn"));//會員流水號email
                break;
            case "open_signing":
                bundle.putString("page", "open_signing");//簽單頁
                if (jsonO != null) {
                    bundle.putString("ppecomid", jsonO.optString("ppecomid"));
                    // notTel is true only when the value is exactly "1".
                    bundle.putBoolean("notTel", jsonO.optString("notTel").equals("1"));
                }
                break;
            case "voucherCharge":
                bundle.putString("page", "prepay_signing");//儲值簽單
                break;

            case "mpoint_record":
                bundle.putString("page", "mpoint_record");//我的點數表
                break;
            case "ebqr_redeem":
                bundle.putString("page", "ebqr_redeem");
                if (jsonO != null) {
                    bundle.putString("id", jsonO.optString("id"));
                }
                break;
            case "discount_add":
                bundle.putString("page", "discount_add");//我的折扣幣
                break;
            case "discount_record":
                bundle.putString("page", "discount_record");//折扣幣使用紀錄
                break;
            case "discount_usable":
                bundle.putString("page", "discount_usable");//可用的折扣碼
                break;
            case "mpoint_add":
                bundle.putString("page", "mpoint_add");//集點頁
                break;
            case "taxi_order_detail":
                bundle.putString("page", "taxi_order_detail");//亮燈車訂單內容頁
                break;
            // The web page is set only with a non-empty url. A survey_event is logged on the
            // server, and a non-empty title is set, even when no url is given.
            case "web":
                if (jsonO != null) {
                    String url = jsonO.optString("url", "");
                    if (url.length() > 0) {
                        bundle.putString("page", "web");
                        bundle.putString("url", url);
                        bundle.putString("title", jsonO.optString("title", ""));
                    }
                    String surveyEvent = jsonO.optString("survey_event");
                    if (surveyEvent != null && surveyEvent.length() > 0) {
                        String title = jsonO.optString("title", "");
                        if (title.length() > 0) {
                            bundle.putString("title", title);
                        }
                        SetScoreLog setScoreLog = new SetScoreLog(app);
                        setScoreLog.executeOnExecutor(Executors.newSingleThreadExecutor(), setScoreLog.new Request(surveyEvent));
                    }
                }
                break;
            case "mpay":
                bundle.putString("page", "PayMpayMainPage");
                if (jsonO != null) {
                    String encode = jsonO.optString("encode", "");
                    if (encode.length() > 0) {
                        bundle.putString("encode", encode);
                    }
                    String qrid = jsonO.optString("Qrid", "");
                    if (qrid.length() > 0) {
                        bundle.putString("qrid", qrid);
                    }
                    // "amount" is preferred, falling back to "amt".
                    String amt = jsonO.optString("amount", jsonO.optString("amt", ""));
                    if (amt.length() > 0) {
                        bundle.putString("amt", amt);
                    }
                    JSONObject dynamicMapJson = jsonO.optJSONObject("dynamicMap");
                    if (dynamicMapJson != null) {
                        // Every dynamicMap value is converted with toString, so nested objects
                        // become JSON text; a HashMap is used because Bundle.putSerializable needs
                        // a Serializable value.
                        HashMap<String, String> dynamicMap = new HashMap<String, String>();
                        Iterator<String> keys = dynamicMapJson.keys();
                        for (; keys.hasNext(); ) {
                            String key = keys.next();
                            try {
                                dynamicMap.put(key, dynamicMapJson.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        bundle.putSerializable("dynamicMap", dynamicMap);
                    }
                    if (amt.length() > 0) {
                        bundle.putString("amt", amt);
                    }
                }
                break;
            case "mpointpaycomfirm":
                bundle.putString("page", "mpointpaycomfirm");
                bundle.putString("mode", jsonO.optString("mode"));
                bundle.putString("amt", jsonO.optString("amt", ""));
                break;

            case "zendesk":
                bundle.putString("page", "zendesk");
                break;
            case "widListGet":
                // Only refreshes the work-id list; its result is ignored and no page is set.
                GetWorkIdList getWorkIdList = new GetWorkIdList(app, result -> {

                });
                getWorkIdList.executeOnExecutor(Executors.newSingleThreadExecutor());
                break;
        }
    }

    /**
     * Runs only when the app locale is "en". It fetches the strings file named strings_tmc_en for
     * Android. An "OK" reply carries Base64 content, which is decoded to UTF-8 XML and handed to
     * xmlFileParse.
     */
    public final void getLocaleFile() {
        if (app.getLocaleStr().equals("en")) {
            LocaleGetFile localeGetFile = new LocaleGetFile(app, (LocaleFile result) -> {
                if (result != null && "OK".equals(result.getStatus())) {
                    byte[] byt = Base64.decode(result.getContent(), Base64.DEFAULT);
                    try {
                        String xml = new String(byt,"UTF-8");
                        xmlFileParse(xml);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
            localeGetFile.executeOnExecutor(Executors.newSingleThreadExecutor(), localeGetFile.new Request("android", "0", "strings_tmc_en"));
        }
    }

    /**
     * Parses the XML text into a DOM and passes it to saveHashMap. Parse or I/O errors are printed
     * and nothing is stored.
     */
    public final void xmlFileParse(String xmlString) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // This feature makes the parser reject any DOCTYPE declaration. A parser without the
            // feature throws here; that is ignored and parsing goes on.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // parser does not support this feature
        }
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();

            StringReader read = new StringReader(xmlString);
            InputSource source = new InputSource(read);

            Document documentResult = builder.parse(source);
            if (documentResult != null) {
                saveHashMap(documentResult);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
            e.getCause();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each <string> element, the name attribute is looked up as a string resource in this
     * package, and the text is stored under that resource id written as a decimal string. For
     * example, name "ok" is stored under String.valueOf(R.string.ok).
     */
    public final void saveHashMap(Document document) {
        try {
            NodeList mainList = document.getElementsByTagName("string");
            for (int i = 0; i < mainList.getLength(); i++) {
                try {
                    Node nodeName = mainList.item(i);
                    // An element without a name attribute or text makes this throw; the inner
                    // catch skips only that element.
                    String key = nodeName.getAttributes().getNamedItem("name").getNodeValue();
                    String value = nodeName.getChildNodes().item(0).getNodeValue();

                    // getIdentifier returns 0 for names with no matching resource, so all such
                    // entries share the key "0" and the last one wins. Each entry is saved with
                    // its own apply.
                    getLocaleSharedPreferences().edit().putString(String.valueOf(getResources().getIdentifier(key, "string", getPackageName())), value).apply();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Static access through the application context lets code outside this activity read the
     * localeMap entries by resource id.
     */
    public static SharedPreferences getLocaleSharedPreferences() {
        return TaxiApp.getAppContext().getSharedPreferences("localeMap", Context.MODE_PRIVATE);
    }
}
