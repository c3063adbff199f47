/*
 * Lets the rider choose how to pay for a taxi trip held in the shared app.mTmpMpayBean, shows the
 * fare and any balance the chosen method needs, checks the choice, and then moves the trip on to a
 * driver request and the PayMpayConfirmV2 screen. onCreate runs findView, setListener and init;
 * init and setPaymethod rebuild the method list from app.mMpayMethod and the MPayIndex preference,
 * and getSigning loads signing bills when the method needs one. Background tasks report through
 * the OnTaskCompleted fields, which update the selections and views and switch the next button on
 * or off. The next button validates, copies the selections into the bean, sends PromptDriverFCC07
 * and, when no price is shown, polls GetAmt under a CountDownTimer until an amount arrives.
 */
package com.obtetec.gettaxi.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.EditSigningFragment;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.BonusValidate;
import com.obtetec.gettaxi.asynctask.GetAmt;
import com.obtetec.gettaxi.asynctask.GetDiscountBalance;
import com.obtetec.gettaxi.asynctask.GetDiscountTicketByID;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.GetPaymentRedirection;
import com.obtetec.gettaxi.asynctask.GetPrePayBalanceP2;
import com.obtetec.gettaxi.asynctask.MpayQueryMvpn;
import com.obtetec.gettaxi.asynctask.PromptCancelFCC07_3;
import com.obtetec.gettaxi.asynctask.PromptDriverFCC07;
import com.obtetec.gettaxi.asynctask.SigningListGetV3;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.PrePayBalance;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.pay.select.PaySelectActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.PayMethodView;
import com.obtetec.util.JDialog;
import com.obtetec.util.PermissionTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The calls to toPaySelect, startFragment, hideKeyboard and isDestroy resolve to the
 * ModuleActivity hierarchy. Every toPaySelect call here passes the same current method, card,
 * bill, negotiation and tab; only the last flag varies, true from the signing row and the
 * signing-bill dialogs, false from the method row, the discount row and the card-linking dialog.
 */
public class PayMpaySelectPaymethod extends ModuleActivity {
    
    /**
     * REQUEST_DISCOUNT is also the code under which EditSigningFragment callbacks call
     * onActivityResult directly with an edited reimburse bill. The confirm screen is started with
     * the literal code 3, and its OK result makes this screen reload its signing bill.
     */
    public final int REQUEST_DISCOUNT = 4;
    public final int REQUEST_PREPAY = 5;
    public final int REQUEST_MPOINT = 6;
    
    /**
     * Application object, cast from the application context in init. It carries the shared trip
     * bean, the loaded method list, the selected discount ticket id and the member profile used
     * throughout.
     */
    public TaxiApp app;
    /**
     * settings is the BankSetting file: card id, card token, remembered signing company and
     * reimburse card. busSetting is the BusSetting file, whose MPayIndex holds the position of the
     * chosen method in mMPayMethodList.
     */
    public SharedPreferences settings, busSetting;
    
    /**
     * The price poll in flight, if any. Each doGetAmt replaces it, and it is cancelled whenever
     * the screen pauses, the trip is cancelled or the user leaves for the selector.
     */
    public GetAmt getAmt;
    
    /**
     * isPooling is true while the price countdown ticks and makes onResume restart polling.
     * isQuerySigningComplete lets setSigning auto-pick from signingList. isLockSigning and
     * isLockDiscount, set in setInfo, drop the signing, ebillqr and discount methods in
     * setPaymethod, so setInfo must run first.
     */
    public boolean isPooling, isAddPoint, isQuerySigningComplete, isLockSigning, isLockDiscount;
    
    /**
     * Static, so it survives across instances of this screen for the life of the process.
     * setSigning opens the signing picker by itself only the first time it finds no usable bill.
     */
    public static boolean checkedSigning = false;
    
    
    public MtaxiButton btnBack, btnHelp, btnCancel, btnRequirePrice;
    public RelativeLayout mask;
    public LinearLayout viewPrice, viewBonus, viewSigning, viewBalance, layoutSid, layoutDiscount, layoutDiscountPending;
    public TextView textSid, textBalance, textPrice, textSigning, textDiscountTitle, textDiscountBalance, textDiscountPendingBalance,
            textChangeCashMsg;
    public CheckBox cbBonus;
    
    public PayMethodView viewPaymethod;
    
    /**
     * Filled only by getSigningListHandler, with a non-empty list and for the signing or ebillqr
     * method. setSigning reads it only after isQuerySigningComplete is set, which happens at the
     * same moment.
     */
    public ArrayList<PaySigningBean> signingList;
    
    /**
     * selectedSigning is the company bill for the signing and ebillqr methods; selectedReimburse
     * is the reimbursement bill for the reimburse method. selectedNego is the negotiated-fare
     * message paired with the company bill and stays null when none was chosen.
     */
    public PaySigningBean selectedSigning, selectedReimburse;
    public PpeNegoMsgBean selectedNego = null;
    
    /**
     * selectedCreditCard pays for credit methods and for company bills in mode "3".
     * selectedReimburseCard is the card for reimburse and is restored from the
     * selected_reimburse_card_Id preference by setCreditCardList.
     */
    public PayCardBean selectedCreditCard, selectedReimburseCard;
    
    public MPayMethodItem selectedMpaymethod;
    
    /**
     * mPointBalance and the two PrePayBalanceP2 objects below start as fresh objects, so the
     * checks in the next button have something to compare against before any fetch returns. The
     * handlers replace them only with non-null results: mPointBalance serves mpoint,
     * discountBalanceP2 serves discount, prePayBalance serves company bills in mode "2".
     */
    public MPointBalance mPointBalance = new MPointBalance();
    
    public PrePayBalance discountBalance = new PrePayBalance();
    
    public PrePayBalanceP2 prePayBalance = new PrePayBalanceP2(), discountBalanceP2 = new PrePayBalanceP2();
    
    /**
     * Tells doGetAmt what a null price result means. At 1, while the countdown runs, it retries in
     * a second. At 0, once the countdown has finished, it shows the failure dialog. At -1, after
     * the cancel button, it resets to 0 with no dialog.
     */
    public CountDownTimer timer;
    public int timerStatus = 0;
    
    public boolean useBonus = false;
    
    /**
     * Rebuilt by setPaymethod on every call. MPayIndex points into this list after locked methods
     * are removed, so the same saved index can name a different method when the locks change.
     */
    public ArrayList<MPayMethodItem> mMPayMethodList = new ArrayList<>();
    
    /**
     * Built during construction on the main thread, so its delayed retries run there. onDestroy
     * and the cancel button clear every runnable it still holds.
     */
    public Handler handler = new Handler();
    
    /**
     * Tab of the selector to open, derived from the method code by setSelectedPayTabPosition.
     */
    public int selectedPayTabPosition;
    
