/*
 * Fetches the member's coupons in the background. doInBackground builds a JSON body from the app
 * type, the member's phone and the fields of one Request, then posts it. It turns every
 * numeric-keyed entry of the reply object into a PayCouponBean. A successful parse also stamps
 * "last_get_coupon" in the "PickTeam" preferences. onPostExecute passes the list to the listener
 * on the main thread, or null when the reply was empty or any exception occurred.
 */
package com.obtetec.gettaxi.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.net.HttpConnection;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class GetCouponV6 extends AsyncTask<GetCouponV6.Request, Void, ArrayList<PayCouponBean>> {

	private OnTaskCompleted<ArrayList<PayCouponBean>> listener;
	private TaxiApp app;

	public GetCouponV6(TaxiApp app, OnTaskCompleted<ArrayList<PayCouponBean>> listener) {
		super();
        this.app = app;
		this.listener = listener;
	}

	@Override
	protected ArrayList<PayCouponBean> doInBackground(Request... params) {
        // Only the first Request is read, and this line sits outside the try block, so executing
        // with no arguments throws here instead of returning null.
        Request parameters = params[0];
		
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("apptype", app.getString(R.string.appType));
			jsonObject.put("subtype", parameters.subType);
			jsonObject.put("memid", app.getPhone());
			jsonObject.put("use", parameters.used);
			jsonObject.put("filter", "C");
			// When selectCouponType is null, JSONObject.put with a null value leaves the key out
			// of the body.
			jsonObject.put("select_coupon_type", (parameters.selectCouponType != null) ? parameters.selectCouponType : null);
			
			HttpConnection urlConnection = new HttpConnection();
			urlConnection.setUrl("https://payapi.dispatch.example/coupapi/qry_coupon.php");
			urlConnection.post(jsonObject.toString(), HttpConnection.MEDIA_TYPE_JSON);
			
			if (urlConnection.getResponseData() != null && !urlConnection.getResponseData().isEmpty()) {
				JSONObject obj = new JSONObject(urlConnection.getResponseData());
				
				// The capacity is only a sizing hint; Math.max keeps it from going negative when
				// the reply has fewer than two keys.
				ArrayList<PayCouponBean> couponList = new ArrayList<>(Math.max(0, obj.length() - 2));
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Coupons are the entries whose key is all digits, e.g. "0" or "12"; any other
					// key in the reply is skipped.
					if (key.matches("\\d+")) {
						couponList.add(new PayCouponBean(obj.getJSONObject(key)));
					}
				}

				// The timestamp is written only after a non-empty reply parsed, so failed calls
				// leave it untouched; apply() saves asynchronously.
				app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
						.edit()
						.putLong("last_get_coupon", System.currentTimeMillis())
						.apply();
				return couponList;
			}
		} catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
		
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<PayCouponBean> couponList) {
		super.onPostExecute(couponList);
		try {
			// If the listener throws, it is called a second time with null; an exception from that
			// second call is not caught.
			listener.onTaskCompleted(couponList);
		} catch (Exception e) {
			listener.onTaskCompleted(null);
		}
	}
	
	/**
	 * Because it is a non-static inner class, a Request needs an enclosing GetCouponV6 instance,
	 * e.g. task.new Request(type, sub, used).
	 */
	public class Request {
		
		private String selectCouponType;
		private String subType;
		private String used;
		
		public Request(String selectCouponType, String subType, String used) {
			this.selectCouponType = selectCouponType;
			this.subType = subType;
			this.used = used;
		}

	}

}
