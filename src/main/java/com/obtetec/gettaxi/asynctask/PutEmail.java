/*
 * Uploads the member's profile fields to the profile service with an HTTP PUT and reports the
 * outcome as a string to the listener. A 200 response yields a localized confirmation text, and
 * 204 yields "". Any other code, or an exception, yields null, so listeners must handle three
 * distinct outcomes.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MemberProfile;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

public class PutEmail extends AsyncTask<String, Void, String> {

    private TaxiApp app;
    private MemberProfile mbr;
    private OnTaskCompleted<String> listener;

    public PutEmail(TaxiApp app, MemberProfile mbr, OnTaskCompleted<String> listener) {
        this.app = app;
        this.mbr = mbr;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpConnection conn = new HttpConnection();
        try {
            HashMap<String, String> parameters = new HashMap<>(5);
            parameters.put("AppId", app.getString(R.string.appTypeNew));
            parameters.put("Phone", app.getPhone());
            parameters.put("Email", mbr.getMail());
            parameters.put("LastName", mbr.getFamilyName());
            parameters.put("FirstName", mbr.getName());
            // An empty title is sent as gender "M". Any non-empty title is sent unchanged.
            parameters.put("Gender", mbr.getTitle().length() == 0 ? "M" : mbr.getTitle());

            conn.put("https://profile-plus.cabapp.example/api/v1.0/user", parameters);

            // Only 200 and 204 return here. For example, a 404 falls through to the null return
            // below.
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                return app.getResources().getString(R.string.menu_setting_member_email_push);
            } else if (responseCode == 204) {
                return "";
            }
        } catch (Exception e) {
            // The error is logged before the null result is reported, so a listener sees null for
            // both a bad status code and a thrown exception.
            CrashUtil.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
