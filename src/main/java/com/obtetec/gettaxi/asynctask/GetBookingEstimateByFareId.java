/*
 * Fetches a fare estimate for one fare id on a background thread and hands it to a listener on the
 * UI thread. doInBackground sends a GET with the FareId query parameter and turns the JSON reply
 * into a BookingEstimate. onPostExecute passes that result, which may be null, to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.data.BookingEstimate;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetBookingEstimateByFareId extends AsyncTask<GetBookingEstimateByFareId.Request, Void, BookingEstimate> {

    public OnTaskCompleted<BookingEstimate> listener;

    public GetBookingEstimateByFareId(OnTaskCompleted<BookingEstimate> listener) {
        this.listener = listener;
    }

    @Override
    public BookingEstimate doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            // Only the first Request is used. An empty call throws inside the try, so it ends with
            // a null result.
            Request req = params[0];
            Uri.Builder builder = Uri.parse("https://booking-api.example/api/v9.0/estimate").buildUpon();

            builder.appendQueryParameter("FareId", req.fareId);

            conn.setUrl(builder.toString());
            conn.send();
            JSONObject json = new JSONObject(conn.getResponseData());

            // A 200 reply becomes a full estimate. A 400 reply with a non-empty Msg becomes an
            // empty estimate that carries only that message. Any other status gives null.
            if(conn.getResponseCode()==200){
                return new BookingEstimate(json);
            }
            else if(conn.getResponseCode()==400 && json.optString("Msg").length()>0){
                BookingEstimate emptyBooing = new BookingEstimate();
                emptyBooing.setMsg(json.optString("Msg"));
                return emptyBooing;
            }
            else
                return null;

        } catch (Exception e) {
            // The body is parsed before the status is checked, so a non-JSON body with any status
            // lands here. It is logged with the URL and the raw response.
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    public void onPostExecute(BookingEstimate booking) {
        super.onPostExecute(booking);

        if(listener!=null)
            listener.onTaskCompleted(booking);
    }

    public class Request{
        public String fareId;

        public Request(String fareId) {
            super();
            this.fareId = fareId;
        }
    }
}
