/*
 * Loads the buttons for the personal page. A GET carries the app type, the fixed OS type "android"
 * and the member's phone. On a 200 reply, each entry of PersonalPageData becomes a FunctionButton
 * in the server's order. onPostExecute hands the list, or null for a non-200 code or any
 * exception, to the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.FunctionButton;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPersonalPageButton extends AsyncTask<Void, Void, ArrayList<FunctionButton>> {

    public TaxiApp app;
    public OnTaskCompleted<ArrayList<FunctionButton>> listener;

    public GetPersonalPageButton(TaxiApp app, OnTaskCompleted<ArrayList<FunctionButton>> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public ArrayList<FunctionButton> doInBackground(Void... params) {
        HttpConnection net = new HttpConnection();

        try{

            Uri.Builder builder = Uri.parse("https://taxiapi.fleetco.example/api/v1/getpersonalpage").buildUpon();
            builder.appendQueryParameter("AppType", app.getString(R.string.appTypeNew));
            builder.appendQueryParameter("OsType", "android");
            builder.appendQueryParameter("Phone", app.getPhone());

            net.setUrl(builder.toString());

            net.send();

            // The body is parsed only on 200; any other code skips straight to the null return
            // below.
            if(net.getResponseCode() == 200){
                JSONObject responseJson = new JSONObject(net.getResponseData());
                // getJSONArray throws when PersonalPageData is absent, which ends in the catch and
                // returns null. An empty array returns an empty list rather than null.
                JSONArray jaButtons = responseJson.getJSONArray("PersonalPageData");
                ArrayList<FunctionButton> functionButtons = new ArrayList<FunctionButton>();

                if(jaButtons != null){
                    for(int i = 0; i < jaButtons.length(); i++){
                        functionButtons.add(new FunctionButton(jaButtons.optJSONObject(i)));
                    }
                }
                return functionButtons;
            }

        }catch (Exception ex){
            Log.e("GetPersonalPageButton", "Failed to get personal page buttons", ex);
        }

        return null;
    }

    @Override
    public void onPostExecute(ArrayList<FunctionButton> result) {
        super.onPostExecute(result);
        if(listener!=null){
            listener.onTaskCompleted(result);
        }
    }
}
