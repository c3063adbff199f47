/*
 * Shows the strings passed under "list" and deletes one on request through SigningCarpoolDelete.
 * Each delete sends the company id, signing number, the row's item and the isNewVersion flag, with
 * a loading indicator that the shared handler cancels. A successful delete replaces the rows with
 * the returned rider list and sets a RESULT_OK intent holding that list and the quota count. Close
 * and complete both just finish, so the caller gets the result from the last successful delete, or
 * RESULT_CANCELED if none succeeded.
 */
package com.obtetec.gettaxi.Signing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.SigningCarpoolDeleteAdapter;
import com.obtetec.gettaxi.asynctask.SigningCarpoolDelete;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SigningCarpoolDeleteActivity extends ModuleActivity {
    public MtaxiButton btnClose;
    public ClickableRecyclerView listPhone;
    public SigningCarpoolDeleteAdapter adapter;
    public MtaxiButton btnComplete;
    public SigningCarpoolDelete deleteCarpool;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signing_carpool_delete);
        btnClose = (MtaxiButton) findViewById(R.id.btn_close);
        btnComplete = (MtaxiButton) findViewById(R.id.btn_complete);
        listPhone = (ClickableRecyclerView) findViewById(R.id.list);
        ArrayList<String> list = (ArrayList<String>) getIntent().getSerializableExtra("list");
        final String companyId = getIntent().getStringExtra("company_id");
        final String signingNo = getIntent().getStringExtra("signing_no");
        // Defaults to false when the caller omits it, and is sent to the task as the string "true"
        // or "false".
        final boolean isNewVersion = getIntent().getBooleanExtra("isNewVersion", false);

        // An absent or empty list ends the activity before any adapter or listener is set.
        if(list == null || list.size() == 0){
            finish();
            return;
        }

        adapter = new SigningCarpoolDeleteAdapter(this, list);
        adapter.setDeleteListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int type) {
                JDialog.showLoading(SigningCarpoolDeleteActivity.this);
                // Each tap builds a new task and a new executor, and all of them report to the
                // same handler field.
                deleteCarpool = new SigningCarpoolDelete(app, deleteCarpoolHandler);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // The task receives these four strings in this order.
                deleteCarpool.executeOnExecutor(executor,
                        new String[]{companyId, signingNo, adapter.getItem(position), String.valueOf(isNewVersion)});
                executor.shutdown();
            }
        });
        listPhone.setAdapter(adapter);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * As a field initializer, this handler exists before onCreate runs, so it is ready when the
     * first delete is tapped.
     */
    public OnTaskCompleted<SigningCarpoolDelete.Response> deleteCarpoolHandler = new OnTaskCompleted<SigningCarpoolDelete.Response>() {
        @Override
        public void onTaskCompleted(final SigningCarpoolDelete.Response result) {
            if (result != null) {
                if (result.isSuccess()) {
                    // Each success overwrites the previous result. After two deletions, the caller
                    // sees only the list and quota from the second one.
                    adapter.setList(result.getRiderList());
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("list", result.getRiderList());
                    bundle.putInt("quota", result.getQuotaCount());
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                } else {
                    JDialog.showDialog(SigningCarpoolDeleteActivity.this, app.getString(R.string.note), result.getMsg(), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
            } else {
                JDialog.showNoResponseDialog(SigningCarpoolDeleteActivity.this);
            }
            // Loading is cancelled on every path, after any dialog has been requested.
            JDialog.cancelLoading();
        }
    };
}
