/*
 * Makes two server calls through post. offsetListGet runs on open and fills offsets and names in
 * step, so one list position indexes both. widOffsetUpd runs on a tap and saves the pick on the
 * work. Only an "OK" status calls back and closes; any other reply or a failed call hides the
 * loading dialog and leaves the list open. setCallBackData should be called before the user can
 * pick.
 */
package com.obtetec.gettaxi.callcar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.adapter.ReasonAdapter;
import com.obtetec.gettaxi.bean.Offset;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.databinding.FragmentSelectOffsetBinding;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the fare offset of a ride in progress. Arguments: "origin" (Address), "offset" (the chosen
 * offset id, may be absent) and "workId". The offsets on offer for the origin are listed; a pick
 * is saved on the work and handed to callBackData.
 */
public class OffsetFragment extends BaseFragment {

    public interface CallBackData {
        void callBackData(Offset offset);
    }

    private CallBackData callBackData;
    /**
     * Grows in step with the adapter's names, so a clicked position indexes both.
     */
    private final ArrayList<Offset> offsets = new ArrayList<>();

    public void setCallBackData(CallBackData callBackData) {
        this.callBackData = callBackData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentSelectOffsetBinding binding = FragmentSelectOffsetBinding.inflate(inflater, container, false);
        Address origin = (Address) getArguments().getSerializable("origin");
        // A missing workId is sent as an empty string.
        String workId = getArguments().getString("workId", "");
        ArrayList<String> names = new ArrayList<>();
        ReasonAdapter adapter = new ReasonAdapter(activity, names);
        binding.recyclerOffset.setLayoutManager(new LinearLayoutManager(activity));
        binding.recyclerOffset.setAdapter(adapter);
        binding.btnOffsetCancel.setOnClickListener(v -> finish());

        JSONObject body = new JSONObject();
        try {
            body.put("phone", app.getPhone());
            body.put("work_id", workId);
            // lat and lng are sent only when the origin has a location. Otherwise the body carries
            // only phone and work_id.
            if (origin != null && origin.getLocation() != null) {
                body.put("lat", origin.getLocation().latitude);
                body.put("lng", origin.getLocation().longitude);
            }
        } catch (Exception e) {
            // A failed put is logged, and the request still goes out with the fields added before
            // it.
            CrashUtil.logException(e);
        }
        post("offsetListGet", body, reply -> {
            // A null reply or a missing "offset_list" adds nothing, but the adapter is still
            // notified.
            JSONArray list = reply != null ? reply.optJSONArray("offset_list") : null;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // For example, {"offsetName":"A","offset":"3"} becomes Offset("A", "3") and is
                // listed as "A".
                offsets.add(new Offset(item.optString("offsetName"), item.optString("offset")));
                names.add(item.optString("offsetName"));
            }
            adapter.notifyDataSetChanged();
        });
        binding.recyclerOffset.setOnItemClickListener((view, position, viewType) -> {
            Offset offset = offsets.get(position);
            try {
                JSONObject update = new JSONObject();
                update.put("work_id", workId);
                update.put("offset", offset.getId());
                update.put("offsetName", offset.getName());
                JDialog.showLoading(activity);
                post("widOffsetUpd", update, reply -> {
                    JDialog.cancelLoading();
                    // Any status other than "OK" leaves the fragment open with no callback.
                    if (reply != null && "OK".equals(reply.optString("status"))) {
                        if (callBackData != null) {
                            callBackData.callBackData(offset);
                        }
                        finish();
                    }
                });
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
        });
        return onCreateView(binding.getRoot());
    }

    /**
     * Posts form field json=body to the dispatch server's api off the main thread; the listener
     * gets the reply on the main thread (null when the call fails).
     */
    private void post(String api, JSONObject body, OnTaskCompleted<JSONObject> listener) {
        // Each call gets its own single-thread executor. Shutting it down right after execute lets
        // the queued task finish and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            JSONObject reply = null;
            HttpConnection connection = new HttpConnection();
            try {
                HashMap<String, String> map = new HashMap<>(1);
                map.put("json", body.toString());
                connection.setUrl("https://ccwid.dispatch.example/ccapp/cgi/get.do/" + api);
                connection.post(map);
                // A response that does not parse as a JSON object leaves reply null, and the
                // failure is logged with the url and the response.
                reply = new JSONObject(connection.getResponseData());
            } catch (Exception e) {
                CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
            }
            // reply is reassigned above, so this final copy is what the lambda captures.
            JSONObject result = reply;
            // The listener runs on the UI thread, so it can update the adapter and dialogs
            // directly.
            activity.runOnUiThread(() -> listener.onTaskCompleted(result));
        });
        executor.shutdown();
    }
}
