/*
 * Posts the member's phone, OS type, app id and version as form fields to the points service. The
 * JSON reply is wrapped in MPointAddMaximum for the listener. Any exception is logged with the URL
 * and reply, and null is delivered.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MPointAddMaximum;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class GetMPointAddMaximum extends AsyncTask<GetMPointAddMaximum.Request, Void, MPointAddMaximum> {
	private TaxiApp app;
	private OnTaskCompleted<MPointAddMaximum> listener;

	public GetMPointAddMaximum(TaxiApp app, OnTaskCompleted<MPointAddMaximum> listener) {
		this.app = app;
		this.listener = listener;
	}

	@Override
	protected MPointAddMaximum doInBackground(Request... param) {
		HttpConnection connection = new HttpConnection();

		try {
			// Exactly one Request is read. Calling with none throws and yields null.
			Request request = param[0];

			// Request
			HashMap<String, String> requestParams = new HashMap<>(4);
			requestParams.put("memid", request.phone);
			requestParams.put("OSType", request.appType);
			requestParams.put("appId", request.appId);
			requestParams.put("appVer", request.appVer);

			connection.setUrl("https://points.example/MPoint/1.0.0t/GetClientAddUpper.ashx");
			// The map is sent as form parameters through HttpConnection.post(Map). The JSON
			// variant is not used here.
			connection.post(requestParams);

			// Response
			JSONObject responseObj = new JSONObject(connection.getResponseData());

			// MPointAddMaximum
			MPointAddMaximum mPointAddMaximum = new MPointAddMaximum(responseObj);

			return mPointAddMaximum;
		} catch (Exception e) {
			CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());

			return null;
		}
	}

	@Override
	protected void onPostExecute(MPointAddMaximum mPointAddMaximum) {
		super.onPostExecute(mPointAddMaximum);
		if (listener != null) {
			listener.onTaskCompleted(mPointAddMaximum);
		}
	}

	/**
	 * This inner, non-static class is built through a task instance. Its fields are read only by
	 * doInBackground.
	 */
	public class Request {
		private String phone;
		private String appType;
		private String appId;
		private String appVer;

		public Request(String phone, String appType, String appId, String appVer) {
			this.phone = phone;
			this.appType = appType;
			this.appId = appId;
			this.appVer = appVer;
		}
	}

}
