/*
 * Shows the user's recent payment log in a list, fetched in the background when the screen opens.
 * A loading dialog covers the fetch and is closed by the result handler, or by onDestroy if the
 * screen closes first. An empty result shows a message whose OK button closes the screen.
 */
package com.obtetec.gettaxi.pay;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.PayRecentAdapter;
import com.obtetec.gettaxi.asynctask.GetPayLog;
import com.obtetec.gettaxi.bean.CreditLogBean;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class PayRecentRecord extends ModuleActivity {

    private MtaxiButton btnClose;
    private ListView listRecord;
    private PayRecentAdapter payRecentAdapter;
    /**
     * Starts empty, so the list shows nothing until the first adapter is replaced by one built
     * from the fetched result.
     */
    private ArrayList<CreditLogBean> creditLogList = new ArrayList<>();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a loading dialog still open if the screen is left before the log arrives.
        JDialog.cancelLoading();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_recent_record);

        findView();
        setListener();
        init();
    }

    private void init() {
        // Shown before the adapter and request are set up. It is closed in
        // creditLogQueryRecHandler.
        JDialog.showLoading(PayRecentRecord.this,getString(R.string.wating));
        initPayRecentAdapter();
        getPayLog();
    }

    private void initPayRecentAdapter() {
        payRecentAdapter = new PayRecentAdapter(PayRecentRecord.this,creditLogList);
        listRecord.setAdapter(payRecentAdapter);
    }

    private void getPayLog() {
        GetPayLog getPayLog = new GetPayLog(app,creditLogQueryRecHandler);
        getPayLog.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        listRecord = findViewById(R.id.list_record);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private OnTaskCompleted<ArrayList<CreditLogBean>> creditLogQueryRecHandler = new OnTaskCompleted<ArrayList<CreditLogBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<CreditLogBean> res) {
            JDialog.cancelLoading();
            // With a null result only the loading dialog is closed. The list stays empty and no
            // message appears.
            if (res != null) {
                if (res == null) {
                    JDialog.showDialog(PayRecentRecord.this, getString(R.string.note),
                            getString(R.string.no_resp), -1, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    return;
                }
                // A non-empty result gets a new adapter bound to it, replacing the empty one set
                // in initPayRecentAdapter.
                if (res.size() > 0) {
                    PayRecentAdapter payRecentAdapter = new PayRecentAdapter(PayRecentRecord.this, res);
                    listRecord.setAdapter(payRecentAdapter);
                } else {
                    String errMsg = getString(R.string.data_not_found);
                    showErrMsg(errMsg);
                }
                JDialog.cancelLoading();
            }
        }
    };

    private void showErrMsg(String errMsg) {
        JDialog.showDialog(PayRecentRecord.this, getString(R.string.note), errMsg, -1, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the screen without dismissing the dialog first.
                        finish();
                    }
                });
    }
}
