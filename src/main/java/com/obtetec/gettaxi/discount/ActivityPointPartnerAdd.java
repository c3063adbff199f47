/*
 * Loads the sale items a partner offers for the "pid" passed in the intent and lets a logged-in
 * member pick one and go on to a payment confirmation screen. onCreate binds views, wires
 * listeners, then init starts the asynchronous GetPartnerSalesItem request and attaches the
 * adapter. The result arrives in getPartnerSalesHandler, which fills the adapter, preselects the
 * first item and turns the pay button on or off. Paying opens ActivityPointAddConfirm for a
 * result, and an OK result offers to stay here or open the record tab of
 * DiscountMainRecordActivity.
 */
package com.obtetec.gettaxi.discount;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.PartnerSalesItemAdapter;
import com.obtetec.gettaxi.asynctask.GetPartnerSalesItem;
import com.obtetec.gettaxi.data.PartnerSalesItem;
import com.obtetec.gettaxi.mPoint.ActivityPointAddConfirm;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 預儲點數-合作商增加點數
 */
public class ActivityPointPartnerAdd extends MtaxiActivity {
    public String pid, mode;
    public TextView textMsg;
    public MtaxiButton btnBack, btnPay, btnRecord;

    public ClickableRecyclerView recyclerSaleItem;
    public PartnerSalesItemAdapter partnerSalesItemAdapter;
    /**
     * Item handed to the confirmation screen; null means pay does nothing. It is set to the first
     * item on a successful load, to the tapped item on a click and back to null on a 400 response.
     */
    public PartnerSalesItem.SaleItems selectedSaleItem;
    /**
     * Starts empty and is given to the adapter at construction; the handler later reassigns this
     * field to the response list and copies its items in through the adapter's clear and addAll.
     */
    public ArrayList<PartnerSalesItem.SaleItems> saleItemList = new ArrayList<>();
    /**
     * Null until a successful load; it is passed unchanged to the confirmation screen as
     * "bankAllowedList".
     */
    public ArrayList<PartnerSalesItem.BankAllowed> bankAllowedList;
    /**
     * Starts at 0 and is updated only by taps; the handler preselects item 0 without resetting it.
     */
    public int selectedIndex;
    public final int REQUEST_THIRD_PAY_CONFIRM = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_partner_add);
        findView();
        setListener();
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK from the confirmation screen reaches here; selectedSaleItem still holds the
        // item that was paid for, so if its points are 500 the "@points" placeholder becomes
        // "500".
        if (requestCode == REQUEST_THIRD_PAY_CONFIRM && resultCode == Activity.RESULT_OK) {
            JDialog.showDialog(this, app.getString(R.string.note),
                    app.getString(R.string.point_partner_add_point_alert_msg).replace("@points", String.valueOf(selectedSaleItem.getPoints())),
                    -1,
                    app.getString(R.string.point_partner_add_point_continue), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Continuing just closes the dialog and keeps this screen open for
                            // another purchase.
                            dialog.dismiss();
                        }
                    },
                    app.getString(R.string.prepay_signing_record), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 前往儲點紀錄
                            Intent intent = new Intent(ActivityPointPartnerAdd.this, DiscountMainRecordActivity.class);
                            Bundle bundle = new Bundle();
                            // DiscountMainRecordActivity reads "type" with getIntExtra, and value
                            // 2 makes it select the record tab.
                            bundle.putInt("type", DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_RECORD);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
        }
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        textMsg = findViewById(R.id.text_msg);
        btnPay = findViewById(R.id.btn_pay);
        btnRecord = findViewById(R.id.btn_record);
        recyclerSaleItem = findViewById(R.id.recyclerView_sale_item);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 訪客
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(ActivityPointPartnerAdd.this, false);
                    return;
                }
                // Before the list loads, or after a 400 response, no item is selected and the tap
                // is ignored.
                if (selectedSaleItem != null) {
                    toPayConfirm();
                }
            }
        });

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 前往儲點紀錄
                Intent intent = new Intent(ActivityPointPartnerAdd.this, DiscountMainRecordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_RECORD);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        recyclerSaleItem.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View parent, int position, int isAddBtn) {
                // The adapter is told the index so it can mark the row, and the selected item is
                // read back from the adapter at the same position; isAddBtn is not used.
                selectedIndex = position;
                partnerSalesItemAdapter.setSelectIndex(selectedIndex);
                selectedSaleItem = partnerSalesItemAdapter.getItem(position);
            }
        });
    }

    private void init() {
        // 訪客
        if (app.getMemberProfile().isGuest()) {
            UiHelper.loginLaterAct(this, false);
            return;
        }
        // Requires extras holding "pid"; the same pid is forwarded to the confirmation screen.
        pid = getIntent().getExtras().getString("pid");
        getPartnerSalesItem(pid);
        // Fixed value sent as the "mode" extra of every confirmation request.
        mode = "5";

        initAdapter();
    }

    private void initAdapter() {
        // The handler uses partnerSalesItemAdapter, so this must have run before the request's
        // result is delivered.
        partnerSalesItemAdapter = new PartnerSalesItemAdapter(this, saleItemList, selectedIndex);
        recyclerSaleItem.setAdapter(partnerSalesItemAdapter);
    }

    private void toPayConfirm() {
        Intent intent = new Intent(ActivityPointPartnerAdd.this, ActivityPointAddConfirm.class);
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        // The "company_id" extra carries the app's phone value, and "price" is the item amount
        // turned into a string.
        bundle.putString("company_id", app.getPhone());
        bundle.putString("price", String.valueOf(selectedSaleItem.getAmount()));
        bundle.putString("pid", pid);
        bundle.putSerializable("selectedSaleItem", selectedSaleItem);
        bundle.putSerializable("bankAllowedList", bankAllowedList);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_THIRD_PAY_CONFIRM);
    }

    public final OnTaskCompleted<PartnerSalesItem> getPartnerSalesHandler
            = new OnTaskCompleted<PartnerSalesItem>() {
        @Override
        public void onTaskCompleted(PartnerSalesItem obj) {
            // The loading dialog opened by getPartnerSalesItem is closed for every result,
            // including null.
            JDialog.cancelLoading();
            if (obj != null) {
                // Success needs code 200 and a non-empty item list; a 400 with a non-empty title
                // shows that title and disables pay, and any other code or a null result leaves
                // the screen unchanged.
                if (obj.getStateCode() == 200 && obj.getSaleItems() != null && obj.getSaleItems().size() > 0) {
                    textMsg.setText(obj.getTitle());
                    bankAllowedList = obj.getBankAllowedList();
                    saleItemList = obj.getSaleItems();

                    selectedSaleItem = saleItemList.get(0);

                    partnerSalesItemAdapter.clear();
                    partnerSalesItemAdapter.addAll(saleItemList);

                    btnPay.setAlpha(1.0f);
                    btnPay.setEnabled(true);

                } else if (obj.getStateCode() == 400 && obj.getTitle().length() > 0) {
                    textMsg.setText(obj.getTitle());

                    selectedSaleItem = null;
                    btnPay.setAlpha(0.3f);
                    btnPay.setEnabled(false);
                }
            }
        }
    };

    /**
     * 合作商專案列表
     */
    public final void getPartnerSalesItem(String pidValue) {
        JDialog.showLoading(this);
        GetPartnerSalesItem getPartnerSalesItem = new GetPartnerSalesItem(app, getPartnerSalesHandler);
        // Each call creates its own single-thread executor, shut down once the request is queued.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The pid is wrapped in the task's inner Request object, which is the only input the
        // request receives.
        getPartnerSalesItem.executeOnExecutor(executor, getPartnerSalesItem.new Request(pidValue));
        executor.shutdown();
    }

}
