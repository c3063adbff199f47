/*
 * Asks the points service for the prepaid balance of a company id and reports it to the listener
 * as a PrePayBalance. The form post carries the id, the OS, the app type and the app version. A
 * status_code of 100 means success, with a balance and a count. Any other value means failure,
 * carrying err_msg. Network or parse errors log the URL and raw reply and give null.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.PrePayBalance;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class GetPrepayPpeBalance extends AsyncTask<String, Void, PrePayBalance> {
    private TaxiApp app;
    private OnTaskCompleted<PrePayBalance> listener;

    public GetPrepayPpeBalance(TaxiApp app, OnTaskCompleted<PrePayBalance> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected PrePayBalance doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        try {
            String comid = params[0];
            // Sized for exactly the four entries put below.
            HashMap<String, String> map = new HashMap<>(4);
            map.put("comid", comid);
            map.put("OSType", "android");
            map.put("appId", app.getString(R.string.appTypeNew));
            map.put("appVer", app.getVersionName());

            connection.setUrl("https://mpoint.cabline.example/MPoint/1.0.0t/GetPpeBalance.ashx");
            connection.post(map);

            JSONObject object = new JSONObject(connection.getResponseData());
            // A missing status_code defaults to -1, so it counts as a failure instead of throwing.
            if (object.optInt("status_code", -1) == 100) {
                // user_balance is required on success; without it the catch returns null.
                // "unalidated_opts" is read with optInt and becomes 0 when absent.
                return new PrePayBalance(true, object.getInt("user_balance"), null, object.optInt("unalidated_opts"));
            } else {
                // A failure has no balance, carries err_msg or "" when absent, and has a zero
                // count.
                return new PrePayBalance(false, null, object.optString("err_msg", ""), 0);
            }
        } catch (Exception exception) {
            CrashUtil.logException(exception, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(PrePayBalance prePayBalance) {
        super.onPostExecute(prePayBalance);
        // The listener is called even when the result is null.
        if (listener != null) {
            listener.onTaskCompleted(prePayBalance);
        }
    }
}
