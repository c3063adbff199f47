/*
 * Builds a JSON body from the member's encoded phones, OS, app type and the five Request fields.
 * It posts that body as a single "json" form field to url and compares the reply's status with
 * "OK". NewComplaintContent reuses all of this through the package-private constructor, changing
 * only the address.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends a lost-item report or other advice about a past work. The listener gets true only when the
 * server status is "OK", false on any other reply or failure (never null).
 */
public class NewComplaint extends AsyncTask<NewComplaint.Request, Void, Boolean> {

    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;
    /**
     * The default address, replaced only through the three-argument constructor.
     */
    private String url = "https://cc.dispatch.example/ccapp/cgi/get.do/newComplaint";

    public NewComplaint(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        this.app = app;
        this.listener = listener;
    }

    /** For the calls that send the same fields to another address. */
    NewComplaint(TaxiApp app, OnTaskCompleted<Boolean> listener, String url) {
        // The default field value is set first, then overwritten by the passed address.
        this(app, listener);
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // Calling execute with no Request throws, which is caught and ends as false.
            Request request = params[0];
            JSONObject body = new JSONObject();
            body.put("encode_phone", TaxiApp.getEncodePhone(app.getPhone()));
            body.put("encode_short_phone", TaxiApp.getEncodePhone(app.getShortPhone()));
            body.put("os_type", "android");
            body.put("source", app.getString(R.string.appTypeNew));
            // org.json's put removes the key for a null value, so any null Request field is left
            // out of the body.
            body.put("name", request.name);
            body.put("comment", request.comment);
            body.put("work_id", request.workId);
            body.put("type_id", request.typeId);
            body.put("recall_id", request.recallId);
            // The server reads the whole payload from one form field named "json".
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", body.toString());
            connection.setUrl(url);
            connection.post(map);

            JSONObject response = new JSONObject(connection.getResponseData());
            // The comparison is case-sensitive, and a reply without "status" throws and gives
            // false.
            return "OK".equals(response.getString("status"));
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The Boolean is never null here, since every path returns true or false.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Non-static inner class, built as task.new Request(name, comment, workId, typeId, recallId).
     */
    public class Request {
        /**
         * The outer task reads these private fields directly, so Request has no getters.
         */
        private String name;
        private String comment;
        private String workId;
        private String typeId;
        private String recallId;

        public Request(String name, String comment, String workId, String typeId, String recallId) {
            this.name = name;
            this.comment = comment;
            this.workId = workId;
            this.typeId = typeId;
            this.recallId = recallId;
        }
    }
}
