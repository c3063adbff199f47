/*
 * Entry hub for mobile payment: it fills the shared app.mTmpMpayBean from the launching intent and
 * opens payment-method selection straight away when that data is complete. It also offers buttons
 * for QR or MVPN payment, customer service, settings, records, signing, discounts, points and
 * reimbursement. onActivityResult tells child screens apart by request codes 0 (payment-method
 * selection), 1 (signing) and 200 (reimbursement card choice). The bean is state shared with the
 * pages launched from here, and onResume closes this page whenever the bean has been cleared to
 * null. Phone and photo permission results come back with request codes 910 and 103.
 */
package com.obtetec.gettaxi.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.discount.DiscountMainRecordActivity;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.menu.MenuPaySetting;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.MtaxiConstraintLayoutButton;

import java.util.ArrayList;
import java.util.HashMap;

public class PayMpayMainPage extends DispatchActivity {

    public MtaxiButton btnClose;
    public MtaxiButton btnPayHelp;

    public LinearLayout btnQrcode;
    public LinearLayout btnMvpn;
    public MtaxiConstraintLayoutButton btnMPayCustomerService;
    public LinearLayout btnPaySetting;
    public LinearLayout btnRecentRecord;
    public LinearLayout btnSigning;
    public LinearLayout btnDiscount;
    public LinearLayout btnMPointAdd;

