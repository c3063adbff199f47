/*
 * Downloads the car pool help picture set for a given app id and passes it to a listener as
 * TutorialGallery items. It follows the same flow as the call-car tutorial task, and only the
 * endpoint differs. One Request supplies the app id, each "data" element becomes a gallery built
 * with its zero-based index, and null signals failure.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.TutorialGallery;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTutorialCarPool extends AsyncTask<GetTutorialCarPool.Request, Void, ArrayList<TutorialGallery>> {

    public class Request {
        private String appId;

        public Request(String appId) {
            this.appId = appId;
        }
    }

    private TaxiApp app;
    private OnTaskCompleted<ArrayList<TutorialGallery>> listener;

    public GetTutorialCarPool(TaxiApp app, OnTaskCompleted<ArrayList<TutorialGallery>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected ArrayList<TutorialGallery> doInBackground(Request... params) {
        // Declared outside the try so the catch block can report what was requested and what came
        // back.
        HttpConnection httpConnection = new HttpConnection();

        try {
            // If execute is given no Request, the exception is raised inside the try, so it is
            // logged and the result is null.
            Request request = params[0];

            Uri.Builder builder = Uri.parse("https://ad.adsite.example/picad/querycarpoolhelppicall").buildUpon();
            builder.appendQueryParameter("appId", request.appId);
            httpConnection.setUrl(builder.toString());
            httpConnection.send();

            JSONObject json = new JSONObject(httpConnection.getResponseData());
            JSONArray array = json.getJSONArray("data");

            ArrayList<TutorialGallery> galleries = new ArrayList<>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Any element that fails to convert abandons the partial list, and the
                    // listener receives null instead.
                    galleries.add(new TutorialGallery(array.getJSONObject(i), i));
                }
            }

            return galleries;

        } catch (Exception e) {
            // The logged URL and response show which app id was queried and what the server
            // returned.
            CrashUtil.logException(e, "url", httpConnection.getUrl(), "response", httpConnection.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<TutorialGallery> galleries) {
        super.onPostExecute(galleries);
        if (listener != null) {
            listener.onTaskCompleted(galleries);
        }
    }
}
