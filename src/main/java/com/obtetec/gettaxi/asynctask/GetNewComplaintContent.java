/*
 * Form-posts the trip identifiers, together with the encoded phone, OS type and app source, as a
 * single "json" field. It then parses the "contents" array of the reply into RatingRecord objects
 * on the worker thread. The JSON travels as a form field through post(map), not as a JSON body.
 * onPostExecute passes the list, or null on failure, to the listener on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.RatingRecord;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the rating and complaint records of one trip (work id, type id and recall id). The
 * listener gets the list (possibly empty), or null when the call or parsing fails.
 */
public class GetNewComplaintContent extends AsyncTask<GetNewComplaintContent.Request, Void, ArrayList<RatingRecord>> {
    private TaxiApp app;
    private OnTaskCompleted<ArrayList<RatingRecord>> listener;

    public GetNewComplaintContent(TaxiApp app, OnTaskCompleted<ArrayList<RatingRecord>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<RatingRecord> doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject body = new JSONObject();
            // The phone goes through TaxiApp.getEncodePhone rather than being sent as
            // app.getPhone() returns it.
            body.put("encode_phone", TaxiApp.getEncodePhone(app.getPhone()));
            body.put("os_type", "android");
            body.put("source", app.getString(R.string.appTypeNew));
            // Trip ids are put as given; a null id makes put drop that key from the body.
            body.put("work_id", request.workId);
            body.put("type_id", request.typeId);
            body.put("recall_id", request.recallId);
            // Capacity 1, because the map holds only the "json" entry.
            HashMap<String, String> map = new HashMap<>(1);
            map.put("json", body.toString());
            connection.setUrl("https://cc.dispatch.example/ccapp/cgi/get.do/getNewComplaintContent");
            connection.post(map);

            // The HTTP status is not checked. A reply without a "contents" array throws and yields
            // null.
            JSONArray array = new JSONObject(connection.getResponseData()).getJSONArray("contents");
            ArrayList<RatingRecord> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(new RatingRecord(array.getJSONObject(i)));
            }
            return list;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<RatingRecord> result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Takes the same values as a new complaint; only the trip ids select the records, so name
     * and content are not sent.
     */
    public class Request {
        /**
         * Only these three of the five constructor arguments are kept.
         */
        private String workId;
        private String typeId;
        private String recallId;

        public Request(String name, String content, String workId, String typeId, String recallId) {
            this.workId = workId;
            this.typeId = typeId;
            this.recallId = recallId;
        }
    }
}
