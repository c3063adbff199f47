/*
 * Loads the list of payment methods on a background thread and stores it on the application as
 * mMpayMethod, falling back in steps when the fetch fails. doInBackground posts the appType string
 * to the server, caches the raw reply under "MPayMethod" in the "PickTeam" preferences and builds
 * an MPayMethod from it. On an exception it rebuilds from the cached reply, or from the built-in
 * defValue when nothing is cached, and last from defValue alone if the cached text will not parse.
 * Callers read the result from mCtx.mMpayMethod, since the task returns nothing.
 */
package com.obtetec.gettaxi.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.MPayMethod;
import com.obtetec.gettaxi.net.HttpsURLConnection_POST;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 取得付款參數
 */
public class MPayParam extends AsyncTask<Void, Void, Void>{

	private TaxiApp mCtx;

	private String defValue;
	private JSONObject defaultjo;

	public MPayParam(TaxiApp Ctx) {
		super();
		this.mCtx = Ctx;
		// Built-in fallback list in the same shape as the server reply, with a credit card entry
		// and a signing entry plus the shared description texts; it is used when no reply has been
		// cached or the cached one cannot be parsed.
		defValue = "{"+
					"\"dataList\":[{"+
					"\"code\":\"credit\","+
					"\"title\":\"信用卡支付\","+
					"\"type\":\"1\","+
					"\"urlFirst\":\"0\","+
					"\"url\":\"\","+
					"\"desc\":\"請選一張卡，按『掃司機QR碼』或『輸入司機代碼』。用紅利點抵車資請按『用紅利』。\","+
					"\"couponAllowed\":\"0\","+
					"\"ccReward\":\"0\","+
					"\"currency\":\"0\","+
					"\"adType\":\"\","+
					"\"noDiscount\":\"0\","+
					"\"osDrive\":\"0\""+
					"},{"+
					"\"code\":\"signing\","+
					"\"title\":\"企業電子簽單\","+
					"\"type\":\"3\","+
					"\"urlFirst\":\"0\","+
					"\"url\":\"\","+
					"\"desc\":\"請下方選一張電子簽單，再掃司機QR碼或輸入5碼司機代碼。注意簽單不可與其他優惠同時使用\","+
					"\"couponAllowed\":\"0\","+
					"\"ccReward\":\"0\","+
					"\"currency\":\"0\","+
					"\"adType\":\"\","+
					"\"noDiscount\":\"1\","+
					"\"osDrive\":\"0\""+
					"}"+
					"],"+
					"\"normalTranc\":\"付款授權中，請稍後\","+
					"\"pollAmountDesc\":\"請提醒司機輸入金額\","+
					"\"needAcmountTransactDesc\":\"先請司機輸入金額後，再等待付款授權完\","+
					"\"status\":\"OK\","+
					"\"mainDescript\":\"178 Pay是路邊招車或現金叫車上車後，要更改成電子付款時使用。如您叫車時，已指定信用卡或電子簽單，就能直接電子付款，不必用178 Pay更改。\\r\\n\\r\\n如需用178 Pay 改電子付款方式，請您\\r\\n(1) 選定信用卡或電子簽單，\\r\\n(2) 掃司機QR碼或輸入司機代碼。\\r\\n\\r\\n如有疑問，請手機直撥55178由客服專員協助。\","+
					"\"needAmountDesc\":\"按下一步後，由司機輸入\""+
					"}";
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.i("AsyncTask", getClass().getSimpleName() + " start.");
		// create json directly
		JSONStringer json= new JSONStringer();
		try {
			json.object(). //start json data
				key("appType").
				value(mCtx.getString(R.string.appType)).
				endObject();
			//encode json object
			String tmc_api = "https://ap.fleet.example:40064/taxi/creditpaycategory?json=" + URLEncoder.encode(json.toString(),"UTF-8");
			HttpsURLConnection_POST tmp = new HttpsURLConnection_POST(mCtx, tmc_api, null);
			String strJSON = tmp.sendHttpURLConnectionPOST();
			JSONObject jo = new JSONObject(strJSON);
			// The raw reply is cached before MPayMethod is built, so it is stored even if building
			// from it then fails; commit() writes synchronously, which does not block the UI
			// because this runs on the background thread.
			SharedPreferences sp = mCtx.getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
			sp.edit().putString("MPayMethod", strJSON).commit();
			mCtx.mMpayMethod = new MPayMethod(jo);
			defaultjo = new JSONObject(defValue);
		}catch (Exception e){
			SharedPreferences sp = mCtx.getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
			// getString returns defValue when no reply has been cached yet, so on a first run
			// without network the built-in list is used.
			String jsstr = sp.getString("MPayMethod", defValue);
			try {
				JSONObject jo = new JSONObject(jsstr);
				mCtx.mMpayMethod = new MPayMethod(jo);
			} catch (Exception ee){
				// Reached when the cached text cannot be turned into an MPayMethod; if the
				// built-in list also fails, mMpayMethod keeps whatever value it had before.
				try {
					mCtx.mMpayMethod = new MPayMethod(new JSONObject(defValue));
				} catch (Exception eee) {
					Log.e("AsyncTask", getClass().getSimpleName() + " default list parse failed.");
				}
			}
		}
		return null;
	}
}
