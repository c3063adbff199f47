/*
 * Redeems a promo code for the current member by posting phone, code, app id and OS as JSON. The
 * raw reply text goes to the listener on the UI thread. Any exception yields an empty string
 * instead.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class OpenCoupon extends AsyncTask<String, Void, String> {

    private TaxiApp app;
    private OnTaskCompletedOld listener;

    public OpenCoupon(TaxiApp app, OnTaskCompletedOld listener){
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        // The connection and URL are set up outside the try, so only building the request, sending
        // it and reading the reply fall under the error handling.
        HttpConnection httpConnection = new HttpConnection();
        String url = "https://up.fleet.example/promocode/open";
        httpConnection.setUrl(url);
        // params[0] is read outside the try, so running the task with no params throws instead of
        // returning "".
        String promoCode = params[0];

        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Phone", app.getPhone());
            jsonObject.put("PromoCode", promoCode);
            jsonObject.put("AppId", app.getString(R.string.appTypeNew));
            jsonObject.put("OsType", "android");

            httpConnection.post(jsonObject.toString(), HttpConnection.MEDIA_TYPE_JSON);
            return httpConnection.getResponseData();
        } catch (Exception e){
            CrashUtil.logException(e);
            return "";
        }

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        try{
            listener.onTaskCompleted(s);
        }
        catch (Exception e){
            // If the listener throws on the reply, it is called again with an empty string.
            listener.onTaskCompleted("");
        }
    }
}
