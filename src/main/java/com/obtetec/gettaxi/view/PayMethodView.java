/*
 * A LinearLayout row that shows one payment method as an icon and a label, with an optional change
 * link. Callers pass either a PayMethod, picked by its payUi code, or an MPayMethodItem, picked by
 * its type and code. Card methods ignore the passed item and instead show the saved card that
 * getSelectedCreditCard resolves from shared preferences and PayDB. Two optional listeners are
 * told when an e-signing method or a card is shown. init inflates the child views, and each
 * constructor runs it so the fields are set before any setPaymethod call.
 */
package com.obtetec.gettaxi.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.data.MPayMethodItem;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.pay.PayDB;

import java.util.ArrayList;
import java.util.Arrays;

public class PayMethodView extends LinearLayout {

    public ImageView imgPaymethod;
    public TextView textPaymethod;
    /**
     * Optional listener, called from setESigningBillView; when it is null, e-signing methods only
     * update the icon and text.
     */
    public ESigningAction eSigningAction;
    /**
     * Optional listener that gets the card resolved by each setCreditCardView call, including null
     * when no card applies.
     */
    public CreditCardAction creditCardAction;
    public TextView textChangPaymethod;

    public PayMethodView(Context context) {
        super(context);
        init();
    }

    public PayMethodView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PayMethodView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Dims the whole row to 30% opacity while pressed and restores it on release or cancel. It
     * returns the superclass result, so normal click handling still runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(0.3f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                break;
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Inflates view_paymethod into this layout, then looks up the three child views. Every
     * setPaymethod overload dereferences these fields, so this must run first.
     */
    public final void init() {
        View.inflate(getContext(), R.layout.view_paymethod, this);
        imgPaymethod = findViewById(R.id.img_paymethod);
        textPaymethod = findViewById(R.id.text_pay_method);
        textChangPaymethod = findViewById(R.id.text_change_paymethod);
    }

    public void setPaymethod(PayMethod payMethod) {
        setPaymethod(payMethod, true);
    }

    /**
     * Codes not listed below leave the icon and text as they were; only the change link's
     * visibility is always updated.
     */
    public void setPaymethod(PayMethod payMethod, boolean showChangBtn) {

        textChangPaymethod.setVisibility(showChangBtn ? View.VISIBLE: View.GONE);

        switch (payMethod.getPayUi()) {
            // cash
            case 0:
            // Codes 0 and 100 both render as cash.
            case 100:
                imgPaymethod.setImageResource(R.drawable.ic_cash_payment);
                textPaymethod.setText(payMethod.getTitle());
                break;
            // credit card
            case 1:
                // The PayMethod's own title is not used here; the label comes from the stored
                // card.
                setCreditCardView();
                break;
            // paper sign (copy)
            case 2:
                imgPaymethod.setImageResource(R.drawable.ic_paper_sign_payment_copy);
                textPaymethod.setText(payMethod.getTitle());

                break;
            // paper sign
            case 3:
                imgPaymethod.setImageResource(R.drawable.ic_paper_sign_payment);
                textPaymethod.setText(payMethod.getTitle());

                break;
            // electronic sign bill
            case 4:
                imgPaymethod.setImageResource(R.drawable.ic_electronic_sign_payment);
                textPaymethod.setText(payMethod.getTitle());
                // Besides the icon and title, this notifies eSigningAction, if set.
                setESigningBillView();
                break;
            // mpoint
            case 5:
                imgPaymethod.setImageResource(R.drawable.ic_mpoint_payment);
                textPaymethod.setText(payMethod.getTitle());

                break;
        }


    }

    /**
     * Casts the application context to TaxiApp, so this overload throws ClassCastException if the
     * application is another class.
     */
    public void setPaymethod(MPayMethodItem payMethod) {
        setPaymethod(payMethod, (TaxiApp) getContext().getApplicationContext());
    }

    public void setPaymethod(MPayMethodItem payMethod,TaxiApp taxiApp) {
        setPaymethod(payMethod, true,null,taxiApp);
    }


    public void setPaymethod(MPayMethodItem payMethod, PayCardBean payCardBean,TaxiApp taxiApp) {
        setPaymethod(payMethod, true,payCardBean,taxiApp);
    }



    /**
     * A null payMethod shows a transparent icon and the new-credit-card prompt. A type or code not
     * matched below leaves the view unchanged.
     */
    public void setPaymethod(MPayMethodItem payMethod, boolean showChangBtn, PayCardBean payCardBean,TaxiApp taxiApp) {

        textChangPaymethod.setVisibility(showChangBtn ? View.VISIBLE: View.GONE);


        if (payMethod != null) {
            switch (payMethod.getmType()) {
                // credit / debit card
                case 1:
                    // payCardBean is not used for type 1; the card shown is the one stored in
                    // preferences.
                    setCreditCardView();
                    break;
                // cash
                case 0:
                    imgPaymethod.setImageResource(R.drawable.ic_cash_payment);
                    textPaymethod.setText(payMethod.getmTitle());
                    break;
                // mpoint
                case 2:
                    // Only the code "mpoint" updates the view; other codes under type 2 change
                    // nothing.
                    switch (payMethod.getmCode()) {
                        case "mpoint":
                            imgPaymethod.setImageResource(R.drawable.ic_mpoint_payment);
                            textPaymethod.setText(payMethod.getmTitle());
                            break;
                    }
                    break;
                // voucher / agreement
                case 3:
                case 6:
                    switch (payMethod.getmCode()){
                        case "reimburse":
                            imgPaymethod.setImageResource(R.drawable.ic_reimburse_payment);
                            // Only the reimburse label is built by UiHelper from the title, the
                            // passed card and the app.
                            textPaymethod.setText(UiHelper.setPayMethodCardLast4(payMethod.getmTitle(),payCardBean,taxiApp));
                            break;
                        case "discount":
                            imgPaymethod.setImageResource(R.drawable.ic_discount_payment);
                            textPaymethod.setText(payMethod.getmTitle());
                            break;
                        // Any other code under types 3 and 6 is shown as an electronic-sign bill
                        // and also fires the eSigningAction callback.
                        default:
                            imgPaymethod.setImageResource(R.drawable.ic_electronic_sign_payment);
                            setESigningBillView();
                            textPaymethod.setText(payMethod.getmTitle());
                            break;
                    }
                    break;
            }
        }else{
            imgPaymethod.setImageResource(R.color.transparent);
            textPaymethod.setText(taxiApp.getString(R.string.mpay_new_credit_card));
        }
    }

    /**
     * Resolves the saved card, sets an icon and label from its cardType, and then always reports
     * the card, even null, to creditCardAction. An unknown cardType leaves the view unchanged but
     * is still reported.
     */
    public void setCreditCardView(){

        PayCardBean tmpPayCardBean = getSelectedCreditCard();

        if (tmpPayCardBean != null) {
            switch (tmpPayCardBean.getCardType()) {
                case "MASTER":
                    imgPaymethod.setImageResource(R.drawable.ic_master_card_payment);
                    // The label is memo or bank name, a hyphen, and the last four card digits. For
                    // example, memo "Work" and number "4111111111111111" give "Work-1111"; an
                    // empty memo falls back to the bank name. The number must have at least four
                    // characters or substring throws.
                    textPaymethod.setText(String.format("%s-%s", ((tmpPayCardBean.getMemoInfo() == null || tmpPayCardBean.getMemoInfo().length() == 0) ?
                            tmpPayCardBean.getBankName() : tmpPayCardBean.getMemoInfo()), tmpPayCardBean.getCardNum().substring(tmpPayCardBean.getCardNum().length() - 4)));
                    break;
                case "JCB":
                    imgPaymethod.setImageResource(R.drawable.ic_jcb_payment);
                    textPaymethod.setText(String.format("%s-%s", ((tmpPayCardBean.getMemoInfo() == null || tmpPayCardBean.getMemoInfo().length() == 0) ?
                            tmpPayCardBean.getBankName() : tmpPayCardBean.getMemoInfo()), tmpPayCardBean.getCardNum().substring(tmpPayCardBean.getCardNum().length() - 4)));
                    break;
                case "VISA":
                    imgPaymethod.setImageResource(R.drawable.ic_visa_payment);
                    textPaymethod.setText(String.format("%s-%s", ((tmpPayCardBean.getMemoInfo() == null || tmpPayCardBean.getMemoInfo().length() == 0) ?
                            tmpPayCardBean.getBankName() : tmpPayCardBean.getMemoInfo()), tmpPayCardBean.getCardNum().substring(tmpPayCardBean.getCardNum().length() - 4)));
                    break;
                case "AE":
                    imgPaymethod.setImageResource(R.drawable.ic_american_express_payment);
                    // American Express labels take the last five characters instead of four.
                    textPaymethod.setText(String.format("%s-%s", ((tmpPayCardBean.getMemoInfo() == null || tmpPayCardBean.getMemoInfo().length() == 0) ?
                            tmpPayCardBean.getBankName() : tmpPayCardBean.getMemoInfo()), tmpPayCardBean.getCardNum().substring(tmpPayCardBean.getCardNum().length() - 5)));
                    break;
                case "ANDROIDPAY":
                    imgPaymethod.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                    textPaymethod.setText(tmpPayCardBean.getCardNum());
                    break;
                // For ThirdPay cards, bankName holds a path to a logo image and memoInfo holds the
                // label.
                case "ThirdPay":
                    if ("androidpay".equals(tmpPayCardBean.getCardNum())) {
                        imgPaymethod.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                    } else {

                        // Keeps the part after the last slash: "logos/pay.png" gives "pay.png".
                        // With no slash, lastIndexOf returns -1, so the whole string is used.
                        String fileName = tmpPayCardBean.getBankName().substring(tmpPayCardBean.getBankName().lastIndexOf('/') + 1);

                        // The logo is downloaded only when it is not already in internal storage,
                        // so later calls reuse the cached file.
                        if (!UiHelper.isFileExist(getContext(), fileName)) {
                            UiHelper.downloadPNG(getContext(), tmpPayCardBean.getBankName(), fileName);
                        }
                        try {
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
                            // Decodes the cached logo from the app files directory. Any exception
                            // while building the drawable is swallowed, so the previous icon
                            // stays.
                            BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeFile(getContext().getFilesDir() + "/" + fileName, opt));
                            imgPaymethod.setImageDrawable(drawable);
                        } catch (Exception e) {}
                    }
                    textPaymethod.setText(tmpPayCardBean.getMemoInfo());
                    break;
            }
        } else {
            // Resource id 0 clears the icon when no card is selected.
            imgPaymethod.setImageResource(0);
            textPaymethod.setText(getContext().getString(R.string.mpay_confirm_paymethod_credit_card_none));
        }

        if (creditCardAction != null)
            creditCardAction.setCreditCard(tmpPayCardBean);

    }


