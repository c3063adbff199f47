/*
 * Looks up one ticket by its ID on the wallet service and reports it to the listener as a
 * PrePayBalanceP2, or as null. The body carries the same user fields as the balance query plus
 * TicketId. The call runs in doInBackground and the listener is invoked from onPostExecute on the
 * UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * 使用ID取得票卷
 */
public class GetDiscountTicketByID extends AsyncTask<GetDiscountTicketByID.Request, Void, PrePayBalanceP2> {
    // 票卷API
    private final String API_URI =
            "https://wallet.example/api/v1.1/sd-amount/ticket";

    public OnTaskCompleted<PrePayBalanceP2> listener;
    public TaxiApp app;

    public GetDiscountTicketByID(TaxiApp app, OnTaskCompleted<PrePayBalanceP2> listener) {
        this.app = app;
        this.listener = listener;
    }

    /**
     * Request is an inner, non-static class, so callers must create it through a task instance,
     * for example task.new Request(id), before passing it to execute.
     */
    public class Request {
        public String ticketID;

        public Request(String ticketID) {
            this.ticketID = ticketID;
        }

    }

    @Override
    public PrePayBalanceP2 doInBackground(Request... requests) {
        HttpConnection connection = new HttpConnection();
        // Only the first request is used. This read happens outside the try block, so calling
        // execute with no arguments fails here instead of being logged.
        Request request = requests[0];
        try {
            JSONObject json = new JSONObject();
            json.put("User", app.getPhone());
            json.put("UserType", "customer-phone");
            // A null ticketID is passed to JSONObject.put, which removes the key instead of
            // storing it, so the body then has no TicketId at all.
            json.put("TicketId", request.ticketID);


            connection.setUrl(API_URI);
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject response = new JSONObject(connection.getResponseData());
            // Success means Status equals "Ok" exactly. Every other reply, and any exception, ends
            // in a null result.
            if (response.optString("Status").equals("Ok")) {
                return new PrePayBalanceP2(response);
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex, "url", connection.getUrl(), "response", connection.getResponseData());

        }
        return null;
    }

    @Override
    public void onPostExecute(PrePayBalanceP2 result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
