/*
 * Looks up bill image records by bill number. doInBackground posts a map holding only billNo to
 * the sign-bill service. On status 200, each element of billImageList becomes a CallCaseBill. The
 * list, or null, goes to the listener on the UI thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.callcase.data.CallCaseBill;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCallCaseSearchBill extends AsyncTask<GetCallCaseSearchBill.Request, Void, ArrayList<CallCaseBill>> {
    public OnTaskCompleted<ArrayList<CallCaseBill>> listener;

    public GetCallCaseSearchBill(OnTaskCompleted<ArrayList<CallCaseBill>> listener){
        this.listener = listener;
    }

    @Override
    public ArrayList<CallCaseBill> doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();

        // params[0] is read outside the try, so the task must be executed with at least one
        // Request.
        Request req = params[0];

        try {
            // 原電子簽單查詢
            HashMap<String, String> map = new HashMap<>(4);
            map.put("billNo", req.billNo);
            conn.setUrl("http://signbill.example:8090/querysignbillbybillno");
            // Unlike the JSON posts in the other call-case tasks, this one passes a map to
            // HttpConnection.post.
            conn.post(map);

            JSONObject json = new JSONObject(conn.getResponseData());

            if(conn.getResponseCode()==200) {
                JSONArray billList = json.optJSONArray("billImageList");
                ArrayList<CallCaseBill> searchBillList = new ArrayList<>();
                // optJSONArray returns null when billImageList is absent. The loop then throws,
                // the catch logs it, and the result is null.
                for(int i=0; i<billList.length();i++)
                    searchBillList.add(new CallCaseBill(billList.getJSONObject(i)));
                return searchBillList;
            }
            return null;

        } catch (Exception e) {
            // Logs the URL and raw response with the exception. The listener receives null.
            CrashUtil.logException(e, "url", conn.getUrl(), "response", conn.getResponseData());
            return null;
        }
    }

    @Override
    public void onPostExecute(ArrayList<CallCaseBill> bill) {
        super.onPostExecute(bill);

        if(listener!=null)
            listener.onTaskCompleted(bill);
    }

    public class Request{
        public String billNo;

        public Request(String billNo) {
            super();
            this.billNo = billNo;
        }
    }
}
