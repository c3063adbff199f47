/*
 * Sends the member's phone, the scanned qrid and the app type string from resources as one JSON
 * body, then parses the reply into a Response. The listener receives it on the main thread. The
 * caller passes one Request, and only params[0] is read.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Redeems a scanned e-bill QR code (qrid) for the member. The listener gets the parsed reply,
 * whose page id names the screen to open next, or null when the call or parsing fails.
 */
public class DoEBillRedeem extends AsyncTask<DoEBillRedeem.Request, Void, DoEBillRedeem.Response> {
    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public DoEBillRedeem(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(Request... params) {
        // Declared outside the try so the catch block can log its URL and response.
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject json = new JSONObject();
            json.put("tel", app.getPhone());
            json.put("qrid", request.qrid);
            // The appTypeNew string resource tells the server which app is calling.
            json.put("appId", app.getString(R.string.appTypeNew));

            connection.setUrl("https://payapi.service.example/ebill/ebqr_redeem.php");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // Any reply that parses as a JSON object becomes a Response, even one lacking status,
            // which then reads as failure. Only a transport or parse error gives null.
            return new Response(new JSONObject(connection.getResponseData()));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    public class Request {
        private String qrid;

        public Request(String qrid) {
            this.qrid = qrid;
        }
    }

    /**
     * Success needs status "OK". Missing text fields read as "".
     */
    public class Response {
        private boolean success;
        private String message;
        private String pageId;

        public Response(JSONObject json) {
            // The constant-first, case-sensitive comparison makes a missing status (read as "")
            // simply false; a status of "ok" is also false.
            success = "OK".equals(json.optString("status"));
            message = json.optString("msg");
            pageId = json.optString("page_id");
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public String getPageId() {
            return pageId;
        }
    }
}
