/*
 * Keeps the server's third-party payment options in step with the local PayDB card table. It also
 * maintains two preference files: "ThirdPaySetting" holds one enabled flag per payId, and
 * "BankSetting" holds the default card id and the saved EZPay ids. thirdPayManager is the entry
 * point: it prunes stale rows, adds or updates each configured pay, then checks Google Pay
 * availability through the TapPay SDK and checks the stored EZPay binding. The EZPay checks run as
 * background tasks whose callbacks write the results back into the ezpay row.
 */
package com.obtetec.gettaxi.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.EZPayCancelBinding;
import com.obtetec.gettaxi.asynctask.EZPayConfirmBinding;
import com.obtetec.gettaxi.asynctask.EZPayGetBindingInfo;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import tech.cherri.tpdirect.api.TPDCard;
import tech.cherri.tpdirect.api.TPDConsumer;
import tech.cherri.tpdirect.api.TPDGooglePay;
import tech.cherri.tpdirect.api.TPDMerchant;
import tech.cherri.tpdirect.api.TPDServerType;
import tech.cherri.tpdirect.api.TPDSetup;
import tech.cherri.tpdirect.callback.TPDGooglePayListener;

public class ThirdPay {
    public static final String THIRD_PAY_MODE_DISABLE = "0";    //關閉
    public static final String THIRD_PAY_MODE_CUSTOMIZE = "1";  //由用戶控制
    public static final String THIRD_PAY_MODE_ENABLE = "2";     //開啟

    private String payId;
    private String title;
    private String imgUrl;
    private int seq;
    private String isShow;
    private String sw;

    private boolean isEnable;

    /**
     * Every key is required: a missing payid, name, url, seq, show or sw makes the constructor
     * throw JSONException.
     */
    public ThirdPay(JSONObject j) throws JSONException {
        payId = j.getString("payid");
        title = j.getString("name");
        imgUrl = j.getString("url");
        seq = j.getInt("seq");
        isShow = j.getString("show");
        sw = j.getString("sw");
    }

    /**
     * Each payment is handled inside its own try, so one failure is logged and the rest still run.
     * Each helper opens and closes its own PayDB, so this instance is closed before checkGooglePay
     * and checkEZPayToken start.
     */
    public static void thirdPayManager(Activity activity) {
        TaxiApp ta = (TaxiApp)activity.getApplicationContext();
        SharedPreferences sp = activity.getSharedPreferences("ThirdPaySetting", 0);
        PayDB paydb = new PayDB(activity);
        paydb.open();
        // Clears rows left under the ANDROIDPAY type and any third-party row whose pay is no
        // longer in the server list, before the list is re-added.
        paydb.deleteCreditCardType("ANDROIDPAY");
        paydb.deleteUnknowThirdPay(ta.getPaySettings().getThirdPay());

        for (ThirdPay thirdPay : ta.getPaySettings().getThirdPay()) {
            try {
                addThirdPay(activity, thirdPay);
                // The flag is read after addThirdPay because addThirdPay writes it only for rows
                // that already existed. A newly inserted pay still reads false here, so it is
                // explicitly stored as disabled.
                if (!sp.getBoolean(thirdPay.getPayId(), false)) {
                    disableThirdPay(activity, thirdPay);
                }
            } catch (Exception e) {
                CrashUtil.logException(e);
            }
        }

        paydb.close();

        checkGooglePay(activity, null);
        checkEZPayToken(activity);
    }

    /**
     * Inserts a row for a pay the table lacks. Otherwise the row is refreshed from the server data
     * and its enabled flag is copied into "ThirdPaySetting". A bound ezpay row is the exception
     * and is left untouched.
     */
    public static void addThirdPay(Context context, ThirdPay thirdPay) {
        String ezPayToken = context.getSharedPreferences("BankSetting", 0).getString("EZPayToken", "");
        PayDB paydb = new PayDB(context);
        paydb.open();
        PayCardBean thirdPayBean = paydb.getThirdPayByPayId(thirdPay.getPayId());

        if (thirdPayBean == null) {
            PayCardBean newThirdPayBean = PayCardBean.newThirdPayCardBean(thirdPay);
            paydb.insertCreditCard(newThirdPayBean);
        }
        else {
            // An ezpay row with a saved token is not overwritten; its binding is revalidated
            // instead, which requires the context to be an Activity because of the cast.
            if ("ezpay".equals(thirdPayBean.getCardNum()) && ezPayToken.length() > 0) {
                checkEZPayBindingInfo((Activity) context, ezPayToken);
            } else {
                thirdPayBean = PayCardBean.updateThirdPayCardBean(thirdPayBean, thirdPay);
                thirdPayBean.setIsEnabled(thirdPay.isEnable());
                paydb.updateThirdPay(thirdPayBean);
                context.getSharedPreferences("ThirdPaySetting", 0).edit().putBoolean(thirdPay.getPayId(), thirdPay.isEnable()).apply();
            }
        }

        paydb.close();
    }