    /**
     * Handles three codes. 1 brings a new method index and, optionally, a reimburse card, a ticket
     * id, a bill, a negotiation and a point list. REQUEST_DISCOUNT brings an edited reimburse
     * bill. 3 is the confirm screen returning OK. For an OK result, data is read with no null
     * check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // setPaymethod reads this index back below, so the write has to come first;
                    // commit writes it synchronously.
                    busSetting.edit().putInt("MPayIndex", data.getIntExtra("paymethod", 0)).commit();
                    // selectedMpaymethod still holds the method from before this result, because
                    // setPaymethod only runs below. The reimburse card is therefore taken only
                    // when reimburse was already the method.
                    if (selectedMpaymethod != null && selectedMpaymethod.getmCode().equals("reimburse") && data.hasExtra("selectReimbursedCard")) {
                        selectedReimburseCard = (PayCardBean) data.getSerializableExtra("selectReimbursedCard");
                    }
                    if (data.hasExtra("selectedTicketId")) {
                        String ticketId = data.getStringExtra("selectedTicketId");
                        app.setSelectedTicketId(ticketId);
                    }
                    if (data.hasExtra("signing")) {
                        // A returned bill replaces both bills, so a held reimburse bill is dropped
                        // even when the new bill is a company bill. selectedNego keeps its old
                        // value when the result has no nego extra.
                        selectedSigning = null;
                        selectedReimburse = null;
                        selectedSigning = (PaySigningBean) data.getSerializableExtra("signing");
                        if (data.hasExtra("nego"))
                            selectedNego = (PpeNegoMsgBean) data.getSerializableExtra("nego");
                        // The route points go into the trip bean only for bills that require
                        // addresses, and only when the extra is present and non-null.
                        if (selectedSigning.isAddrMust() && data.hasExtra("point") && data.getSerializableExtra("point") != null) {
                            app.mTmpMpayBean.setPoint((ArrayList) data.getSerializableExtra("point"));
                        }
                    }
                    // The list is rebuilt from the new index first. Then the bill is loaded or
                    // shown for whatever method that index now names.
                    setPaymethod();
                    getSigning();
                }
                break;
            case REQUEST_DISCOUNT:
                // Only the reimburse method reacts. With no bill chosen yet, the mode "4" list is
                // fetched again whatever the result code. With one chosen, an OK result that
                // carries a bill replaces it and redraws the row; a result without one leaves it
                // as it was.
                if (selectedMpaymethod.getmCode().equals("reimburse")) {
                    if (selectedReimburse == null) {
                        getSigningListV3("4");
                    } else if (resultCode == RESULT_OK) {
                        PaySigningBean reimburse = (PaySigningBean) data.getSerializableExtra("signing");
                        if (reimburse != null) {
                            selectedReimburse = reimburse;
                            setSigning();
                        }
                    }
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    // After an OK from the confirm screen the local bill is dropped. getSigning
                    // then fetches the list again, or for reimburse the mode "4" list, and
                    // setSigning prefers whatever bill the trip bean now holds.
                    selectedSigning = null;
                    getSigning();
                }
                break;
        }
    }
    
    /**
     * 101 is the code the next button passes to PermissionTool.requestCameraPermission. Each
     * granted entry replaces the trip bean with an empty TmpMpayBean and opens the scanner, so
     * choices made on this screen do not reach the scan. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 101:
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        app.mTmpMpayBean = new TmpMpayBean();
                        Intent iMpay = new Intent(this, PayMpayScanQrcode.class);
                        startActivity(iMpay);
                    }
                }
                break;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops queued retries and the countdown so neither calls back into a destroyed screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (timer != null) {
            timer.cancel();
        }
    }
    
    /**
     * findView has to run before setListener and init, since both use the views it looks up. init
     * may close the screen at once when there is no trip.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_mpay_select_paymethod);
        
        findView();
        setListener();
        init();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Another screen may have cleared the shared trip; with none left nothing here can work,
        // so the screen closes.
        if (app.mTmpMpayBean == null) {
            finish();
            return;
        }
        // A hidden price row means the price comes from the driver, so a stale amount is cleared
        // before polling resumes.
        if (viewPrice.getVisibility() == View.GONE)
            app.mTmpMpayBean.setAmt("");
        
        // Restarts the poll that onPause cancelled while the countdown was still ticking.
        if (isPooling) {
            doGetAmt();
        }
        
        // Set when the top-up screen is opened from showErrorDialog and just cleared on return.
        if (isAddPoint) {
            isAddPoint = false;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only the running task is cancelled. isPooling stays set so onResume can start a new
        // poll.
        if (getAmt != null && getAmt.getStatus() == AsyncTask.Status.RUNNING) {
            getAmt.cancel(true);
        }
    }
    
    private void init() {
        hideKeyboard();
        
        // Every later step reads app, so the cast has to come first.
        app = (TaxiApp) getApplicationContext();
        settings = getSharedPreferences("BankSetting", MODE_PRIVATE);
        busSetting = getSharedPreferences("BusSetting", MODE_PRIVATE);
        // With no method list loaded yet, UiHelper.getMPayMethod is asked for one; the next
        // statement reads app.mMpayMethod directly.
        if (app.mMpayMethod == null)
            UiHelper.getMPayMethod(PayMpaySelectPaymethod.this);
        
        // A trip that already has a QR id while the loaded method list is empty is dropped, and
        // the screen closes just below.
        if (app.mMpayMethod.mMPayMethodItem != null && app.mMpayMethod.mMPayMethodItem.size() < 1 && app.mTmpMpayBean.getQrId().length() > 0)
            app.mTmpMpayBean = null;
        
        if (app.mTmpMpayBean == null) {
            finish();
            return;
        }
        
        // For a forced switch to cash the index is reset to 0. setPaymethod puts the cash item
        // first in this case, so index 0 re-selects cash.
        if (app.mTmpMpayBean.isShowChangeCashMsg()) {
            selectedMpaymethod = MPayMethodItem.MPayMethodItemCash();
            busSetting.edit().putInt("MPayIndex", 0).commit();
        }
    
        // The next button stays off until a method's data allows it; setPaymethod itself enables
        // it at once only for cash.
        isQuerySigningComplete = false;
        setNextEnable(false);
        // setInfo must run before setPaymethod because it sets the locks that filter the method
        // list.
        setInfo();
    
        setPaymethod();
        getSigning();
        
        Intent i = getIntent();
        // In ezpay mode, when none of amount, QR id and encode equals the empty string, the
        // selection step is skipped. The method picked by setPaymethod above goes into the bean
        // and the confirm screen opens under code 3.
        if(i != null && "ezpay".equals(i.getStringExtra("mode"))) {
            if(!"".equals(app.mTmpMpayBean.getAmt()) && !"".equals(app.mTmpMpayBean.getQrId()) && !"".equals(app.mTmpMpayBean.getEncode())) {
                app.mTmpMpayBean.setMpayMethod(selectedMpaymethod);
                isPooling = false;
                Intent iConfirmV2 = new Intent(PayMpaySelectPaymethod.this, PayMpayConfirmV2.class);
                startActivityForResult(iConfirmV2, 3);
            }
        }
        
        if (app.mTmpMpayBean.isShowChangeCashMsg()) {
            textChangeCashMsg.setVisibility(View.VISIBLE);
        }
        
    }
    
    private void findView(){
        mask = (RelativeLayout) findViewById(R.id.mask);
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        btnHelp = (MtaxiButton) findViewById(R.id.btn_help);
        btnRequirePrice = (MtaxiButton) findViewById(R.id.btn_require_price);
        btnCancel = (MtaxiButton) findViewById(R.id.btn_cancel);
        
        viewPrice = (LinearLayout) findViewById(R.id.view_price);
        viewBonus = (LinearLayout) findViewById(R.id.view_bonus);
        viewSigning = (LinearLayout) findViewById(R.id.view_signing);
        viewBalance = (LinearLayout) findViewById(R.id.view_balance);
        
        textBalance = (TextView) findViewById(R.id.text_balance);
        
        viewPaymethod = (PayMethodView) findViewById(R.id.view_paymethod);
        // A null card also clears selectedMpaymethod in setCreditCard. The next button follows
        // whether a card is now chosen.
        viewPaymethod.setCreditCardAction(new PayMethodView.CreditCardAction() {
            @Override
            public void setCreditCard(PayCardBean card) {
                PayMpaySelectPaymethod.this.setCreditCard(card);
                if (selectedCreditCard != null) {
                    setNextEnable(true);
                } else {
                    setNextEnable(false);
                }
            }
        });
        
        // The button stays off when no bill is chosen and for bills in mode "5" or "4"; any other
        // mode enables it.
        viewPaymethod.seteSigningAction(new PayMethodView.ESigningAction() {
            @Override
            public void setESigningBill() {
                setSigning();
                if (selectedSigning != null && !selectedSigning.getMode().equals("5") && !selectedSigning.getMode().equals("4"))
                    setNextEnable(true);
                else
                    setNextEnable(false);
            }
        });
        
        textSid = (TextView) findViewById(R.id.text_sid);
        textPrice = (TextView) findViewById(R.id.text_price);
        textSigning = (TextView) findViewById(R.id.text_signing);
        
        cbBonus = (CheckBox) findViewById(R.id.checkbox_use_bonus);
        
        layoutDiscount = (LinearLayout) findViewById(R.id.layout_discount);
        textDiscountTitle = (TextView) findViewById(R.id.text_discount_title);
        textDiscountBalance = (TextView) findViewById(R.id.text_discount_balance);
        layoutDiscountPending = (LinearLayout) findViewById(R.id.layout_discount_pending);
        textDiscountPendingBalance = (TextView) findViewById(R.id.text_discount_pending_balance);
    
        textChangeCashMsg = (TextView) findViewById(R.id.text_change_cash_msg);
        layoutSid = (LinearLayout) findViewById(R.id.layout_sid);
    }
    
    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The bean's backFromSelectPaymethod runs before the screen closes.
                app.mTmpMpayBean.backFromSelectPaymethod();
    
                finish();
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The cancel request goes out with the QR id and encode, then every local wait for
                // the price is stopped. timerStatus -1 makes a null price result that still
                // arrives reset quietly instead of showing the failure dialog.
                PromptCancelFCC07_3 cancelTask = new PromptCancelFCC07_3(app);
                cancelTask.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getQrId(),
                        app.mTmpMpayBean.getEncode());
                
                if (timer != null)
                    timer.cancel();
                isPooling = false;
                if (getAmt != null && getAmt.getStatus() == AsyncTask.Status.RUNNING) {
                    getAmt.cancel(true);
                }
                
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                timerStatus = -1;
                mask.setVisibility(View.GONE);
            }
        });
        
        btnHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the driver-refused screen and closes this one, so back does not return
                // here.
                Intent intent = new Intent(PayMpaySelectPaymethod.this, PayMpayDriverRefused.class);
                startActivity(intent);
                finish();
            }
        });
        
        viewPaymethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Polling stops before the selector opens, so no price result reaches this screen
                // while it is in the background.
                isPooling = false;
                if (getAmt != null && getAmt.getStatus() == AsyncTask.Status.RUNNING) {
                    getAmt.cancel(true);
                }
                toPaySelect(PayMpaySelectPaymethod.this, mMPayMethodList, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, false);
            }
        });
        
        cbBonus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    // Checking the box validates the bonus with the first six digits of the
                    // selected card number. An invalid or missing answer unchecks the box, which
                    // calls this listener again with false and clears useBonus. The loading dialog
                    // opens after the task starts and closes in its callback. The next button
                    // reads the checkbox itself rather than useBonus.
                    new BonusValidate(app, new OnTaskCompleted<BonusValidate.Response>() {
                        @Override
                        public void onTaskCompleted(BonusValidate.Response result) {
                            if (result == null || !result.isValid()) {
                                useBonus = false;
                                cbBonus.setChecked(false);
                                JDialog.showMessage(PayMpaySelectPaymethod.this, app.getString(R.string.note),
                                        app.getString(R.string.call_car_no_bonus));
                            } else {
                                useBonus = true;
                            }
                            JDialog.cancelLoading();
    
                        }
                    }).executeOnExecutor(Executors.newSingleThreadExecutor(), selectedCreditCard.getCardNum().substring(0, 6));
                    JDialog.showLoading(PayMpaySelectPaymethod.this, app.getString(R.string.waiting));
                } else {
                    useBonus = false;
                }
            }
        });
        
        viewSigning.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // For signing, the selector opens on the company tab. For reimburse, a mode "4"
                // bill with a number opens EditSigningFragment, whose callback re-enters
                // onActivityResult as REQUEST_DISCOUNT. With no such bill, the reimbursement URL
                // in the member profile opens in a web view when one is known.
                if (selectedMpaymethod.getmCode().equals("signing")) {
                    toPaySelect(PayMpaySelectPaymethod.this, mMPayMethodList, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, true);
                } else if (selectedMpaymethod.getmCode().equals("reimburse")) {
                    if (selectedReimburse != null && selectedReimburse.getMode().equals("4")
                            && selectedReimburse.getSigningNo().length() > 0) {
                        EditSigningFragment f = new EditSigningFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("signing", selectedReimburse);
                        args.putSerializable("nego", selectedNego);
                        args.putInt("carpool_mode", 0);
                        args.putBoolean("isShowTitleBar", true);
                        f.setArguments(args);
                        startFragment(f, "editSigningFragment", true);
                        f.setCallback(new EditSigningFragment.Callback() {
                            @Override
                            public void callback(Bundle backData) {
                                Intent itemdata = new Intent();
                                itemdata.putExtras(backData);
                                onActivityResult(REQUEST_DISCOUNT, RESULT_OK, itemdata);
                            }
                        });
                    } else if (app.getMemberProfile().getReimburseUrl() != null
                            && app.getMemberProfile().getReimburseUrl().length() > 0) {
                        MWebView.open(PayMpaySelectPaymethod.this, "", app.getMemberProfile().getReimburseUrl());
                    }
                }
            }
        });
        
        btnRequirePrice.setOnClickListener(new View.OnClickListener() {

            // Runs a chain of checks in a fixed order, and the first failing one shows its dialog
            // and ends the click. Past all of them, it sets the wait mask, writes the selections
            // into the trip bean and picks the pay type. It then opens the QR or code-entry
            // screen, or asks the driver through PromptDriverFCC07.
            @Override
            public void onClick(View v) {
                // Any exception thrown during the checks, such as Integer.valueOf on a non-numeric
                // fare, ends the click with no message.
                try {
                    // 處理現金無需檢驗
                    if (selectedMpaymethod.getmType() == 0) {
                        finish();
                        return;
                    }
                    // The balance checks run only once an amount is known; with no amount they are
                    // skipped.
                    if (app.mTmpMpayBean.getAmt() != null && app.mTmpMpayBean.getAmt().length() > 0) {
                        // Discount compares its balance with the old fare. A balance of 100 and an
                        // old fare of "150" give 100 < 150, so the click stops. The dialog depends
                        // on the method the bean held before this click, since setMpayMethod runs
                        // further down: a discount method with a selected ticket gets the ticket
                        // message, and anything else gets the top-up dialog.
                        if (selectedMpaymethod.getmCode().equals("discount") && discountBalanceP2 != null
                                && app.mTmpMpayBean.getOldFare() != null && app.mTmpMpayBean.getOldFare().length() > 0
                                && discountBalanceP2.getBalance() < Integer.valueOf(app.mTmpMpayBean.getOldFare())) {
                            if (!app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount")
                                    || app.getSelectedTicketId().length() <= 0) {
                                showErrorDialog(
                                        app.getString(R.string.mpoint_call_car_not_enough_178pay)
                                                .replace("@balance", String.valueOf(discountBalanceP2.getBalance()))
                                                .replace("@fare", app.mTmpMpayBean.getOldFare()));
                            } else {
                                showDiscountTicketErrorDialog(
                                        app.getString(R.string.discount_call_car_not_enough_178pay)
                                                .replace("@balance", String.valueOf(discountBalanceP2.getBalance()))
                                                .replace("@fare", app.mTmpMpayBean.getOldFare()));
                            }
                            return;
                        } else if (selectedMpaymethod.getmCode().equals("mpoint")
                                && mPointBalance != null
                                && mPointBalance.getBalance() < Integer.valueOf(app.mTmpMpayBean.getAmt())) {
                            // M-points compare against the current amount rather than the old
                            // fare. A balance of 80 with an amount of "120" stops here with the
                            // top-up dialog.
                            showErrorDialog(app.getString(R.string.mpoint_call_car_not_enough_178pay)
                                            .replace("@balance", String.valueOf(mPointBalance.getBalance()))
                                            .replace("@fare", app.mTmpMpayBean.getAmt()));
                            return;
                        } else if (selectedMpaymethod.getmCode().equals("signing")
                                && selectedSigning != null
                                && selectedSigning.getMode().equals("2")
                                && app.mTmpMpayBean.getOldFare() != null && app.mTmpMpayBean.getOldFare().length() > 0
                                && prePayBalance.getBalance() < Integer.valueOf(app.mTmpMpayBean.getOldFare())) {
                            // A prepaid company bill in mode "2" compares the balance fetched by
                            // getPrePayBalance with the old fare.
                            showErrorDialog(app.getString(R.string.mpoint_call_car_not_enough_178pay)
                                            .replace("@balance", String.valueOf(prePayBalance.getBalance()))
                                            .replace("@fare", app.mTmpMpayBean.getOldFare()));
                            return;
                        }
                    }
                    // 處理px pay未綁定
                    if (selectedMpaymethod.getmType() == 1 && null != getSelectedCreditCard()
                            && getSelectedCreditCard().getCardNum().equals(app.getString(R.string.mpay_px_pay))
                            && settings.getString("PxPayToken", "").length() == 0) {
                        // A type 1 method using the card whose number equals the mpay_px_pay
                        // string needs a non-empty PxPayToken in BankSetting. Without it, the
                        // dialog offers to change the method or to open PayNewPxPay.
                        JDialog.showDialog(PayMpaySelectPaymethod.this, app.getString(R.string.note),
                                app.getString(R.string.mpay_px_pay_binding_msg), -1, new Object[] {
                                        app.getString(R.string.mpoint_change_paymethod), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                                toPaySelect(PayMpaySelectPaymethod.this, mMPayMethodList, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, false);
                                    }
                                }, app.getString(R.string.mpay_px_pay_binding), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(PayMpaySelectPaymethod.this, PayNewPxPay.class);
                                        startActivity(intent);
                                    }
                                }
                        });
                        return;
                    } else if (selectedMpaymethod.getmCode().equals("reimburse")
                            && selectedReimburse == null ) {
                        // Reimburse needs a bill. The alert's first button opens the reimbursement
                        // URL when one is known.
                        showReimburseErrorAlert(app.getString(R.string.reimburse_signing_bill_none_info));
                        return;
                    } else if (selectedMpaymethod.getmCode().equals("reimburse")
                            && selectedReimburse != null
                            && (selectedReimburseCard == null || selectedReimburseCard != null && selectedReimburseCard.getCardType().equals("ThirdPay"))) {
                        // With a bill, reimburse still needs a card, and a card of type ThirdPay
                        // does not count.
                        showReimburseErrorAlert(app.getString(R.string.reimburse_call_car_credit_card_not_selected_msg));
                        return;
                    } else if (selectedMpaymethod.getmCode().equals("signing")
                            && selectedSigning != null
                            && EditSigningFragment.requiredProjectList.contains(selectedSigning.getCompanyId())
                            && selectedSigning.getProjectId().length() == 0) {
                        // Companies listed in EditSigningFragment.requiredProjectList need a
                        // project on the bill. The dialog button reopens the selector on the
                        // company tab so one can be set.
                        JDialog.cancelLoading();
                        JDialog.showDialog(PayMpaySelectPaymethod.this,
                                app.getString(R.string.note),
                                app.getString(R.string.esigning_need_project_msg), -1,
                                app.getString(R.string.understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toPaySelect(PayMpaySelectPaymethod.this, mMPayMethodList, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, true);
                                        dialog.dismiss();
                                    }
                                });
                        return;
                    } else if (selectedMpaymethod.getmCode().equals("signing")
                            && selectedSigning != null
                            && selectedSigning.getCompanyId().equals("16446274")
                            && selectedSigning.getSigningTask() == null) {
                        // For this one company id, a bill without a chosen task stops the click;
                        // the dialog only closes.
                        JDialog.showDialog(PayMpaySelectPaymethod.this,
                                app.getString(R.string.note),
                                app.getString(R.string.esigning_need_memo_task_msg), -1,
                                app.getString(R.string.understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        return;
                    } else if (selectedMpaymethod.getmCode().equals("signing")
                            && selectedSigning != null
                            && (selectedSigning.isNewVersion() && selectedSigning.isMemoFlag() || !selectedSigning.isNewVersion() && selectedSigning.getCompanyId().equals("16446274"))
                            && selectedSigning.getMemo().length() == 0) {
                        // A memo is needed when a new-version bill has its memo flag set, or when
                        // an old-version bill belongs to that same company id. An empty memo
                        // reopens the selector on the company tab.
                        JDialog.showDialog(PayMpaySelectPaymethod.this,
                                app.getString(R.string.note),
                                app.getString(R.string.esigning_need_memo_msg), -1,
                                app.getString(R.string.understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toPaySelect(PayMpaySelectPaymethod.this, mMPayMethodList, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, true);
                                        dialog.dismiss();
                                    }
                                });
                        return;
                    } else if (selectedMpaymethod.getmCode().equals("signing")
                            && selectedSigning != null
                            && selectedSigning.isAddrMust()
                            && app.mTmpMpayBean.getOrigin() == null) {
                        // Bills that require addresses need both an origin, checked here, and a
                        // destination, checked next. Each missing one gets its own hint and
                        // reopens the selector.
                        JDialog.cancelLoading();
                        JDialog.showDialog(PayMpaySelectPaymethod.this,
                                app.getString(R.string.note),
                                app.getString(R.string.esigning_bill_origin_call_car_hint), -1,
                                app.getString(R.string.understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toPaySelect(PayMpaySelectPaymethod.this, mMPayMethodList, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, true);
                                        dialog.dismiss();
                                    }
                                });
                        return;
                    } else if (selectedMpaymethod.getmCode().equals("signing")
                            && selectedSigning != null
                            && selectedSigning.isAddrMust()
                            && app.mTmpMpayBean.getDestination() == null) {
                        JDialog.cancelLoading();
                        JDialog.showDialog(PayMpaySelectPaymethod.this,
                                app.getString(R.string.note),
                                app.getString(R.string.esigning_bill_destination_call_car_hint), -1,
                                app.getString(R.string.understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        toPaySelect(PayMpaySelectPaymethod.this, mMPayMethodList, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, true);
                                        dialog.dismiss();
                                    }
                                });
                        return;
                    } else if (selectedMpaymethod.getmCode().equals("signing")
                            && selectedReimburse != null
                            && selectedReimburse.isMemoFlag()
                            && selectedReimburse.getMemo().length() == 0) {
                        // Under the signing method, a held reimburse bill whose memo flag is set
                        // but whose memo is empty stops the click. The button opens
                        // EditSigningFragment on that bill, and the edited bill returns through
                        // onActivityResult as REQUEST_DISCOUNT.
                        JDialog.showDialog(PayMpaySelectPaymethod.this,
                                app.getString(R.string.note),
                                app.getString(R.string.esigning_need_memo_msg), -1,
                                app.getString(R.string.understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EditSigningFragment f = new EditSigningFragment();
                                        Bundle args = new Bundle();
                                        args.putSerializable("signing", selectedReimburse);
                                        args.putSerializable("nego", selectedNego);
                                        args.putInt("carpool_mode", 0);
                                        args.putBoolean("isShowTitleBar", true);
                                        f.setArguments(args);
                                        startFragment(f, "editSigningFragment", true);
                                        f.setCallback(new EditSigningFragment.Callback() {
                                            @Override
                                            public void callback(Bundle backData) {
                                                Intent itemdata = new Intent();
                                                itemdata.putExtras(backData);
                                                onActivityResult(REQUEST_DISCOUNT, RESULT_OK, itemdata);
                                            }
                                        });
                                        dialog.dismiss();
                                    }
                                });
                        return;
                    }
                } catch (Exception e) {
                    String error = e.getMessage();
                    return;
                }

                // The mask goes up only while a price still has to come from the driver. The fare
                // follows the same rule as setPaymethod: the old fare for type 3 other than
                // reimburse and for type 6, the amount otherwise. The mask stays hidden when that
                // fare is non-empty and non-null, or when there is no QR id yet. For example, type
                // 1 with amount "" and a QR id present gives VISIBLE.
                mask.setVisibility(!"".equals(selectedMpaymethod.getmType() == 3 && !selectedMpaymethod.getmCode().equals("reimburse")
                                || selectedMpaymethod.getmType() == 6 ? app.mTmpMpayBean.getOldFare() : app.mTmpMpayBean.getAmt())
                            && (selectedMpaymethod.getmType() == 3 && !selectedMpaymethod.getmCode().equals("reimburse")
                                || selectedMpaymethod.getmType() == 6 ? app.mTmpMpayBean.getOldFare() != null : app.mTmpMpayBean.getAmt() != null)
                            || app.mTmpMpayBean.getQrId().length() == 0 ?
                        View.GONE : View.VISIBLE);

                // Copies the choices into the bean by method type. Types other than 1, 3 and 6
                // keep whatever the bean already holds.
                switch (selectedMpaymethod.getmType()){
                    case 1:
                        app.mTmpMpayBean.setCardBean(selectedCreditCard);
                        app.mTmpMpayBean.setUseBonus(cbBonus.isChecked());
                        app.mTmpMpayBean.setSigningBean(null);
                        app.mTmpMpayBean.setNegoBean(null);
                        break;
                    case 3:
                    case 6:
                        if (selectedMpaymethod.getmCode().equals("signing")
                                || selectedMpaymethod.getmCode().equals("ebillqr")){
                            // With no bill yet, the list is fetched again and the click ends; the
                            // user presses again once a bill shows.
                            if (selectedSigning == null) {
                                getSigning();
                                return;
                            }
                            // A bill outside its allowed ride time shows its own message. A mode
                            // "3" bill is paid by card, so a card must be chosen.
                            if (!selectedSigning.isRideTime()) {
                                JDialog.showDialog(PayMpaySelectPaymethod.this, null, selectedSigning.getRideTimeMsg(), -1);
                                return;
                            }else if ("3".equals(selectedSigning.getMode()) && selectedCreditCard ==null){
                                mask.setVisibility(View.GONE);
                                showCreditSigningNoCreditCardDialog();
                                return;
                            }

                            // Only mode "3" carries the card into the bean; every other mode
                            // clears it.
                            switch (selectedSigning.getMode()){
                                case "3":
                                    app.mTmpMpayBean.setCardBean(selectedCreditCard);
                                    break;
                                default:
                                    app.mTmpMpayBean.setCardBean(null);
                                    break;
                            }

                            // Bills never use the card bonus, whatever the checkbox says.
                            app.mTmpMpayBean.setUseBonus(false);
                            app.mTmpMpayBean.setSigningBean(selectedSigning);
                            app.mTmpMpayBean.setNegoBean(selectedNego);
                        } else if (selectedMpaymethod.getmCode().equals("reimburse")){
                            // Reimburse sends its own card and bill and no negotiation.
                            app.mTmpMpayBean.setCardBean(selectedReimburseCard);
                            app.mTmpMpayBean.setSigningBean(selectedReimburse);
                            app.mTmpMpayBean.setNegoBean(null);
                        }

                        break;
                }

                // From here on the bean's method is the current one, so the checks below read it
                // from the bean.
                app.mTmpMpayBean.setMpayMethod(selectedMpaymethod);
                // Type 3 or 6 gives "dpoint" for discount, "reimburse" for a mode "4" reimburse
                // bill with a number, and "8" otherwise. A type 1 card of type "ANDROIDPAY" gives
                // "androidpay", and a ThirdPay card sends its own card number. An mpoint method
                // with a positive balance gives "point" and drops card, bill and negotiation.
                // Anything else stays "credit".
                String payType = "credit";
                if (app.mTmpMpayBean.getMpayMethod().getmType() == 3 || app.mTmpMpayBean.getMpayMethod().getmType() == 6) {
                    if (selectedMpaymethod.getmCode().equals("discount")) {
                        payType = "dpoint";
                    } else if (selectedMpaymethod.getmCode().equals("reimburse")
                            && selectedReimburse != null
                            && selectedReimburse.getMode().equals("4")
                            && selectedReimburse.getSigningNo().length() > 0) {
                        payType = "reimburse";
                    } else {
                        payType = "8";
                    }
                } else if (app.mTmpMpayBean.getMpayMethod().getmType() == 1 && "ANDROIDPAY".equals(app.mTmpMpayBean.getCardBean().getCardType())){
                    payType = "androidpay";
                } else if (app.mTmpMpayBean.getMpayMethod().getmType() == 1 && "ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType())){
                    payType = app.mTmpMpayBean.getCardBean().getCardNum();
                } else if(selectedMpaymethod.getmCode().equals("mpoint")
                        && mPointBalance != null && mPointBalance.getBalance() > 0) {
                    app.mTmpMpayBean.setCardBean(null);
                    app.mTmpMpayBean.setSigningBean(null);
                    app.mTmpMpayBean.setNegoBean(null);
                    payType = "point";
                }
                // A new-version bill with tasks but none chosen gets its first task, so the task
                // id sent below is not empty.
                if ((app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") ||
                        app.mTmpMpayBean.getMpayMethod().getmCode().equals("ebillqr") ||
                        app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse")) &&
                        app.mTmpMpayBean.getSigningBean().isNewVersion() &&
                        app.mTmpMpayBean.getSigningBean().getSigningTask() == null && app.mTmpMpayBean.getSigningBean().getTask() != null && app.mTmpMpayBean.getSigningBean().getTask().size() > 0) {
                    app.mTmpMpayBean.getSigningBean().setSigningTask(app.mTmpMpayBean.getSigningBean().getTask(0));
                }

                // With no QR id there is no trip to ask the driver about yet. The QR method opens
                // the scanner, or asks for camera permission under code 101; any other method
                // opens the code-entry screen PayMpayMvpnV2.
                if (app.mTmpMpayBean.getQrId().length() == 0) {
                    if (app.mTmpMpayBean.getMethod() == TmpMpayBean.MPAY_METHOD_QR) {
                        if (checkCameraPermission()) {
                            Intent iMpay = new Intent(PayMpaySelectPaymethod.this, PayMpayScanQrcode.class);
                            startActivity(iMpay);
                        } else
                            PermissionTool.requestCameraPermission(PayMpaySelectPaymethod.this, 101);
                    } else {
                        Intent iMvpn = new Intent(PayMpaySelectPaymethod.this, PayMpayMvpnV2.class);
                        startActivity(iMvpn);
                    }
                } else {
                    // A null result means no response and lifts the mask. A single element is a
                    // text shown as it is, which also ends the wait. Two or more carry the keys
                    // stored below.
                    PromptDriverFCC07 fetch = new PromptDriverFCC07(app, new OnTaskCompleted<String[]>() {
                        @Override
                        public void onTaskCompleted(String[] result) {
                            if (result == null) {
                                mask.setVisibility(View.GONE);
                                JDialog.showDialog(PayMpaySelectPaymethod.this, app.getString(R.string.note),
                                        app.getString(R.string.no_resp), app.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }, false, null, -1);
                            } else {// result[0] is aKey
                                // result[1] is MID
                                if (result.length == 1) {
                                    mask.setVisibility(View.GONE);
                                    JDialog.showDialog(PayMpaySelectPaymethod.this, app.getString(R.string.note),
                                            result[0], app.getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, false, null, -1);
                                } else {
                                    app.mTmpMpayBean.setaKey(result[0]);
                                    if (result.length > 1)
                                        app.mTmpMpayBean.setMid(result[1]);
                                    // A hidden price row means the price is still unknown. A
                                    // countdown of qrpay_timeout milliseconds with 2000 ms ticks
                                    // bounds the polling, and doGetAmt starts at once. A shown
                                    // price goes straight to the confirm screen under code 3.
                                    if (viewPrice.getVisibility() == View.GONE) {
                                        timerStatus = 1;
                                        // Each tick marks the poll as live. onFinish sets
                                        // timerStatus to 0, so the next null price result shows
                                        // the failure dialog instead of retrying. With a 60000 ms
                                        // timeout, for example, polling retries every second, plus
                                        // request time, for about a minute.
                                        timer = new CountDownTimer(app.getPaySettings().getQrpay_timeout(), 2000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                timerStatus = 1;
                                                isPooling = true;
                                            }

                                            @Override
                                            public void onFinish() {
                                                timerStatus = 0;
                                                isPooling = false;
                                            }
                                        }.start();
                                        doGetAmt();
                                    } else {
                                        isPooling = false;
                                        Intent iConfirmV2 = new Intent(PayMpaySelectPaymethod.this, PayMpayConfirmV2.class);
                                        startActivityForResult(iConfirmV2, 3);
                                        mask.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    });
                    // The request is positional. The price flag is "" when the price row is hidden
                    // and "no" when shown; bonus is "1" or "0"; negotiated is "Y" or "N", with its
                    // memo and price. Signing mode, task id and company id are sent only for types
                    // 3 and 6 with a bill, and the ticket id only for discount with a ticket. An
                    // empty pay mode falls back to a fixed label. A non-zero booking order id
                    // replaces dphwid in both places.
                    fetch.executeOnExecutor(Executors.newSingleThreadExecutor(), fetch.new Request(app.mTmpMpayBean.getQrId(),
                            app.mTmpMpayBean.getEncode(),
                            String.valueOf(app.mTmpMpayBean.getMpayMethod().getmNoDiscount()),
                            payType,
                            app.mTmpMpayBean.getNegoBean()!=null ? app.mTmpMpayBean.getNegoBean().getDrv_memo() : "",
                            app.mTmpMpayBean.getNegoBean() !=null ? app.mTmpMpayBean.getNegoBean().getPrice() : "",
                            app.mTmpMpayBean.isUseBonus() ? "1" : "0",
                            app.mTmpMpayBean.getNegoBean()!=null ? "Y" : "N",
                            app.mTmpMpayBean.getaKey(),
                            viewPrice.getVisibility() == View.GONE ? "" : "no",
                            app.mTmpMpayBean.getSigningBean() != null ? app.mTmpMpayBean.getSigningBean().getSigningNo() : "",
                            "",
                            null != app.mTmpMpayBean.getDynamicParamMap() ? app.mTmpMpayBean.getDynamicParamMap() : null,
                            (app.mTmpMpayBean.getMpayMethod().getmType() == 3 ||
                                    app.mTmpMpayBean.getMpayMethod().getmType() == 6) && app.mTmpMpayBean.getSigningBean() != null? app.mTmpMpayBean.getSigningBean().getMode() : "",
                            (app.mTmpMpayBean.getPayMode().equals("") ? "車資" : app.mTmpMpayBean.getPayMode()),
                            null != app.mTmpMpayBean.getBookingType() ? app.mTmpMpayBean.getBookingType() : "",
                            app.mTmpMpayBean.getBookingOrderId() != 0 ? String.valueOf(app.mTmpMpayBean.getBookingOrderId()) : app.mTmpMpayBean.getDphwid(),
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            ((app.mTmpMpayBean.getMpayMethod().getmType() == 3 ||
                                    app.mTmpMpayBean.getMpayMethod().getmType() == 6)
                                    && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().getSigningTask() != null)? String.valueOf(app.mTmpMpayBean.getSigningBean().getSigningTask().getTaskId()) : "",
                            ((app.mTmpMpayBean.getMpayMethod().getmType() == 3 ||
                                    app.mTmpMpayBean.getMpayMethod().getmType() == 6)
                                    && app.mTmpMpayBean.getSigningBean() != null)? app.mTmpMpayBean.getSigningBean().getCompanyId() : "",
                            app.mTmpMpayBean.getMpayMethod().getmCode().equals("discount")
                                    && app.getSelectedTicketId().length() > 0 ? app.getSelectedTicketId() : "",
                            app.mTmpMpayBean.getBookingOrderId() != 0 ? String.valueOf(app.mTmpMpayBean.getBookingOrderId()) : app.mTmpMpayBean.getDphwid()));
                }
                
            }
        });

        layoutDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the method row: stop polling, then open the selector.
                isPooling = false;
                if (getAmt != null && getAmt.getStatus() == AsyncTask.Status.RUNNING) {
                    getAmt.cancel(true);
                }
                toPaySelect(PayMpaySelectPaymethod.this, mMPayMethodList, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, false);

            }
        });
        
    }

    
    public final void setInfo() {
        // Uses the known sid. Failing that, a QR id starts an MVPN lookup that queryMvpnHandler
        // fills in; with neither, the sid row is hidden.
        if (app.mTmpMpayBean.getSid()!=null && app.mTmpMpayBean.getSid().length() > 0) {
            textSid.setText(app.getString(R.string.mpay_confirm_pay_info_sid_msg).replace("@mvpn", app.mTmpMpayBean.getSid()));
        } else {
            if (app.mTmpMpayBean.getQrId()!=null && app.mTmpMpayBean.getQrId().length() > 0) {
                MpayQueryMvpn query = new MpayQueryMvpn(app, queryMvpnHandler);
                query.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getEncode(), app.mTmpMpayBean.getQrId());
            } else {
                layoutSid.setVisibility(View.GONE);
            }
        }

        // A pay mode containing the discount-cost text locks the signing methods, and a pre-fare
        // trip locks signing and discount. This class only ever sets these flags, never clears
        // them.
        if (app.mTmpMpayBean!=null && app.mTmpMpayBean.getPayMode().contains(app.getString(R.string.booking_delivery_detail_discount_cost))){
            isLockSigning = true;
        }

        if (app.mTmpMpayBean!=null && app.mTmpMpayBean.isPreFare()) {
            isLockSigning = true;
            isLockDiscount = true;
        }
    }
    
    private void setPaymethod() {
        int position = 0;
        mMPayMethodList.clear();
        // When the trip asks for the change-to-cash message, cash takes index 0, ahead of the
        // loaded methods.
        if (app.mTmpMpayBean.isShowChangeCashMsg()) {
            mMPayMethodList.add(MPayMethodItem.MPayMethodItemCash());
        }
        mMPayMethodList.addAll(app.mMpayMethod.mMPayMethodItem);

        // The loop walks a copy, so items can be removed from mMPayMethodList without a
        // ConcurrentModificationException.
        ArrayList<MPayMethodItem> _mMPayMethodList = new ArrayList<>(mMPayMethodList);
        for (MPayMethodItem item : _mMPayMethodList) {
            if ((item.getmCode().equals("signing") || item.getmCode().equals("ebillqr")) && isLockSigning) {
                mMPayMethodList.remove(item);
            } else if (item.getmCode().equals("discount") && isLockDiscount) {
                mMPayMethodList.remove(item);
            }
        }

        // A saved index past the end of the filtered list throws, and the first item is used and
        // saved instead: index 3 against a three-item list falls back to 0. The tab position is
        // only updated on the in-range path.
        try {
            position = busSetting.getInt("MPayIndex", 0);
            selectedMpaymethod = mMPayMethodList.get(position);
            setSelectedPayTabPosition();
        } catch (Exception ex) {
            selectedMpaymethod = mMPayMethodList.get(0);
            busSetting.edit().putInt("MPayIndex", 0).commit();
        }
        
        // Every optional row is hidden first; the branches below show only the ones the method
        // needs.
        viewBonus.setVisibility(View.GONE);
        viewSigning.setVisibility(View.GONE);
        viewBalance.setVisibility(View.GONE);
        layoutDiscount.setVisibility(View.GONE);
        if (selectedMpaymethod.getmCode().equals("reimburse")){
            viewPaymethod.setPaymethod(selectedMpaymethod, selectedReimburseCard, app);
        } else {
            viewPaymethod.setPaymethod(selectedMpaymethod, app);
        }

        // mpoint fetches its balance, and the handler shows it and sets the button.
        if (selectedMpaymethod != null && selectedMpaymethod.getmCode().equals("mpoint")) {
            getMPointBalance();
        }

        // Discount with a selected ticket shows the ticket title and balance and hides the pending
        // row; INVISIBLE keeps its space. Without a ticket, it shows the general balance with
        // pending points.
        if (selectedMpaymethod != null && selectedMpaymethod.getmCode().equals("discount")) {
            layoutDiscount.setVisibility(View.VISIBLE);
            if (app.getSelectedTicketId().length() > 0) {
                textDiscountTitle.setText(app.getString(R.string.call_car_discount_ticket_title));
                textDiscountTitle.setTextColor(getResources().getColor(R.color.teal));
                layoutDiscountPending.setVisibility(View.INVISIBLE);
                getDiscountTicketByID();
            } else {
                textDiscountTitle.setText(app.getString(R.string.call_car_discount_title));
                textDiscountTitle.setTextColor(getResources().getColor(R.color.light_blue));
                layoutDiscountPending.setVisibility(View.VISIBLE);
                getDiscountBalance();
            }
        }
        
        
        // Cash needs no price or balance, so the button reads understand and is enabled; pressing
        // it just closes the screen.
        if (selectedMpaymethod != null && selectedMpaymethod.getmType() == 0) {
            btnRequirePrice.setText(app.getString(R.string.understand));
            
            textChangeCashMsg.setVisibility(View.VISIBLE);

            setNextEnable(true);
        } else {
            textChangeCashMsg.setVisibility(View.GONE);
            
            // With a price, it is shown and the button reads next. Without one, a trip with a QR
            // id hides the price row, and that hidden row later makes the next button poll for the
            // driver's price; a trip without a QR id asks for driver info instead.
            if (selectedMpaymethod != null
                    && !"".equals(selectedMpaymethod.getmType() == 3 && !selectedMpaymethod.getmCode().equals("reimburse")
                    || selectedMpaymethod.getmType() == 6 ? app.mTmpMpayBean.getOldFare() : app.mTmpMpayBean.getAmt())
                    && (selectedMpaymethod.getmType() != 3 && selectedMpaymethod.getmType() != 6
                    ? app.mTmpMpayBean.getAmt() != null : app.mTmpMpayBean.getOldFare() != null)) {
                textPrice.setText(app.getString(R.string.mpay_confirm_pay_info_price_msg).replace("@price",
                        selectedMpaymethod.getmType() == 3 && !selectedMpaymethod.getmCode().equals("reimburse")
                                || selectedMpaymethod.getmType() == 6 ? app.mTmpMpayBean.getOldFare() : app.mTmpMpayBean.getAmt()));
                btnRequirePrice.setText(app.getString(R.string.next));
                
                viewPrice.setVisibility(View.VISIBLE);
            } else {
                if (app.mTmpMpayBean.getQrId().length() > 0) {
                    btnRequirePrice.setText(app.getString(R.string.mpay_confirm_require_price));
                    
                    viewPrice.setVisibility(View.GONE);
                } else {
                    btnRequirePrice.setText(app.getString(R.string.mpay_confirm_require_driver_info));
                }
            }
        }
        
    }

    /**
     * Codes not listed, such as mpoint, ebillqr and cash, all open the person tab.
     */
    private void setSelectedPayTabPosition() {
        switch (selectedMpaymethod.getmCode()) {
            case "discount":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_DISCOUNT;
                break;
            case "signing":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_COMPANY;
                break;
            case "reimburse":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_REIMBURSE;
                break;
            default:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_PERSON;
                break;
        }
    }
    
