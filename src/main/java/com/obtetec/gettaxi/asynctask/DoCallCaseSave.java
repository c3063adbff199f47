/*
 * Sends one case form to the case-save endpoint off the main thread and reports a single status
 * string back on the main thread. A caller builds a Request and passes it to execute.
 * doInBackground copies each Request field into a form map under a key of the same name and posts
 * it. The reply is read as JSON: with HTTP 200 the result is "OK" or the server's desc text, and
 * any other code or any exception gives null. onPostExecute hands that value to the listener given
 * at construction.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 案件儲存
 */
public class DoCallCaseSave extends AsyncTask<DoCallCaseSave.Request, Void, String> {

    /**
     * May be null, in which case the result is dropped once the task finishes.
     */
    private OnTaskCompleted<String> listener;

    public DoCallCaseSave(OnTaskCompleted<String> listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Request... requests) {
        // A new connection per run, so separate executions share no response state.
        HttpConnection httpConnection = new HttpConnection();
        // Only the first Request is used. An empty array throws here, before the try, so the task
        // ends with an exception rather than a null result.
        Request request = requests[0];
        try {
            // Each key is written out literally and matches its field name, so a field added to
            // Request is not sent until a put is added here as well. The initial capacity only
            // sizes the map, which grows as the puts arrive.
            HashMap<String, String> data = new HashMap<>(4);
            data.put("pickupCompany", request.pickupCompany);
            data.put("pickupContact", request.pickupContact);
            data.put("pickupTel", request.pickupTel);
            data.put("pickupExtension", request.pickupExtension);
            data.put("pickupPhoneNum", request.pickupPhoneNum);
            data.put("pickupAddress", request.pickupAddress);
            data.put("sendCompany", request.sendCompany);
            data.put("sendContact", request.sendContact);
            data.put("sendTel", request.sendTel);
            data.put("sendExtension", request.sendExtension);
            data.put("sendPhoneNum", request.sendPhoneNum);
            data.put("sendAddress", request.sendAddress);
            data.put("caseCategory", request.caseCategory);
            data.put("caseCategoryShow", request.caseCategoryShow);
            data.put("caseNum", request.caseNum);
            data.put("notes", request.notes);
            data.put("accountPhoneNum", request.accountPhoneNum);
            data.put("accountPassWord", request.accountPassWord);
            data.put("accountExtension", request.accountExtension);
            data.put("thesameExtension", request.thesameExtension);
            data.put("thesameCompanyName", request.thesameCompanyName);
            data.put("thesameContact", request.thesameContact);
            data.put("thesamePhone", request.thesamePhone);
            data.put("thesameCellPhone", request.thesameCellPhone);
            data.put("thesameDepartCustomAddress", request.thesameDepartCustomAddress);
            data.put("thesameSpotZone", request.thesameSpotZone);
            data.put("thesameDepartmentName", request.thesameDepartmentName);
            data.put("pickspotarea", request.pickspotarea);
            data.put("sendspotarea", request.sendspotarea);
            // Coordinates go out as the caller's strings, with no numeric parsing or range check
            // here.
            data.put("pickupCoordinateLong", request.pickupCoordinateLong);
            data.put("pickupCoordinateLat", request.pickupCoordinateLat);
            data.put("deliverCoordinateLong", request.deliverCoordinateLong);
            data.put("deliverCoordinateLat", request.deliverCoordinateLat);
            data.put("reservationDate", request.reservationDate);
            data.put("reservationTime", request.reservationTime);
            data.put("paymenttype", request.paymenttype);
            data.put("paymenttypeShow", request.paymenttypeShow);
            data.put("suspenseAccount", request.suspenseAccount);
            httpConnection.setUrl("https://billimage.callcase.example:8090/signbill/callcasesave");
            httpConnection.post(data);
            // The body is parsed before the status code is checked, so a body that is not JSON
            // reaches the catch and yields null whatever the code was.
            JSONObject json = new JSONObject(httpConnection.getResponseData());
            if (httpConnection.getResponseCode() == 200) {
                // optString returns "" for a missing key instead of throwing, so a 200 reply
                // without status falls through to desc.
                String status = json.optString("status");
                // Only an exact "OK" counts as success. For {"status":"FAIL","desc":"busy"} the
                // result is "busy". If desc is also missing the result is "", which the caller
                // must not read as success.
                if (!status.equals("OK")) {
                    status = json.optString("desc");
                }
                return status;

            } else {
                // A non-200 reply is reported as null with no detail, the same as a failure caught
                // below.
                return null;
            }
        } catch (Exception e) {

            // Network and JSON errors alike end as null and nothing is logged, so the listener
            // cannot tell them apart.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground, so the listener may touch views.
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }




    /**
     * Holds every form value. The fields are private with no getters and are read only by the
     * enclosing task when it builds the post map. Being a non-static inner class, each instance is
     * created through, and keeps a reference to, a DoCallCaseSave instance.
     */
    public class Request {
        private String pickupCompany;
        private String pickupContact;
        private String pickupTel;
        private String pickupExtension;
        private String pickupPhoneNum;
        private String pickupAddress;
        private String sendCompany;
        private String sendContact;
        private String sendTel;
        private String sendExtension;
        private String sendPhoneNum;
        private String sendAddress;
        private String caseCategory;
        private String caseCategoryShow;
        private String caseNum;
        private String notes;
        private String accountPhoneNum;
        private String accountPassWord;
        private String accountExtension;
        private String thesameExtension;
        private String thesameCompanyName;
        private String thesameContact;
        private String thesamePhone;
        private String thesameCellPhone;
        private String thesameDepartCustomAddress;
        private String thesameSpotZone;
        private String thesameDepartmentName;
        private String pickspotarea;
        private String sendspotarea;
        private String pickupCoordinateLong;
        private String pickupCoordinateLat;
        private String deliverCoordinateLong;
        private String deliverCoordinateLat;
        private String reservationDate;
        private String reservationTime;
        private String paymenttype;
        private String paymenttypeShow;
        private String suspenseAccount;

        //constructor
        /** The form without spot areas and coordinates, which are sent empty. */
        public Request(String pickupCompany, String pickupContact, String pickupTel, String pickupExtension, String pickupPhoneNum, String pickupAddress, String sendCompany,
                       String sendContact, String sendTel, String sendExtension, String sendPhoneNum, String sendAddress, String caseCategory,
                       String caseCategoryShow, String caseNum, String notes, String accountPhoneNum, String accountPassWord, String accountExtension,
                       String thesameExtension, String thesameCompanyName, String thesameContact, String thesamePhone, String thesameCellPhone,
                       String thesameDepartCustomAddress, String thesameSpotZone, String thesameDepartmentName, String reservationDate,
                       String reservationTime, String paymenttype, String paymenttypeShow, String suspenseAccount) {
            // Every parameter is a String, so position alone decides where each value lands. The
            // six empty strings fill pickspotarea, sendspotarea and the four coordinate slots
            // between thesameDepartmentName and reservationDate, and a shifted argument would
            // still compile.
            this(pickupCompany, pickupContact, pickupTel, pickupExtension, pickupPhoneNum, pickupAddress, sendCompany, sendContact, sendTel,
                    sendExtension, sendPhoneNum, sendAddress, caseCategory, caseCategoryShow, caseNum, notes, accountPhoneNum, accountPassWord,
                    accountExtension, thesameExtension, thesameCompanyName, thesameContact, thesamePhone, thesameCellPhone,
                    thesameDepartCustomAddress, thesameSpotZone, thesameDepartmentName, "", "", "", "", "", "", reservationDate,
                    reservationTime, paymenttype, paymenttypeShow, suspenseAccount);
        }

        /**
         * Stores each argument as given, with no trimming or null checks, so a null reaches the
         * post map unchanged.
         */
        public Request(String pickupCompany, String pickupContact, String pickupTel, String pickupExtension, String pickupPhoneNum, String pickupAddress, String sendCompany,
                       String sendContact, String sendTel, String sendExtension, String sendPhoneNum, String sendAddress, String caseCategory,
                       String caseCategoryShow, String caseNum, String notes, String accountPhoneNum, String accountPassWord, String accountExtension,
                       String thesameExtension, String thesameCompanyName, String thesameContact, String thesamePhone, String thesameCellPhone,
                       String thesameDepartCustomAddress, String thesameSpotZone, String thesameDepartmentName, String pickspotarea, String sendspotarea,
                       String pickupCoordinateLong, String pickupCoordinateLat, String deliverCoordinateLong, String deliverCoordinateLat, String reservationDate,
                       String reservationTime, String paymenttype, String paymenttypeShow, String suspenseAccount) {
            this.pickupCompany = pickupCompany;
            this.pickupContact = pickupContact;
            this.pickupTel = pickupTel;
            this.pickupExtension = pickupExtension;
            this.pickupPhoneNum = pickupPhoneNum;
            this.pickupAddress = pickupAddress;
            this.sendCompany = sendCompany;
            this.sendContact = sendContact;
            this.sendTel = sendTel;
            this.sendExtension = sendExtension;
            this.sendPhoneNum = sendPhoneNum;
            this.sendAddress = sendAddress;
            this.caseCategory = caseCategory;
            this.caseCategoryShow = caseCategoryShow;
            this.caseNum = caseNum;
            this.notes = notes;
            this.accountPhoneNum = accountPhoneNum;
            this.accountPassWord = accountPassWord;
            this.accountExtension = accountExtension;
            this.thesameExtension = thesameExtension;
            this.thesameCompanyName = thesameCompanyName;
            this.thesameContact = thesameContact;
            this.thesamePhone = thesamePhone;
            this.thesameCellPhone = thesameCellPhone;
            this.thesameDepartCustomAddress = thesameDepartCustomAddress;
            this.thesameSpotZone = thesameSpotZone;
            this.thesameDepartmentName = thesameDepartmentName;
            // Spot areas and coordinates are the only values the shorter constructor fills with
            // empty strings.
            this.pickspotarea = pickspotarea;
            this.sendspotarea = sendspotarea;
            this.pickupCoordinateLong = pickupCoordinateLong;
            this.pickupCoordinateLat = pickupCoordinateLat;
            this.deliverCoordinateLong = deliverCoordinateLong;
            this.deliverCoordinateLat = deliverCoordinateLat;
            this.reservationDate = reservationDate;
            this.reservationTime = reservationTime;
            this.paymenttype = paymenttype;
            this.paymenttypeShow = paymenttypeShow;
            this.suspenseAccount = suspenseAccount;
        }
    }
}
