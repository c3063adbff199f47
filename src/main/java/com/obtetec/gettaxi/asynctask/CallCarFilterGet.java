/*
 * Fetches dispatch filter entries and member information for the app's phone number and a
 * password, then matches each filter entry to a condition in the app's dispatch settings, grouping
 * the matches by bfleet id into new Business objects. When the reply lacks the filter list or the
 * member info, the copies cached in preferences from an earlier run are used instead. Whichever
 * values were used, the filters, member info, password and version are written back to preferences
 * for the next call. The result goes to the listener on the UI thread as a Response, or as null
 * when anything outside the per-entry loop throws.
 */
package com.obtetec.gettaxi.asynctask;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Business;
import com.obtetec.gettaxi.data.CallCarInfo;
import com.obtetec.gettaxi.data.Condition;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallCarFilterGet extends BaseAsyncTask<String, Void, CallCarFilterGet.Response> {
    private TaxiApp app;
    private OnTaskCompleted<Response> listener;

    public CallCarFilterGet(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected Response doInBackground(String... params) {
        try {
            String callCarPwd = params[0];
            // An empty argument means use the password saved from the last successful run, which
            // is stored again at the end from the returned member info.
            if (callCarPwd.length() == 0) {
                callCarPwd = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("callcar_password", "");
            }
            SharedPreferences preferences = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE);

            // ------------------------- 向 CallCar 取得外叫過濾資料 -------------------------
            JSONObject json = new JSONObject();
            json.put("phone", app.getPhone());
            json.put("password", callCarPwd);
            // Sends the version string saved from the previous reply, or an empty string when none
            // has been saved yet.
            json.put("version_dt", preferences.getString("callcar_version", ""));

            HttpConnection httpConnection = new HttpConnection();
            // Uses the connection's own default timeout for this call.
            httpConnection.post("https://ccbiz.service.example/api/v1.1/loginpack/getccbizinfo", HttpConnection.MEDIA_TYPE_JSON, json.toString(), httpConnection.getTimeOut());

            json = new JSONObject(httpConnection.getResponseData());
            JSONArray callCarFilterArray = json.optJSONArray("filter_json");
            if(callCarFilterArray == null) {
                // If the reply has no filter_json and nothing is cached yet, new JSONArray("")
                // throws and the whole task returns null.
                callCarFilterArray = new JSONArray(preferences.getString("callcar_filter", ""));
            }
            ArrayList<Business> appBusinessArray = app.getDispatchSettings().getBusiness();
            ArrayList<Business> callCarBusinessArray = new ArrayList<>();

            // ------------------------- 分析 CallCar 取得的外叫過濾資料 -------------------------
            for (int i = 0; i < callCarFilterArray.length(); i++) {
                // Each entry is handled inside its own try, so an entry missing bfleet_id or
                // condition is logged and skipped while the rest are still processed.
                try {
                    JSONObject businessJson = callCarFilterArray.getJSONObject(i);
                    String businessId = businessJson.getString("bfleet_id");
                    String conditionCode = businessJson.getString("condition");

                    // 在 app business 中尋找第一個符合 bfleetId 的元件
                    BUSINESS_LOOP:
                    for (Business item : appBusinessArray) {
                        // Only the first business with a matching bfleet id is examined; if none
                        // of its conditions carries the code, the break below drops the entry even
                        // when a later business has the same id.
                        if (businessId.equals(item.getBfleetId())) {
                            for (Condition condition : item.getCondition()) {
                                if (conditionCode.equals(condition.getCode())) {
                                    // The new condition is based on the matched one, with the
                                    // entry's overrides applied; any override missing from the
                                    // entry is passed as "".
                                    Condition callCarCondition = new Condition(condition,
                                            businessJson.optString("new_name", ""), // 取代掉原本的 name
                                            businessJson.optString("fleet_id", ""),
                                            businessJson.optString("data_fleet", ""),
                                            businessJson.optString("dynamic_flag", ""),
                                            businessJson.optString("dispatch_cond", ""));

                                    // 如果這個 bfleetId 尚未存在於 callCarBusiness，就先建立一個
                                    Business callCarBusiness = null;
                                    // Groups matches by bfleet id in the order each id is first
                                    // seen; entries (A,c1), (B,c2), (A,c3) give [A with c1 and c3,
                                    // B with c2].
                                    for (Business target : callCarBusinessArray) {
                                        if (businessId.equals(target.getBfleetId())) {
                                            callCarBusiness = target;
                                            break;
                                        }
                                    }
                                    if (callCarBusiness == null) {
                                        // Each bfleet id gets exactly one new Business, created on
                                        // its first match and starting without conditions.
                                        callCarBusiness = Business.copyWithoutCondition(item);
                                        callCarBusinessArray.add(callCarBusiness);
                                    }
                                    callCarBusiness.getCondition().add(callCarCondition);
                                    break BUSINESS_LOOP;    // 找到就離開
                                }
                            }
                            break;    // 只檢查第一個符合的 business
                        }
                    }
                } catch (Exception e) {
                    CrashUtil.logException(e);
                }
            }
            if (callCarBusinessArray.size() == 0) {
                // When nothing matched, the list still holds one default Business, so callers
                // never get an empty list.
                callCarBusinessArray.add(new Business());    // 預設只有一個元件
            }

            JSONObject callCarInfo = json.optJSONObject("mem_info");
            if (callCarInfo == null) {
                // Same fallback as for the filters: with no mem_info in the reply and no cached
                // copy, parsing "" throws and the result is null.
                callCarInfo = new JSONObject(preferences.getString("callcar_info", ""));
            }
            CallCarInfo info = new CallCarInfo(callCarInfo);

            // 保存資料
            preferences.edit()
                    .putString("callcar_password", info.getPassword())
                    .putString("callcar_filter", callCarFilterArray.toString())
                    .putString("callcar_info", callCarInfo.toString())
                    .putString("callcar_version", json.optString("version_dt", ""))
                    .apply();

            return new Response(callCarBusinessArray, info);
        } catch (Exception e) {
            CrashUtil.logException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        if(listener != null)
            listener.onTaskCompleted(response);
    }

    /**
     * An inner, non-static class holding the grouped businesses and the parsed member info for the
     * listener.
     */
    public class Response {
        private ArrayList<Business> business;
        private CallCarInfo callCarInfo;

        public Response(ArrayList<Business> business, CallCarInfo callCarInfo) {
            this.business = business;
            this.callCarInfo = callCarInfo;
        }

        public ArrayList<Business> getBusiness() {
            return business;
        }

        public CallCarInfo getCallCarInfo() {
            return callCarInfo;
        }
    }

}
