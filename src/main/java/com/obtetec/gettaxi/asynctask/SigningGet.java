/*
 * Fetches one signing record for the request oid given as the first parameter. It posts a
 * "ppe_recall_rideui" payload through the redirect endpoint and passes the whole JSON reply to
 * PaySigningBean. The listener gets the bean, or null after any logged exception.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class SigningGet extends AsyncTask<String, Void, PaySigningBean> {

  private TaxiApp app;
  private OnTaskCompleted<PaySigningBean> listener;

  public SigningGet(TaxiApp app, OnTaskCompleted<PaySigningBean> listener) {
    this.app = app;
    this.listener = listener;
  }

  @Override
  protected PaySigningBean doInBackground(String... params) {
    try {
      String requestOid = params[0];

      // create payload
      JSONObject json = new JSONObject();
      json.put("mid", app.getPhone());
      json.put("target", "pay_sgw_b64");
      // The payload is the command followed by its single argument, separated by "|", and it
      // matches the token below.
      json.put("payload", String.format("ppe_recall_rideui|%s", requestOid));
      json.put("token", "ppe_recall_rideui");
      HashMap<String, String> map = new HashMap<>(1);
      map.put("json", json.toString());

      // send request
      HttpConnection connection = new HttpConnection();
      connection.setUrl("https://paygw.cabapp.example/redir/get.do/redir");
      connection.post(map);
      json = new JSONObject(connection.getResponseData());

      // The whole reply object is passed to the bean as it is. Anything the PaySigningBean
      // constructor throws is caught below and makes the result null.
      return new PaySigningBean(json);
    } catch (Exception e) {
      CrashUtil.logException(e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(PaySigningBean response) {
    super.onPostExecute(response);
    if (listener != null) {
      listener.onTaskCompleted(response);
    }
  }
}
