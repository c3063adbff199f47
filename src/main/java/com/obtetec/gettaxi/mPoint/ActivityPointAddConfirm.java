/*
 * Runs the confirm-and-pay step for buying points or topping up a prepaid or discount wallet. On
 * startup the activity reads the price, mode and pid extras, picks a payment method and card,
 * fills the app-wide app.mTmpMpayBean and asks PromptDriverFCC07 for an akey. The pay button or
 * the Google Pay sheet then either calls GetEcId and hands off to a third-party, Google Pay or 3D
 * card task, or calls _178Pay directly for type 3 methods. The outcome is read by polling
 * _178Result, either once or from payResultTimer after the activity resumes, and ends in a success
 * or fail dialog. A started transaction is marked by isStartTrans and saved in the "PickTeam"
 * preferences under the akey.
 */
package com.obtetec.gettaxi.mPoint;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.WalletConstants;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.DoCardTrans3dCheck;
import com.obtetec.gettaxi.asynctask.DoEZPay;
import com.obtetec.gettaxi.asynctask.DoGooglePay;
import com.obtetec.gettaxi.asynctask.DoLinePay;
import com.obtetec.gettaxi.asynctask.DoPlusPay;
import com.obtetec.gettaxi.asynctask.EZPayGetBindingInfo;
import com.obtetec.gettaxi.asynctask.GetEcId;
import com.obtetec.gettaxi.asynctask.GetWorkPayFare;
import com.obtetec.gettaxi.asynctask.PromptDriverFCC07;
import com.obtetec.gettaxi.asynctask.SigningListGetV3;
import com.obtetec.gettaxi.asynctask._178Pay;
import com.obtetec.gettaxi.asynctask._178Result;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.PartnerSalesItem;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayMpayDriverRefused;
import com.obtetec.gettaxi.pay.PayNewEZPay;
import com.obtetec.gettaxi.pay.select.PaySelectActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.PayMethodView;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import tech.cherri.tpdirect.api.TPDCard;
import tech.cherri.tpdirect.api.TPDConsumer;
import tech.cherri.tpdirect.api.TPDGooglePay;
import tech.cherri.tpdirect.api.TPDMerchant;
import tech.cherri.tpdirect.api.TPDServerType;
import tech.cherri.tpdirect.api.TPDSetup;

/**
 * Its public fields are the selection state that the listeners, onActivityResult and the async
 * callbacks read and write. app.mTmpMpayBean is the payload that every pay, poll and history step
 * builds on.
 */
public class ActivityPointAddConfirm extends ModuleActivity {
    public MtaxiButton btnBack, btnPointHelp, btnPayFare;
    public ImageButton btnGooglePay;
    public PayMethodView viewPaymethod;
    public LinearLayout viewBonus, viewSigning;
    public TextView textTitle, textWallet, textPrice, textSigning;
    /**
     * amt, mode and pid come from the "price", "mode" and "pid" intent extras. mode "0", "2" or
     * "5" picks the title, the wallet purse and the wallet label, and getAKey sends it with "0"
     * turned into an empty string.
     */
    public String amt, mode, pid;
    public Dialog payResultDialog;
    public SharedPreferences settings, businessSetting, mPickTeam;
    public MPayMethodItem selectedMpaymethod;
    public PayCardBean selectedCreditCard;
    public PaySigningBean selectedSigning;
    public PpeNegoMsgBean selectedNego;
    /**
     * isStartTrans is set by addTransProcess once an ec id arrives. It is cleared by the success,
     * fail and EZPay binding dialogs, and it gates polling in onResume. isPooling marks
     * timer-driven polling, so unknown status replies are ignored until the timer ends.
     * isGooglePaying blocks a second Google Pay sheet until request 1000 returns.
     */
    public boolean hasAmt, isStartTrans = false, isPooling = false, isGooglePaying = false;
    public ArrayList<PaySigningBean> signingList;

    public TPDGooglePay tpdGooglepay;
    /**
     * Card networks handed to the TapPay merchant in initGooglePay. Only these brands are offered
     * in the Google Pay sheet.
     */
    public TPDCard.CardType[] allowedNetworks = {
            TPDCard.CardType.Visa,
            TPDCard.CardType.MasterCard,
            TPDCard.CardType.JCB,
            TPDCard.CardType.AmericanExpress
    };

    /**
     * Authentication methods the TapPay merchant accepts for Google Pay: plain card number or a
     * 3DS cryptogram.
     */
    public TPDCard.AuthMethod[] allowedAuthMethods = {
            TPDCard.AuthMethod.PanOnly,
            TPDCard.AuthMethod.Cryptogram3DS
    };
    /**
     * Set by the getPrime success callback and sent to DoGooglePay by getEcIdHandler. It stays
     * null until the Google Pay sheet returns a prime.
     */
    public String googlePayPrime;
    /**
     * List shown by PaySelectActivity and indexed by the "MPayIndex" preference. init replaces it
     * with a filtered copy of the app's methods, and initTmpCreditpay cuts it down to credit
     * methods.
     */
    public ArrayList<MPayMethodItem> mMPayMethods = new ArrayList<>();
    /**
     * payMvpnPurse stays null for any mode other than "0", "2" or "5", and showError then closes
     * the screen. companyId is filled only for modes "2" and "5" and is passed to getAKey.
     */
    public String payMvpnPurse, companyId = "";
    public PartnerSalesItem.SaleItems selectedSaleItem;
    /**
     * Tab opened in PaySelectActivity, derived from the method code by setSelectedPayTabPosition.
     */
    public int selectedPayTabPosition;

    /**
     * Banks and card prefixes a sale item accepts. isBankAllowed reads it and the method picker
     * receives it. It is null when the intent has no such extra.
     */
    public ArrayList<PartnerSalesItem.BankAllowed> bankAllowedList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init uses the views and listeners set up just before it, so the order of these four
        // calls matters.
        setContentView(R.layout.activity_point_add_confirm);
        findView();
        setListener();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back from a third-party pay app or page restarts polling for the transaction that
        // was started before leaving.
        if (isStartTrans) resumePayState();

