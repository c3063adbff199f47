/*
 * Shows the saved call-case user's order history in a clickable recycler list. onCreateView
 * inflates the layout and binds the list view. init then reads account, extension and password
 * from the "CallCase" preferences, attaches an adapter backed by callCaseOrderList, and starts a
 * GetCallCaseOrder request on its own single-thread executor. The result arrives in
 * getCallCaseOrderHandler, which replaces the adapter's rows.
 */
package com.obtetec.gettaxi.callcase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetCallCaseOrder;
import com.obtetec.gettaxi.callcase.adapter.CallCaseHistoryRecordAdapter;
import com.obtetec.gettaxi.callcase.data.CallCaseOrder;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallCaseHistoryRecordFragment extends BaseFragment {
    public View root;
    public ClickableRecyclerView clickableRecyclerView;

    public String account;
    public String extension;
    public String password;
    public ArrayList<CallCaseOrder> callCaseOrderList = new ArrayList<>();
    public CallCaseHistoryRecordAdapter callCaseHistoryRecordAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_call_case_history_record, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces a fresh layout pass on the root each time the fragment returns to the foreground.
        root.requestLayout();
    }

    private void findView() {
        clickableRecyclerView = root.findViewById(R.id.recyclerView);
    }

    private void setListener() {
    }

    private void init() {
        // Missing keys fall back to empty strings, so the request is still sent with blank values
        // when nothing was saved.
        SharedPreferences callCasePref = activity.getSharedPreferences("CallCase", Context.MODE_PRIVATE);
        account = callCasePref.getString("callCaseAccount", "");
        extension = callCasePref.getString("callCaseExt", "");
        password = callCasePref.getString("callCasePassword", "");

        // The adapter must exist before the request starts, because the handler calls it when the
        // result arrives.
        initAdapter();
        getGetCallCaseList();
    }

    private void getGetCallCaseList() {
        GetCallCaseOrder getCallCaseOrder = new GetCallCaseOrder(getCallCaseOrderHandler);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        getCallCaseOrder.executeOnExecutor(executor, getCallCaseOrder.new Request(account, password, extension, "order"));
        // shutdown lets the already submitted request finish but accepts no new work, so each call
        // builds and drops one executor.
        executor.shutdown();
    }

    public final OnTaskCompleted<ArrayList<CallCaseOrder>> getCallCaseOrderHandler = new OnTaskCompleted<ArrayList<CallCaseOrder>>() {
        @Override
        public void onTaskCompleted(ArrayList<CallCaseOrder> result) {
            // A null or empty result leaves the current rows as they are; only a non-empty list
            // replaces them.
            if (result != null) {
                if (result.size() > 0) {
                    callCaseHistoryRecordAdapter.clear();
                    callCaseHistoryRecordAdapter.setList(result);
                }
            }
        }
    };

    private void initAdapter() {
        callCaseHistoryRecordAdapter = new CallCaseHistoryRecordAdapter(activity, callCaseOrderList);
        clickableRecyclerView.setAdapter(callCaseHistoryRecordAdapter);
    }

}
