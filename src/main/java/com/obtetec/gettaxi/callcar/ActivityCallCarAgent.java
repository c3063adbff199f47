/*
 * Lets the user switch a call-car agent flag on or off and marks the current choice on two option
 * buttons. onCreate binds the views, attaches the listeners, then paints both buttons from the
 * inherited dispatchInfo. Each option click writes "1" or "0" into dispatchInfo, repaints and
 * closes the screen. setCallCarEnable is the one place that maps the flag to button styling, so
 * the first render and both clicks go through it.
 */
package com.obtetec.gettaxi.callcar;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityCallCarAgent extends DispatchActivity {

    public MtaxiButton btnBack, btnCallCarAgentEnable, btnCallCarAgentDisable;

    public LinearLayout viewCallCarAgentEnable, viewCallCarAgentDisable;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_car_agent);




        // The order matters: setListener and init use the button fields, so findView has to run
        // first.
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

                // The flag is stored as a string, and setCallCarEnable treats only "1" as enabled.
                // The change is made on the inherited dispatchInfo object before the screen
                // closes.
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

    public final void setCallCarEnable() {

        // Only an exact "1" selects the enable style. A null dispatchInfo or any other value, such
        // as "0", falls to the else branch, so the disable option is highlighted by default. For
        // example, "1" gives the enable button red text and the check icon, while the disable
        // button gets normal text and no icon.
        if (dispatchInfo != null && dispatchInfo.getIsCarCallAgent().equals("1")) {
            btnCallCarAgentEnable.setTextColor(getResources().getColor(R.color.red));
            btnCallCarAgentDisable.setTextColor(getResources().getColor(R.color.text_normal));
            // The four ints are left, top, right and bottom drawable resource ids, and 0 means no
            // drawable, so only the right-hand check icon is shown.
            btnCallCarAgentEnable.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_check_small_red,0);
            btnCallCarAgentDisable.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }else {
            btnCallCarAgentEnable.setTextColor(getResources().getColor(R.color.text_normal));
            btnCallCarAgentDisable.setTextColor(getResources().getColor(R.color.red));
            btnCallCarAgentEnable.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            btnCallCarAgentDisable.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_check_small_red,0);
        }
    }
}
