/*
 * Reads a page of a company's prepaid statement. doInBackground posts a nested JSON body naming
 * the company, the member's phone as operator and the last serial number seen, then turns the
 * Statements array into PointRecord objects. The outcome reaches the listener as a Response: a
 * success with a list, a failure with the server's err_msg, or null. Null is returned for a
 * non-200 code, a non-Ok reply without a message, or an exception.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PointRecord;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPrePayRecordP2 extends AsyncTask<GetPrePayRecordP2.Request, Void, GetPrePayRecordP2.Response> {

    public TaxiApp app;
    public OnTaskCompleted<GetPrePayRecordP2.Response> listener;

    public GetPrePayRecordP2(TaxiApp app, OnTaskCompleted<GetPrePayRecordP2.Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public GetPrePayRecordP2.Response doInBackground(Request... requests) {

        HttpConnection net = new HttpConnection();

        try{

            Request param = requests[0];

            JSONObject requestJson = new JSONObject();
            requestJson.put("User", param.companyId);
            requestJson.put("UserType", "ppe-comid");

            // The operator block is nested as Other.Operator, beside Individual, which holds the
            // company id and the fixed user type.
            JSONObject jObject = new JSONObject();
            jObject.put("Phone", app.getPhone());
            jObject.put("OperatorCode", "叫車客戶");

            JSONObject jo = new JSONObject();
            jo.put("Operator", jObject);

            JSONObject requestJson2 = new JSONObject();
            requestJson2.put("Individual", requestJson);
            requestJson2.put("Other", jo);
            requestJson2.put("StatementType","all");
            // querySn from the Request is sent as LastSn, and StatementType is always "all".
            requestJson2.put("LastSn", param.querySn);

            net.setUrl("https://e-wallet.fleetco.example/api/v1.1/b2b-amount/slip-statement");
            net.post(requestJson2.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // Any non-200 code skips parsing and returns null.
            if(net.getResponseCode() == 200) {
                JSONObject responseJson = new JSONObject(net.getResponseData());

                JSONArray jsonObjects = responseJson.optJSONArray("Statements");

                // Status must be exactly "Ok". The list keeps the server's order and is empty for
                // an empty Statements array.
                if (responseJson.optString("Status").equals("Ok")) {

                    ArrayList<PointRecord> list = new ArrayList<>();

                    for(int i=0; i < jsonObjects.length(); i++){
                        list.add(new PointRecord(jsonObjects.optJSONObject(i)));
                    }

                    // On success, both sn and errorMsg are empty strings.
                    return new GetPrePayRecordP2.Response(true, "",  list, "");
                }else {
                    // A non-Ok reply with an empty or absent err_msg falls through to null, so
                    // callers must handle null as well as a failed Response.
                    if (responseJson.optString("err_msg") != null && responseJson.optString("err_msg").length() > 0) {
                        return new GetPrePayRecordP2.Response(false, "", null, responseJson.optString("err_msg"));
                    }
                }
            }
        }catch (Exception ex){
            CrashUtil.logException(ex,"url", net.getUrl(), "response", net.getResponseData());
        }
        return null;
    }

    @Override
    public void onPostExecute(GetPrePayRecordP2.Response result) {
        super.onPostExecute(result);
        if(listener!=null){
            listener.onTaskCompleted(result);
        }
    }

    /**
     * This is an inner, non-static class. A success carries a list, while a failure carries a null
     * list and the server message, which is read through getMsg.
     */
    public class Response{
        public boolean success;
        public String sn;
        public ArrayList<PointRecord> list;
        public String errorMsg;

        public Response(boolean success, String sn, ArrayList<PointRecord> list, String errorMsg) {
            this.success = success;
            this.sn = sn;
            this.list = list;
            this.errorMsg = errorMsg;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getSn() {
            return sn;
        }

        public ArrayList<PointRecord> getList() {
            return list;
        }

        public String getMsg() {
            return errorMsg;
        }
    }

    /**
     * Of these fields, only companyId and querySn are placed in the request.
     */
    public class Request{
        public String companyId;
        public String querySn;
        public String isNotActive;

        public Request(String companyId, String querySn , String isNotActive) {
            this.companyId = companyId;
            this.querySn = querySn;
            this.isNotActive = isNotActive;
        }
    }
}
