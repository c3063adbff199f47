/*
 * Top-up screen that works in one of three modes read from the launching intent: "0" tops up a
 * points balance with a server-given ceiling, "2" tops up a balance tied to a selected signing
 * company, and "5" tops up a discount balance keyed by the member's phone and can first redeem a
 * discount bill. init reads the extras, sets up the texts and starts background tasks, and each
 * task's OnTaskCompleted handler writes the balance, the ceiling or the chosen signing back into
 * the views. The fields mode, selectedSigning, msg and maximum carry state between those handlers
 * and the click listeners. The amount field enables the two pay buttons: one opens
 * ActivityPointAddConfirm and the other opens a web pay URL, and both report back through
 * onActivityResult, which refreshes the balance. Guest members are sent to login instead.
 */
package com.obtetec.gettaxi.mPoint;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.SelectSigningCompany;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.GetMPointAddMaximum;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.GetPrepayPpeBalance;
import com.obtetec.gettaxi.asynctask.GetSigningListV2;
import com.obtetec.gettaxi.asynctask.RedeemDiscountBill;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.data.MPointAddMaximum;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.PrePayBalance;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

/**
 * Activity whose setup must run in the order findView, setListener, init, because the listeners
 * and init both use the bound views.
 */
public class ActivityPointAdd extends BaseActivity {
    private MtaxiButton btnBack, btnDefaultThirdPay, btnOtherThirdPay, btnSigning, btnMPointRecord;
    private TextView textTitle, textDesc, textBalance,textTextAddMaximumNote,textUnimplementedMsg;
    private EditText editPrice;
    private PaySigningBean selectedSigning;
    /**
     * mode holds "0", "2" or "5" from the intent extras; payMvpnPurse and billType are only used
     * to build the web pay URL; did is the discount bill id from the extras in mode "5".
     */
    private String mode, payMvpnPurse, webPayUrl, billType,did;
    /**
     * In mode "2" this list holds only entries whose own mode is "2", because init filters it in
     * place.
     */
    private ArrayList<PaySigningBean> signingList;
    /**
     * Status code that openDiscountBillHandler treats as a successful redemption.
     */
    private int STATE_CODE_REDEEM_DISCOUNT_SUCCESS = 100;
    /**
     * Refreshes the balance each time the screen comes back, and also right after onCreate on
     * first display. mode stays null when init took the guest path, so nothing is fetched then. In
     * mode "2" with no signing chosen yet, it asks for the signing list again instead of a
     * balance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mode != null){
            switch (mode){
                case "0":
                    getMPointsBalance();
                    break;
                case "2":
                    if(selectedSigning == null){
                        getSigningListV2();
                    }else{
                        getPrePaySigningBalance();
                    }
                    break;
                case "5":
                    getPrePaySigningBalance();
                    break;

            }
        }
    }

    /**
     * Shared by the confirm screen and the web pay intent, so a RESULT_OK from either one
     * refreshes the balance.
     */
    private final int REQUEST_THIRD_PAY_CONFIRM = 0;
    private final int REQUEST_COMPANY = 3;
    /**
     * Stays 0 until getMPointAddMaximumHandler succeeds, so until then in mode "0" any positive
     * amount is over the ceiling. For example, typing 50 with maximum 0 shows the note and keeps
     * the pay buttons locked.
     */
    private int maximum;
    /**
     * A non-empty hint from the server makes both pay buttons show a confirm dialog first; the
     * empty default skips that dialog.
     */
    private String msg = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_THIRD_PAY_CONFIRM:
                if (resultCode == RESULT_OK) {
                    switch (mode){
                        case "0":
                            getMPointsBalance();
                            break;
                        case "2":
                        case "5":
                            getPrePaySigningBalance();
                            break;
                    }
                }
                break;
            case REQUEST_COMPANY:
                if (resultCode == RESULT_OK) {
                    PaySigningBean signingBean = (PaySigningBean) data.getSerializableExtra("signing");
                    setSigning(signingBean);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_add);

        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        textTitle = findViewById(R.id.title);
        textDesc = findViewById(R.id.text_desc);
        textBalance = findViewById(R.id.text_balance);
        textTextAddMaximumNote = findViewById(R.id.text_add_maximum_note);
        btnSigning = findViewById(R.id.btn_signing);
        btnDefaultThirdPay = findViewById(R.id.btn_default_third_pay);
        btnOtherThirdPay = findViewById(R.id.btn_other_third_pay);
        editPrice = findViewById(R.id.edit_price);
        btnMPointRecord = findViewById(R.id.btn_mpoint_record);
        textUnimplementedMsg = findViewById(R.id.text_unimplemented_msg);
    }

    private void setListener() {
        // Attaches all click and text listeners; the pay buttons start disabled and are enabled
        // only by the amount watcher.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnDefaultThirdPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests cannot pay and are sent to the login flow.
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(ActivityPointAdd.this, false);
                } else {
                    // When the server sent a hint, the member must pick continue before moving on
                    // to the confirm screen; cancel only closes the dialog.
                    if(msg.length() > 0){
                        JDialog.showDialog(ActivityPointAdd.this, getString(R.string.note), msg, getString(R.string.cancel), getString(R.string.mpoint_continue_add), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toPayConfirm();
                            }
                        }, -1);
                    }else{
                        toPayConfirm();
                    }
                }
            }

        });
        btnOtherThirdPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guest and hint gate as the default pay button, but continuing opens the
                // external web pay page.
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(ActivityPointAdd.this, false);
                } else {
                    if(msg.length() > 0){
                        JDialog.showDialog(ActivityPointAdd.this, getString(R.string.note), msg, getString(R.string.cancel), getString(R.string.mpoint_continue_add), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toWebPayUrl();
                            }
                        }, -1);
                    }else{
                        toWebPayUrl();
                    }
                }
            }
        });
        editPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()>0 && !"0".equals(String.valueOf(s.charAt(0)))) {
                    setBtnThirdPayUnLocked();
                    if(mode != null && mode.equals("0")){
                        if (Integer.valueOf(s.toString()) > maximum) {
                            textTextAddMaximumNote.setVisibility(View.VISIBLE);
                            setBtnThirdPayLocked();
                        }else{
                            textTextAddMaximumNote.setVisibility(View.INVISIBLE);
                        }
                    }

                }else{
                    setBtnThirdPayLocked();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnMPointRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the record screen for the current mode and signing with isAddLocked set to
                // true.
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(ActivityPointAdd.this, false);
                } else {
                    Intent intent = new Intent(ActivityPointAdd.this, ActivityPointRecord.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", mode);
                    bundle.putSerializable("signing", selectedSigning);
                    bundle.putBoolean("isAddLocked",true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        btnSigning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSigning == null) {
                    showNotSelectedSigningAlert();
                } else {
                    Intent intent = new Intent(ActivityPointAdd.this, SelectSigningCompany.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("company_list", signingList);
                    bundle.putString("selected_company", selectedSigning.getCompanyId());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_COMPANY);
                }
            }
        });
    }

    /**
     * A guest is sent to login and mode is left null, which makes onResume skip its fetches.
     * Otherwise the intent extras must include "mode". The regex "\\\\n" matches a literal
     * backslash followed by n in the server texts and turns it into a real line break.
     */
    private void init() {
        if (app.getMemberProfile().isGuest()) {
            UiHelper.loginLaterAct(ActivityPointAdd.this, false);
        } else {
            Bundle bundle = getIntent().getExtras();

            mode = bundle.getString("mode");
            webPayUrl = app.getRecommend().getWebPayUrl();

            switch (mode){
                case "0":
                    billType = "";
                    payMvpnPurse = app.getRecommend().getPayMvpnPurse();

                    textTitle.setText(R.string.mpoint_third_pay_add);
                    btnSigning.setVisibility(View.GONE);
                    if(app.getRecommend().getQrDesc() != null && app.getRecommend().getQrDesc().length() > 0) {
                        textDesc.setVisibility(View.VISIBLE);
                        textDesc.setText(app.getRecommend().getQrDesc().replaceAll("\\\\n", "\n"));
                    }else{
                        textDesc.setVisibility(View.GONE);
                    }
                    // In mode "0" the ceiling and hint must come from the server before the amount
                    // check in the text watcher means anything.
                    getMPointAddMaximum();
                break;
                case "2":
                    billType = "2";
                    payMvpnPurse = app.getRecommend().getPrepayMvpn();

                    textTitle.setText(app.getRecommend().getEpurseName());
                    btnSigning.setVisibility(View.VISIBLE);
                    textTextAddMaximumNote.setVisibility(View.GONE);
                    if(app.getRecommend().getEpurseDesc() != null && app.getRecommend().getEpurseDesc().length() > 0) {
                        textDesc.setVisibility(View.VISIBLE);
                        textDesc.setText(app.getRecommend().getEpurseDesc().replaceAll("\\\\n", "\n"));
                    }

                    // In mode "2" the signing and the list can come from the caller; filtering
                    // keeps only list entries whose mode is "2".
                    selectedSigning = (PaySigningBean) getIntent().getSerializableExtra("signing");
                    signingList = (ArrayList<PaySigningBean>) getIntent().getSerializableExtra("signingList");
                    filterPrePaySigning(signingList);

                    // Three cases. A given signing is used directly. An empty or missing list
                    // triggers a server fetch and returns early, which also skips the "amt"
                    // prefill below. Otherwise the first filtered entry is chosen. If filtering
                    // removed every entry, no signing is set and the pay buttons stay locked.
                    if(selectedSigning != null) {
                        setSigning(selectedSigning);
                    }else if(signingList == null || signingList.size() == 0) {
                        getSigningListV2();
                        setBtnThirdPayLocked();
                        return;
                    }else {
                        filterPrePaySigning(signingList);
                        if (signingList.size() > 0) {
                            setSigning(signingList.get(0));
                        }
                    }
                    break;
                case "5":
                    // An intent with type "discount_bill_open" and a non-empty did redeems that
                    // bill before the screen is set up.
                    if (bundle.containsKey("type")) {
                        String type = bundle.getString("type");
                        did = bundle.getString("did");
                        if (type != null && type.equals("discount_bill_open")) {
                            if (did != null && did.length() > 0) {
                                openDiscountBill();
                            }
                        }
                    }
                    mode = bundle.getString("mode");
                    billType = "5";
                    payMvpnPurse = app.getRecommend().getPrepayMvpn();
                    // setSigning accepts null here, because only mode "2" reads the signing, and
                    // in mode "5" the balance is keyed by the member's phone.
                    selectedSigning = (PaySigningBean) bundle.getSerializable("signing");
                    setSigning(selectedSigning);

                    textTitle.setText(R.string.discount_pay_add);
                    btnSigning.setVisibility(View.GONE);
                    textTextAddMaximumNote.setVisibility(View.GONE);
                    if(app.getRecommend().getDiscount_desc() != null && app.getRecommend().getDiscount_desc().length() > 0) {
                        textDesc.setVisibility(View.VISIBLE);
                        textDesc.setText(app.getRecommend().getDiscount_desc().replaceAll("\\\\n", "\n"));
                    }
                    break;
            }
            // The pay buttons start locked until the watcher sees a valid amount.
            setBtnThirdPayLocked();

            if(bundle != null) {
                // An "amt" extra fills the amount and goes straight to the confirm screen. setText
                // runs the text watcher first, and toPayConfirm then reads the filled-in field.
                String amount = bundle.getString("amt");
                if (amount != null) {
                    editPrice.setText(amount);
                    toPayConfirm();
                }
            }
        }
    }

    /**
     * Locked means disabled and drawn at half opacity; unlocking restores both.
     */
    private void setBtnThirdPayLocked() {
        btnDefaultThirdPay.setEnabled(false);
        btnDefaultThirdPay.setAlpha(0.5f);
        btnOtherThirdPay.setEnabled(false);
        btnOtherThirdPay.setAlpha(0.5f);
    }

    private void setBtnThirdPayUnLocked() {
        btnDefaultThirdPay.setEnabled(true);
        btnDefaultThirdPay.setAlpha(1f);
        btnOtherThirdPay.setEnabled(true);
        btnOtherThirdPay.setAlpha(1f);
    }

    private void getMPointsBalance() {
        // Each fetch shows the loading overlay, which its handler dismisses, and runs on a new
        // single-thread executor.
        JDialog.showLoading(ActivityPointAdd.this);
        GetMPointBalance getMPointBalance = new GetMPointBalance(app, getMPointBalanceHandler);
        getMPointBalance.executeOnExecutor(Executors.newSingleThreadExecutor(), getMPointBalance.new Request(app.getPhone(), "android", getString(R.string.appTypeNew), app.getVersionName()));
    }

    private void getMPointAddMaximum() {
        // Skips showing the loading overlay once the activity is destroyed.
        if(!isDestroy())
            JDialog.showLoading(ActivityPointAdd.this);
        GetMPointAddMaximum getMPointAddMaximum = new GetMPointAddMaximum(app, getMPointAddMaximumHandler);
        getMPointAddMaximum.executeOnExecutor(Executors.newSingleThreadExecutor(), getMPointAddMaximum.new Request(app.getPhone(), "android", getString(R.string.appTypeNew), app.getVersionName()));
    }

    private void getSigningListV2() {
        // Requests the signing list with fixed arguments; getSigningListV2Handler picks up the
        // result.
        JDialog.showLoading(ActivityPointAdd.this);
        GetSigningListV2 getSigningListV2 = new GetSigningListV2(app, getSigningListV2Handler);
        getSigningListV2.executeOnExecutor(Executors.newSingleThreadExecutor(), getSigningListV2.new Request("2",""));
    }

    private final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListV2Handler = new OnTaskCompleted<ArrayList<PaySigningBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PaySigningBean> doPayResult) {
            JDialog.cancelLoading();
            if (doPayResult != null && doPayResult.size() > 0) {
                ActivityPointAdd.this.signingList = doPayResult;
                setSigning(signingList.get(0));
            } else {
                showNotSelectedSigningAlert();
            }
        }
    };

    private OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new OnTaskCompleted<MPointBalance>() {
        @Override
        public void onTaskCompleted(MPointBalance result) {
            JDialog.cancelLoading();
            if (result != null) {
                if (result.getErrMsg().length() > 0) {
                    showInvalidDialog(result.getErrMsg());
                }
                textBalance.setText(getString(R.string.discount_balance).replace("@point", String.valueOf(result.getBalance())));
            }
        }
    };

    private void setSigning(PaySigningBean signingBean) {
        // The button label, formatted as "name - id", is set only in mode "2", where signingBean
        // must be non-null. Every call then fetches the balance again.
        selectedSigning = signingBean;
        if(mode.equals("2")) {
            btnSigning.setText(String.format("%s - %s", selectedSigning.getCompanyName(), selectedSigning.getCompanyId()));
        }
        getPrePaySigningBalance();
    }

    private OnTaskCompleted<PrePayBalance> getPrePayESigningBalanceHandler = new OnTaskCompleted<PrePayBalance>() {
        @Override
        public void onTaskCompleted(PrePayBalance result) {
            if (result != null) {
                if (result.isSuccess()) {
                    textBalance.setText(getString(R.string.discount_balance).replace("@point", String.valueOf(result.getBalance())));
                    if(mode.equals("5")){
                        textUnimplementedMsg.setVisibility(View.VISIBLE);
                        textUnimplementedMsg.setText(getString(R.string.discount_unimplemented_point_msg).replace("@point", String.valueOf(result.getUnalidated_opts())));
                    }
                } else {
                    if (result.getMsg().length() > 0) {
                        showInvalidDialog(result.getMsg());
                    }
                }
            }
            JDialog.cancelLoading();
        }
    };

    private void getPrePaySigningBalance() {
        // The balance is keyed by the selected company id in mode "2" and by the member's phone in
        // the other modes.
        JDialog.showLoading(ActivityPointAdd.this);
        GetPrepayPpeBalance getPrePaySigningBalance = new GetPrepayPpeBalance(app, getPrePayESigningBalanceHandler);
        getPrePaySigningBalance.executeOnExecutor(Executors.newSingleThreadExecutor(), mode.equals("2") ? selectedSigning.getCompanyId() : app.getPhone());
    }

    private OnTaskCompleted<MPointAddMaximum> getMPointAddMaximumHandler = new OnTaskCompleted<MPointAddMaximum>() {
        @Override
        public void onTaskCompleted(MPointAddMaximum result) {
            JDialog.cancelLoading();
            if (result != null) {
                if (result.getErrMsg().equals("null")) {
                    msg = result.getHintMsg();
                    maximum = result.getMaximum();
                    textTextAddMaximumNote.setText(getString(R.string.mpoint_add_add_maximum_note).replace("@maximum", String.valueOf(maximum)));
                }
            }
        }
    };

    /**
     * Removes every entry whose mode is not "2" from the list it is given, in place through the
     * iterator. The caller's list is changed, which in init is the signingList field itself.
     */
    private void filterPrePaySigning(ArrayList<PaySigningBean> signingList) {
        if (signingList != null && signingList.size() > 0) {
            Iterator it = signingList.iterator();
            while (it.hasNext()) {
                PaySigningBean item = (PaySigningBean) it.next();
                if (!item.getMode().equals("2")) {
                    it.remove();
                }
            }
        }
    }

    private void toPayConfirm() {
        // Passes mode and the raw amount text. company_id is sent only in modes "2" and "5", as
        // the company id or the phone, matching the key used for the balance fetch.
        Intent intent = new Intent(ActivityPointAdd.this, ActivityPointAddConfirm.class);
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        if (mode.equals("2") || mode.equals("5")) {
            bundle.putString("company_id", mode.equals("2") ? selectedSigning.getCompanyId() : app.getPhone());
        }
        bundle.putString("price", editPrice.getText().toString());
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_THIRD_PAY_CONFIRM);
    }

    private void toWebPayUrl() {
        // The company id follows the same rule as toPayConfirm, and it is empty in mode "0".
        String companyId = "";
        switch(mode){
            case "2":
                companyId = selectedSigning.getCompanyId();
                break;
            case "5":
                companyId = app.getPhone();
                break;
            default:
                companyId = "";
        }
        // Nothing happens when no web pay URL is configured. Otherwise the parameters are appended
        // in order with Uri.Builder, which encodes each value, and payMvpnPurse is sent under two
        // parameter names.
        if (webPayUrl != null && webPayUrl.length() > 0) {
            Uri.Builder builder = Uri.parse(webPayUrl).buildUpon();
            builder.appendQueryParameter("xa", payMvpnPurse);
            builder.appendQueryParameter("xb", "2");
            builder.appendQueryParameter("xc", payMvpnPurse);
            builder.appendQueryParameter("xd", editPrice.getText().toString());
            builder.appendQueryParameter("apid", app.getString(R.string.appTypeNew));
            builder.appendQueryParameter("refid", app.getRecommend().getCode());
            builder.appendQueryParameter("compid", companyId);
            builder.appendQueryParameter("ppe_prepaid_bill_type", billType);

            Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
            startActivityForResult(intent, REQUEST_THIRD_PAY_CONFIRM);
        }
    }

    /**
     * Both buttons close the dialog. The first also finishes this screen, and the second opens
     * ActivityPointApply while leaving this screen on the stack.
     */
    private void showNotSelectedSigningAlert() {
        JDialog.showDialog(ActivityPointAdd.this, getString(R.string.note), getString(R.string.prepay_signing_not_selected), -1, new Object[]{getString(R.string.understand),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }, getString(R.string.prepay_signing_join_title),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(ActivityPointAdd.this, ActivityPointApply.class);
                        startActivity(intent);
                    }
                }
        });
    }

    private void showInvalidDialog(String msg) {
        JDialog.showDialog(ActivityPointAdd.this, getString(R.string.note), msg, -1, new Object[]{getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }});
    }

    private OnTaskCompleted<RedeemDiscountBill.RedeemDiscountResult> openDiscountBillHandler = new OnTaskCompleted<RedeemDiscountBill.RedeemDiscountResult>() {
        @Override
        public void onTaskCompleted(RedeemDiscountBill.RedeemDiscountResult doPayResult) {
            JDialog.cancelLoading();
            if(doPayResult != null) {
                if (doPayResult.getStatusCode() == STATE_CODE_REDEEM_DISCOUNT_SUCCESS) {
                    getPrePaySigningBalance();
                    JDialog.showDialog(ActivityPointAdd.this, getString(R.string.discount_redeem), doPayResult.getMsg(), -1,
                            new Object[]{getString(R.string.mpoint_third_pay_check_info), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ActivityPointAdd.this, ActivityPointRecord.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", mode);

                            bundle.putSerializable("signing", selectedSigning);
                            bundle.putBoolean("isAddLocked",true);
                            bundle.putBoolean("isVaild",doPayResult.isVaild());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }});
                } else {
                    if(doPayResult.getStatusCode() != STATE_CODE_REDEEM_DISCOUNT_SUCCESS) {
                        if (doPayResult.getMsg().length() > 0) {
                            JDialog.showDialog(ActivityPointAdd.this, getString(R.string.note), doPayResult.getMsg(), -1, new Object[]{getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }});
                        }
                    }
                }
            }
        }
    };

    private void openDiscountBill() {
        // A guest gets a dialog instead. Registering deletes the stored "loginJson" preference
        // before logging out, and choosing later opens the main map screen. A member redeems the
        // bill given by did on a background task.
        if (app.getMemberProfile().isGuest()) {
            JDialog.showDialog(ActivityPointAdd.this, getString(R.string.discount_redeem), getString(R.string.discount_redeem_guest_msg), getString(R.string.to_registered), getString(R.string.later_registered), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getSharedPreferences("loginJson", Context.MODE_PRIVATE).contains("loginJson"))
                        getSharedPreferences("loginJson", Context.MODE_PRIVATE).edit().remove("loginJson").apply();
                    UiHelper.logout(ActivityPointAdd.this, true);
                }
            }, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(ActivityPointAdd.this, GmapMainActivity.class);
                    startActivity(intent);
                }
            }, -1);
        } else {
            JDialog.showLoading(ActivityPointAdd.this);
            RedeemDiscountBill redeemDiscountBill = new RedeemDiscountBill(app, openDiscountBillHandler);
            redeemDiscountBill.executeOnExecutor(Executors.newSingleThreadExecutor(), redeemDiscountBill.new Request(did));
        }
    }
}
