/*
 * Sends a follow-up gateway call with token FCC07-1 for an existing work id and button value, and
 * discards the result. The three string arguments are read in the order workid, btnval,
 * pay_method. The task returns nothing, and any failure is swallowed, so callers get no completion
 * signal.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;
import com.obtetec.net.L;

import java.net.URLEncoder;

import org.json.JSONStringer;

public class PromptOnCarRespFCC07_1 extends AsyncTask<String, Void, Void> {
    private TaxiApp mCtx;

    public PromptOnCarRespFCC07_1(TaxiApp _ctx) {
        this.mCtx = _ctx;
    }

    @Override
    protected Void doInBackground(String... strings) {
        Log.i("AsyncTask", this.getClass().getSimpleName() + " start.");
        String url;
        JSONStringer json = new JSONStringer();
        try {
            // At least three arguments are required. Fewer throws before anything is sent, and the
            // catch ends the task quietly.
            String workid = strings[0];
            String btnval = strings[1];
            String pay_method = strings[2];
            json.object().key("target").value("pay_hgw")
                    .key("token").value("FCC07-1")
                    .key("workid").value(workid)
                    .key("evtid").value("1")
                    .key("btnval").value(btnval)
                    .key("pay_method").value(pay_method)
                    .key("memid").value(mCtx.getPhone())
                    .endObject();
            // The JSON is encoded as UTF-8 into the URL's json parameter, and the POST body is
            // left empty.
            url = "https://paygw.cabapp.example/redir/get.do/tohgw?json=" + URLEncoder.encode(json.toString(), "UTF-8");

            String inputStradness = new HttpsURLConnection_POST(mCtx, url, null).sendHttpURLConnectionPOST();


            L.msg(inputStradness);

        } catch (Exception e) {
        }
        return null;
    }
}
