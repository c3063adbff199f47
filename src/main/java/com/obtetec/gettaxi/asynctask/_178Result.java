package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;
import com.obtetec.util.CrashUtil;

import java.net.URLEncoder;

import org.json.JSONStringer;

/**
 * Asks the pay gateway for the result of the 178 payment under an aKey or work id (args[0]). The
 * listener gets the raw reply, whose "res" field is pipe-separated (field 5 the message, field 6
 * the status code), or "" on any failure.
 */
public class _178Result extends AsyncTask<String, Void, String> {

    private TaxiApp app;
    private OnTaskCompletedOld listener;

    public _178Result(TaxiApp app, OnTaskCompletedOld listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            JSONStringer json = new JSONStringer();
            json.object()
                    .key("mid").value(app.getPhone())
                    .key("target").value("pay_sgw")
                    .key("payload").value("PAY_GATEWAY_TOKEN|sp_get_178_pay_result_s|" + args[0])
                    .key("token").value("PAY_GATEWAY_TOKEN")
                    .endObject();

            String url = TaxiApp.url0[0] + "/redir?json=" + URLEncoder.encode(json.toString(), "UTF-8");
            HttpsURLConnection_POST conn = new HttpsURLConnection_POST(app, url, null);
            conn.setTimeout(30000);
            return conn.sendHttpURLConnectionPOST();
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }
}
