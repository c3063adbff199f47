/*
 * Syncs the list of work ids held on the server for the user's phone. doInBackground posts the
 * phone numbers, both raw and URL-encoded, and reads the dispatches array. Each id not yet in the
 * app's work list becomes a new Work holding only its state, and is saved to both databases. A
 * readonly flag of "1" is copied onto works still marked "0". onPostExecute tells the listener
 * whether at least one new work was added.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.net.HttpConnection;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWorkIdList extends AsyncTask<Void, Void, Boolean> {

    public TaxiApp app;
    public OnTaskCompleted<Boolean> listener;

    public GetWorkIdList(TaxiApp app, OnTaskCompleted<Boolean> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        boolean response = false;
        HttpConnection connection = new HttpConnection();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("phone", app.getPhone());
            jsonObject.put("short_phone", app.getShortPhone());
            jsonObject.put("mode", "sync");
            jsonObject.put("os_type", "android");
            // Sends "178" as the source in call-car mode and the appTypeNew string resource
            // otherwise.
            jsonObject.put("source", TaxiApp.isCallCar() ? "178" : app.getString(R.string.appTypeNew));
            String encodePhone = URLEncoder.encode(app.getPhone(), "UTF-8");
            String encodeShortPhone = URLEncoder.encode(app.getShortPhone(), "UTF-8");
            jsonObject.put("encode_phone", encodePhone);
            jsonObject.put("encode_short_phone", encodeShortPhone);
            jsonObject.put("test_api", app.getMemberProfile().getTestApi());
            connection.setUrl("https://dispatch.example/ccapp/cgi/get.do/widListGetV1");
            HashMap<String, String> params2 = new HashMap<>(1);
            params2.put("json", jsonObject.toString());
            connection.post(params2);
            JSONObject jsonResponse = new JSONObject(connection.getResponseData());
            JSONArray jsonArray = jsonResponse.getJSONArray("dispatches");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject dispatch = jsonArray.getJSONObject(i);
                String workId = dispatch.getString("work_id");
                // The state arrives as a string. A non-numeric value throws and ends the loop,
                // keeping whatever was added before it.
                int state = Integer.valueOf(dispatch.getString("state"));
                String readOnly = dispatch.optString("readonly", "0");
                if (!app.getWorkList().containsKey(workId)) {
                    if( TaxiApp.isCallCar() && app.getDispatchSettings().getCallCarInfo() != null) {
                        // In call-car mode, when the call-car info reports isOnCarExpire, new ids
                        // whose state is below 0 or above 4 are skipped entirely, including the
                        // readonly step.
                        if( app.getDispatchSettings().getCallCarInfo().isOnCarExpire() &&
                                (dispatch.getInt("state") < 0 || dispatch.getInt("state") > 4) ) {
                            continue;
                        }
                    }
                    Work work = new Work(workId);
                    work.getDispatchState().setState(state);
                    // Added to the in-memory list before the database inserts, so the readonly
                    // step below can find it by id.
                    app.getWorkList().put(workId, work);

                    HistoryDb historyDb = new HistoryDb(app);
                    historyDb.open();
                    History history = new History(workId);
                    historyDb.insert(history);
                    historyDb.close();

                    WorkDb workDb = new WorkDb(app);
                    workDb.open();
                    workDb.insert(work);
                    workDb.close();
                    // Only new works set this flag. Readonly changes alone leave the result false.
                    response = true;
                }
                // Only the change from "0" to "1" is handled. A server value of "0" never clears a
                // local "1".
                if (readOnly.equals("1")) {
                    Work work = app.getWorkList().get(workId);
                    if (work.getDispatchState().getReadOnly().equals("0")) {
                        work.getDispatchState().setReadOnly(readOnly);
                        app.getWorkList().put(workId, work);
                        HistoryDb historyDb = new HistoryDb(app);
                        historyDb.open();
                        // Only HistoryDb receives the readonly change; WorkDb is not updated here.
                        historyDb.updateReadOnly(workId, Integer.parseInt(readOnly));
                        historyDb.close();
                    }
                }
            }
        }
        catch (Exception e) {
            // Works added before the failure still count
        }
        // False when nothing new was added or the request failed before any addition.
        return response;
    }

    @Override
    public void onPostExecute(Boolean isNewWork) {
        super.onPostExecute(isNewWork);

        if (listener != null) {
            // Called with the boolean result, which is never null.
            listener.onTaskCompleted(isNewWork);
        }

    }
}
