/*
 * Builds a JSON body from the company id, the app's phone, the current location when one is known,
 * an optional numeric rider quota and a version flag. It posts the body as JSON and turns the
 * reply's QrData and QrHelpMsg strings into a Response. Only params[0] is read. Any exception,
 * including a reply missing either key, is recorded with Crashlytics, and the listener then
 * receives null.
 */
package com.obtetec.gettaxi.asynctask;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.LocationUtil;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Requests carpool QR data for a company id with an optional rider quota (see Request); the result
 * is null on any failure.
 */
public class SigningCarpoolQrcodeGet extends BaseAsyncTask<SigningCarpoolQrcodeGet.Request, Void, SigningCarpoolQrcodeGet.Response> {

  private TaxiApp app;
  private OnTaskCompleted<Response> listener;

  public SigningCarpoolQrcodeGet(TaxiApp app, OnTaskCompleted<Response> listener) {
    this.app = app;
    this.listener = listener;
  }

  @Override
  protected Response doInBackground(Request... params) {
    try {
      String comid = params[0].companyId;
      String riderQuota = params[0].riderQuota;
      LatLng ll = LocationUtil.getCurrentLatLng(app);

      JSONObject payload = new JSONObject();
      payload.put("PpeComid", comid);
      payload.put("RiderTel", app.getPhone());
      // With no known location, both coordinate keys are left out rather than sent empty. A fixed
      // locale keeps the six-decimal text independent of the device locale, so 121.5654321 becomes
      // "121.565432".
      if (ll != null) {
        payload.put("RiderLong", String.format(Locale.TAIWAN, "%.6f", ll.longitude));
        payload.put("RiderLati", String.format(Locale.TAIWAN, "%.6f", ll.latitude));
      }
      // The quota is sent as a JSON number. A blank quota, or one that Integer.valueOf rejects
      // such as "3a", is left out and does not fail the request.
      if (riderQuota != null && riderQuota.length() > 0) {
        try {
          payload.put("RiderQuota", Integer.valueOf(riderQuota));
        } catch (Exception ignore) {
        }
      }

      // The signing's version picks the QR format the server generates.
      payload.put("NewVersion", params[0].isNewVersion ? "Y" : "N");

      // send request
      HttpConnection conn = new HttpConnection();
      conn.setUrl("https://ap.cabapp.example/ebill/GenCorideQr.php");
      conn.post(payload.toString(), HttpConnection.MEDIA_TYPE_JSON);

      JSONObject json = new JSONObject(conn.getResponseData());
      // getString throws when either key is absent, so a partial reply ends in the catch below and
      // yields null.
      return new Response(json.getString("QrData"), json.getString("QrHelpMsg"));
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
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
   * Non-static inner class, built as task.new Request(companyId, riderQuota, isNewVersion).
   */
  public class Request {
    private String companyId;
    private String riderQuota;
    private boolean isNewVersion;

    public Request(String companyId, String riderQuota, boolean isNewVersion) {
      this.companyId = companyId;
      this.riderQuota = riderQuota;
      this.isNewVersion = isNewVersion;
    }
  }

  public class Response {
    private String qrData;
    private String msg;

    public Response(String qrData, String msg) {
      this.qrData = qrData;
      this.msg = msg;
    }

    public String getQrData() {
      return qrData;
    }

    public String getMsg() {
      return msg;
    }
  }
}
