/*
 * Shows a full-screen colour panel with a car number and brand, all read from the launching
 * intent's "color", "carNo" and "carBrand" extras. init copies the extras into fields, then
 * initLampColor paints the background and setCarInfo fills the two text views. Closing reports
 * RESULT_OK to the caller before finishing.
 */
package com.obtetec.gettaxi.callcar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityLampColor extends BaseActivity {

    public MtaxiButton btnClose;
    public ConstraintLayout layoutLampColor;
    public TextView textCarNo, textCarBrand;
    public String lampColor;
    public String carNo;
    public String carBrand;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lamp_color);



        findView();
        setListener();
        init();
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        layoutLampColor = findViewById(R.id.layout_lamp_color);
        textCarNo = findViewById(R.id.text_car_no);
        textCarBrand = findViewById(R.id.text_car_brand);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so that the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void init() {

        Intent intent = getIntent();
        lampColor = intent.getStringExtra("color");
        carNo = intent.getStringExtra("carNo");
        carBrand = intent.getStringExtra("carBrand");

        initLampColor();
        setCarInfo();
    }

    public final void initLampColor() {
        // The length check skips the switch for an empty string, which leaves the layout's own
        // background. Only the four lower-case names change the colour, and "blue" maps to the
        // sky_blue resource. Any other value, including a different case such as "Green", leaves
        // the background as it is.
        if (lampColor.length() > 0) {
            switch (lampColor) {
                case "green":
                    layoutLampColor.setBackgroundColor(getResources().getColor(R.color.green));

                    break;
                case "blue":
                    layoutLampColor.setBackgroundColor(getResources().getColor(R.color.sky_blue));

                    break;
                case "yellow":
                    layoutLampColor.setBackgroundColor(getResources().getColor(R.color.yellow));

                    break;
                case "red":
                    layoutLampColor.setBackgroundColor(getResources().getColor(R.color.red));
                    break;
            }
        }
    }

    public final void setCarInfo() {
        // The number and brand are shown exactly as they arrived in the extras, with no
        // formatting.
        textCarNo.setText(carNo);
        textCarBrand.setText(carBrand);
    }
}
