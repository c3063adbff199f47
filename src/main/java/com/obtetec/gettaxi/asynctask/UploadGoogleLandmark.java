/*
 * Uploads one place record, given as a JSON string, to a place-GPS stored-procedure endpoint in
 * the background. doInBackground wraps the data with an info block identifying the app type, the
 * user's phone, the version code and the OS. It names the stored procedure and posts the result as
 * a single form field. Nothing is returned, and errors go to Crashlytics.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpURLConnection_POST;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONStringer;

public class UploadGoogleLandmark extends AsyncTask<String, Void, Void> {
    private TaxiApp mCtx;

    public UploadGoogleLandmark(TaxiApp ctx) { mCtx = ctx; }

    @Override
    protected Void doInBackground(String... params) {
        Log.i("AsyncTask", getClass().getSimpleName() + " start.");
        String data = params[0];
        Map<String, String> postData = new HashMap<>();

        JSONStringer jsonStringer = new JSONStringer();
        JSONObject payLoad = new JSONObject();
        JSONObject info = new JSONObject();
        try {
            info.put("classId",   mCtx.getString(R.string.appTypeNew))
                    .put("memid",   mCtx.getPhone())
                    .put("version", String.valueOf(mCtx.getVersionCode()))
                    .put("OS",      "android");

            // params[0] must be a JSON object string; anything else throws here and the upload is
            // skipped.
            JSONObject dat = new JSONObject(data);
            payLoad.put("info", info).put("data", dat);

            // The outer object holds the procedure name and the nested payload, and the whole
            // thing becomes the "json" form value.
            jsonStringer.object()
                    .key("sp_name").value("placeGps_spInsAppVicinity")
                    .key("json").value(payLoad)
                    .endObject();

            postData.put("json", jsonStringer.toString());

            new HttpURLConnection_POST(mCtx, "https://ap.dispatch.example:40068/placeGpsAPI/api/project/doact", postData).sendHttpURLConnectionPOST();
        } catch (Exception ex) { FirebaseCrashlytics.getInstance().recordException(ex);}
        return null;
    }

}
