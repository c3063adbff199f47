/*
 * Shows the payment methods a caller offers, split into cash, saved credit cards, Google Pay
 * cards, third-party pay cards and other methods, and returns the user's pick. The launching
 * intent carries either a "paymethod" list of PayMethod grouped by payUi, or an "mpaymethod" list
 * of MPayMethodItem grouped by type with lock flags; with neither, the activity finishes. Card
 * rows come from PayDB and are filtered per list, and every ListView is sized to the sum of its
 * measured rows. A tap writes the chosen index, and for card rows the card too, into the launching
 * intent and returns RESULT_OK. Adding a card or binding a third-party account goes through
 * sub-activities whose results rebuild the lists.
 */
package com.obtetec.gettaxi.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Wallet;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.PayCardAdapter;
import com.obtetec.gettaxi.adapter.PaymethodAdapter;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.PartnerSalesItem;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.data.ThirdPay;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.ArrayList;

public class PaySelectPaymethod extends ModuleActivity {

    private MtaxiButton btnNewCreditCard;
    private MtaxiButton btnClose;
    private ListView listViewCreditCard;
    private ListView listViewGooglePay;
    private ListView listViewCash;
    private ListView listViewThirdPay;
    private ListView listViewOther;
    private LinearLayout layoutCreditCard;
    private LinearLayout layoutCash;
    private LinearLayout layoutOther;

    private SharedPreferences bankSetting;

    /**
     * Index of the caller's current method, -1 when the extra is absent; handed to every
     * PaymethodAdapter built for the cash and other lists.
     */
    private int selectedPaymethod;
    /**
     * Id of the caller's current card, given to each PayCardAdapter; in signing mode it is
     * replaced by the id of a newly added card and later used by autoSelectCreditCard.
     */
    private String selectedCardId;
    /**
     * Set at the end of init from the "mode" extra, defaulting to "normal"; only the value
     * "signing" changes behaviour (new-card refresh and returning the card on close).
     */
    private String mode;

    private ArrayList<PayMethod> payMethods;
    private ArrayList<String> creditLock;
    private Address address;

    private GoogleApiClient googleApiClient;

    /**
     * First credit-card method found in the input; its index is returned for a tap on any card
     * row, whether credit card, Google Pay or third-party. Card lists are made visible only after
     * it is set.
     */
    private PayMethod payMethodCreditCard = null;

    /**
     * Request codes for startActivityForResult; onActivityResult tells the new-card and
     * EZPay-binding flows apart by them.
     */
    public final static int NEWCREDITCARD = 100;
    public final static int NEWEZPAY = 200;

    /**
     * Lock flags are read only in the "mpaymethod" path; isLockGLuck also filters the third-party
     * list in setThirdPayList.
     */
    private boolean isLockThirdPay;
    private boolean isLockOther;
    private boolean isLockGLuck;
    private boolean isLockSigning;
    private boolean isLockGooglePay = false;
    private ArrayList<MPayMethodItem> mPayMethodItems;
    //商务契约用车时的付款方式限制
    private ArrayList<PartnerSalesItem.BankAllowed> bankAllowedList;

    /**
     * Reads the selected method and card before init, because init builds the adapters that
     * receive them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_select_paymethod);

        Intent intent = getIntent();
        selectedPaymethod = intent.getIntExtra("selected_paymethod",-1);
        selectedCardId = intent.getStringExtra("selected_card_id");

        findView();
        setClick();
        init();
    }


    /**
     * Google Pay availability is rechecked on every resume and the Google Pay rows rebuilt in the
     * callback; the list's visibility is left unchanged, so it stays hidden unless init showed it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ThirdPay.checkGooglePay(this, () -> {
            //檢查結束後更新當前的付款方式清單
            setGooglePayList();
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new card is taken over only in signing mode and only when the result carries
        // "card_id": the id becomes the selection and the credit-card list is rebuilt so the new
        // card appears as selected.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEWCREDITCARD && resultCode == RESULT_OK) {
            if(mode.equals("signing")) {
                if (data.hasExtra("card_id")) {
                    selectedCardId = data.getStringExtra("card_id");
                    refreshCreditCard();
                }
            }
        }
        // After a successful EZPay binding the third-party list is rebuilt from PayDB.
        if(requestCode == NEWEZPAY && resultCode == RESULT_OK) {
            setThirdPayList();
        }
    }

    /**
     * Every section starts hidden; init reveals only those the input provides. The credit-card and
     * cash lists are not hidden themselves, since their enclosing layouts control whether they
     * show.
     */
    private void findView() {
        btnNewCreditCard = findViewById(R.id.btn_new_credit_card);
        btnClose = findViewById(R.id.btn_close);
        layoutCreditCard = findViewById(R.id.layout_paymethod_credit_card);
        layoutCreditCard.setVisibility(View.GONE);
        layoutCreditCard = findViewById(R.id.layout_paymethod_credit_card);
        layoutCash = findViewById(R.id.layout_paymethod_cash);
        layoutCash.setVisibility(View.GONE);
        layoutOther = findViewById(R.id.layout_paymethod_other);
        layoutOther.setVisibility(View.GONE);
        listViewCreditCard = findViewById(R.id.list_credit_card);
        listViewGooglePay = findViewById(R.id.list_google_play);
        listViewGooglePay.setVisibility(View.GONE);
        listViewCash = findViewById(R.id.list_cash);
        listViewThirdPay = findViewById(R.id.list_third_pay);
        listViewThirdPay.setVisibility(View.GONE);
        listViewOther = findViewById(R.id.list_other);
        listViewOther.setVisibility(View.GONE);
    }

