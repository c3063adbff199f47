/*
 * Fetches one of three call-case history lists, chosen by Request.type, by posting the account id
 * and password as JSON. The type picks both the endpoint and the reply array: pickup reads
 * pickupHistoryList, delivery reads deliverHistoryList, and order adds a limit of 20 and reads
 * orderHistoryList. Each element becomes a CallCaseOrder tagged with the phone number and its
 * index. The list, or null on a non-200 status or an exception, reaches the listener on the UI
 * thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.callcase.data.CallCaseOrder;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCallCaseOrder extends AsyncTask<GetCallCaseOrder.Request, Void, ArrayList<CallCaseOrder>> {
    public OnTaskCompleted<ArrayList<CallCaseOrder>> listener;

    public GetCallCaseOrder(OnTaskCompleted<ArrayList<CallCaseOrder>> listener){
        this.listener = listener;
    }

    @Override
    public ArrayList<CallCaseOrder> doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();

        // params[0] is read outside the try, so the task must be executed with at least one
        // Request.
        Request req = params[0];

        try {
            // The empty array is the fallback when type matches none of the branches below.
            JSONArray caseList = new JSONArray();

            JSONObject jBody = new JSONObject();
            jBody.put("accountID", req.phoneNum);
            jBody.put("accountPassWord", req.passWord);

            // Objects.equals accepts a null type, which simply matches no branch.
            if(Objects.equals(req.type, "pickup"))
                conn.setUrl("https://billimage.example/api/v1/customerservice/querypickuphistory");
            else if(Objects.equals(req.type, "delivery"))
                conn.setUrl("https://billimage.example/api/v1/customerservice/querydeliverhistory");
            else if(Objects.equals(req.type, "order")) {
                // Only the order query sends a limit. Pickup and delivery send just the two
                // credentials.
                jBody.put("limit", 20);
                conn.setUrl("https://billimage.example/api/v1/customerservice/queryorderhistory");
            }

            conn.post(jBody.toString(), HttpConnection.MEDIA_TYPE_JSON);

            JSONObject json = new JSONObject(conn.getResponseData());

            // The body is parsed before this check, so a non-JSON reply of any status ends in the
            // catch.
            if(conn.getResponseCode()==200) {

                if(Objects.equals(req.type, "pickup")) {
                    caseList = json.optJSONArray("pickupHistoryList");
                }else if(Objects.equals(req.type, "delivery")) {
                    caseList = json.optJSONArray("deliverHistoryList");
                }else if(Objects.equals(req.type, "order")) {
                    caseList = json.optJSONArray("orderHistoryList");
                }

                ArrayList<CallCaseOrder> historyList = new ArrayList<>();

                for(int i=0; i<caseList.length();i++)
                    historyList.add(new CallCaseOrder(caseList.getJSONObject(i), req.phoneNum, i));

                return historyList;
            }

            return null;

        } catch (Exception e) {
            // Failures are logged under this tag, and the listener receives null.
            Log.e("GetCallCaseOrder", "Failed to load call case history", e);
            return null;
        }
    }

    @Override
    public void onPostExecute(ArrayList<CallCaseOrder> list) {
        super.onPostExecute(list);

        if(listener!=null)
            listener.onTaskCompleted(list);
    }

    public class Request{
        public String phoneNum;
        public String passWord;
        public String extension;
        public String type;

        public Request(String phoneNum, String passWord, String extension, String type) {
            this.phoneNum = phoneNum;
            this.passWord = passWord;
            this.extension = extension;
            this.type = type;
        }
    }
}
