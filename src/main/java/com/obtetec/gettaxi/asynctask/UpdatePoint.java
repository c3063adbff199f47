/*
 * Posts a work's updated extra points and fixed fare to the dispatch server off the main thread,
 * then reports on the main thread whether the server accepted them. The caller builds a Request
 * with the work id, the address list and the fare. doInBackground turns the list and fare into
 * JSON through DoDispatch's converters and sends the body as one form field named "json".
 * onPostExecute hands the result to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UpdatePoint extends AsyncTask<UpdatePoint.Request,Void,Boolean> {
    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;


    public UpdatePoint(TaxiApp app, OnTaskCompleted<Boolean> listener){
        this.app = app;
        this.listener = listener;
    }
    @Override
    protected Boolean doInBackground(Request... p) {
        // Stays false when the server answers with any status other than "OK".
        boolean status = false;
        HttpConnection request =null;
        try{
            request = new HttpConnection();
            JSONObject body = new JSONObject();

            // Only the first Request is read; any further ones are ignored.
            body.put("work_id",p[0].workId);
            body.put("points", DoDispatch.pointToJson(p[0].point));
            body.put("fixFare",DoDispatch.preFareToJson(p[0].preFare));
            request.setUrl("https://ccwid.dispatch.example/ccapp/cgi/get.do/updWidExtraPointsFixfare");
            HashMap<String,String> params = new HashMap<>(1);
            params.put("json",body.toString());
            request.post(params);
            JSONObject response = new JSONObject(request.getResponseData());
            status = "OK".equals(response.getString("status"));
        }catch (Exception ex){
            CrashUtil.logException(ex);
            // Returns null, not false, when building, sending or parsing fails, so the listener
            // can tell a failed call (null) from a refusal (false).
            return null;
        }
        return status;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        if(listener != null){
            listener.onTaskCompleted(s);
        }

    }

    public static class Request{

        private String workId;
        private ArrayList<Address> point;
        private PreFare preFare;

        public Request(String workId, ArrayList<Address> point, PreFare preFare) {
            this.workId = workId;
            this.point = point;
            this.preFare = preFare;
        }
    }
}
