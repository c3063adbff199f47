/*
 * Downloads the image at a given URL as a BitmapDrawable through HttpConnection's cache-aware
 * download using the app context. The drawable, or null on any failure, reaches the listener on
 * the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

public class GetImageInCache extends AsyncTask<String, Void, BitmapDrawable> {
    private TaxiApp app;
    private OnTaskCompleted<BitmapDrawable> listener;

    public GetImageInCache(TaxiApp app, OnTaskCompleted<BitmapDrawable> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected BitmapDrawable doInBackground(String... param) {
        HttpConnection connection = new HttpConnection();

        try {
            // Only the first parameter is read. Passing none throws and gives null.
            String url = param[0];

            connection.setUrl(url);

            return connection.downloadBitmapDrawableInCache(null, app);
        } catch (Exception e) {
            CrashUtil.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable bitmapDrawable) {
        super.onPostExecute(bitmapDrawable);

        if (listener == null) {
            return;
        }

        try {
            listener.onTaskCompleted(bitmapDrawable);
        } catch (Exception e) {
            // If the listener throws, it is called again with null.
            listener.onTaskCompleted(null);
        }
    }

}
