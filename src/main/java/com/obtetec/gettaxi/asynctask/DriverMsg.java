/*
 * Sends a driver message for a work id in a single request with no callback. data[0] is the work
 * id and data[1] the message text. The app's group, phone, uuid, devString and handle are sent
 * with them.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;
import com.obtetec.net.L;

import java.net.URLEncoder;

import org.json.JSONStringer;

public class DriverMsg extends AsyncTask<String, Void, Void> {

    private TaxiApp mCtx;

    public DriverMsg(TaxiApp base) {
        mCtx = base;
    }

    @Override
    protected Void doInBackground(String... data) {
        Log.i("AsyncTask", getClass().getSimpleName() + " start.");

        String work_id = data[0];
        String msg = data[1];

        JSONStringer js = new JSONStringer();

        try {
            js.object()
                    .key("type").value("android")
                    .key("group").value(mCtx.getGroup())
                    .key("phone").value(mCtx.getPhone())
                    .key("uuid").value(mCtx.uuid)
                    .key("devString").value(mCtx.devString)
                    .key("handle").value(mCtx.handle)
                    .key("work_id").value(work_id)
                    .key("msg").value(msg)
                    .endObject();

            String jsonInString = js.toString();

            // The whole request JSON travels URL-encoded in the query string.
            String gurl = "https://paygw.taxi-backend.example/paygw.20141020/act.do/driver_msg?json=" + URLEncoder.encode(jsonInString, "UTF-8");

            HttpsURLConnection_POST newReq = new HttpsURLConnection_POST(mCtx, gurl,
                    null);

            // The reply is only logged, and failures are logged too; the caller gets no result
            // either way.
            String res = newReq.sendHttpURLConnectionPOST();
            L.msg(res);

        } catch (Exception ex) {
            Log.e("AsyncTask", getClass().getSimpleName() + " failed to send driver message.", ex);
        }
        return null;
    }
}
