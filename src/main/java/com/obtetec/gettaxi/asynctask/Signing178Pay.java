/*
 * Submits a signing-account payment to the payment gateway in the background and returns the work
 * id the server assigns. doInBackground builds one JSON body from the Request, the app's phone and
 * group, and the signing, negotiation and card beans held in app.mTmpMpayBean. buildDispatchJson
 * and buildPayJson supply the dispatch and pay blocks. The listener receives the result through
 * onPostExecute: a non-empty work id, or null when the reply lacks one or any step throws. The
 * beans are read at run time, so they must be set on the app before execute is called.
 */
package com.obtetec.gettaxi.asynctask;

import android.os.AsyncTask;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Signing178Pay extends AsyncTask<Signing178Pay.Request, Void, String> {

    private TaxiApp app;
    private OnTaskCompleted<String> listener;

    public Signing178Pay(TaxiApp app, OnTaskCompleted listener) {
        this.app = app;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Request... params) {
        HttpConnection connection = new HttpConnection();
        try {
            // Only the first Request is read; a call with none throws inside the try and ends with
            // null.
            Request p = params[0];

            //  voucher
            JSONObject voucher = new JSONObject();

            // Carries only pay_method_v2 forward, to be copied into the pay block built below.
            JSONObject mThirdPay = new JSONObject();

            JSONObject mThirdPayToken = new JSONObject();

            JSONObject mCc = new JSONObject();

            // Stays empty and is sent as the "coupon" block.
            JSONObject mRs = new JSONObject();

            // Both beans come from shared app state. A null signing bean yields a voucher of empty
            // strings, and a null negotiation bean marks the voucher as not negotiated.
            PaySigningBean paySigningBean = app.mTmpMpayBean.getSigningBean();
            PpeNegoMsgBean ppeNegoMsgBean = app.mTmpMpayBean.getNegoBean();

            if (paySigningBean != null) {
                voucher.put("id", paySigningBean.getSigningNo());
                // Free-text fields swap |, \ and / for their fullwidth forms, so "Sales/North|B"
                // is sent as "Sales／North｜B"; a null field throws here and the task ends with
                // null.
                voucher.put("depno", paySigningBean.getDepartment().replace("|", "｜").replace("\\", "＼").replace("/", "／"));
                voucher.put("pp_memo", paySigningBean.getMemo().replace("|", "｜").replace("\\", "＼").replace("/", "／"));
                voucher.put("bill_type", paySigningBean.getMode());
                voucher.put("ppe_comid", paySigningBean.getCompanyId());
                voucher.put("discount_percent", paySigningBean.getDiscountPercent());
                voucher.put("lmtgrp", paySigningBean.getLmtgrp());

                // With a negotiation bean, the voucher carries its price, driver memo and both
                // addresses under nego "Y"; otherwise the same keys are present but empty, under
                // nego "N".
                if (ppeNegoMsgBean != null) {
                    voucher.put("nego", "Y");
                    voucher.put("nego_fee", ppeNegoMsgBean.getPrice());
                    voucher.put("memo", ppeNegoMsgBean.getDrv_memo());
                    voucher.put("nego_on_addr", ppeNegoMsgBean.getOn_addr());
                    voucher.put("nego_of_addr", ppeNegoMsgBean.getOf_addr());
                } else {
                    voucher.put("nego", "N");
                    voucher.put("nego_fee", "");
                    voucher.put("memo", "");
                    voucher.put("nego_on_addr", "");
                    voucher.put("nego_of_addr", "");
                }

                voucher.put("prj_id", paySigningBean.getProjectId().replace("|", "｜").replace("\\", "＼").replace("/", "／"));
                voucher.put("reason", paySigningBean.getReason().replace("|", "｜").replace("\\", "＼").replace("/", "／"));

            } else {
                voucher.put("id", "");
                voucher.put("nego", "");
                voucher.put("nego_fee", "");
                voucher.put("dynamic_flag", "");
                voucher.put("dynamic_flag_flag", "");
                voucher.put("dispatch_cond", "");
                voucher.put("dispatch_cond_flag", "");
                voucher.put("depno", "");
                voucher.put("memo", "");
                voucher.put("pp_memo", "");
                voucher.put("prj_id", "");
                voucher.put("reason", "");
                voucher.put("bill_type", "");
                voucher.put("ppe_comid", "");
                voucher.put("discount_percent", "");
                voucher.put("lmtgrp", "");
            }

            // ccard
            mCc.put("card_no", "");
            // The card block starts with every field empty and the gateway fixed, so all its keys
            // are sent even when no card applies.
            mCc.put("card_no_4", "");
            mCc.put("card_no_6", "");
            mCc.put("card_type", "");
            mCc.put("cc_reward", "");
            mCc.put("cc_key", "");
            mCc.put("cc_token", "");
            mCc.put("cc_gw", "tappay");

            // Card details are filled only for bill mode "3" with a card bean whose type is not
            // "ThirdPay"; other modes keep the empty card block.
            if (app.mTmpMpayBean.getSigningBean().getMode().equals("3") && (app.mTmpMpayBean.getCardBean() != null)
                    && !app.mTmpMpayBean.getCardBean().getCardType().equals("ThirdPay")) {
                PayCardBean payCardBean = app.mTmpMpayBean.getCardBean();
                // A card of type "ANDROIDPAY" sends only its type, as pay_method_v2, and leaves
                // the card block empty.
                if ("ANDROIDPAY".equals(app.mTmpMpayBean.getCardBean().getCardType())) {
                    mThirdPay.put("pay_method_v2", payCardBean.getCardType());
                } else if ("ThirdPay".equals(app.mTmpMpayBean.getCardBean().getCardType())) {
                    mThirdPay.put("pay_method_v2", payCardBean.getCardNum());
                    if ("ezpay".equals(payCardBean.getCardNum())) {
                        mThirdPayToken.put("token", payCardBean.getCardToken());
                    }
                } else {
                    // Any other card fills the block; the encoded number is what gets sent, and
                    // the raw number only supplies the visible digits.
                    String card_no = payCardBean.getCardNum();
                    mCc.put("card_no", payCardBean.getEncodeNum());
                    // Keeps the last 5 characters for type "AE" and 4 otherwise:
                    // "1234567890123456" gives "3456" and "123456", and an AE number
                    // "123456789012345" gives "12345"; numbers shorter than six characters throw.
                    mCc.put("card_no_4", card_no.substring(card_no.length() - ("AE".equals(payCardBean.getCardType()) ? 5 : 4)));
                    mCc.put("card_no_6", card_no.substring(0, 6));
                    mCc.put("card_type", payCardBean.getCardType());
                    mCc.put("cc_reward", "");
                    mCc.put("cc_key", payCardBean.getCardKey());
                    mCc.put("cc_token", payCardBean.getCardToken());
                    mCc.put("cc_gw", "tappay");
                }
            }

            JSONObject json = new JSONObject();
            json.put("amount", p.amount);
            json.put("currency", p.currency);
            json.put("Qrid", p.Qrid);
            json.put("encode", p.encode);
            json.put("akey", p.akey);

            JSONObject dispatch = buildDispatchJson();
            json.put("dispatch", dispatch);

            // The pay block starts with an empty pay_method_v2, which is replaced only when the
            // card branch recorded one.
            JSONObject pay = buildPayJson(paySigningBean, p.sysid, p.syswid);
            if (mThirdPay.has("pay_method_v2")) {
                pay.put("pay_method_v2", mThirdPay.getString("pay_method_v2"));
            }
            json.put("pay", pay);

            json.put("voucher", voucher);
            json.put("fixFare", DoDispatch.preFareToJson(p.preFare));
            json.put("ccard", mCc);
            json.put("coupon", mRs);
            json.put("test_api", app.getMemberProfile().getTestApi());

            connection.setUrl("https://ccwid.taxi.example/ccapp/cgi/get.do/pay2HostGw");
            connection.post(json.toString(), HttpConnection.MEDIA_TYPE_JSON);

            // Any non-empty work_id is returned; a missing or empty one becomes null, the same
            // value the listener gets on failure.
            JSONObject response = new JSONObject(connection.getResponseData());
            String wid = response.optString("work_id", "");
            return wid.length() > 0 ? wid : null;
        } catch (Exception e) {
            CrashUtil.logException(e, "url", connection.getUrl(), "response", connection.getResponseData());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String wid) {
        super.onPostExecute(wid);

        // Runs on the UI thread and skips delivery when no listener was given.
        if (listener != null) {
            listener.onTaskCompleted(wid);
        }
    }

    /**
     * This is a non-static inner class, built as task.new Request(...). sysid and syswid go into
     * the pay block; the other fields go at the top level, preFare as "fixFare" (as DoDispatch).
     */
    public class Request {

        private String amount;
        private String currency;
        private String Qrid;
        private String encode;
        private String akey;
        private String sysid;
        private String syswid;
        private PreFare preFare;

        public Request(String amount, String currency, String qrid, String encode, String akey, String sysid, String syswid, PreFare preFare) {
            this.amount = amount;
            this.currency = currency;
            this.Qrid = qrid;
            this.encode = encode;
            this.akey = akey;
            this.sysid = sysid;
            this.syswid = syswid;
            this.preFare = preFare;
        }

    }

    /**
     * Identifies the rider to the dispatch side: the phone is sent as both phone and short_phone,
     * and set_id is fixed at "0". A JSONException stops the filling, but the partly built object
     * is still returned.
     */
    private JSONObject buildDispatchJson() {
        JSONObject dispatch = new JSONObject();
        try {
            dispatch.put("phone", app.getPhone());
            dispatch.put("short_phone", app.getPhone());
            dispatch.put("source", app.getString(R.string.appTypeNew));
            dispatch.put("os_type", "android");
            dispatch.put("group", app.getGroup());
            dispatch.put("set_id", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dispatch;
    }

    private JSONObject buildPayJson(PaySigningBean paySigningBean, String sysid, String syswid) {
        JSONObject pay = new JSONObject();
        try {
            // pay_method is "7" when the signing company id equals the user's phone and "4"
            // otherwise. tip is fixed at "0", and sysid and syswid come from the Request.
            pay.put("pay_method", paySigningBean.getCompanyId().equals(app.getPhone()) ? "7" : "4");
            pay.put("pay_method_v2", "");
            pay.put("tip", "0");
            pay.put("memo", "");
            pay.put("sysid", sysid);
            pay.put("syswid", syswid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pay;
    }

}
