/*
 * Looks up a fare that was already quoted, by its id, and turns the server's JSON reply into a
 * PreFare off the main thread. doInBackground posts the id. It reads the echoed "request" block to
 * choose the map routing type and copy the trip options, and it builds the PreFare from the
 * "response" block. Any exception is logged and gives null, so the listener must accept null. Once
 * onCancelled has run, onPostExecute drops the result without calling the listener.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.MapApiType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPreFareInfo extends AsyncTask<String, Void, PreFare> {
    private TaxiApp app;
    private OnTaskCompleted<PreFare> listener;
    private boolean isCanceled;

    public GetPreFareInfo(TaxiApp app, OnTaskCompleted<PreFare> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected PreFare doInBackground(String... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // params[0] must hold the fare id. Calling execute with no arguments throws here, and
            // the catch turns that into a null result.
            String fareId = params[0];
            // 新增輸入參數
            JSONObject body = new JSONObject();
            body.put("fareid", fareId);

            // 設定網址及Method
            connection.setUrl("https://fare.cabline.example/api/v3.0/fixfare/getfareinfo");
            connection.post(body.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // 收到JSONObject
            JSONObject response = new JSONObject(connection.getResponseData());
            JSONObject request = response.getJSONObject("request");
            MapApiType mapApiType;
            // Only the exact text "google" picks the Google routing type. "here" and any other
            // value fall back to HERE. A missing "route_api" key throws and makes the whole result
            // null.
            switch (request.getString("route_api")) {
                case "google":
                    mapApiType = MapApiType.google;
                    break;
                case "here":
                default:
                    mapApiType = MapApiType.here;
                    break;
            }
            PreFare preFare = new PreFare(
                    response.getJSONObject("response"), mapApiType);
            // optJSONObject gives null when "coupon" is absent or is not an object, which leads to
            // the empty-string branch below instead of a failure. The four getString fields that
            // follow are required, and any one of them missing aborts the parse.
            JSONObject coupon = request.optJSONObject("coupon");
            preFare.setCarClass(request.getString("car_class"));
            preFare.setDiscountMode(request.getString("discount_mode"));
            preFare.setReturnTrip(request.getString("return_trip"));
            preFare.setNeedTime(request.getString("need_time"));
            // discount_formula is optional and becomes "" when absent.
            preFare.setDiscountFormula(request.optString("discount_formula", ""));

            // When a coupon exists, both callflag and amt must be present or the task returns
            // null. Without a coupon, both fields get empty strings.
            if (coupon != null) {
                preFare.setCallflag(coupon.getString("callflag"));
                preFare.setAmt(coupon.getString("amt"));
            } else {
                preFare.setCallflag("");
                preFare.setAmt("");
            }
            return preFare;
        } catch (Exception exception) {
            CrashUtil.logException(exception);
        }
        return null;
    }

    @Override
    protected void onPostExecute(PreFare preFare) {
        // isCanceled is set in onCancelled. Checking it first means a cancelled task never
        // notifies the listener.
        if (isCanceled) return;
        super.onPostExecute(preFare);
        if (listener != null) {
            listener.onTaskCompleted(preFare);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        isCanceled = true;
    }

    /**
     * Holds the parameters of a fare query: the route points, car class, discount and return-trip
     * options, and the coupon and dynamic-price flags.
     */
    public class Request {
        private MapApiType mapApiType;
        private ArrayList<Address> point;
        private String carClass;
        private String discountMode;
        private Boolean returnTrip;
        private String dynamicFlag;
        private String dispatchCond;
        private String fareLock;
        private String fareCheck;
        private String callflag;
        private String amt;
        private String dynamicFlagFlag;

        public Request(MapApiType mapApiType, ArrayList<Address> point, String carClass, String discountMode,
                       Boolean returnTrip, String dynamicFlag, String dispatchCond, String fareLock, String fareCheck,
                       String callflag, String amt, String dynamicFlagFlag) {
            this.mapApiType = mapApiType;
            this.point = point;
            this.carClass = carClass;
            this.discountMode = discountMode;
            this.returnTrip = returnTrip;
            this.dynamicFlag = dynamicFlag;
            this.dispatchCond = dispatchCond;
            this.fareLock = fareLock;
            this.fareCheck = fareCheck;
            this.callflag = callflag;
            this.amt = amt;
            this.dynamicFlagFlag = dynamicFlagFlag;
        }

        /**
         * Builds one {"lat","lng"} object per address, in list order. An address whose conversion
         * throws is logged and skipped, so the array can be shorter than the list.
         */
        private JSONArray pointToJson() {
            JSONArray array = new JSONArray();
            for (Address p : point) {
                try {
                    JSONObject value = new JSONObject();
                    value.put("lat", p.getLocation().latitude);
                    value.put("lng", p.getLocation().longitude);
                    array.put(value);
                } catch (Exception exception) {
                    CrashUtil.logException(exception);
                }
            }
            return array;
        }

        /**
         * Packs the coupon and dynamic flag fields into one object. It returns null only if a put
         * throws.
         */
        private JSONObject pointToJsonCouponObject() {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("callflag", callflag);
                jsonObject.put("amt", amt);
                jsonObject.put("dynamic_flag", dynamicFlag);
                jsonObject.put("dynamic_flag_flag", dynamicFlagFlag);
                return jsonObject;
            } catch (Exception exception) {
                CrashUtil.logException(exception);
            }
            return null;
        }
    }
}
