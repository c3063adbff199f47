/*
 * Tells the payment gateway to cancel a pending payment. It sends an FCC07-3 event with evtid
 * "btnkill", the QR id, the encode value and the member phone as JSON in the URL's json parameter.
 * The reply is only logged, and nothing is returned to the caller.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;
import com.obtetec.net.L;

import java.net.URLEncoder;

import org.json.JSONStringer;

/**
 * 通知付款閘道取消付款
 */
public class PromptCancelFCC07_3 extends AsyncTask<String, Void, Void> {

	private TaxiApp mCtx;

	public PromptCancelFCC07_3(TaxiApp Ctx) {
		super();
		this.mCtx = Ctx;
	}

	@Override
	protected Void doInBackground(String... params) {
		Log.i("AsyncTask", getClass().getSimpleName() + " start.");
		// create json directly
		JSONStringer json= new JSONStringer();
		try {
			// {
			//   "target": "pay_hgw",
			//   "token": "FCC07-3",
			//   "evtid": "btnkill",
			//   "qrid": ...,
			//   "encode": ...,
			//   "memid": ...
			// }
			String taxino = params[0];
			// params[0] goes out as qrid and params[1] as encode, so the caller must pass them in
			// that order; fewer than two params throws before anything is sent.
			String pickupServiceCodeStr = params[1];
			json.object(). //start json data
				key("target").
				value("pay_hgw").
				key("token").
				value("FCC07-3").
				key("evtid").
				value("btnkill").
				key("qrid").
				value(taxino).
				key("encode").
				value(pickupServiceCodeStr).
				key("memid").
				value(mCtx.getPhone()).
				endObject();
			
			String tmc_api = "https://paygw.fleet.example/redir/get.do/tohgw?json=" + URLEncoder.encode(json.toString(),"UTF-8");
			HttpsURLConnection_POST tmp = new HttpsURLConnection_POST(mCtx, tmc_api, null);
			String strJSON = tmp.sendHttpURLConnectionPOST();
			L.msg(strJSON);

		}catch (Exception e){
			e.getMessage();
		}
		
		return null;
	}
}
