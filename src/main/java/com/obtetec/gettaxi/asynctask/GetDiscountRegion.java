/*
 * Asks the discount-region service whether the first given location is blocked and reports the
 * reply's IsBlock flag to the listener. Any failure, such as a network error, a non-JSON body or a
 * missing IsBlock, is logged with the URL and response. It is then reported as false, so a failure
 * cannot be told apart from a location that is not blocked.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.Locale;

import org.json.JSONObject;

public class GetDiscountRegion extends AsyncTask<LatLng, Void, Boolean> {

    private OnTaskCompleted<Boolean> listener;
    private TaxiApp app;

    public GetDiscountRegion(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        super();
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(LatLng... params) {
        HttpConnection urlConnection = new HttpConnection();

        try {
            LatLng hostarLatLng = params[0];
            Uri.Builder builder = Uri.parse("https://maps.dispatch.example/api/discount/v3.0/region").buildUpon();
            // Location is sent as "lat,lng" with six decimals, e.g. 25.033964,121.564468.
            builder.appendQueryParameter("Location", String.format(Locale.TAIWAN, "%.6f,%.6f", hostarLatLng.latitude, hostarLatLng.longitude));
            urlConnection.setUrl(builder.toString());
            urlConnection.send();
            JSONObject jsonObject = new JSONObject(urlConnection.getResponseData());
            return jsonObject.getBoolean("IsBlock");
        } catch (Exception e) {
            // urlConnection is created before the try so its URL and response can be attached to
            // the log. Either may still be unset if the failure came early.
            CrashUtil.logException(e, "url", urlConnection.getUrl(), "response", urlConnection.getResponseData());
		}
		return false;
    }

    @Override
    protected void onPostExecute(Boolean b) {
        super.onPostExecute(b);
        // The listener may be null, in which case the result is dropped.
        if(listener != null) listener.onTaskCompleted(b);
    }

}
