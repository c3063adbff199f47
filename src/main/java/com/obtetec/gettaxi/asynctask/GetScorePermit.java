/*
 * Posts the trip rating, with the phone, app type, OS, app version code, work id and driver mid,
 * as a JSON body. For a 200 reply it wraps the parsed body in RatingScoreInfo on the worker
 * thread. onPostExecute hands the result, or null, to the listener on the main thread.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.RatingScoreInfo;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

/**
 * After a trip is rated, asks whether to invite the member to review the app or fill in a survey
 * (rating, work id, driver mid). The listener gets the invitation details, or null on a non-200
 * reply or any failure.
 */
public class GetScorePermit extends AsyncTask<GetScorePermit.Request, Void, RatingScoreInfo> {
    private TaxiApp app;
    private OnTaskCompleted<RatingScoreInfo> listener;

    public GetScorePermit(TaxiApp app, OnTaskCompleted<RatingScoreInfo> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected RatingScoreInfo doInBackground(Request... params) {
        HttpConnection httpConnection = new HttpConnection();
        try {
            Request request = params[0];
            JSONObject json = new JSONObject();
            json.put("Phone", app.getPhone());
            json.put("APPType", app.getString(R.string.appTypeNew));
            json.put("OSType", "android");
            json.put("Version", app.getVersionCode());
            json.put("WorkId", request.workId);
            json.put("Mid", request.mid);
            // Rating is put as a JSON number, while WorkId and Mid are strings; a null id drops
            // its key.
            json.put("Rating", request.rating);

            httpConnection.setUrl("https://customerapi.taxi.example/api/v1.0/getscorepermit");
            httpConnection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // The body is parsed only for a 200 reply. Other codes give null without logging,
            // while a 200 body that isn't JSON throws and is logged.
            if (httpConnection.getResponseCode() == 200) {
                return new RatingScoreInfo(new JSONObject(httpConnection.getResponseData()));
            }
        } catch (Exception e) {
            CrashUtil.logException(e, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
        }
        return null;
    }

    @Override
    protected void onPostExecute(RatingScoreInfo result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    /**
     * Inner class, built as task.new Request(rating, workId, mid). The rating is sent unchecked,
     * so its range is up to the caller.
     */
    public class Request {
        private int rating;
        private String workId;
        private String mid;

        public Request(int rating, String workId, String mid) {
            this.rating = rating;
            this.workId = workId;
            this.mid = mid;
        }
    }
}
