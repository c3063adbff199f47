/*
 * Builds a GET request carrying the app's phone number, sends it on the AsyncTask worker thread,
 * and turns the reply into a Response that onPostExecute hands to the listener on the main thread.
 * The body is parsed as JSON before the status code is checked. So a body that isn't JSON,
 * whatever the status, ends in the catch block and gives a null result rather than a Response.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.BookingPartnerRoute;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the partner routes a partner member can book. The listener gets a Response whose result
 * is the route list on a 200 reply, or null with the server's "Msg"; it gets null when the call
 * or parsing fails.
 */
public class GetBookingPartnerRoute extends AsyncTask<Void, Void, GetBookingPartnerRoute.Response> {
    /**
     * May be null, in which case onPostExecute drops the result.
     */
    private OnTaskCompleted<Response> listener;

    public GetBookingPartnerRoute(OnTaskCompleted<Response> listener) {
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Void... params) {
        HttpConnection conn = new HttpConnection();
        try {
            TaxiApp app = (TaxiApp) TaxiApp.getAppContext();
            Uri.Builder builder = Uri.parse("https://booking-api.example/api/v8.0/partnerroute").buildUpon();
            builder.appendQueryParameter("Phone", app.getPhone());

            conn.setUrl(builder.toString());
            conn.send();

            JSONObject json = new JSONObject(conn.getResponseData());
            if (conn.getResponseCode() == 200) {
                JSONArray array = json.getJSONArray("PartnerRoute");
                // Sized to the array so the list doesn't regrow. A missing "PartnerRoute" key
                // makes getJSONArray throw, which gives null, not an empty list.
                ArrayList<BookingPartnerRoute> routes = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    routes.add(new BookingPartnerRoute(array.getJSONObject(i)));
                }
                return new Response(routes, "");
            }
            // Any non-200 code lands here. optString yields "" when "Msg" is absent, so getMsg()
            // is not null on this path.
            return new Response(null, json.optString("Msg"));
        } catch (Exception e) {
            // conn is created outside the try, so its URL and raw body are still readable here for
            // the log entry.
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (listener != null)
            listener.onTaskCompleted(response);
    }

    /**
     * Inner (non-static) class, so each instance keeps a reference to the task that created it.
     */
    public class Response {
        private ArrayList<BookingPartnerRoute> result;
        private String msg;

        public Response(ArrayList<BookingPartnerRoute> result, String msg) {
            this.result = result;
            this.msg = msg;
        }

        public ArrayList<BookingPartnerRoute> getResult() {
            return result;
        }

        public String getMsg() {
            return msg;
        }
    }
}
