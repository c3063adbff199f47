/*
 * Fetches the case categories for a call-case account and returns them as text/value pairs. The
 * account id and password come from the constructor, and the String params of doInBackground are
 * not read. The credentials are posted as JSON. On status 200, each element of casesCategoryList
 * becomes a CallCaseSelectedItem built from its text and value fields.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.callcase.data.CallCaseSelectedItem;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCallCasePackageKind extends AsyncTask<String, Void, ArrayList<CallCaseSelectedItem>> {
    public OnTaskCompleted<ArrayList<CallCaseSelectedItem>> listener;
    public String accountID;
    public String password;

    public GetCallCasePackageKind(OnTaskCompleted<ArrayList<CallCaseSelectedItem>> listener, String accountID, String password){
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

            conn.setUrl("https://billimage.example/api/v1/customerservice/querycasecategory");
            conn.post(jBody.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject json = new JSONObject(conn.getResponseData());

            // Three paths give null: a non-200 status, a 200 reply whose casesCategoryList is
            // missing or empty, and any exception. The listener receives the same null for all
            // three.
            if(conn.getResponseCode()==200) {
                JSONArray category = json.optJSONArray("casesCategoryList");
                if (category != null && category.length() > 0) {
                    ArrayList<CallCaseSelectedItem> categoryList = new ArrayList<>();
                    for (int i = 0; i < category.length(); i++)
                    {
                        // getString, unlike optString, throws when text or value is missing. One
                        // incomplete element therefore discards the whole list through the catch.
                        CallCaseSelectedItem tmpItem = new CallCaseSelectedItem(category.getJSONObject(i).getString("text"), category.getJSONObject(i).getString("value"));
                        categoryList.add(tmpItem);
                    }
                    return categoryList;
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
    public void onPostExecute(ArrayList<CallCaseSelectedItem> category) {
        super.onPostExecute(category);
        if(listener!=null)
            listener.onTaskCompleted(category);
    }
}
