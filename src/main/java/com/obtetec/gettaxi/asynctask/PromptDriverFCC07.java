/*
 * Sends one payment request to the payment gateway and gives the parsed outcome to the listener on
 * the UI thread. The caller builds a Request through an instance of this task, since Request is an
 * inner class, and passes it to execute. doInBackground merges the Request fields with the member
 * phone and app type into one JSON object and sends it as the "json" query parameter. It returns a
 * two-element array for an "OK" status, a one-element message array otherwise, and null when any
 * step throws.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.HashMap;

import org.json.JSONObject;

public class PromptDriverFCC07 extends AsyncTask<PromptDriverFCC07.Request, Void, String[]> {
    private TaxiApp app;
    /**
     * May be null, in which case the result is computed but reported to no one.
     */
    private OnTaskCompleted<String[]> listener;

    public PromptDriverFCC07(TaxiApp app, OnTaskCompleted<String[]> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(Request... params) {
        HttpConnection conn = new HttpConnection();
        try {
            JSONObject json = new JSONObject();
            // Only the first Request is used, so calling execute with none throws, and the catch
            // turns that into a null result.
            Request request = params[0];
            json.put("target", "pay_hgw");
            json.put("token", "FCC07");
            // Android's JSONObject.put removes the key when the value is null, so a null Request
            // field leaves its key out of the payload instead of sending an empty value.
            json.put("evtid", "0");
            json.put("qrid", request.qrid);
            json.put("encode", request.encode);
            json.put("nodiscount", request.noDiscount);
            json.put("pay_method", request.pay_method);
            json.put("driver_text", request.driver_text);
            json.put("memid", app.getPhone());
            json.put("ppe_nego_fee", request.nego_fee);
            json.put("bonus", request.bonus);
            json.put("ppe_nego", request.ppe_nego);
            json.put("akey", request.akey);
            json.put("getfare", request.isGetFare);
            json.put("source", app.getString(R.string.appTypeNew));
            json.put("os_type", "android");
            json.put("ppe_id", request.ppeI);
            json.put("ppe_prepaid_bill_type", request.billType);
            json.put("orderdesc", request.orderDesc);
            json.put("sysid", request.sysid);
            json.put("syswid", request.syswid);
            json.put("mkt_tag", request.mktTag);
            json.put("points", request.points);
            json.put("amount", request.amount);
            json.put("expire_date", request.expireDate);
            json.put("mkt_action_id", request.mktActionId);
            json.put("pid", request.pid);
            json.put("task_id", request.taskId);
            json.put("ppe_comid", request.signingCompanyId);
            json.put("ticket_id", request.ticketId);
            json.put("wid", request.wid);

            // ppe_prepaid_comid is sent only when companyId is non-empty, so an empty string omits
            // the key. companyId must not be null, because a null here throws and the catch turns
            // that into a null result.
            if (request.companyId.length() > 0) {
                json.put("ppe_prepaid_comid", request.companyId);
            }

            // The dynamic entries are written after every fixed key, so a dynamic key with the
            // same name replaces the fixed value. For example, {"pay_method":"X"} here overrides
            // request.pay_method.
            HashMap<String, String> dynamicParam = request.dynamicMap;
            if (dynamicParam != null) {
                for (String key : dynamicParam.keySet()) {
                    json.put(key, dynamicParam.get(key));
                }
            }

            Uri.Builder ub = Uri.parse("https://paygw.cabapp.example/redir/get.do/tohgw").buildUpon();
            // The builder percent-encodes the whole JSON text into one query value, so quotes and
            // braces in any field survive the trip.
            ub.appendQueryParameter("json", json.toString());
            conn.setUrl(ub.toString());
            conn.send();
            json = new JSONObject(conn.getResponseData());
            // getString throws when a key is missing. A response without "status", or an "OK" one
            // lacking "akey" or "rt_mid", therefore ends in a null result rather than a partial
            // array.
            if ("OK".equals(json.getString("status"))) {
                // Listeners tell the cases apart by length: 2 means success with {akey, rt_mid}, 1
                // means a failure message, and null means the request or the parsing failed.
                return new String[]{json.getString("akey"), json.getString("rt_mid")};
            } else {
                // Uses the server's "desc" text when present. Otherwise it uses the localized
                // no_resp string, so a failure response always yields a displayable message.
                return new String[]{json.optString("desc", app.getString(R.string.no_resp))};
            }
            
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Because the class is not static, instances are created as task.new Request(...) from an
     * existing PromptDriverFCC07. All fields are fixed at construction.
     */
    public class Request {
        private String qrid;
        private String encode;
        private String noDiscount;
        private String pay_method;
        private String driver_text;
        private String nego_fee;
        private String bonus;
        private String ppe_nego;
        private String akey;
        private String isGetFare;
        private String ppeI;
        private String billType;
        private String companyId;
        private HashMap<String, String> dynamicMap;
        private String orderDesc;
        private String sysid;
        private String syswid;

        private String mktTag;
        private String points;
        private String amount;
        private String expireDate;
        private String mktActionId;
        private String pid;
        private String taskId;
        private String signingCompanyId;
        private String ticketId;
        private String wid;

        /**
         * The older form: the signing task, signing company, discount ticket and work id go empty.
         */
        public Request(String qrid, String encode, String noDiscount, String pay_method, String driver_text,
                       String nego_fee, String bonus,String ppe_nego, String akey, String isGetFare,
                       String ppeI, String companyId, HashMap<String, String> dynamicMap, String billType,String orderDesc,String sysid,String syswid,
                       String mktTag,String points,String amount,String expireDate,String mktActionId,String pid) {
            // Passes empty strings rather than nulls, so task_id, ppe_comid, ticket_id and wid are
            // still sent as empty values instead of being dropped by JSONObject.put.
            this(qrid, encode, noDiscount, pay_method, driver_text, nego_fee, bonus, ppe_nego, akey, isGetFare, ppeI, companyId,
                    dynamicMap, billType, orderDesc, sysid, syswid, mktTag, points, amount, expireDate, mktActionId, pid, "", "", "", "");
        }

        public Request(String qrid, String encode, String noDiscount, String pay_method, String driver_text,
                       String nego_fee, String bonus,String ppe_nego, String akey, String isGetFare,
                       String ppeI, String companyId, HashMap<String, String> dynamicMap, String billType,String orderDesc,String sysid,String syswid,
                       String mktTag,String points,String amount,String expireDate,String mktActionId,String pid,
                       String taskId, String signingCompanyId, String ticketId, String wid) {
            this.qrid = qrid;
            this.encode = encode;
            this.noDiscount = noDiscount;
            this.pay_method = pay_method;
            this.driver_text = driver_text;
            this.nego_fee = nego_fee;
            this.bonus = bonus;
            this.ppe_nego = ppe_nego;
            this.akey = akey;
            this.isGetFare = isGetFare;
            this.ppeI = ppeI;
            this.companyId = companyId;
            this.dynamicMap = dynamicMap;
            this.billType = billType;
            this.orderDesc=orderDesc;
            this.sysid=sysid;
            this.syswid=syswid;

            this.mktTag=mktTag;
            this.points=points;
            this.amount=amount;
            this.expireDate=expireDate;
            this.mktActionId=mktActionId;
            this.pid=pid;
            this.taskId = taskId;
            this.signingCompanyId = signingCompanyId;
            this.ticketId = ticketId;
            this.wid = wid;
        }
    }
}
