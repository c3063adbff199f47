/*
 * Confirms and runs one fare payment held in app.mTmpMpayBean, using Google Pay, a saved credit
 * card, a third-party wallet chosen by card number, a point or discount balance, or a signing
 * bill. init fills that bean from intent extras or from a saved JSON snapshot, setView picks which
 * pay button to show, and getBalance with calculateBalance can block payment when a balance is
 * short of the fare. A tap asks GetEcId for an ecid, then getEcIdHandler marks the trade as
 * started and sends it to the matching payment task; signing types go through signing178Pay
 * instead. Results come from task callbacks or from polling with payResultTimer,
 * signingPayStateTimer, doGetPayState and checkCreditCardRecord, and they end in showSuccessDialog
 * or showFailDialog. The shared flags isStartTrans, isPooling and isSuccess, also read by
 * onResume, decide whether polling restarts or a finished result is shown again.
 */
package com.obtetec.gettaxi.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.TransactionInfo;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.EditSigningFragment;
import com.obtetec.gettaxi.asynctask.CreditCardRecord;
import com.obtetec.gettaxi.asynctask.DoCardTrans3dCheck;
import com.obtetec.gettaxi.asynctask.DoEZPay;
import com.obtetec.gettaxi.asynctask.DoGooglePay;
import com.obtetec.gettaxi.asynctask.DoJkoPay;
import com.obtetec.gettaxi.asynctask.DoLinePay;
import com.obtetec.gettaxi.asynctask.DoMPointPay;
import com.obtetec.gettaxi.asynctask.DoPlusPay;
import com.obtetec.gettaxi.asynctask.DoPxPay;
import com.obtetec.gettaxi.asynctask.EZPayGetBindingInfo;
import com.obtetec.gettaxi.asynctask.GetDiscountBalance;
import com.obtetec.gettaxi.asynctask.GetDiscountTicketByID;
import com.obtetec.gettaxi.asynctask.GetEcId;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.GetPrePayBalanceP2;
import com.obtetec.gettaxi.asynctask.GetWorkPayFare;
import com.obtetec.gettaxi.asynctask.MpayQueryMvpn;
import com.obtetec.gettaxi.asynctask.PxPayGetBindingStatus;
import com.obtetec.gettaxi.asynctask.Signing178Pay;
import com.obtetec.gettaxi.asynctask.Signing178PayState;
import com.obtetec.gettaxi.asynctask.SigningCheckLmtTask;
import com.obtetec.gettaxi.asynctask.SigningCusEditAddr;
import com.obtetec.gettaxi.asynctask.UploadBookingPaySigning;
import com.obtetec.gettaxi.asynctask._178Result;
import com.obtetec.gettaxi.asynctask.iCash.DoICashPay;
import com.obtetec.gettaxi.asynctask.iCash.ICashGetBindingInfo;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.callcar.PreFareAddFareFragment;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.pay.iCashPay.PayNewICashPay;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.PayMethodView;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.cherri.tpdirect.api.TPDCard;
import tech.cherri.tpdirect.api.TPDConsumer;
import tech.cherri.tpdirect.api.TPDGooglePay;
import tech.cherri.tpdirect.api.TPDMerchant;
import tech.cherri.tpdirect.api.TPDServerType;
import tech.cherri.tpdirect.api.TPDSetup;

/**
 * Relies on ModuleActivity for the app object, startFragment, isDestroy and resumePayState, which
 * this class overrides. The order being paid lives in app.mTmpMpayBean rather than in fields here,
 * so every step reads it from there; it is set to null only when the user acknowledges a success
 * dialog.
 */
public class PayMpayConfirmV2 extends ModuleActivity {
    // config
    public SharedPreferences mPickTeam;
    // view
    public RelativeLayout mask;
    public MtaxiButton btnBack;
    public MtaxiButton btnPayFare;
    public ImageButton btnGooglePay;
    public LinearLayout viewBonus;
    public LinearLayout viewSigning;
    public LinearLayout viewBalance;
    public TextView textBalance;
    public PayMethodView viewPaymethod;
    public TextView textSid;
    public TextView textPrice;
    public TextView textSigning;
    public CheckBox ckBonus;
    public TextView textChange;
    public LinearLayout layoutDiscount;
    public TextView textDiscountTitle;
    public TextView textDiscountBalance;
    public LinearLayout layoutDiscountPending;
    public TextView textDiscountPendingBalance;
    public MtaxiButton btnPointHelp;

    /**
     * Holds the latest result dialog. init first sets an unshown plain Dialog so isShowing can be
     * checked before any result exists. showFailDialog skips showing while one is open, so several
     * failing pollers produce a single dialog.
     */
    public Dialog payResultDialog;
    /**
     * Card networks passed to the TPDirect merchant in initGooglePay; only these brands are
     * offered on the Google Pay sheet.
     */
    public TPDCard.CardType[] allowedNetworks = {TPDCard.CardType.Visa, TPDCard.CardType.MasterCard,
            TPDCard.CardType.JCB, TPDCard.CardType.AmericanExpress};
    /**
     * Auth methods for the same merchant, set next to the networks in initGooglePay.
     */
    public TPDCard.AuthMethod[] allowedAuthMethods = {TPDCard.AuthMethod.PanOnly, TPDCard.AuthMethod.Cryptogram3DS};
    /**
     * Created only by initGooglePay, which setView calls only when the Google Pay button is shown;
     * btnGooglePay and onActivityResult both use it.
     */
    public TPDGooglePay tpdGooglepay;

    /**
     * Set by showSuccessDialog so onResume can rebuild the success dialog when the activity
     * returns to the front with nothing started or polling.
     */
    public String successStr;
    public boolean isSuccess;
    /**
     * True from addTransProcess, or from a resumed instance in init, until showSuccessDialog,
     * showFailDialog or showThirdPayBindingInfoAlert clears it. While it is true, onResume
     * restarts polling and a Google Pay result is ignored.
     */
    public boolean isStartTrans;
    /**
     * True while payResultTimer is polling. While it is set, an undecided reply in doGetPayState
     * returns early so the next tick retries instead of failing at once.
     */
    public boolean isPooling;
    public int payStatus = 0;
    /**
     * Blocks a second Google Pay sheet; cleared at the end of the request-code-1000 branch of
     * onActivityResult.
     */
    public boolean isGooglePaying = false;
    /**
     * Optional intent extra; signing178Pay sends it as the order id, with type "dph", when the
     * order has no booking type.
     */
    public String workId;
    /**
     * Prime from the TPDirect SDK for the latest Google Pay sheet; it is stored first and sent by
     * DoGooglePay only after GetEcId has answered.
     */
    public String googlePayPrime;
    /**
     * Switches the price label in setPayInfoView to the tip text and makes showSuccessDialog write
     * a tip record instead of a fare payment.
     */
    public boolean isTips = false;

    /**
     * Kept so getSigning178PayState can cancel a query that is still running before it starts the
     * next one.
     */
    public Signing178PayState signing178PayState;
    /**
     * Kept for the same reason by checkCreditCardRecord, which payResultTimer and doGetPayState
     * can both call.
     */
    public CreditCardRecord creditCardRecord;

