/*
 * Downloads a PNG from a URL into a named file off the main thread and reports the filename to an
 * optional listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.util.CrashUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadPNG extends AsyncTask<String, Void, String> {
    /**
     * Shared by all instances; as a fixed pool it runs at most three tasks at once, and further
     * tasks wait in its queue.
     */
    public static ExecutorService executorService = Executors.newFixedThreadPool(3);

    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public DownloadPNG(TaxiApp app, OnTaskCompleted<String> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... datas) {
        String filename = datas[0];
        String url = datas[1];
        // The filename is returned whatever downloadPNG did, so a non-null result does not prove
        // the file was written; empty inputs give null.
        if (filename.length() == 0 || url.length() == 0) return null;
        UiHelper.downloadPNG(app, url, filename);
        return filename;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (null != listener) {
            try {
                // A listener exception is logged here rather than left to propagate on the main
                // thread.
                listener.onTaskCompleted(result);
            } catch (Exception ex) {
                CrashUtil.logException(ex);
            }
        }
    }
}
