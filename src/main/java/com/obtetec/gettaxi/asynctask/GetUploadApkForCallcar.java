/*
 * Opens the download URL, streams the body in 8 KB chunks into a private file and reports progress
 * after each chunk when the length is known. The result is false for a non-200 reply, a cancel, an
 * exception or a short download. The connection is disconnected in every case.
 */
package com.obtetec.gettaxi.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the latest call-car APK into the app's files directory as "update.apk", publishing
 * the progress in percent. The listener gets true when the whole file arrived, false otherwise.
 */
public class GetUploadApkForCallcar extends AsyncTask<Void, Float, Boolean> {
    private Context context;
    private OnTaskCompleted<Boolean> listener;

    public GetUploadApkForCallcar(Context context, OnTaskCompleted<Boolean> listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String url = "https://ccbiz.service.example/api/v1.1/app/callcarapk";
        HttpURLConnection connection = null;
        try {
            connection = HttpConnection.open(url);
            // Both limits are 12 seconds; the read timeout applies to each blocking read, not to
            // the whole download.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("User-Agent", TaxiApp.getUserAgent());
            // Returning here still runs the finally block, so the connection is disconnected.
            if (connection.getResponseCode() != 200) {
                return false;
            }
            // getContentLength gives -1 when the server sends no length, which disables progress
            // and the size check below.
            long total = connection.getContentLength();
            long done = 0;
            // MODE_PRIVATE replaces any earlier update.apk. Both streams are closed before the
            // finally block disconnects.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = context.openFileOutput("update.apk", Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per chunk and leaves the partial file behind. After a cancel,
                    // AsyncTask calls onCancelled rather than onPostExecute, so the listener hears
                    // nothing.
                    if (isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // The float factor avoids integer truncation, e.g. 4096 of 16384 bytes
                        // gives 25.0.
                        publishProgress(done * 100f / total);
                    }
                }
            }
            // With an unknown length any stream that reaches its end counts as success; with a
            // known length 16000 of 16384 bytes returns false.
            return total <= 0 || done == total;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", url);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onTaskCompleted(result);
    }
}
