/*
 * Fetches the member's point transaction records, passing query_sn along with the usual four form
 * fields. The JSON reply's records become a list of MPointRecord. The reply's record_sn or err_msg
 * is stored in the shared member profile. The listener receives the list, or null on an error
 * reply or exception.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MPointRecord;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMPointRecord extends AsyncTask<GetMPointRecord.Request, Void, ArrayList<MPointRecord>> {
	private TaxiApp app;
	private OnTaskCompleted<ArrayList<MPointRecord>> listener;

	public GetMPointRecord(TaxiApp app, OnTaskCompleted<ArrayList<MPointRecord>> listener) {
		this.app = app;
		this.listener = listener;
	}

	@Override
	protected ArrayList<MPointRecord> doInBackground(Request... param) {
		HttpConnection connection = new HttpConnection();
		try {
			Request req = param[0];

			// Request
			HashMap<String, String> requestParams = new HashMap<>(4);
			requestParams.put("memid", req.phone);
			requestParams.put("OSType", req.appType);
			requestParams.put("appId", req.appId);
			requestParams.put("appVer", req.appVer);
			requestParams.put("query_sn", req.querySn);

			connection.setUrl("https://points.example/MPoint/1.0.0t/GetClientTransRecords.ashx");
			connection.post(requestParams);

			// Response
			JSONObject responseObj = new JSONObject(connection.getResponseData());
			// optJSONArray returns null when "trans_records" is missing. The loop below then
			// throws, and the task returns null.
			JSONArray jaRecords = responseObj.optJSONArray("trans_records");
			// org.json's optString gives "null" for a JSON null and "" for a missing key. Only an
			// err_msg that is null or the text "null" counts as success. A missing err_msg stores
			// "" in the profile and returns null.
			if (!(responseObj.optString("err_msg")).equals("null")) {
				app.getMemberProfile().setmPointErrMsg(responseObj.optString("err_msg"));

				return null;
			}
			else {
				// MPointRecord ArrayList
				ArrayList<MPointRecord> mPointRecords = new ArrayList<>();
				// Records are added in array order, one MPointRecord per element.
				for (int i = 0; i < jaRecords.length(); i++) {
					MPointRecord mPointRecord = new MPointRecord(jaRecords.getJSONObject(i));

					mPointRecords.add(mPointRecord);
				}

				// record_sn is saved only on success. After an error reply, the profile keeps its
				// earlier value.
				app.getMemberProfile().setmPointRecSn(responseObj.optString("record_sn"));

				return mPointRecords;
			}
		} catch (Exception e) {
			// Failures are logged, and the listener receives null.
			Log.e("GetMPointRecord", "Failed to get point records", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<MPointRecord> mPointRecords) {
		super.onPostExecute(mPointRecords);
		if (listener != null) {
			listener.onTaskCompleted(mPointRecords);
		}
	}

	public class Request {
		private String phone;
		private String appType;
		private String appId;
		private String appVer;
		private String querySn;

		public Request(String phone, String appType, String appId, String appVer, String querySn) {
			this.phone = phone;
			this.appType = appType;
			this.appId = appId;
			this.appVer = appVer;
			this.querySn = querySn;
		}
	}

}
