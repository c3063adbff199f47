/*
 * Refreshes one work (a taxi dispatch record) from the server's detail endpoint. doInBackground
 * posts the work id, the device location and a readonly flag, then copies each section of the JSON
 * reply into the matching Work held in the app's work list. It then saves that Work to both WorkDb
 * and HistoryDb and, in call-car mode, may speak an arrival announcement. onPostExecute hands a
 * Response to the listener, or null on any failure. The Response wraps the Work and a flag telling
 * whether the extra_json fixFare_udt value changed.
 */
package com.obtetec.gettaxi.asynctask;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.WorkRecyclerAdapter;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.TextToSpeechUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs in the background; the listener is called on the UI thread with the result.
 */
public class GetWorkIdDetail extends BaseAsyncTask<String, Void, GetWorkIdDetail.Response> {

    public TaxiApp app;
    public OnTaskCompleted<Response> listener;

    public GetWorkIdDetail(TaxiApp app, OnTaskCompleted<Response> listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    public Response doInBackground(String... strings) {
        String response = "";
        HttpConnection connection = new HttpConnection();
        try {
            // 取得參數
            String workId = strings[0];
            String detail = strings[1];
            String readOnly = strings[2];

            // 取得位置資訊
            JSONObject jsonObject = new JSONObject();
            Location location = UiHelper.getLocation(app);
            // Formats the location fix time, for example 2024-01-02 03:04:05.
            SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

            jsonObject.put("work_id", workId);
            // user_x is the longitude and user_y the latitude, each with six decimals (121.5
            // becomes "121.500000"). Both are sent as empty strings when there is no location fix.
            jsonObject.put("user_x", location == null ? "" : String.format(Locale.TAIWAN, "%.6f", location.getLongitude()));
            jsonObject.put("user_y", location == null ? "" : String.format(Locale.TAIWAN, "%.6f", location.getLatitude()));
            jsonObject.put("user_gps_dt", location == null ? "" : standardDateFormat.format(new Date(location.getTime())));
            jsonObject.put("readonly", readOnly);

            // 連接網路並取得回應資料
            connection.setUrl("https://dispatch.example/ccapp/cgi/get.do/widDetailGet");
            HashMap<String, String> params = new HashMap<>(1);
            params.put("json", jsonObject.toString());
            connection.post(params);
            // Kept in the outer variable so the catch block can log the raw reply.
            response = connection.getResponseData();

            // 解析回應資料
            JSONObject jsonResponse = new JSONObject(response);
            if ("OK".equals(jsonResponse.getString("status"))) {
                // Only works already in the app's in-memory list are updated. For an unknown id,
                // null is returned and nothing is saved.
                Work work = app.getWorkList().get(workId);
                if (work == null) {
                    return null;
                } else {
                    // Captured before any updates so the Response can report whether extra_json
                    // changed it.
                    String fixfareUdt = work.getFixfareUdt();
                    JSONObject dispatchState = jsonResponse.optJSONObject("dispatch_state");
                    if(dispatchState != null) {
                        work.getDispatchState().setFromDispatchState(dispatchState);
                    }
                    JSONObject dispatch = jsonResponse.optJSONObject("dispatch");
                    if (dispatch != null) {
                        work.getDispatchState().setFromDispatch(dispatch);
                    }
                    JSONObject payState = jsonResponse.optJSONObject("pay_state");
                    if (payState != null) {
                        work.getPayState().set(payState);
                    }
                    JSONObject pay = jsonResponse.optJSONObject("pay");
                    // The payment method is applied only when the pay state is not 1 and pay_state
                    // has no cancel key.
                    if (pay != null && (work.getPayState().getState() != 1 && (payState == null || !payState.has("cancel")))) {
                        work.getPayState().setPaymethod(pay);
                    }
                    if(pay != null && pay.optString("tip").length() > 0) {
                        // A tip that is not an integer throws here. The outer catch then returns
                        // null, skips the database writes, and leaves the sections already applied
                        // in memory.
                        work.getPayState().setTip(Integer.valueOf(pay.optString("tip")));
                    }
                    JSONObject dpoint = jsonResponse.optJSONObject("dpoint");
                    // Uses the same guard as the payment method, so the selected ticket is left
                    // alone when the pay state is 1 or pay_state is cancelled.
                    if (dpoint != null  && (work.getPayState().getState() != 1 && (payState == null || !payState.has("cancel")))) {
                        work.getPayState().setSelectedTicketId(dpoint.optString("TicketId"));
                    }
                    JSONObject voucher = jsonResponse.optJSONObject("voucher");
                    if (voucher != null) {
                        work.getPayState().setSigning(workId, voucher);
                    }
                    JSONObject ccard = jsonResponse.optJSONObject("ccard");
                    if (ccard != null) {
                        work.getPayState().setCard(ccard);
                    }
                    JSONObject coupon = jsonResponse.optJSONObject("coupon");
                    if (coupon != null) {
                        work.getPayState().setCoupon(coupon);
                    }
                    JSONObject car = jsonResponse.optJSONObject("car");
                    if (car != null) {
                        work.getCarInfo().setFromDetailCar(car);
                    }
                    JSONObject book = jsonResponse.optJSONObject("book");
                    if (book != null) {
                        work.getDispatchState().setFromBook(book);
                    }
                    JSONObject extra = jsonResponse.optJSONObject("extra_json");
                    if (extra != null) {
                        work.getDispatchState().setFromExtra(extra);
                        work.setFixfareUdt(extra.optString("fixFare_udt", work.getFixfareUdt()));
                        String mid_udt = extra.optString("mid_udt", "");
                        if (mid_udt != null) {
                            work.setExtraMidUdt(mid_udt);
                        }

                        // Points are built only while the work has none, so the first reply with
                        // points sets them and later replies never replace them.
                        JSONArray jsonArray = extra.optJSONArray("points");
                        if (jsonArray != null && work.getDispatchState().getPoint() == null) {
                            ArrayList<Address> points = new ArrayList<Address>(jsonArray.length());
                            for ( int i = 0; i < jsonArray.length(); i++ ) {
                                // Each point reads gpsy as latitude and gpsx as longitude, the
                                // same axes as the request. visible is false only for "0" and
                                // defaults to true. guide, dph and danger are parsed with Gson
                                // only when their key is present. A non-object array element makes
                                // optJSONObject return null and aborts the whole update.
                                points.add(
                                        new Address(
                                                jsonArray.optJSONObject(i).optString("display", ""),
                                                new LatLng(
                                                        jsonArray.optJSONObject(i).optDouble("gpsy"),
                                                        jsonArray.optJSONObject(i).optDouble("gpsx")),
                                                jsonArray.optJSONObject(i).optString("addr", ""),
                                                !"0".equals(jsonArray.optJSONObject(i).optString("visible", "1")),
                                                jsonArray.optJSONObject(i).optString("navi", ""),
                                                jsonArray.optJSONObject(i).optString("addr_mark", ""),
                                                jsonArray.optJSONObject(i).optString("addr_desc", ""),
                                                jsonArray.optJSONObject(i).optString("City", ""),
                                                jsonArray.optJSONObject(i).optString("CityArea", ""),
                                                jsonArray.optJSONObject(i).optString("Street", ""),
                                                jsonArray.optJSONObject(i).optString("number", ""),
                                                jsonArray.optJSONObject(i).optString("Precise", ""),
                                                jsonArray.optJSONObject(i).optString("postalCode", ""),
                                                jsonArray.optJSONObject(i).has("guide")
                                                        ? new Gson().fromJson(jsonArray.optJSONObject(i).optString("guide"), Address.Guide.class)
                                                        : null,
                                                jsonArray.optJSONObject(i).has("dph")
                                                        ? new Gson().fromJson(jsonArray.optJSONObject(i).optString("dph"), Address.Dph.class)
                                                        : null,
                                                jsonArray.optJSONObject(i).has("danger")
                                                        ? new Gson().fromJson(jsonArray.optJSONObject(i).optString("danger"), Address.Danger.class)
                                                        : null,
                                                jsonArray.optJSONObject(i).optString("localeDisplay", "")
                                        ));
                            }
                            work.getDispatchState().setPoint(points);
                        }
                        JSONObject fixFare = extra.optJSONObject("fixFare");
                        // True only when the dispatch section has isMeterCallCar equal to "1".
                        // When there is no dispatch section the result is false.
                        boolean isCallCar = dispatch != null && (dispatch.optString("isMeterCallCar") != null && dispatch.optString("isMeterCallCar").equals("1"));
                        // The dynamic flag from fixFare is stored only for non-meter-call-car
                        // works and only when it is non-empty.
                        if (fixFare != null && !isCallCar) {
                            if(fixFare.optString("dynamic_flag") != null && fixFare.optString("dynamic_flag").length() > 0) {
                                work.getDispatchState().setDynamicFlag(fixFare.optString("dynamic_flag"));
                            }
                        }
                    }
                    JSONObject car_func = jsonResponse.optJSONObject("car_func");
                    if (car_func != null) {
                        // Both the chat and the payment settings of the car info are read from the
                        // same car_func object.
                        work.getCarInfo().setChatFunc(car_func);
                        work.getCarInfo().setWidPay(car_func);
                    }
                    JSONObject dph_site = jsonResponse.optJSONObject("dph_site");
                    if(dph_site != null){
                        work.getDispatchState().setFromDph(dph_site);
                    }
                    JSONObject dph_svc = jsonResponse.optJSONObject("dph_svc");
                    if(dph_svc != null){
                        work.getDispatchState().setFromDphService(dph_svc);
                    }
                    // Stores the detail value the caller passed in, not anything from the reply.
                    work.setDetail(detail);

                    // The work is written to both databases, each opened just for that write and
                    // closed right after.
                    WorkDb workDb = new WorkDb(app);
                    workDb.open();
                    workDb.update(work);
                    workDb.close();

                    HistoryDb historyDb = new HistoryDb(app);
                    historyDb.open();
                    historyDb.update(work);
                    historyDb.close();
                    // In call-car mode with state 2, speaks the plate or car number followed by
                    // the estimated minutes. Failures are logged and do not stop the Response.
                    if(TaxiApp.isCallCar() && work.getState() == 2) {
                        try {
                            StringBuilder sb = new StringBuilder();
                            if ("plate".equals(work.getCarInfo().getDrvDisplay())) {
                                sb.append("車牌號碼 ");
                                // replace("", " ") puts a space around every character ("AB1"
                                // becomes " A B 1 "), so the number is read out character by
                                // character.
                                sb.append(work.getCarInfo().getCarId().replace("", " "));
                                sb.append(" ");
                            } else {
                                sb.append("車輛編號 ");
                                sb.append(work.getCarInfo().getCarNo5().replace("", " "));
                                sb.append(" ");
                            }
                            sb.append("將於 ");
                            sb.append(WorkRecyclerAdapter.getEstimateTime(work));
                            sb.append(" 分鐘到達。");
                            TextToSpeechUtils.play(app, sb.toString());
                        } catch (Exception e) {
                            CrashUtil.logException(e);
                        }
                    }
                    // prefareUpdate is true when fixFare_udt differs from its earlier value. For
                    // example, "a" before and "b" from extra_json gives true.
                    return new Response(work, !fixfareUdt.equals(work.getFixfareUdt()));
                }
            }
        }
        catch (Exception e) {
            // The raw reply is logged, or an empty string if the failure came before any reply
            // arrived.
            CrashUtil.logException(e, "response", response);
        }
        // Reached when the status is not OK or an exception was caught.
        return null;
    }

    @Override
    public void onPostExecute(Response response) {
        super.onPostExecute(response);

        // The listener is also called with null, so it must handle a failed refresh.
        if (listener != null) {
            listener.onTaskCompleted(response);
        }
    }

    /**
     * Inner class, so each instance keeps a reference to the task that created it.
     */
    public class Response {
        public Work work;
        public boolean prefareUpdate;

        public Response(Work work, boolean prefareUpdate) {
            this.work = work;
            this.prefareUpdate = prefareUpdate;
        }

        public Work getWork() {
            return work;
        }

        public boolean isPrefareUpdate() {
            return prefareUpdate;
        }
    }
}
