/*
 * Loads the current member's signing authorization state, one entry per company, and hands the
 * list to a listener on the UI thread. doInBackground sends the app type and phone, turns each
 * element of the "auth_result" array into a SigningAuth, and onPostExecute delivers the list. A
 * null list means the request or parsing failed, while an empty list means the server returned no
 * usable entries.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.SigningAuth;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSigningAuthState extends AsyncTask<Void, Void, ArrayList<SigningAuth>> {
    private TaxiApp app;
    private OnTaskCompleted<ArrayList<SigningAuth>> listener;

    public GetSigningAuthState(TaxiApp app, OnTaskCompleted<ArrayList<SigningAuth>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<SigningAuth> doInBackground(Void... params) {
        try {
            HttpConnection connection = new HttpConnection();
            HashMap<String, String> args = new HashMap<>(2);
            args.put("app_type", app.getString(R.string.appTypeNew));
            args.put("memid", app.getPhone());

            connection.setUrl("https://appres.service.example/ppe/authstatus.ashx");
            connection.send(args);

            // getJSONArray throws when "auth_result" is absent, which leads to the catch and a
            // null result.
            JSONObject json = new JSONObject(connection.getResponseData());
            JSONArray array = json.getJSONArray("auth_result");
            ArrayList<SigningAuth> result = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                json = array.getJSONObject(i);
                String name = json.optString("com_name", null);
                String auth = json.optString("auth_status", null);
                String billType = json.optString("bill_type", null);
                // Entries without a company name or auth status are dropped; bill type is optional
                // and may reach SigningAuth as null.
                if (name != null && auth != null) {
                    result.add(new SigningAuth(name, auth, billType));
                }
            }
            return result;
        } catch (Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<SigningAuth> signingAuths) {
        super.onPostExecute(signingAuths);
        // A null listener is allowed; the task then only makes the request and discards the list.
        if (listener != null) {
            listener.onTaskCompleted(signingAuths);
        }
    }
}