    public final void setESigningBillView() {
        if(eSigningAction != null)
           eSigningAction.setESigningBill();
    }

    /**
     * Returns the card selected in BankSetting, or null. An empty or missing saved id returns null
     * at once without opening PayDB.
     */
    public PayCardBean getSelectedCreditCard() {
        PayCardBean tmpPayCardBean = null;
        final String id = getContext().getSharedPreferences("BankSetting", Context.MODE_PRIVATE).getString("id", "");

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("ThirdPaySetting", Context.MODE_PRIVATE);
        if (!id.equals("")) {
            PayDB payDB = new PayDB(getContext());
            payDB.open();
            // Looks up the saved id, limited to the "creditcard" type.
            tmpPayCardBean = payDB.getCreditCardByIdInTypes(getContext().getSharedPreferences("BankSetting", Context.MODE_PRIVATE).getString("id", ""),
                    new ArrayList<>(Arrays.asList("creditcard")));

            if(tmpPayCardBean == null){
                // When the id lookup finds nothing, falls back to UiHelper's own selection,
                // passing a type list that holds one empty string.
                tmpPayCardBean = UiHelper.getSelectedCreditCard(getContext(), new ArrayList<>(Arrays.asList("")));

                if(tmpPayCardBean !=null){
                    // A card whose number is "gluck-02" is replaced by the PayDB card numbered
                    // "androidpay".
                    if("gluck-02".equals(tmpPayCardBean.getCardNum())){
                        tmpPayCardBean = payDB.getCreditCardByNum("androidpay");
                    }
                }

            }
            // Closes the database after both lookups and before the preference filter below.
            payDB.close();

            // third-party cards count only when enabled in ThirdPaySetting
            if (tmpPayCardBean != null && "ThirdPay".equals(tmpPayCardBean.getCardType())) {
                // The boolean in ThirdPaySetting is keyed by the card number and defaults to
                // false, so a ThirdPay card with no flag stored is dropped.
                if (!sharedPreferences.getBoolean(tmpPayCardBean.getCardNum(), false)) {
                    tmpPayCardBean = null;
                }
            }

            return tmpPayCardBean;
        }


        return null;
    }

    public void seteSigningAction(ESigningAction eSigningAction) {
        this.eSigningAction = eSigningAction;
    }

    public void setCreditCardAction(CreditCardAction creditCardAction) {
        this.creditCardAction = creditCardAction;
    }

    /**
     * Implemented by callers that must react when an electronic-sign bill method is displayed.
     */
    public interface ESigningAction{
        void setESigningBill();
    }

    /**
     * Receives the card that setCreditCardView resolved, or null when none is selected or allowed.
     */
    public interface CreditCardAction{
        void setCreditCard(PayCardBean selectCreditCard);
    }

}
