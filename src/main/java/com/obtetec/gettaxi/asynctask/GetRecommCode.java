/*
 * Fetches the user's recommendation code from the payment gateway and stores the parsed reply in
 * the app's recommend data. Nothing is returned to a caller, so other code sees the result only
 * through app.getRecommend().
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetRecommCode extends AsyncTask<Void, Void, Void> {

    private TaxiApp app;

    public GetRecommCode(TaxiApp app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpConnection httpConnection = new HttpConnection();

        try {
            JSONObject json = new JSONObject();
            json.put("mid", app.getPhone());
            json.put("target", "pay_sgw");
            // The payload joins three fields with "|", for example "get_recomm_codeV2|<app
            // type>|<phone>", and uses the same leading name as the token set next.
            json.put("payload", "get_recomm_codeV2|" + app.getString(R.string.appTypeNew) + "|" + app.getPhone());
            json.put("token", "get_recomm_codeV2");

            Uri.Builder builder = Uri.parse("https://paygw.service.example/redir/get.do/redir").buildUpon();
            // appendQueryParameter URL-encodes the whole JSON text, so its quotes and braces
            // travel as the single "json" parameter.
            builder.appendQueryParameter("json", json.toString());
            httpConnection.setUrl(builder.toString());

            httpConnection.send();
            json = new JSONObject(httpConnection.getResponseData());
            app.getRecommend().setRecommendCode(json);

        } catch (Exception e) {
            // Any network or JSON failure is only logged, and setRecommendCode is then never
            // reached, so the recommend data keeps what it held before.
            CrashUtil.logException(e);
        }

        return null;

    }
}
