/*
 * Loads stop missions by sending the app's phone, app type, OS with version code and device string
 * as a "json" query parameter. It then checks the reply's status and code, and the code also sets
 * the member profile's invite-mission flag. Only code 0 yields a map of StopMission keyed by
 * dynamic flag. A non-OK status, any other code, or any exception gives the listener null.
 */
package com.obtetec.gettaxi.asynctask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.gettaxi.ws.StopMission;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StopMissionGet extends BaseAsyncTask<Void, Void, HashMap<String, StopMission>> {

  private TaxiApp app;
  private OnTaskCompleted<HashMap<String, StopMission>> listener;

  private static boolean checked = false;

  public StopMissionGet(TaxiApp app, OnTaskCompleted<HashMap<String, StopMission>> listener) {
    this.app = app;
    this.listener = listener;
  }

  @Override
  protected HashMap<String, StopMission> doInBackground(Void... params) {
    try {
      // create payload
      JSONObject json = new JSONObject();
      json.put("memid", app.getPhone());
      json.put("target", "refer");
      json.put("classId", app.getString(R.string.appTypeNew));
      json.put("OS", "android" + app.getVersionCode());
      json.put("token", "spReferal_getVipStopJsonV2");
      json.put("devString", app.devString);
      HashMap<String, String> map = new HashMap<>(1);
      map.put("json", json.toString());

      // send request
      HttpConnection connection = new HttpConnection();
      // This request is a GET to the first entry of TaxiApp.url0, with the map sent as parameters.
      connection.get(TaxiApp.url0[0] + "/redir", map);
      json = new JSONObject(connection.getResponseData());

      String status = json.getString("status");
      if (!"OK".equals(status)) {
        return null;
      }

      try {
        int code = json.getInt("code");
        // The flag is set before the data is parsed, so it stays updated even if parsing throws
        // later. Code 2 sets it false. Code 1 sets it true but still returns null.
        app.getMemberProfile().setInviteMission(code != 2);
        if (code == 0) {
          JSONArray array = json.getJSONArray("data");
          HashMap<String, StopMission> missionHashMap = new HashMap<>(array.length());
          for (int i = 0; i < array.length(); i++) {
            StopMission mission = new StopMission(array.getJSONObject(i));
            // Missions that share a dynamic flag overwrite each other, so the last one in the
            // array wins.
            missionHashMap.put(mission.getDynamicFlag(), mission);
          }
          return missionHashMap;
        }
      } finally {
        checked = true;
      }

    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(HashMap<String, StopMission> missionHashMap) {
    super.onPostExecute(missionHashMap);
    if (listener != null) {
      listener.onTaskCompleted(missionHashMap);
    }
  }
}
