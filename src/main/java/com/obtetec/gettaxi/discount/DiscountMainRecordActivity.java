/*
 * Shows a three-tab record screen whose pages are DiscountRecordFragment instances in a
 * ViewPager2, and can redeem a discount bill whose id arrives as the "did" extra. init reads the
 * extras, starts the redemption when "did" is non-empty, then builds the tabs. Without a targetID,
 * initTab picks the tab from "type"; with one, the tab is chosen only when the redemption result
 * reaches openDiscountBillP2Handler, which also shows the returned status message. Guests get a
 * dialog offering registration or a return to the main screen instead of a request.
 */
package com.obtetec.gettaxi.discount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.RedeemDiscountBillP2;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiscountMainRecordActivity extends BaseActivity {
    public MtaxiButton btnBack;
    public TabLayout tabLayout;
    public ViewPager2 viewPager;

    /**
     * Tab indices used both as the "type" extra and as the first argument to
     * DiscountRecordFragment.newInstance; they equal pager positions 0, 1 and 2.
     */
    public static int DISCOUNT_RECORD_TAB_USABLE_POINT = 0, DISCOUNT_RECORD_TAB_NO_ACTIVE = 1, DISCOUNT_RECORD_TAB_RECORD = 2;

    /**
     * selectedTicketId is an empty string when the extra is absent; targetID is set only when
     * "did" is present and is otherwise null.
     */
    public String selectedTicketId, did, targetID;
    public int type;
    public static String DISCOUNT_TYPE_DISCOUNT = "DISCOUNT_TYPE_DISCOUNT",
            DISCOUNT_TYPE_TICKET = "DISCOUNT_TYPE_TICKET";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disount_main_record);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
    }

    private void setListener() {
        // 關閉
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void init() {
        selectedTicketId = getIntent().hasExtra("selectedTicketId") ? getIntent().getStringExtra("selectedTicketId"):"";
        // Defaults to the usable tab; any value other than 0 or 1 later selects the record tab.
        type = getIntent().getIntExtra("type", DISCOUNT_RECORD_TAB_USABLE_POINT);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("did")) {
            this.did = bundle.getString("did");
            this.targetID = bundle.getString("targetID", "");
            // An empty "did" skips redemption but keeps targetID, and a non-empty targetID still
            // stops initTab from choosing a tab by type.
            if (this.did != null && this.did.length() > 0) {
                // Runs before initTab, so the request starts before the tabs and pager adapter
                // exist; tab selection for this case happens in the handler.
                openDiscountBill();
            }
        }

        initTab();
    }

    private void initTab() {
        // Tab selection is the only way pages change, since swiping is turned off below, and no
        // callback here feeds pager changes back into the tabs.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //設置viewpager
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // The pages differ only in their tab index and the fifth argument, which is true
                // only for page 0; every page gets selectedTicketId and targetID.
                switch (position) {
                    case 0:
                        //可使用兌換券
                        return DiscountRecordFragment.newInstance(DISCOUNT_RECORD_TAB_USABLE_POINT, false, selectedTicketId, false, true, targetID);
                    case 1:
                        //未啟用兌換券
                        return DiscountRecordFragment.newInstance(DISCOUNT_RECORD_TAB_NO_ACTIVE, false, selectedTicketId, false, false, targetID);
                    case 2:
                        //兌換券紀錄
                        return DiscountRecordFragment.newInstance(DISCOUNT_RECORD_TAB_RECORD, false, selectedTicketId, false, false, targetID);
                    default:
                        return null;
                }
            }

            @Override
            public int getItemCount() {
                // Must match the cases above; with a count of 3 the pager asks only for positions
                // 0 to 2, so the null default is not reached.
                return 3;
            }
        });

        // True when targetID is null or empty; otherwise the redemption handler chooses the tab.
        if (targetID == null || targetID != null && targetID.length() == 0) {
            if (type == DISCOUNT_RECORD_TAB_USABLE_POINT) {
                tabLayout.getTabAt(0).select();
            } else if (type == DISCOUNT_RECORD_TAB_NO_ACTIVE) {
                tabLayout.getTabAt(1).select();
            } else {
                tabLayout.getTabAt(2).select();
            }
        }
    }

    public OnTaskCompleted<RedeemDiscountBillP2.RedeemDiscountResult> openDiscountBillP2Handler
            = new OnTaskCompleted<RedeemDiscountBillP2.RedeemDiscountResult>() {
        @Override
        public void onTaskCompleted(RedeemDiscountBillP2.RedeemDiscountResult obj) {
            JDialog.cancelLoading();
            // A null result only closes the loading dialog, with no tab change and no message.
            if (obj != null) {
                if (targetID != null && targetID.length() > 0) {
                    // Maps targetID to a tab, for example "pending_ticket_expand" selects tab 1;
                    // an unknown value leaves the current tab.
                    switch (targetID) {
                        case "record_discount_expand":
                        case "record_ticket_expand":
                            tabLayout.getTabAt(2).select();
                            break;
                        case "usable":
                            tabLayout.getTabAt(0).select();
                            break;
                        case "pending_discount_expand":
                        case "pending_ticket_expand":
                            tabLayout.getTabAt(1).select();
                            break;
                        default:
                            break;
                    }
                } else {
                    // When "did" came without "targetID", targetID defaults to an empty string, so
                    // a redemption lands on the record tab.
                    tabLayout.getTabAt(2).select();
                }

                // "Ok" shows the message under the redeem title; "Error" shows it only when
                // non-empty; any other status shows nothing.
                if (obj.getStatusCode().equals("Ok")) {
                    JDialog.showDialog(DiscountMainRecordActivity.this, app.getString(R.string.discount_redeem), obj.getStatusMessage(), -1
                            , app.getString(R.string.mpoint_third_pay_check_info)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                } else if (obj.getStatusCode().equals("Error")) {
                    if (obj.getStatusMessage().length() > 0) {
                        JDialog.showDialog(DiscountMainRecordActivity.this, app.getString(R.string.note), obj.getStatusMessage(), -1
                                , app.getString(R.string.ok)
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                    }
                }
            }
        }
    };

    /**
     * 切換到指定分頁
     *
     * @param index
     */
    public void setSelect(int index) {
        // index must be 0, 1 or 2, the only tab positions.
        tabLayout.getTabAt(index).select();
    }

    /**
     * 打開優惠券
     */
    public final void openDiscountBill() {
        // 訪客不能兌換優惠券
        if (app.getMemberProfile().isGuest()) {
            // The first button removes the stored "loginJson" preference before logging out; the
            // second opens MainActivity; the return keeps guests from sending a request.
            JDialog.showDialog(this, app.getString(R.string.discount_redeem),
                    app.getString(R.string.discount_redeem_guest_msg),
                    app.getString(R.string.to_registered),
                    app.getString(R.string.later_registered),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 清除登入資料
                            if (getSharedPreferences("loginJson", Context.MODE_PRIVATE).contains("loginJson")) {
                                getSharedPreferences("loginJson", Context.MODE_PRIVATE).edit().remove("loginJson").apply();
                            }
                            UiHelper.logout(DiscountMainRecordActivity.this, true);
                        }
                    }, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(DiscountMainRecordActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    }, -1);
            return;
        }

        JDialog.showLoading(this);
        RedeemDiscountBillP2 redeemDiscountBillP2 = new RedeemDiscountBillP2(app, openDiscountBillP2Handler);
        // A fresh single-thread executor per call; shutdown lets the already submitted task finish
        // and then ends the thread.
        ExecutorService redeemExecutor = Executors.newSingleThreadExecutor();
        redeemDiscountBillP2.executeOnExecutor(redeemExecutor, redeemDiscountBillP2.new Request(did));
        redeemExecutor.shutdown();
    }
}
