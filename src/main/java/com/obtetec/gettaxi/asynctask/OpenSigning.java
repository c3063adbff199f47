package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 開通企業簽單
 * Params are member id, company id and employee code ("" when none).
 */
public class OpenSigning extends AsyncTask<String, Void, OpenSigning.Response> {

	private TaxiApp app;
	private OnTaskCompleted<Response> listener;

	public OpenSigning(TaxiApp app, OnTaskCompleted<Response> listener){

		this.app = app;
		this.listener = listener;
	}

	@Override
	protected Response doInBackground(String... params) {

		try {
			String memid = params[0];
			String comid = params[1];
			String emcode = params[2];
			HttpConnection httpConnection = new HttpConnection();

			// Sized for the four fields put below.
			HashMap<String, String> props = new HashMap<>(4);
			props.put("app_type", app.getString(R.string.appTypeNew));
			props.put("memid", memid);
			props.put("comid", comid);
			props.put("emcode", emcode);

			String url = "https://appres.fleet.example/ppe/authupload.ashx";
			httpConnection.setUrl(url);

			httpConnection.send(props);

			return new Response(new JSONObject(httpConnection.getResponseData()));

		} catch (Exception ex){
			CrashUtil.logException(ex);
		}

		// Any failure returns null, so the listener must accept a null response.
		return null;
	}

	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);
		// A null listener is allowed; the result is then simply dropped.
		if (listener != null) {
			listener.onTaskCompleted(result);
		}
	}

	/**
	 * The reply; payload is null when the reply has no "payload" object.
	 */
	public class Response {
		private Payload payload;

		public Response(JSONObject json) {
			JSONObject node = json.optJSONObject("payload");
			payload = node == null ? null : new Payload(node);
		}

		public Payload getPayload() {
			return payload;
		}
	}

	public class Payload {
		private String msg;

		/**
		 * msg is null when the payload has no "msg".
		 */
		public Payload(JSONObject json) {
			msg = json.has("msg") ? json.optString("msg") : null;
		}

		public String getMsg() {
			return msg;
		}
	}
}
