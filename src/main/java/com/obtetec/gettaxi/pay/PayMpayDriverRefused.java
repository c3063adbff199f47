/*
 * Lets the rider choose how to pay a metered fare, check that the choice can be used, and send it
 * off. It uses the method list in app.mMpayMethod and the shared app.mTmpMpayBean. onCreate runs
 * findView, setListener and init in that order; init calls setPaymethod, which picks a method and
 * shows that method's panel (signing bill, reimbursement, point balance or discount), while async
 * handlers enable the step 2 and step 3 views once the method is usable. The pay button fills
 * app.mTmpMpayBean and sends a PromptDriverFCC07 request. Its handler, FCC07_OK, either polls
 * GetAmt for up to 30 seconds or opens PayMpayConfirmV2 with request code 4, and an OK from that
 * screen closes this one with RESULT_OK.
 */
package com.obtetec.gettaxi.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.EditSigningFragment;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.BonusValidate;
import com.obtetec.gettaxi.asynctask.ChgMpayFCC07_2;
import com.obtetec.gettaxi.asynctask.GetAmt;
import com.obtetec.gettaxi.asynctask.GetDiscountBalance;
import com.obtetec.gettaxi.asynctask.GetDiscountTicketByID;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.GetPaymentRedirection;
import com.obtetec.gettaxi.asynctask.PromptCancelFCC07_3;
import com.obtetec.gettaxi.asynctask.PromptDriverFCC07;
import com.obtetec.gettaxi.asynctask.SigningListGetV3;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.database.WorkDb;
import com.obtetec.gettaxi.pay.select.PaySelectActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.PayMethodView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class PayMpayDriverRefused extends ModuleActivity {
    /**
     * "BankSetting" preferences: holds signing_company_id, which the automatic signing pick
     * prefers, and selected_reimburse_card_Id, which setCreditCardList reads.
     */
    public SharedPreferences settings;
    /**
     * "BusSetting" preferences: holds MPayIndex, the method index that setPaymethod uses when the
     * intent carries no paySupportIndex.
     */
    public SharedPreferences busSetting;

    /**
     * Overlay shown while the fare amount is awaited; it is hidden again on success, on error and
     * on user cancel.
     */
    public RelativeLayout mask;
    public PayMethodView viewPaymethod;
    public LinearLayout viewBonus;
    public LinearLayout viewSigning;
    /**
     * setStep2Enable dims this group to 0.3 alpha and makes btnCallCS unclickable.
     */
    public LinearLayout viewStep2;
    /**
     * setStep3Enable dims this group and turns btnPayFare on or off, so the pay button works only
     * while step 3 is enabled.
     */
    public LinearLayout viewStep3;
    public MtaxiButton btnBack;
    public MtaxiButton btnCancel;
    public MtaxiButton btnCallCS;
    public MtaxiButton btnPayFare;
    public TextView textSigning;
    public CheckBox cbBonus;
    public LinearLayout viewBalance;
    public TextView textBalance;
    public LinearLayout layoutDiscount;
    public TextView textDiscountTitle;
    public TextView textDiscountBalance;
    public LinearLayout layoutDiscountPending;
    public TextView textDiscountPendingBalance;

    public GetAmt getAmt;
    public int timerStatus = 0; // 0: not counting, 1: counting, -1: cancelled by user
    /**
     * A 30-second window with 1-second ticks; onFinish sets timerStatus back to 0, so the next
     * failed GetAmt poll shows the failure dialog instead of retrying.
     */
    public CountDownTimer timer;
    /**
     * Set once in init: true when app.mTmpMpayBean already holds a non-empty amount. The pay
     * request then sends "no", and FCC07_OK goes straight to the confirm screen without polling.
     */
    public boolean hasAmt;
    /**
     * Becomes true only after BonusValidate reports a valid result; it is copied into the bean
     * only for type-1 methods.
     */
    public boolean useBonus;
    /**
     * Chosen by setPaymethod and read by almost every handler through getmCode(), so those
     * handlers need it to be non-null.
     */
    public MPayMethodItem selectedMpaymethod;
    public PaySigningBean selectedSigning;
    public PpeNegoMsgBean selectedNego;
    /**
     * The reimbursement signing bill: the first entry of a signing list queried with ppe code "4",
     * or the one an edit-fragment callback returns.
     */
    public PaySigningBean selectedReimburse;
    public PayCardBean selectedReimburseCard;
    public PayCardBean selectedCreditCard;
    public String workId;
    /**
     * Tab constant from setSelectedPayTabPosition, passed to toPaySelect so the picker opens on
     * the tab for the current method.
     */
    public int selectedPayTabPosition;
    /**
     * Copied from the "paySupportIndex" extra; setSpecificPayMethod maps 4 to "signing" and 7 to
     * "discount".
     */
    public int payMethodIndex;
    public String selectedPay;

    /**
     * Filled only when a signing query returns a non-empty list while the method is "signing";
     * setSigning chooses from it.
     */
    public ArrayList<PaySigningBean> signingList;
    /**
     * Makes the automatic opening of the signing picker in setSigning happen at most once per
     * screen.
     */
    public boolean checkedSigning;
    /**
     * Set together with signingList; until it is true, setSigning shows only the default prompt
     * text.
     */
    public boolean isQuerySigningComplete;

    /**
     * Handles the PromptDriverFCC07 reply. A null reply shows a no-response note and hides the
     * mask. Otherwise result[0] is stored as the aKey and an optional result[1] as the mid. The
     * flow then either polls for the amount or moves to confirmation, depending on hasAmt.
     */
    public OnTaskCompleted<String[]> FCC07_OK = new OnTaskCompleted<String[]>() {
        @Override
        public void onTaskCompleted(String[] result) {
            if (result == null) {
                JDialog.showDialog(PayMpayDriverRefused.this,
                        app.getString(R.string.note), app.getString(R.string.no_resp),
                        app.getString(R.string.ok),
                        null,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, false, null, -1
                );
                mask.setVisibility(View.GONE);
            } else {
                // A one-element reply is also shown to the user as a note, but it is still stored
                // as the aKey and the flow goes on.
                if (result.length == 1) {
                    JDialog.showDialog(PayMpayDriverRefused.this,
                            app.getString(R.string.note), result[0],
                            app.getString(R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, false, null, -1
                    );
                }
                // Must be stored before doGetAmt, because the GetAmt request sends
                // app.mTmpMpayBean.getaKey().
                app.mTmpMpayBean.setaKey(result[0]);
                if (result.length == 2) app.mTmpMpayBean.setMid(result[1]);
                // No amount known yet: show the mask, mark the timer as counting and start
                // polling, which retries while timerStatus stays 1.
                if (!hasAmt) {
                    mask.setVisibility(View.VISIBLE);
                    timerStatus = 1;
                    timer = new CountDownTimer(30000, 1000) {
                        @Override
                        public void onTick(long msUntilFinished) {
                            timerStatus = 1;
                        }

                        @Override
                        public void onFinish() {
                            timerStatus = 0;
                        }
                    };
                    timer.start();
                    doGetAmt();
                } else {
                    // Amount already known: go straight to the confirm screen. Request code 4 lets
                    // its RESULT_OK close this screen as well.
                    Intent goSlideActivity = new Intent(PayMpayDriverRefused.this, PayMpayConfirmV2.class);

                    Bundle bundle = new Bundle();
                    // workId is forwarded only when non-empty, as in doGetAmt.
                    if (workId != null && workId.length() > 0) {
                        bundle.putString("workId", workId);
                    }
                    goSlideActivity.putExtras(bundle);

                    PayMpayDriverRefused.this.startActivityForResult(goSlideActivity, 4);
                    mask.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Serves both signing queries: ppe code "" for signing bills and "4" for reimbursement. For
     * "signing" it stores a non-empty list and renders it. For "reimburse" it takes the first
     * entry if there is one and re-renders even when the list is null or empty, which leads
     * setSigning to fetch the reimbursement URL.
     */
    public final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListHandler = new OnTaskCompleted<ArrayList<PaySigningBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PaySigningBean> result) {
            // Closes the loading dialog that getSigningListV3 opened, whatever the result.
            JDialog.cancelLoading();
            if (result != null) {
                if (result.size() > 0) {
                    if (selectedMpaymethod.getmCode().equals("signing")) {
                        isQuerySigningComplete = true;
                        PayMpayDriverRefused.this.signingList = result;
                        PayMpayDriverRefused.this.setSigning();
                    }
                }
            }

            if (selectedMpaymethod.getmCode().equals("reimburse")) {
                if (result != null) {
                    if (result.size() > 0)
                        selectedReimburse = result.get(0);
                }
                setSigning();
            }
        }
    };

    /**
     * Shows the point balance only if the method is still "mpoint" when the reply arrives. A
     * balance above zero enables steps 2 and 3; zero or less disables them. For example, a balance
     * of 0 leaves the pay button unclickable.
     */
    public final OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new OnTaskCompleted<MPointBalance>() {
        @Override
        public void onTaskCompleted(MPointBalance result) {
            // Closes the loading dialog that getMPointBalance opened.
            JDialog.cancelLoading();
            if (result != null) {
                if (selectedMpaymethod.getmCode().equals("mpoint")) {
                    viewBalance.setVisibility(View.VISIBLE);
                    textBalance.setText(app.getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(result.getBalance())));
                    if (result.getBalance() > 0) {
                        setStep2Enable(true);
                        setStep3Enable(true);
                    } else {
                        setStep2Enable(false);
                        setStep3Enable(false);
                    }
                }
            }
        }
    };

    /**
     * Fills the discount balance and pending-point texts. As with points, a balance above 0
     * enables steps 2 and 3 and anything else disables them. No loading dialog is opened for this
     * request, so none is closed.
     */
    public OnTaskCompleted<PrePayBalanceP2> getDiscountBalanceHandler = new OnTaskCompleted<PrePayBalanceP2>() {


        @Override
        public void onTaskCompleted(PrePayBalanceP2 result) {
            if (result != null) {
                textDiscountBalance.setText(app.getString(R.string.call_car_discount_balance).replace("@balance", String.valueOf(result.getBalance())));
                textDiscountPendingBalance.setText(app.getString(R.string.discount_unimplemented_point_msg).replace("@point", String.valueOf(result.getPendingBalance())));
                if (result.getBalance() > 0) {
                    setStep2Enable(true);
                    setStep3Enable(true);
                } else {
                    setStep2Enable(false);
                    setStep3Enable(false);
                }
            }
        }
    };

    /**
     * Shows the selected ticket's balance and enables or disables the steps by the same rule. A
     * null reply falls back to the general discount title and balance and clears the ticket id, so
     * the pay request then sends an empty ticket field.
     */
    public OnTaskCompleted<PrePayBalanceP2> getDiscountTicketByIDHandler = new OnTaskCompleted<PrePayBalanceP2>() {

        @Override
        public void onTaskCompleted(PrePayBalanceP2 result) {
            if (result != null) {
                textDiscountBalance.setText(app.getString(R.string.call_car_discount_balance).replace("@balance", String.valueOf(result.getBalance())));

                if (result.getBalance() > 0) {
                    setStep2Enable(true);
                    setStep3Enable(true);
                } else {
                    setStep2Enable(false);
                    setStep3Enable(false);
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
     * Keeps a non-empty redirect URL in the member profile only for reimbursement without a
     * selected signing. The viewSigning click opens that URL in MWebView.
     */
    public final OnTaskCompleted<String> getPaymentRedirectionHandler = new OnTaskCompleted<String>() {
        @Override
        public void onTaskCompleted(String result) {
            JDialog.cancelLoading();

            if (result != null && result.length() > 0) {
                if (selectedMpaymethod.getmCode().equals("reimburse") && selectedSigning == null) {
                    app.getMemberProfile().setReimburseUrl(result);
                }
            }
        }
    };

    /**
     * Request codes: 1 is a pay-method selection result, 2 an edited signing bill, 3 a ticket
     * change, 4 the confirm screen and 5 an edited reimbursement bill. Codes 2 and 5 are also
     * called directly by EditSigningFragment callbacks in this class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Saved before setPaymethod runs below, because setPaymethod reads MPayIndex to
                // choose the method.
                busSetting.edit().putInt("MPayIndex", data.getIntExtra("paymethod", 0)).apply();
                // Stored before setPaymethod so its discount branch sees the ticket and queries
                // that ticket's balance.
                if (data.hasExtra("selectedTicketId")) {
                    String selectedTicketId = data.getStringExtra(
                            "selectedTicketId");
                    app.setSelectedTicketId(selectedTicketId);
                }
                if (data.hasExtra("signing") && data.hasExtra("nego")) {
                    PaySigningBean signing = (PaySigningBean) data.getSerializableExtra("signing");
                    PpeNegoMsgBean nego = (PpeNegoMsgBean) data.getSerializableExtra("nego");
                    selectedSigning = signing;
                    selectedNego = nego;
                    // Saving the company id makes the automatic pick in setSigning prefer this
                    // company next time.
                    settings.edit().putString("signing_company_id", selectedSigning.getCompanyId()).apply();
                }

                setPaymethod();

                // setPaymethod has just redrawn the method view with the earlier card; the
                // returned card is drawn over it here. Step 2 is enabled only once a reimbursement
                // bill also exists.
                if (selectedMpaymethod.getmCode().equals("reimburse") && data.hasExtra("selectReimbursedCard")) {
                    selectedReimburseCard = (PayCardBean) data.getSerializableExtra("selectReimbursedCard");
                    viewPaymethod.setPaymethod(selectedMpaymethod, false, selectedReimburseCard, app);
                    if (selectedReimburse != null)
                        setStep2Enable(true);
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("signing") && data.hasExtra("nego")) {
                    selectedSigning = (PaySigningBean) data.getSerializableExtra("signing");
                    selectedNego = (PpeNegoMsgBean) data.getSerializableExtra("nego");
                    settings.edit().putString("signing_company_id", selectedSigning.getCompanyId()).apply();
                    setPaymethod();
                }
            }
        } else if (requestCode == 3) {
            if (app.getSelectedTicketId().length() > 0) {
                layoutDiscount.setVisibility(View.VISIBLE);
                textDiscountTitle.setText(app.getString(R.string.call_car_discount_ticket_title));
                textDiscountTitle.setTextColor(getResources().getColor(R.color.teal));
                getDiscountTicketByID();
            } else {
                textDiscountTitle.setText(app.getString(R.string.call_car_discount_title));
                textDiscountTitle.setTextColor(getResources().getColor(R.color.light_blue));
                getDiscountBalance();
            }
        } else if (requestCode == 4) {
            // Only an OK from the confirm screen is passed on; any other result leaves this screen
            // open so the user can try again.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 5) {
            // With no reimbursement bill yet, the ppe "4" list is queried again. Otherwise a
            // returned non-null signing replaces the current one.
            if (selectedMpaymethod.getmCode().equals("reimburse")) {
                if (selectedReimburse == null) {
                    getSigningListV3("4");
                } else if (resultCode == RESULT_OK) {
                    PaySigningBean reimburseResult = (PaySigningBean) data.getSerializableExtra("signing");
                    if (reimburseResult != null) {
                        selectedReimburse = reimburseResult;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: findView binds the views, setListener needs them, and init calls
        // setPaymethod, which writes to them.
        setContentView(R.layout.activity_pay_mpay_driver_refused);
        this.findView();
        this.setListener();
        this.init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shared payment bean may have been cleared elsewhere; without it no request can be
        // built, so the screen closes.
        if (app.mTmpMpayBean == null) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaves the counting state on pause. If a GetAmt result still arrives, a null one shows
        // the failure dialog instead of being polled again.
        this.timerStatus = 0;

        if (getAmt != null && getAmt.getStatus() == AsyncTask.Status.RUNNING) {
            getAmt.cancel(true);
        }
    }

    private void findView() {
        mask = (RelativeLayout) findViewById(R.id.mask);
        viewPaymethod = (PayMethodView) findViewById(R.id.view_paymethod);
        // The credit-card callback stores the chosen card; step 2, and with it step 3, is enabled
        // only while a card is chosen.
        viewPaymethod.setCreditCardAction(new PayMethodView.CreditCardAction() {
            @Override
            public void setCreditCard(PayCardBean card) {
                selectedCreditCard = card;
                if (selectedCreditCard != null)
                    setStep2Enable(true);
                else
                    setStep2Enable(false);
            }
        });
        // The e-signing callback redraws the signing text. Steps are enabled for a selected bill
        // unless its mode is "5" or "4".
        viewPaymethod.seteSigningAction(new PayMethodView.ESigningAction() {
            @Override
            public void setESigningBill() {
                setSigning();
                if (selectedSigning != null) {
                    if (!selectedSigning.getMode().equals("5") && !selectedSigning.getMode().equals("4"))
                        setStep2Enable(true);
                    else
                        setStep2Enable(false);
                } else
                    setStep2Enable(false);
            }
        });
        viewBonus = (LinearLayout) findViewById(R.id.view_bonus);
        viewSigning = (LinearLayout) findViewById(R.id.view_signing);
        viewStep2 = (LinearLayout) findViewById(R.id.view_step2);
        viewStep3 = (LinearLayout) findViewById(R.id.view_step3);
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        btnCancel = (MtaxiButton) findViewById(R.id.btn_cancel);
        btnCallCS = (MtaxiButton) findViewById(R.id.btn_call_cs);
        btnPayFare = (MtaxiButton) findViewById(R.id.btn_pay_fare);
        textSigning = (TextView) findViewById(R.id.text_signing);
        cbBonus = (CheckBox) findViewById(R.id.cb_bonus);
        viewBalance = (LinearLayout) findViewById(R.id.view_balance);
        textBalance = (TextView) findViewById(R.id.text_balance);

        layoutDiscount = (LinearLayout) findViewById(R.id.layout_discount);
        textDiscountTitle = (TextView) findViewById(R.id.text_discount_title);
        textDiscountBalance = (TextView) findViewById(R.id.text_discount_balance);
        layoutDiscountPending = (LinearLayout) findViewById(R.id.layout_discount_pending);
        textDiscountPendingBalance = (TextView) findViewById(R.id.text_discount_pending_balance);

    }

    private void setListener() {
        this.btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Cancel sends PromptCancelFCC07_3 for the current qrId and encode, stops the 30-second
        // window and sets timerStatus to -1. A later null GetAmt result then just resets the
        // status to 0, without a dialog.
        this.btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PromptCancelFCC07_3 k = new PromptCancelFCC07_3(app);
                k.executeOnExecutor(Executors.newSingleThreadExecutor(),
                        app.mTmpMpayBean.getQrId(), app.mTmpMpayBean.getEncode());

                // The timer is cancelled only while counting; timerStatus 1 is set only after the
                // timer has been created.
                if (timerStatus == 1)
                    timer.cancel();
                timerStatus = -1;
                mask.setVisibility(View.GONE);
            }
        });
        this.viewPaymethod.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toPaySelect(PayMpayDriverRefused.this, app.mMpayMethod.mMPayMethodItem, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, false);
            }
        });
        // Checking the box starts BonusValidate with the first six characters of
        // selectedCreditCard's number, so a card with at least six characters must be selected. An
        // invalid or null reply unchecks the box, and that re-enters this listener with false.
        this.cbBonus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    final BonusValidate bonus = new BonusValidate(app, new OnTaskCompleted<BonusValidate.Response>() {

                        @Override
                        public void onTaskCompleted(BonusValidate.Response result) {
                            if (result != null && result.isValid()) {
                                useBonus = true;
                            } else {
                                useBonus = false;
                                cbBonus.setChecked(false);
                                JDialog.showMessage(PayMpayDriverRefused.this, app.getString(R.string.note), app.getString(R.string.call_car_no_bonus));
                            }
                            JDialog.cancelLoading();
                        }
                    });
                    bonus.executeOnExecutor(Executors.newSingleThreadExecutor(),
                            selectedCreditCard.getCardNum().substring(0, 6));
                    // Shown after the task is queued; the task's callback closes it on either
                    // outcome.
                    JDialog.showLoading(PayMpayDriverRefused.this, app.getString(R.string.waiting));
                } else {
                    useBonus = false;
                }
            }
        });
        // For "signing", opens the picker with the flag set to true. For "reimburse", edits a
        // mode-"4" bill that has a signing number, or else opens the stored reimbursement URL if
        // one is known. Other methods do nothing.
        viewSigning.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedMpaymethod.getmCode().equals("signing")) {

                    toPaySelect(PayMpayDriverRefused.this, app.mMpayMethod.mMPayMethodItem, selectedMpaymethod, selectedCreditCard, selectedSigning, selectedNego, selectedPayTabPosition, true);
                } else if (selectedMpaymethod.getmCode().equals("reimburse")) {
                    if (selectedReimburse != null && selectedReimburse.getMode().equals("4") && selectedReimburse.getSigningNo().length() > 0) {
                        EditSigningFragment slideFragment = new EditSigningFragment();

                        Bundle args = new Bundle();
                        args.putSerializable("signing", selectedReimburse);
                        args.putSerializable("nego", DispatchActivity.dispatchInfo.getNego());
                        args.putInt("carpool_mode", 0);
                        args.putBoolean("isShowTitleBar", true);
                        slideFragment.setArguments(args);
                        startFragment(slideFragment, "editSigningFragment", true);

                        // The edited bill comes back through onActivityResult with request code 5,
                        // the same path an activity result would take.
                        slideFragment.setCallback(new EditSigningFragment.Callback() {
                            @Override
                            public void callback(Bundle bundle) {
                                Intent i = new Intent();
                                i.putExtras(bundle);
                                onActivityResult(5, RESULT_OK, i);
                            }
                        });


                    } else if (app.getMemberProfile().getReimburseUrl() != null && app.getMemberProfile().getReimburseUrl().length() > 0) {
                        MWebView.open(PayMpayDriverRefused.this, "", app.getMemberProfile().getReimburseUrl());
                    }
                }
            }
        });
        // If a work id is pending, this tells the server with ChgMpayFCC07_2, sets the local
        // work's pay method back and clears the id, so a second press does not send it again. It
        // then dials the customer-service number, or asks for the phone permission first.
        this.btnCallCS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (app.mTmpPayBean.mWorkId != null) {
                    ChgMpayFCC07_2 chgMpayFCC07_2 = new ChgMpayFCC07_2(app, new OnTaskCompleted<String>() {

                        @Override
                        public void onTaskCompleted(String result) {

                        }

                    });
                    chgMpayFCC07_2.executeOnExecutor(Executors.newSingleThreadExecutor(), app.mTmpPayBean.mWorkId);
                    epayCancel(app.mTmpPayBean.mWorkId);
                    app.mTmpPayBean.mWorkId = null;
                }

                if (checkPhonePermission()) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + app.getPaySettings().getmPayCsPhone()));
                    startActivity(callIntent);
                } else {
                    requestPhonePermission();
                }

            }
        });

        this.btnPayFare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Reimbursement needs a bill first; the alert stops the flow before anything is
                // written to the bean.
                if (selectedMpaymethod.getmCode().equals("reimburse") && selectedReimburse == null) {
                    showReimburseErrorAlert(app.getString(R.string.reimburse_signing_bill_none));
                    return;
                }

                // Reimbursement also needs a card, and a "ThirdPay" card does not count.
                if (selectedMpaymethod.getmCode().equals("reimburse") && selectedReimburse != null &&
                        (selectedReimburseCard == null || (selectedReimburseCard != null && selectedReimburseCard.getCardType().equals("ThirdPay")))) {
                    showReimburseErrorAlert(app.getString(R.string.reimburse_call_car_credit_card_not_selected_msg));
                    return;
                }

                // Type 1 pays by card: the card and bonus choice are stored, and any signing or
                // negotiation data is cleared.
                if (selectedMpaymethod.getmType() == 1) {
                    app.mTmpMpayBean.setCardBean(selectedCreditCard);
                    app.mTmpMpayBean.setUseBonus(useBonus);
                    app.mTmpMpayBean.setSigningBean(null);
                    app.mTmpMpayBean.setNegoBean(null);
                } else if (selectedMpaymethod.getmType() == 3) {
                    if (selectedMpaymethod.getmCode().equals("signing")) {

                        // With no bill chosen yet, the list is queried again and the press ends
                        // here; the user has to press pay again after a bill is picked.
                        if (selectedSigning == null) {
                            getSigning();
                            return;
                        } else if (!selectedSigning.isRideTime()) {
                            JDialog.showDialog(PayMpayDriverRefused.this, null, selectedSigning.getRideTimeMsg(), -1);

                            return;
                        } else if ("3".equals(selectedSigning.getMode()) && selectedCreditCard == null) {
                            mask.setVisibility(View.GONE);
                            showCreditSigningNoCreditCardDialog();
                            return;
                        }
                        // Only mode "3" bills carry the card; other bills send none.
                        app.mTmpMpayBean.setCardBean("3".equals(selectedSigning.getMode()) ? selectedCreditCard : null);
                        app.mTmpMpayBean.setUseBonus(false);
                        app.mTmpMpayBean.setSigningBean(selectedSigning);
                        app.mTmpMpayBean.setNegoBean(selectedNego);
                    } else if (selectedMpaymethod.getmCode().equals("discount")) {
                        app.mTmpMpayBean.setCardBean(null);
                        app.mTmpMpayBean.setSigningBean(null);
                        app.mTmpMpayBean.setNegoBean(null);
                    } else if (selectedMpaymethod.getmCode().equals("reimburse")) {
                        app.mTmpMpayBean.setCardBean(selectedReimburseCard);
                        app.mTmpMpayBean.setSigningBean(selectedReimburse);
                        app.mTmpMpayBean.setNegoBean(null);
                    }
                }
                app.mTmpMpayBean.setMpayMethod(selectedMpaymethod);
                // Both sid and qrId are set to the customer-service mvpn from the pay settings,
                // and encode is fixed at "2"; PromptCancelFCC07_3 and GetAmt send these values
                // later.
                app.mTmpMpayBean.setSid(app.getPaySettings().getmPayCsMvpn());
                app.mTmpMpayBean.setEncode("2");
                app.mTmpMpayBean.setQrId(app.getPaySettings().getmPayCsMvpn());

                // The pay type, step by step: "credit" by default; "8" for type 3; "androidpay" or
                // the card number for type-1 Android Pay or ThirdPay cards; "point" for "mpoint"
                // only when none of these apply. For example, a type-3 "discount" method gives
                // "8", which the next step turns into "dpoint".
                String paytype = "credit";
                if (app.mTmpMpayBean.getMpayMethod().getmType() == 3) {
                    paytype = "8";
                } else if (app.mTmpMpayBean.getMpayMethod().getmType() == 1 && "ANDROIDPAY".equals(app.mTmpMpayBean.getCardBean().getCardType())) {
                    paytype = "androidpay";
                } else if (app.mTmpMpayBean.getMpayMethod().getmType() == 1 && "ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType()))
                    paytype = app.mTmpMpayBean.getCardBean().getCardNum();
                else if (selectedMpaymethod.getmCode().equals("mpoint"))
                    paytype = "point";

                if (selectedMpaymethod.getmCode().equals("discount"))
                    if (paytype.equals("8")) paytype = "dpoint";

                // A new-version signing bill without a chosen task falls back to its first task
                if ((app.mTmpMpayBean.getMpayMethod().getmCode().equals("signing") || app.mTmpMpayBean.getMpayMethod().getmCode().equals("reimburse")) &&
                        app.mTmpMpayBean.getSigningBean().isNewVersion() && app.mTmpMpayBean.getSigningBean().getSigningTask() == null && app.mTmpMpayBean.getSigningBean().getTask() != null && app.mTmpMpayBean.getSigningBean().getTask().size() > 0)
                    app.mTmpMpayBean.getSigningBean().setSigningTask(app.mTmpMpayBean.getSigningBean().getTask(0));

                // The fields are positional. Among them: hasAmt sends "no"; a non-empty workId
                // sends "dph" plus the id; the bill mode, task id and company id are sent only for
                // type 3 with a bill; the ticket id is sent only for "discount". FCC07_OK receives
                // the reply.
                final PromptDriverFCC07 fcc07 = new PromptDriverFCC07(app,
                        FCC07_OK);
                fcc07.executeOnExecutor(
                        Executors.newSingleThreadExecutor(),
                        fcc07.new Request(
                                app.mTmpMpayBean.getQrId(),
                                app.mTmpMpayBean.getEncode(),
                                String.valueOf(app.mTmpMpayBean.getMpayMethod().getmNoDiscount()),
                                paytype,
                                app.mTmpMpayBean.getNegoBean() != null ? app.mTmpMpayBean.getNegoBean().getDrv_memo() : "",
                                app.mTmpMpayBean.getNegoBean() != null ? app.mTmpMpayBean.getNegoBean().getPrice() : "",
                                app.mTmpMpayBean.isUseBonus() ? "1" : "0",
                                app.mTmpMpayBean.getNegoBean() != null ? "Y" : "N",
                                app.mTmpMpayBean.getaKey(),
                                hasAmt ? "no" : "",
                                app.mTmpMpayBean.getSigningBean() != null ? app.mTmpMpayBean.getSigningBean().getSigningNo() : "",
                                "",
                                null,
                                app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null ? app.mTmpMpayBean.getSigningBean().getMode() : "",
                                app.getString(R.string.mpay_confirm_fare_title),
                                workId != null && workId.length() > 0 ? "dph" : "",
                                workId != null && workId.length() > 0 ? workId : "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null && app.mTmpMpayBean.getSigningBean().getSigningTask() != null ? String.valueOf(app.mTmpMpayBean.getSigningBean().getSigningTask().getTaskId()) : "",
                                app.mTmpMpayBean.getMpayMethod().getmType() == 3 && app.mTmpMpayBean.getSigningBean() != null ? app.mTmpMpayBean.getSigningBean().getCompanyId() : "",
                                "discount".equals(app.mTmpMpayBean.getMpayMethod().getmCode()) && app.getSelectedTicketId().length() > 0 ? app.getSelectedTicketId() : "",
                                ""
                        )
                );
            }
        });

        // Opens the same pay-method picker as viewPaymethod, on the current tab.
        layoutDiscount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toPaySelect(PayMpayDriverRefused.this, app.mMpayMethod.mMPayMethodItem, selectedMpaymethod, selectedCreditCard,
                        selectedSigning, selectedNego, selectedPayTabPosition, false);
            }
        });
    }

    private void init() {
        // Reset before any query so that setSigning shows only the default text until a signing
        // list arrives.
        isQuerySigningComplete = false;
        app = (TaxiApp) getApplicationContext();
        this.settings = getSharedPreferences("BankSetting", MODE_PRIVATE);
        this.busSetting = getSharedPreferences("BusSetting", MODE_PRIVATE);

        // For example, an amount of "" or null gives false, so the amount will be polled after the
        // pay request.
        hasAmt = app.mTmpMpayBean != null && app.mTmpMpayBean.getAmt() != null && !"".equals(app.mTmpMpayBean.getAmt());

        if (getIntent().hasExtra("workId")) {
            workId = getIntent().getStringExtra("workId");

            // When resuming for a known work, the bill already in the bean is kept, so getSigning
            // redraws it instead of querying a list.
            if (app.mTmpMpayBean != null && app.mTmpMpayBean.getSigningBean() != null) {
                selectedSigning = app.mTmpMpayBean.getSigningBean();
            }
        }
        // The prefare and tip extras are written into app.mTmpMpayBean, which must already exist
        // when they are present.
        if (getIntent().hasExtra("prefare")) {
            app.mTmpMpayBean.setPreFare((PreFare) getIntent().getSerializableExtra("prefare"));
        }
        if (getIntent().hasExtra("tip")) {
            app.mTmpMpayBean.setTip(getIntent().getStringExtra("tip"));
        }

        if (app.mMpayMethod != null) {
            // The steps start disabled; the balance, card and signing callbacks enable them once
            // the chosen method can be used.
            setStep2Enable(false);
            setPaymethod();
            getSigning();
        } else
            finish();
    }

    /**
     * Resets a work's pay method to 0 with an empty label and saves it to both WorkDb and
     * HistoryDb. Each database is opened and closed around its single update. An id not in the
     * work list does nothing.
     */
    public final void epayCancel(String cWorkId) {
        final Work work = app.getWorkList().get(cWorkId);
        if (work != null) {
            work.getPayState().setPaymethod(0, "");

            WorkDb workDb = new WorkDb(this);
            workDb.open();
            workDb.updatePaymethod(work.getWorkId(),
                    work.getPayState().getPaymethod(),
                    work.getPayState().getPaymethodV2(),
                    work.getPayState().getEncodeCardNo(),
                    work.getPayState().isBonus());
            workDb.close();

            HistoryDb db = new HistoryDb(this);
            db.open();
            db.updatePay(work.getWorkId(), 0, "現金");
            db.close();
        }
    }

    private void setPaymethod() {
        // When the intent asks for a specific method, setSpecificPayMethod decides it. If that
        // finds no match, selectedMpaymethod keeps its earlier value, so the calls below need some
        // earlier value.
        if (getIntent().hasExtra("paySupportIndex")) {
            setSpecificPayMethod();
        } else {
            // The saved index is used only while it is inside the list. For example, with 3
            // methods a saved 5 falls back to 0, while a saved 2 selects the third method.
            int defaultIndex = (app.mMpayMethod.mMPayMethodItem.size() > busSetting.getInt("MPayIndex", 0)) ? busSetting.getInt("MPayIndex", 0) : 0;
            selectedMpaymethod = app.mMpayMethod.mMPayMethodItem.get(defaultIndex);
        }

        setSelectedPayTabPosition();

        // Every optional panel is hidden first so that, for example, switching from "discount" to
        // "mpoint" does not leave the discount panel on screen.
        this.viewBonus.setVisibility(View.GONE);
        this.viewSigning.setVisibility(View.GONE);
        viewBalance.setVisibility(View.GONE);
        layoutDiscount.setVisibility(View.GONE);

        if (selectedMpaymethod.getmCode().equals("reimburse")) {
            viewPaymethod.setPaymethod(selectedMpaymethod, false, selectedReimburseCard, app);
        } else
            viewPaymethod.setPaymethod(selectedMpaymethod, false, null, app);

        if (selectedMpaymethod != null) {
            if (selectedMpaymethod.getmCode().equals("mpoint"))
                getMPointBalance();
        }

        if (selectedMpaymethod != null) {
            if (selectedMpaymethod.getmCode().equals("discount")) {
                layoutDiscount.setVisibility(View.VISIBLE);
                // With a ticket, the pending line is made INVISIBLE, so it keeps its space, and
                // the ticket's own balance is queried.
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
        }
    }

    /**
     * "signing" and "ebillqr" redraw an existing bill or query with ppe code ""; "reimburse"
     * always queries with "4". Any other code, or a missing one, does nothing.
     */
    public final void getSigning() {
        if (selectedMpaymethod == null || selectedMpaymethod.getmCode() == null) {
            return;
        }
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

    /**
     * Draws the signing panel. For reimbursement it also reloads the saved card. For a selected
     * bill that may be used now, it joins department, project, reason and memo, then the last
     * three characters of the signing number and the negotiated "address$price" or the meter text.
     * Otherwise it auto-picks a bill from signingList.
     */
    private void setSigning() {
        this.viewSigning.setVisibility(View.VISIBLE);

        if (selectedMpaymethod.getmCode().equals("reimburse")) {
            setCreditCardList();
            if (selectedReimburse != null && selectedReimburse.getMode().equals("4") && selectedReimburse.getSigningNo().length() > 0) {
                // Company names of four or more characters are cut to their first four inside the
                // slide message, e.g. "ABCDEF" becomes "ABCD". Shorter names are put in the slide
                // message whole.
                String message = app.getString(R.string.reimburse_slide_msg).replace("@cname", selectedReimburse.getCompanyName().length() >= 4 ? selectedReimburse.getCompanyName().substring(0, 4) : selectedReimburse.getCompanyName());
                // Only the last three characters of the signing number are shown, e.g. "20231234"
                // gives "234", so the number needs at least three characters.
                message = message.replace("@no", selectedReimburse.getSigningNo().substring(selectedReimburse.getSigningNo().length() - 3));
                this.textSigning.setText(message);
                if (selectedReimburseCard != null)
                    setStep2Enable(true);
            } else {
                // With no usable bill, the reimbursement URL is fetched so that tapping the panel
                // can open the page to create one.
                getPaymentRedirection();
                this.textSigning.setText(app.getString(R.string.reimburse_signing_bill_none));
            }
        } else {
            if (selectedSigning != null) {
                if (selectedSigning.isRideTime()) {
                    this.textSigning.setText(String.format("%s%s%s%s %s(%s)", selectedSigning.getDepartment(),
                            selectedSigning.getProjectId(),
                            selectedSigning.getReason(),
                            selectedSigning.getMemo(),
                            selectedSigning.getSigningNo().substring(selectedSigning.getSigningNo().length() - 3),
                            selectedNego != null ? String.format("%s$%s", selectedNego.getOf_addr(), selectedNego.getPrice()) : app.getString(R.string.call_car_esigning_bill_text_nego_meter)));

                } else
                    this.textSigning.setText(String.format("%s: %s", selectedSigning.getDepartment(),
                            selectedSigning.getRideTimeMsg()));
            } else {
                if (isQuerySigningComplete) {
                    if (signingList.size() > 0) {
                        String companyId = settings.getString("signing_company_id", "");
                        for (PaySigningBean item : signingList) {
                            // Eligible entries have no quota or a quota entry under key -1, are
                            // within ride time and do not return rider info. The first eligible
                            // entry is kept, but an entry from the saved company replaces it and
                            // ends the loop. For example, with [A(c1), B(c2)] and c2 saved, A is
                            // taken first and then B wins.
                            if ((item.getQuota() == null || (item.getQuota() != null && item.getQuota().get(-1) != null)) && item.isRideTime() && !item.isReturnRiderInfo()) {
                                if (companyId.equals(item.getCompanyId())) {
                                    selectedSigning = item;
                                    selectedNego = null;
                                    break;
                                }

                                if (selectedSigning == null) {
                                    selectedSigning = item;
                                    selectedNego = null;
                                }
                            }
                        }

                        // A picked bill of mode "5" or "4" is not accepted automatically. The
                        // recursive call then takes the selected-bill branch and enables the
                        // steps; otherwise the picker is opened once through performClick.
                        if (selectedSigning != null && !selectedSigning.getMode().equals("5") && !selectedSigning.getMode().equals("4")) {
                            setSigning();
                            setStep2Enable(true);
                        } else {
                            this.textSigning.setText(app.getString(R.string.slide_call_car_esigning_bill_text_default));
                            if (!checkedSigning) {
                                viewSigning.performClick();
                                checkedSigning = true;
                            }
                        }
                    } else {
                        this.textSigning.setText(app.getString(R.string.call_car_esigning_none));
                    }
                } else {
                    this.textSigning.setText(app.getString(R.string.slide_call_car_esigning_bill_text_default));
                }
            }
        }
    }

    /**
     * Step 2 always carries step 3 with it: disabling it also locks the pay button, and enabling
     * it unlocks both.
     */
    public final void setStep2Enable(boolean enable) {
        if (enable) {
            this.viewStep2.setAlpha(1);
            this.btnCallCS.setClickable(true);
        } else {
            this.viewStep2.setAlpha(0.3f);
            this.btnCallCS.setClickable(false);
        }

        setStep3Enable(enable);
    }

    public final void setStep3Enable(boolean enable) {
        if (enable) {
            this.viewStep3.setAlpha(1);
            this.btnPayFare.setClickable(true);
        } else {
            this.viewStep3.setAlpha(0.3f);
            this.btnPayFare.setClickable(false);
        }
    }

    private void getSigningListV3(String ppeCode) {
        // The loading dialog is shown only while the activity is alive; getSigningListHandler
        // closes it.
        if (!isDestroy() && !isFinishing())
            JDialog.showLoading(this);
        SigningListGetV3 k = new SigningListGetV3(app, getSigningListHandler);
        k.executeOnExecutor(Executors.newSingleThreadExecutor(),
                k.new Request(ppeCode, ""));
    }

    private void getMPointBalance() {
        JDialog.showLoading(this);
        GetMPointBalance gB = new GetMPointBalance(app, getMPointBalanceHandler);
        // Takes no arguments; getMPointBalanceHandler closes the loading dialog this opens.
        gB.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
    }

    private void getDiscountBalance() {
        GetDiscountBalance gBalance = new GetDiscountBalance(app, this.getDiscountBalanceHandler);
        // Queried by the app's phone number; getDiscountBalanceHandler handles the reply without a
        // loading dialog.
        gBalance.executeOnExecutor(Executors.newSingleThreadExecutor(), app.getPhone());
    }

    private void getDiscountTicketByID() {
        GetDiscountTicketByID gBalance = new GetDiscountTicketByID(app, this.getDiscountTicketByIDHandler);
        gBalance.executeOnExecutor(Executors.newSingleThreadExecutor(),
                gBalance.new Request(app.getSelectedTicketId()));
    }

    /**
     * Any running GetAmt is cancelled before a new one starts, so only one poll is active. A
     * non-null result stores the amount and opens the confirm screen. For a null result,
     * timerStatus decides: -1 resets silently, 0 shows the failure dialog, and 1 retries after one
     * second. For example, failures at 5 s keep retrying every second until the 30-second timer
     * sets the status to 0.
     */
    public final void doGetAmt() {
        if (getAmt != null && getAmt.getStatus() == AsyncTask.Status.RUNNING) {
            getAmt.cancel(true);
        }
        getAmt = new GetAmt(app, new OnTaskCompleted<String>() {

            @Override
            public void onTaskCompleted(String result) {
                if (result == null) {
                    if (timerStatus == -1) {
                        timerStatus = 0;
                    } else if (timerStatus == 0) {
                        JDialog.showDialog(PayMpayDriverRefused.this,
                                app.getString(R.string.mpay_confirm_get_price_fail_title),
                                app.getString(R.string.mpay_confirm_get_price_fail_msg),
                                app.getString(R.string.iknow),
                                null,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        // Closing the failure dialog also cancels the pending
                                        // request on the server, as the cancel button does.
                                        PromptCancelFCC07_3 k = new PromptCancelFCC07_3(app);
                                        k.executeOnExecutor(Executors.newSingleThreadExecutor(),
                                                app.mTmpMpayBean.getQrId(),
                                                app.mTmpMpayBean.getEncode());
                                        d.dismiss();
                                    }
                                }, false, null, -1
                        );
                        mask.setVisibility(View.GONE);
                    } else {
                        // Still within the waiting period: poll again shortly
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doGetAmt();
                            }
                        }, 1000);
                    }
                } else {
                    // The amount stays in the shared bean, where the confirm screen opened next
                    // can read it.
                    app.mTmpMpayBean.setAmt(result);
                    Intent goSlideActivity = new Intent(PayMpayDriverRefused.this, PayMpayConfirmV2.class);

                    Bundle bundle = new Bundle();
                    if (workId != null && workId.length() > 0) {
                        bundle.putString("workId", workId);
                    }
                    goSlideActivity.putExtras(bundle);

                    PayMpayDriverRefused.this.startActivityForResult(goSlideActivity, 4);
                    mask.setVisibility(View.GONE);
                }
            }

        });
        // The arguments are the qrId, the encode and the aKey that FCC07_OK stored.
        getAmt.executeOnExecutor(Executors.newSingleThreadExecutor(),
                app.mTmpMpayBean.getQrId(), app.mTmpMpayBean.getEncode(), app.mTmpMpayBean.getaKey());
    }

    public final void setSpecificPayMethod() {

        this.payMethodIndex = getIntent().getIntExtra("paySupportIndex", 0);
        if (app.mMpayMethod != null && app.mMpayMethod.mMPayMethodItem != null && app.mMpayMethod.mMPayMethodItem.size() > 0) {
            // Only indexes 4 and 7 are mapped. Any other index leaves selectedPay null, and
            // selectedMpaymethod is not changed. For 7, the first list item whose code is
            // "discount" is selected.
            switch (payMethodIndex) {
                case 4:
                    selectedPay = "signing";
                    break;
                case 7:
                    selectedPay = "discount";
                    break;
            }
            if (selectedPay != null) {
                for (MPayMethodItem item : app.mMpayMethod.mMPayMethodItem) {
                    if (selectedPay.equals(item.getmCode())) {
                        selectedMpaymethod = item;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every code other than the three named ones, for example "mpoint", maps to the person tab.
     * The String switch needs a non-null code.
     */
    private void setSelectedPayTabPosition() {
        String code = selectedMpaymethod.getmCode();
        switch (code) {
            case "discount":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_DISCOUNT;
                break;
            case "reimburse":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_REIMBURSE;
                break;
            case "signing":
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_COMPANY;
                break;
            default:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_PERSON;
                break;
        }
    }

    /**
     * Offers two buttons: one only closes the dialog, the other opens EditSigningFragment for the
     * current bill. The fragment's result comes back through onActivityResult with request code 2,
     * which stores the bill and negotiation and redraws the method.
     */
    private void showCreditSigningNoCreditCardDialog() {
        JDialog.showDialog(
                this,
                app.getString(R.string.note),
                app.getString(R.string.esigning_creditpay_not_selected),
                -1,
                new Object[]{
                        app.getString(R.string.iknow),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                            }
                        },
                        app.getString(R.string.esigning_creditpay_selected_title),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface d, int which) {
                                EditSigningFragment slideFragment = new EditSigningFragment();

                                Bundle args = new Bundle();
                                args.putSerializable("signing", selectedSigning);
                                args.putSerializable("nego", selectedNego);
                                args.putInt("carpool_mode", 0);
                                args.putBoolean("isShowTitleBar", true);
                                slideFragment.setArguments(args);
                                startFragment(slideFragment, "editSigningFragment", true);

                                slideFragment.setCallback(new EditSigningFragment.Callback() {
                                    @Override
                                    public void callback(Bundle bundle) {
                                        Intent i = new Intent();
                                        i.putExtras(bundle);
                                        onActivityResult(2, RESULT_OK, i);
                                    }
                                });
                            }
                        }
                }
        );
    }

    private void getPaymentRedirection() {
        // Closed by getPaymentRedirectionHandler; the request is built with the value 8.
        JDialog.showLoading(this);
        GetPaymentRedirection paymentRedirection = new GetPaymentRedirection(app, getPaymentRedirectionHandler);
        paymentRedirection.executeOnExecutor(Executors.newSingleThreadExecutor(),
                paymentRedirection.new Request(8));
    }

    public final void showReimburseErrorAlert(String message) {
        JDialog.showDialog(this, app.getString(R.string.note), message, -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Loads the stored "creditcard" cards and selects the one whose id matches the saved
     * reimbursement card id. The method view is redrawn only for "reimburse". With no match,
     * selectedReimburseCard keeps its current value.
     */
    public final void setCreditCardList() {

        ArrayList<String> cardTypes = new ArrayList<>();
        cardTypes.add("creditcard");
        PayDB payDB = new PayDB(this);
        payDB.open();
        ArrayList<PayCardBean> result = payDB.getCreditCardListByTypes(cardTypes);
        payDB.close();

        String id = getSharedPreferences("BankSetting", MODE_PRIVATE).getString("selected_reimburse_card_Id", "");

        if (result != null && result.size() > 0) {
            for (PayCardBean c : result) {
                if (c.getId().equals(id)) {
                    selectedReimburseCard = c;
                    if (selectedMpaymethod.getmCode().equals("reimburse"))
                        viewPaymethod.setPaymethod(selectedMpaymethod, false, selectedReimburseCard, app);
                    break;
                }
            }
        }
    }
}
