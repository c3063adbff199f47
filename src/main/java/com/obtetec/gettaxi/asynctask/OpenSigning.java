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
 */
public class OpenSigning extends AsyncTask<String, Void, String[]> {

	private TaxiApp app;
	private OnTaskCompleted<String[]> listener;

	public OpenSigning(TaxiApp app, OnTaskCompleted<String[]> listener){

		this.app = app;
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params) {

		try {
			String comid = params[0];
			HttpConnection httpConnection = new HttpConnection();

			// Sized for the three fields put below.
			HashMap<String, String> props = new HashMap<>(3);
			props.put("app_type", app.getString(R.string.appTypeNew));
			props.put("memid", app.getPhone());
			props.put("comid", comid);

			String url = "https://appres.fleet.example/ppe/authupload.ashx";
			httpConnection.setUrl(url);

			httpConnection.send(props);

			// The reply must be JSON with status and result fields. They are returned in that
			// order.
			JSONObject resp = new JSONObject(httpConnection.getResponseData());
			return new String[]{resp.getString("status"), resp.getString("result")};

		} catch (Exception ex){
			CrashUtil.logException(ex);
		}

		// Any failure returns null, so the listener must accept a null array.
		return null;
	}

	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);
		// A null listener is allowed; the result is then simply dropped.
		if (listener != null) {
			listener.onTaskCompleted(result);
		}
	}
}