    /**
     * A null card clears the method as well as the card.
     */
    public final void setCreditCard(PayCardBean card) {
        selectedCreditCard = card;
        if (selectedCreditCard == null)
            selectedMpaymethod = null;

    }
    
    /**
     * signing and ebillqr reuse a chosen bill or fetch bills of every mode with an empty mode.
     * reimburse always fetches mode "4" bills, and setSigning then runs from the list handler.
     */
    private void getSigning() {
        if (selectedMpaymethod != null && selectedMpaymethod.getmCode()!= null) {
            if (selectedMpaymethod.getmCode().equals("signing") || selectedMpaymethod.getmCode().equals("ebillqr")) {
                if (selectedSigning != null) {
                    setSigning();
                } else {
                    getSigningListV3("");
                }
            } else if (selectedMpaymethod.getmCode().equals("reimburse")) {
                getSigningListV3("4");
            }
        }
    }
    
    private void setSigning() {
        // The bill row is shown for any method that reaches here.
        viewSigning.setVisibility(View.VISIBLE);
        textSigning.setVisibility(View.VISIBLE);
        if (selectedMpaymethod.getmCode().equals("reimburse")){
            // Restores the saved reimburse card before the bill is shown.
            setCreditCardList();
            if (selectedReimburse != null && selectedReimburse.getMode().equals("4")
                    && selectedReimburse.getSigningNo().length() > 0) {
                // Takes the first four characters of the company name and the last three of the
                // signing number: "ABCDEF" and "00012345" give ABCD and 345. A name shorter than
                // four characters is used whole. The signing number needs at least
                // three characters.
                String str = app.getString(R.string.reimburse_slide_msg).replace("@cname", selectedReimburse.getCompanyName().length() >= 4
                    ? selectedReimburse.getCompanyName().substring(0, 4) : selectedReimburse.getCompanyName());
                str = str.replace("@no", selectedReimburse.getSigningNo()
                                .substring(selectedReimburse.getSigningNo().length() - 3));
                textSigning.setText(str);
                setNextEnable(true);
            } else {
                // With no usable reimburse bill, the apply URL is fetched so the row and alerts
                // can link to it.
                getPaymentRedirection();
                textSigning.setText(app.getString(R.string.reimburse_signing_bill_none));
            }
        } else {

            // For the other methods, a bill or negotiation already on the trip bean overrides the
            // local choice.
            if (app.mTmpMpayBean != null && app.mTmpMpayBean.getSigningBean() != null) {
                selectedSigning = app.mTmpMpayBean.getSigningBean();
            }
            if (app.mTmpMpayBean != null && app.mTmpMpayBean.getNegoBean() != null) {
                selectedNego = app.mTmpMpayBean.getNegoBean();
            }

            if (selectedSigning != null) {
                // Remembers this company so the auto-pick below prefers it next time; apply writes
                // in the background.
                settings.edit().putString("signing_company_id", selectedSigning.getCompanyId()).apply();
                // Prepaid bills in mode "2" need their balance for the next button's check.
                if (selectedSigning.getMode().equals("2")) {
                    getPrePayBalance();
                }
                
                if (selectedSigning.isRideTime()) {
                    // The label is the entry text for new-version bills or the default text, a
                    // dash, the last three digits of the bill number, then in brackets the
                    // negotiated address and price or the metered text. Number "00012345" with a
                    // 300 fare at "X" gives "…-345(X$300)".
                    StringBuilder builder = new StringBuilder(selectedSigning.isNewVersion() ? selectedSigning.getAppEntry() : app.getString(R.string.slide_call_car_esigning_bill_text_default))
                            .append("-")
                            .append(selectedSigning.getSigningNo().substring(selectedSigning.getSigningNo().length() - 3))
                            .append("(");
                    PpeNegoMsgBean selectedNego1 = selectedNego;
                    builder
                            .append(selectedNego1 != null ? String.format("%s$%s", selectedNego1.getOf_addr(), selectedNego1.getPrice())
                                    : app.getString(R.string.call_car_esigning_bill_text_nego_meter))
                            .append(")");
                    textSigning.setText(builder.toString());
                } else {
                    // Outside ride time, the department and the reason replace the number.
                    StringBuilder builder = new StringBuilder(selectedSigning.isNewVersion() ? selectedSigning.getAppEntry() : app.getString(R.string.slide_call_car_esigning_bill_text_default))
                            .append("-")
                            .append(selectedSigning.getDepartment())
                            .append(": ")
                            .append(selectedSigning.getRideTimeMsg());
                    textSigning.setText(builder.toString());
                }
            } else if(isQuerySigningComplete){
                if (signingList.size() > 0) {
                    String selectedCompanyId = settings.getString("signing_company_id", "");
                    for (PaySigningBean signing : signingList) {
                        if ((signing.getQuota() == null ||
                                (signing.getQuota() != null && signing.getQuota().get(-1) != null))
                                && signing.isRideTime() && !signing.isReturnRiderInfo()) {
                            if (selectedCompanyId.equals(signing.getCompanyId())) {
                                selectedSigning = signing;
                                selectedNego = null;
                                break;

                            } else if (selectedSigning == null && !signing.getMode().equals("5") && !signing.getMode().equals("4")) {
                                selectedSigning = signing;
                                selectedNego = null;

                            }

                        }
                    }

                    // With a usable bill, the recursive call takes the label branch above, since
                    // selectedSigning is now set. Otherwise the default text shows, and the
                    // signing picker opens by itself once per process.
                    if (selectedSigning != null && !selectedSigning.getMode().equals("5") && !selectedSigning.getMode().equals("4")) {
                        setSigning();
                        setNextEnable(true);
                    } else {
                        textSigning.setText(app.getString(R.string.slide_call_car_esigning_bill_text_default));
                        if (!checkedSigning) {
                            viewSigning.performClick();
                            checkedSigning = true;
                        }
                    }
                } else {
                    textSigning.setText(app.getString(R.string.call_car_esigning_none));
                }
            } else {
                // No list has arrived yet, so the default text stands in.
                textSigning.setText(app.getString(R.string.slide_call_car_esigning_bill_text_default));
            }
        }
    }

