/*
 * Asks the dial service which phone numbers the customer may call for a given dispatch, and
 * returns them as button title and phone pairs with a hint text. The body identifies the customer
 * by phone with IdType CUST, the dispatch by Wid and WidType, and the app by a resource string.
 * The listener gets a Response only when the reply lists at least one number, and null otherwise.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDriverPhone
        extends AsyncTask<GetDriverPhone.Request, Void, GetDriverPhone.Response> {
    // 司機撥號API
    private final String API_URI =
            "https://payapi.example/talkdc/Talkdc.php";
    /**
     * These are the values meant for Request.widType, as strings not ints, and are sent as given
     * in WidType.
     */
    public static String MODE_IN_TIME = "1"; //單點
    public static String MODE_BOOKING = "2"; //預約

    public OnTaskCompleted<Response> listener;
    public TaxiApp app;

    /**
     * hint is optString("Hint"), so it is "" when the server sends none. dialList always has at
     * least one entry when a Response is built.
     */
    public class Response {
        public String hint;
        public ArrayList<Dial> dialList;

        public Response(String hint, ArrayList<Dial> dialList) {
            this.hint = hint;
            this.dialList = dialList;
        }

        public ArrayList<Dial> getDialList() {
            return dialList;
        }

        public String getHint() {
            return hint;
        }
    }

    public class Request {
        public String wid;
        /**
         * 預約
         * 單點
         */
        public String widType;

        public Request(String wid, String widType) {
            this.wid = wid;
            this.widType = widType;
        }

    }

    /**
     * A single call option: btnTitle labels the button and phone is the number behind it. Both
     * come from optString, so a missing key gives "".
     */
    public class Dial {
        public String phone;
        public String btnTitle;

        /**
         * The title comes before the phone here, the reverse of the field order, so check argument
         * order when adding call sites.
         */
        public Dial(String btnTitle, String phone) {
            this.btnTitle = btnTitle;
            this.phone = phone;
        }

        public String getPhone() {
            return phone;
        }

        public String getBtnTitle() {
            return btnTitle;
        }
    }

    public GetDriverPhone(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.listener = listener;
        this.app = app;
    }

    @Override
    public Response doInBackground(Request... requests) {

        HttpConnection connection = new HttpConnection();
        try {
            Request request = requests[0];

            // Every key is put on each call, so a null wid or widType removes that key from the
            // body instead of sending a JSON null.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("IdType", "CUST");
            jsonObject.put("Phone", app.getPhone());

            jsonObject.put("Wid", request.wid);
            jsonObject.put("WidType", request.widType);
            jsonObject.put("Appid", app.getString(R.string.appTypeNew));

            connection.setUrl(API_URI);
            connection.post(jsonObject.toString(), HttpConnection.MEDIA_TYPE_JSON);

            if (connection.getResponseCode() == 200) {
                JSONObject jsonObject1 = new JSONObject(connection.getResponseData());
                JSONArray dialListJSON = jsonObject1.optJSONArray("Dialnolist");
                // A missing or empty Dialnolist, or any non-200 status, yields null. The hint is
                // discarded in that case.
                if (dialListJSON != null && dialListJSON.length() > 0) {
                    ArrayList<Dial> dialList = new ArrayList<>();
                    for (int count = 0; count < dialListJSON.length(); count++) {
                        // getJSONObject throws on an entry that is not an object. That drops the
                        // whole list, which then reaches the catch below.
                        JSONObject jsonObject2 = dialListJSON.getJSONObject(count);
                        dialList.add(new Dial(jsonObject2.optString("btnTitle"), jsonObject2.optString("phone")));
                    }
                    return new Response(jsonObject1.optString("Hint"), dialList);
                }
            }

        } catch (Exception ex) {
            // Failures here are only written to the info log, not reported through CrashUtil as in
            // the other tasks.
            Log.i("checkLog", String.valueOf(ex));
        }
        return null;
    }

    @Override
    public void onPostExecute(Response result) {
        super.onPostExecute(result);
        if (listener != null) {
            listener.onTaskCompleted(result);
        }
    }



}
