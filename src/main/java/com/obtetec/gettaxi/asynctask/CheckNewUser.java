/*
 * Sends a JSON array to a check endpoint and hands back the data array of the reply. The array is
 * wrapped in an envelope whose info object identifies the member phone, app class, version code
 * and OS. The envelope is serialised into the jsonData form field next to method=check. On any
 * exception the error is recorded with Firebase Crashlytics and the listener receives null on the
 * UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckNewUser extends AsyncTask<JSONArray, Void, JSONArray> {
    private TaxiApp app;
    private OnTaskCompleted<JSONArray> listener;

    public CheckNewUser(TaxiApp app, OnTaskCompleted<JSONArray> listener) {
        this.app = app;
        this.listener = listener;
    }

    /**
     * Only params[0] is used; calling execute with no array throws inside the try and yields null.
     */
    @Override
    protected JSONArray doInBackground(JSONArray... params) {

        try {
            JSONArray jsonArrayData = params[0];

            JSONObject jsonObject = new JSONObject();

            JSONObject jsonObjectInfo = new JSONObject();
            jsonObjectInfo.put("memid", app.getPhone());
            jsonObjectInfo.put("classId", app.getString(R.string.appTypeNew));
            jsonObjectInfo.put("version", app.getVersionCode());
            jsonObjectInfo.put("OS","android");

            jsonObject.put("info", jsonObjectInfo);
            jsonObject.put("data", jsonArrayData);

            HashMap<String, String> param = new HashMap<>(2);
            param.put("method", "check");
            param.put("jsonData", jsonObject.toString());

            HttpConnection httpConnection = new HttpConnection();
            httpConnection.setUrl("https://custapp.fleetco.example/ReferDef/jsonReader.ashx");
            httpConnection.post(param);

            JSONObject responseObject = new JSONObject(httpConnection.getResponseData());

            // A reply without a data array makes getJSONArray throw, so it is reported as null,
            // not as an empty array.
            return responseObject.getJSONArray("data");

        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONArray jsonArray) {
        super.onPostExecute(jsonArray);

        if(listener != null)
            listener.onTaskCompleted(jsonArray);
    }
}
