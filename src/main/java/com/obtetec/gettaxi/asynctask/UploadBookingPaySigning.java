/*
 * Sends a booking's sign-bill data as a JSON body to the booking API in the background, with no
 * result and no callback. Failures are only logged, along with the URL and whatever response was
 * read.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class UploadBookingPaySigning extends AsyncTask<UploadBookingPaySigning.Request, Void, Void> {


    @Override
    protected Void doInBackground(Request... lp) {

        HttpConnection httpPost = new HttpConnection();

        try {

            // Only the first Request is used, and the server's reply is not examined, so a
            // rejected upload goes unnoticed.
            Request p = lp[0];
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Type",p.type);
            jsonObj.put("OrderId", p.orderId);
            jsonObj.put("Signbill", p.signBill);


            httpPost.setUrl("https://booking-api.dispatch.example/api/v6.0/bookingsignbill");
            httpPost.post(jsonObj.toString(),HttpConnection.MEDIA_TYPE_JSON);


        } catch (Exception e) {

            CrashUtil.logException(e,"url",httpPost.getUrl(),"response",httpPost.getResponseData());

            return null;
        }
        return  null;
    }

    /**
     * Request is an inner, non-static class, so it can only be created through an
     * UploadBookingPaySigning instance.
     */
    public class Request{

        private String type;
        private int orderId;
        private String signBill;

        public Request(String type,int orderId ,String signBill) {
            this.type = type;
            this.orderId = orderId;
            this.signBill = signBill;
        }
    }
}
