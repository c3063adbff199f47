/*
 * Requests an EC ID for a payment wid through a redirect endpoint and passes the returned ID and
 * user message to the listener. The whole request is a JSON object sent as the single json query
 * parameter. The answer is read from the first element of pkt_json. Any missing field or network
 * error leaves the result null.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class GetEcId extends AsyncTask<String, Void, GetEcId.Response> {
	public TaxiApp app;
	public OnTaskCompleted<Response> listener;

	/**
	 * The no-argument constructor gives empty strings, not nulls. The two-argument one stores
	 * whatever the server returned.
	 */
	public class Response {
	    public String rtEcid = "";
        public String msg = "";
        public Response(){}
	    public Response(String rtEcid, String msg) {
	        this.rtEcid = rtEcid;
	        this.msg = msg;
        }

        public String getRtEcid() {
	        return rtEcid;
        }

        public String getMsg() {
	        return msg;
        }
    }

	public GetEcId(TaxiApp app, OnTaskCompleted<Response> listener) {
		this.app = app;
		this.listener = listener;
	}

	@Override
	public Response doInBackground(String... params) {
		Response response = null;
		try {
			HttpConnection mHttpConn = new HttpConnection();
			// params[0] is the payment wid. The phone number fills both mid and memid.
			String paywid =params[0];
			JSONObject json = new JSONObject();
			json.put("target", "app_pkd1");
			json.put("mid", app.getPhone());
			json.put("token", "sp_pay_get_ecid_s");
			json.put("paywid", paywid);
			json.put("memid", app.getPhone());
			json.put("payload", "");
			String url = "https://redir.example/redir/get.do/redir";
			Uri.Builder builder = Uri.parse(url).buildUpon();
			// Uri.Builder percent-encodes the JSON text, so quotes and braces survive in the URL.
			builder.appendQueryParameter("json", json.toString());
			mHttpConn.setUrl(builder.toString());
			mHttpConn.send();
			JSONObject jresult = new JSONObject(mHttpConn.getResponseData());
			// getString throws if rt_ecid or rtusermsg is missing, and no partial Response is
			// built, because both are read before the constructor call.
			String rtEcid = jresult.getJSONArray("pkt_json").getJSONObject(0).getString("rt_ecid");
			String rtusermsg = jresult.getJSONArray("pkt_json").getJSONObject(0).getString("rtusermsg");
			response = new Response(rtEcid, rtusermsg);
		} catch (Exception e) {
			CrashUtil.logException(e);
		}
		return response;
	}

	@Override
	public void onPostExecute(Response result) {
		// If the listener throws while handling a result, it is called a second time with null.
		// Listeners should therefore handle a null call that follows a real one.
		if (listener != null) {
			try {
			    listener.onTaskCompleted(result);
			} catch (Exception ex) {
			    listener.onTaskCompleted(null);
			}
		}
	}
}
