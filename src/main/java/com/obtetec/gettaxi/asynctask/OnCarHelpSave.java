/*
 * Sends the member's chosen boarding answer to the server together with app type, phone, OS,
 * version and language setting, all packed into the URL's json query parameter.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;
import com.obtetec.net.L;

import java.net.URLEncoder;

import org.json.JSONStringer;

/**
 * 新增使用者對上車問答的選擇
 */
public class OnCarHelpSave extends AsyncTask<String, Void, Void>{

	private FragmentActivity activity;
	private TaxiApp mCtx;
	
	public OnCarHelpSave(FragmentActivity act) {
		super();
		this.activity = act;
		// The activity's application context must be the TaxiApp; any other type throws
		// ClassCastException here, when the task is built rather than when it runs.
		this.mCtx = (TaxiApp)activity.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... params) {
		// params[0] is the user's chosen answer, sent as lastKey. The reply is only logged, and
		// errors are logged.
		String choosed = params[0];
		// create json directly
		JSONStringer json= new JSONStringer();
		try {
			// languageSetting is fixed at "0" and versionNum is sent as a string, the same as in
			// the OnCarHelp fetch.
			json.object(). //start json data
				key("appType").
				value(activity.getString(R.string.appType)).
				key("phoneNum").
				value(mCtx.getPhone()).
				key("os").
				value("android").
				key("lastKey").
				value(choosed).
				key("versionNum").
				value(String.valueOf(mCtx.getVersionCode())).
				key("languageSetting").
				value("0").
				endObject();
			//encode json object
			String tmc_api="https://ap.fleet.example:40064/taxi/cretaecarwaitscore?json="
			+URLEncoder.encode(json.toString(),"UTF-8");
			HttpsURLConnection_POST tmp = new HttpsURLConnection_POST(mCtx, tmc_api, null);
			String strJSON = tmp.sendHttpURLConnectionPOST();
			L.msg(strJSON);
		}catch (Exception e){
			Log.e("OnCarHelpSave", "Failed to save user's answer", e);
		}
		return null;
	}
}
