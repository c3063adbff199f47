package com.obtetec.gettaxi.Signing;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

/**
 * Screen form of EditSigningFragment: the intent extras ("signing", "nego", "carpool_mode",
 * "lock", "work", "signing_list" ...) become the fragment's arguments, and the fragment sets this
 * screen's result (RESULT_OK with "signing", "nego", "card_bean", "paymethod", "point") and
 * finishes it. The title bar here holds close and complete; the carpool join screen
 * (carpool_mode 1) brings its own.
 */
public class EditSigning extends ModuleActivity {
    public View titleBar;
    public MtaxiButton btnClose;
    public MtaxiButton btnComplete;
    public EditSigningFragment editSigningFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_signing);
        findView();
        setListener();
        init(savedInstanceState);
    }

    private void findView() {
        titleBar = findViewById(R.id.title_bar);
        btnClose = findViewById(R.id.btn_close);
        btnComplete = findViewById(R.id.btn_complete);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's own (hidden) complete button is disabled while completion is
                // refused, and that rule holds here too.
                if (editSigningFragment.btnComplete == null || editSigningFragment.btnComplete.isEnabled()) {
                    editSigningFragment.complete();
                }
            }
        });
    }

    private void init(Bundle savedInstanceState) {
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        titleBar.setVisibility(args.getInt("carpool_mode", 0) == 1 ? View.GONE : View.VISIBLE);

        // A recreated screen keeps the fragment the system restored.
        if (savedInstanceState != null) {
            editSigningFragment = (EditSigningFragment) getSupportFragmentManager().findFragmentByTag("editSigningFragment");
        }
        if (editSigningFragment == null) {
            editSigningFragment = new EditSigningFragment();
            editSigningFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_edit_signing, editSigningFragment, "editSigningFragment")
                    .commit();
        }
    }

    /**
     * The fragment asks for the camera through this activity (request 101, carpool QR scan), so
     * the answer is handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (editSigningFragment != null && editSigningFragment.isAdded()) {
            editSigningFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
