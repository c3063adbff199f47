/*
 * Fetches the sales items for one partner id and passes a PartnerSalesItem to the listener. The
 * GET query carries the partner id, app type and OS type. The reply is classified by HTTP status.
 * A 200 with an "Items" array becomes a full item tied to the partner id, and a 400 with a
 * non-empty "Title" becomes an error item holding that title.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.PartnerSalesItem;
import com.obtetec.gettaxi.net.HttpConnection;

import org.json.JSONObject;

public class GetPartnerSalesItem extends AsyncTask<GetPartnerSalesItem.Request, Void, PartnerSalesItem> {

    private TaxiApp app;
    private OnTaskCompleted<PartnerSalesItem> listener;

    public GetPartnerSalesItem(TaxiApp app, OnTaskCompleted<PartnerSalesItem> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected PartnerSalesItem doInBackground(Request... requests) {

        HttpConnection http = new HttpConnection();

        // This is read outside the try, so at least one request must be passed or the task throws
        // instead of returning null.
        Request request = requests[0];

        try {
            Uri.Builder builder = Uri.parse("https://customerapi.service.example/api/v1.0/getpartnersalesitem").buildUpon();
            builder.appendQueryParameter("PartnerId", request.pid);
            builder.appendQueryParameter("APPType", app.getString(R.string.appTypeNew));
            builder.appendQueryParameter("OSType", "android");

            http.setUrl(builder.toString());
            http.send();

            // The body is parsed before the status is checked, so a non-JSON body under any status
            // ends in the catch and null.
            JSONObject json = new JSONObject(http.getResponseData());

            if(http.getResponseCode() == 200 && json.optJSONArray("Items") != null)
                return new PartnerSalesItem(http.getResponseCode(), json, request.pid);
            else if(http.getResponseCode() == 400 && json.optString("Title").length() > 0)
                return new PartnerSalesItem(http.getResponseCode(), json.optString("Title"));

        } catch (Exception e) {
            Log.e("GetPartnerSalesItem", "Request failed", e);
        }
        // Any other status or shape returns null. Exceptions are logged and also end in null.
        return null;
    }

    @Override
    protected void onPostExecute(PartnerSalesItem result) {
        super.onPostExecute(result);

        if(listener != null)
            listener.onTaskCompleted(result);
    }

    /**
     * Holds only the partner id, read directly by the enclosing task.
     */
    public class Request {
        private String pid;

        public Request(String _pid) {
            pid = _pid;
        }
    }
}
