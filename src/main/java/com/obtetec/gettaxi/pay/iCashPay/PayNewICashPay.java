package com.obtetec.gettaxi.pay.iCashPay;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.iCash.ICashGetBindingResult;
import com.obtetec.gettaxi.asynctask.iCash.ICashGetBindingUrl;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.Executors;

/**
 * Binds the member's icash pay account: fetches a binding page and opens it outside the app; when
 * the user comes back it asks the server how the binding ended and stores the bound account (member
 * id as card key, payment token as card token) in the "icashpay" row of the pay database, which
 * ICashGetBindingInfo and the payment read.
 */
public class PayNewICashPay extends ModuleActivity {
    public MtaxiButton btnBack;
    public MtaxiButton btnComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_new_icashpay);
        findView();
        setListener();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        btnComplete = findViewById(R.id.btn_complete);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBindingUrl();
            }
        });
    }

    public final void getBindingUrl() {
        JDialog.showLoading(this);
        ICashGetBindingUrl task = new ICashGetBindingUrl(app, getBindingUrlHandler);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(app.getString(R.string.icashpay_links)));
    }

    public OnTaskCompleted<ICashGetBindingUrl.Result> getBindingUrlHandler = new OnTaskCompleted<ICashGetBindingUrl.Result>() {
        @Override
        public void onTaskCompleted(ICashGetBindingUrl.Result result) {
            JDialog.cancelLoading();
            if (result == null || !result.isSuccess() || result.getBindingUrl().length() == 0) {
                showInvalidDialog((result != null && result.getMsg().length() > 0) ?
                        result.getMsg() : app.getString(R.string.mpay_icash_pay_account_get_link_fail));
            } else {
                // Kept in the preferences, so the answer can still be asked for if this screen is
                // rebuilt while the user is outside the app.
                getSharedPreferences("BankSetting", MODE_PRIVATE).edit().putString("ICashPayBindingToken", result.getBindingToken()).apply();
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getBindingUrl())), 1);
            }
        }
    };

    /**
     * Whatever the result code, the server is asked how the binding ended.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            String bindingToken = getSharedPreferences("BankSetting", MODE_PRIVATE).getString("ICashPayBindingToken", "");
            new ICashGetBindingResult(app, new OnTaskCompleted<String>() {
                @Override
                public void onTaskCompleted(String paymentToken) {
                    // A failed call shows nothing and leaves the screen open for another try.
                    if (paymentToken == null) {
                        return;
                    }
                    boolean bound = paymentToken.length() > 0 && saveBinding(paymentToken);
                    JDialog.showDialog(PayNewICashPay.this, app.getString(R.string.note),
                            app.getString(bound ? R.string.mpay_icash_pay_binding_success : R.string.mpay_icash_pay_binding_msg),
                            -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor(), bindingToken);
        }
    }

    /**
     * Writes the bound account into the icash pay row and turns the wallet on. False when there
     * is no such row (the wallet is not offered to this member).
     */
    private boolean saveBinding(String paymentToken) {
        PayDB db = new PayDB(this);
        db.open();
        PayCardBean bean = db.getThirdPayByPayId("icashpay");
        if (bean != null) {
            bean.setCardKey(app.getPhone());
            bean.setCardToken(paymentToken);
            bean.setIsEnabled(true);
            db.updateThirdPay(bean);
        }
        db.close();
        if (bean == null) {
            return false;
        }
        getSharedPreferences("ThirdPaySetting", MODE_PRIVATE).edit().putBoolean("icashpay", true).apply();
        getSharedPreferences("BankSetting", MODE_PRIVATE).edit().remove("ICashPayBindingToken").apply();
        return true;
    }

    private void showInvalidDialog(String msg) {
        JDialog.showDialog(this, app.getString(R.string.note), msg
                , -1, app.getString(R.string.iknow), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());
    }
}