    public static void disableThirdPay(Context context, ThirdPay thirdPay) {
        context.getSharedPreferences("ThirdPaySetting", 0).edit().putBoolean(thirdPay.getPayId(), false).apply();
    }

    /**
     * Removes the pay's card row if one exists; with no row, it does nothing.
     */
    public static void delThirdPay(Context context, ThirdPay thirdPay) {
        PayDB paydb = new PayDB(context);

        paydb.open();

        PayCardBean oldThirdPay = paydb.getThirdPayByPayId(thirdPay.getPayId());
        if (oldThirdPay != null) {
            paydb.deleteCreditCardWhere(oldThirdPay.getId());
        }

        paydb.close();
    }

    /**
     * Only a token status of "S" writes the member id, token and payment method into the ezpay row
     * and enables it. A null result or any other status changes nothing.
     */
    public static void checkEZPayBindingInfo(Activity context, String paymentToken) {
        EZPayGetBindingInfo task = new EZPayGetBindingInfo(new OnTaskCompleted<EZPayGetBindingInfo.Result>() {
            @Override
            public void onTaskCompleted(EZPayGetBindingInfo.Result result) {
                if (result != null && "S".equals(result.getPaymentTokenStatus())) {
                    PayDB paydb = new PayDB(context);
                    paydb.open();
                    PayCardBean newEZPayBean = paydb.getThirdPayByPayId("ezpay");
                    newEZPayBean.setCardKey(result.getMemberId());
                    newEZPayBean.setCardToken(paymentToken);
                    newEZPayBean.setPayMethod(result.getPaymentMethod());
                    newEZPayBean.setIsEnabled(true);
                    paydb.updateThirdPay(newEZPayBean);
                    paydb.close();
                }
            }
        });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        task.executeOnExecutor(executor, task.new Request(paymentToken));
        // shutdown stops the executor taking new work, but the submitted task still runs to
        // completion.
        executor.shutdown();
    }

