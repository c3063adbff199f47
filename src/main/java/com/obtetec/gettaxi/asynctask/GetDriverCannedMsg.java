/*
 * Downloads the driver canned-message list and stores it in the app's shared temporary data. The
 * list is built in the background and kept in a field. onPostExecute then writes it into mCtx.mTmp
 * on the UI thread. No listener is told, so readers of DriverMsg see the new list only after this
 * task finishes.
 */
package com.obtetec.gettaxi.asynctask;

import android.net.Uri;
import android.os.AsyncTask;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDriverCannedMsg extends AsyncTask<Void, Void, Void> {
	public TaxiApp mCtx;
	private ArrayList<DriverCannedMsg> mNewMsg;
	
	public GetDriverCannedMsg(TaxiApp ctx) {
		mCtx = ctx;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		try {
			HttpConnection conn;
			conn = new HttpConnection();
			Uri uri = Uri.parse("https://taxiapi.example/api/v1/getdrivercannedmessage");
			Uri.Builder builder = uri.buildUpon();
			// AppType comes from a string resource. Uri.Builder encodes it into the query string
			// of the GET-style request sent by send().
			builder.appendQueryParameter("AppType", mCtx.getString(R.string.appType));
			conn.setUrl(builder.toString());
			conn.send();
			JSONObject jobj = new JSONObject(conn.getResponseData());
			JSONArray jarry = jobj.getJSONArray("dataList");
			ArrayList<DriverCannedMsg> list = new ArrayList<>();
			for (int i=0;i<jarry.length();i++) {
				JSONObject jjobj = (JSONObject) jarry.get(i);
				String Id = jjobj.getString("cannedId");
				String Name = jjobj.getString("cannedName");
				// cannedUse arrives as a string. A non-numeric value aborts the loop and the
				// previous messages are kept.
				int Use = Integer.parseInt(jjobj.getString("cannedUse"));
				DriverCannedMsg d = new DriverCannedMsg();
				d.setCannedId(Id);
				d.setCannedName(Name);
				d.setCannedUse(Use);
				list.add(d);
			}
			// An empty dataList leaves mNewMsg null, so the existing messages are kept instead of
			// being cleared.
			if (jarry.length() > 0) {
				mNewMsg = list;
			}
		} catch (Exception e) {
			CrashUtil.logException(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// mNewMsg is set only by a fully parsed, non-empty download. In every other case this does
		// nothing and the old list stays in place.
		if (mNewMsg != null) {
			mCtx.mTmp.DriverMsg = mNewMsg;
		}
	}
}
