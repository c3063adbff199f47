/*
 * Asks the customer API for a payment redirection URL for a given amount. The app type and
 * Request.pay go out as query parameters of a GET, and the URL field is returned only when the
 * server answers 200 with Status "ok". onPostExecute passes the URL or null to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;

import org.json.JSONObject;

public class GetPaymentRedirection extends AsyncTask<GetPaymentRedirection.Request, Void, String> {

    public TaxiApp app;
    public OnTaskCompleted<String> listener;

    public GetPaymentRedirection(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public String doInBackground(GetPaymentRedirection.Request... requests) {

        HttpConnection net = new HttpConnection();

        // Only the first Request is read, and it is read outside the try, so calling execute with
        // no argument throws instead of returning null.
        Request param = requests[0];

        try{

            Uri.Builder builder = Uri.parse("https://customerapi.fleetco.example/api/v1.0/getpaymentredirection").buildUpon();
            builder.appendQueryParameter("APPType", app.getString(R.string.appTypeNew));
            builder.appendQueryParameter("Payment", String.valueOf(param.pay));

            net.setUrl(builder.toString());

            net.send();

            // The body is parsed before the status code is checked, so a non-JSON body ends in the
            // catch even when the code is 200.
            JSONObject responseJson = new JSONObject(net.getResponseData());

            if(net.getResponseCode() == 200){
                if(responseJson.optString("Status").equals("ok")
                        && responseJson.optString("URL")!=null) {
                    return responseJson.optString("URL");
                }
            }

        }catch (Exception ex){
            Log.e("GetPaymentRedirection", "Payment redirection request failed", ex);
        }
        // Null on any non-200 code, other status or exception; exceptions here are logged.
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        if(listener!=null){
            listener.onTaskCompleted(result);
        }
    }

    /**
     * This is an inner, non-static class, so it is built from a task instance, for example
     * task.new Request(150), which sends Payment=150.
     */
    public class Request{
        public int pay;

        public Request(int pay) {
            this.pay = pay;
        }
    }
}
