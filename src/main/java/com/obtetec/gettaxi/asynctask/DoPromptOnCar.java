/*
 * Refreshes the on-car prompts from the server, sending the prompt version stored in the PickTeam
 * preferences. On retid "1" it replaces both the mGetPromptOnCar array on the app's webService and
 * the prompt table in PayDB, then saves the new version. Any failure is swallowed, and the caller
 * gets no result or callback.
 */
package com.obtetec.gettaxi.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.ws.GetPromptOnCar;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class DoPromptOnCar extends AsyncTask<Void, Void, Void> {

    private TaxiApp mCtx;

    public DoPromptOnCar(TaxiApp base) {
        mCtx = base;
    }

    @Override
    protected Void doInBackground(Void... data) {

        Log.i("AsyncTask", getClass().getSimpleName() + " start.");

        JSONStringer js = new JSONStringer();

        try {
            js.object()
                    .key("target").value("pay_sgw")
                    .key("token").value("sp_app_get_param_set1_s")
                    .key("spname").value("sp_app_get_param_set1_s")
                    .key("timestamp").value(UiHelper.getNowDate())
                    .key("memid").value(mCtx.getPhone())
                    .key("version").value(mCtx.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("on_car_prompt_version", ""))
                    .endObject();

            String jsonInString = js.toString();
            String gurl = TaxiApp.url0[0] + "/redir?json=" + URLEncoder.encode(jsonInString, "UTF-8");

            HttpsURLConnection_POST newReq = new HttpsURLConnection_POST(mCtx, gurl, null);
            newReq.setTimeout(30 * 1000);

            String res = newReq.sendHttpURLConnectionPOST();
            JSONObject result = new JSONObject(res);

            // Read before retid is checked, so a reply without version throws and nothing is
            // changed.
            String version = result.getString("version");

            if ("1".equals(result.getString("retid"))) {

                JSONArray resArray = result.getJSONArray("res");
                int length = resArray.length();
                mCtx.webService.mGetPromptOnCar = new GetPromptOnCar[length];

                PayDB db = new PayDB(mCtx);
                db.open();
                try {
                // The table is cleared before any insert. If an insert throws, the table keeps
                // only the rows written so far and the version below is not saved, so the next run
                // sends the old version again.
                db.deletePrompt();

                for (int i = 0; i < length; i++) {
                    mCtx.webService.mGetPromptOnCar[i] = new GetPromptOnCar(resArray.getJSONObject(i));

                    // 多個付款方式時, 每個方式各存一筆
                    if (mCtx.webService.mGetPromptOnCar[i].paymethod.split(",").length > 1) {
                        // A paymethod of "1,3" inserts two rows, with paymethod "1" and "3"; the
                        // field is then restored so the in-memory prompt still holds "1,3".
                        String paymethodAll = mCtx.webService.mGetPromptOnCar[i].paymethod;
                        String mSpSubsTmp[] = paymethodAll.split(",");
                        for (int j = 0; j < mSpSubsTmp.length; j++) {
                            mCtx.webService.mGetPromptOnCar[i].paymethod = mSpSubsTmp[j];
                            db.insertPrompt(mCtx.webService.mGetPromptOnCar[i]);
                        }
                        mCtx.webService.mGetPromptOnCar[i].paymethod = paymethodAll;
                    } else {
                        db.insertPrompt(mCtx.webService.mGetPromptOnCar[i]);
                    }
                }
                } finally {
                    db.close();
                }

                // Saved only after the table is rebuilt; when retid is not "1", the old prompts
                // and version are kept.
                mCtx.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit()
                        .putString("on_car_prompt_version", version)
                        .apply();
            }
        } catch (Exception ex) {
        }

        return null;
    }
}