        // 取 Akey 的時候未取得商戶資訊，補呼叫 GetWorkPayFare
        if ((app.mTmpMpayBean != null && "".equals(app.mTmpMpayBean.getMid())) ||
                "".equals(app.mTmpMpayBean.getaKey())) {
            // Replaces the akey, purse and mid on the bean with the GetWorkPayFare reply and
            // refreshes the price line.
            doGetThirdPayFare();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops timer polling while the screen is hidden. CountDownTimer.cancel does not fire
        // onFinish, so no timeout dialog appears here, and onResume starts a new round.
        isPooling = false;
        payResultTimer.cancel();
        JDialog.cancelLoading();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        textTitle = findViewById(R.id.title_bar_title);
        btnPointHelp = findViewById(R.id.btn_point_help);
        btnPayFare = findViewById(R.id.btn_pay_fare);
        btnGooglePay = findViewById(R.id.btn_google_pay);
        viewSigning = findViewById(R.id.view_signing);

        viewPaymethod = findViewById(R.id.view_paymethod);
        // The card chosen inside the method view is kept here for setmTmpMpayBean and for the bank
        // prefix check on pay.
        viewPaymethod.setCreditCardAction(new PayMethodView.CreditCardAction() {
            @Override
            public void setCreditCard(PayCardBean bean) {
                selectedCreditCard = bean;
            }
        });

        // Choosing the e-signing entry in the method view fills the signing summary through
        // setSigning.
        viewPaymethod.seteSigningAction(new PayMethodView.ESigningAction() {
            @Override
            public void setESigningBill() {
                setSigning();
            }
        });

        viewBonus = (LinearLayout) findViewById(R.id.view_bonus);
        viewSigning = findViewById(R.id.view_signing);
        textWallet = findViewById(R.id.text_wallet);
        textPrice = findViewById(R.id.text_price);
        textSigning = findViewById(R.id.text_signing);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPaymethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the method picker with request code 1. Its result is saved to "MPayIndex"
                // in onActivityResult.
                Intent intent = new Intent(ActivityPointAddConfirm.this, PaySelectActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("mpaymethod", mMPayMethods);
                // Sends -1 when no choice is saved, while setPaymethod reads the same key with a
                // default of 0.
                bundle.putInt("selected_paymethod", businessSetting.getInt("MPayIndex", -1));
                bundle.putInt("selectedPayTabPosition", selectedPayTabPosition);

                // A sale item that needs a bank check locks the third-party, other and signing
                // tabs, so only cards can be picked. The allowed bank list is passed only when it
                // is non-empty.
                if (selectedSaleItem != null && selectedSaleItem.isCheckBankAllow()) {
                    bundle.putBoolean("isLockThirdPay", true);
                    bundle.putBoolean("isLockOther", true);
                    bundle.putBoolean("isLockSigning", true);
                    if (bankAllowedList != null && bankAllowedList.size() > 0) {
                        bundle.putSerializable("bankAllowedList", bankAllowedList);
                    }
                }

                // Only card methods (type 1) pass the current card id, so the picker can mark it.
                if (selectedMpaymethod.getmType() == 1 && selectedCreditCard != null) {
                    bundle.putString("selected_card_id", selectedCreditCard.getId());
                }
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        });