    /**
     * Fills the sections from one of two input forms and finally decides whether the "other"
     * layout is visible.
     */
    private void init(){
        bankSetting = getSharedPreferences("BankSetting",MODE_PRIVATE);
        ArrayList<PayMethod> cashList = new ArrayList<>();
        ArrayList<PayMethod> otherList = new ArrayList<>();

        Intent intent = getIntent();
        if(intent.hasExtra("paymethod")){
            try {
                boolean isShowCash = false, isShowCreditCard = false, isShowOther = false;
                payMethods = (ArrayList<PayMethod>) intent.getSerializableExtra("paymethod");
                for(PayMethod payMethod : payMethods){
                    // payUi 0 goes to cash, 1 to credit card (only the first such method is kept),
                    // 2–5, 7 and 8 to other; any other value is dropped.
                    switch (payMethod.getPayUi()){
                        case 0:
                            cashList.add(payMethod);
                            isShowCash = true;
                            break;
                        case 1:
                            if(payMethodCreditCard==null){
                                payMethodCreditCard = payMethod;
                                creditLock = payMethod.getCreditLock();
                            }
                            isShowCreditCard = true;
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                            otherList.add(payMethod);
                            isShowOther = true;
                            break;
                    }
                }
                if(isShowCash){
                    showCash(cashList);
                }
                if(isShowCreditCard){
                    showCreditCard();
                    // Google Pay and third-party lists appear only when the card method has a
                    // non-null creditLock list that lacks "creditcard"; a null creditLock hides
                    // both.
                    if(creditLock != null && !creditLock.contains("creditcard")) {
                        showGooglePay();
                        showThirdPay();
                    }
                }
                if(isShowOther){
                    showOther(otherList);
                }
                // The origin address is needed later to open the EZPay binding page from a card
                // tap.
                if(intent.hasExtra("originAddr")){
                    address = (Address) intent.getSerializableExtra("originAddr");
                }
            } catch (Exception e) {
                // Any failure while reading or grouping the list is logged, and the sections
                // filled so far stay on screen.
                CrashUtil.logException(e);
            }
        } else if(intent.hasExtra("mpaymethod")) {
            // Each flag is true only when its extra is present and set to true.
            isLockThirdPay = intent.hasExtra("isLockThirdPay") && intent.getBooleanExtra("isLockThirdPay", false);
            isLockOther = intent.hasExtra("isLockOther") && intent.getBooleanExtra("isLockOther", false);
            isLockGLuck = intent.hasExtra("isLockGLuck") && intent.getBooleanExtra("isLockGLuck", false);
            isLockSigning = intent.hasExtra("isLockSigning") && intent.getBooleanExtra("isLockSigning", false);
            isLockGooglePay = intent.hasExtra("isLockGooglePay") && intent.getBooleanExtra("isLockGooglePay", false);
            // Non-empty, this list restricts which cards a tap may return; see isBankAllowed.
            bankAllowedList = intent.hasExtra("bankAllowedList") ? (ArrayList<PartnerSalesItem.BankAllowed>)intent.getSerializableExtra("bankAllowedList"): null;
            try {
                mPayMethodItems = (ArrayList<MPayMethodItem>) intent.getSerializableExtra("mpaymethod");
                // The position i becomes the PayMethod index, so the returned "paymethod" is a
                // position in the mpaymethod list. Example: items [type 2 "mpoint", type 1 card]
                // give the card method index 1, and tapping any card row returns 1.
                for (int i = 0; i < mPayMethodItems.size(); i++) {
                        switch (mPayMethodItems.get(i).getmType()) {
                            // Only the first type-1 item counts; Google Pay is suppressed by
                            // isLockSigning, third-party pay by isLockThirdPay.
                            case 1:
                                if (payMethodCreditCard == null) {
                                    payMethodCreditCard = new PayMethod(i, mPayMethodItems.get(i).getmTitle(), 1, false);
                                    showCreditCard();
                                    if (!isLockSigning) {
                                        showGooglePay();
                                    }
                                    if (!isLockThirdPay) {
                                        showThirdPay();
                                    }
                                }
                                break;
                            case 2:
                                // Type 2 is offered only for code "mpoint" (payUi 5). A null code
                                // throws into the catch below, which skips all later items.
                                if (mPayMethodItems.get(i).getmCode().equals("mpoint")) {
                                    otherList.add(new PayMethod(i, mPayMethodItems.get(i).getmTitle(), 5, false));
                                }
                                break;
                            case 3:
                                // Type 3 with code "discount" maps to payUi 7; any other type-3
                                // code maps to payUi 4 unless isLockSigning is set.
                                if (mPayMethodItems.get(i).getmCode().equals("discount")) {
                                    otherList.add(new PayMethod(i, mPayMethodItems.get(i).getmTitle(), 7, false));
                                } else {
                                    if(!isLockSigning) {
                                        otherList.add(new PayMethod(i, mPayMethodItems.get(i).getmTitle(), 4, false));
                                    }
                                }
                                break;
                        }
                }

                // The other list is shown only when it has entries and isLockOther is not set.
                if (otherList.size() > 0) {
                    if(!isLockOther) {
                        showOther(otherList);
                    }
                }

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            // finish() does not return, so mode, the alert and the visibility update below still
            // run.
            finish();
        }
        mode = intent.hasExtra("mode") ? intent.getStringExtra("mode") : "normal";

        //第三方支付新增綁定回來的，不進行自動帶回該卡付款進行訂單建立
        showEZPayBindingAlert();

        // Final say on the "other" layout: visible when either the other or the third-party list
        // has rows, overriding what showOther set. A list that never got an adapter counts as zero
        // rows.
        layoutOther.setVisibility(listViewOther.getCount() > 0 || listViewThirdPay.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showCreditCard() {
        layoutCreditCard.setVisibility(View.VISIBLE);
        setCreditCardList();
    }

    private void showGooglePay() {
        listViewGooglePay.setVisibility(View.VISIBLE);
        setGooglePayList();
    }

    private void showThirdPay() {
        listViewThirdPay.setVisibility(View.VISIBLE);
        setThirdPayList();
    }

    /**
     * Rebuilding the credit-card list is the same work as showing it.
     */
    private void refreshCreditCard() {
        showCreditCard();
    }

    private void showCash(ArrayList<PayMethod> paymethodList){
        layoutCash.setVisibility(View.VISIBLE);
        // Cash methods share the generic method-list builder with the "other" section.
        setPaymtehodList(listViewCash, paymethodList);
    }

    private void showOther(ArrayList<PayMethod> paymethodList){
        layoutOther.setVisibility(View.VISIBLE);
        listViewOther.setVisibility(View.VISIBLE);
        setPaymtehodList(listViewOther, paymethodList);
    }

    /**
     * Reads cards of type "creditcard" from PayDB, opening the database only around the single
     * query.
     */
    private void setCreditCardList(){
        ArrayList<String> cardTypes = new ArrayList<>();
        cardTypes.add("creditcard");

        PayDB db = new PayDB(this);
        db.open();
        ArrayList<PayCardBean> creditCardList = db.getCreditCardListByTypes(cardTypes);
        db.close();

        PayCardAdapter payCardAdapter = new PayCardAdapter(this, creditCardList, selectedCardId);
        listViewCreditCard.setAdapter(payCardAdapter);

        // Sizes the list to hold all rows, each measured with unspecified width and height plus a
        // per-row gap of 0.5×density+1 px. The int compound assignment truncates after each row:
        // at density 2.625 with 120 px rows, each row adds (int)(120+2.3125) = 122, so 3 rows give
        // 366.
        int totalHeight = 0;
        for (int i = 0; i < payCardAdapter.getCount(); i++) {
            View listItem = payCardAdapter.getView(i, null, listViewCreditCard);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() + (0.5*Resources.getSystem().getDisplayMetrics().density + 1);
        }

        // The height is written into the list's existing LayoutParams object.
        ViewGroup.LayoutParams params = listViewCreditCard.getLayoutParams();
        params.height = totalHeight;
    }

    /**
     * Keeps only "ThirdPay" cards whose card number is "androidpay".
     */
    private void setGooglePayList() {
        PayDB db = new PayDB(this);
        db.open();
        ArrayList<PayCardBean> creditCardByType = db.getCreditCardListByType("ThirdPay");
        db.close();

        ArrayList<PayCardBean> googlePayCardList=new ArrayList<>();
        for(PayCardBean payCard : creditCardByType){
            // The constant is compared on the left, so a null card number is simply skipped.
            if("androidpay".equals(payCard.getCardNum())){
                googlePayCardList.add(payCard);
            }
        }

        PayCardAdapter payCardAdapter = new PayCardAdapter(this, googlePayCardList, selectedCardId);
        listViewGooglePay.setAdapter(payCardAdapter);

        int totalHeight = 0;
        for (int i = 0; i < payCardAdapter.getCount(); i++) {
            View listItem = payCardAdapter.getView(i, null, listViewGooglePay);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() + (0.5*Resources.getSystem().getDisplayMetrics().density + 1);
        }

        ViewGroup.LayoutParams params = listViewGooglePay.getLayoutParams();
        params.height = totalHeight;
    }

    /**
     * Keeps "ThirdPay" cards that are not "androidpay", are enabled, are not "gluck-02" while
     * isLockGLuck is set, and are switched on in the "ThirdPaySetting" preferences.
     */
    private void setThirdPayList(){
        PayDB db = new PayDB(this);
        db.open();
        ArrayList<PayCardBean> cardBeans = db.getCreditCardListByType("ThirdPay");
        db.close();

        SharedPreferences cacheThirdPaySettings = getSharedPreferences("ThirdPaySetting", MODE_PRIVATE);
        boolean enableState;
        ArrayList<PayCardBean> cardBeansSelect=new ArrayList<>();
        for(PayCardBean payCard : cardBeans){
            // The preference key is the card number; an absent key reads as false, so a card with
            // no stored setting is left out.
            enableState=cacheThirdPaySettings.getBoolean(payCard.getCardNum(),false);
            if(!"androidpay".equals(payCard.getCardNum()) && payCard.isEnabled() && !("gluck-02".equals(payCard.getCardNum()) && isLockGLuck) && enableState) {
                cardBeansSelect.add(payCard);
            }
        }

        PayCardAdapter payCardAdapter = new PayCardAdapter(this, cardBeansSelect, selectedCardId);
        listViewThirdPay.setAdapter(payCardAdapter);

        int totalHeight = 0;
        for (int i = 0; i < payCardAdapter.getCount(); i++) {
            View listItem = payCardAdapter.getView(i, null, listViewThirdPay);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() + (0.5*Resources.getSystem().getDisplayMetrics().density + 1);
        }

        ViewGroup.LayoutParams params = listViewThirdPay.getLayoutParams();
        params.height = totalHeight;
    }

    /**
     * Shared by the cash and other sections; sizing follows the same row-sum rule as the card
     * lists.
     */
    private void setPaymtehodList(ListView listView, ArrayList<PayMethod> paymethods){
        PaymethodAdapter paymethodAdapter = new PaymethodAdapter(this, paymethods, selectedPaymethod);
        listView.setAdapter(paymethodAdapter);

        int totalHeight = 0;
        for (int i = 0; i < paymethodAdapter.getCount(); i++) {
            View listItem = paymethodAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() + (0.5*Resources.getSystem().getDisplayMetrics().density + 1);
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
    }

    /**
     * Card lists share one click handler and cash/other share another, because card rows hold
     * PayCardBean and method rows hold PayMethod.
     */
    private void setClick(){
        btnClose.setOnClickListener(view -> {
            // In signing mode this may already set RESULT_OK with the chosen card before the
            // activity closes.
            autoSelectCreditCard();//綁定信用卡模式下，按下關閉時帶回所選的卡
            finish();
        });
        btnNewCreditCard.setOnClickListener(view -> {
            Intent intent = new Intent(PaySelectPaymethod.this, PayNewCreditCard.class);
            startActivityForResult(intent, NEWCREDITCARD);
        });
        listViewCreditCard.setOnItemClickListener(returnCreditCardPaymethod());
        listViewGooglePay.setOnItemClickListener(returnCreditCardPaymethod());
        listViewCash.setOnItemClickListener(returnPaymethod());
        listViewThirdPay.setOnItemClickListener(returnCreditCardPaymethod());
        listViewOther.setOnItemClickListener(returnPaymethod());
    }

    /**
     * Handles a tap on a card row: applies the bank restriction, routes an unbound EZPay card to
     * binding, or else returns the card with the credit-card method index.
     */
    private AdapterView.OnItemClickListener returnCreditCardPaymethod() {
        return (adapterView, view, i, l) -> {
            PayCardBean payCardBean = (PayCardBean) adapterView.getItemAtPosition(i);
            //商务契约用车时的付款方式限制
            if(bankAllowedList != null && bankAllowedList.size() > 0 && !isBankAllowed(payCardBean)) {
                return;
            }

            // An EZPay card with an empty token opens the binding page, but only when an origin
            // address is known; without one, the card is returned like any other.
            if(getString(R.string.mpay_ez_pay).equals(payCardBean.getCardNum()) && payCardBean.getCardToken().length() == 0 && address != null) {
                //進入第三方支付綁定設定頁
                Intent intent = new Intent(PaySelectPaymethod.this, PayNewEZPay.class);
                Bundle bundle = new Bundle();
                bundle.putString("page", "paymethod");
                bundle.putSerializable("originAddr", address);
                intent.putExtras(bundle);
                startActivityForResult(intent, NEWEZPAY);
            } else {
                //帶回所選的卡作為付款方式，並記住此卡
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putInt("paymethod", payMethodCreditCard.getIndex());
                bundle.putString("card_id", payCardBean.getId());
                bundle.putSerializable("selectedCreditCard", payCardBean);
                bankSetting.edit().putString("id", payCardBean.getId()).apply();

                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
    }

    /**
     * Handles a tap on a cash or other row, returning only that method's index.
     */
    private AdapterView.OnItemClickListener returnPaymethod() {
        return (adapterView, view, i, l) -> {
            PayMethod payMethod = (PayMethod) adapterView.getItemAtPosition(i);
            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            bundle.putInt("paymethod", payMethod.getIndex());
            intent.putExtras(bundle);
            setResult(RESULT_OK,intent);
            finish();
        };
    }

    /**
     * Runs only while app.isAndroidReady is false. It asks Wallet whether Google Pay can be used,
     * then updates the shared flag, the ANDROIDPAY card in PayDB and the remembered card id to
     * match.
     */
    private void checkGooglePay(){
        if (!app.isAndroidReady) {
            try {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(Wallet.API,
                                new Wallet.WalletOptions.Builder()
                                        .setEnvironment(1)
                                        .build())
                        .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                Log.e("PaySelectPaymehtod", "google pay connection failed.");
                            }
                        })
                        .build();
                Wallet.Payments.isReadyToPay(googleApiClient)
                        .setResultCallback(new ResultCallback<BooleanResult>() {
                            @Override
                            public void onResult(BooleanResult booleanResult) {
                                SharedPreferences bankSettings = bankSetting;
                                // The remembered id defaults to an empty string when none is
                                // stored.
                                String id = bankSettings.getString("id", "");
                                PayDB db = new PayDB(PaySelectPaymethod.this);
                                db.open();
                                if (booleanResult.getStatus().isSuccess()) {
                                    // Ready: an ANDROIDPAY card is inserted only if none exists
                                    // yet, and it becomes the remembered card only when no card
                                    // was remembered before.
                                    if (booleanResult.getValue()) {
                                        app.isAndroidReady = true;
                                        PayCardBean card = db.getCreditCardByType("ANDROIDPAY");
                                        if (card == null) {
                                            card = new PayCardBean();
                                            card.setCardType("ANDROIDPAY");
                                            card.setCardNum("Google Pay");
                                            card.setCardLimitDate("");
                                            card.setCardAuthNum("");
                                            card.setEncodeNum("");
                                            card.setCardPass("");
                                            card.setMemo("");
                                            card.setBankName("");
                                            card.setSorting(99);
                                            card.setIs3dChecked(true);
                                            card.setCardToken("");
                                            card.setCardKey("");
                                            card.setIsEnabled(true);
                                            db.insertCreditCard(card);
                                            if (id.equals("")) {
                                                // The card is read back from the database so its
                                                // stored id can be saved.
                                                card = db.getCreditCardByType("ANDROIDPAY");
                                                bankSettings.edit().putString("id", card.getId()).apply();
                                            }
                                        }
                                    } else {
                                        // Not ready: ANDROIDPAY cards are deleted. If the
                                        // remembered card no longer exists, the first card from
                                        // getCreditCardList takes its place, or an empty id when
                                        // there are none.
                                        app.isAndroidReady = false;
                                        db.deleteCreditCardType("ANDROIDPAY");
                                        PayCardBean card = db.getCreditCard(id);
                                        if (card == null) {
                                            ArrayList<PayCardBean> cardList = db.getCreditCardList("");
                                            if (cardList.size() > 0) {
                                                bankSettings.edit().putString("id", cardList.get(0).getId()).apply();
                                            } else {
                                                bankSettings.edit().putString("id", "").apply();
                                            }
                                        }
                                    }
                                } else {
                                    // A failed status is treated the same as "not ready".
                                    app.isAndroidReady = false;
                                    db.deleteCreditCardType("ANDROIDPAY");
                                    PayCardBean card = db.getCreditCard(id);
                                    if (card == null) {
                                        ArrayList<PayCardBean> cardList = db.getCreditCardList("");
                                        if (cardList.size() > 0) {
                                            bankSettings.edit().putString("id", cardList.get(0).getId()).apply();
                                        } else {
                                            bankSettings.edit().putString("id", "").apply();
                                        }
                                    }
                                }
                                // The database is closed after every branch, since each one uses
                                // it.
                                db.close();
                            }
                        });
            } catch (Exception e) {
                // Any exception while building the client or requesting readiness marks Google Pay
                // as unavailable.
                app.isAndroidReady = false;
                Log.e(TAG, String.format("w+: %s", e.toString()));
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Shows a binding-success dialog once when the app's scheme data has "mode" equal to the EZPay
     * string. The key is removed first so later calls do not repeat the dialog.
     */
    private void showEZPayBindingAlert() {
        if (app.getSchemeData() != null && app.getSchemeData().getString("mode") != null && getString(R.string.mpay_ez_pay).equals(app.getSchemeData().getString("mode"))) {
            app.getSchemeData().remove("mode");
            JDialog.showDialog(PaySelectPaymethod.this, getString(R.string.note), getString(R.string.mpay_ez_pay_binding_success),-1, new Object[]{getString(R.string.iknow), (DialogInterface.OnClickListener) (dialog, which) -> dialog.dismiss()});
        }
    }

    private void autoSelectCreditCard() {
        //當是做綁定信用卡進入這個頁面時，需要在按下關閉時帶回綁定的卡，其他狀況不需要
        if (mode.equals("signing") && listViewCreditCard.getAdapter() != null && listViewCreditCard.getAdapter().getCount() > 0 && selectedCardId != null) {
            PayCardBean selectedCreditCard = null;
            ArrayList<PayCardBean> creditCards = ((PayCardAdapter) (listViewCreditCard.getAdapter())).getList();
            // Loops over every card without stopping, so if ids repeat, the last match wins.
            for (PayCardBean pcb : creditCards) {
                if (pcb.getId().equals(selectedCardId)) {
                    selectedCreditCard = pcb;
                }
            }
            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selectedCreditCard", selectedCreditCard);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * A card passes when some allowed entry with a non-null pin list has the card's type and a pin
     * whose decimal text equals the card number's first six characters. Example: pin 412345 and
     * card "4123456789012345" give prefix "412345", so the card is allowed.
     */
    private boolean isBankAllowed(PayCardBean payCardBean) {
        String msg_bankName = "";
        for (PartnerSalesItem.BankAllowed bankItem : bankAllowedList) {
            if (bankItem.getCardPin() != null && bankItem.getType().equals(payCardBean.getCardType())) {
                // The bank name shown in the dialog comes from the last entry whose type matched,
                // or stays empty when no type matched.
                msg_bankName = bankItem.getBankName();
                for(Integer pin: bankItem.getCardPin()) {
                    if(String.valueOf(pin.intValue()).equals(payCardBean.getCardNum().substring(0, 6))) {
                        return true;
                    }
                }
            }
        }
        // On rejection, "@bankname" in the message is replaced with that name, and dismissing the
        // dialog closes the activity without a result.
        JDialog.showDialog(PaySelectPaymethod.this, getString(R.string.note), getString(R.string.point_partner_valid_card_msg).replace("@bankname", msg_bankName),-1, new Object[]{getString(R.string.iknow), (DialogInterface.OnClickListener) (dialog, which) -> {
            dialog.dismiss();
            finish();
        }});
        return false;
    }
}
