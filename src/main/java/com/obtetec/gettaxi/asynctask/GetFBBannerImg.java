/*
 * Fetches a banner image URL for this app type. On any failure in the request or parsing, it
 * substitutes a fixed fallback image URL. So the background step always returns a URL string.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpURLConnection_POST;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Get the banner image URL from the server, falling back to a default image.
 */
public class GetFBBannerImg extends AsyncTask<Void, Void, String> {
    private FragmentActivity activity;
    private OnTaskCompletedOld listener;
    private TaxiApp mCtx;

    public GetFBBannerImg(FragmentActivity activity, OnTaskCompletedOld listener) {
        this.activity = activity;
        this.listener = listener;
        // The application context is cast to TaxiApp. That cast throws if the application is
        // another class.
        this.mCtx = (TaxiApp)activity.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... voids) {
        Log.i("AsyncTask", getClass().getSimpleName() + " start.");

        // Response
        String strResponse;

        // The JSON query is built by string concatenation. Here Uri.Builder is not used, unlike
        // the other tasks.
        String url = "http://banner.example/fbimg" + "?json={\"appType\":\"" + activity.getString(R.string.appType) + "\"}";

        try {
            // Rest Api call
            HttpURLConnection_POST mHttpURLConnection_POST = new HttpURLConnection_POST(mCtx, url, null);
            strResponse = mHttpURLConnection_POST.sendHttpURLConnectionPOST();

            JSONObject jo = new JSONObject(strResponse);
            String str1 = jo.getString("banner");
            // "banner" holds JSON array text inside a string, so it is parsed a second time. Only
            // element 0 is read, and an empty array throws and goes to the fallback.
            JSONArray ja = new JSONArray(str1);
            JSONObject jo1 = ja.getJSONObject(0);

            str1 = jo1.getString("img");
            return str1;

        } catch(Exception e) {
            // Any exception, including a missing "banner" or "img", returns this fallback URL.
            return "http://www.media.example/wp-content/uploads/2016/08/NEWSERVICE-%E4%BC%81%E6%A5%AD%E6%9C%8D%E5%8B%992.jpg";
        }
    }

    @Override
    protected void onPostExecute(String strResponse) {
        super.onPostExecute(strResponse);

        try {
            // Pass response back to listener.
            listener.onTaskCompleted(strResponse);
        } catch (Exception e) {
            // If the listener throws, it is called again with the fallback URL.
            listener.onTaskCompleted("http://www.media.example/wp-content/uploads/2016/08/NEWSERVICE-%E4%BC%81%E6%A5%AD%E6%9C%8D%E5%8B%992.jpg");
        }
    }
}
