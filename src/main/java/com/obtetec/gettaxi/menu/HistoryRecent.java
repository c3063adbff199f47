/*
 * Lets the user pick an address from recent history and returns it to the caller. The
 * HistorySimplify fragment in the layout reports taps. The tapped entry's Address is returned
 * under the extra key "address" with RESULT_OK, and the activity closes. The back button closes it
 * without setting a result, so the caller sees the default canceled result.
 */
package com.obtetec.gettaxi.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.view.HistorySimplify;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.Triple;

/**
 * 歷史最近
 */

public class HistoryRecent extends ModuleActivity {
    public MtaxiButton btnBack;
    public HistorySimplify listHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_history_recent);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        // The fragment is found by its layout id, so it must be declared in
        // activity_menu_history_recent. If it is not, listHistory is null and setListener fails.
        listHistory = (HistorySimplify) getSupportFragmentManager().findFragmentById(R.id.view_history);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listHistory.setOnHistoryClickListener(new HistorySimplify.OnHistoryClickListener() {
            @Override
            public void onClick(Triple<Address, String, String> data, int position) {
                setResult(data.getFirst());
            }
        });
    }

    /**
     * Only the first element of the tapped Triple is returned. It is stored as a Serializable in a
     * Bundle, so the caller can read it with getSerializableExtra("address").
     */
    private void setResult(Address address) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("address", address);
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void init(){

    }
}
