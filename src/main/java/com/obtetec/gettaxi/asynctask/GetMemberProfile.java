/*
 * Refreshes the signed-in member's profile from the member service and writes it into the app's
 * shared profile object. It returns nothing, so callers see the change only by reading
 * app.getMemberProfile() afterwards. The request carries the encoded phone and the group read from
 * the current profile, so that profile object must already exist. A failure before
 * setMemberProfile is logged and leaves the profile as it was.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class GetMemberProfile extends AsyncTask<Void, Void, Void> {
	private TaxiApp app;

	public GetMemberProfile(TaxiApp app) {
		this.app = app;
	}

	@Override
	protected Void doInBackground(Void... voids) {

		HttpConnection http = new HttpConnection();

		try {

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("encode_short_phone", TaxiApp.getEncodePhone(app.getPhone()));
			jsonBody.put("group", app.getMemberProfile().getGroup());
			jsonBody.put("lang", "");
			jsonBody.put("os_type", "android");
			jsonBody.put("source", app.getString(R.string.appTypeNew));
			jsonBody.put("sync_flag", "1");

			// The whole JSON body travels as a single form field named "json".
			HashMap<String, String> map = new HashMap<>(1);
			map.put("json", jsonBody.toString());

			http.setUrl("https://cc.service.example/ccapp/cgi/get.do/memInfoV2");
			http.post(map);

			JSONObject data = new JSONObject(http.getResponseData());

			app.getMemberProfile().setMemberProfile(data);

		} catch (Exception e) {
			CrashUtil.logException(e);
		}

		return null;
	}
}
