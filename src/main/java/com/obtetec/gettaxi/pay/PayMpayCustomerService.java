/*
 * Customer-service screen for mobile payments with two routes: report a driver who refused
 * payment, or open the paper-signing flow. The driver-refused route first replaces the shared
 * app.mTmpMpayBean with an empty one, so the next page starts without data from an earlier
 * payment. The paper-signing route opens only when the photo-access permission for the running
 * Android version is held. Otherwise it asks for that permission, and the page is not opened on
 * that click.
 */
package com.obtetec.gettaxi.pay;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.view.MtaxiButton;

public class PayMpayCustomerService extends ModuleActivity {
    public MtaxiButton btnBack;

    public MtaxiButton btnDriverRefused;
    public MtaxiButton btnPrePaySigning;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btn_mpay_customer_service);
        this.findView();
        this.setListener();
        this.init();
    }

    private void findView() {
        this.btnBack = (MtaxiButton) findViewById(R.id.btn_back);

        this.btnDriverRefused = (MtaxiButton) findViewById(R.id.btn_driver_refused);
        this.btnPrePaySigning = (MtaxiButton) findViewById(R.id.btn_pay_fare_paper_signing_bill);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayMpayCustomerService.this.finish();
            }
        });
        btnDriverRefused.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.mTmpMpayBean = new TmpMpayBean();
                Intent intent = new Intent(PayMpayCustomerService.this, PayMpayDriverRefused.class);
                startActivity(intent);
            }
        });
        btnPrePaySigning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android 13 (TIRAMISU) and later use the media-images permission check; older
                // versions check storage permission instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkMediaImagePermission()) {
                        Intent  i = new Intent(PayMpayCustomerService.this, PayMpayPaperSigning.class);
                        startActivity(i);
                    } else {
                        // Only the request is made here; the signing page is not started in this
                        // branch.
                        requestMediaImagePermission();
                    }
                } else {
                    if (checkStoragePermission()) {
                        Intent  i = new Intent(PayMpayCustomerService.this, PayMpayPaperSigning.class);
                        startActivity(i);
                    } else {
                        requestStoragePermission();
                    }
                }
            }
        });
    }

    private void init() {

    }

}
