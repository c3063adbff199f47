/*
 * Searches bills by receipt number and lists the matches. The complete button's handler hides the
 * keyboard and empties the list. For short input it shows a notice dialog; otherwise it calls
 * getGetCallCaseBillList, which shows a loading dialog and runs GetCallCaseSearchBill on a one-off
 * single-thread executor. getCallCaseSearchBillHandler closes the loading dialog and fills the
 * adapter from the result.
 */
package com.obtetec.gettaxi.callcase;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetCallCaseSearchBill;
import com.obtetec.gettaxi.callcase.adapter.CallCaseBillAdapter;
import com.obtetec.gettaxi.callcase.data.CallCaseBill;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//帳務查詢頁

public class CallCaseSearchBill extends BaseFragment {

    public View root;
    public EditText editReceipt;
    public ClickableRecyclerView billRecyclerView;
    public ArrayList<CallCaseBill> callCaseBillList = new ArrayList<>();
    public CallCaseBillAdapter callCaseBillAdapter;
    public MtaxiButton btnComplete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_call_case_search_bill, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        root.requestLayout();
    }

    private void findView() {
        editReceipt = root.findViewById(R.id.edit_receipt);
        billRecyclerView = root.findViewById(R.id.recyclerView);
        btnComplete = root.findViewById(R.id.btn_complete);
    }

    private void setListener() {
        //搜尋
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard();
                // The list is cleared before the length check, so rejected input, or a search that
                // returns nothing, leaves it empty.
                callCaseBillAdapter.clear();
                // Counts the characters of the raw text: "12345" (five) starts a search, while
                // "1234" only shows the notice.
                if (editReceipt.getText().length() >= 5) {
                    getGetCallCaseBillList();
                } else {
                    // The dialog's single button only dismisses it; no search runs on this path.
                    JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.call_case_receipt_msg), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    private void init() {
        initAdapter();
    }

    public final void getGetCallCaseBillList() {
        // The loading dialog is closed first thing in getCallCaseSearchBillHandler, before the
        // result is checked, so a null result still closes it.
        JDialog.showLoading(activity);
        GetCallCaseSearchBill getCallCaseSearchBill = new GetCallCaseSearchBill(getCallCaseSearchBillHandler);
        ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
        // The receipt text is sent as typed, without trimming, so spaces count toward the
        // five-character check and go into the request.
        getCallCaseSearchBill.executeOnExecutor(searchExecutor, getCallCaseSearchBill.new Request(editReceipt.getText().toString()));
        // shutdown still lets the submitted search run to the end; it only stops the executor
        // taking further tasks.
        searchExecutor.shutdown();
    }

    public final OnTaskCompleted<ArrayList<CallCaseBill>> getCallCaseSearchBillHandler = new OnTaskCompleted<ArrayList<CallCaseBill>>() {
        @Override
        public void onTaskCompleted(ArrayList<CallCaseBill> result) {
            JDialog.cancelLoading();
            if (result != null) {
                // Only a non-empty result replaces the rows. Since the click already cleared the
                // list, an empty or null result shows no bills.
                if (result.size() > 0) {
                    callCaseBillAdapter.clear();
                    callCaseBillAdapter.setList(result);
                }
            }
        }
    };

    private void initAdapter() {
        // Must run before any search, because both the click handler and the result handler use
        // callCaseBillAdapter.
        callCaseBillAdapter = new CallCaseBillAdapter(activity, callCaseBillList);
        billRecyclerView.setAdapter(callCaseBillAdapter);
    }
}
