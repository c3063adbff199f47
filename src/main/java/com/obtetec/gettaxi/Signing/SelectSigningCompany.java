/*
 * Lets the user choose a company from the "company_list" intent extra and returns the choice to
 * the caller as an activity result. The layout is the same as SelectSigning's, but the apply
 * button stays visible here and opens the recharge URL from the member profile in MWebView. The
 * "selected_company" id goes to SigningCompanyAdapter along with the list. A missing or empty list
 * closes the activity before any adapter is set.
 */
package com.obtetec.gettaxi.Signing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.SigningCompanyAdapter;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class SelectSigningCompany extends ModuleActivity {
    public MtaxiButton btnClose;
    public MtaxiButton btnApply;
    public ClickableRecyclerView listSigning;
    public SigningCompanyAdapter signingAdapter;
    public String pointApplyUrl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_select_signing);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnClose = (MtaxiButton) findViewById(R.id.btn_close);
        listSigning = (ClickableRecyclerView) findViewById(R.id.list_signing);
        btnApply = (MtaxiButton) findViewById(R.id.btn_apply);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing this way sets no result, so the caller receives RESULT_CANCELED.
                finish();
            }
        });

        listSigning.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int type) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("signing", signingAdapter.getItem(position));
                intent.putExtras(bundle);
                // The chosen item goes back under the "signing" key with RESULT_OK, which the
                // caller reads in its result handler.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL was read from the member profile in init, and the empty string is passed
                // as the page title argument.
                MWebView.open(SelectSigningCompany.this, "", pointApplyUrl);
            }
        });
    }

    private void init() {
        // The URL is read before the list check, so this still runs when the activity is about to
        // finish.
        pointApplyUrl = app.getMemberProfile().getRecharge();
        // The list is a raw ArrayList. The selected id may be null if the caller did not pass it.
        ArrayList list = (ArrayList) getIntent().getSerializableExtra("company_list");
        String selectCompanyId = getIntent().getStringExtra("selected_company");
        if(list == null || list.size()==0){
            finish();
            return;
        }else{
            signingAdapter = new SigningCompanyAdapter(this, list, selectCompanyId);
            listSigning.setAdapter(signingAdapter);
        }
    }
}
