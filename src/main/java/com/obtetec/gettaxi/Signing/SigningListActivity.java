package com.obtetec.gettaxi.Signing;

import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.GetQRSigningList;
import com.obtetec.gettaxi.bean.QRSigningItem;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The member's usable QR signing bills (SigningUnusedFragment), fetched when the screen opens.
 * "isEbqrRedeem" (after redeeming an e-bill QR code) also offers calling a taxi on the bill.
 */
public class SigningListActivity extends ModuleActivity {
    public MtaxiButton btnBack;
    public boolean isEbqrRedeem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signing_list);
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        isEbqrRedeem = getIntent().getBooleanExtra("isEbqrRedeem", false);
        // A recreated screen keeps the list fragment the system restored.
        if (savedInstanceState == null) {
            getSigningList();
        }
    }

    private void getSigningList() {
        JDialog.showLoading(this);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new GetQRSigningList(app, new OnTaskCompleted<ArrayList<QRSigningItem>>() {
            @Override
            public void onTaskCompleted(ArrayList<QRSigningItem> result) {
                JDialog.cancelLoading();
                if (isFinishing() || isDestroy()) {
                    return;
                }
                if (result == null) {
                    JDialog.showNoResponseDialog(SigningListActivity.this);
                    return;
                }
                SigningUnusedFragment fragment = new SigningUnusedFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("unusedList", result);
                bundle.putBoolean("isEbqrRedeem", isEbqrRedeem);
                fragment.setArguments(bundle);
                // Not on the back stack, so the fragment's own finish closes this screen.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.layout_signing_list, fragment, "signingUnused")
                        .commitAllowingStateLoss();
            }
        }).executeOnExecutor(executor);
        executor.shutdown();
    }
}
