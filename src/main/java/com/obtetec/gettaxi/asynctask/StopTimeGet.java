/*
 * Posts the encoded phone, OS type and app type, then reads the reply's "panelty" object. When
 * status is "OK", its three stop-time strings become epoch milliseconds held in a Response. A null
 * or empty body, a non-OK status, or any exception gives the listener null.
 */
package com.obtetec.gettaxi.asynctask;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class StopTimeGet extends BaseAsyncTask<Void, Void, StopTimeGet.Response> {

  private TaxiApp app;
  private OnTaskCompleted<Response> listener;

  public StopTimeGet(TaxiApp app, OnTaskCompleted<Response> listener) {
    this.app = app;
    this.listener = listener;
  }

  @Override
  protected Response doInBackground(Void... params) {
    try {
      // create payload
      JSONObject payload = new JSONObject();
      payload.put("encode_short_phone", TaxiApp.getEncodePhone(app.getPhone()));
      payload.put("os_type", "android");
      payload.put("source", app.getString(R.string.appTypeNew));
      HashMap<String, String> map = new HashMap<>(1);
      map.put("json", payload.toString());

      // send request
      HttpConnection conn = new HttpConnection();
      conn.setUrl("https://cc.cabapp.example/ccapp/cgi/get.do/memPaneltyGet");
      conn.post(map);

      if (conn.getResponseData() == null || conn.getResponseData().isEmpty()) {
        return null;
      }

      JSONObject json = new JSONObject(conn.getResponseData());
      // This object is read before status is checked. A reply without "panelty" therefore ends in
      // the catch and is logged, whatever its status.
      JSONObject panelty = json.getJSONObject("panelty");
      if ("OK".equals(json.getString("status"))) {
        // optString returns "" for a missing key, and the constructor leaves that time at 0.
        return new Response(panelty.optString("noshow_stop_time"), panelty.optString("cancel_stop_time"), panelty.optString("latecancel_stop_time"));
      }

    } catch (Exception e) {
      CrashUtil.logException(e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Response response) {
    super.onPostExecute(response);
    if (listener != null) {
      listener.onTaskCompleted(response);
    }
  }


  /**
   * Each time holds the parsed instant in milliseconds. It stays 0 when its string was null, empty
   * or unparsable.
   */
  public class Response {
    long noshowStopTime;
    long cancelStopTime;
    long latecancelStopTime;

    public Response(String noshow, String cancel,String latecancel) {
      // No time zone is set on the format, so the text is read in the device's default zone. A
      // string that does not start with the pattern, such as "none", fails to parse and leaves its
      // field at 0.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
      if (noshow != null && noshow.length() > 0) {
        try {
          noshowStopTime = format.parse(noshow).getTime();
        } catch (Exception ignore) {
        }
      }
      if (cancel != null && cancel.length() > 0) {
        try {
          cancelStopTime = format.parse(cancel).getTime();
        } catch (Exception ignore) {
        }
      }
      if (latecancel != null && latecancel.length() > 0) {
        try {
          latecancelStopTime = format.parse(latecancel).getTime();
        } catch (Exception ignore) {
        }
      }
    }

    public long getNoshowStopTime() {
      return noshowStopTime;
    }

    public long getCancelStopTime(){
      return cancelStopTime;
    }
    public  long getLatecancelStopTime() {
      return latecancelStopTime;
    }
  }
}
