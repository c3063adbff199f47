/*
 * Runs the cancel request in doInBackground, then on the main thread reports through whichever
 * listener the chosen constructor set. The Boolean listener gets the outcome, and the Response
 * listener gets the status text, which serverStatus carries between the two phases. The request
 * carries the work id plus the user's last known position and the current time. A successful
 * cancel clears local storage and the app's work list before anything is reported.
 */
package com.obtetec.gettaxi.asynctask;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Cancels a work by id. On a server "OK" it also deletes the work from WorkDb and from the
 * in-memory work list. Any other outcome returns false. Built with an activity, it hands a Response
 * with the server's status instead, and only while that activity is not finishing.
 */
public class WorkIdCancel extends AsyncTask<String,Void,Boolean> {

    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;
    private Activity activity;
    private OnTaskCompleted<Response> responseListener;
    /**
     * The server's status text; stays "" when no reply was read.
     */
    private String serverStatus = "";


    public WorkIdCancel(TaxiApp app, OnTaskCompleted<Boolean> listener){
        this.app = app;
        this.listener = listener;
    }

    public WorkIdCancel(TaxiApp app, Activity activity, OnTaskCompleted<Response> listener){
        this.app = app;
        this.activity = activity;
        this.responseListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        String workId = params[0];
        boolean status = false;
        try {
            JSONObject body = new JSONObject();
            // Coordinates use six decimals with a dot separator whatever the device locale, so a
            // longitude of 121.5 becomes "121.500000".
            DecimalFormat format = new DecimalFormat("#0.000000", DecimalFormatSymbols.getInstance(Locale.US));
            Location loc = UiHelper.getLocation(app);
            body.put("work_id", workId);
            // Without a known location, both coordinates are sent as empty strings rather than
            // left out.
            body.put("user_x", loc != null ? format.format(loc.getLongitude()) : "");
            body.put("user_y", loc != null ? format.format(loc.getLatitude()) : "");
            // Timestamp of the request, formatted as year-month-day hours:minutes:seconds in the
            // device's default time zone.
            body.put("user_gps_dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())));
            HashMap<String, String> params2 = new HashMap<>(1);
            params2.put("json", body.toString());
            connection.setUrl("https://cc.dispatch.example/ccapp/cgi/get.do/widCancel");
            connection.post(params2);
            JSONObject response = new JSONObject(connection.getResponseData());
            // A missing "status" key throws here, leaving serverStatus "" and the result false.
            serverStatus = response.getString("status");
            status = "OK".equals(serverStatus);
            if(status){
                // Local deletion runs on the background thread and only after the server confirms,
                // so a failed cancel keeps the work locally; an exception during deletion still
                // returns true, because status is already set.
                WorkDb database = new WorkDb(app);
                database.open();
                database.deleteByWorkId(workId);
                database.close();

                app.getWorkList().remove(workId);
            }
        }catch (Exception ex){
            CrashUtil.logException(ex);
        }

        return status;
    }


    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if(listener != null){
            try {
                listener.onTaskCompleted(aBoolean);
            } catch (Exception ex){
                CrashUtil.logException(ex);
                if (aBoolean) listener.onTaskCompleted(true); //作業成功時，即使回呼例外仍視為成功
            }
        }
        // Skips the Response callback once the activity is finishing, so a closing screen is not
        // updated.
        if(responseListener != null && (activity == null || !activity.isFinishing())){
            responseListener.onTaskCompleted(new Response(serverStatus));
        }
    }

    public class Response {
        private String status;

        public Response(String status) {
            this.status = status;
        }

        /**
         * "OK" when the work was cancelled.
         */
        public String getStatus() {
            return status;
        }
    }
}