    /**
     * The TapPay SDK is set up first with the app id and key from resources, so tappay_app_id must
     * be a numeric string or Integer.valueOf throws. The callback runs after the availability
     * check finishes, not before this method returns.
     */
    public static void checkGooglePay(Activity context, Runnable callBack) {
        TPDSetup.initInstance(context, Integer.valueOf(context.getString(R.string.tappay_app_id)),
                context.getString(R.string.tappay_app_key), TPDServerType.Production);

        TPDCard.CardType[] card_types =
                {TPDCard.CardType.Visa, TPDCard.CardType.MasterCard,
                        TPDCard.CardType.JCB, TPDCard.CardType.AmericanExpress};

        TPDCard.AuthMethod[] auth_methods =
                {TPDCard.AuthMethod.PanOnly, TPDCard.AuthMethod.Cryptogram3DS};

        TPDMerchant merchant = new TPDMerchant();
        merchant.setSupportedNetworks(card_types);
        merchant.setSupportedAuthMethods(auth_methods);
        merchant.setMerchantName("車資");
        TPDConsumer consumer = new TPDConsumer();
        consumer.setPhoneNumberRequired(false);
        consumer.setShippingAddressRequired(false);
        consumer.setEmailRequired(false);
        TPDGooglePay gPay = new TPDGooglePay(context, merchant, consumer);
        gPay.isGooglePayAvailable(new TPDGooglePayListener() {
            @Override
            public void onReadyToPayChecked(boolean isReadyToPay, String errorMessage) {
                // The androidpay flag is set to true whether or not Google Pay turns out to be
                // available.
                context.getSharedPreferences("ThirdPaySetting", 0).edit().putBoolean("androidpay", true).apply();
                SharedPreferences sp = context.getSharedPreferences("BankSetting", 0);
                String defaultCardId = sp.getString("id", "");
                PayDB paydb = new PayDB(context);
                paydb.open();
                if (isReadyToPay) {
                    PayCardBean newAndroidPayBean = paydb.getThirdPayByPayId("androidpay");
                    if (newAndroidPayBean == null) {
                        PayCardBean mCard = new PayCardBean();
                        mCard.setCardType("ThirdPay");
                        mCard.setCardNum("androidpay");
                        mCard.setCardLimitDate("");
                        mCard.setCardAuthNum("");
                        mCard.setEncodeNum("");
                        mCard.setCardPass("");
                        mCard.setMemo("Google Pay");
                        mCard.setBankName("");
                        // Sorting 99 is given to the Google Pay row on first insert.
                        mCard.setSorting(99);
                        mCard.setIs3dChecked(true);
                        mCard.setCardToken("");
                        mCard.setCardKey("");
                        mCard.setIsEnabled(true);

                        paydb.insertCreditCard(mCard);
                        // With no default card saved, the default becomes the first card
                        // getCreditCardList returns after the insert, which makes the new row the
                        // default only if it comes first in that list.
                        if (defaultCardId.equals("")) {     //預設信用卡不存在
                            ArrayList<PayCardBean> cards = paydb.getCreditCardList("");
                            mCard = cards.get(0);
                            sp.edit().putString("id", mCard.getId()).apply();
                        }
                    }
                    else {
                        newAndroidPayBean.setIsEnabled(true);
                        paydb.updateThirdPay(newAndroidPayBean);
                    }
                }
                else {
                    PayCardBean androidPayBean = paydb.getThirdPayByPayId("androidpay");
                    if (androidPayBean != null) {
                        // After the Google Pay row is deleted, a default card id that no longer
                        // resolves falls back to the first remaining card, or to "" when none
                        // remain.
                        paydb.deleteCreditCardWhere(androidPayBean.getId());
                        PayCardBean defaultCard = paydb.getCreditCard(defaultCardId);
                        if (defaultCard == null) {
                            ArrayList<PayCardBean> cards = paydb.getCreditCardList("");
                            if (cards.size() > 0) {
                                defaultCard = cards.get(0);
                                sp.edit().putString("id", defaultCard.getId()).apply();
                            }
                            else {
                                sp.edit().putString("id", "").apply();
                            }
                        }
                    }
                }
                paydb.close();

                // The callback runs in both branches, after the database is closed.
                if (callBack != null) {
                    callBack.run();
                }
            }
        });
    }

    public String getPayId() {
        return payId;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getSeq() {
        return seq;
    }

    public String getIsShow() {
        return isShow;
    }

    /**
     * Any show value other than "0" counts as enabled; for example "1" or "2" give true. The field
     * is recomputed on every call.
     */
    public boolean isEnable() {
        isEnable = !isShow.equals("0");
        return isEnable;
    }



    /**
     * Runs only when an ezpay row exists and is enabled. With a token it validates the binding;
     * with no token it tries to finish a pending binding from the saved member and intend ids.
     */
    public static void checkEZPayToken(Context context) {
        PayCardBean ezPayBean = getEZPayBeanFromDB(context);
        if (ezPayBean != null && ezPayBean.isEnabled()) {
            if (ezPayBean.getCardToken().length() > 0) {
                //確認有效性
                getEZPayInfo(context, ezPayBean.getCardToken());
            }
            else {
                //確認綁定
                confirmEZPayBinding(context);
            }
        }
    }

    public static PayCardBean getEZPayBeanFromDB(Context context) {
        PayDB paydb = new PayDB(context);
        paydb.open();
        PayCardBean ezPayBean = paydb.getThirdPayByPayId("ezpay");
        paydb.close();
        return ezPayBean;
    }

    /**
     * Like getEZPayBeanFromDB, this returns whatever the lookup gives, so the result is null when
     * no icashpay row exists.
     */
    public static PayCardBean getICashBeanFromDB(Context context) {
        PayDB paydb = new PayDB(context);
        paydb.open();
        PayCardBean iCashBean = paydb.getThirdPayByPayId("icashpay");
        paydb.close();
        return iCashBean;
    }

    /**
     * Blanks the stored binding (key, token, method) of one third-party pay, keeping its row.
     * For ezpay this is removeEZPayInfo, which also drops the saved EZPay ids.
     */
    public static void removeThirdPayInfo(Context context, String payId) {
        if ("ezpay".equals(payId)) {
            removeEZPayInfo(context);
            return;
        }
        PayDB paydb = new PayDB(context);
        paydb.open();
        PayCardBean bean = paydb.getThirdPayByPayId(payId);
        // A payId with no row is ignored.
        if (bean != null) {
            bean.setCardKey("");
            bean.setCardToken("");
            bean.setPayMethod("");
            paydb.updateThirdPay(bean);
        }
        paydb.close();
    }

    public static void confirmEZPayBinding(Context context) {
        final String ezpayMemberId = context.getSharedPreferences("BankSetting", 0).getString("EZPayMemberId", "");
        String ezpayIntendId = context.getSharedPreferences("BankSetting", 0).getString("EZPayIntendId", "");
        // Both saved ids must be non-empty, otherwise no request is sent.
        if (ezpayMemberId.length() > 0 && ezpayIntendId.length() > 0) {
            EZPayConfirmBinding task = new EZPayConfirmBinding(new OnTaskCompleted<EZPayConfirmBinding.Result>() {
                @Override
                public void onTaskCompleted(EZPayConfirmBinding.Result result) {
                    // Success needs apiRet 1 and a token other than the literal text "null". On
                    // success, the binding is stored and then validated straight away through
                    // getEZPayInfo.
                    if (result != null && result.getApiRet() == 1 && !"null".equals(result.getPaymentToken())) {
                        PayDB paydb = new PayDB(context);
                        paydb.open();
                        PayCardBean newEZPayBean = paydb.getThirdPayByPayId("ezpay");
                        newEZPayBean.setCardKey(ezpayMemberId);
                        newEZPayBean.setCardToken(result.getPaymentToken());
                        newEZPayBean.setPayMethod(result.getPaymentMethod());
                        newEZPayBean.setIsEnabled(true);
                        paydb.updateThirdPay(newEZPayBean);
                        paydb.close();

                        getEZPayInfo(context, result.getPaymentToken());
                    }
                }
            });
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(ezpayMemberId, ezpayIntendId));
        }
    }

