/*
 * Adds depno, prj_id, pp_memo and reason to a voucher JSON supplied by the caller and wraps it
 * with a work id under the id "voucher". It posts the result and reports whether the reply's
 * status is "OK". The listener gets true, false for any other status, or null after a logged
 * exception.
 */
package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdataUnusedSigning extends BaseAsyncTask<String, Void, Boolean> {

  private TaxiApp app;
  private OnTaskCompleted<Boolean> listener;

  public UpdataUnusedSigning(TaxiApp app, OnTaskCompleted<Boolean> listener) {
    this.app = app;
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... params) {
    try {
      // Six parameters are expected, in this order: call id, voucher JSON text, depno, prj_id,
      // pp_memo and reason. Fewer parameters, or voucher text that is not a JSON object, throws
      // and yields null.
      String callID = params[0];
      JSONObject voucher = new JSONObject(params[1]);
      String depNo = params[2];
      String prjId = params[3];
      String ppMemo = params[4];
      String reason = params[5];

      // create payload
      voucher.put("depno", depNo);
      voucher.put("prj_id", prjId);
      voucher.put("pp_memo", ppMemo);
      voucher.put("reason", reason);

      JSONObject payload = new JSONObject();
      payload.put("work_id", callID);
      payload.put("id", "voucher");
      payload.put("data", voucher);
      HashMap<String, String> map = new HashMap<>(1);
      map.put("json", payload.toString());

      // send request
      HttpConnection conn = new HttpConnection();
      conn.setUrl("https://ccwid.cabapp.example/ccapp/cgi/get.do/widVoucherUpd");
      conn.post(map);

      payload = new JSONObject(conn.getResponseData());
      return "OK".equals(payload.getString("status"));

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
