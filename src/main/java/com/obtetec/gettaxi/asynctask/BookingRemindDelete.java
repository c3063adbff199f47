/*
 * The request is a DELETE whose JSON body holds only the reminder's Sn, and the outcome depends
 * solely on the HTTP status. An exception while building or sending is logged with the URL and the
 * response and also yields false.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * Deletes a saved booking reminder by its Sn. The listener gets true on a 200 reply, false
 * otherwise (never null).
 */
public class BookingRemindDelete extends AsyncTask<BookingRemindDelete.Request, Void, Boolean> {
    private OnTaskCompleted<Boolean> listener;

    public BookingRemindDelete(OnTaskCompleted<Boolean> listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            Request req = params[0];
            JSONObject objRequest = new JSONObject();
            objRequest.put("Sn", req.sn);

            connection.setUrl("https://booking-api.cab-company.example/api/v8.0/notyetstarted");
            connection.delete(objRequest.toString(), HttpConnection.MEDIA_TYPE_JSON);
            // Only an exact 200 counts as success, so a 204 reply, for example, reports false.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // With no listener, the result is dropped.
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    public class Request {
        private int sn;

        public Request(int sn) {
            this.sn = sn;
        }
    }
}
