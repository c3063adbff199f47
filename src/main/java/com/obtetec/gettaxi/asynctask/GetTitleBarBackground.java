/*
 * Fetches the title bar background image URLs for this app from the picture ad service, stores
 * them in the app's ad settings and passes them to a listener. Only the first banner is used. The
 * result holds its 375X68 image URL followed by its "other" 375X68 URL, or is empty when the
 * "banner" array is empty. On failure the task returns null and leaves the ad settings untouched.
 */
package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTitleBarBackground extends BaseAsyncTask<Void, Void, String[]> {

    private TaxiApp app;
    private OnTaskCompleted<String[]> listener;

    public GetTitleBarBackground(TaxiApp app, OnTaskCompleted<String[]> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(Void... args) {
        try {
            HttpConnection httpConnection = new HttpConnection();
            HashMap<String, String> params = new HashMap<>(2);
            params.put("appId", app.getString(R.string.appTypeNew));
            params.put("mobileType", "android");

            httpConnection.setUrl("https://ap.service.example:40064/picad/queryonepagetoppic2");
            httpConnection.post(params);

            JSONObject json = new JSONObject(httpConnection.getResponseData());
            JSONArray banners = json.getJSONArray("banner");
            String[] urls;
            // getString throws if any of the four keys is missing, so a first banner that lacks
            // one makes the whole task return null.
            if (banners.length() > 0) {
                json = banners.getJSONObject(0);
                String imgUrl1 = json.getString("img375X88");
                String imgUrl2 = json.getString("img375X68");
                String imgOtherUrl1 = json.getString("imgOther375X88");
                String imgOtherUrl2 = json.getString("imgOther375X68");

                urls = new String[]{imgUrl2, imgOtherUrl2};
            } else {
                urls = new String[0];
            }

            // The settings are updated here on the background thread, before the listener is
            // called and whether or not one is set.
            app.getAdSettings().setTitleBarBackground(urls);
            return urls;
        } catch (Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] urls) {
        super.onPostExecute(urls);
        if (listener != null) {
            listener.onTaskCompleted(urls);
        }
    }
}
