package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Removes a card binding as fire-and-forget. There is no listener and the result is always null.
 * Failures are logged and otherwise swallowed, so callers cannot tell whether the removal happened.
 */
public class DeleteTapPayCardBind extends AsyncTask<PayCardBean, Void, Void> {
    public TaxiApp app;

    public DeleteTapPayCardBind(TaxiApp app) {
        this.app = app;
    }

    @Override
    public Void doInBackground(PayCardBean... params) {
        PayCardBean data = params[0];

        try {
            String path = "https://payapi.cab-company.example/DirectPay/removecard.php";
            HashMap<String, String> reqParams = new HashMap<>();
            JSONObject objRequest = new JSONObject();
            objRequest.put("CardKey", data.getCardKey());
            objRequest.put("CardToken", data.getCardToken());
            reqParams.put("json", objRequest.toString());
            HttpsURLConnection_POST connection = new HttpsURLConnection_POST(app, path, reqParams);
            connection.setTimeout(30000);
            connection.sendHttpURLConnectionPOST();
        } catch (Exception e) {
            Log.e("DeleteTapPayCardBind", "Card removal request failed", e);
        }
        return null;
    }
}