    /**
     * Disabled means dimmed to 30% opacity and not clickable; enabled restores full opacity.
     */
    private void setNextEnable(boolean isEnable) {
        if (isEnable) {
            btnRequirePrice.setAlpha(1);
            btnRequirePrice.setClickable(true);
        } else {
            btnRequirePrice.setAlpha((float) 0.3);
            btnRequirePrice.setClickable(false);
        }
    }
    
    private void doGetAmt() {
        // Only one poll runs at a time; a running one is cancelled before the next starts.
        if (getAmt != null && getAmt.getStatus() == AsyncTask.Status.RUNNING) {
            getAmt.cancel(true);
        }
        // Sends the QR id, the encode and the aKey that PromptDriverFCC07 stored on the bean.
        if (app.mTmpMpayBean != null && app.mTmpMpayBean.getQrId() != null) {
            getAmt = new GetAmt(app, new OnTaskCompleted<String>() {

                @Override
                public void onTaskCompleted(String result) {
                    // With the countdown running, a null result retries in 1000 ms. After
                    // onFinish, the next null shows the failure dialog, whose button sends the
                    // cancel request. After the cancel button, it only resets the status to 0.
                    if (result == null) {
                        if (timerStatus==-1) {
                            timerStatus = 0;
                        } else if (timerStatus==0) {
                            // 最後一次嘗試失敗
                            JDialog.showDialog(PayMpaySelectPaymethod.this,
                                    app.getString(R.string.mpay_confirm_get_price_fail_title),
                                    app.getString(R.string.mpay_confirm_get_price_fail_msg),
                                    app.getString(R.string.iknow),
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PromptCancelFCC07_3 in = new PromptCancelFCC07_3(app);
                                            in.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpMpayBean.getQrId(),
                                                    app.mTmpMpayBean.getEncode());

                                            dialog.dismiss();
                                        }
                                    }, false, null, -1);
                            mask.setVisibility(View.GONE);
                        } else {
                            if (handler == null)
                                handler = new Handler();

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    doGetAmt();
                                }
                            }, 1000);
                        }
                    } else {
                        // 取到了 Done!!!
                        if (timer != null) {
                            timer.cancel();
                        }
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }

                        // With the countdown and queued retries stopped above, the amount becomes
                        // the trip's price and the confirm screen opens under code 3, whose OK
                        // result reloads the bill.
                        isPooling = false;
                        app.mTmpMpayBean.setAmt(result);
                        Intent iConfirmV2 = new Intent(PayMpaySelectPaymethod.this, PayMpayConfirmV2.class);
                        startActivityForResult(iConfirmV2, 3);
                        mask.setVisibility(View.GONE);
                    }
                }
            });
            // Runs on the shared thread pool, while the other tasks here each get a new
            // single-thread executor.
            getAmt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.mTmpMpayBean.getQrId(),
                    app.mTmpMpayBean.getEncode(), app.mTmpMpayBean.getaKey());
        }

    }

    /**
     * Shown when a card-paid bill in mode "3" has no card. The second button reopens the selector
     * on the company tab.
     */
    private void showCreditSigningNoCreditCardDialog() {
        JDialog.showDialog(PayMpaySelectPaymethod.this,
                app.getString(R.string.note),
                app.getString(R.string.esigning_creditpay_not_selected),
                -1,
                new Object[]{
                        app.getString(R.string.iknow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        app.getString(R.string.esigning_creditpay_selected_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toPaySelect(PayMpaySelectPaymethod.this, mMPayMethodList, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, true);
                            }
                        }
                });
    }

    /**
     * For signing and ebillqr, only a non-empty list marks the query complete, so an empty or failed fetch
     * leaves setSigning on the default text. For reimburse, the first entry becomes the selection,
     * and setSigning runs even without one so that it can fetch the apply URL.
     */
    public final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListHandler = new OnTaskCompleted<ArrayList<PaySigningBean>>() {

        @Override
        public void onTaskCompleted(ArrayList<PaySigningBean> result) {
            // Closes the loading dialog that getSigningListV3 opened.
            JDialog.cancelLoading();

            if (null != result && result.size() > 0) {
                if (selectedMpaymethod.getmCode().equals("signing") || selectedMpaymethod.getmCode().equals("ebillqr")) {
                    isQuerySigningComplete = true;
                    signingList = result;
                    setSigning();
                }
            }

            if(selectedMpaymethod.getmCode().equals("reimburse")) {
                if (result != null && result.size() > 0) {
                    selectedReimburse = result.get(0);
                }
                setSigning();
            }

        }
    };
    
    /**
     * A null result keeps the last known balance. Nothing is redrawn, since only the next button
     * reads this value.
     */
    public final OnTaskCompleted<PrePayBalanceP2> getPrePayBalanceP2Handler = new OnTaskCompleted<PrePayBalanceP2>() {

        @Override
        public void onTaskCompleted(PrePayBalanceP2 result) {
            JDialog.cancelLoading();
            if (result != null) {
                prePayBalance = result;
            }
        }
    };
    
    /**
     * Needs selectedSigning set, which setSigning ensures before calling. The handler closes the
     * loading dialog.
     */
    private void getPrePayBalance() {
        JDialog.showLoading(this);
        
        GetPrePayBalanceP2 getPrePayBalanceP2 = new GetPrePayBalanceP2(app, getPrePayBalanceP2Handler);
        getPrePayBalanceP2.executeOnExecutor(Executors.newSingleThreadExecutor(),
                getPrePayBalanceP2.new Request(selectedSigning.getCompanyId()));
    }

    /**
     * Shows the balance and pending points, and the button follows whether the balance is
     * positive. A null result changes nothing.
     */
    public OnTaskCompleted<PrePayBalanceP2> getDiscountBalanceHandler = new OnTaskCompleted<PrePayBalanceP2>() {

        @Override
        public void onTaskCompleted(PrePayBalanceP2 result) {
            if (result != null) {
                discountBalanceP2 = result;
                textDiscountBalance.setText(app.getString(R.string.call_car_discount_balance)
                        .replace("@balance", String.valueOf(discountBalanceP2.getBalance())));
                textDiscountPendingBalance.setText(app.getString(R.string.discount_unimplemented_point_msg)
                        .replace("@point", String.valueOf(discountBalanceP2.getPendingBalance())));
                if (discountBalanceP2.getBalance() > 0) {
                    setNextEnable(true);
                } else {
                    setNextEnable(false);
                }
            }
        }
    };

    /**
     * Queried by the account phone number from the app.
     */
    private void getDiscountBalance() {
        GetDiscountBalance getDiscountBalance = new GetDiscountBalance(app, getDiscountBalanceHandler);
        getDiscountBalance.executeOnExecutor(Executors.newSingleThreadExecutor(), app.getPhone());
    }

    /**
     * A ticket with a positive balance enables the button; a zero balance leaves it as it was. A
     * null result treats the ticket as gone: the title reverts, the general balance is fetched and
     * the ticket id is cleared, so later checks take the no-ticket path.
     */
    public OnTaskCompleted<PrePayBalanceP2> getDiscountTicketByIDHandler = new OnTaskCompleted<PrePayBalanceP2>() {

        @Override
        public void onTaskCompleted(PrePayBalanceP2 result) {
            if (result != null) {
                discountBalanceP2 = result;
                textDiscountBalance.setText(app.getString(R.string.call_car_discount_balance)
                        .replace("@balance", String.valueOf(discountBalanceP2.getBalance())));
                if (discountBalanceP2.getBalance() > 0) {
                    setNextEnable(true);
                }
            } else {
                textDiscountTitle.setText(app.getString(R.string.call_car_discount_title));
                textDiscountTitle.setTextColor(getResources().getColor(R.color.light_blue));
                getDiscountBalance();
                app.setSelectedTicketId("");
            }
        }
    };

    /**
     * Looks the ticket up by the id stored on the app.
     */
    private void getDiscountTicketByID() {
        GetDiscountTicketByID getDiscountTicketByID = new GetDiscountTicketByID(app, getDiscountTicketByIDHandler);
        getDiscountTicketByID.executeOnExecutor(Executors.newSingleThreadExecutor(),
                getDiscountTicketByID.new Request(app.getSelectedTicketId()));
    }

    /**
     * The result is always kept, but it is drawn only while mpoint is still the method, since the
     * user may have switched while it ran.
     */
    public final OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new OnTaskCompleted<MPointBalance>() {
        
        @Override
        public void onTaskCompleted(MPointBalance result) {
            JDialog.cancelLoading();
            if (result != null) {
                mPointBalance = result;
                if (selectedMpaymethod.getmCode().equals("mpoint")) {
                    viewBalance.setVisibility(View.VISIBLE);
                    
                    textBalance.setText(app.getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(mPointBalance.getBalance())));
                    if (mPointBalance != null && mPointBalance.getBalance() > 0) {
                        setNextEnable(true);
                    } else {
                        setNextEnable(false);
                    }
                }
            }
        }
    };
    /**
     * Opens a loading dialog that the handler closes.
     */
    private void getMPointBalance() {
        JDialog.showLoading(this);
        GetMPointBalance getBalance = new GetMPointBalance(app, getMPointBalanceHandler);
        getBalance.executeOnExecutor(Executors.newSingleThreadExecutor());
    }
    
    /**
     * The left button opens the reimbursement URL when one is known; both buttons close the
     * dialog.
     */
    private void showReimburseErrorAlert(String msg){
        JDialog.showDialog(PayMpaySelectPaymethod.this,
                app.getString(R.string.note),
                msg, -1,
                new Object[]{
                        app.getString(R.string.reimburse_signing_bill_none_info_detail),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (app.getMemberProfile().getReimburseUrl() != null
                                        && app.getMemberProfile().getReimburseUrl().length() > 0) {
                                    MWebView.open(PayMpaySelectPaymethod.this,
                                            app.getString(R.string.reimburse_signing_bill_apply),
                                            app.getMemberProfile().getReimburseUrl());
                                }
                                dialog.dismiss();
                            }
                        }, app.getString(R.string.understand),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }});
    }
    
    /**
     * Expects a JSON string with pkt_json[0].rt_mvpn. On a parse failure the error is printed, and
     * the text is still set from whatever sid the bean holds, if it holds one.
     */
    public OnTaskCompleted queryMvpnHandler = new OnTaskCompleted() {
        
        @Override
        public void onTaskCompleted(Object result) {
            try {
                String jsonRes = (String) result;
                
                JSONObject object = new JSONObject(jsonRes);
                
                JSONArray jArray = object.getJSONArray("pkt_json");
                
                app.mTmpMpayBean.setSid(jArray.getJSONObject(0).getString("rt_mvpn"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (app.mTmpMpayBean.getSid() != null)
                textSid.setText(app.getString(R.string.mpay_confirm_pay_info_sid_msg).replace("@mvpn", app.mTmpMpayBean.getSid()));
            
        }
    };
    
    /**
     * The URL is stored only for reimburse with no company bill. The signing row and
     * showReimburseErrorAlert open it from the member profile.
     */
    public final OnTaskCompleted<String> getPaymentRedirectionHandler = new OnTaskCompleted<String>() {
        @Override
        public void onTaskCompleted(String result) {
            JDialog.cancelLoading();
            if (result != null && result.length() > 0) {
                if (selectedMpaymethod.getmCode().equals("reimburse") && selectedSigning == null) {
                    app.getMemberProfile().setReimburseUrl(result);
                    // * 處理空白時拿到申請網址
                }
            }
        }
    };
    
    /**
     * The loading dialog opens only while the activity is alive, so none is attached to a closing
     * screen. Mode "" fetches every bill and "4" only reimbursement bills.
     */
    private void getSigningListV3(String mode) {
        if (!isDestroy() && !isFinishing())
            JDialog.showLoading(this);
        SigningListGetV3 task = new SigningListGetV3(app, getSigningListHandler);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(mode, ""));
    }

    /**
     * Company bills in mode "1" and discount with a selected ticket get only an acknowledge
     * button. Others get a top-up button that opens ActivityPointAdd with mode "0" for mpoint, "5"
     * for discount, or "2" plus the bill for prepaid bills; any other method only sets isAddPoint.
     */
    private void showErrorDialog(String msg) {
        if ((selectedMpaymethod.getmCode().equals("signing") && selectedSigning != null && selectedSigning.getMode().equals("1"))
                || (selectedMpaymethod.getmCode().equals("discount") && app.getSelectedTicketId().length() > 0)) {
            JDialog.showDialog(PayMpaySelectPaymethod.this,
                    app.getString(R.string.note),
                    msg, -1,
                    app.getString(R.string.understand),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
            JDialog.showDialog(PayMpaySelectPaymethod.this,
                    app.getString(R.string.note),
                    msg, -1,
                    new Object[]{
                            app.getString(R.string.mpay_not_enough_point_add), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isAddPoint = true;
                            if (selectedMpaymethod.getmCode().equals("mpoint")){
                                dialog.dismiss();
                                Intent intent = new Intent(PayMpaySelectPaymethod.this, ActivityPointAdd.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("mode", "0");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else if (selectedMpaymethod.getmCode().equals("discount")){
                                dialog.dismiss();
                                Intent intent = new Intent(PayMpaySelectPaymethod.this, ActivityPointAdd.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("mode", "5");
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else if (selectedMpaymethod.getmCode().equals("signing")
                                    && selectedSigning != null && selectedSigning.getMode().equals("2")) {
                                dialog.dismiss();
                                Intent intent = new Intent(PayMpaySelectPaymethod.this, ActivityPointAdd.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("mode", "2");
                                bundle.putSerializable("signing", selectedSigning);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    }, app.getString(R.string.understand),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }});
        }
    }

    private void showDiscountTicketErrorDialog(String msg){
        JDialog.showDialog(PayMpaySelectPaymethod.this,
                app.getString(R.string.note),
                msg, -1,
                app.getString(R.string.understand),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The handler stores the answer as the reimbursement URL and closes the loading dialog.
     */
    private void getPaymentRedirection() {
        JDialog.showLoading(this);
        GetPaymentRedirection redirection = new GetPaymentRedirection(app, getPaymentRedirectionHandler);
        redirection.executeOnExecutor(Executors.newSingleThreadExecutor(), redirection.new Request(8));
    }

    /**
     * Reads cards of type creditcard and takes the one whose id matches
     * selected_reimburse_card_Id; with no match, selectedReimburseCard keeps its value. The local
     * preferences object reads the same BankSetting file as the field.
     */
    private void setCreditCardList() {
        ArrayList<String> type = new ArrayList<String>();
        type.add("creditcard");
        PayDB db = new PayDB(this);
        db.open();
        ArrayList<PayCardBean> listCard = db.getCreditCardListByTypes(type);
        db.close();
        SharedPreferences settings = getSharedPreferences("BankSetting", MODE_PRIVATE);
        String selectedCardId = settings.getString("selected_reimburse_card_Id", "");
        if (listCard != null && listCard.size() > 0) {
            for (PayCardBean card : listCard) {
                if (card.getId().equals(selectedCardId)) {
                    selectedReimburseCard = card;
                    if (selectedMpaymethod.getmCode().equals("reimburse"))
                        viewPaymethod.setPaymethod(selectedMpaymethod, false, selectedReimburseCard, app);
                    return;
                }
            }
        }
    }

    /**
     * Returns the card for the BankSetting id, first among creditcard cards, else UiHelper's
     * choice with the card-type list {""}; a card numbered gluck-02 is swapped for the database
     * card numbered androidpay. ThirdPay cards are returned only when ThirdPaySetting holds true
     * under their number. An empty id or no card gives null.
     */
    public PayCardBean getSelectedCreditCard(){
        final SharedPreferences settings = getSharedPreferences("BankSetting", MODE_PRIVATE);
        final SharedPreferences thirdPaySharedPreferences = getSharedPreferences("ThirdPaySetting", MODE_PRIVATE);
        if (!settings.getString("id", "").equals("")) {
            PayDB db = new PayDB(this);
            db.open();
            PayCardBean card = db.getCreditCardByIdInTypes(getSharedPreferences("BankSetting", MODE_PRIVATE).getString("id", ""), new ArrayList<String>(Arrays.asList(new String[] {"creditcard"})));
            if (card == null) {
                //如果沒有找到選擇的卡片, 就使用已設定的卡片
                String[] cardTypes = {""};
                card = UiHelper.getSelectedCreditCard(this, new ArrayList<String>(Arrays.asList(cardTypes)));
                if(card != null && "gluck-02".equals(card.getCardNum())) {
                    card = db.getCreditCardByNum("androidpay");
                }
            }
            db.close();
            if (card == null) {
                ;
            } else if ("ThirdPay".equals(card.getCardType())) {
                if(thirdPaySharedPreferences.getBoolean(card.getCardNum(), false)) {
                    return card;
                } else {
                    return null;
                }
            } else {
                return card;
            }
        }

        return null;
    }
    
}
