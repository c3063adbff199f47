/*
 * Starts an EZPay link step for the screen that opened this activity. init reads the caller's page
 * and payment values from the launching intent. When complete is pressed, getEZPayLinkUrl builds a
 * return link that carries those values and sends it with the member's phone number to
 * EZPayGetLinkUrl on a background executor. On success, getEZPayLinkUrlHandler saves the member id
 * and the returned intent id in the BankSetting preferences, then opens the returned URL. findView
 * must run before setListener, because the listeners are attached to the buttons it looks up.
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
import com.obtetec.gettaxi.asynctask.EZPayGetLinkUrl;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PayNewEZPay extends ModuleActivity {

    /**
     * Names the screen that launched this one and becomes the path segment of the return link;
     * init only acts on paymethod, payconfirm and mpointpaycomfirm.
     */
    public String page;
    public Address address;
    public String mvpn;
    public String amt;

    public SharedPreferences bankSetting;
    public SharedPreferences businessSetting;

    public MtaxiButton btnBack;
    public MtaxiButton btnComplete;

    public String memberId, intentId;

    /**
     * Static, so every instance of this activity shares it, and link requests run one at a time,
     * in submission order, on one background thread.
     */
    private static final ExecutorService LINK_URL_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_new_ezpay);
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
                getEZPayLinkUrl();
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
        // open; the link is then built with empty values for them.
        if (page != null) {
            if (page.equals("paymethod")) {
                address = (Address)intent.getSerializableExtra("originAddr");
                // finish() only schedules the close, so init still returns normally and onCreate
                // completes.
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
     * function for get ezpay's authorized and linkUrl
     */
    public final void getEZPayLinkUrl() {
        JDialog.showLoading(this);

        memberId = app.getPhone();
        // Unset fields become empty query values instead of being left out, so the link always
        // carries all eight parameters. For example, from payconfirm with mvpn and amt set,
        // originAddr, latitude and longitude are sent as empty strings.
        Uri linkUrl = Uri.parse(app.getString(R.string.dynamic_links)).buildUpon()
                //path
                .appendPath(page)

                //extra parameters
                .appendQueryParameter("mode", "ezpay")

                //call paymethod string
                .appendQueryParameter("originAddr", (address != null ? address.getDisplay() : ""))

                //include in paymethod
                .appendQueryParameter("latitude", (address != null ? String.valueOf(address.getLocation().latitude) : ""))
                .appendQueryParameter("longitude", (address != null ? String.valueOf(address.getLocation().longitude) : ""))
                .appendQueryParameter("business", businessSetting.getString("last_business", ""))
                .appendQueryParameter("condition", businessSetting.getString("last_condition", ""))

                //call payconfirm string
                .appendQueryParameter("mvpn", (mvpn != null ? mvpn : ""))
                .appendQueryParameter("amt", (amt != null ? amt : ""))
                .build();

        EZPayGetLinkUrl task = new EZPayGetLinkUrl(app, getEZPayLinkUrlHandler);
        // The request pairs the phone number read above with the built link, and the result
        // arrives through getEZPayLinkUrlHandler.
        task.executeOnExecutor(LINK_URL_EXECUTOR, task.new Request(memberId, linkUrl.toString()));
    }

    public OnTaskCompleted<EZPayGetLinkUrl.Result> getEZPayLinkUrlHandler = new OnTaskCompleted<EZPayGetLinkUrl.Result>() {

        @Override
        public void onTaskCompleted(EZPayGetLinkUrl.Result result) {
            // Closes the loading shown in getEZPayLinkUrl, whether the request succeeded or
            // failed.
            JDialog.cancelLoading();
            // A link URL of the literal text null counts as failure, just like a missing result or
            // an apiRet other than 1.
            if (result == null || result.getApiRet() != 1 || "null".equals(result.getLinkUrl())) {
                showInvalidDialog(app.getString(R.string.mpay_ez_pay_account_get_link_fail));
            } else {
                intentId = result.getIntentId();

                // memberId is the phone number read when the request was sent. The two apply()
                // calls are separate edits, each saved asynchronously.
                bankSetting.edit().putString("EZPayMemberId", memberId).apply();
                bankSetting.edit().putString("EZPayIntendId", intentId).apply();

                Uri builtUri = Uri.parse(result.getLinkUrl()).buildUpon().build();
                startActivity(new Intent(Intent.ACTION_VIEW, builtUri));
            }
        }
    };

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
