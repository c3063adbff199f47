/*
 * Requests the member profile for the current phone and app type from the profile service and
 * parses the reply as a JSON object.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MemberProfile;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetUserProfile extends AsyncTask<Void, Void, MemberProfile> {
    private TaxiApp app;
    private OnTaskCompleted<MemberProfile> listener;

    public GetUserProfile(TaxiApp app, OnTaskCompleted<MemberProfile> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected MemberProfile doInBackground(Void... params) {
        HttpConnection httpConnection = new HttpConnection();

        try {
            // AppId and Phone are added as URL-encoded query parameters, so special characters in
            // either value survive.
            Uri.Builder builder = Uri.parse("https://profile-plus.service.example/api/v1.0/user").buildUpon();
            builder.appendQueryParameter("AppId", app.getString(R.string.appTypeNew));
            builder.appendQueryParameter("Phone", app.getPhone());
            httpConnection.setUrl(builder.toString());
            httpConnection.send();

            JSONObject json = new JSONObject(httpConnection.getResponseData());

        } catch (Exception e) {
            // Network and JSON errors are only logged here and are not passed on to any caller.
            CrashUtil.logException(e);
        }

        return null;
    }
}
