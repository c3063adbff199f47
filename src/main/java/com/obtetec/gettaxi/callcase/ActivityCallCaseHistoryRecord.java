/*
 * Shows the call-case order history. On create it reads the account and extension from the
 * "CallCase" preferences and attaches an adapter over an empty list. It then starts one
 * GetCallCaseOrder request for "order" records, passing the stored password as well. The handler
 * replaces the adapter's contents only when the result is non-null and non-empty, so a failed or
 * empty reply leaves whatever rows were already there. The back button just closes the activity.
 */
package com.obtetec.gettaxi.callcase;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetCallCaseOrder;
import com.obtetec.gettaxi.callcase.adapter.CallCaseHistoryRecordAdapter;
import com.obtetec.gettaxi.callcase.data.CallCaseOrder;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityCallCaseHistoryRecord extends BaseActivity {

    private ClickableRecyclerView clickableRecyclerView;
    private MtaxiButton btnBack;
    private String account, extension;
    private CallCaseHistoryRecordAdapter callCaseHistoryRecordAdapter;
    private ArrayList<CallCaseOrder> callCaseOrderList = new ArrayList<>();
    //接口--------------------------------------------------------------------------------

    /**
     * 取得電召記錄
     */
    private final OnTaskCompleted<ArrayList<CallCaseOrder>> getCallCaseOrderHandler = new OnTaskCompleted<ArrayList<CallCaseOrder>>() {
        @Override
        public void onTaskCompleted(ArrayList<CallCaseOrder> result) {
            // Null and empty replies are treated alike: the adapter is left untouched.
            if (result != null && result.size() > 0) {
                callCaseHistoryRecordAdapter.clear();
                callCaseHistoryRecordAdapter.setList(result);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_case_history_record);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        clickableRecyclerView = findViewById(R.id.recyclerView);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init() {
        SharedPreferences cerpref = getSharedPreferences("CallCase", MODE_PRIVATE);
        // Account and extension are read once at creation, while the password is read again when
        // the request is built.
        account = cerpref.getString("callCaseAccount", "");
        extension = cerpref.getString("callCaseExt", "");
        // The adapter must exist before the request starts, because the completion handler writes
        // into it.
        initAdapter();
        //接口
        getGetCallCaseList();
    }

    private void getGetCallCaseList() {
        GetCallCaseOrder getCallCaseOrder = new GetCallCaseOrder(getCallCaseOrderHandler);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        getCallCaseOrder.executeOnExecutor(
                executor,
                getCallCaseOrder.new Request(account, getSharedPreferences("CallCase", MODE_PRIVATE).getString("callCasePassword", ""), extension, "order"));
        // shutdown() lets the already submitted request run to completion, then refuses new tasks
        // so the thread can end.
        executor.shutdown();
    }

    private void initAdapter() {
        callCaseHistoryRecordAdapter = new CallCaseHistoryRecordAdapter(this, callCaseOrderList);
        clickableRecyclerView.setAdapter(callCaseHistoryRecordAdapter);
    }
}
