/*
 * Fire-and-forget request: builds a JSON object around a work id and the member's phone, posts it
 * as the single form field json, and never reads the reply or reports back to a caller.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ChgMpayFCC02_2 extends AsyncTask<String, Void, Void> {

    private TaxiApp app;

    public ChgMpayFCC02_2(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(String... strings) {

        try {

            // The same id fills both work_id and qrid; execute needs at least one string,
            // otherwise the index throws and the error is only logged.
            String workId = strings[0];

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("target", "pay_hgw");
            jsonObj.put("token", "FCC07-2");
            jsonObj.put("evtid", "2");
            jsonObj.put("work_id", workId);
            jsonObj.put("qrid", workId);
            jsonObj.put("encode", "3");
            jsonObj.put("memid", app.getPhone());

            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", jsonObj.toString());

            HttpConnection httpConnection = new HttpConnection();
            httpConnection.setUrl("https://paygw.fleetco.example/redir/get.do/tohgw");
            httpConnection.post(map);

        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }

        return null;
    }
}
