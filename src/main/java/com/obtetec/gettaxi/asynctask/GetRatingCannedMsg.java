/*
 * Downloads the canned rating messages for this app type with a GET and stores them in
 * app.mTmp.ratingCannedList. It has no listener and always returns null, so callers read that
 * shared field afterwards. On any error the exception is logged and the stored list is left as it
 * was.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.RatingCannedMsg;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRatingCannedMsg extends AsyncTask<Void, Void, JSONObject> {
    private TaxiApp app;

    public GetRatingCannedMsg(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // Uri.Builder encodes the App value into the query string.
            Uri.Builder builder = Uri.parse("https://custcomp.cabline.example/api/v3.0/custtype").buildUpon();
            builder.appendQueryParameter("App", app.getString(R.string.appTypeNew));
            connection.setUrl(builder.toString());
            connection.send();

            JSONObject object = new JSONObject(connection.getResponseData());
            // optJSONArray gives null when RateList is absent. The length call below then throws,
            // and the catch leaves the stored list untouched.
            JSONArray array = object.optJSONArray("RateList");
            ArrayList<RatingCannedMsg> list = new ArrayList<>();

            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    // Each element is cast to JSONObject. A non-object element throws, and the
                    // whole list is discarded.
                    list.add(new RatingCannedMsg((JSONObject) array.get(i)));
                }
            }
            // The field is replaced only after every element has parsed, so a partial list is
            // never stored.
            app.mTmp.ratingCannedList = list;
        } catch (Exception exception) {
            CrashUtil.logException(exception);
        }
        return null;
    }
}
