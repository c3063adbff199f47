/*
 * Fetches PpeNegoMsgBean messages for one request. The payload joins the app's phone and the
 * request oid given as the first parameter. Each element of the reply's "pkt_json" array becomes
 * one bean. A failure reading the reply gives the listener null, while a bad element drops only
 * that element.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SigningNegoGet extends AsyncTask<String, Void, ArrayList<PpeNegoMsgBean>> {

  private TaxiApp app;
  private OnTaskCompleted<ArrayList<PpeNegoMsgBean>> listener;

  public SigningNegoGet(TaxiApp app, OnTaskCompleted<ArrayList<PpeNegoMsgBean>> listener) {
    this.app = app;
    this.listener = listener;
  }

  @Override
  protected ArrayList<PpeNegoMsgBean> doInBackground(String... params) {
    try {
      String requestOid = params[0];

      // create payload
      JSONObject json = new JSONObject();
      json.put("mid", app.getPhone());
      json.put("target", "pay_sgw_b64");
      // Two arguments follow the command here, phone first and request oid second, each separated
      // by "|".
      json.put("payload", String.format("ppe_nego_msg|%s|%s", app.getPhone(), requestOid));
      json.put("token", "ppe_nego_msg");
      HashMap<String, String> map = new HashMap<>(1);
      map.put("json", json.toString());

      // send request
      HttpConnection connection = new HttpConnection();
      connection.setUrl("https://paygw.cabapp.example/redir/get.do/redir");
      connection.post(map);
      // There is no empty-body check in this task. An empty reply therefore throws in the
      // JSONObject constructor and is logged before null is returned.
      json = new JSONObject(connection.getResponseData());

      JSONArray array = json.getJSONArray("pkt_json");

      // get response
      ArrayList<PpeNegoMsgBean> response = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        // Failed elements are logged and skipped, and the list keeps the order of the elements
        // that parsed.
        try {
          response.add(new PpeNegoMsgBean(array.getJSONObject(i)));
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
  protected void onPostExecute(ArrayList<PpeNegoMsgBean> response) {
    super.onPostExecute(response);
    if (listener != null) {
      listener.onTaskCompleted(response);
    }
  }
}