        btnPayFare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null akey means the FCC07 reply has not set one yet. The tap then asks for an
                // akey again instead of paying.
                if (app.mTmpMpayBean.getaKey() != null) {
                    // 開啟特店選項，選擇為電子發卡，需先檢查是否有此卡可用
                    if (selectedSaleItem != null && selectedSaleItem.isCheckBankAllow() &&
                            bankAllowedList != null && bankAllowedList.size() > 0) {
                        // With a credit method and no card chosen, the tap does nothing. Otherwise
                        // isBankAllowed checks the card prefix and shows its own dialog when the
                        // card is refused.
                        if (app.mTmpMpayBean.getMpayMethod().getmCode().equals("credit")) {
                            // 沒有選取卡片 直接 return
                            if (selectedCreditCard == null)
                                return;
                        }
                        if (!isBankAllowed(selectedCreditCard))
                            return;
                    }

                    JDialog.showLoading(ActivityPointAddConfirm.this, app.getString(R.string.mpay_confirm_transact));

                    // Type 3 methods go straight to _178Pay. Every other type first asks GetEcId
                    // for an ec id, and getEcIdHandler continues from there.
                    if (app.mTmpMpayBean.getMpayMethod().getmType() != 3) {
                        new GetEcId(app, getEcIdHandler).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[]{app.mTmpMpayBean.getaKey()});
                    } else {
                        String department = app.mTmpMpayBean.getSigningBean().getDepartment();
                        String memo = app.mTmpMpayBean.getSigningBean().getMemo();
                        // Without a nego bean, hasNego is "N" and the price and condition are sent
                        // empty.
                        String hasNego = app.mTmpMpayBean.getNegoBean() == null ? "N" : "Y";
                        String negoPrice = app.mTmpMpayBean.getNegoBean() == null ? "" : app.mTmpMpayBean.getNegoBean().getPrice();
                        String negoCond = app.mTmpMpayBean.getNegoBean() == null ? "" : app.mTmpMpayBean.getSigningBean().getCond();

                        // The "work_id" in the _178Pay JSON reply becomes the new akey, and the
                        // result is polled once. A reply that is not valid JSON or lacks that key
                        // shows the fail dialog.
                        new _178Pay(app, new OnTaskCompletedOld() {
                            @Override
                            public void onTaskCompleted(String result) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    String akey = json.getString("work_id");
                                    app.mTmpMpayBean.setaKey(akey);
                                    doGetPayState();
                                } catch (Exception e) {
                                    CrashUtil.logException(e);
                                    showFailDialog(app.getString(R.string.mpay_confirm_transact_fail_msg));
                                }
                            }
                        }).executeOnExecutor(Executors.newSingleThreadExecutor(),
                                new String[]{
                                        "",
                                        app.mTmpMpayBean.getSigningBean().getSigningNo(),
                                        "",
                                        "",
                                        "",
                                        "0",
                                        app.mTmpMpayBean.getQrId(),
                                        app.mTmpMpayBean.getEncode(),
                                        app.mTmpMpayBean.getAmt(),
                                        "0",
                                        "0",
                                        "0",
                                        "8",
                                        department,
                                        memo,
                                        hasNego,
                                        negoPrice,
                                        negoCond,
                                        app.mTmpMpayBean.getaKey(),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        app.mTmpMpayBean.getSigningBean().getProjectId(),
                                        app.mTmpMpayBean.getSigningBean().getReason(),
                                        app.mTmpMpayBean.getSigningBean().getMode(),
                                        app.mTmpMpayBean.getSigningBean().getCompanyId()
                                });
                    }

                } else {
                    getAKey();
                }
            }
        });

        btnGooglePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is reset in onActivityResult after any result of request 1000, so a
                // second tap before then is ignored.
                if (!isGooglePaying) {
                    isGooglePaying = true;
                    JDialog.showLoading(ActivityPointAddConfirm.this, app.getString(R.string.mpay_confirm_transact));
                    // Asks TapPay for a final-price TWD payment of the bean's amount string, with
                    // request code 1000. tpdGooglepay exists only after setView called
                    // initGooglePay, which is also the only case where this button is visible.
                    tpdGooglepay.requestPayment(TransactionInfo.newBuilder()
                            .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                            .setTotalPrice(app.mTmpMpayBean.getAmt())
                            .setCurrencyCode("TWD")
                            .build(), 1000);
                }
            }
        });

        btnPointHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help dialog: the first button only dismisses it, and the second opens
                // PayMpayDriverRefused without closing the dialog.
                JDialog.showDialog(ActivityPointAddConfirm.this,
                        app.getString(R.string.mpay_confirm_cs_help_title),
                        app.getString(R.string.mpay_confirm_cs_help_msg),
                        -1, app.getString(R.string.understand),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        },
                        app.getString(R.string.mpay_customer_service_refused_title_bar_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(ActivityPointAddConfirm.this, PayMpayDriverRefused.class);
                                startActivity(intent);
                            }
                        });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 is the method picker, 1000 is Google Pay and 11 is the 3D card check
        // web page opened by getEcIdHandler.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Saves the picked index, then rebuilds the method, the bean and the view.
                    // setmTmpMpayBean calls getAKey again, so a fresh akey is requested for the
                    // new method.
                    int i = data.getIntExtra("paymethod", 0);
                    businessSetting.edit().putInt("MPayIndex", i).apply();
                    setPaymethod();
                    setmTmpMpayBean();
                    setView();
                }
                break;
            case 1000:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A Google Pay result that arrives after a transaction has started is
                        // ignored.
                        if (isStartTrans) {
                            return;
                        }

                        JDialog.showLoading(ActivityPointAddConfirm.this, app.getString(R.string.mpay_confirm_transact));
                        PaymentData paymentData = PaymentData.getFromIntent(data);
                        // On success, the prime is stored and the ec id is requested for the
                        // current akey. getEcIdHandler then sends DoGooglePay because the card
                        // number is "androidpay". On failure, the loading dialog is closed and
                        // TapPay's error message is shown.
                        tpdGooglepay.getPrime(paymentData,
                                (prime, cardInfo, remainingInfo) -> {
                                    googlePayPrime = prime;

                                    new GetEcId(app, getEcIdHandler).executeOnExecutor(Executors.newSingleThreadExecutor(), new String[]{app.mTmpMpayBean.getaKey()});
                                },
                                (statusCode, errorMessage) -> {
                                    JDialog.cancelLoading();
                                    JDialog.showDialog(ActivityPointAddConfirm.this, null, errorMessage,
                                            -1,
                                            app.getString(R.string.ok), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss());
                                });
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        // AutoResolveHelper carries a Status for errors, and a toast shows its
                        // message only when it is present.
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        if (status != null) {
                            Toast.makeText(this, "Error: " + status.getStatusMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        // This result code only acts when both extras exist. It stores the signing
                        // and nego beans, saves the company id in the "BusSetting" preferences and
                        // refreshes the method.
                        if (data.hasExtra("signing") && data.hasExtra("nego")) {
                            selectedSigning = (PaySigningBean) data.getSerializableExtra("signing");
                            selectedNego = (PpeNegoMsgBean) data.getSerializableExtra("nego");
                            businessSetting.edit().putString("signing_company_id", selectedSigning.getCompanyId()).apply();
                            setPaymethod();
                        }
                        break;
                }
                // Runs after every result code of request 1000, so the Google Pay button works
                // again.
                isGooglePaying = false;
                break;
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    // The 3D web page returned OK, so the payment state is polled once.
                    doGetPayState();
                }
                break;
        }
    }

    private void init() {
        Intent intent = getIntent();
        amt = intent.getStringExtra("price");
        mode = intent.getStringExtra("mode");
        pid = intent.getStringExtra("pid");

        // Both extras are optional and may be null. Later code checks selectedSaleItem before use.
        bankAllowedList = (ArrayList<PartnerSalesItem.BankAllowed>) intent.getSerializableExtra("bankAllowedList");
        selectedSaleItem = (PartnerSalesItem.SaleItems) intent.getSerializableExtra("selectedSaleItem");

        // Point Help
        btnPointHelp.setVisibility((!"173".equals(app.getString(R.string.appTypeNew)) && !"123".equals(app.getString(R.string.appTypeNew))) ? View.VISIBLE : View.GONE);

        // The mode picks the title and which purse from app.getRecommend() is charged. Modes "2"
        // and "5" also take the company_id extra for getAKey.
        switch (mode) {
            case "2":
                textTitle.setText(app.getString(R.string.prepay_signing_add_title));
                payMvpnPurse = app.getRecommend().getPrepayMvpn();
                companyId = intent.getStringExtra("company_id");
                break;
            case "0":
                textTitle.setText(app.getString(R.string.mpoint_third_pay_add));
                payMvpnPurse = app.getRecommend().getPayMvpnPurse();
                break;
            case "5":
                payMvpnPurse = app.getRecommend().getPrepayMvpn();
                textTitle.setText(app.getString(R.string.discount_pay_add));
                companyId = intent.getStringExtra("company_id");
                break;
            default:
                break;
        }

        // Mode 0 is Context.MODE_PRIVATE. Card ids go to "BankSetting", the method index goes to
        // "BusSetting" and transactions go to "PickTeam".
        businessSetting = getSharedPreferences("BusSetting", 0);
        settings = getSharedPreferences("BankSetting", 0);
        mPickTeam = getSharedPreferences("PickTeam", 0);
        // An empty placeholder Dialog, so the result dialogs can call isShowing before any result
        // has been shown.
        payResultDialog = new Dialog(this);

        // Copies the app's methods and drops types 3 and 6 and the "mpoint" code. Looping over a
        // second copy lets items be removed without a ConcurrentModificationException. If the app
        // list is null or empty, mMPayMethods stays an empty list.
        ArrayList<MPayMethodItem> tmp = new ArrayList<>();
        if (app.mMpayMethod != null && app.mMpayMethod.mMPayMethodItem.size() > 0) {
            tmp.clear();
            tmp.addAll(app.mMpayMethod.mMPayMethodItem);
            for (MPayMethodItem item : new ArrayList<>(tmp)) {
                if (item.getmType() == 3 || item.getmCode().equals("mpoint") || item.getmType() == 6) {
                    tmp.remove(item);
                }
            }
            mMPayMethods = tmp;
        }

        // Bank-checked sale items reload the list from the app and keep only "credit" methods.
        if (selectedSaleItem != null && selectedSaleItem.isCheckBankAllow()) {
            initTmpCreditpay();
        }

        // 取得簽單
        SigningListGetV3 signingListGet = new SigningListGetV3(app, getSigningListHandler);
        // The signing list loads in the background. getSigningListHandler may pick a signing and
        // call setPaymethod later.
        signingListGet.executeOnExecutor(Executors.newSingleThreadExecutor(), signingListGet.new Request("", ""));
        // showError runs first so a missing purse prompts a close. The method and card are then
        // chosen before setmTmpMpayBean copies them and requests an akey, and setView draws the
        // result.
        showError();
        setPaymethod();
        if (selectedSaleItem != null) {
            setBankAllow();
        }
        setmTmpMpayBean();
        setView();
        showEZPayBindingAlert(); //從EZpay頁返回轉過來才會提示
    }

    public final void showError() {
        // The dialog is not cancelable, and its only button closes the screen, so there is no way
        // to go on without a purse.
        if (payMvpnPurse == null || (payMvpnPurse != null && payMvpnPurse.length() == 0)) {
            JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.no_resp),
                    app.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    }, false, null);
        }
    }

    private void setPaymethod() {
        try {

            // A stored index of 1 is read as 0. An index at or past the list size also falls back
            // to 0; for example, index 5 with three methods picks method 0.
            int index = businessSetting.getInt("MPayIndex", 0);
            if (businessSetting.getInt("MPayIndex", 0) == 1) {
                index = 0;
            }

            // Any exception in this block, such as an empty method list, leaves selectedMpaymethod
            // unchanged.
            selectedMpaymethod = mMPayMethods.get((index < mMPayMethods.size()) ? index : 0);
            viewBonus.setVisibility(View.GONE);
            viewSigning.setVisibility(View.GONE);

            viewPaymethod.setPaymethod(selectedMpaymethod, app);

            setSelectedPayTabPosition();
        } catch (Exception e) {
        }
    }

    /**
     * With a bank check, only cards of the types given by
     * PayMethod.tmpCreditCard().getCreditLock() count. The last one in the list becomes the
     * selected card and its id is saved under "id"; with none, both are cleared. Without a bank
     * check, the last stored card is chosen only if one exists, and the method view is redrawn.
     */
    public final void setBankAllow() {
        // 電子發卡適用狀態
        PayDB payDB = new PayDB(this);
        payDB.open();
        if (selectedSaleItem.isCheckBankAllow()) {
            ArrayList<PayCardBean> creditCardList = payDB.getCreditCardListByTypes(PayMethod.tmpCreditCard().getCreditLock(), 0);
            if (creditCardList.size() == 0) {
                settings.edit().putString("id", "").apply();
                selectedCreditCard = null;
            } else {
                settings.edit().putString("id", creditCardList.get(creditCardList.size() - 1).getId()).apply();
                selectedCreditCard = creditCardList.get(creditCardList.size() - 1);
            }
            payDB.close();
        } else {
            ArrayList<PayCardBean> creditCardList = payDB.getCreditCardList("");
            if (creditCardList.size() > 0) {
                settings.edit().putString("id", creditCardList.get(creditCardList.size() - 1).getId()).apply();
                selectedCreditCard = creditCardList.get(creditCardList.size() - 1);
            }

            payDB.close();
            viewPaymethod.setPaymethod(selectedMpaymethod, app);
        }
    }

    /**
     * Creates the bean on first use. A card method (type 1) takes the card and clears bonus,
     * signing and nego. A signing method (type 3) takes the signing and nego only if its ride time
     * is valid; otherwise it shows the reason and stops before any amount is set or akey
     * requested. Other types keep whatever card or signing the bean already held.
     */
    public final void setmTmpMpayBean() {
        if (app.mTmpMpayBean == null) {
            app.mTmpMpayBean = new TmpMpayBean();
        }

        if (selectedMpaymethod != null) {
            switch (selectedMpaymethod.getmType()) {
                case 1:    // cc
                    app.mTmpMpayBean.setCardBean(selectedCreditCard);
                    app.mTmpMpayBean.setUseBonus(false);
                    app.mTmpMpayBean.setSigningBean(null);
                    app.mTmpMpayBean.setNegoBean(null);
                    break;
                case 3:    // Signing
                    // 此簽單是否能夠使用
                    if (!selectedSigning.isRideTime()) {
                        JDialog.showDialog(ActivityPointAddConfirm.this, null, selectedSigning.getRideTimeMsg(), -1);
                        return;
                    }
                    app.mTmpMpayBean.setCardBean(null);
                    app.mTmpMpayBean.setUseBonus(false);
                    app.mTmpMpayBean.setSigningBean(selectedSigning);
                    app.mTmpMpayBean.setNegoBean(selectedNego);
                    break;
            }
            app.mTmpMpayBean.setAmt(amt);
            app.mTmpMpayBean.setMpayMethod(selectedMpaymethod);
            app.mTmpMpayBean.setSid(payMvpnPurse);
            // The purse is used both as sid and as qrId. The history update and Work lookup in
            // showSuccessDialog find the record by that qrId.
            app.mTmpMpayBean.setEncode("2");
            app.mTmpMpayBean.setQrId(payMvpnPurse);
            // hasAmt is true when a price was passed. getAKey then sends "no" in that field.
            hasAmt = (amt == null || "".equals(amt)) ? false : true;

            // get Akey
            getAKey();
        }
    }

    public final void setPayInfoView() {
        try {
            if (app.mTmpMpayBean.getSid().length() > 0) {
                switch (mode) {
                    case "0":
                        textWallet.setText(app.getString(R.string.point_add_mpoint));
                        break;
                    case "2":
                        textWallet.setText(app.getString(R.string.prepay_signing_add_mvpn));
                        break;
                    case "5":
                        textWallet.setText(app.getString(R.string.discount_add_mvpn));
                        break;
                }
            }
            textPrice.setText(app.getString(R.string.mpay_confirm_pay_info_price_msg).replace("@price", app.mTmpMpayBean.getAmt()));
            viewPaymethod.setPaymethod(app.mTmpMpayBean.getMpayMethod(), app);
        } catch (Exception e) {
            CrashUtil.logException(e);
            finish();
        }
    }

    public final void setView() {
        setPayInfoView();

        // The Google Pay button replaces the pay button only when the card is a ThirdPay entry
        // whose number is "androidpay". TapPay is set up again each time this branch runs.
        if (app.mTmpMpayBean.getCardBean() != null && "ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType())
                && "androidpay".equals(app.mTmpMpayBean.getCardBean().getCardNum())) {
            initGooglePay();
            // show Google
            btnPayFare.setVisibility(View.GONE);
            btnGooglePay.setVisibility(View.VISIBLE);
        } else {
            // show button
            btnPayFare.setVisibility(View.VISIBLE);
            btnGooglePay.setVisibility(View.GONE);
        }
    }

    /**
     * A selected signing with a valid ride time shows its department, project, reason and memo,
     * the last three characters of its number, and either the nego address and price or the meter
     * text. For example, number "S00457" shows "457". With nothing selected, it picks from the
     * loaded list and calls itself once more to show the pick.
     */
    private void setSigning() {
        viewSigning.setVisibility(View.VISIBLE);
        if (selectedSigning != null) {
            if (selectedSigning.isRideTime()) {
                textSigning.setText(String.format("%s%s%s%s %s(%s)",
                        selectedSigning.getDepartment(),
                        selectedSigning.getProjectId(),
                        selectedSigning.getReason(),
                        selectedSigning.getMemo(),
                        selectedSigning.getSigningNo().substring(selectedSigning.getSigningNo().length() - 3),
                        (selectedNego != null) ? String.format("%s$%s", selectedNego.getOf_addr(), selectedNego.getPrice()) : app.getString(R.string.call_car_esigning_bill_text_nego_meter)
                ));
            } else {
                // Ride time isn't correct
                textSigning.setText(String.format("%s: %s", selectedSigning.getDepartment(), selectedSigning.getRideTimeMsg()));
            }
        } else {
            if (signingList != null) {
                if (signingList.size() > 0) {
                    // get shared preference
                    String companyId = settings.getString("signing_company_id", "");

                    // 優先選擇上次選取的簽單
                    for (PaySigningBean bean : signingList) {
                        if (!(bean.getQuota() != null && (bean.getQuota() == null || bean.getQuota().get(-1) == null)) && bean.isRideTime() && !bean.isReturnRiderInfo()) {
                            // A bean whose company id matches the saved one wins and ends the
                            // loop. Otherwise, the first eligible bean is kept.
                            if (companyId.equals(bean.getCompanyId())) {
                                selectedSigning = bean;
                                selectedNego = null;
                                break;
                            } else if (selectedSigning == null) {
                                selectedSigning = bean;
                                selectedNego = null;
                            }
                        }
                    }

                    if (selectedSigning != null) {
                        setSigning();
                    } else {
                        textSigning.setText(app.getString(R.string.slide_call_car_esigning_bill_text_default));
                    }
                } else {
                    textSigning.setText(app.getString(R.string.call_car_esigning_none));
                }
            } else {
                textSigning.setText(app.getString(R.string.slide_call_car_esigning_bill_text_default));
            }
        }
    }

    /**
     * Closes the loading dialog, drops the saved transaction and replaces any open result dialog.
     * The OK button clears the bean and returns RESULT_OK. The label and record updates below run
     * right away, while the bean is still set.
     */
    public final void showSuccessDialog(String msg) {
        JDialog.cancelLoading();
        isStartTrans = false;
        delTransProcess(app.mTmpMpayBean.getaKey());

        if (payResultDialog.isShowing()) {
            payResultDialog.dismiss();
        }

        payResultDialog = JDialog.showDialog(this, app.getString(R.string.mpay_confirm_add_point_success), msg,
                -1, app.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        app.mTmpMpayBean = null;
                        setResult(Activity.RESULT_OK);
                        finish();

                        dialogInterface.dismiss();
                    }
                });

        // get paybill info
        int mPayType = 0;
        String pay = app.mTmpMpayBean.getMpayMethod().getmTitle();
        if (app.mTmpMpayBean.getMpayMethod().getmType() == 1) {            // creditcard
            PayCardBean bean = app.mTmpMpayBean.getCardBean();
            switch (bean.getCardType()) {
                case "VISA":
                    // The label is the memo, or the bank name when there is no memo, plus the last
                    // four digits. For example, memo "Work card" and a number ending 4821 gives
                    // "Work card-4821". AE cards show the last five digits instead.
                    pay = String.format("%s-%s", (bean.getMemoInfo() == null || bean.getMemoInfo().length() == 0) ? bean.getBankName() : bean.getMemoInfo(), bean.getCardNum().substring(bean.getCardNum().length() - 4));
                    break;
                case "MASTER":
                    pay = String.format("%s-%s", (bean.getMemoInfo() == null || bean.getMemoInfo().length() == 0) ? bean.getBankName() : bean.getMemoInfo(), bean.getCardNum().substring(bean.getCardNum().length() - 4));
                    break;
                case "JCB":
                    pay = String.format("%s-%s", (bean.getMemoInfo() == null || bean.getMemoInfo().length() == 0) ? bean.getBankName() : bean.getMemoInfo(), bean.getCardNum().substring(bean.getCardNum().length() - 4));
                    break;
                case "AE":
                    pay = String.format("%s-%s", (bean.getMemoInfo() == null || bean.getMemoInfo().length() == 0) ? bean.getBankName() : bean.getMemoInfo(), bean.getCardNum().substring(bean.getCardNum().length() - 5));
                    break;
                case "ThirdPay":
                    pay = bean.getMemoInfo();
                    break;
                case "ANDROIDPAY":
                    pay = bean.getCardNum();
                    break;
            }
        } else if (app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean().getMode().equals("2")) {      // signing
            pay = app.getString(R.string.prepay_signing_title);
        }

        HistoryDb db = new HistoryDb(this);
        db.open();
        // Integer.parseInt throws if the amount is not a plain integer string.
        db.updatePay(app.mTmpMpayBean.getQrId(), Integer.parseInt(app.mTmpMpayBean.getAmt()), pay);
        db.close();
        // Methods of type 1, 2 or 5 are saved as pay type 1 and type 3 as pay type 4; any other
        // type stays 0.
        Work work = app.getWorkList().get(app.mTmpMpayBean.getQrId());
        if (work != null) {
            switch (app.mTmpMpayBean.getMpayMethod().getmType()) {
                case 1:    // credit card 1
                case 2:    // credit card 2
                case 5:    // credit card combine
                    mPayType = 1;
                    break;
                case 3:    // signing
                    mPayType = 4;
                    break;
                default:
                    break;
            }
            String cardNo = "", encodeCardNo = "";
            // A ThirdPay card saves its plain card number, which is the provider code such as
            // "linepay". Other cards save only the encoded number.
            if (mPayType == 1) {
                PayCardBean cardBean = app.mTmpMpayBean.getCardBean();
                if ("ThirdPay".equals(cardBean.getCardType())) {
                    cardNo = cardBean.getCardNum();
                } else {
                    encodeCardNo = cardBean.getEncodeNum();
                }
            }
            work.getPayState().setPaymethod(mPayType, cardNo);
            work.getPayState().setCard(encodeCardNo, false);

            WorkDb workDb = new WorkDb(this);
            workDb.open();
            workDb.updatePaymethod(work.getWorkId(), work.getPayState().getPaymethod(), work.getPayState().getPaymethodV2(), work.getPayState().getEncodeCardNo(), work.getPayState().isBonus());
            workDb.close();
        }
    }

    /**
     * Unlike success, a fail dialog is not stacked on top of one already showing. The saved
     * transaction is removed only when there is an akey to remove.
     */
    public final void showFailDialog(String msg) {
        JDialog.cancelLoading();
        isStartTrans = false;

        if (app.mTmpMpayBean != null && app.mTmpMpayBean.getaKey() != null) {
            delTransProcess(app.mTmpMpayBean.getaKey());
        }
        if (!payResultDialog.isShowing() && payResultDialog != null) {
            payResultDialog = JDialog.showDialog(this, app.getString(R.string.mpay_confirm_transact_fail), msg,
                    -1, app.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
        }
    }

    /**
     * Saves the akey under "transProcess" and the bean under the akey. Marking the transaction
     * started makes onResume poll for its result.
     */
    public final void addTransProcess(String aKey) {
        mPickTeam.edit().putString("transProcess", aKey).apply();
        saveInstance(aKey);
        isStartTrans = true;
    }

    public final void delTransProcess(String aKey) {
        // Removes both keys written by addTransProcess and saveInstance.
        mPickTeam.edit().remove("transProcess").remove(aKey).apply();
    }

    public final void saveInstance(String aKey) {
        JSONObject jobj = new JSONObject();
        try {
            // Wraps the bean's toString() under "mTmpMpayBean". JSON or write errors are logged,
            // not rethrown.
            jobj.put("mTmpMpayBean", app.mTmpMpayBean.toString());
            mPickTeam.edit().putString(aKey, jobj.toString()).apply();
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
    }

    /**
     * Starts timer polling only while a transaction is marked started.
     */
    @Override
    public void resumePayState() {
        if (isStartTrans) {
            JDialog.showLoading(this, app.getString(R.string.mpay_confirm_transact));
            isPooling = true;
            payResultTimer.start();
        }
    }

    /**
     * Asks _178Result about the current akey and splits "res" on '|'. Field 6 is the status, field
     * 5 the message, and field 8 the message for "55x". For example, "a|b|c|d|e|Done|541" shows
     * success with "Done". Any other status, while the timer polls, returns early and leaves the
     * timer running; outside the timer it fails with no_resp.
     */
    public final void doGetPayState() {
        new _178Result(app, new OnTaskCompletedOld() {
            @Override
            public void onTaskCompleted(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String[] resetrue = json.getString("res").split("\\|");
                    int stat = -1;
                    switch (resetrue[6]) {
                        case "540":
                            stat = 1;
                            break;
                        case "541":
                            stat = 0;
                            break;
                        case "55x":
                            stat = 2;
                            break;
                    }

                    switch (stat) {
                        case 0:          // success
                            showSuccessDialog(resetrue[5]);
                            break;
                        case 1:          // fail
                            showFailDialog(resetrue[5]);
                            break;
                        case 2:          // lock
                            showFailDialog(resetrue[8]);
                            break;
                        case -1:         // none
                            if (isPooling)
                                return;
                            showFailDialog(app.getString(R.string.no_resp));
                            break;
                    }
                } catch (Exception e) {
                    // A reply that is not JSON or has fewer fields than needed lands here and ends
                    // polling with a fail dialog.
                    CrashUtil.logException(e);
                    showFailDialog(app.getString(R.string.no_resp));
                }

                isPooling = false;
                payResultTimer.cancel();
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getaKey());         // Pooling a akey
    }

    /**
     * Polls every 3 seconds for 15 seconds, about five tries. onFinish shows the timeout failure
     * only if no known status cancelled the timer first.
     */
    public CountDownTimer payResultTimer = new CountDownTimer(15000, 3000) {

        @Override
        public void onTick(long millisUntilFinished) {
            doGetPayState();
        }

        @Override
        public void onFinish() {
            isPooling = false;
            showFailDialog(app.getString(R.string.mpay_confirm_pay_state_fail));
        }
    };

    /**
     * A null reply shows a dialog that closes the screen. Otherwise, "work_id", "mvpn" and "mid"
     * replace the akey, sid and mid, and the price line is redrawn.
     */
    public final void doGetThirdPayFare() {
        JDialog.showLoading(ActivityPointAddConfirm.this, app.getString(R.string.waiting));
        new GetWorkPayFare(app, new OnTaskCompleted<HashMap<String, String>>() {
            @Override
            public void onTaskCompleted(HashMap<String, String> result) {
                JDialog.cancelLoading();
                if (result == null) {
                    JDialog.showDialog(ActivityPointAddConfirm.this, null,
                            app.getString(R.string.no_resp), -1, app.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                    return;
                }
                app.mTmpMpayBean.setaKey(result.get("work_id"));
                app.mTmpMpayBean.setSid(result.get("mvpn"));
                app.mTmpMpayBean.setMid(result.get("mid"));
                setPayInfoView();
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getaKey());
    }

    /**
     * Sets up TapPay against its production server, with the app id parsed from a string resource;
     * Integer.valueOf throws if it is not numeric. No phone, shipping address or email is
     * requested from the payer.
     */
    public final void initGooglePay() {
        // set up of TapPay
        TPDSetup.initInstance(
                ActivityPointAddConfirm.this,
                Integer.valueOf(app.getString(R.string.tappay_app_id)),
                app.getString(R.string.tappay_app_key),
                TPDServerType.Production);

        // for merchant information
        TPDMerchant merchant = new TPDMerchant();
        merchant.setSupportedNetworks(allowedNetworks);
        merchant.setSupportedAuthMethods(allowedAuthMethods);
        merchant.setMerchantName(app.getString(R.string.mpay_confirm_fare_title));

        // for consumer information
        TPDConsumer consumer = new TPDConsumer();
        consumer.setPhoneNumberRequired(false);
        consumer.setShippingAddressRequired(false);
        consumer.setEmailRequired(false);

        tpdGooglepay = new TPDGooglePay(ActivityPointAddConfirm.this, merchant, consumer);

        tpdGooglepay.isGooglePayAvailable((isAvailable, errorMessage) -> {
            String message = String.format("isGooglePayAvailable: %s    %s", isAvailable ? "true" : "false", errorMessage);
        });
    }

    /**
     * Keeps the loaded list. When no signing is selected yet, it prefers the company id saved in
     * "BankSetting", otherwise the first eligible bean whose mode is not "4" or "5", then
     * refreshes the method. An empty list shows the no-signing text.
     */
    public OnTaskCompleted getSigningListHandler = new OnTaskCompleted() {
        @Override
        public void onTaskCompleted(Object result) {
            signingList = (ArrayList<PaySigningBean>) result;
            try {
                if (signingList != null) {
                    if (signingList.size() > 0) {
                        if (selectedSigning == null) {
                            // get shared preference
                            String companyId = settings.getString("signing_company_id", "");

                            // 優先選擇上次選取的簽單
                            for (PaySigningBean bean : signingList) {
                                if (!(bean.getQuota() != null && (bean.getQuota() == null || bean.getQuota().get(-1) == null)) && bean.isRideTime() && !bean.isReturnRiderInfo()) {
                                    if (companyId.equals(bean.getCompanyId())) {
                                        selectedSigning = bean;
                                        selectedNego = null;
                                        break;
                                    } else if (selectedSigning == null && !bean.getMode().equals("5") && !bean.getMode().equals("4")) {
                                        selectedSigning = bean;
                                        selectedNego = null;
                                    }
                                }
                            }

                            if (selectedSigning != null) {
                                setPaymethod();
                            } else {
                                textSigning.setText(app.getString(R.string.slide_call_car_esigning_bill_text_default));
                            }
                        }
                    } else {
                        textSigning.setText(app.getString(R.string.call_car_esigning_none));
                    }
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Pay Mpay async task
     */
    public OnTaskCompleted googlePayHandler = new OnTaskCompleted() {
        // Polls once after DoGooglePay finishes, whatever the task returned.
        @Override
        public void onTaskCompleted(Object result) {
            doGetPayState();
        }
    };

    /**
     * An empty or missing ec id shows the server message, or no_resp when there is none.
     * Otherwise, the transaction is saved and marked started, and the payment is sent by card
     * type: ThirdPay providers by their lowercased card number, and any other card through the 3D
     * check.
     */
    public OnTaskCompleted<GetEcId.Response> getEcIdHandler = new OnTaskCompleted<GetEcId.Response>() {
        @Override
        public void onTaskCompleted(GetEcId.Response result) {
            if (result == null || result.getRtEcid() == null ||
                    result.getRtEcid().length() == 0) {
                JDialog.cancelLoading();
                showFailDialog((result != null && result.getMsg().length() > 0) ? result.getMsg() : app.getString(R.string.no_resp));
            } else {
                // 需要把交易過程放到 Preference
                addTransProcess(app.mTmpMpayBean.getaKey());

                if ("ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType())) {
                    switch (app.mTmpMpayBean.getCardBean().getCardNum().toLowerCase()) {
                        case "pluspay": {
                            // PlusPay and LinePay return a URI that is opened in another activity.
                            // The outcome is read later by polling when this screen resumes.
                            new DoPlusPay(app, new OnTaskCompleted<String>() {
                                @Override
                                public void onTaskCompleted(String result) {
                                    if (result != null) {
                                        Intent intent = new Intent();
                                        Uri uri = Uri.parse(result);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    } else {
                                        showFailDialog(app.getString(R.string.no_resp));
                                    }
                                }
                            }).executeOnExecutor(Executors.newSingleThreadExecutor(),
                                    new String[]{
                                            app.mTmpMpayBean.getAmt(),
                                            app.mTmpMpayBean.getaKey(),
                                            result.getRtEcid()
                                    });
                            break;
                        }
                        case "linepay": {
                            new DoLinePay(app, new OnTaskCompleted<String>() {
                                @Override
                                public void onTaskCompleted(String result) {
                                    if (result != null) {
                                        Intent intent = new Intent();
                                        Uri uri = Uri.parse(result);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    } else {
                                        showFailDialog(app.getString(R.string.no_resp));
                                    }
                                }
                            }).executeOnExecutor(Executors.newSingleThreadExecutor(),
                                    new String[]{
                                            app.mTmpMpayBean.getAmt(),
                                            app.mTmpMpayBean.getaKey(),
                                            result.getRtEcid()
                                    });
                            break;
                        }
                        case "ezpay": {
                            // The saved transaction is removed first, because this branch reports
                            // the outcome itself from DoEZPay instead of by polling.
                            delTransProcess(app.mTmpMpayBean.getaKey());
                            PayCardBean EZPayBean = ThirdPay.getEZPayBeanFromDB(ActivityPointAddConfirm.this);

                            // An EZPay card token and key must both be stored. Otherwise the
                            // binding alert offers to bind again.
                            if (EZPayBean.getCardToken().length() > 0 && EZPayBean.getCardKey().length() > 0) {
                                EZPayGetBindingInfo getBindingInfo = new EZPayGetBindingInfo(new OnTaskCompleted<EZPayGetBindingInfo.Result>() {
                                    @Override
                                    public void onTaskCompleted(EZPayGetBindingInfo.Result bindingResult) {
                                        if (bindingResult != null) {
                                            // Only a payment token status of "S" goes on to
                                            // DoEZPay. Any other status shows the binding alert.
                                            if ("S".equals(bindingResult.getPaymentTokenStatus())) {
                                                DoEZPay doEZPay = new DoEZPay(new OnTaskCompleted<DoEZPay.Result>() {
                                                    @Override
                                                    public void onTaskCompleted(DoEZPay.Result result) {
                                                        // Success needs both Svc and ApiRet equal to 1. The
                                                        // message then has "@orderNo" and "@price" filled
                                                        // from the reply.
                                                        if (result.getSvc() == 1 && result.getApiRet() == 1) {
                                                            showSuccessDialog(app.getString(R.string.mpay_ez_pay_create_order_success)
                                                                    .replace("@orderNo", result.getOrderNo())
                                                                    .replace("@price", String.valueOf(result.getPaymentAmount())));

                                                        } else {
                                                            showFailDialog((result.getMsg().length() > 0) ? result.getMsg() : app.getString(R.string.no_resp));
                                                        }
                                                    }
                                                });

                                                doEZPay.executeOnExecutor(Executors.newSingleThreadExecutor(),
                                                        // 有引用內部 Class 的變數，需直接透過該類別 new Request
                                                        doEZPay.new Request(
                                                                "",
                                                                "",
                                                                "",  // merchantNo
                                                                app.mTmpMpayBean.getaKey(),
                                                                result.getRtEcid(),
                                                                EZPayBean.getCardToken(),
                                                                Integer.valueOf(app.mTmpMpayBean.getAmt()),
                                                                app.mTmpMpayBean.getQrId(),
                                                                EZPayBean.getCardKey(),
                                                                1));

                                            } else {
                                                showEZPayBindingInfoAlert();
                                            }
                                        } else {
                                            showFailDialog(app.getString(R.string.no_resp));
                                        }
                                    }
                                });
                                getBindingInfo.executeOnExecutor(
                                        Executors.newSingleThreadExecutor(),
                                        // 有引用內部 Class 的變數，需直接透過該類別 new Request
                                        getBindingInfo.new Request(EZPayBean.getCardToken()));
                            } else {
                                showEZPayBindingInfoAlert();
                            }
                            break;
                        }
                        case "androidpay": {
                            // Sends the mid from the FCC07 reply and the prime from getPrime,
                            // together with the amount, akey and ec id.
                            new DoGooglePay(app, googlePayHandler).executeOnExecutor(Executors.newSingleThreadExecutor(),
                                    new String[]{
                                            app.mTmpMpayBean.getMid(),
                                            app.mTmpMpayBean.getAmt(),
                                            app.mTmpMpayBean.getaKey(),
                                            result.getRtEcid(),
                                            googlePayPrime,
                                    });
                            break;
                        }
                        default: {
                            // An unknown third-party code shows its memo title, and the dialog
                            // closes the screen.
                            JDialog.showDialog(ActivityPointAddConfirm.this,
                                    app.getString(R.string.note),
                                    app.getString(R.string.mpay_confirm_third_pay_unknow).replace("@third_pay_title", app.mTmpMpayBean.getCardBean().getMemoInfo()),
                                    -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                            break;
                        }
                    }

                } else {
                    // Ordinary cards get a 3D check. When Svc and Api_ret are both "1", the
                    // PaymentUrl opens in MWebView with request code 11; otherwise the reply's Msg
                    // is shown, and a parse error shows the generic failure.
                    new DoCardTrans3dCheck(app, new OnTaskCompleted<String>() {
                        @Override
                        public void onTaskCompleted(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if ("1".equals(json.getString("Svc")) && "1".equals(json.getString("Api_ret"))) {
                                    MWebView.open(ActivityPointAddConfirm.this, 11, "", json.getString("PaymentUrl"), false);
                                } else {
                                    showFailDialog(json.getString("Msg"));
                                }
                            } catch (Exception e) {
                                showFailDialog(app.getString(R.string.mpay_confirm_transact_fail_msg));
                            }
                        }
                    })
                            .executeOnExecutor(Executors.newSingleThreadExecutor(),
                                    new String[]{
                                            app.mTmpMpayBean.getAmt(),
                                            app.mTmpMpayBean.getaKey(),
                                            result.getRtEcid(),
                                            app.mTmpMpayBean.getCardBean().getCardKey(),
                                            app.mTmpMpayBean.getCardBean().getCardToken(),
                                            app.mTmpMpayBean.isUseBonus() ? "1" : "0",              // true : use bonus,    false : no
                                            app.mTmpMpayBean.getCardBean().getCardNum(),
                                    });
                }
            }
        }
    };

    /**
     * Runs only when the app method list exists, and keeps only "credit" methods.
     */
    public final void initTmpCreditpay() {
        if (app.mMpayMethod != null) {
            mMPayMethods.clear();
            mMPayMethods.addAll(app.mMpayMethod.mMPayMethodItem);

            // Removing from mMPayMethods while looping over a copy avoids a
            // ConcurrentModificationException.
            for (MPayMethodItem item : new ArrayList<>(mMPayMethods)) {
                if (!item.getmCode().equals("credit")) {
                    mMPayMethods.remove(item);
                }
            }
        }
    }

    /**
     * Scans the allowed banks that have prefix lists and whose type equals the card type,
     * comparing each prefix as a string with the card number's first six characters. For example,
     * prefix 412345 matches card number "4123459876543210". Without a match, it shows a dialog
     * naming the last type-matching bank, or an empty name if none matched, and returns false.
     */
    public final boolean isBankAllowed(PayCardBean card) {
        String bankname = "";
        for (PartnerSalesItem.BankAllowed bank : bankAllowedList) {
            if (bank.getCardPin() != null) {   // Bank Pin
                if (bank.getType().equals(card.getCardType())) {
                    bankname = bank.getBankName();
                    for (Integer cardnum : bank.getCardPin()) {
                        if (String.valueOf(cardnum).equals(card.getCardNum().substring(0, 6))) {
                            return true;
                        }
                    }
                }
            }
        }

        JDialog.showDialog(ActivityPointAddConfirm.this, app.getString(R.string.note),
                app.getString(R.string.point_partner_valid_card_msg).replace("@bankname", bankname),
                -1,
                new Object[]{app.getString(R.string.iknow),
                        (DialogInterface.OnClickListener) (dialog, which) -> {
                            dialog.dismiss();
                        }});

        return false;
    }

    /**
     * Ends the transaction state and offers to edit the EZPay binding. That opens PayNewEZPay with
     * page "mpointpaycomfirm" and the current amount.
     */
    public final void showEZPayBindingInfoAlert() {
        isStartTrans = false;
        JDialog.cancelLoading();

        JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.mpay_ez_pay_binding_expired),
                app.getString(R.string.iknow), app.getString(R.string.to_edit), (dialog, which) -> {
                    dialog.dismiss();
                }, true, (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(this, PayNewEZPay.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("page", "mpointpaycomfirm");
                    bundle.putString("amt", amt);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }, -1);
    }

    /**
     * Shown only when the app's scheme data carries a "mode" equal to the mpay_ez_pay string.
     * Removing "mode" keeps the alert from showing again.
     */
    public final void showEZPayBindingAlert() {
        if (app.getSchemeData() != null && app.getSchemeData().getString("mode") != null &&
                app.getString(R.string.mpay_ez_pay).equals(app.getSchemeData().getString("mode"))) {

            app.getSchemeData().remove("mode");
            JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.mpay_ez_pay_binding_success),
                    -1, new Object[]{app.getString(R.string.iknow), (DialogInterface.OnClickListener) (dialog, which) -> {
                        dialog.dismiss();
                    }});
        }
    }

    /**
     * Works out the pay mode: type 3 sends "8", a type 1 "ANDROIDPAY" card sends "androidpay", a
     * type 1 ThirdPay card sends its card number, and anything else sends "credit". The request to
     * PromptDriverFCC07 also carries the nego, bonus, sale-item, pid, signing task and ticket
     * fields, and FCC07_OK stores the akey it returns.
     */
    public final void getAKey() {
        String payMode;
        if (app.mTmpMpayBean.getMpayMethod().getmType() == 3) {
            payMode = "8";
        } else if (app.mTmpMpayBean.getMpayMethod().getmType() == 1 && app.mTmpMpayBean.getCardBean() != null && "ANDROIDPAY".equals(app.mTmpMpayBean.getCardBean().getCardType())) {
            payMode = "androidpay";
        } else if (app.mTmpMpayBean.getMpayMethod().getmType() == 1 && app.mTmpMpayBean.getCardBean() != null && "ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType())) {
            payMode = app.mTmpMpayBean.getCardBean().getCardNum();
        } else {
            payMode = "credit";
        }

        // A new-version signing or reimburse bean with no chosen task takes the first task of its
        // list, so its task id can be sent below.
        if ((app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") ||
                app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse")) && app.mTmpMpayBean.getSigningBean().isNewVersion() &&
                app.mTmpMpayBean.getSigningBean().getSigningTask() == null && app.mTmpMpayBean.getSigningBean().getTask() != null && app.mTmpMpayBean.getSigningBean().getTask().size() > 0) {
            app.mTmpMpayBean.getSigningBean().setSigningTask(app.mTmpMpayBean.getSigningBean().getTask(0));
        }

        PromptDriverFCC07 driverFCC07 = new PromptDriverFCC07(app, FCC07_OK);
        JDialog.showLoading(this, app.getString(R.string.mpay_confirm_transact));
        driverFCC07.executeOnExecutor(Executors.newSingleThreadExecutor(),
                // 有引用內部 Class 的變數，需直接透過該類別 new Request
                driverFCC07.new Request(
                        app.mTmpMpayBean.getQrId(),
                        app.mTmpMpayBean.getEncode(),
                        String.valueOf(app.mTmpMpayBean.getMpayMethod().getmNoDiscount()),
                        payMode,
                        (app.mTmpMpayBean.getNegoBean() != null) ? app.mTmpMpayBean.getNegoBean().getDrv_memo() : "",
                        (app.mTmpMpayBean.getNegoBean() != null) ? app.mTmpMpayBean.getNegoBean().getPrice() : "",
                        (app.mTmpMpayBean.isUseBonus()) ? "1" : "0",
                        (app.mTmpMpayBean.getNegoBean() != null) ? "Y" : "N",
                        app.mTmpMpayBean.getaKey(),
                        (hasAmt) ? "no" : "",
                        (app.mTmpMpayBean.getSigningBean() != null) ? app.mTmpMpayBean.getSigningBean().getSigningNo() : "",
                        companyId,
                        null,
                        (mode.equals("0")) ? "" : mode, app.getString(R.string.mpoint_add_point), "",
                        (app.mTmpMpayBean.getBookingOrderId() != 0) ? String.valueOf(app.mTmpMpayBean.getBookingOrderId()) : app.mTmpMpayBean.getDphwid(),
                        (selectedSaleItem != null) ? selectedSaleItem.getMktTag() : "",
                        (selectedSaleItem != null) ? String.valueOf(selectedSaleItem.getPoints()) : "",
                        (selectedSaleItem != null) ? String.valueOf(selectedSaleItem.getAmount()) : "",
                        (selectedSaleItem != null) ? selectedSaleItem.getExpireDate() : "",
                        (selectedSaleItem != null) ? selectedSaleItem.getMktActionId() : "",
                        (pid != null) ? pid : "",
                        (app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().getSigningTask() != null) ?
                                String.valueOf(app.mTmpMpayBean.getSigningBean().getSigningTask().getTaskId()) : "",
                        (app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null) ?
                                app.mTmpMpayBean.getSigningBean().getCompanyId() : "",
                        ("discount".equals(app.mTmpMpayBean.getMpayMethod().getmCode()) && app.getSelectedTicketId() != null && app.getSelectedTicketId().length() > 0) ? app.getSelectedTicketId() : "",
                        (app.mTmpMpayBean.getBookingOrderId() != 0) ? String.valueOf(app.mTmpMpayBean.getBookingOrderId()) : app.mTmpMpayBean.getDphwid()));
    }

    /**
     * Stores result[0] as the akey. The mid is stored only when the reply has exactly two items,
     * as third-party payments need it. A null or empty reply throws inside the try and leaves the
     * bean unchanged.
     */
    public OnTaskCompleted<String[]> FCC07_OK = new OnTaskCompleted<String[]>() {
        @Override
        public void onTaskCompleted(String[] result) {
            JDialog.cancelLoading();
            try {
                app.mTmpMpayBean.setaKey(result[0]);
                if (result.length == 2) {                            // 第三方付款需要 mid (商家編號)
                    app.mTmpMpayBean.setMid(result[1]);
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Maps the method code to the PaySelectActivity tab opened by the method picker. Any code
     * other than reimburse, discount or signing opens the personal tab.
     */
    public final void setSelectedPayTabPosition() {
        switch (selectedMpaymethod.getmCode()) {
            case "reimburse":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_REIMBURSE;
                break;
            case "discount":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_DISCOUNT;
                break;
            case "signing":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_COMPANY;
                break;
            default:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_PERSON;
                break;
        }
    }
}
