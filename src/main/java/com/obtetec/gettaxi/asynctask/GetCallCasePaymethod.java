/*
 * Fetches the payment types for a call-case account and returns them as text/value pairs. The
 * credentials come from the constructor and are posted as JSON, and the String params of
 * doInBackground are not read. On status 200, each element of paymentTypeList becomes a
 * CallCaseSelectedItem from its text and value fields. The list, or null, goes to the listener on
 * the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.callcase.data.CallCaseSelectedItem;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCallCasePaymethod extends AsyncTask<String, Void, ArrayList<CallCaseSelectedItem>> {
    public OnTaskCompleted<ArrayList<CallCaseSelectedItem>> listener;
    public TaxiApp app;
    public String accountID;
    public String password;

    public GetCallCasePaymethod(TaxiApp app, OnTaskCompleted<ArrayList<CallCaseSelectedItem>> listener, String accountID, String password){
        this.app = app;
        this.listener = listener;
        this.accountID = accountID;
        this.password = password;
    }

    @Override
    public ArrayList<CallCaseSelectedItem> doInBackground(String... params) {
        HttpConnection conn = new HttpConnection();
        try {
            JSONObject jBody = new JSONObject();
            jBody.put("accountID", accountID);
            jBody.put("accountPassWord", password);

            conn.setUrl("https://billimage.example/api/v1/customerservice/querypaymenttypes");
            conn.post(jBody.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // Parsing happens before the status check, so a non-JSON body with any status goes to
            // the catch and returns null.
            JSONObject json = new JSONObject(conn.getResponseData());

            if(conn.getResponseCode()==200) {
                JSONArray paymentType = json.optJSONArray("paymentTypeList");
                // A missing or empty paymentTypeList falls through to the final return and gives
                // null, not an empty list.
                if (paymentType != null && paymentType.length() > 0) {
                    ArrayList<CallCaseSelectedItem> paymentTypeList = new ArrayList<>();
                    for (int i = 0; i < paymentType.length(); i++)
                    {
                        // getString throws when an element lacks text or value. A single
                        // incomplete entry makes the whole call return null.
                        CallCaseSelectedItem tmpItem = new CallCaseSelectedItem(paymentType.getJSONObject(i).getString("text"), paymentType.getJSONObject(i).getString("value"));
                        paymentTypeList.add(tmpItem);
                    }
                    return paymentTypeList;
                }
            } else {
                return null;
            }
            return null;
        } catch (Exception e) {
            // The exception is dropped without logging.
            return null;
        }
    }

    @Override
    public void onPostExecute(ArrayList<CallCaseSelectedItem> paymentTypeList) {
        super.onPostExecute(paymentTypeList);
        // Every failure path arrives here as null, so the listener cannot tell a server error from
        // a missing list.
        if(listener!=null)
            listener.onTaskCompleted(paymentTypeList);
    }
}