    public static void getEZPayInfo(Context context, String paymentToken) {
        EZPayGetBindingInfo task = new EZPayGetBindingInfo(new OnTaskCompleted<EZPayGetBindingInfo.Result>() {
            @Override
            public void onTaskCompleted(EZPayGetBindingInfo.Result result) {
                // Any status other than "S" shows a binding-expired notice whose OK button clears
                // the EZPay data. A null result shows nothing.
                if (result != null && !"S".equals(result.getPaymentTokenStatus())) {
                    JDialog.showDialog(
                            context,
                            context.getString(R.string.note),
                            context.getString(R.string.mpay_ez_pay_binding_expired),
                            context.getString(R.string.ok),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    removeEZPayInfo(context);
                                    dialogInterface.dismiss();
                                }
                            },
                            false,
                            null,
                            -1);
                }
            }
        });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        task.executeOnExecutor(executor, task.new Request(paymentToken));
        executor.shutdown();
    }

    /**
     * The token and member id are read before removeEZPayInfo erases them, so the cancel request
     * still carries them. Local data is cleared no matter what the server returns, since the
     * callback ignores the result.
     */
    public static void cancelEZPayBinding(Context context) {
        final String paymentToken = context.getSharedPreferences("BankSetting", 0).getString("EZPayToken", "");
        final String memberId = context.getSharedPreferences("BankSetting", 0).getString("EZPayMemberId", "");
        removeEZPayInfo(context);
        EZPayCancelBinding task = new EZPayCancelBinding(new OnTaskCompleted<EZPayCancelBinding.Result>() {
            @Override
            public void onTaskCompleted(EZPayCancelBinding.Result result) {

            }
        });
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(memberId, paymentToken));
    }

    public static void removeEZPayInfo(Context context) {
        // commit writes each removal synchronously, so the keys are gone before the database row
        // is blanked.
        context.getSharedPreferences("BankSetting", 0).edit().remove("EZPayToken").commit();
        context.getSharedPreferences("BankSetting", 0).edit().remove("EZPayMemberId").commit();
        context.getSharedPreferences("BankSetting", 0).edit().remove("EZPayIntendId").commit();

        PayDB paydb = new PayDB(context);
        paydb.open();
        PayCardBean ezPayBean = paydb.getThirdPayByPayId("ezpay");
        // The row is kept with its enabled flag unchanged; only its key, token and method are
        // blanked.
        ezPayBean.setCardKey("");
        ezPayBean.setCardToken("");
        ezPayBean.setPayMethod("");
        paydb.updateThirdPay(ezPayBean);
        paydb.close();
    }
}
