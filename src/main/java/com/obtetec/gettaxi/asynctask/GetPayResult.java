/*
 * Queries the payment gateway for the payment details of one trip id and returns the raw response
 * text. A JSONStringer builds a wrapper whose payload is a pipe-separated command followed by the
 * id. That wrapper is URL-encoded into the query of the first base URL in TaxiApp.url0 and sent as
 * a POST with a 30-second timeout. Any failure is recorded and the result becomes "".
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;

import java.net.URLEncoder;

import org.json.JSONStringer;

public class GetPayResult extends AsyncTask<String, Void, String> {

	private TaxiApp app;
	private OnTaskCompleted listener;

	public GetPayResult(TaxiApp app, OnTaskCompleted listener) {
		this.app = app;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... args) {
		String WID;
		String weburl;

		Log.i("AsyncTask", this.getClass().getSimpleName() + " start.");

		String sResult = "";
		JSONStringer oJson = new JSONStringer();
		try {
			// Only the first argument is used as the trip id.
			WID = args[0];
			oJson.object()
					.key("mid").value(app.getPhone())
					.key("target").value("pay_sgw")
					.key("payload").value("PAY_GATEWAY_TOKEN|sp_get_wid_pay_dtl_s|" + WID)
					.key("token").value("PAY_GATEWAY_TOKEN")
					.endObject();

			// Encoding is needed because the JSON contains braces, quotes and pipes that cannot
			// appear raw in a query string.
			weburl = TaxiApp.url0[0] + "/redir?json=" + URLEncoder.encode(oJson.toString(), "UTF-8");
			HttpsURLConnection_POST oConn = new HttpsURLConnection_POST(app, weburl, null);
			oConn.setTimeout(30000); // 30 seconds.
			sResult = oConn.sendHttpURLConnectionPOST();

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			sResult = "";
		}
		return sResult;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	
}