    /**
     * The balances start as empty beans and are replaced by task replies; calculateBalance and the
     * shortage messages read from them.
     */
    public MPointBalance mPointBalance = new MPointBalance();
    public PrePayBalanceP2 discountBalanceP2 = new PrePayBalanceP2();
    public PrePayBalanceP2 prePayBalance = new PrePayBalanceP2();
    /**
     * Polls doGetPayState every 3 s for 6 s. Because CountDownTimer ticks once right at start,
     * this makes about two queries. A decided reply cancels the timer, so reaching onFinish means
     * the result is still unknown.
     */
    public CountDownTimer payResultTimer = new CountDownTimer(6000L, 3000L) {
        @Override
        public void onTick(long millisUntilFinished) {
            doGetPayState();
        }

        @Override
        public void onFinish() {
            // Clearing isPooling first means a late doGetPayState reply that falls into its
            // default branch reports a result instead of returning silently.
            isPooling = false;
            // A card payment (mType 1) that is still started gets one more chance through the card
            // record lookup; anything else is reported as a failed state check.
            if(isStartTrans && app.mTmpMpayBean != null && app.mTmpMpayBean.getMpayMethod().getmType() == 1)
                checkCreditCardRecord();
            else
                showFailDialog(app.getString(R.string.mpay_confirm_pay_state_fail));
        }
    };
    /**
     * Polls getSigning178PayState every 2 s for 12 s, about six queries. The first non-null reply
     * cancels it, so onFinish means no reply arrived in time and the payment is reported as
     * failed.
     */
    public CountDownTimer signingPayStateTimer = new CountDownTimer(12000L, 2000L) {
        @Override
        public void onTick(long millisUntilFinished) {
            getSigning178PayState();
        }

        @Override
        public void onFinish() {
            isPooling = false;
            showFailDialog(app.getString(R.string.mpay_confirm_pay_state_fail));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_mpay_confirm_v2);

        findView();
        setListener();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so balances refresh after the user comes back from the top-up
        // screen that showErrorDialog can open.
        getBalance();

        // A payment that is handed to a browser, a wallet app or a web view sets isStartTrans
        // before it leaves; returning here restarts polling to learn its result.
        if(isStartTrans)
            resumePayState();

        // An order with an empty amt, mid or aKey is completed from the server by
        // doGetThirdPayFare. Only an empty string triggers this; a null field does not.
        if(app.mTmpMpayBean != null && ("".equals(app.mTmpMpayBean.getAmt()) || "".equals(app.mTmpMpayBean.getMid()) || "".equals(app.mTmpMpayBean.getaKey())))
            doGetThirdPayFare();

        // Covers a success that arrived while the activity was not in front. The dialog is rebuilt
        // from successStr, and tapping OK clears the order, returns RESULT_OK and closes the
        // screen.
        if (isSuccess && !isStartTrans && !isPooling && successStr != null) {
            mask.setVisibility(View.GONE);
            btnGooglePay.setEnabled(true);
            btnPayFare.setEnabled(true);

            JDialog.showDialog(this, app.getString(R.string.mpay_confirm_transact_success), successStr, -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    successStr = null;
                    app.mTmpMpayBean = null;
                    setResult(RESULT_OK, null);
                    finish();
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops polling and both timers so no tick sends a query or opens a dialog after the
        // activity is gone.
        isPooling = false;
        payResultTimer.cancel();
        signingPayStateTimer.cancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 belongs to the card payment page that getEcIdHandler opens with
        // MWebView.open. The UI is unlocked in every case, but only RESULT_OK triggers a pay-state
        // query.
        if(requestCode == 11) {

            mask.setVisibility(View.GONE);
            btnGooglePay.setEnabled(true);
            btnPayFare.setEnabled(true);

            if (resultCode == RESULT_OK) {
                String svc = data.getStringExtra("svc");
                String apiRet = data.getStringExtra("apiRet");
                String status = data.getStringExtra("status");
                String errCode = data.getStringExtra("errCode");
                String msg = data.getStringExtra("msg");
                doGetPayState();
            }
        } else if (requestCode == 1000) { // Google pay
            // Request code 1000 comes from btnGooglePay. A result that arrives while a trade is
            // already started returns before getPrime, so no second GetEcId or DoGooglePay runs
            // for it.
            if (resultCode == RESULT_OK) {
                // resultCode = -1 RESULT_OK
                if (isStartTrans)
                    return;

                final PaymentData paymentData = PaymentData.getFromIntent(data);
                // getPrime turns the PaymentData into a prime. On success the prime is stored and
                // GetEcId runs; its handler then sends the prime through DoGooglePay. On an SDK
                // error only the message is shown.
                tpdGooglepay.getPrime(paymentData, (prime, cardInfoDto, merchantReferenceInfoDto) -> {
                    JDialog.showLoading(this, app.getString(R.string.waiting));
                    googlePayPrime = prime;
                    GetEcId getEcId = new GetEcId(app, getEcIdHandler);
                    getEcId.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getaKey());
                }, (errCode, msg) -> {
                    JDialog.showDialog(PayMpayConfirmV2.this, getString(R.string.note), msg, -1, new Object[] {
                            app.getString(R.string.ok), (DialogInterface.OnClickListener) (dialog, which) -> {
                                dialog.dismiss();
                            }
                    });
                });
            } else if (resultCode == AutoResolveHelper.RESULT_ERROR) {
                // resultCode = 1 RESULT_ERROR
                Status status = AutoResolveHelper.getStatusFromIntent(data);
                // RESULT_ERROR shows the status message in a toast; a cancelled sheet reaches
                // neither branch and only resets isGooglePaying below.
                if (status != null) {
                    Toast.makeText(this, "Error: " + status.getStatusMessage(), Toast.LENGTH_LONG).show();
                }
            }
            // Reached after the OK or error branches, so another Google Pay sheet can be opened.
            isGooglePaying = false;
        }
    }

    /**
     * Accepts two intent shapes. "instance" carries a JSON object whose "mTmpMpayBean" string
     * rebuilds the whole order; this is the shape saveInstance writes. "mpaymethod" together with
     * "encode", "qrid" and "card" fills the order field by field and reuses a bean that already
     * exists. Parse errors are only logged, and the screen is still built from whatever bean
     * exists.
     */
    private void init() {
        // The "PickTeam" preferences hold the current aKey under "transProcess" and, under the
        // aKey itself, a JSON snapshot of the order. addTransProcess writes them and
        // delTransProcess removes them.
        mPickTeam = getSharedPreferences("PickTeam", MODE_PRIVATE);
        Intent intent = getIntent();
        payStatus = intent.getIntExtra("PayStatus", 0);
        payResultDialog = new Dialog(this);

        if(intent.hasExtra("workId"))
            workId = intent.getStringExtra("workId");

        try {
            if (intent.hasExtra("instance")) {
                JSONObject item = new JSONObject(intent.getStringExtra("instance"));
                app.mTmpMpayBean = new TmpMpayBean(item.getString("mTmpMpayBean"));
                if(app.mTmpMpayBean == null) {
                    finish();
                    return;
                }

                // Marks a payment that was interrupted. isStartTrans must be set before
                // resumePayState, which does nothing otherwise, so polling starts at once.
                boolean isResumePayState = intent.getBooleanExtra("isResumePayState", false);
                if(isResumePayState) {
                    isStartTrans = true;
                    resumePayState();
                }
            }
            else if (intent.hasExtra("mpaymethod")) {
                // All three extras are required; if any is missing, the bean is left untouched.
                // sid, amt and isTips are optional overrides applied after them.
                if (intent.hasExtra("encode") && intent.hasExtra("qrid") && intent.hasExtra("card")) {
                    if(app.mTmpMpayBean == null)
                        app.mTmpMpayBean = new TmpMpayBean();

                    app.mTmpMpayBean.setMpayMethod((MPayMethodItem)intent.getSerializableExtra("mpaymethod"));
                    app.mTmpMpayBean.setEncode(intent.getStringExtra("encode"));
                    app.mTmpMpayBean.setQrId(intent.getStringExtra("qrid"));
                    app.mTmpMpayBean.setaKey(intent.getStringExtra("akey"));
                    app.mTmpMpayBean.setCardBean((PayCardBean) intent.getSerializableExtra("card"));
                    if (intent.hasExtra("sid"))
                        app.mTmpMpayBean.setSid(intent.getStringExtra("sid"));
                    if(intent.hasExtra("amt"))
                        app.mTmpMpayBean.setAmt(intent.getStringExtra("amt"));
                    if(intent.hasExtra("isTips"))
                        isTips = intent.getBooleanExtra("isTips", false);
                }
            }
        }
        catch (Exception e) {
            CrashUtil.logException(e);
        }

        // setView runs even when parsing failed. setPayInfoView then catches the resulting error
        // and finishes the activity.
        setView();

        showEZPayBindingAlert();

        // checkSigning calls getMpayMethod without checking it, so it runs only when both the bean
        // and its pay method exist.
        if(app.mTmpMpayBean != null && app.mTmpMpayBean.getMpayMethod() != null)
            checkSigning();
    }

    /**
     * Picks a balance lookup by method code. The discount panel is hidden first and shown again,
     * greyed and disabled, only for "discount". With a selected ticket id the single ticket is
     * fetched and the pending row hidden; otherwise the account discount balance and its pending
     * amount are fetched. "mpoint" loads points, and "signing" loads the company prepay balance
     * only in mode "2". Each reply handler then calls calculateBalance.
     */
    public final void getBalance() {
        if(app.mTmpMpayBean != null && app.mTmpMpayBean.getMpayMethod() != null) {
            layoutDiscount.setVisibility(View.GONE);

            if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount")) {
                layoutDiscount.setVisibility(View.VISIBLE);
                layoutDiscount.setAlpha((float) 0.6);
                layoutDiscount.setEnabled(false);

                if(app.getSelectedTicketId().length() > 0) {
                    textDiscountTitle.setText(app.getString(R.string.call_car_discount_ticket_title));
                    textDiscountTitle.setTextColor(getResources().getColor(R.color.teal));
                    layoutDiscountPending.setVisibility(View.INVISIBLE);
                    getDiscountTicketByID();
                }
                else {
                    textDiscountTitle.setText(app.getString(R.string.call_car_discount_title));
                    textDiscountTitle.setTextColor(getResources().getColor(R.color.light_blue));
                    layoutDiscountPending.setVisibility(View.VISIBLE);
                    getDiscountBalance();
                }
            }
            else if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("mpoint")) {
                getMPointBalance();
            }
            else if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing")) {
                if(app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().getMode().equals("2")){
                    getPrePayBalance();
                }
            }
        }
    }

    /**
     * Asks the server whether the signing task still has room, sending the signing number, task id
     * and company id. A non-null reply is a message to show, after which the UI is unlocked and no
     * payment is made. A null reply means the payment is allowed and goes straight to
     * signing178Pay. getSigningTask must be non-null; the pay button checks this before calling.
     */
    public final void checkSigningTaskLimit() {
        SigningCheckLmtTask checkLmtTask = new SigningCheckLmtTask(app, new OnTaskCompleted<String>() {
            @Override
            public void onTaskCompleted(String itemJSON) {
                if(itemJSON != null) {
                    showCheckSigningTaskAlert(itemJSON);
                    mask.setVisibility(View.GONE);
                    btnGooglePay.setEnabled(true);
                    btnPayFare.setEnabled(true);
                } else {
                    signing178Pay();
                }
            }
        });
        checkLmtTask.executeOnExecutor(Executors.newSingleThreadExecutor(),
                checkLmtTask.new Request(
                        app.mTmpMpayBean.getSigningBean().getSigningNo(),
                        app.mTmpMpayBean.getSigningBean().getSigningTask().getTaskId(),
                        app.mTmpMpayBean.getSigningBean().getCompanyId()));
    }

    private void getMPointBalance() {
        // Shows a loading dialog that getMPointBalanceHandler cancels when the reply arrives.
        JDialog.showLoading(this);
        GetMPointBalance balance = new GetMPointBalance(app, getMPointBalanceHandler);
        balance.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void getPrePayBalance() {
        // The prepay balance is looked up by the signing bean's company id, so this needs a
        // signing bean; getBalance only calls it in signing mode "2".
        JDialog.showLoading(this);
        GetPrePayBalanceP2 balanceP2 = new GetPrePayBalanceP2(app, getPrePayBalanceP2Handler);
        balanceP2.executeOnExecutor(Executors.newSingleThreadExecutor(), balanceP2.new Request(app.mTmpMpayBean.getSigningBean().getCompanyId()));
    }

    private void getDiscountBalance() {
        // The discount balance is looked up by the user's phone number, with no loading dialog of
        // its own.
        GetDiscountBalance discountBalance = new GetDiscountBalance(app, getDiscountBalanceHandler);
        discountBalance.executeOnExecutor(Executors.newSingleThreadExecutor(), app.getPhone());
    }

    private void getDiscountTicketByID() {
        // Looks up the one ticket chosen earlier, by app.getSelectedTicketId; the reply goes to
        // getDiscountTicketByIDHandler.
        GetDiscountTicketByID ticketByID = new GetDiscountTicketByID(app, getDiscountTicketByIDHandler);
        ticketByID.executeOnExecutor(Executors.newSingleThreadExecutor(), ticketByID.new Request(app.getSelectedTicketId()));
    }

    public final void calculateBalance(int balance) {
        if(app.mTmpMpayBean != null && app.mTmpMpayBean.getAmt() != null && app.mTmpMpayBean.getAmt().length() > 0) {
            if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount") && (balance < Integer.valueOf(app.mTmpMpayBean.getOldFare()))) {

                // In the discount case, a selected ticket gets a notice that can only be
                // dismissed; otherwise showErrorDialog also offers a top-up.
                if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount") && app.getSelectedTicketId().length() > 0) {
                    showDiscountTicketErrorDialog(app.getString(R.string.discount_call_car_not_enough_178pay)
                            .replace("@balance", String.valueOf(discountBalanceP2.getBalance()))
                            .replace("@fare", app.mTmpMpayBean.getOldFare()));
                }
                else {
                    showErrorDialog(app.getString(R.string.mpoint_call_car_not_enough_178pay)
                            .replace("@balance", String.valueOf(discountBalanceP2.getBalance()))
                            .replace("@fare", app.mTmpMpayBean.getOldFare()));
                }
                setNextEnable(false);
            }
            else if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("mpoint") && (balance < Integer.valueOf(app.mTmpMpayBean.getAmt()))) {
                showErrorDialog(app.getString(R.string.mpoint_call_car_not_enough_178pay)
                        .replace("@balance", String.valueOf(mPointBalance.getBalance()))
                        .replace("@fare", app.mTmpMpayBean.getAmt()));
                setNextEnable(false);
            }
            else if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing")
                    && app.mTmpMpayBean.getSigningBean() != null
                    && app.mTmpMpayBean.getSigningBean().getMode().equals("2")
                    && (prePayBalance.getBalance() < Integer.valueOf(app.mTmpMpayBean.getOldFare()))) {
                showErrorDialog(app.getString(R.string.mpoint_call_car_not_enough_178pay)
                        .replace("@balance", String.valueOf(prePayBalance.getBalance()))
                        .replace("@fare", app.mTmpMpayBean.getOldFare()));
                setNextEnable(false);
            }
        }
    }

    private void findView() {
        mask = findViewById(R.id.mask);
        btnBack = findViewById(R.id.btn_back);
        btnPayFare = findViewById(R.id.btn_pay_fare);
        btnGooglePay = findViewById(R.id.btn_google_pay);
        viewBonus = findViewById(R.id.view_bonus);
        viewSigning = findViewById(R.id.view_signing);
        viewBalance = findViewById(R.id.view_balance);
        textBalance = findViewById(R.id.text_balance);
        viewPaymethod = findViewById(R.id.view_paymethod);
        // The PayMethodView calls back through its e-signing action, so the bill summary in
        // setSigning is drawn when that view asks for it.
        viewPaymethod.seteSigningAction(new PayMethodView.ESigningAction() {
            @Override
            public void setESigningBill() {
                setSigning();
            }
        });
        textSid = findViewById(R.id.text_sid);
        textPrice = findViewById(R.id.text_price);
        textSigning = findViewById(R.id.text_signing);
        ckBonus = findViewById(R.id.checkbox_use_bonus);
        textChange = findViewById(R.id.text_change_paymethod);
        layoutDiscount = findViewById(R.id.layout_discount);
        textDiscountTitle = findViewById(R.id.text_discount_title);
        textDiscountBalance = findViewById(R.id.text_discount_balance);
        layoutDiscountPending = findViewById(R.id.layout_discount_pending);
        textDiscountPendingBalance = findViewById(R.id.text_discount_pending_balance);
        btnPointHelp = findViewById(R.id.btn_point_help);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Locks the UI, then splits by mType. Types 3 and 6 pay through the signing flow, with a
        // task-limit check first when a signing task is set. Every other type clears the ecid and
        // asks GetEcId for a new one keyed by aKey, and the payment continues in getEcIdHandler.
        // With no bean or pay method, the mask stays up and both buttons stay disabled.
        btnPayFare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mask.setVisibility(View.VISIBLE);
                btnGooglePay.setEnabled(false);
                btnPayFare.setEnabled(false);

                if(app.mTmpMpayBean != null && app.mTmpMpayBean.getMpayMethod() != null) {

                    if (app.mTmpMpayBean.getMpayMethod().getmType() == 3 ||
                            app.mTmpMpayBean.getMpayMethod().getmType() == 6) {
                        if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing")
                                && app.mTmpMpayBean.getSigningBean() != null
                                && app.mTmpMpayBean.getSigningBean().getSigningTask() != null) {
                            checkSigningTaskLimit();
                            // The mask is hidden right after the check starts, but both buttons
                            // stay disabled until checkSigningTaskLimit's reply enables them or
                            // signing178Pay shows the mask again.
                            mask.setVisibility(View.GONE);
                        } else {
                            signing178Pay();
                        }
                    } else {
                        app.mTmpMpayBean.setEcid("");
                        GetEcId getEcId = new GetEcId(app, getEcIdHandler);
                        getEcId.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getaKey());
                    }
                }
            }
        });

        btnGooglePay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Google Pay sheet for amt in TWD with request code 1000, which
                // onActivityResult answers. The button is visible only after initGooglePay has
                // created tpdGooglepay.
                if (isGooglePaying)
                    return;
                isGooglePaying = true;

                tpdGooglepay.requestPayment(TransactionInfo.newBuilder().setTotalPriceStatus(3)
                        .setTotalPrice(app.mTmpMpayBean.getAmt())
                        .setCurrencyCode("TWD")
                        .build(), 1000);
            }
        });

        btnPointHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first button only dismisses. The second opens PayMpayDriverRefused and
                // leaves this dialog's dismissal to the dialog helper.
                JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.mpay_confirm_cs_help_title), app.getString(R.string.mpay_confirm_cs_help_msg), -1, new Object[] {
                        app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        app.getString(R.string.mpay_customer_service_refused_title_bar_title), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(PayMpayConfirmV2.this, PayMpayDriverRefused.class);
                                startActivity(intent);
                            }
                        }
                });
            }
        });
    }

    /**
     * Fills the payment summary. A known sid is shown at once; otherwise MpayQueryMvpn looks it up
     * from encode and qrid, and queryMvpnHandler fills the text later. Any exception, such as one
     * from a null bean or sid, is logged and the activity finishes.
     */
    private void setPayInfoView() {
        try {
            if (app.mTmpMpayBean.getSid().length() > 0) {
                textSid.setText(app.getString(R.string.mpay_confirm_pay_info_sid_msg).replace("@mvpn", app.mTmpMpayBean.getSid()));
            } else {
                MpayQueryMvpn queryMvpn = new MpayQueryMvpn(app, queryMvpnHandler);
                queryMvpn.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getEncode(), app.mTmpMpayBean.getQrId());
            }

            // The price is amt for tips. For mType 3 with a code other than "reimburse", and for
            // mType 6, it is getOldFare; otherwise it is amt. For example, mType 3 "signing" with
            // oldFare "250" shows 250 whatever amt holds. signing178Pay, showSuccessDialog and
            // getSigning178PayState use the same rule.
            String priceDes = (isTips) ? app.getString(R.string.rating_give_tips_cost_record) : app.getString(R.string.mpay_confirm_pay_info_price_msg);
            String priceVal = (isTips) ? app.mTmpMpayBean.getAmt() : ((app.mTmpMpayBean.getMpayMethod().getmType() == 3 && !app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse"))
                    || app.mTmpMpayBean.getMpayMethod().getmType() == 6) ? app.mTmpMpayBean.getOldFare()
                    : app.mTmpMpayBean.getAmt();
            textPrice.setText(priceDes.replace("@price", priceVal));

            // The method view is greyed and disabled and the change link hidden, so the method
            // cannot be changed here. The signing and balance rows start hidden until setSigning
            // or a balance reply shows them.
            viewPaymethod.setPaymethod(app.mTmpMpayBean.getMpayMethod(), (app.mTmpMpayBean.getCardBean() != null) ? app.mTmpMpayBean.getCardBean() : null, app);
            viewPaymethod.setEnabled(false);
            viewPaymethod.setAlpha((float) 0.6);
            textChange.setVisibility(View.GONE);

            viewSigning.setVisibility(View.GONE);
            viewBalance.setVisibility(View.GONE);
        } catch (Exception e) {
            CrashUtil.logException(e);
            finish();
        }
    }

    private void setView() {
        // Google Pay is used when the card type is "ANDROIDPAY", or when it is "ThirdPay" with
        // card number "androidpay". Since && binds tighter than ||, the number test applies only
        // to ThirdPay. Only in that case is the TPDirect SDK set up and the Google Pay button
        // shown instead of the normal one.
        setPayInfoView();

        if (app.mTmpMpayBean != null
                && app.mTmpMpayBean.getCardBean() != null
                && ("ANDROIDPAY".equals(app.mTmpMpayBean.getCardBean().getCardType())
                || "ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType()) && "androidpay".equals(app.mTmpMpayBean.getCardBean().getCardNum()))) {
            initGooglePay();
            btnPayFare.setVisibility(View.GONE);
            btnGooglePay.setVisibility(View.VISIBLE);
        } else {
            btnPayFare.setVisibility(View.VISIBLE);
            btnGooglePay.setVisibility(View.GONE);
        }
    }

    private void setSigning() {
        // Builds the bill line: department, project id, reason and memo joined together, then the
        // last three characters of the signing number, then in brackets either the negotiated
        // origin and price as "addr$price" or a meter text. For example, signing number "S0012345"
        // gives "345". A signing number shorter than three characters makes substring throw.
        viewSigning.setVisibility(View.VISIBLE);

        PaySigningBean signingBean = app.mTmpMpayBean.getSigningBean();
        PpeNegoMsgBean nego = app.mTmpMpayBean.getNegoBean();
        String billDescript = String.format("%s%s%s%s %s(%s)",
                signingBean.getDepartment(),
                signingBean.getProjectId(),
                signingBean.getReason(),
                signingBean.getMemo(),
                signingBean.getSigningNo().substring(signingBean.getSigningNo().length() - 3),
                (nego != null)
                        ? String.format("%s$%s", nego.getOf_addr(), nego.getPrice())
                        : app.getString(R.string.call_car_esigning_bill_text_nego_meter));
        textSigning.setText(billDescript);
    }

    /**
     * Starts a signing-bill payment and locks the UI. A non-empty string reply becomes the new
     * aKey and starts signingPayStateTimer, which then polls for the outcome under that key.
     */
    public final void signing178Pay() {
        mask.setVisibility(View.VISIBLE);
        btnGooglePay.setEnabled(false);
        btnPayFare.setEnabled(false);

        Signing178Pay signing178Pay = new Signing178Pay(app, o -> {
            if(o != null) {
                String aKey = o.toString();
                if(aKey.length() > 0) {
                    app.mTmpMpayBean.setaKey(aKey);
                    signingPayStateTimer.start();
                }
            }
        });

        // The order reference is the booking type with the booking order id when a booking type
        // exists, otherwise "dph" with workId, otherwise two empty strings.
        String orderId = "";
        String dph = "";
        if(app.mTmpMpayBean.getBookingType() != null) {
            dph = app.mTmpMpayBean.getBookingType();
            orderId = String.valueOf(app.mTmpMpayBean.getBookingOrderId());
        } else if(workId != null && workId.length() > 0){
            dph = "dph";
            orderId = workId;
        }

        signing178Pay.executeOnExecutor(Executors.newSingleThreadExecutor(), signing178Pay.new Request(
                ((app.mTmpMpayBean.getMpayMethod().getmType() == 3 && !app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse"))
                        || app.mTmpMpayBean.getMpayMethod().getmType() == 6) ? app.mTmpMpayBean.getOldFare()
                        : app.mTmpMpayBean.getAmt(),
                "0",
                app.mTmpMpayBean.getQrId(),
                app.mTmpMpayBean.getEncode(),
                app.mTmpMpayBean.getaKey(),
                dph,
                orderId,
                app.mTmpMpayBean.getPreFare()));
    }

    private void showSuccessDialog(String msg) {
        // The booking upload runs only when the pay mode matches one of five booking titles, the
        // booking order id is positive, a booking type is set, mType is 3 and the code is not
        // "discount". getSigningNo is then read from the signing bean.
        if((app.mTmpMpayBean != null
                && app.mTmpMpayBean.getPayMode() != null
                && (app.mTmpMpayBean.getPayMode().equals(app.getString(R.string.booking_delivery_title))
                    || app.mTmpMpayBean.getPayMode().equals(app.getString(R.string.map_main_form_booking_airport_pickup))
                    || app.mTmpMpayBean.getPayMode().equals(app.getString(R.string.booking_drop_off_title))
                    || app.mTmpMpayBean.getPayMode().equals(app.getString(R.string.booking_title))
                    || app.mTmpMpayBean.getPayMode().equals(app.getString(R.string.booking_tour_title))))
                && app.mTmpMpayBean.getBookingOrderId() > 0
                && app.mTmpMpayBean.getBookingType() != null
                && app.mTmpMpayBean.getMpayMethod().getmType() == 3
                && !app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount")) {
            UploadBookingPaySigning bookingUpload = new UploadBookingPaySigning();
            bookingUpload.executeOnExecutor(Executors.newSingleThreadExecutor(), bookingUpload.new Request(app.mTmpMpayBean.getBookingType(), app.mTmpMpayBean.getBookingOrderId(), app.mTmpMpayBean.getSigningBean().getSigningNo()));
        }

        // Marks the trade finished and keeps the message, so onResume can show the result again if
        // the activity comes back to the front before the user taps OK.
        isStartTrans = false;
        isSuccess = true;
        successStr = msg;
        delTransProcess(app.mTmpMpayBean.getaKey());
        // An open dialog is dismissed first, so a success always replaces an earlier fail dialog.
        // showFailDialog does the opposite and gives way to any open dialog.
        if(payResultDialog.isShowing())
            payResultDialog.dismiss();
        payResultDialog = JDialog.showDialog(this, app.getString(R.string.mpay_confirm_transact_success), msg, -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                app.mTmpMpayBean = null;
                setResult(RESULT_OK, null);
                finish();
                dialog.dismiss();
            }
        });
        mask.setVisibility(View.GONE);
        btnGooglePay.setEnabled(true);
        btnPayFare.setEnabled(true);

        // cardStr is the label for the history record and defaults to the method title. Cards show
        // the memo, or the bank name when the memo is empty, plus the last digits of the card
        // number: four for MASTER, JCB and VISA, five for AE. For example, bank "B" with a VISA
        // number ending 1234 gives "B-1234". Google Pay keeps the card number text, and ThirdPay
        // uses its memo.
        String cardStr = app.mTmpMpayBean.getMpayMethod().getmTitle();
        if(app.mTmpMpayBean.getMpayMethod().getmType() == 1) {
            PayCardBean cb = app.mTmpMpayBean.getCardBean();
            switch (cb.getCardType()) {
                case "MASTER":
                    cardStr = String.format("%s-%s", (cb.getMemoInfo() == null || cb.getMemoInfo().length() == 0) ? cb.getBankName() : cb.getMemoInfo(), cb.getCardNum().substring(cb.getCardNum().length() - 4));
                    break;
                case "JCB":
                    cardStr = String.format("%s-%s", (cb.getMemoInfo() == null || cb.getMemoInfo().length() == 0) ? cb.getBankName() : cb.getMemoInfo(), cb.getCardNum().substring(cb.getCardNum().length() - 4));
                    break;
                case "VISA":
                    cardStr = String.format("%s-%s", (cb.getMemoInfo() == null || cb.getMemoInfo().length() == 0) ? cb.getBankName() : cb.getMemoInfo(), cb.getCardNum().substring(cb.getCardNum().length() - 4));
                    break;
                case "AE":
                    cardStr = String.format("%s-%s", (cb.getMemoInfo() == null || cb.getMemoInfo().length() == 0) ? cb.getBankName() : cb.getMemoInfo(), cb.getCardNum().substring(cb.getCardNum().length() - 5));
                    break;
                case "ANDROIDPAY":
                    cardStr = cb.getCardNum();
                    break;
                case "ThirdPay":
                    cardStr = cb.getMemoInfo();
                    break;
            }
        } else if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing")) {
            // Signing bills in mType 3 are labelled by mode: "2" gets the prepay title and "3" the
            // credit-pay title; other modes keep the method title.
            if(app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().getMode().equals("2")) {
                cardStr = app.getString(R.string.prepay_signing_title);
            } else if(app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().getMode().equals("3")) {
                cardStr = app.getString(R.string.esigning_creditpay_title);
            }
        }

        // The history amount follows the same oldFare or amt rule, and Integer.parseInt throws on
        // a non-numeric string. Tips go through updateTip with amt instead.
        HistoryDb historyDb = new HistoryDb(this);
        historyDb.open();
        if (!isTips)
            historyDb.updatePay(app.mTmpMpayBean.getQrId(), Integer.parseInt((app.mTmpMpayBean.getMpayMethod().getmType() == 3 && !app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse"))
                            || app.mTmpMpayBean.getMpayMethod().getmType() == 6 ? app.mTmpMpayBean.getOldFare()
                            : app.mTmpMpayBean.getAmt()), cardStr);
        else
            historyDb.updateTip(app.mTmpMpayBean.getQrId(), Integer.parseInt(app.mTmpMpayBean.getAmt()));
        historyDb.close();

        // The work is looked up by getDphwid in the app's work list. When it is absent, the stored
        // payment method is left unchanged.
        Work work = app.getWorkList().get(app.mTmpMpayBean.getDphwid());
        if(work != null) {
            // Maps the method to a stored mode. mType 1 and 5 give 1; mType 2 gives 5 for
            // "mpoint", else 1; mType 3 gives 7 for "discount", 8 for signing mode "4", else 4;
            // every other type gives 0. For example, mType 3 with code "signing" and mode "2" maps
            // to 4. The mode "4" test needs a signing bean.
            int PaySP2mode;
            switch(app.mTmpMpayBean.getMpayMethod().getmType()) {
                case 1:
                    PaySP2mode = 1;
                    break;
                case 2:
                    if (app.mTmpMpayBean.getMpayMethod().getmCode().equals("mpoint")) {
                        PaySP2mode = 5;
                    } else {
                        PaySP2mode = 1;
                    }
                    break;
                case 3:
                    if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount")) {
                        PaySP2mode = 7;
                    } else if(app.mTmpMpayBean.getSigningBean().getMode().equals("4")) {
                        PaySP2mode = 8;
                    } else {
                        PaySP2mode = 4;
                    }
                    break;
                case 5:
                    PaySP2mode = 1;
                    break;
                default:
                    PaySP2mode = 0;
                    break;
            }
            String EncodeCardNo = "";
            String MaskCardNo = "";
            // Only mode 1 carries card data: a ThirdPay card stores its card number as the masked
            // number, and any other card stores its encoded number.
            if (PaySP2mode == 1) {
                PayCardBean cb = app.mTmpMpayBean.getCardBean();
                if (("ThirdPay".equals(cb.getCardType())))
                    MaskCardNo = cb.getCardNum();
                else
                    EncodeCardNo = cb.getEncodeNum();
            }

            // The work is marked with state 1, saved to WorkDb and made the focus work, and the
            // selected discount ticket id is cleared.
            work.getPayState().setPaymethod(PaySP2mode, MaskCardNo);
            work.getPayState().setState(1);
            work.getPayState().setCard(EncodeCardNo, false);
            WorkDb db = new WorkDb(this);
            db.open();
            db.updatePaymethod(work.getWorkId(), work.getPayState().getPaymethod(), work.getPayState().getPaymethodV2(),
                    work.getPayState().getEncodeCardNo(), work.getPayState().isBonus());
            db.close();

            app.setFocusWork(work);
            app.setSelectedTicketId("");
        }
    }

    /**
     * Ends the trade: it hides the loading dialog, clears isStartTrans, and removes the preference
     * record when an aKey exists. The dialog is shown only if no result dialog is already open.
     * Its OK still returns RESULT_OK and finishes. The UI is unlocked in every case.
     */
    private void showFailDialog(String msg) {
        JDialog.cancelLoading();

        isStartTrans = false;
        if (app.mTmpMpayBean != null && app.mTmpMpayBean.getaKey() != null)
            delTransProcess(app.mTmpMpayBean.getaKey());
        if (!payResultDialog.isShowing()) {
            payResultDialog = JDialog.showDialog(this, app.getString(R.string.mpay_confirm_transact_fail), msg, -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setResult(RESULT_OK, null);
                    finish();
                }
            });
        }
        mask.setVisibility(View.GONE);
        btnGooglePay.setEnabled(true);
        btnPayFare.setEnabled(true);
    }

    /**
     * DoGooglePay's reply is not read here; the outcome is fetched by aKey through doGetPayState.
     */
    public OnTaskCompleted googlePayHandler = new OnTaskCompleted() {
        @Override
        public void onTaskCompleted(Object result) {
            doGetPayState();
        }
    };

    /**
     * Replaces prePayBalance and runs the shortage check only for a positive balance, so a zero
     * balance does not reach calculateBalance.
     */
    public final OnTaskCompleted<PrePayBalanceP2> getPrePayBalanceP2Handler = new OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 item) {
            JDialog.cancelLoading();
            if(item != null) {
                prePayBalance = item;
                if(prePayBalance != null && prePayBalance.getBalance() > 0) {
                    calculateBalance(prePayBalance.getBalance());
                }
            }
        }
    };

    /**
     * Applies only while the method code is "discount". It shows the balance and pending points,
     * then runs the shortage check only when the balance is positive.
     */
    public final OnTaskCompleted<PrePayBalanceP2> getDiscountBalanceHandler = new OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 item) {
            JDialog.cancelLoading();
            if(item != null && app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount")) {
                discountBalanceP2 = item;
                textDiscountBalance.setText(app.getString(R.string.call_car_discount_balance).replace("@balance", String.valueOf(discountBalanceP2.getBalance())));
                textDiscountPendingBalance.setText(app.getString(R.string.discount_unimplemented_point_msg).replace("@point", String.valueOf(discountBalanceP2.getPendingBalance())));

                if(discountBalanceP2 != null && discountBalanceP2.getBalance() > 0) {
                    calculateBalance(discountBalanceP2.getBalance());
                }
            }
        }
    };
    /**
     * Shows the ticket value as the balance and checks it against the fare when positive. It does
     * not cancel a loading dialog, and getBalance starts none for this lookup.
     */
    public OnTaskCompleted<PrePayBalanceP2> getDiscountTicketByIDHandler = new OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 item) {
            if(item != null) {
                discountBalanceP2 = item;
                textDiscountBalance.setText(app.getString(R.string.call_car_discount_balance).replace("@balance", String.valueOf(discountBalanceP2.getBalance())));

                if(discountBalanceP2 != null && discountBalanceP2.getBalance() > 0) {
                    calculateBalance(discountBalanceP2.getBalance());
                }
            }
        }
    };

    /**
     * Applies only while the code is "mpoint". It shows the point balance row greyed and disabled
     * and runs calculateBalance for any balance, zero included.
     */
    public final OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new OnTaskCompleted<MPointBalance>() {
        @Override
        public void onTaskCompleted(MPointBalance item) {
            JDialog.cancelLoading();
            if(item != null && app.mTmpMpayBean.getMpayMethod().getmCode().equals("mpoint")) {
                mPointBalance = item;
                viewBalance.setVisibility(View.VISIBLE);
                viewBalance.setAlpha((float) 0.6);
                viewBalance.setEnabled(false);
                textBalance.setText(app.getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(mPointBalance.getBalance())));

                if(mPointBalance != null) {
                    calculateBalance(mPointBalance.getBalance());
                }
            }
        }
    };

    /**
     * Sends the payment on its way once an ecid is granted. A null reply or an empty ecid fails
     * with the server message or a no-response text. Otherwise the ecid is stored and the card
     * type picks the route: "ANDROIDPAY" charges with the Google Pay prime, "ThirdPay" switches on
     * the lower-cased card number, other cards go through a web page, and without a card only the
     * "mpoint" code pays.
     */
    public OnTaskCompleted<GetEcId.Response> getEcIdHandler = new OnTaskCompleted<GetEcId.Response>() {
        @Override
        public void onTaskCompleted(GetEcId.Response item) {
            if (item == null || item.getRtEcid().length() == 0) {
                JDialog.cancelLoading();
                String msg = (item != null && item.getMsg().length() > 0) ? item.getMsg() : app.getString(R.string.no_resp);
                showFailDialog(msg);
                return;
            }
            app.mTmpMpayBean.setEcid(item.getRtEcid());

            // The trade is recorded before any route starts. Routes that leave the app are then
            // polled by onResume when the user comes back, because isStartTrans is already set.
            addTransProcess(app.mTmpMpayBean.getaKey());
            if (app.mTmpMpayBean.getCardBean() != null) {
                if ("ANDROIDPAY".equals(app.mTmpMpayBean.getCardBean().getCardType())) {
                    DoGooglePay doGooglePay = new DoGooglePay(app, googlePayHandler);
                    doGooglePay.executeOnExecutor(Executors.newSingleThreadExecutor(),
                            app.mTmpMpayBean.getMid(),
                            app.mTmpMpayBean.getAmt(),
                            app.mTmpMpayBean.getaKey(),
                            item.getRtEcid(),
                            googlePayPrime);
                } else if ("ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType())) {
                    // Lower-casing makes the match ignore case; for example "LinePay" reaches the
                    // "linepay" case.
                    String cardType = app.mTmpMpayBean.getCardBean().getCardNum().toLowerCase();
                    switch (cardType) {
                        case "ezpay":
                            // This route reports its outcome through its own callback, so the
                            // record that addTransProcess just wrote is removed at once.
                            // isStartTrans stays set until the success or fail dialog clears it.
                            delTransProcess(app.mTmpMpayBean.getaKey());
                            PayCardBean ezPayBean = ThirdPay.getEZPayBeanFromDB(PayMpayConfirmV2.this);
                            // The stored token and key must both be non-empty. If not, or if the
                            // binding status is not "S", the binding alert removes the stored
                            // binding and offers to bind again.
                            if (ezPayBean.getCardToken().length() > 0 && ezPayBean.getCardKey().length() > 0) {
                                EZPayGetBindingInfo getBindingInfo = new EZPayGetBindingInfo(new OnTaskCompleted<EZPayGetBindingInfo.Result>() {
                                    @Override
                                    public void onTaskCompleted(EZPayGetBindingInfo.Result bindingInfo) {
                                        if(bindingInfo != null) {
                                            String paymentTokenStatus = bindingInfo.getPaymentTokenStatus();
                                            if ("S".equals(paymentTokenStatus)) {
                                                DoEZPay doEZPay = new DoEZPay(new OnTaskCompleted<DoEZPay.Result>() {
                                                    @Override
                                                    public void onTaskCompleted(DoEZPay.Result result) {
                                                        mask.setVisibility(View.GONE);
                                                        btnGooglePay.setEnabled(true);
                                                        btnPayFare.setEnabled(true);

                                                        // Success needs both svc and apiRet equal to 1; the
                                                        // message is filled with the order number and
                                                        // amount. Any other pair fails with the server
                                                        // message, or a no-response text when that message
                                                        // is empty.
                                                        if(result.getSvc() == 1 && result.getApiRet() == 1) {
                                                            showSuccessDialog(app.getString(R.string.mpay_ez_pay_create_order_success)
                                                                    .replace("@orderNo", result.getOrderNo())
                                                                    .replace("@price", String.valueOf(result.getPaymentAmount())));
                                                        } else {
                                                            String msg = (result.getMsg().length() > 0) ? result.getMsg() : app.getString(R.string.no_resp);
                                                            showFailDialog(msg);
                                                        }
                                                    }
                                                });
                                                // amt is parsed to an integer here, so it must be a
                                                // whole-number string such as "150".
                                                doEZPay.executeOnExecutor(Executors.newSingleThreadExecutor(), doEZPay.new Request("", "", "", app.mTmpMpayBean.getaKey(), item.getRtEcid(), ezPayBean.getCardToken(), Integer.valueOf(app.mTmpMpayBean.getAmt()), app.mTmpMpayBean.getQrId(), ezPayBean.getCardKey(), 1));
                                            } else {
                                                showThirdPayBindingInfoAlert("ezpay");
                                            }
                                        } else {
                                            showFailDialog(app.getString(R.string.no_resp));
                                        }
                                    }
                                });
                                getBindingInfo.executeOnExecutor(Executors.newSingleThreadExecutor(), getBindingInfo.new Request(ezPayBean.getCardToken()));
                            } else {
                                showThirdPayBindingInfoAlert("ezpay");
                            }
                            break;
                        // Opens the returned URL with an intent that carries only data, then
                        // unlocks the UI. The outcome comes from polling on resume, since
                        // isStartTrans is still set. A null URL fails.
                        case "linepay":
                            DoLinePay doLinePay = new DoLinePay(app, new OnTaskCompleted<String>() {
                                @Override
                                public void onTaskCompleted(String url) {
                                    if (url != null) {
                                        Intent intent = new Intent();
                                        intent.setData(Uri.parse(url));
                                        startActivity(intent);
                                    } else {
                                        showFailDialog(app.getString(R.string.no_resp));
                                    }
                                    mask.setVisibility(View.GONE);
                                    btnGooglePay.setEnabled(true);
                                    btnPayFare.setEnabled(true);
                                }
                            });
                            doLinePay.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getAmt(), app.mTmpMpayBean.getaKey(), item.getRtEcid());
                            break;
                        // Opens the returned URL with ACTION_VIEW. This handler leaves the mask
                        // and buttons as they are after launching, while the jkos handler below
                        // unlocks them.
                        case "pluspay":
                            new DoPlusPay(app, new OnTaskCompleted<String>() {
                                @Override
                                public void onTaskCompleted(String url) {
                                    if (url != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(intent);
                                    } else {
                                        showFailDialog(app.getString(R.string.no_resp));
                                    }
                                }
                            }).executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getAmt(), app.mTmpMpayBean.getaKey(), item.getRtEcid());
                            break;
                        case "jkos":
                            new DoJkoPay(app, new OnTaskCompleted<String>() {
                                @Override
                                public void onTaskCompleted(String url) {
                                    if (url != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        startActivity(intent);
                                    } else {
                                        showFailDialog(app.getString(R.string.no_resp));
                                    }

                                    mask.setVisibility(View.GONE);
                                    btnGooglePay.setEnabled(true);
                                    btnPayFare.setEnabled(true);
                                }
                            }).executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getAmt(), app.mTmpMpayBean.getaKey(), item.getRtEcid());
                            break;
                        // The lower-case ThirdPay spelling of Google Pay takes the same path as
                        // "ANDROIDPAY", using the prime stored from getPrime.
                        case "androidpay":
                            DoGooglePay doGooglePay = new DoGooglePay(app, googlePayHandler);
                            doGooglePay.executeOnExecutor(Executors.newSingleThreadExecutor(),
                                    app.mTmpMpayBean.getMid(),
                                    app.mTmpMpayBean.getAmt(),
                                    app.mTmpMpayBean.getaKey(),
                                    item.getRtEcid(),
                                    googlePayPrime);
                            break;
                        // Needs a token saved as "PxPayToken" in the "BankSetting" preferences.
                        // The binding status lookup supplies the auth debit token for DoPxPay,
                        // which answers with a Boolean. An empty token shows the binding alert
                        // under the localized pay name, which that method matches to choose its
                        // text.
                        case "pxpay2":
                            SharedPreferences pref = getSharedPreferences("BankSetting", MODE_PRIVATE);
                            String pxToken = pref.getString("PxPayToken", "");
                            if(pxToken.length() > 0) {
                                PxPayGetBindingStatus statusbiding = new PxPayGetBindingStatus(app, new OnTaskCompleted<PxPayGetBindingStatus.Response>() {
                                    @Override
                                    public void onTaskCompleted(PxPayGetBindingStatus.Response bindingStatus) {
                                        if (bindingStatus != null) {
                                            DoPxPay doPxPay = new DoPxPay(app, new OnTaskCompleted<Boolean>() {
                                                @Override
                                                public void onTaskCompleted(Boolean success) {
                                                    if(success != null && success) {
                                                        showSuccessDialog(app.getString(R.string.mpay_px_pay_pay_success));
                                                    } else {
                                                        showFailDialog(app.getString(R.string.no_resp));
                                                    }
                                                    mask.setVisibility(View.GONE);
                                                    btnGooglePay.setEnabled(true);
                                                    btnPayFare.setEnabled(true);
                                                }
                                            });
                                            doPxPay.executeOnExecutor(Executors.newSingleThreadExecutor(), doPxPay.new Request(pxToken, app.mTmpMpayBean.getaKey(), item.getRtEcid(), bindingStatus.getAuthDebitToken(), app.mTmpMpayBean.getQrId(), Integer.valueOf(app.mTmpMpayBean.getAmt())));
                                        }
                                    }
                                });
                                statusbiding.executeOnExecutor(Executors.newSingleThreadExecutor(), statusbiding.new Request(getSharedPreferences("BankSetting", MODE_PRIVATE).getString("PxPayToken", "")));
                            } else {
                                showThirdPayBindingInfoAlert(app.getString(R.string.mpay_px_pay));
                            }
                            break;
                        // Works like the ezpay route: the record is removed at once, the stored
                        // token and key are required, and any non-empty binding status counts as
                        // bound. A failed payment shows the server message only when apiRet is 0
                        // and the message has text; otherwise it shows a no-response text.
                        case "icashpay":
                            delTransProcess(app.mTmpMpayBean.getaKey());
                            PayCardBean iCashPayBean = ThirdPay.getICashBeanFromDB(PayMpayConfirmV2.this);
                            if (iCashPayBean.getCardToken().length() > 0 && iCashPayBean.getCardKey().length() > 0) {
                                ICashGetBindingInfo getBindingInfo = new ICashGetBindingInfo(app, new OnTaskCompleted<String>() {
                                    @Override
                                    public void onTaskCompleted(String status) {
                                        if(status != null && status.length() > 0) {
                                            DoICashPay doICashPay = new DoICashPay(new OnTaskCompleted<DoICashPay.Result>() {
                                                @Override
                                                public void onTaskCompleted(DoICashPay.Result result) {
                                                    mask.setVisibility(View.GONE);
                                                    btnGooglePay.setEnabled(true);
                                                    btnPayFare.setEnabled(true);

                                                    if(result != null && result.getSvc() == 1 && result.getApiRet() == 1) {
                                                        showSuccessDialog(app.getString(R.string.mpay_icash_pay_create_order_success)
                                                                .replace("@orderNo", result.getOrderNo())
                                                                .replace("@price", String.valueOf(result.getPaymentAmount())));
                                                    } else {
                                                        if(result != null && result.getApiRet() == 0 && result.getMsg().length() > 0) {
                                                            showFailDialog(result.getMsg());
                                                        } else {
                                                            showFailDialog(app.getString(R.string.no_resp));
                                                        }
                                                    }
                                                }
                                            });
                                            doICashPay.executeOnExecutor(Executors.newSingleThreadExecutor(), doICashPay.new Request("", "", "", app.mTmpMpayBean.getaKey(), item.getRtEcid(), iCashPayBean.getCardToken(), Integer.valueOf(app.mTmpMpayBean.getAmt()), app.mTmpMpayBean.getQrId(), iCashPayBean.getCardKey(), 1));
                                        } else {
                                            showThirdPayBindingInfoAlert("icashpay");
                                        }
                                    }
                                });
                                getBindingInfo.executeOnExecutor(Executors.newSingleThreadExecutor());
                            } else {
                                showThirdPayBindingInfoAlert("icashpay");
                            }
                            break;
                        default:
                            // An unknown third-party name is shown using the card's memo, and OK
                            // closes the screen.
                            JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.note), app.getString(R.string.mpay_confirm_third_pay_unknow).replace("@third_pay_title", app.mTmpMpayBean.getCardBean().getMemoInfo()), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            break;
                    }
                } else {
                    // Card charge with a 3-D check. The reply JSON must have "Svc" and "Api_ret"
                    // both equal to "1"; then "PaymentUrl" opens in MWebView with request code 11,
                    // and onActivityResult continues from there. Any other reply shows "Msg", and
                    // a parse error shows a generic failure.
                    DoCardTrans3dCheck doCardTrans = new DoCardTrans3dCheck(app, new OnTaskCompleted<String>() {
                        @Override
                        public void onTaskCompleted(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if ("1".equals(json.getString("Svc")) && "1".equals(json.getString("Api_ret"))) {
                                    MWebView.open(PayMpayConfirmV2.this, 11, "", json.getString("PaymentUrl"), false);
                                } else {
                                    showFailDialog(json.getString("Msg"));
                                }
                            } catch (Exception e) {
                                showFailDialog(app.getString(R.string.mpay_confirm_transact_fail_msg));
                            }
                        }
                    });
                    // Bonus use is sent as "1" or "0". The card id is saved as recentUsedCard in
                    // "BusSetting" right after the task starts, before its outcome is known.
                    doCardTrans.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getAmt(), app.mTmpMpayBean.getaKey(), item.getRtEcid(), app.mTmpMpayBean.getCardBean().getCardKey(), app.mTmpMpayBean.getCardBean().getCardToken(), (app.mTmpMpayBean.isUseBonus()) ? "1" : "0", app.mTmpMpayBean.getCardBean().getCardNum());
                    app.getSharedPreferences("BusSetting", Context.MODE_PRIVATE).edit().putString("recentUsedCard", String.valueOf(app.mTmpMpayBean.getCardBean().getId())).apply();
                }
            } else {
                // Without a card only "mpoint" is handled, and a non-empty reply string is itself
                // the success message.
                if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("mpoint")) {
                    DoMPointPay doMPointPay = new DoMPointPay(app, new OnTaskCompleted<String>() {
                        @Override
                        public void onTaskCompleted(String msg) {
                            if (msg != null && msg.length() > 0) {
                                showSuccessDialog(msg);
                            } else {
                                showFailDialog(app.getString(R.string.no_resp));
                            }
                            mask.setVisibility(View.GONE);
                            btnGooglePay.setEnabled(true);
                            btnPayFare.setEnabled(true);
                        }
                    });
                    doMPointPay.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getAmt(), app.mTmpMpayBean.getaKey(), item.getRtEcid());
                }
            }
        }
    };

    public OnTaskCompleted queryMvpnHandler = new OnTaskCompleted() {
        @Override
        public void onTaskCompleted(Object result) {
            try {
                // Reads rt_mvpn from the first element of "pkt_json" as the sid and shows it. A
                // malformed or empty reply is only printed, and the sid text stays unset.
                JSONObject item = new JSONObject((String) result);
                JSONArray jsonArray = item.getJSONArray("pkt_json");
                app.mTmpMpayBean.setSid(jsonArray.getJSONObject(0).getString("rt_mvpn"));
                textSid.setText(app.getString(R.string.mpay_confirm_pay_info_sid_msg).replace("@mvpn", app.mTmpMpayBean.getSid()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void initGooglePay() {
        // Sets up the TPDirect SDK against the production server, using the app id and key from
        // resources; the id string must parse as an integer. The merchant gets the allowed
        // networks and auth methods, and the consumer is asked for no phone, shipping address or
        // email.
        TPDSetup.initInstance(this, Integer.valueOf(app.getString(R.string.tappay_app_id)), app.getString(R.string.tappay_app_key), TPDServerType.Production);

        TPDMerchant merchant = new TPDMerchant();
        merchant.setSupportedNetworks(allowedNetworks);
        merchant.setSupportedAuthMethods(allowedAuthMethods);
        merchant.setMerchantName(app.getString(R.string.mpay_confirm_fare_title));

        TPDConsumer consumer = new TPDConsumer();
        consumer.setPhoneNumberRequired(false);
        consumer.setShippingAddressRequired(false);
        consumer.setEmailRequired(false);

        tpdGooglepay = new TPDGooglePay(this, merchant, consumer);
        tpdGooglepay.isGooglePayAvailable((result, reportMsg) ->
                String.format("isGooglePayAvailable: %s    %s", result ? "true" : "false", reportMsg));
    }

    @Override
    public void resumePayState() {
        // Acts only while isStartTrans is set. It locks the UI, sets isPooling and restarts
        // payResultTimer from the beginning; cancelling first stops a count already running from
        // carrying on.
        if(isStartTrans) {
            mask.setVisibility(View.VISIBLE);
            btnGooglePay.setEnabled(false);
            btnPayFare.setEnabled(false);

            isPooling = true;
            payResultTimer.cancel();
            payResultTimer.start();

            // For mType 3 the signing poll runs as well, so both pollers may report.
            // showFailDialog's check for an open dialog keeps this to one fail dialog.
            if(app.mTmpMpayBean != null && app.mTmpMpayBean.getMpayMethod().getmType() == 3) {
                signingPayStateTimer.start();
            }
        }
    }

    private void doGetPayState() {
        // Queries the result by aKey. The reply's "res" is split on '|', with field 5 as the
        // message and field 6 as the status. "540" fails, "541" succeeds, and "55x" fails with
        // field 8 as its text. For example, res "a|b|c|d|e|Done|541" shows success "Done".
        if (app.mTmpMpayBean != null && app.mTmpMpayBean.getaKey() != null) {
            _178Result check178Result = new _178Result(app, new OnTaskCompletedOld() {
                @Override
                public void onTaskCompleted(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String res = json.getString("res");
                        String[] resArr = res.split("\\|");
                        String msg = resArr[5];
                        switch (resArr[6]) {
                            case "540":
                                showFailDialog(msg);
                                break;
                            case "541":
                                showSuccessDialog(msg);
                                break;
                            case "55x":
                                String message = resArr[8];
                                showFailDialog(message);
                                break;
                            default:
                                // An undecided status during polling returns here without reaching
                                // the cancel below, so payResultTimer keeps running and its next
                                // tick retries. Outside polling, card payments fall back to the
                                // card record and other methods fail.
                                if(isPooling)
                                    return;

                                if(app.mTmpMpayBean != null && app.mTmpMpayBean.getMpayMethod().getmType() == 1)
                                    checkCreditCardRecord();
                                else
                                    showFailDialog(app.getString(R.string.no_resp));
                                break;
                        }
                    } catch (Exception e) {
                        // A parse failure, or a reply with too few fields, is handled like an
                        // undecided status outside polling.
                        CrashUtil.logException(e);
                        if(app.mTmpMpayBean != null && app.mTmpMpayBean.getMpayMethod().getmType() == 1)
                            checkCreditCardRecord();
                        else
                            showFailDialog(app.getString(R.string.no_resp));
                    }
                    // Every decided reply, and every undecided one outside polling, ends polling
                    // here.
                    isPooling = false;
                    payResultTimer.cancel();
                }
            });
            check178Result.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getaKey());
        }
    }

    public final void getSigning178PayState() {
        // Called on each signingPayStateTimer tick and skipped once the activity reports it is
        // destroyed. A query that is still running is cancelled, so at most one runs at a time.
        if(app.mTmpMpayBean != null && app.mTmpMpayBean.getaKey() != null && !isDestroy()) {
            if(signing178PayState != null && signing178PayState.getStatus() == AsyncTask.Status.RUNNING)
                signing178PayState.cancel(true);

            signing178PayState = new Signing178PayState(app, new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(Object o) {
                    // The first non-null reply stops the signing poll. A "code" of "1" is success
                    // and anything else fails; a reply that is not JSON is only printed, and
                    // polling has already stopped by then.
                    if(o != null) {
                        try {
                            isPooling = false;
                            signingPayStateTimer.cancel();

                            JSONObject json = new JSONObject(String.valueOf(o));
                            String svc = json.optString("code", "");
                            if("1".equals(svc)) {
                                // After a successful signing payment the stored point is sent
                                // through signingCusEditAddr, except in signing mode "5" or when
                                // no point is set.
                                if(app.mTmpMpayBean != null
                                        && app.mTmpMpayBean.getPoint() != null
                                        && app.mTmpMpayBean.getSigningBean() != null
                                        && app.mTmpMpayBean.getSigningBean().getMode() != null
                                        && !app.mTmpMpayBean.getSigningBean().getMode().equals("5")) {
                                    signingCusEditAddr();
                                }

                                // Label for the success text: modes "2", "3", "5" and "4" have
                                // their own titles, and any other mode gets a generic signing
                                // title. Without a signing bean, a "discount" code gets the
                                // discount title.
                                String signingMode = "";
                                if(app.mTmpMpayBean != null && app.mTmpMpayBean.getSigningBean() != null) {
                                    switch (app.mTmpMpayBean.getSigningBean().getMode()) {
                                        case "2":
                                            signingMode = app.getString(R.string.prepay_signing_title);
                                            break;
                                        case "3":
                                            signingMode = app.getString(R.string.esigning_creditpay_title);
                                            break;
                                        case "5":
                                            signingMode = app.getString(R.string.discount_main_title);
                                            break;
                                        case "4":
                                            signingMode = app.getString(R.string.mpay_select_paymethod_reimburse_title);
                                            break;
                                        default:
                                            signingMode = app.getString(R.string.menu_pay_setting_signing_bill);
                                            break;
                                    }
                                } else if (app.mTmpMpayBean != null && app.mTmpMpayBean.getMpayMethod() != null && app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount")) {
                                    signingMode = app.getString(R.string.discount_main_title);
                                }

                                // Fills @signing, @mvpn and @price; the price follows the same
                                // oldFare or amt rule as the summary.
                                String description = app.getString(R.string.mpay_confirm_signing_pay_state_success)
                                        .replace("@signing", signingMode)
                                        .replace("@mvpn", (app.mTmpMpayBean != null) ? app.mTmpMpayBean.getSid() : "")
                                        .replace("@price", ((app.mTmpMpayBean != null)
                                                ? ((app.mTmpMpayBean.getMpayMethod().getmType() == 3 && !app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse"))
                                                || app.mTmpMpayBean.getMpayMethod().getmType() == 6) ? app.mTmpMpayBean.getOldFare()
                                                : app.mTmpMpayBean.getAmt()
                                                : ""));
                                showSuccessDialog(description);
                            } else {
                                showFailDialog(app.getString(R.string.mpay_confirm_pay_state_fail));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            signing178PayState.executeOnExecutor(Executors.newSingleThreadExecutor(), signing178PayState.new Request(app.mTmpMpayBean.getaKey()));
        }
    }

    private void doGetThirdPayFare() {
        // Completes the order by asking the server with its current aKey. A null reply shows a
        // notice whose OK closes the screen.
        JDialog.showLoading(this, app.getString(R.string.waiting));
        GetWorkPayFare getWorkPayFare = new GetWorkPayFare(app, new OnTaskCompleted<HashMap<String, String>>() {
            @Override
            public void onTaskCompleted(HashMap<String, String> map) {
                JDialog.cancelLoading();
                if(map == null) {
                    JDialog.showDialog(PayMpayConfirmV2.this, getString(R.string.note), app.getString(R.string.no_resp), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                        }
                    });
                    return;
                }

                // The reply's work_id replaces the aKey and mid is copied. mvpn and amt are copied
                // only when amt is non-empty, and then the summary is redrawn.
                app.mTmpMpayBean.setaKey(map.get("work_id"));
                if(!map.get("amt").equals(""))
                    app.mTmpMpayBean.setSid(map.get("mvpn"));

                if(!map.get("amt").equals(""))
                    app.mTmpMpayBean.setAmt(map.get("amt"));

                app.mTmpMpayBean.setMid(map.get("mid"));

                setPayInfoView();
            }
        });
        getWorkPayFare.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getaKey());
    }

    public final void showThirdPayBindingInfoAlert(String description) {
        // Ends the attempt, unlocks the UI and removes the stored binding for description through
        // ThirdPay.removeThirdPayInfo. description is "ezpay", "icashpay" or the localized pay
        // name used by the pxpay2 route; any other value gives an empty message.
        isStartTrans = false;
        mask.setVisibility(View.GONE);
        btnGooglePay.setEnabled(true);
        btnPayFare.setEnabled(true);

        ThirdPay.removeThirdPayInfo(this, description);

        String msg = "";
        if(description.equals("ezpay")) {
            msg = app.getString(R.string.mpay_ez_pay_binding_expired);
        } else if(description.equals("icashpay")) {
            msg = app.getString(R.string.mpay_icash_pay_binding_expired);
        } else if(description.equals(app.getString(R.string.mpay_px_pay))) {
            msg = app.getString(R.string.mpay_px_pay_binding_msg);
        }

        // The edit button opens the binding screen for ezpay or icashpay, and PayNewPxPay for
        // anything else. It passes page "payconfirm" with the current mvpn and amount.
        JDialog.showDialog(this, app.getString(R.string.note), msg, app.getString(R.string.iknow), app.getString(R.string.to_edit), (dialog, which) ->
                dialog.dismiss(), true, (dialog, which) -> {
            dialog.dismiss();

            Intent intent;
            if(description.equals("ezpay")) {
                intent = new Intent(this, PayNewEZPay.class);
            } else if(description.equals("icashpay")) {
                intent = new Intent(this, PayNewICashPay.class);
            } else {
                intent = new Intent(this, PayNewPxPay.class);
            }
            Bundle bundle = new Bundle();
            bundle.putString("page", "payconfirm");
            bundle.putString("mvpn", app.mTmpMpayBean.getSid());
            bundle.putString("amt", app.mTmpMpayBean.getAmt());
            intent.putExtras(bundle);
            startActivity(intent);
        }, -1);
    }

    private void showEZPayBindingAlert() {
        if(app.getSchemeData() != null && app.getSchemeData().getString("mode") != null && app.getString(R.string.mpay_ez_pay).equals(app.getSchemeData().getString("mode"))) {
            // Shows the binding success notice once, when the scheme data's mode equals the
            // localized pay name. The mode is removed first, so the next init does not show it
            // again.
            app.getSchemeData().remove("mode");
            JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.mpay_ez_pay_binding_success), -1, new Object[] {
                    app.getString(R.string.iknow), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss()
            });
        }
    }

    public final void showCheckSigningTaskAlert(String msg) {
        JDialog.showDialog(this, app.getString(R.string.note), msg, -1, new Object[] {
                app.getString(R.string.iknow), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss()
        });
    }

    private void showErrorDialog(String msg){
        // Signing mode "1" only explains the problem and closes the screen on OK. Other cases
        // offer a top-up that opens ActivityPointAdd with mode "0" for mpoint, "5" for discount,
        // or "2" plus the signing bean for signing mode "2"; any other case only dismisses.
        if (app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing")
                && app.mTmpMpayBean.getSigningBean() != null
                && app.mTmpMpayBean.getSigningBean().getMode().equals("1")) {
            JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.note), msg, -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            });
        } else {
            JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.note), msg, -1, new Object[] {
                    app.getString(R.string.mpay_not_enough_point_add), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (app.mTmpMpayBean.getMpayMethod().getmCode().equals("mpoint")) {
                                Intent intent = new Intent(PayMpayConfirmV2.this, ActivityPointAdd.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("mode", "0");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else if (app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount")) {
                                dialog.dismiss();
                                Intent intent = new Intent(PayMpayConfirmV2.this, ActivityPointAdd.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("mode", "5");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else if (app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().getMode().equals("2")) {
                                dialog.dismiss();
                                Intent intent = new Intent(PayMpayConfirmV2.this, ActivityPointAdd.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("mode", "2");
                                bundle.putSerializable("signing", app.mTmpMpayBean.getSigningBean());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    },
                    app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }});
        }
    }

    public final void showDiscountTicketErrorDialog(String msg){
        // A notice that can only be dismissed; calculateBalance leaves the pay button disabled
        // after it.
        JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.note), msg, -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    public final void setNextEnable(boolean enable){
        // Only alpha and clickability change. A later setEnabled(true) elsewhere does not undo a
        // disabled state made here, because clickability stays false.
        if(enable){
            btnPayFare.setAlpha(1.0f);
            btnPayFare.setClickable(true);
        }else{
            btnPayFare.setAlpha(0.3f);
            btnPayFare.setClickable(false);
        }
    }

    public final void checkSigning() {
        // Runs once from init. For signing or reimburse bills with a signing bean, a fare multiple
        // above 1.05 opens PreFareAddFareFragment with that value; "1.2" opens it and "1.05" does
        // not. After that, the first unmet requirement of a signing bill shows a notice whose OK
        // closes the screen.
        boolean isNeedToCheckProject = false;

        if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") && app.mTmpMpayBean.getSigningBean() != null) {
            // A project id is required when the company id appears in
            // EditSigningFragment.requiredProjectList.
            isNeedToCheckProject = EditSigningFragment.requiredProjectList.contains(app.mTmpMpayBean.getSigningBean().getCompanyId());
        }

        if((app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") || app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse")) && app.mTmpMpayBean.getSigningBean() != null) {
            // Null and empty multiples are guarded, but Double.valueOf throws on a non-numeric
            // string.
            boolean isAddFare = (app.mTmpMpayBean.getPreFare() != null
                    && app.mTmpMpayBean.getPreFare().getFareMultiple() != null
                    && app.mTmpMpayBean.getPreFare().getFareMultiple().length() > 0
                    && Double.valueOf(app.mTmpMpayBean.getPreFare().getFareMultiple()) > 1.05);

            if(isAddFare) {
                Fragment fragment = new PreFareAddFareFragment();
                Bundle data = new Bundle();
                data.putString("addFarePercent", app.mTmpMpayBean.getPreFare().getFareMultiple());
                data.putBoolean("isSigning", true);
                data.putBoolean("isMpay", true);
                fragment.setArguments(data);
                startFragment(fragment, "preFareAddFareFragment", true);
            }
        }

        // The requirements are checked in order: project id, signing task for one company id,
        // memo, origin, then destination. Only the first unmet one is shown.
        if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") && app.mTmpMpayBean.getSigningBean() != null && isNeedToCheckProject && app.mTmpMpayBean.getSigningBean().getProjectId().length() == 0) {
            JDialog.cancelLoading();

            JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.note), app.getString(R.string.esigning_need_project_msg), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            });
        }
        else if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().getCompanyId().equals("16446274") && app.mTmpMpayBean.getSigningBean().getSigningTask() == null) {
            // Bills from that company id must carry a signing task, which checkSigningTaskLimit
            // later reads.
            JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.note), app.getString(R.string.esigning_need_memo_task_msg), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            });
        }
        else if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") && app.mTmpMpayBean.getSigningBean() != null && ((app.mTmpMpayBean.getSigningBean().isNewVersion() && app.mTmpMpayBean.getSigningBean().isMemoFlag()) || (!app.mTmpMpayBean.getSigningBean().isNewVersion() && app.mTmpMpayBean.getSigningBean().getCompanyId().equals("16446274"))) && app.mTmpMpayBean.getSigningBean().getMemo().length() == 0) {
            // A memo is required when a new-version bean has its memo flag set, or when an
            // old-version bean belongs to the same company id as above.
            JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.note), app.getString(R.string.esigning_need_memo_msg), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            });
        }
        else if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().isAddrMust() && app.mTmpMpayBean.getOrigin() == null) {
            // When addresses are required, a missing origin is reported before a missing
            // destination.
            JDialog.cancelLoading();

            JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.note), app.getString(R.string.esigning_bill_origin_call_car_hint), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            });
        }
        else if(app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().isAddrMust() && app.mTmpMpayBean.getDestination() == null) {
            JDialog.cancelLoading();

            JDialog.showDialog(PayMpayConfirmV2.this, app.getString(R.string.note), app.getString(R.string.esigning_bill_destination_call_car_hint), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    dialog.dismiss();
                }
            });
        }
    }

    public final void checkCreditCardRecord() {
        // Fallback for card payments whose result is unknown. A query that is still running is
        // cancelled first. Polling stops on the reply: record status 0 is success, shown with the
        // amount and last four digits, while any other status or a null reply fails.
        if(app.mTmpMpayBean != null && app.mTmpMpayBean.getMpayMethod().getmType() == 1) {

            if(creditCardRecord != null && creditCardRecord.getStatus() == AsyncTask.Status.RUNNING)
                creditCardRecord.cancel(true);

            creditCardRecord = new CreditCardRecord(new OnTaskCompleted<CreditCardRecord.Result>() {
                @Override
                public void onTaskCompleted(CreditCardRecord.Result result) {
                    JDialog.cancelLoading();

                    isPooling = false;
                    payResultTimer.cancel();
                    if(result != null) {
                        if(result.getRecordStatus() == 0) {
                            String description = getString(R.string.mpay_confirm_credit_card_amt)
                                    + getString(R.string.booking_price).replace("@cost", app.mTmpMpayBean.getAmt())
                                    + "\n" + getString(R.string.mpay_confirm_credit_card_last_four_number)
                                    + result.getLastFour() + "\n" + getString(R.string.mpay_confirm_credit_card_success);
                            showSuccessDialog(description);
                        } else {
                            String msg = (result.getMsg().length() > 0) ? result.getMsg() : app.getString(R.string.mpay_confirm_pay_state_fail);
                            showFailDialog(msg);
                        }
                    } else {
                        showFailDialog(app.getString(R.string.mpay_confirm_pay_state_fail));
                    }
                }
            });

            // The record is searched by today's date, formatted yyyy-MM-dd with Locale.TAIWAN,
            // together with the stored ecid and aKey.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
            creditCardRecord.executeOnExecutor(Executors.newSingleThreadExecutor(), creditCardRecord.new Request(sdf.format(new Date(System.currentTimeMillis())), app.mTmpMpayBean.getEcid(), app.mTmpMpayBean.getaKey()));
        }
    }

    private void addTransProcess(String aKey) {
        // Marks a trade as started: the aKey is stored under "transProcess", the order snapshot
        // under the aKey itself, and isStartTrans is set. delTransProcess removes both keys but
        // leaves isStartTrans for the result dialogs to clear.
        mPickTeam.edit().putString("transProcess", aKey).apply();
        saveInstance(aKey);
        isStartTrans = true;
    }

    private void delTransProcess(String aKey) {
        mPickTeam.edit().remove("transProcess").remove(aKey).apply();
    }

    private void saveInstance(String aKey) {
        JSONObject item = new JSONObject();
        try {
            // Writes {"mTmpMpayBean": bean.toString()} under aKey. init rebuilds a bean from the
            // same field when it receives this object as the "instance" extra. Failures are only
            // logged.
            item.put("mTmpMpayBean", app.mTmpMpayBean.toString());
            mPickTeam.edit().putString(aKey, item.toString()).apply();
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
    }

    public final void signingCusEditAddr() {
        SigningCusEditAddr signingCusEditAddr = new SigningCusEditAddr();
        // Sends the stored point with the aKey and signing number. No callback is passed, so
        // nothing here waits on the reply.
        signingCusEditAddr.executeOnExecutor(Executors.newSingleThreadExecutor(), signingCusEditAddr.new Request(app.mTmpMpayBean.getaKey(), app.mTmpMpayBean.getSigningBean().getSigningNo(), app.mTmpMpayBean.getPoint()));
    }
}
