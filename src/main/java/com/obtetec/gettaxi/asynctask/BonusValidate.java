/*
 * Checks in the background whether a card qualifies for a bonus by posting the card number
 * fragment from params[0], together with the app's phone number, to a payment gateway. The JSON
 * reply becomes a Response carrying a validity flag and a bank name. Any failure, including a bad
 * reply, is logged and turns into a null result, and onPostExecute passes the result, null or not,
 * to the listener on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BonusValidate extends AsyncTask<String, Void, BonusValidate.Response> {
private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public BonusValidate(TaxiApp app, OnTaskCompleted<BonusValidate.Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(String... params) {
        try {
            // Only the first argument is read; calling execute with no arguments throws here,
            // which the catch turns into a null result.
            String cardNo = params[0];

            JSONObject json = new JSONObject();
            json.put("phone", app.getPhone());
            json.put("card_no_6", cardNo);

            // The whole request travels as a single form field named "json" holding the serialized
            // object.
            HashMap<String, String> parameter = new HashMap<>(1);
            parameter.put("json", json.toString());

            HttpConnection httpConnection = new HttpConnection();
            httpConnection.setUrl("https://paygw.service.example/paygw.20141020/act.do/iin_extra_info");
            httpConnection.post(parameter);

            // A body that is not JSON, or one without bonus_valid_flag, throws here or in the
            // Response constructor, and the task returns null.
            json = new JSONObject(httpConnection.getResponseData());
            return new Response(json);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        // Listeners must handle a null response, which marks a failed request.
        if(listener != null)
            listener.onTaskCompleted(response);
    }

    /**
     * An inner, non-static class, so it can only be built with an enclosing task instance, as
     * doInBackground does.
     */
    public class Response {
        private boolean valid;
        private String bankName;

        public Response(JSONObject json) throws JSONException {
            // The check ignores case, so "y" and "Y" count as valid and any other value as
            // invalid; a missing key throws JSONException out of the constructor.
            valid = "Y".equals(json.getString("bonus_valid_flag").toUpperCase());
            // A placeholder is shown when the reply carries no bank name.
            bankName = json.optString("bank_name", "●●●●");
        }

        public boolean isValid() {
            return valid;
        }

        public String getBankName() {
            return bankName;
        }
    }

}
