/*
 * Picks a SigningFareCode and returns it to the caller as an activity result. The intent supplies
 * a task id, the current selection and the full list. init puts the current name in the search box
 * and, if the list is non-empty, fills the adapter and plays a grow-from-top animation. Each
 * non-empty edit calls the adapter's autocomplete with the task id and the typed text, and a tap
 * returns the item under "selectFareCode" with RESULT_OK. The back button returns no result.
 */
package com.obtetec.gettaxi.Signing;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.SigningFareCodeAdapter;
import com.obtetec.gettaxi.bean.SigningFareCode;
import com.obtetec.gettaxi.view.ClearableEditText;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class SelectSigningFareCode extends ModuleActivity {
    public MtaxiButton btnClose;
    public ClearableEditText editText;
    public ClickableRecyclerView recyclerFareCode;

    public SigningFareCode selectFareCode;
    /**
     * Defaults to -1 when the extra is absent, and it reaches autocomplete as a string. For
     * example, id 7 with typed "A" calls autocomplete("7", "A").
     */
    public int selectTaskId;
    public SigningFareCodeAdapter signingFareCodeAdapter;
    public ArrayList<SigningFareCode> signingFareCodeList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_signing_fare_code);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnClose = (MtaxiButton) findViewById(R.id.btn_back);
        editText = (ClearableEditText) findViewById(R.id.edit_text);
        recyclerFareCode = (ClickableRecyclerView) findViewById(R.id.recycler_fare_code);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                finish();
            }
        });

        recyclerFareCode.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int type) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("selectFareCode", signingFareCodeAdapter.getItem(position));
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                // The keyboard is hidden before finishing, both here and on back, so it does not
                // stay open over the caller.
                hideKeyboard();
                finish();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the box to empty makes no autocomplete call, so the list keeps whatever
                // the adapter last showed.
                if(charSequence.length() > 0) {
                    // init sets the text of the current selection before it creates the adapter,
                    // which fires this watcher while the adapter is still null; this check skips
                    // that call.
                    if (signingFareCodeAdapter != null) {
                        signingFareCodeAdapter.autocomplete(String.valueOf(selectTaskId), charSequence.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void init() {
        Intent intent = getIntent();
        selectTaskId = intent.getIntExtra("selectTaskId", -1);
        selectFareCode = (SigningFareCode) intent.getSerializableExtra("selectFareCode");
        signingFareCodeList = (ArrayList<SigningFareCode>) getIntent().getSerializableExtra("signingFareCodeList");
        if(selectFareCode != null ){
            editText.setText(selectFareCode.getName());
        }
        // With a missing or empty list, the adapter stays null, no animation plays and typing has
        // no effect.
        if(signingFareCodeList != null && signingFareCodeList.size() > 0){
            signingFareCodeAdapter = new SigningFareCodeAdapter(this);
            recyclerFareCode.setAdapter(signingFareCodeAdapter);
            // The list is given after the adapter is attached to the RecyclerView.
            signingFareCodeAdapter.setList(signingFareCodeList);
            setAnimation();
        }
    }

    public final void setAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        // reset and clearAnimation make the animation start from its beginning even if one is
        // already running on the view.
        animation.reset();
        recyclerFareCode.clearAnimation();
        recyclerFareCode.startAnimation(animation);
    }

}
