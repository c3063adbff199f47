/*
 * Lets the user choose whether the car-call agent flag on the inherited dispatchInfo is "1" or
 * "0", and shows the current choice by marking one of two option buttons red with a check icon.
 * onCreate inflates the layout and then calls findView, setListener and init in that order,
 * because both the listeners and the first highlight use the views that findView found. Tapping
 * either option writes the flag, refreshes the highlight and closes the screen. The back button
 * closes the screen and leaves the flag as it was.
 */
package com.obtetec.gettaxi.dispatch;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityCallCarAgent extends DispatchActivity {
    private MtaxiButton btnBack,
                        btnCallCarAgentEnable,
                        btnCallCarAgentDisable;

    private LinearLayout viewCallCarAgentEnable,
                        viewCallCarAgentDisable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_car_agent);

        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        btnCallCarAgentEnable = findViewById(R.id.btn_call_car_agent_enable);
        btnCallCarAgentDisable = findViewById(R.id.btn_call_car_agent_disable);
        viewCallCarAgentEnable = findViewById(R.id.view_call_car_agent_enable);
        viewCallCarAgentDisable = findViewById(R.id.view_call_car_agent_disable);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCallCarAgentEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the flag before closing, so whatever reads dispatchInfo after this screen
                // sees the new choice.
                dispatchInfo.setIsCarCallAgent("1");
                setCallCarEnable();
                finish();
            }
        });

        btnCallCarAgentDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchInfo.setIsCarCallAgent("0");
                setCallCarEnable();
                finish();
            }
        });
    }

    private void init() {
        setCallCarEnable();
    }

    /**
     * Reads the stored flag and styles both buttons from it. When the flag is "1", the enable
     * button gets red text and the small red check drawable at its right end, while the disable
     * button gets normal text and no drawable. Any other value swaps the two. The four-argument
     * drawable call takes left, top, right and bottom resource ids, and 0 means no drawable on
     * that side.
     */
    private void setCallCarEnable() {
        if (dispatchInfo.getIsCarCallAgent().equals("1")) {
            btnCallCarAgentEnable.setTextColor(getResources().getColor(R.color.red));
            btnCallCarAgentDisable.setTextColor(getResources().getColor(R.color.text_normal));
            btnCallCarAgentEnable.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_small_red, 0);
            btnCallCarAgentDisable.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            btnCallCarAgentEnable.setTextColor(getResources().getColor(R.color.text_normal));
            btnCallCarAgentDisable.setTextColor(getResources().getColor(R.color.red));
            btnCallCarAgentEnable.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            btnCallCarAgentDisable.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_small_red, 0);
        }
    }
}
