/*
 * Fetches MQTT connection parameters for the signed-in member. A background GET sends the OS type,
 * app id, phone, name and FCM token, and onPostExecute maps the JSON reply onto an MqttInfoItem
 * with Gson. If the request, the encoding or the JSON parse fails, the listener receives null
 * instead of an item.
 */
package com.obtetec.gettaxi.chatting.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.chatting.item.MqttInfoItem;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMqttInfo extends AsyncTask<String, Void, String> {

    private final String TAG = "[AMI]";
    OnTaskCompleted<MqttInfoItem> listener;

    public GetMqttInfo(OnTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpConnection connection = new HttpConnection();

        try {
            String baseString = "https://mqtt.chat-service.example/ccMqtt/cgi.py36/get.do/userGetConnParam?json=" + URLEncoder.encode(this.buildRequestJson().toString(), "UTF-8");
            connection.setUrl(baseString);
            connection.send();

            JSONObject jsonObject = new JSONObject(connection.getResponseData());
            return jsonObject.toString();

        } catch (Exception exception) {
            CrashUtil.logException(exception);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        Log.d(TAG,"GetMqttInfo response:" + response);
        super.onPostExecute(response);
        // doInBackground has already checked that the reply is a JSON object, so only the field
        // mapping onto MqttInfoItem remains here.
        listener.onTaskCompleted(response == null ? null : new Gson().fromJson(response, MqttInfoItem.class));
    }

    private JSONObject buildRequestJson() throws JSONException {
        String source = TaxiApp.getAppContext().getString(R.string.app_id);
        String phone = ((TaxiApp)TaxiApp.getAppContext()).getMemberProfile().getPhone();
        String userName = ((TaxiApp)TaxiApp.getAppContext()).getMemberProfile().getName();
        // getToken can return null before a token has been issued. In that case tokenFcm is left
        // out of the request, because JSONObject.put with a null value removes the key; the log
        // line only shows whether a token exists.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG,"source=" + source + ", phone=" + phone + ", username=" + userName + ", fcmToken=" + (fcmToken != null ? "***" : null));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("os_type", "android");
        jsonObject.put("source", source);
        jsonObject.put("phone", phone);
        jsonObject.put("username", userName);
        jsonObject.put("tokenFcm",fcmToken);
        return jsonObject;
    }

    /**
     * An AsyncTask can be executed only once, so each fetch needs a new GetMqttInfo instance.
     */
    public void executeTask() {
        this.execute();
    }

    /**
     * Adds a Crashlytics breadcrumb that names this class, then records the throwable as a
     * non-fatal.
     */
    public static void exceptionHandler(Throwable exception) {
        FirebaseCrashlytics.getInstance().log(GetMqttInfo.class.getSimpleName() + "build Json Error");
        FirebaseCrashlytics.getInstance().recordException(exception);
    }
}
