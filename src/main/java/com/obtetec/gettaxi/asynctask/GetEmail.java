/*
 * Fetches the member record for the app's id and phone, then lets the shared member profile take
 * the mail-confirmation state from the JSON reply. The listener receives the profile's flag after
 * that update.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetEmail extends AsyncTask<Void, Void, Boolean> {
    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;// return isMailConfirm

    public GetEmail(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        HttpConnection connection = new HttpConnection();

        try {
            Uri.Builder uriBuilder = Uri.parse("https://members.example/api/v1.0/user").buildUpon();
            uriBuilder.appendQueryParameter("AppId", app.getString(R.string.appTypeNew));
            uriBuilder.appendQueryParameter("Phone", app.getPhone());

            String url = uriBuilder.toString();

            connection.setUrl(url);

            connection.send();

            JSONObject jo = new JSONObject(connection.getResponseData());

            // The profile keeps this state, so other code reading the profile sees it after the
            // task runs.
            app.getMemberProfile().setMailConfirm(jo);

            return app.getMemberProfile().isMailConfirm();
        } catch (Exception e) {
            CrashUtil.logException(e);

            // On any failure the profile is not updated. The listener gets the value the profile
            // already held, not null.
            return app.getMemberProfile().isMailConfirm();
        }
    }

    @Override
    protected void onPostExecute(Boolean isMailConfirm) {
        super.onPostExecute(isMailConfirm);
        if (listener != null) {
            listener.onTaskCompleted(isMailConfirm);
        }
    }
}
