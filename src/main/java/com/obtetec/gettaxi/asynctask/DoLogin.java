/*
 * Logs a member in on a background task and turns a successful login reply into app-wide state.
 * doInBackground builds the login request from the given phone and password, plus device and
 * version data kept in the app and in the PickTeam preferences. It posts that request and returns
 * the reply, an earlier stored reply, or null, and onPostExecute passes the result to the
 * listener. initParameters takes such a reply; when it is OK, it installs the settings objects on
 * TaxiApp, saves credentials for non-guests and starts the post-login fetches in the private
 * onLoginSuccess.
 */
package com.obtetec.gettaxi.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.DispatchSettings;
import com.obtetec.gettaxi.data.LoginSettings;
import com.obtetec.gettaxi.data.MapApiSetting;
import com.obtetec.gettaxi.data.MemberProfile;
import com.obtetec.gettaxi.data.PaySettings;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.gettaxi.ws.Recommend;
import com.obtetec.gettaxi.ws.UserOption;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DoLogin extends BaseAsyncTask<String, Void, JSONObject> {
    /**
     * Server error codes that go back to the listener as received; any other ERR code falls
     * through to the stored-reply fallback below.
     */
    public static final String CODE_PASSWORD_WRONG = "198";
    public static final String CODE_ERROR = "199";
    /**
     * Returned by initParameters when reading or applying the reply throws; CODE_SUCCESS is
     * returned when the status is OK.
     */
    public static final String CODE_UNKNOW_FAIL = "unknow";
    public static final String CODE_SUCCESS = "success";

    private TaxiApp app;
    private OnTaskCompleted<JSONObject> listener;

    public DoLogin(TaxiApp app, OnTaskCompleted<JSONObject> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(String... datas) {
        HttpConnection conn = new HttpConnection();
        try {

            //檢查uuid取得噴錯問題
            try {
                // Only reports an empty uuid for diagnostics; the login still proceeds and sends
                // whatever getUuid returns.
                if (null == app.getUuid() || app.getUuid().length() == 0) {
                    CrashUtil.logException(new RuntimeException("uuid_empty"));
                }
            } catch (Exception e) {
            }

            String phone = datas[0];
            String pwd = datas[1];

            String loginVersion = "";
            // An empty phone also leaves login_version empty, so the saved value is sent only for
            // a non-empty phone equal to the stored one.
            if (phone.length() > 0 && phone.equals(app.getPhone())) {    // 如果手機號碼有變, 則設定為空字串
                loginVersion = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("login_version", "");
            }

            JSONObject params = new JSONObject();
            params.put("lang", "");
            params.put("group", app.getMemberProfile().getGroup());
            params.put("uuid", app.getUuid());
            params.put("source", app.getString(R.string.appTypeNew));
            params.put("packid", "pack");
            params.put("encode_phone", TaxiApp.getEncodePhone(phone));
            params.put("enterprise_id", app.getMemberProfile().getEnterpriseId());
            params.put("password", pwd);
            params.put("os_type", "android");
            params.put("deviceToken", app.getFcmToken());
            params.put("tokenFcm", app.getFcmToken());
            params.put("version", String.valueOf(app.getVersionCode()));
            params.put("login_version", loginVersion);
            // initParameters stores version_info as a JSON string; the "{}" default makes a first
            // login send an empty object instead of throwing.
            params.put("version_info", new JSONObject(app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("version_info", "{}")));
            params.put("device_uuid", app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("uuid", ""));
            params.put("idtrace", app.getIdTrace() != null ? app.getIdTrace() : "");
            HashMap<String, String> datas2 = new HashMap<>(1);
            datas2.put("json", params.toString());
            conn.setUrl("https://cc.taxi-backend.example/ccapp/cgi/get.do/packLoginV2");
            conn.post(datas2);

            String rc = conn.getResponseData();
            if (null != rc && !rc.isEmpty()) {
                JSONObject json = new JSONObject(rc);

                // A reply without status, or an ERR reply without code, throws JSONException and
                // ends as a logged null.
                if ("OK".equals(json.getString("status")))
                    return json;
                if ("ERR".equals(json.getString("status")) && (CODE_PASSWORD_WRONG.equals(json.getString("code")) || CODE_ERROR.equals(json.getString("code"))))
                    return json;
                // 其他失敗時, 若網路已連線則改用已存的登入資料
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null == cm)
                    return null;
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (null != ni && ni.isConnected()) {
                    // If nothing is stored, the empty string fails to parse and the catch returns
                    // null; with no active connection, control also falls through to null.
                    return new JSONObject(app.getSharedPreferences("loginJson", Context.MODE_PRIVATE).getString("loginJson", ""));
                }
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        // Called without a null check, so the listener given to the constructor must be non-null.
        listener.onTaskCompleted(result);
    }

    /**
     * Returns CODE_SUCCESS, the server's code for a non-OK reply, or CODE_UNKNOW_FAIL on any
     * exception. MemberProfile is set first because the later steps read the phone, password,
     * group and guest flag from it.
     */
    public static String initParameters(Activity act, JSONObject json) {
        TaxiApp app = (TaxiApp) act.getApplicationContext();
        try {
            if ("OK".equals(json.getString("status"))) {
                SharedPreferences prefs = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
                app.setMemberProfile(new MemberProfile(app.getResources(), json));
                app.setUserOption(new UserOption(json));
                app.setDispatchSettings(new DispatchSettings(json));
                app.setMapApiSetting(new MapApiSetting(json));
                app.setPaySettings(new PaySettings(json));

                app.setRecommend(new Recommend(json));

                ThirdPay.thirdPayManager(act);

                String mUid = app.getMemberProfile().getPhone();
                String mPass = app.getMemberProfile().getPassword();
                String group = app.getMemberProfile().getGroup();

                // Guests are not persisted. Every getString in this chain runs before apply, so a
                // reply without login_version or version_info writes nothing and returns
                // CODE_UNKNOW_FAIL, even though the settings above are already installed on the
                // app.
                if (!app.getMemberProfile().isGuest())
                    prefs.edit()
                            .putString("phone", mUid)
                            .putString("password", mPass)
                            .putString("group", group)
                            .putString("login_json", json.toString())
                            .putString("login_version", json.getString("login_version"))
                            .putString("version_info", json.getJSONObject("version_info").toString())
                            .apply();

                onLoginSuccess(app);

                return CODE_SUCCESS;
            } else {
                // On failure only LoginSettings is replaced, and the reply's code, for example
                // CODE_PASSWORD_WRONG, is returned.
                app.setLoginSettings(new LoginSettings(json));
                return json.getString("code");
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
            return CODE_UNKNOW_FAIL;
        }
    }

    /**
     * Called by the login screens after initParameters succeeded (which already started the
     * login-time tasks). In call-car builds it applies the call-car businesses and member info;
     * callCarFilter is null otherwise.
     */
    public static void onLoginSuccess(TaxiApp app, CallCarFilterGet.Response callCarFilter) {
        if (callCarFilter != null) {
            app.getDispatchSettings().setCallCarInfo(callCarFilter.getCallCarInfo(), callCarFilter.getBusiness());
        }
    }

    /**
     * Starts the post-login fetches, then marks the app logged in without waiting for them. The
     * nine tasks on es share five threads, so at most five run at once and the rest queue;
     * shutdown lets the queued tasks finish but refuses new work. GetBanner runs on its own single
     * thread, so it does not wait behind that queue.
     */
    private static void onLoginSuccess(TaxiApp app) {
        FirebaseCrashlytics.getInstance().setCustomKey("phone", app.getPhone());

        ExecutorService es = Executors.newFixedThreadPool(5);

        new MPayParam(app).executeOnExecutor(es);
        new GetRecommCode(app).executeOnExecutor(es);
        new DoPromptOnCar(app).executeOnExecutor(es);
        new GetDriverCannedMsg(app).executeOnExecutor(es);
        new GetRatingCannedMsg(app).executeOnExecutor(es);
        ExecutorService bannerEs = Executors.newSingleThreadExecutor();
        new GetBanner(app, b -> {
        }).executeOnExecutor(bannerEs);
        bannerEs.shutdown();
        new OnCarHelp(app).executeOnExecutor(es);
        new InDispatchVP(app).executeOnExecutor(es);
        new GetMemberProfile(app).executeOnExecutor(es);
        new GetEmail(app, null).executeOnExecutor(es);
        es.shutdown();

        // first_register defaults to true, so a non-guest who lacks that preference runs
        // FirstRegister here on its own thread.
        if (app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getBoolean("first_register", true) && !app.getMemberProfile().isGuest()) {
            ExecutorService registerEs = Executors.newSingleThreadExecutor();
            new FirstRegister(app).executeOnExecutor(registerEs);
            registerEs.shutdown();
        }

        app.loginSuccess();
    }
}
