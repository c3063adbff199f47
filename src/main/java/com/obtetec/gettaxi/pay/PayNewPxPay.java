/*
 * Binds a PxPay account. Pressing complete asks PxPayGetBindingUrl for an authorization URL based
 * on the pxpay_links resource. On success it saves the returned binding token in BankSetting and
 * opens the URL for a result with request code 1. When that viewer returns, onActivityResult asks
 * PxPayGetBindingInfo for the binding outcome, stores it as PxPayToken and shows a dialog whose
 * button closes this activity. The page, address, mvpn and amt values that init reads from the
 * intent are kept in fields but are not placed in the binding request.
 */
package com.obtetec.gettaxi.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.PxPayGetBindingInfo;
import com.obtetec.gettaxi.asynctask.PxPayGetBindingUrl;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.Executors;

public class PayNewPxPay extends ModuleActivity {

    public String page;
    public Address address;
    public String mvpn;
    public String amt;

    public SharedPreferences bankSetting;
    public SharedPreferences businessSetting;

    public MtaxiButton btnBack;
    public MtaxiButton btnComplete;
    public String memberId, bindingToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_new_pxpay);
        findView();
        setListener();
        init();
    }

    /**
     * function for find layout's object
     */
    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        btnComplete = findViewById(R.id.btn_complete);
    }

    /**
     * function for set listener
     */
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
                getPxPayLinkUrl();
            }
        });
    }

    /**
     * function for initialization
     */
    private void init() {
        bankSetting = getSharedPreferences("BankSetting", MODE_PRIVATE);
        businessSetting = getSharedPreferences("BusSetting", MODE_PRIVATE);

        Intent intent = this.getIntent();
        page = intent.getStringExtra("page");
        // A missing or unrecognised page leaves address, mvpn and amt null, and the activity stays
        // open.
        if (page != null) {
            if (page.equals("paymethod")) {
                address = (Address)intent.getSerializableExtra("originAddr");
                // finish() only schedules the close, so init still returns and onCreate completes.
                if (address == null) finish();
            } else if (page.equals("payconfirm")) {
                mvpn = intent.getStringExtra("mvpn");
                amt = intent.getStringExtra("amt");
                if (mvpn == null || amt == null) finish();
            } else if (page.equals("mpointpaycomfirm")) {
                amt = intent.getStringExtra("amt");
                if (amt == null) finish();
            }
        }
    }

    /**
     * function for get pxpay's authorized and bindingUrl
     */
    public final void getPxPayLinkUrl() {
        JDialog.showLoading(this);

        memberId = app.getPhone();
        // No path or query parameters are appended, so the resource string is parsed and rebuilt
        // unchanged.
        Uri bindingUrl = Uri.parse(app.getString(R.string.pxpay_links)).buildUpon()
                .build();

        PxPayGetBindingUrl task = new PxPayGetBindingUrl(app, pxPayGetBindingUrlHandler);
        // Each call creates its own single-thread executor, so requests from repeated presses are
        // not queued behind one another.
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(bindingUrl.toString()));
    }

    public OnTaskCompleted<PxPayGetBindingUrl.Result> pxPayGetBindingUrlHandler = new OnTaskCompleted<PxPayGetBindingUrl.Result>() {

        @Override
        public void onTaskCompleted(PxPayGetBindingUrl.Result result) {
            JDialog.cancelLoading();
            // Failure covers a missing result, an apiRet other than 1, or an authorization URL of
            // the literal text null.
            if (result == null || result.getApiRet() != 1 || "null".equals(result.getAuthBindingUrl())) {

                // The server's message is shown when it is non-empty; otherwise the generic
                // link-failure string is used.
                showInvalidDialog((result != null && result.getMsg().length() > 0) ?
                        result.getMsg() : app.getString(R.string.mpay_px_pay_account_get_link_fail));
            } else {
                bindingToken = result.getBindingToken();

                // The token is saved asynchronously with apply() before the viewer is opened.
                bankSetting.edit().putString("PxPayBindingToken", bindingToken).apply();

                Uri builtUri = Uri.parse(result.getAuthBindingUrl()).buildUpon().build();
                // Request code 1 is the value onActivityResult matches to start the binding check.
                startActivityForResult(new Intent(Intent.ACTION_VIEW, builtUri), 1);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For any other request code, only the superclass handling runs.
        if (requestCode == 1) {
            // Query the binding result regardless of the returned result code
            new PxPayGetBindingInfo(app, new OnTaskCompleted<String>() {
                @Override
                public void onTaskCompleted(String result) {
                    // A null result shows nothing and leaves the activity open. The text null
                    // means not bound and clears the stored token to an empty string. Any other
                    // text is saved as the token.
                    if (result != null) {
                        if (!result.equals("null")) {
                            // commit() writes synchronously, so the token is stored before the
                            // dialog appears; this opens the same BankSetting file that
                            // bankSetting refers to.
                            getSharedPreferences("BankSetting", MODE_PRIVATE).edit().putString("PxPayToken", result).commit();
                            JDialog.showDialog(PayNewPxPay.this, app.getString(R.string.note), app.getString(R.string.mpay_px_pay_binding_success)
                                    , -1, app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Closes this activity once the user acknowledges the
                                            // binding result.
                                            finish();
                                            dialog.dismiss();
                                        }
                                    });
                        } else {
                            getSharedPreferences("BankSetting", MODE_PRIVATE).edit().putString("PxPayToken", "").commit();
                            JDialog.showDialog(PayNewPxPay.this, app.getString(R.string.note), app.getString(R.string.mpay_px_pay_binding_msg)
                                    , -1, app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The not-bound case also closes this activity, so the
                                            // user must reopen it to try binding again.
                                            finish();
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor());
        }
    }

    /**
     * show an info dialog with the given message
     */
    private void showInvalidDialog(String s) {
        // The button only dismisses the dialog, so the user stays here and can press complete
        // again.
        JDialog.showDialog(this, app.getString(R.string.note), s
                , -1, app.getString(R.string.iknow), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());
    }
}
