/*
 * Loads the dispatch banners by posting the app id and platform as form fields and reading the
 * banner array of the JSON reply. Each entry with a non-empty img is wrapped in a MainPageBean.
 * The list is stored in the app's ad settings directly from the background thread. The listener
 * then gets true, or false when the request or parse failed, in which case the stored list is left
 * as it was.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.MainPageBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDispatchBanner extends AsyncTask<Void, Void, Boolean> {

    private OnTaskCompleted<Boolean> listener;
    private TaxiApp app;

    public GetDispatchBanner(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        super();
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpConnection urlConnection = new HttpConnection();
        try {
            HashMap<String, String> postParams = new HashMap<>(2);
            postParams.put("appId", app.getString(R.string.appTypeNew));
            postParams.put("mobileType", "android");
            urlConnection.setUrl("https://ap.dispatch.example:40064/vehicleout/queryvehicleout1");
            urlConnection.post(postParams);
            JSONObject jsonObject = new JSONObject(urlConnection.getResponseData());
            JSONArray bannerArray = jsonObject.getJSONArray("banner");
            ArrayList<MainPageBean> adSettingsList = new ArrayList<>(bannerArray.length());
            for (int i = 0; i < bannerArray.length(); i++) {
                // optString with an empty default treats a missing img key like an empty one, so
                // such entries are skipped. For example, three banners with one lacking img store
                // a list of two.
                if (bannerArray.getJSONObject(i).optString("img", "").length() > 0) {
                    adSettingsList.add(new MainPageBean(bannerArray.getJSONObject(i)));
                }
            }
            // The new list replaces the previous one even when no entry had an image, leaving it
            // empty.
            app.getAdSettings().setDispatchBannerList(adSettingsList);
            return true;
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean b) {
        super.onPostExecute(b);
        // Runs on the main thread; a null listener is allowed and simply gets nothing.
        if(listener != null) listener.onTaskCompleted(b);
    }

    private void downloadImg(String url, String filename) {
        new DownloadPNG(app, null).executeOnExecutor(DownloadPNG.executorService, new String[]{filename, url});
    }
    
}