    public LinearLayout btnReimburse;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Returning from the payment-method page closes this hub whatever the result code. If
            // the focused work carries a pay push timestamp, it is saved first under
            // "PayPushTimeStamp" in the "BusSetting" preferences.
            case 0: {
                //付款完成後
                if (app.getFocusWork() != null) {
                    if( app.getFocusWork().getPayState() != null)
                        if (app.getFocusWork().getPayState().getPayPushTimeStamp() != null) {
                            SharedPreferences settings = getSharedPreferences("BusSetting", MODE_PRIVATE);
                            settings.edit().putString("PayPushTimeStamp", app.getFocusWork().getPayState().getPayPushTimeStamp()).apply();
                        }
                }
                finish();
                break;
            }
            case 1:{        //回pay簽單界面
                // Only a successful signing closes the hub, passing RESULT_OK up to its own
                // caller; a cancelled signing keeps the hub open.
                if(resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            }
            case 200:{
                // The card chosen on the reimbursement page is stored on dispatchInfo, and the
                // reimburse button passes its id back as "selected_card_id" the next time.
                if(resultCode == Activity.RESULT_OK){
                    PayCardBean payCardBean = (PayCardBean) intent.getSerializableExtra("selectedCreditCard");
                    dispatchInfo.setReimburseCardBean(payCardBean);
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_mpay_main_page);
        this.findView();
        this.setListener();
        // init runs after setListener because it may call performClick on the QR button, which
        // needs its listener already set.
        this.init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A child page that clears app.mTmpMpayBean makes this hub close when the hub comes back
        // to the front.
        if (app.mTmpMpayBean == null) {
            finish();
        }
    }

    private void init(){
        Intent intent = getIntent();
        // A fresh bean is built on every create. sid falls back to the "mvpn" extra when "sid" is
        // absent. Old fare and tip default to empty strings, and the prefare object defaults to
        // null.
        app.mTmpMpayBean = new TmpMpayBean();
        app.mTmpMpayBean.setSid(intent.hasExtra("sid") ? intent.getStringExtra("sid") : intent.getStringExtra("mvpn"));
        app.mTmpMpayBean.setEncode(intent.getStringExtra("encode"));
        app.mTmpMpayBean.setQrId(intent.getStringExtra("qrid"));
        app.mTmpMpayBean.setAmt(intent.getStringExtra("amt"));
        app.mTmpMpayBean.setOldFare(intent.hasExtra("old") ? intent.getStringExtra("old") : "");    // 優惠前金額
        app.mTmpMpayBean.setPreFare(intent.hasExtra("prefare")? (PreFare) intent.getSerializableExtra("prefare") : null);    // 預約金
        app.mTmpMpayBean.setTip(intent.hasExtra("tip") ? intent.getStringExtra("tip") : "");      // 小費
        app.mTmpMpayBean.setDphwid(intent.getStringExtra("dphwid"));          // 商戶代號

        // A true "isLockDiscountPay" flag calls the boolean overload setPreFare(true), which is
        // separate from the PreFare object set above.
        if (intent.hasExtra("isLockDiscountPay") && intent.getBooleanExtra("isLockDiscountPay", false)) {
            app.mTmpMpayBean.setPreFare(true);
        }

        // Only the presence of "showChangeCashMsg" matters; its value is not read.
        if(intent.hasExtra("showChangeCashMsg")){
            app.mTmpMpayBean.setShowChangeCashMsg(true);
        }

        if (intent.hasExtra("point")) {
            // 取得點數
            app.mTmpMpayBean.setPoint((ArrayList) intent.getSerializableExtra("point"));
        }

        Bundle bundle = intent.getExtras();
        // When the extras hold both "qrid" and "amt", the values are set again from the bundle
        // with a different sid rule: "mvpn" first, then "qrid". For example, extras with qrid Q
        // and amt 100 but no mvpn give sid Q. The earlier step would have left sid null, because
        // neither "sid" nor "mvpn" exists.
        if (bundle != null && bundle.getString("qrid") != null && bundle.getString("amt") != null) {
            app.mTmpMpayBean.setSid(bundle.getString("mvpn") != null ? bundle.getString("mvpn") : bundle.getString("qrid"));
            app.mTmpMpayBean.setEncode(bundle.getString("encode"));
            app.mTmpMpayBean.setQrId(bundle.getString("qrid"));
            app.mTmpMpayBean.setAmt(bundle.getString("amt"));
            app.mTmpMpayBean.setOldFare(bundle.containsKey("old") ? bundle.getString("old") : "");    // 優惠前金額
            app.mTmpMpayBean.setPreFare(bundle.containsKey("prefare")? (PreFare) bundle.getSerializable("prefare") : null);    // 預約金
            app.mTmpMpayBean.setTip(bundle.containsKey("tip")? bundle.getString("tip"):"");      // 小費
            app.mTmpMpayBean.setDphwid(bundle.getString("dphwid"));          // 商戶代號
            // The dynamic parameter map, payment mode, booking fields and points are read only on
            // this path; bookingOrderId is read as an int with 0 as fallback.
            app.mTmpMpayBean.setDynamicParamMap((HashMap) bundle.getSerializable("dynamicParamMap"));

            if(bundle.containsKey("orderdesc")) // 付款方式
                app.mTmpMpayBean.setPayMode(bundle.getString("orderdesc"));
            if (bundle.containsKey("bookingType")) {
                app.mTmpMpayBean.setBookingType(bundle.getString("bookingType"));
            }
            if (bundle.containsKey("bookingOrderId")) {
                app.mTmpMpayBean.setBookingOrderId(bundle.getInt("bookingOrderId", 0));
            }
            if (bundle.containsKey("point")) {
                app.mTmpMpayBean.setPoint((ArrayList) bundle.getSerializable("point"));
            }
        }

        // Called only after the bean is filled, so a launch with non-empty sid and encode goes
        // directly to payment-method selection.
        this.changePageMPaySelect();

        if (bundle != null) {
            String action = bundle.getString("action");
            // An "action" of "qr" simulates a tap on the QR button, which replaces the bean with a
            // fresh QR one whose sid is empty.
            if (action != null && action.equals("qr")) {
                btnQrcode.performClick();
            }
        }

        java.lang.String appType = app.getString(R.string.appTypeNew);
        // The discount button is hidden for app types 123 and 168; other values leave it visible.
        switch (appType) {
            case "123":
            case "168":
                btnDiscount.setVisibility(View.GONE);
                break;
        }
    }

    private void findView() {
        this.btnClose = (MtaxiButton) findViewById(R.id.btn_close);
        this.btnPayHelp = (MtaxiButton) findViewById(R.id.btn_pay_fare_help);

        this.btnQrcode = (LinearLayout) findViewById(R.id.btn_pay_fare_qr);
        this.btnMvpn = (LinearLayout) findViewById(R.id.btn_pay_fare_mvpn);
        this.btnMPayCustomerService = (MtaxiConstraintLayoutButton) findViewById(R.id.btn_customer_service);
        this.btnPaySetting = (LinearLayout) findViewById(R.id.btn_pay_setting);
        this.btnRecentRecord = (LinearLayout) findViewById(R.id.btn_record);
        this.btnSigning = (LinearLayout) findViewById(R.id.btn_signing);
        this.btnDiscount = (LinearLayout) findViewById(R.id.btn_discount_add);
        this.btnMPointAdd = (LinearLayout) findViewById(R.id.btn_mpoint_add);

        this.btnReimburse = (LinearLayout) findViewById(R.id.btn_reimburse);
    }

    private void setListener() {
        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.btnPayHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without phone permission a request is made, and the call waits for the 910
                // result in onRequestPermissionsResult.
                if( checkPhonePermission() )
                    callCS();
                else
                    requestPhonePermission();
                
            }
        });

        this.btnQrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR and MVPN buttons both start from a fresh bean with empty sid and qrid and
                // encode "2", differing only in method. They open selection without a request
                // code, so no result returns to case 0.
                app.mTmpMpayBean = new TmpMpayBean();
                app.mTmpMpayBean.setSid("");
                app.mTmpMpayBean.setEncode("2");
                app.mTmpMpayBean.setQrId("");
                app.mTmpMpayBean.setMethod(TmpMpayBean.MPAY_METHOD_QR);
                Intent intent = new Intent(PayMpayMainPage.this, PayMpaySelectPaymethod.class);
                startActivity(intent);
            }
        });

        this.btnMvpn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.mTmpMpayBean = new TmpMpayBean();
                app.mTmpMpayBean.setSid("");
                app.mTmpMpayBean.setEncode("2");
                app.mTmpMpayBean.setQrId("");
                app.mTmpMpayBean.setMethod(TmpMpayBean.MPAY_METHOD_MVPN);
                Intent intent = new Intent(PayMpayMainPage.this, PayMpaySelectPaymethod.class);
                startActivity(intent);
            }
        });

        this.btnMPayCustomerService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayMpayMainPage.this, PayMpayCustomerService.class);
                startActivity(intent);
            }
        });

        this.btnPaySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayMpayMainPage.this, MenuPaySetting.class);
                startActivity(intent);
            }
        });

        this.btnRecentRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayMpayMainPage.this, PayRecentRecord.class);
                startActivity(intent);
            }
        });

        this.btnSigning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PayMpayMainPage.this, PayMpaySigning.class);
                startActivityForResult(i, 1);
            }
        });

        this.btnDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayMpayMainPage.this, DiscountMainRecordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        this.btnMPointAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayMpayMainPage.this, ActivityPointAdd.class);
                Bundle bundle = new Bundle();
                bundle.putString("mode", "0");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        this.btnReimburse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PayMpayMainPage.this, ReimburseActivity.class);
                Bundle bundle = new Bundle();
                // An empty string is passed when dispatchInfo is null or no reimbursement card has
                // been chosen yet.
                bundle.putString("selected_card_id", (dispatchInfo != null && dispatchInfo.getReimburseCardBean() != null)
                        ? dispatchInfo.getReimburseCardBean().getId() : "");
                intent.putExtras(bundle);
                startActivityForResult(intent, 200);
            }
        });
    }

    /**
     * Dials the customer-service phone from the dispatch settings, or asks for phone permission
     * when it is missing; the permission callback calls this method again.
     */
    public final void callCS(){
        if( checkPhonePermission() )
            UiHelper.doDialAction(this, app.getDispatchSettings().getCsPhone(), "9");
        else
            requestPhonePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch ( requestCode ) {
            case 910: {      //電話權限
                // Each granted entry in the result triggers callCS, which checks the permission
                // again before dialing.
                for( int i = 0; i < permissions.length && i < grantResults.length; i++ )
                    if( grantResults[i] == PackageManager.PERMISSION_GRANTED )
                        callCS();
                break;
            }
            case 103: {     //存取照片權限
                // A granted photo permission opens the paper-signing page directly.
                for( int i = 0; i < permissions.length && i < grantResults.length; i++ )
                    if( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                        Intent  i1 = new Intent(PayMpayMainPage.this, PayMpayPaperSigning.class);
                        startActivity(i1);
                    }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Opens the payment method selection when both sid and encode are set
    public final void changePageMPaySelect(){
        // A null or empty sid or encode counts as missing, and nothing opens; request code 0 ties
        // the result back to the first case of onActivityResult.
        if(app.mTmpMpayBean.getSid() != null && !"".equals(app.mTmpMpayBean.getSid())
                && app.mTmpMpayBean.getEncode() != null && !"".equals(app.mTmpMpayBean.getEncode())) {
            Intent i1 = new Intent(this, PayMpaySelectPaymethod.class);
            startActivityForResult(i1, 0);
        }
    }
}
