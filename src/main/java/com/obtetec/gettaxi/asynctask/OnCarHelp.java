/*
 * Fetches the boarding help content for this member and app. When the reply's code is "1", it
 * stores the parsed "data" object as webService.mGetOnCarHelperResp. Any other code or any failure
 * leaves the previous value in place.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;
import com.obtetec.gettaxi.ws.GetOnCarHelperResp;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 查詢上車協助內容
 */
public class OnCarHelp extends AsyncTask<Void, Void, Void>{

	private TaxiApp mCtx;

	public OnCarHelp(TaxiApp Ctx) {
		super();
		this.mCtx = Ctx;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// create json directly
		JSONStringer json= new JSONStringer();
		try {
			json.object(). //start json data
				key("appType").
				value(mCtx.getString(R.string.appType)).
				key("phoneNum").
				value(mCtx.getPhone()).
				key("os").
				value("android").
				key("languageSetting").
				value("0").
				key("versionNum").
				value(String.valueOf(mCtx.getVersionCode())).
				endObject();
			//encode json object
			String tmc_api="https://ap.fleet.example:40064/taxi/querycarwaitscore?json="
			+URLEncoder.encode(json.toString(),"UTF-8");
			HttpsURLConnection_POST tmp = new HttpsURLConnection_POST(mCtx, tmc_api, null);
			String strJSON = tmp.sendHttpURLConnectionPOST();
			JSONObject jo = new JSONObject(strJSON);
			// getString throws when "code" is absent, which skips the update the same way as a
			// code other than "1".
			if ("1".equals(jo.getString("code"))){
				// data is read as text and parsed a second time; if the reply holds it as an
				// object, getString gives that object's JSON text, so both forms work.
				String data = jo.getString("data");
				JSONObject jod = new JSONObject(data);
				mCtx.webService.mGetOnCarHelperResp = new GetOnCarHelperResp(jod);
			}
		}catch (Exception e){
		}
		return null;
	}
}
