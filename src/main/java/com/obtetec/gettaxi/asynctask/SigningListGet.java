/*
 * Lists the user's signings by posting a "ppe_get_uinfo2" request for the app's phone. It builds
 * one PaySigningBean for each element of the reply's "pkt_json" array. The result is null when the
 * reply is empty, is not JSON, or lacks that array; otherwise it is a list, possibly empty. The
 * listener receives whichever result comes back.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SigningListGet extends AsyncTask<String, Void, ArrayList<PaySigningBean>> {

  private TaxiApp app;
  private OnTaskCompleted<ArrayList<PaySigningBean>> listener;

  public SigningListGet(TaxiApp app, OnTaskCompleted<ArrayList<PaySigningBean>> listener) {
    this.app = app;
    this.listener = listener;
  }

  @Override
  protected ArrayList<PaySigningBean> doInBackground(String... params) {
    try {
      // create payload
      JSONObject json = new JSONObject();
      json.put("mid", app.getPhone());
      json.put("target", "pay_sgw_b64");
      json.put("payload", String.format("ppe_get_uinfo2|%s", app.getPhone()));
      json.put("token", "ppe_get_uinfo2");
      HashMap<String, String> map = new HashMap<>(1);
      map.put("json", json.toString());

      // send request
      HttpConnection connection = new HttpConnection();
      connection.setUrl("https://paygw.cabapp.example/redir/get.do/redir");
      connection.post(map);
      // A null or empty body counts as no data and is returned without logging. Text that is not
      // JSON throws instead and is logged below.
      if (connection.getResponseData() == null || connection.getResponseData().isEmpty()) {
        return null;
      }
      json = new JSONObject(connection.getResponseData());

      JSONArray array = json.getJSONArray("pkt_json");

      // get response
      ArrayList<PaySigningBean> response = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        // An element the bean rejects is logged and skipped. With three elements where the second
        // fails, the list holds the first and third beans in their original order.
        try {
          PaySigningBean singing = new PaySigningBean(array.getJSONObject(i));
          response.add(singing);
        } catch (Exception e) {
          CrashUtil.logException(e);
        }
      }
      return response;
    } catch (Exception e) {
      CrashUtil.logException(e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(ArrayList<PaySigningBean> response) {
    super.onPostExecute(response);
    if (listener != null) {
      listener.onTaskCompleted(response);
    }
  }
}
