/*
 * Posts the account fields from the app together with the given MemberProfile's names, title,
 * birth year and month, group hunting string, mail and favourite addresses, all as one JSON form
 * field. It reports whether the reply's status is "OK". The listener gets true, false for another
 * status, or null after a logged exception such as a network failure or a reply that is not JSON.
 */
package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.data.MemberProfile;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Update extends BaseAsyncTask<Void, Void, Boolean> {

  private TaxiApp app;
  private OnTaskCompleted<Boolean> listener;

  private MemberProfile mbr;

  public Update(TaxiApp app, MemberProfile mbr, OnTaskCompleted<Boolean> listener) {
    this.app = app;
    this.mbr = mbr;
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    HttpConnection conn = new HttpConnection();
    try {
      JSONObject json = new JSONObject();
      json.put("group", app.getGroup());
      json.put("phone", app.getPhone());
      json.put("password", app.getPassword());
      json.put("uuid", app.getUuid());
      json.put("handle", app.getHandle());

      json.put("fm_name", mbr.getFamilyName());
      json.put("name", mbr.getName());
      // An empty title is sent as "M". A null title would throw here and end the update with null.
      json.put("sex", mbr.getTitle().length() == 0 ? "M" : mbr.getTitle());
      json.put("year_of_birth", mbr.getBirthYear());
      json.put("month_of_birth", mbr.getBirthMonth());
      json.put("group_hunting", mbr.getGroupHuntingString());
      json.put("mail", mbr.getMail());

      JSONArray addrs = new JSONArray();

      // Each favourite contributes only its address text, with type and memo sent as empty
      // strings. An empty address list sends an empty array.
      for (FavoriteBean bean : mbr.getAddress()) {
        JSONObject addri = new JSONObject();
        addri.put("type", "");
        addri.put("addr", bean.getAddress().getAddress());
        addri.put("memo", "");
        addrs.put(addri);
      }

      json.put("addrs", addrs);

      HashMap<String, String> map = new HashMap<>(1);
      map.put("json", json.toString());
      conn.setUrl("https://wccws.cabapp.example/api.20160107/index.py/up");
      conn.post(map);

      JSONObject response = new JSONObject(conn.getResponseData());

      return "OK".equals(response.getString("status"));
    } catch (Exception e) {
      CrashUtil.logException(e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Boolean response) {
    super.onPostExecute(response);
    if (listener != null) {
      listener.onTaskCompleted(response);
    }
  }
}
