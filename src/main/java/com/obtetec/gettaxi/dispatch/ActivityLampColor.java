/*
 * Shows a full-screen lamp colour along with a car number and brand. All three values come from
 * the starting Intent's "color", "carNo" and "carBrand" extras. init runs after findView, so the
 * colour and texts go straight onto the views it found. Closing returns RESULT_OK to the caller
 * with no data attached.
 */
package com.obtetec.gettaxi.dispatch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityLampColor extends BaseActivity {
    private MtaxiButton btnClose;
    private ConstraintLayout layoutLampColor;

    private TextView textCarNo,
                    textCarBrand;

    private String lampColor;
    private String carNo;
    private String carBrand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
                // RESULT_OK without an Intent tells the caller only that the screen was dismissed
                // with the close button.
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

    private void initLampColor() {
        // The "color" extra must be present, because length is called on it. Only "green", "blue",
        // "red" and "yellow" change the background, and "blue" maps to the sky_blue colour. An
        // empty string or any other name leaves the background from the layout.
        if (lampColor.length() > 0) {
            switch (lampColor) {
                case "green":
                    layoutLampColor.setBackgroundColor(getResources().getColor(R.color.green));
                    break;
                case "blue":
                    layoutLampColor.setBackgroundColor(getResources().getColor(R.color.sky_blue));
                    break;
                case "red":
                    layoutLampColor.setBackgroundColor(getResources().getColor(R.color.red));
                    break;
                case "yellow":
                    layoutLampColor.setBackgroundColor(getResources().getColor(R.color.yellow));
                    break;
            }
        }
    }

    private void setCarInfo() {
        textCarNo.setText(carNo);
        textCarBrand.setText(carBrand);
    }
}
