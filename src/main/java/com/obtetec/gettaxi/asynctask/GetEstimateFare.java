/*
 * Estimates taxi fares and the driving route for an ordered list of waypoints by posting them to
 * the fare service. Each Request turns its Address list into JSON and, as a side effect, clears
 * the task's isCompleteAddress flag. doInBackground reads that flag to decide whether to send
 * use_waypoint_addr. The reply's fare_info becomes two maps keyed by dynamic_flag, and the route
 * is parsed according to the route_api the server names. onCancelled sets a flag so that a late
 * result is not delivered.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.gettaxi.bean.EstimateFare;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.MapApiType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetEstimateFare extends AsyncTask<GetEstimateFare.Request, Void, GetEstimateFare.Response> {
	/**
	 * Starts true and only ever becomes false, once pointToJsonArray finds an address lacking a
	 * city or district. A task is therefore good for one execution.
	 */
	public boolean isCompleteAddress = true;
	/**
	 * Set from onCancelled and checked in onPostExecute.
	 */
	public boolean isCanceled;
	public TaxiApp app;
	public OnTaskCompleted<Response> listener;

	public class Response {
		public HashMap<String, String> fareList;
		public HashMap<String, EstimateFare> newFareList;
		public DirectionBean direction;

		public Response(HashMap<String, String> fareList,
		                HashMap<String, EstimateFare> newFareList,
		                DirectionBean direction) {
			this.fareList = fareList;
			this.newFareList = newFareList;
			this.direction = direction;
		}

		public HashMap<String, String> getFareList() {
			return fareList;
		}

		public HashMap<String, EstimateFare> getNewFareList() {
			return newFareList;
		}

		public DirectionBean getDirection() {
			return direction;
		}
	}

	/**
	 * An inner class, so it reaches the outer task's isCompleteAddress. Create it with task.new
	 * Request(...) on the same task that will run it.
	 */
	public class Request {
		public MapApiType mapApiType;
		public ArrayList<Address> point;

		public Request(MapApiType mapApiType, ArrayList<Address> point) {
			this.mapApiType = mapApiType;
			this.point = point;
		}

		/**
		 * A waypoint that throws while being serialized is logged and skipped, so the array can be
		 * shorter than point. Waypoints that succeed keep their order.
		 */
		public final JSONArray pointToJsonArray() throws Exception {
			JSONArray jarry = new JSONArray();
			for (Address item : point) {
				try {
					JSONObject jobj = new JSONObject();
					// 經緯度格式為小數點後6位長度字串
					jobj.put("lng", String.format(Locale.TAIWAN, "%.6f", item.getLocation().longitude));
					jobj.put("lat", String.format(Locale.TAIWAN, "%.6f", item.getLocation().latitude));
					jobj.put("PostalCode", item.getPostalCode());
					jobj.put("City", item.getCountry());
					jobj.put("CityArea", item.getDistrict());
					jobj.put("Street", item.getStreet());
					jobj.put("Address", item.getAddress());
					jobj.put("Full", item.getDisplay());
					jobj.put("Precise", item.getPrecise());
					jarry.put(jobj);
					// The check runs after jarry.put, so an address that fails it is still sent.
					// Only the flag changes.
					if (isCompleteAddress &&
                            (item.getCountry().length() == 0 || item.getCountry().length() == 0
                                    || item.getDistrict().length() == 0)) {
						isCompleteAddress = false;
					}
				} catch (Exception e) {
					CrashUtil.logException(e);
				}
			}
			return jarry;
		}
	}

	public GetEstimateFare(TaxiApp app, OnTaskCompleted<Response> listener) {
		this.app = app;
		this.listener = listener;
	}

	@Override
	public Response doInBackground(Request... params) {
		Response result = null;
		try {
			HttpConnection conn = new HttpConnection();
			Request request = params[0];
			JSONObject jobj = new JSONObject();
			jobj.put("app_type", app.getString(R.string.appTypeNew));
			jobj.put("phone", app.getPhone());
			String sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN)
					.format(new Date(System.currentTimeMillis()));
			jobj.put("need_time", sdf);
			jobj.put("route_api", request.mapApiType.name());
			// This call must come before the isCompleteAddress test below, since it is what clears
			// the flag.
			jobj.put("waypoints", request.pointToJsonArray());
			String locale = app.getLocaleStr();
			// use_waypoint_addr is sent only when the locale string is zh_TW and every waypoint
			// had a city and a district. Otherwise the key is left out.
			if (locale.equals("zh_TW") && isCompleteAddress) {
				jobj.put("use_waypoint_addr", true);
			}
			jobj.put("goal", "meter");
			conn.setUrl("https://fare.example/api/v6.0/estfare/getestfare");
			conn.post(jobj.toString(), HttpConnection.MEDIA_TYPE_JSON);

			// A null or empty body skips parsing and returns null without logging anything.
			if (conn.getResponseData() != null && !conn.getResponseData().isEmpty()) {
				JSONObject resObj = new JSONObject(conn.getResponseData());
				JSONArray fareInfo = resObj.getJSONArray("fare_info");
				HashMap<String, String> tmpDisplayData = new HashMap<>(fareInfo.length());
				HashMap<String, EstimateFare> tmpStoreData = new HashMap<>(fareInfo.length());
				// Both maps use dynamic_flag as the key. If two entries share a flag, the later
				// one replaces the earlier one in both maps.
				for(int i = 0; i < fareInfo.length(); i++) {
					jobj = fareInfo.getJSONObject(i);
					tmpDisplayData.put(jobj.getString("dynamic_flag"), jobj.getString("fare_msg"));
					tmpStoreData.put(jobj.getString("dynamic_flag"), new EstimateFare(jobj));
				}

				// Only "google" and "here" produce a Response. Any other route_api value leaves
				// result null, even though the fares were parsed. A missing route_api throws and
				// is logged.
				switch (resObj.getString("route_api")) {
					case "google": {
						// Only the first Google route is used. Here routes are instead parsed from
						// the whole reply object.
						jobj = resObj.getJSONObject("route_api_response")
								.getJSONArray("routes")
								.getJSONObject(0);
						result = new Response(
								tmpDisplayData, tmpStoreData,
								DirectionBean.initByGoogleApi(jobj)
						);
						break;
					}
					case "here": {
						result = new Response(
								tmpDisplayData, tmpStoreData,
								DirectionBean.initByHereApi(resObj)
						);
						break;
					}
				}
			}
		} catch (Exception e) {
			CrashUtil.logException(e);
		}
		return result;
	}

	@Override
	public void onPostExecute(Response result) {
		// Guards against delivering a result after cancellation, so the listener hears nothing for
		// a cancelled task.
		if (isCanceled)
			return;

		super.onPostExecute(result);
		if (listener != null) {
			listener.onTaskCompleted(result);
		}
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		isCanceled = true;
	}
}
