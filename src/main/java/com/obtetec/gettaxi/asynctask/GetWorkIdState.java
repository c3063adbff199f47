/*
 * Polls the server for the current state of one work and merges dispatch, pay, car, ring list, pay
 * push and event data into the Work in the app's work list. It then saves the Work to WorkDb. When
 * the car's mid or the request time differs from the stored values, it also starts a
 * GetWorkIdDetail task on its own executor; that task then changes the same Work object
 * concurrently and reports to detailListener. A server state of "-1" marks the work as an error.
 * The listener receives the Work, or null when nothing could be updated.
 */
package com.obtetec.gettaxi.asynctask;

import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtetec.gettaxi.BaseAsyncTask;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.chatting.item.ChatRxRingItem;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.LocationUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWorkIdState extends BaseAsyncTask<String, Void, Work> {
    public TaxiApp app;
    public OnTaskCompleted<Work> listener;
    /**
     * Passed on to the GetWorkIdDetail task that getDetail starts, not used by this task itself.
     */
    public OnTaskCompleted<GetWorkIdDetail.Response> detailListener;
    /**
     * Kept in a field so the catch block can still return a work that was partly updated before an
     * exception.
     */
    public Work work;

    public GetWorkIdState(TaxiApp app, OnTaskCompleted<Work> listener, OnTaskCompleted<GetWorkIdDetail.Response> detailListener) {
        this.app = app;
        this.listener = listener;
        this.detailListener = detailListener;
    }

    @Override
    public Work doInBackground(String... strings) {
        HttpConnection connection = new HttpConnection();
        try {
            String workId = strings[0];
            // The readonly flag is sent unchanged. Missing arguments throw and are caught below.
            String readOnly = strings[1];
            JSONObject jsonObject = new JSONObject();
            Location currentLocation = LocationUtil.getCurrentLocation(app);
            SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            jsonObject.put("work_id", workId);
            jsonObject.put("user_x", currentLocation == null ? "" : String.format(Locale.TAIWAN, "%.6f", currentLocation.getLongitude()));
            jsonObject.put("user_y", currentLocation == null ? "" : String.format(Locale.TAIWAN, "%.6f", currentLocation.getLatitude()));
            jsonObject.put("user_gps_dt", currentLocation == null ? "" : standardDateFormat.format(new Date(currentLocation.getTime())));
            jsonObject.put("readonly", readOnly);
            // Always sends ck_redo as "1".
            jsonObject.put("ck_redo", "1");
            connection.setUrl("https://dispatch.example/ccapp/cgi/get.do/widStateGet");
            HashMap<String, String> params = new HashMap<>(1);
            params.put("json", jsonObject.toString());
            connection.post(params);
            JSONObject jsonResponse = new JSONObject(connection.getResponseData());
            if ("OK".equals(jsonResponse.getString("status"))) {
                work = app.getWorkList().get(workId);
                if (work == null) {
                    return null;
                } else {
                    // The previous state and mid are captured before any updates, so the sound
                    // check and the detail check below can compare old and new values.
                    int priState = work.getState();
                    String preMid = work.getCarInfo().getMid();
                    JSONObject dispatchState = jsonResponse.optJSONObject("dispatch_state");
                    if(dispatchState != null){
                        work.getDispatchState().setFromDispatchState(dispatchState);
                        // When the running app's package name is the call-car package and the
                        // state is 5 or 6, HistoryDb gets its call-car update.
                        if("com.obtetec.callcar".equals(TaxiApp.getAppContext().getPackageName()) && (work.getState() == 5 || work.getState() == 6)){
                            HistoryDb historyDb = new HistoryDb(TaxiApp.getAppContext());
                            historyDb.open();
                            historyDb.updateForCallcar(work.getWorkId());
                            historyDb.close();
                        }
                        // optDouble returns NaN for a missing upd_time, and NaN > 0 is false, so
                        // the end time is stored only for a real positive value.
                        if(work.getState() == 6 && dispatchState.optDouble("upd_time") > 0){
                            ChatPreferences.setWorkEndTimeWithWid(workId,dispatchState.optDouble("upd_time"));
                        }
                    }
                    JSONObject payState = jsonResponse.optJSONObject("pay_state");
                    if(payState != null){
                        work.getPayState().set(payState);
                    }
                    JSONObject car = jsonResponse.optJSONObject("car");
                    if ( car != null ) {
                        work.getCarInfo().setFromCar(car);
                    }
                    // Uses dispatch_request_dt when present and falls back to the stored detail,
                    // so a missing field counts as unchanged.
                    String _detail = jsonResponse.optString("dispatch_request_dt", work.getDetail());
                    // The condition groups as (preMid non-empty and (detail changed or mid changed
                    // by the car update)) or dispatch_state mid differs from preMid. For example,
                    // preMid "" with a dispatch_state mid of "123" still triggers a fetch through
                    // the second part.
                    if (preMid.length() > 0 && !(_detail.equals(work.getDetail()) && preMid.equals(work.getCarInfo().getMid())) || (dispatchState != null && !preMid.equals(dispatchState.optString("mid")))) {
                        getDetail(work, _detail);
                    }

                    // getJSONArray throws when ring_list is missing. The catch then returns the
                    // partly updated work without saving it to WorkDb.
                    JSONArray jsonArray = jsonResponse.getJSONArray("ring_list");
                    if(jsonArray!=null){
                        ArrayList<ChatRxRingItem> ringList = getRingList(jsonArray);
                        if(ringList!=null && ringList.size()>0){
                            // An empty list is ignored, so the previously stored rings are kept.
                            work.setRingList(ringList);
                        }
                    }

                    String extraMidUdt = jsonResponse.optString("extra_json_mid_udt","");
                    if (extraMidUdt != null) {
                        work.setExtraMidUdt(extraMidUdt);
                    }

                    JSONObject payPush = jsonResponse.optJSONObject("pay_push");
                    if (payPush != null) {
                        work.getPayState().setPage(payPush.optString("page", ""));
                        // optLong returns 0 for a missing timestamp, which is stored as "0".
                        work.getPayState().setPayPushTimeStamp(String.valueOf(payPush.optLong("timestamp")));
                        String qrCodeUrl = payPush.optString("qrcode", "");
                        if(qrCodeUrl.length() > 0) {
                            Uri qrCodeUri = Uri.parse(qrCodeUrl);
                            // Uses the xd and xb query parameters of the QR code link. All
                            // parameters also go into the map below; for a repeated key,
                            // getQueryParameter keeps the first value.
                            work.getPayState().setAmt(qrCodeUri.getQueryParameter("xd"));
                            work.getPayState().setEncode(qrCodeUri.getQueryParameter("xb"));
                            HashMap<String, String> dynamicParamMap = new HashMap<>();
                            for(String key : qrCodeUri.getQueryParameterNames()) {
                                dynamicParamMap.put(key, qrCodeUri.getQueryParameter(key));
                            }
                            work.getPayState().setDynamicParamMap(dynamicParamMap);
                        }
                    }

                    JSONObject eventObj = jsonResponse.optJSONObject("evtId_info");
                    if(eventObj != null){
                        work.getDispatchState().setFromEvent(eventObj);
                    }

                    WorkDb workDb = new WorkDb(app);
                    workDb.open();
                    workDb.update(work);
                    workDb.close();

                    // In call-car mode, plays the search_fail sound once when the state moves from
                    // 0 to 1. The player releases itself when playback ends.
                    if(TaxiApp.isCallCar() && work.getState() == 1 && priState == 0) {
                        MediaPlayer player = MediaPlayer.create(app, R.raw.search_fail);
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        player.start();
                    }
                    return work;
                }
            } else if ("-1".equals(jsonResponse.getString("state"))) {
                Work work = app.getWorkList().get(workId);
                if (work != null) {
                    // Marks the stored work as failed and saves it. An unknown id falls through to
                    // null.
                    work.getDispatchState().setStateError();
                    WorkDb workDb = new WorkDb(app);
                    workDb.open();
                    workDb.update(work);
                    workDb.close();
                    return work;
                }
            }
        }
        catch (Exception e) {
            CrashUtil.logException(e, "response", "");
            // Returns the work only if an OK reply had already set the field before the exception;
            // otherwise the result is null.
            if(work != null) {
                return work;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Work work) {
        super.onPostExecute(work);
        if (listener != null) {
            listener.onTaskCompleted(work);
        }
    }

    public final void getDetail(Work work, String detail) {
        // Each call creates a single-thread executor. shutdown lets the submitted task finish and
        // then stops the thread.
        GetWorkIdDetail task = new GetWorkIdDetail(app, detailListener);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A null readonly state is sent as "0".
        task.executeOnExecutor(executor, work.getWorkId(), detail, work.getDispatchState().getReadOnly() != null ? work.getDispatchState().getReadOnly() : "0");
        executor.shutdown();
    }
    /**
     * Converts the ring array into ChatRxRingItem objects with Gson, going through the array's
     * JSON text. A null array gives null.
     */
    public final ArrayList<ChatRxRingItem> getRingList(JSONArray jsonArray){
        ArrayList<ChatRxRingItem> ringList=null;
        if(jsonArray!=null){
            String jsonString = jsonArray.toString();
            Gson gson = new Gson();
            ringList = gson.fromJson(jsonString, new TypeToken<ArrayList<ChatRxRingItem>>(){}.getType());
        }
        return  ringList;
    }
}
