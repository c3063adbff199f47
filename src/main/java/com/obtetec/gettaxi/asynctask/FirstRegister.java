/*
 * Registers the member's first login with the referral service once, on a background thread. It
 * waits a bounded time for the FCM token. It then posts the member, device, version and
 * first-login referral data as a JSON string, and finally clears the "first_register" preference.
 * Exceptions are logged and leave that preference untouched.
 */
package com.obtetec.gettaxi.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class FirstRegister extends AsyncTask<Void, Void, Void> {
    private TaxiApp app;
    /**
     * Number of 5-second waits for the FCM token, so registration is delayed by at most 15
     * seconds.
     */
    private static final int limate = 3;

    public FirstRegister(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // 等待 fcm token 產生，最多等 3 次
            for (int i = 0; i < limate && app.fcmToken.length()==0; ++i)
                Thread.sleep(5000);

            HashMap<String, String> req = new HashMap<>(1);
            JSONObject reqJson = new JSONObject();
            reqJson.put("memid", app.getPhone());
            reqJson.put("OS", "android");
            reqJson.put("appType", app.getString(R.string.appTypeNew));
            // The same token fills both pushid and fcmToken. If the wait ran out it may still be
            // empty, and the request is sent anyway.
            reqJson.put("pushid", app.getFcmToken());
            reqJson.put("fcmToken", app.getFcmToken());
            reqJson.put("appver", String.valueOf(app.getVersionCode()));
            reqJson.put("activityId", app.getRecommend().getFirstLoginActId());
            reqJson.put("pushTitle", app.getRecommend().getFirstLoginPushTitle());
            reqJson.put("pushMsg", app.getRecommend().getFirstLoginPushMsg());
            reqJson.put("recommandCode", app.getRecommend().getFirstLoginRecommendCode());
            // The whole payload travels as one string under the single "json" entry of the map.
            req.put("json", reqJson.toString());

            connection.setUrl("https://custapp.fleet.example/ReferDef/Registered.ashx");
            connection.send(req);

            // This line runs only if nothing above threw, so a failed attempt leaves the
            // "first_register" flag as it was.
            app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putBoolean("first_register", false).apply();
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return null;
    }
}
