/*
 * Updates a signing (ppe) record through a payment gateway redirect call and reports whether the
 * gateway accepted it. doInBackground reads six strings and packs them with the app's phone into a
 * payload object. It wraps that object in an outer request whose payload is prefixed with the
 * operation name, then sends it as a GET query parameter. onPostExecute passes the outcome to the
 * listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class UpdateUsedSigning extends AsyncTask<String, Void, Boolean> {

    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;


    public UpdateUsedSigning(TaxiApp app, OnTaskCompleted<Boolean> listener){
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // Callers must pass at least six strings in this order: company id, ppe id, cost
            // centre, memo, memo2 and pak memo; the last four must be non-null because replace is
            // called on them.
            String ppeComId= params[0];
            String ppeId = params[1];
            String costctr = params[2];
            String memo = params[3];
            String memo2 = params[4];
            String pakMemo = params[5];
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("ppe_comid",ppeComId);
            payloadObject.put("tel",app.getPhone());
            payloadObject.put("ppe_id",ppeId);
            // Half-width "|", "\" and "/" in user text become their full-width forms, so the text
            // cannot add a "|" to the "ppe_upd_ppe2|..." payload built below.
            payloadObject.put("costctr",costctr.replace("|", "｜").replace("\\", "＼").replace("/", "／"));
            payloadObject.put("memo",memo.replace("|", "｜").replace("\\", "＼").replace("/", "／"));
            payloadObject.put("memo2",memo2.replace("|", "｜").replace("\\", "＼").replace("/", "／"));
            payloadObject.put("pakmemo",pakMemo.replace("|", "｜").replace("\\", "＼").replace("/", "／"));

            JSONObject request = new JSONObject();
            request.put("mid",app.getPhone());
            request.put("target","pay_sgw_b64");
            request.put("payload",String.format("ppe_upd_ppe2|%s",payloadObject.toString()));
            request.put("token","ppe_upd_ppe2");

            String baseUrl = "https://paygw.dispatch.example/redir/get.do/redir";
            Uri.Builder uri = Uri.parse(baseUrl).buildUpon();
            uri.appendQueryParameter("json",request.toString());
            connection.setUrl(uri.toString());
            connection.send();
            JSONObject response = new JSONObject(connection.getResponseData());
            // True only for a retid of "1"; null when any step throws, and the listener receives
            // that null as is.
            return "1".equals(response.getString("retid"));
        }catch (Exception e){
            CrashUtil.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(listener != null){
            listener.onTaskCompleted(aBoolean);
        }
    }
}
