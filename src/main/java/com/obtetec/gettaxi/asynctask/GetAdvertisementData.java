/*
 * Sends form parameters (app type, OS, phone, ad type, coordinates, page and screen size) to the
 * ad endpoint. Each element of the reply's data array becomes an AdvertisementDatas, in reply
 * order. Only params[0] is read. The task keeps the Activity it was given until it completes and
 * reads that Activity's display metrics on the background thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the ads of one type ("have_car", "popup", "benefit" ...) for a location and page. The
 * screen size of the activity is sent so the server can pick fitting media. The listener gets the
 * list (possibly empty), or null when the call or parsing fails.
 */
public class GetAdvertisementData extends AsyncTask<GetAdvertisementData.Request, Void, ArrayList<AdvertisementDatas>> {
    private TaxiApp app;
    private Activity activity;
    private OnTaskCompleted<ArrayList<AdvertisementDatas>> listener;

    public GetAdvertisementData(TaxiApp app, Activity activity, OnTaskCompleted<ArrayList<AdvertisementDatas>> listener) {
        this.app = app;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected ArrayList<AdvertisementDatas> doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            // The display size in pixels, as the activity's resources report it, is sent as width
            // and height.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

            // The capacity of 9 matches the nine keys put below.
            HashMap<String, String> postParams = new HashMap<>(9);
            postParams.put("appId", app.getString(R.string.appTypeNew));
            postParams.put("mobileType", "android");
            postParams.put("phone", app.getPhone());
            postParams.put("type", request.type);
            postParams.put("lat", request.lat);
            postParams.put("lng", request.lng);
            postParams.put("page", request.page);
            // The pixel counts are sent as decimal strings, since the form map holds only strings.
            postParams.put("width", String.valueOf(metrics.widthPixels));
            postParams.put("height", String.valueOf(metrics.heightPixels));

            connection.setUrl("https://ad.adsite.example/picad/queryadvertisementdata");
            // This is the map form of post, so the values go as form fields, not as a JSON body.
            connection.post(postParams);

            // getJSONArray throws when data is missing or is not an array, so such a reply ends as
            // null, not as an empty list. An empty array gives an empty list.
            JSONArray array = new JSONObject(connection.getResponseData()).getJSONArray("data");
            ArrayList<AdvertisementDatas> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // Each element must be a JSON object; one bad element fails the whole call and the
                // listener gets null.
                list.add(new AdvertisementDatas(array.getJSONObject(i)));
            }
            return list;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<AdvertisementDatas> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * lat and lng are passed through as strings, so their format is up to the caller.
     */
    public class Request {
        private String type;
        private String lat;
        private String lng;
        private String page;

        /**
         * page is "" when the ads are not tied to a page.
         */
        public Request(String type, String lat, String lng, String page) {
            this.type = type;
            this.lat = lat;
            this.lng = lng;
            this.page = page;
        }
    }
}
