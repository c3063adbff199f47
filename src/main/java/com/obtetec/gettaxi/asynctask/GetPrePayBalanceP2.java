/*
 * Reads a company's prepaid balance. The Request's company id is posted as JSON with the fixed
 * user type ppe-comid. A reply whose Status is exactly "Ok" becomes a PrePayBalanceP2 passed to
 * the listener, while any other status or an exception gives null.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetPrePayBalanceP2 extends AsyncTask<GetPrePayBalanceP2.Request, Void, PrePayBalanceP2> {

    public TaxiApp app;
    public OnTaskCompleted<PrePayBalanceP2> listener;

    public GetPrePayBalanceP2(TaxiApp app, OnTaskCompleted<PrePayBalanceP2> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public PrePayBalanceP2 doInBackground(Request... requests) {

        HttpConnection net = new HttpConnection();

        try{

            Request param = requests[0];

            JSONObject requestJson = new JSONObject();
            requestJson.put("User", param.companyId);
            requestJson.put("UserType", "ppe-comid");

            net.setUrl("https://e-wallet.fleetco.example/api/v1.1/b2b-amount/balance");
            net.post(requestJson.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // No status code is checked, so a reply is judged only by its body. The match is
            // case-sensitive, so a status of "OK" gives null.
            JSONObject responseJson = new JSONObject(net.getResponseData());

            if (responseJson.optString("Status").equals("Ok")) {
                return new PrePayBalanceP2(responseJson);
            }

        }catch (Exception ex){
            // The URL and raw response are attached to the log, so a parse failure can be matched
            // to the body that caused it.
            CrashUtil.logException(ex, "url", net.getUrl(), "response", net.getResponseData());
        }
        return null;
    }

    @Override
    public void onPostExecute(PrePayBalanceP2 result) {
        super.onPostExecute(result);
        if(listener!=null){
            listener.onTaskCompleted(result);
        }
    }

    /**
     * This is an inner, non-static class, so it is built from a task instance, for example
     * task.new Request(id).
     */
    public class Request{
        public String companyId;

        public Request(String companyId) {
            this.companyId = companyId;

        }
    }
}
