/*
 * Shows a wallet's balance and transaction history in one of three modes taken from the launching
 * intent: "0" for m-points, "2" for a prepay signing and "5" for discounts. onCreate binds the
 * views, then sets the listeners, then runs init, which reads the mode and starts the balance and
 * record requests as async tasks on one shared cached thread pool. Each task reports back through
 * one of four OnTaskCompleted handlers, which update the balance text, the messages and the record
 * adapter. Records are paged: reaching the bottom of the list requests the next page with a
 * cursor, kept on the member profile for mode "0" and in the sn field for modes "2" and "5". Mode
 * "5" replaces the list with a two-tab pager of discount record fragments.
 */
package com.obtetec.gettaxi.mPoint;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.MPointRecordAdapter;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.GetMPointRecord;
import com.obtetec.gettaxi.asynctask.GetPrepayPpeBalance;
import com.obtetec.gettaxi.asynctask.GetPrepayPpeRecord;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.MPointRecord;
import com.obtetec.gettaxi.data.PrePayBalance;
import com.obtetec.gettaxi.discount.DiscountRecordFragment;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityPointRecord extends BaseActivity {
    /**
     * Value stored under the "type" argument of the second tab's fragment, marking it as the list
     * of records that are not active.
     */
    public static String discount_record_type_notActive = "notActive";
    private TextView textBalance;
    private TextView textTitle, textPointNoneRecord, textUnimplementedMsg;
    private TextView textRecentRecord;
    private MtaxiButton btnBack, btnAdd;
    private ClickableRecyclerView MPointRecordRecyclerView;
    private MPointRecordAdapter MPointRecordAdapter;
    /**
     * Backing list handed to the adapter in initRecordAdapter; the m-point record handler reads
     * its size to decide whether to show the end-of-list toast.
     */
    private ArrayList<MPointRecord> mPointRecordList = new ArrayList<>();
    /**
     * sn is the paging cursor for modes "2" and "5": empty before the first page, then the value
     * taken from the last successful response.
     */
    private String mode, sn; // mode 表示哪一種錢包conpon的種類,mpoint:0、prepay:2、discount:5
    private LinearLayout layoutRecord, layoutTab;
    /**
     * Read from the intent extra "isAddLocked"; when true, showBtnAddLock disables and hides the
     * add button.
     */
    private Boolean isAddLocked = false;
    /**
     * Signing taken from the intent; in mode "2" its company id is the account key sent with both
     * prepay requests.
     */
    private PaySigningBean selectedSigning;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Every async request of this screen runs here; shutdown in onDestroy refuses new tasks, but
     * tasks already running still finish and call their handlers.
     */
    private final ExecutorService taskExecutor = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_record);

        // Views are bound first because setListener and init both use them.
        findView();
        setListener();
        init();
    }

    @Override
    protected void onDestroy() {
        taskExecutor.shutdown();
        super.onDestroy();
    }

    private void findView() {
        textBalance = findViewById(R.id.text_balance);
        textTitle = findViewById(R.id.title);
        btnBack = findViewById(R.id.btn_back);
        MPointRecordRecyclerView = findViewById(R.id.recyclerView);
        btnAdd = findViewById(R.id.btn_mpoint_add);
        textPointNoneRecord = findViewById(R.id.text_point_none_record);
        layoutRecord = findViewById(R.id.layout_record);
        layoutTab = findViewById(R.id.layout_tab);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        textRecentRecord = findViewById(R.id.text_recent_record);
        textUnimplementedMsg = findViewById(R.id.text_unimplemented_msg);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityPointRecord.this.finish();
            }
        });

        MPointRecordRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls count, and canScrollVertically(1) returning false means
                // the list can't move further down; each such scroll event at the bottom starts
                // another request.
                if (dy > 0) {
                    if (!MPointRecordRecyclerView.canScrollVertically(1)) {//滑至底部
                        // Modes "2" and "5" share the prepay record request, and mode "0" uses the
                        // m-point request.
                        switch (mode) {
                            case "0":
                                getMPointRecord();
                                break;
                            case "2":
                            case "5":
                                getPrePayRecord();
                                break;
                        }
                    }
                }
            }
        });

        // The add button only closes this screen, the same as the back button.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityPointRecord.this.finish();
            }
        });
    }

    private void init() {
        // Guests are sent to the login prompt, and none of the fields below are set, so no request
        // starts.
        if (app.getMemberProfile().isGuest()) {
            UiHelper.loginLaterAct(this, false);
        } else {
            // Clears the m-point paging cursor, so the first getMPointRecord call sends an empty
            // cursor.
            app.getMemberProfile().setmPointRecSn("");
            // 0 : m幣
            Intent intent = getIntent();
            mode = intent.getStringExtra("mode");

            this.isAddLocked = intent.getBooleanExtra("isAddLocked", false);
            // The adapter is attached before any request starts, so the record handlers have one
            // to add to.
            initRecordAdapter();
            showBtnAddLock();

            if (mode != null) {
                switch (mode) {
                    case "0":
                        textTitle.setText(getString(R.string.mpoint_record_title));
                        getMPointBalance();
                        getMPointRecord();
                        break;
                    case "2":
                        textTitle.setText(getString(R.string.prepay_signing_record_title));
                        // In mode "2" nothing is requested without a signing, because both prepay
                        // requests key on its company id.
                        selectedSigning = (PaySigningBean) intent.getSerializableExtra("signing");
                        sn = "";
                        if (selectedSigning != null) {
                            getPrePayBalance();
                            getPrePayRecord();
                        }
                        break;
                    case "5": // 優惠交易紀錄
                        textTitle.setText(getString(R.string.discount_record_title));
                        selectedSigning = (PaySigningBean) intent.getSerializableExtra("signing");
                        // isVaild picks the tab selected at start: true for records still valid,
                        // false for the not-active ones.
                        boolean isVaild = intent.getBooleanExtra("isVaild", true);
                        sn = "";
                        // Discount mode swaps the single record list for the tab pager and hides
                        // the recent-record label.
                        layoutRecord.setVisibility(View.GONE);
                        layoutTab.setVisibility(View.VISIBLE);
                        textRecentRecord.setVisibility(View.GONE);

                        // With mode "5" both requests send the member's phone as the account key
                        // instead of a company id.
                        getPrePayBalance();
                        getPrePayRecord();
                        initTab(isVaild);
                        break;
                }
            }
        }
    }

    private void initTab(boolean isVaild) {
        // A tapped tab moves the pager; the page callback below handles the opposite direction.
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
        // Swiping the pager selects the matching tab.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                // Skipping a tab that is already selected avoids firing onTabSelected again and
                // calling setCurrentItem for the page already shown.
                if (tab != null && !tab.isSelected()) {
                    tab.select();
                }
            }
        });
        // Both fragments are built once with the adapter and returned as they are for positions 0
        // and 1; only the second one gets arguments, with type set to notActive.
        viewPager.setAdapter(new FragmentStateAdapter(getSupportFragmentManager(), getLifecycle()) {
            private DiscountRecordFragment discountRecordFragment = new DiscountRecordFragment(); // 有效期限內
            private DiscountRecordFragment discountRecordNoActiveFragment = new DiscountRecordFragment(); // 無效的
            private Bundle bundle = new Bundle();

            @NonNull
            @Override
            public BaseFragment createFragment(int position) {
                switch (position) {
                    case 0: // 有效期限內
                        return discountRecordFragment;
                    case 1: // 無效的
                        bundle.putString("type", discount_record_type_notActive);
                        discountRecordNoActiveFragment.setArguments(bundle);
                        return discountRecordNoActiveFragment;
                    default:
                        return null;
                }
            }

            @Override
            public int getItemCount() {
                // Two pages, matching the valid and not-active tabs, so createFragment is asked
                // only for positions 0 and 1.
                return 2;
            }
        });

        // For example, isVaild false gives index 1; selecting it fires the tab listener added
        // above, which moves the pager to the not-active page, and the adapter is already set, so
        // that page exists.
        int tabCount = isVaild ? 0 : 1;
        tabLayout.getTabAt(tabCount).select(); // 指定tab
    }

    private void initRecordAdapter() {
        MPointRecordAdapter = new MPointRecordAdapter(this, mPointRecordList);
        MPointRecordRecyclerView.setAdapter(MPointRecordAdapter);
    }

    private void showBtnAddLock() {
        if (isAddLocked) {
            btnAdd.setEnabled(false);
            btnAdd.setVisibility(View.GONE);
        } else {
            btnAdd.setEnabled(true);
            btnAdd.setVisibility(View.VISIBLE);
        }
    }

    private void getMPointBalance() {
        // The loading dialog opened here is closed by getMPointBalanceHandler.
        JDialog.showLoading(this);
        GetMPointBalance getMPointBalance = new GetMPointBalance(app, getMPointBalanceHandler);
        // Request is an inner class, so it is created through this task instance; the record
        // request below also sends the profile's paging cursor.
        GetMPointBalance.Request request = getMPointBalance.new Request(
                app.getPhone(),
                "android",
                getString(R.string.appTypeNew),
                app.getVersionName()
        );
        // Every call runs on the activity's shared executor.
        getMPointBalance.executeOnExecutor(taskExecutor, request);
    }

    private void getMPointRecord() {
        // Shows no loading dialog; the cursor sent is whatever the member profile holds, which is
        // empty on the first call after init.
        GetMPointRecord getMPointRecord = new GetMPointRecord(app, getMPointRecordHandler);
        GetMPointRecord.Request request = getMPointRecord.new Request(
                app.getPhone(),
                "android",
                getString(R.string.appTypeNew),
                app.getVersionName(),
                app.getMemberProfile().getmPointRecSn()
        );
        getMPointRecord.executeOnExecutor(taskExecutor, request);
    }

    private void getPrePayBalance() {
        // The dialog is closed at the end of getDiscountBalanceHandler whatever the result; the
        // account key is the signing's company id in mode "2" and the member's phone otherwise.
        JDialog.showLoading(this);
        new GetPrepayPpeBalance(app, getDiscountBalanceHandler).executeOnExecutor(taskExecutor, mode.equals("2") ? selectedSigning.getCompanyId() : app.getPhone());
    }

    private void getPrePayRecord() {
        // Sends the same account key as getPrePayBalance, the current sn cursor and an empty third
        // argument; an empty sn makes the handler clear the list before adding.
        new GetPrepayPpeRecord(app, getPrePayRecordHandler).executeOnExecutor(taskExecutor, mode.equals("2") ? selectedSigning.getCompanyId() : app.getPhone(), String.valueOf(sn), "");
    }

    private void addMPointList(ArrayList<MPointRecord> result) {
        // Adds records one by one through the adapter, in the order of the result list.
        for (int i = 0; i < result.size(); i++) {
            MPointRecordAdapter.add(result.get(i));
        }
    }

    /**
     * Notice dialog with one button that only dismisses it.
     */
    private void showInvalidDialog(String msg) {
        Object[] btn = {getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
        };
        JDialog.showDialog(this, getString(R.string.note), msg, -1, btn);
    }

    private OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new OnTaskCompleted<MPointBalance>() {
        @Override
        public void onTaskCompleted(MPointBalance mPointBalance) {
            // Closes the dialog from getMPointBalance first, so it goes away even when the result
            // is null.
            JDialog.cancelLoading();

            if (mPointBalance != null) {
                // A non-empty error message takes the place of the balance; otherwise "@point" in
                // the template is replaced by the balance.
                if (mPointBalance.getErrMsg().length() > 0) {
                    showInvalidDialog(mPointBalance.getErrMsg());
                } else {
                    textBalance.setText(getString(R.string.discount_balance).replace("@point", String.valueOf(mPointBalance.getBalance())));
                }
            }
        }
    };

    private OnTaskCompleted<ArrayList<MPointRecord>> getMPointRecordHandler = new OnTaskCompleted<ArrayList<MPointRecord>>() {
        @Override
        public void onTaskCompleted(ArrayList<MPointRecord> result) {
            // A null result ends paging without a message, unless the profile holds an error
            // message and some records are already listed; then the user is told the bottom was
            // reached.
            if (result != null) { // 有抓到資料
                textPointNoneRecord.setVisibility(View.GONE);
                addMPointList(result);
            } else {
                if (app.getMemberProfile().getmPointErrMsg() != null) {
                    if (mPointRecordList.size() > 0) {
                        // The toast is skipped while the screen is closing or destroyed, because
                        // this callback can arrive after the activity ends.
                        if (!isFinishing() && !isDestroy()) {
                            Toast.makeText(ActivityPointRecord.this, getString(R.string.mpoint_record_bottom), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    private OnTaskCompleted<PrePayBalance> getDiscountBalanceHandler = new OnTaskCompleted<PrePayBalance>() {
        @Override
        public void onTaskCompleted(PrePayBalance result) {
            if (result != null) {
                // On a null or failed result, nothing changes except that the loading dialog is
                // closed.
                if (result.isSuccess()) {
                    textPointNoneRecord.setVisibility(View.GONE);
                    textBalance.setText(getString(R.string.discount_balance).replace("@point", String.valueOf(result.getBalance())));
                    // Only discount mode shows the count from getUnalidated_opts, in its own
                    // message.
                    if (mode.equals("5")) {
                        textUnimplementedMsg.setVisibility(View.VISIBLE);
                        textUnimplementedMsg.setText(getString(R.string.discount_unimplemented_point_msg).replace("@point", String.valueOf(result.getUnalidated_opts())));
                    }
                    // The check uses the integer part from intValue, so for a balance type with
                    // fractions a value such as 0.7 also shows the no-balance dialog, after the
                    // text is updated.
                    if (result.getBalance().intValue() == 0) { // 無剩餘點數
                        showInvalidDialog(getString(R.string.discount_record_none_balance));
                    }
                }
            }
            JDialog.cancelLoading();
        }
    };

    private OnTaskCompleted<GetPrepayPpeRecord.Response> getPrePayRecordHandler = new OnTaskCompleted<GetPrepayPpeRecord.Response>() {
        @Override
        public void onTaskCompleted(GetPrepayPpeRecord.Response response) {
            if (response != null) {
                textPointNoneRecord.setVisibility(View.GONE);
                if (response.isSuccess()) { // 有點數紀錄
                    // Example: on the first page sn is "", so the list is cleared, the page is
                    // added and sn becomes the returned cursor, say "120"; the next scroll to the
                    // bottom sends "120".
                    if (sn.length() == 0) {
                        MPointRecordAdapter.clear(); // 第一次打api先清除
                    }
                    // A returned sn of "0" marks the end: nothing is added and sn keeps its last
                    // value, so later scrolls to the bottom send the same request and show this
                    // toast again.
                    if (response.getSn().equals("0")) {
                        if (!isFinishing() && !isDestroy()) {
                            Toast.makeText(ActivityPointRecord.this, getString(R.string.mpoint_record_bottom), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        addMPointList(response.getList());
                        sn = response.getSn();
                        textBalance.setText(String.valueOf(response.getBalance()));
                        textBalance.setText(getString(R.string.discount_balance).replace("@point", String.valueOf(response.getBalance())));
                    }
                } else {
                    // A failed response shows its own message in a dialog, and the list and cursor
                    // stay as they were.
                    JDialog.showDialog(ActivityPointRecord.this, getString(R.string.note), response.getMsg(), -1, new Object[]{getString(R.string.iknow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }
                    });
                }
            }
        }
    };
}
