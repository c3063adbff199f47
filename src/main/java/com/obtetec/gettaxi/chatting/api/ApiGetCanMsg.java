/*
 * Runs one GET on a background thread, with the app type as a query parameter, and passes the
 * reply text to the listener on the UI thread. Any failure (network, bad reply) is logged through
 * CrashUtil and delivered as null, so the listener must handle null. The params passed in are
 * never read.
 */
package com.obtetec.gettaxi.chatting.api;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the passenger's canned chat messages (reply {"dataList": [{"cannedId", "cannedName"}]})
 * and hands the reply text, or null on failure, to the listener.
 */
public class ApiGetCanMsg extends AsyncTask<String, Void, String> {

    OnTaskCompleted<String> listener;

    public ApiGetCanMsg(OnTaskCompleted listener) throws JSONException {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpConnection connection = new HttpConnection();

        try {
            Uri.Builder builder = Uri.parse(TaxiApp.URL_CHAT_CAN_MSG).buildUpon();
            builder.appendQueryParameter("AppType", TaxiApp.getAppContext().getString(R.string.appType));
            connection.setUrl(builder.toString());
            connection.send();

            // Parsing and then re-serializing checks that the reply is a JSON object; any other
            // reply throws, is logged and yields null.
            return new JSONObject(connection.getResponseData()).toString();

        } catch (Exception exception) {
            CrashUtil.logException(exception);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        listener.onTaskCompleted(response);
    }

    /**
     * Starts without parameters. An AsyncTask runs only once, so a second call on the same
     * instance throws.
     */
    public void executeTask() {
        this.execute();
    }

    public static void exceptionHandler(Throwable exception) {
        FirebaseCrashlytics.getInstance().log(ApiGetCanMsg.class.getSimpleName() + " build Json Error");
        FirebaseCrashlytics.getInstance().recordException(exception);
    }
}
