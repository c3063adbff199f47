/*
 * Posts a "ppe_get_uinfo" request for the app's phone, wrapped as a single "json" form field, and
 * parses the reply's "res" string into SigningCompanyInfo items. A network or parse failure, or a
 * res with two or fewer "|" fields, gives the listener null. Otherwise the listener gets a list,
 * which may be empty.
 */
package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.SigningCompanyInfo;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SigningCompanyGet extends BaseAsyncTask<Void, Void, ArrayList<SigningCompanyInfo>> {

  private TaxiApp app;
  private OnTaskCompleted<ArrayList<SigningCompanyInfo>> listener;

  public SigningCompanyGet(TaxiApp app,
      OnTaskCompleted<ArrayList<SigningCompanyInfo>> listener) {
    this.app = app;
    this.listener = listener;
  }

  @Override
  protected ArrayList<SigningCompanyInfo> doInBackground(Void... params) {
    try {
      // create payload
      JSONObject json = new JSONObject();
      json.put("mid", app.getPhone());
      json.put("target", "pay_sgw_b64");
      json.put("payload", String.format("ppe_get_uinfo|%s", app.getPhone()));
      json.put("token", "ppe_get_uinfo");
      HashMap<String, String> map = new HashMap<>(1);
      map.put("json", json.toString());

      // send request
      HttpConnection connection = new HttpConnection();
      connection.setUrl("https://paygw.cabapp.example/redir/get.do/redir");
      connection.post(map);
      json = new JSONObject(connection.getResponseData());

      // The first two "|" fields are skipped, and each later field is split on "^". A field is
      // kept only when part 1 is "1". For example, "c^1^x^2^Y^y^n" adds an item built from parts 0
      // and 6, with isMonthlyPay true because part 3 is "2" and isApiConfirm true because part 4
      // is "Y".
      String[] info = json.getString("res").split("\\|");
      if (info.length > 2) {
        ArrayList<SigningCompanyInfo> list = new ArrayList<>(info.length - 2);
        for (int i = 2; i < info.length; i++) {
          // A kept entry with fewer than seven parts throws. It is skipped silently, without
          // logging, and the remaining entries are still read.
          try {
            String[] detail = info[i].split("\\^");
            if ("1".equals(detail[1])) {
              boolean isMonthlyPay = "2".equals(detail[3]);
              boolean isApiConfirm = "Y".equals(detail[4]);
              list.add(new SigningCompanyInfo(detail[0], detail[6], isMonthlyPay, isApiConfirm));
            }
          } catch (Exception ignore) {
          }
        }
        return list;
      }
    } catch (Exception e) {
      CrashUtil.logException(e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(ArrayList<SigningCompanyInfo> infoList) {
    super.onPostExecute(infoList);
    if (listener != null) {
      listener.onTaskCompleted(infoList);
    }
  }
}
