/*
 * Downloads the banner list for the main page and stores it in the app's ad settings, where other
 * code reads it; the listener receives only a success flag. doInBackground posts the app id and
 * platform, parses the "banner" array into MainPageBean items and writes the list. onPostExecute
 * passes true, or null if anything failed.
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

public class GetBanner extends AsyncTask<Void, Void, Boolean> {
    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;

    public GetBanner(TaxiApp app, OnTaskCompleted<Boolean> listener){
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final HttpConnection conn = new HttpConnection();
        try {
            final HashMap<String, String> data = new HashMap<>(2);
            data.put("appId", app.getString(R.string.appTypeNew));
            data.put("mobileType", "android");
            String url = "https://ap.cabservice.example:40064/vehiclewait/queryvehiclewait1";
            conn.setUrl(url);
            conn.post(data);
            JSONObject result = new JSONObject(conn.getResponseData());

            JSONArray arr = result.getJSONArray("banner");
            final ArrayList<MainPageBean> list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                // Each entry is parsed on its own, so one malformed banner is logged and skipped
                // while the rest still reach the list.
                try {
                    MainPageBean bean = new MainPageBean(arr.getJSONObject(i));
                    list.add(bean);
                } catch (Exception ex) {
                    CrashUtil.logException(ex);
                }
            }

            app.getAdSettings().setBannerList(list);

            return true;
        } catch (final Exception e) {
            CrashUtil.logException(e);
        }

        // Failure yields null, not false, so a listener must treat anything but true as failure.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (listener != null)
            listener.onTaskCompleted(aBoolean);
    }

    /**
     * Starts a DownloadPNG with no listener on its shared executor, passing the path before the
     * name.
     */
    private void downloadImg(String imgName, String imgPath) {
        DownloadPNG downloadPNG = new DownloadPNG(app, null);
        downloadPNG.executeOnExecutor(DownloadPNG.executorService,imgPath, imgName);
    }
}
