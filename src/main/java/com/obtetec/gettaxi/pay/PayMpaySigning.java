/*
 * Shows the payment-signing screen and starts two background lookups of the user's signing records
 * as it opens. The results decide whether the carpool section is shown and which prepay signing is
 * picked. The two handlers fill shared fields: signingList, prepaySigningList and selectedSigning.
 * The button listeners read these fields later, when tapped. Each button opens another screen, and
 * the prepay and carpool buttons pass the chosen records along in a Bundle.
 */
package com.obtetec.gettaxi.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.menu.MenuPaySigningAuth;
import com.obtetec.gettaxi.menu.MenuSigning;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.EditSigning;
import com.obtetec.gettaxi.asynctask.GetSigningListV2;
import com.obtetec.gettaxi.asynctask.SigningListGet;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.mPoint.ActivityPointApply;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PayMpaySigning extends BaseActivity {
    private MtaxiButton btnBack;
    private MtaxiButton btnOpenSigning;
    private MtaxiButton btnSigningUrl;
    private MtaxiButton btnSigningRecord;
    private MtaxiButton btnPointAdd;
    private LinearLayout viewCarpoolJoin;
    private MtaxiButton btnCarpoolJoin;


    /**
     * First signing with mode "2" from the V2 lookup. Once set, it is never replaced, so later
     * mode "2" entries do not change it. It stays null if none arrives, which sends the prepay
     * button to the apply screen instead.
     */
    private PaySigningBean selectedSigning;
    /**
     * Either the full list from SigningListGet or only the carpool entries from GetSigningListV2,
     * depending on which handler ran last.
     */
    private ArrayList<PaySigningBean> signingList = new ArrayList<>();
    /**
     * Every mode "2" signing from the V2 lookup, passed whole to the point-add screen.
     */
    private ArrayList<PaySigningBean> prepaySigningList = new ArrayList<>();

    /**
     * Takes over the returned list as signingList. It shows the carpool section if any entry is
     * carpool. A null or empty result leaves everything unchanged.
     */
    private final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListHandler = new OnTaskCompleted<ArrayList<PaySigningBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PaySigningBean> result) {
            if (result != null && result.size() > 0) {
                signingList = result;
                for (PaySigningBean s : result) {
                    if (s.isCarpool()) {
                        viewCarpoolJoin.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    /**
     * Closes the loading dialog opened in getSigningListV2 on every result, including null or
     * empty, before sorting entries. Example: result [A carpool mode "1", B mode "2", C mode "2"]
     * gives signingList [A], prepaySigningList [B, C] and selectedSigning B.
     */
    private final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListV2Handler = new OnTaskCompleted<ArrayList<PaySigningBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PaySigningBean> result) {
            JDialog.cancelLoading();
            if (result != null && result.size() > 0) {
                // Clearing keeps the same list object. If SigningListGet delivered first, its list
                // is emptied here and refilled with carpool entries only.
                if (signingList != null && signingList.size() > 0) {
                    signingList.clear();
                }
                if (prepaySigningList != null && prepaySigningList.size() > 0) {
                    prepaySigningList.clear();
                }
                for (PaySigningBean s : result) {
                    if (s.isCarpool()) {
                        signingList.add(s);
                        viewCarpoolJoin.setVisibility(View.VISIBLE);
                    }
                    // An entry can land in both lists if it is carpool and mode "2".
                    if (s.getMode().equals("2")) {
                        if (selectedSigning == null) {
                            selectedSigning = s;
                        }
                        prepaySigningList.add(s);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_mpay_signing);
        findView();
        setListener();
        init();

    }

    private void findView() {
        btnBack = findViewById(R.id.btn_close);
        btnOpenSigning = findViewById(R.id.btn_open_esigning);
        btnSigningUrl = findViewById(R.id.btn_signing_url);
        btnSigningRecord = findViewById(R.id.btn_signing_record);
        btnPointAdd = findViewById(R.id.btn_prepay_add);
        viewCarpoolJoin = findViewById(R.id.view_carpool_join);
        btnCarpoolJoin = findViewById(R.id.btn_carpool_join);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnOpenSigning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(PayMpaySigning.this, MenuPaySigningAuth.class);
                startActivity(it);
            }
        });
        btnSigningUrl.setOnClickListener(v -> MWebView.open(this, "", app.getDispatchSettings().geteBillUrl()));
        btnSigningRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayMpaySigning.this, MenuSigning.class);
                startActivity(intent);
            }
        });
        btnPointAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With a prepay signing known, it opens the point-add screen in mode "2" with that
                // signing and all prepay signings. Otherwise it opens the point-apply screen.
                if (selectedSigning != null) {
                    Intent intent = new Intent(PayMpaySigning.this, ActivityPointAdd.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", "2");
                    bundle.putSerializable("signing", selectedSigning);
                    bundle.putSerializable("signingList", prepaySigningList);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(PayMpaySigning.this, ActivityPointApply.class);
                    startActivity(intent);
                }

            }
        });
        btnCarpoolJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Filters again for carpool, because signingList may still hold the full
                // unfiltered result from SigningListGet.
                ArrayList<PaySigningBean> mList = new ArrayList<>(signingList.size());
                for (PaySigningBean s : signingList) {
                    if (s.isCarpool()) {
                        mList.add(s);
                    }
                }
                Intent i = new Intent(PayMpaySigning.this, EditSigning.class);
                Bundle b = new Bundle();
                b.putInt("carpool_mode", 1);
                b.putSerializable("signing_list", mList);
                i.putExtras(b);
                startActivity(i);
            }
        });
    }

    private void init() {
        // The V2 request is started first, but the two tasks run on separate executors, so either
        // handler may finish first.
        getSigningListV2();
        getSigningList();
    }


    private void getSigningList() {
        // A fresh single-thread executor per call. shutdown() still lets the already submitted
        // task run, then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new SigningListGet(app, getSigningListHandler).executeOnExecutor(executor);
        executor.shutdown();
    }

    private void getSigningListV2() {
        // Shown here and closed only by getSigningListV2Handler.
        JDialog.showLoading(PayMpaySigning.this);
        GetSigningListV2 getSigningListV2 = new GetSigningListV2(app, getSigningListV2Handler);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        getSigningListV2.executeOnExecutor(executor, getSigningListV2.new Request("", ""));
        executor.shutdown();
    }
}
