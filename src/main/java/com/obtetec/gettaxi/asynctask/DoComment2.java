/*
 * Submits a trip rating and comment for a work id and reports whether the server answered "OK".
 * When the caller supplies an email, it is first saved to the member profile and pushed through a
 * separate Update task. A failure there is logged and does not stop the rating, which is posted as
 * a single json form field.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DoComment2 extends AsyncTask<String, Void, Boolean> {
    private TaxiApp app;
    private OnTaskCompleted<Boolean> listener;

    public DoComment2(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpConnection httpConnection = new HttpConnection();
        try {
            // Expects six params, in order: work id, car rating, rating, comment, email and
            // cmplt_type.
            String workId = params[0];
            String rateCar = params[1];
            String rate = params[2];
            String comment = params[3];
            String email = params[4];
            String cmplt_type = params[5];
            // The inner try keeps a failed email update, including one caused by a null email,
            // from aborting the rating.
            try {
                if (email.length() > 0) {
                    updateEmail(email);
                }
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
            JSONObject request = new JSONObject();
            request.put("encode_phone", TaxiApp.getEncodePhone(app.getPhone()));
            request.put("encode_short_phone", TaxiApp.getEncodePhone(app.getShortPhone()));
            request.put("group", app.getGroup());
            request.put("lang", "");
            request.put("os_type", "android");
            request.put("source", app.getString(R.string.appTypeNew));
            request.put("work_id", workId);
            // Both ratings must be integer strings: "5" is sent as 5, and a non-numeric value
            // makes the whole call return false.
            request.put("rate", Integer.valueOf(rate));
            request.put("rate_car", Integer.valueOf(rateCar));
            request.put("comment", comment);
            request.put("email", email);
            request.put("cmplt_type", cmplt_type);
            request.put("cmplt_src", "CC");
            HashMap<String, String> httpParams = new HashMap<>(1);
            httpParams.put("json", request.toString());
            String baseURL = "https://cc.dispatch.example/ccapp/cgi/get.do/comment2";
            httpConnection.setUrl(baseURL);
            httpConnection.post(httpParams);
            JSONObject jsonObject = new JSONObject(httpConnection.getResponseData());
            // getString throws when status is absent, and the catch turns that into false; only an
            // exact "OK" gives true.
            return "OK".equals(jsonObject.getString("status"));
        } catch (Exception e) {
            CrashUtil.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }

    //update_email
    private void updateEmail(String email) {
        // The shared profile changes before any server confirms it, so the new address is visible
        // to the rest of the app at once.
        app.getMemberProfile().setMail(email);
        Update update = new Update(app, app.getMemberProfile(), null);
        // A dedicated single-thread executor runs the Update. shutdown lets the already submitted
        // task finish but accepts no more, and this method does not wait for it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        update.executeOnExecutor(executor);
        executor.shutdown();
    }
}
