/*
 * Builds payment settings from a JSON object: customer-service contact values, a QR payment
 * timeout and a filtered list of third-party payment entries. The JSON constructor first runs the
 * no-argument constructor so the field defaults apply, then overrides each value only when its key
 * is present. While the list is built, each accepted entry may enable itself once in shared
 * preferences and start a download of its icon if no local file of that name exists.
 */
package com.obtetec.gettaxi.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.DownloadPNG;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaySettings {

    /**
     * Only entries whose "payid" matches one of these strings are kept; any other entry is skipped
     * without logging.
     */
    public static String[] WHITE_LIST = new String[] {"androidpay", "linepay", "jkos", "ezpay", "gluck-02"};

    private String mPayCsPhone = "0800123456";
    private String mPayCsMvpn = "50000";

    private ArrayList<ThirdPay> thirdPay = new ArrayList<>();

    private long qrpay_timeout = 60;

    public PaySettings(JSONObject paySettingsJson) {
        this();
        this.mPayCsPhone = paySettingsJson.optString("MPayCustomerSev", this.mPayCsPhone);
        this.mPayCsMvpn = paySettingsJson.optString("MPayToCustomerSev", this.mPayCsMvpn);
        this.qrpay_timeout = paySettingsJson.optLong("qrpay_timeout", this.qrpay_timeout);
        setThirdPay(paySettingsJson.optJSONArray("Pay3rdList"));
    }

    public PaySettings() {}

    /**
     * A missing array gives an empty list rather than null, so callers of getThirdPay can iterate
     * without a null check. An exception inside one entry is logged, and only that entry is
     * dropped.
     */
    private void setThirdPay(JSONArray jsonArray) {
        if (jsonArray == null) {
            this.thirdPay = new ArrayList<>();
            return;
        }
        SharedPreferences settingPreferences
                = TaxiApp.getAppContext().getSharedPreferences("ThirdPaySetting", Context.MODE_PRIVATE);
        int len = jsonArray.length();
        this.thirdPay = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            try {
                JSONObject pay3rdJsonObject = jsonArray.getJSONObject(i);
                String payId = pay3rdJsonObject.getString("payid");
                if (Arrays.asList(WHITE_LIST).contains(payId)) {
                    ThirdPay thirdPay = new ThirdPay(pay3rdJsonObject);
                    this.thirdPay.add(thirdPay);
                    //若第三方支付是第一次出現，且為啟用的預設付款方式就要開啓設定
                    if ("1".equals(pay3rdJsonObject.optString("show"))
                            && "Y".equals(pay3rdJsonObject.optString("sw"))
                            && ( ! settingPreferences.getAll().containsKey(thirdPay.getPayId())) ) {
                        // The key is written only when absent, so a later false stored under it is
                        // not overwritten on the next load.
                        settingPreferences.edit().putBoolean(thirdPay.getPayId(), true).apply();
                    }
                    // The file name is the text after the last slash, so ".../icons/linepay.png"
                    // gives "linepay.png"; a URL with no slash gives the whole string.
                    String fileName = thirdPay.getImgUrl().substring(thirdPay.getImgUrl().lastIndexOf('/') + 1);
                    if (!UiHelper.isFileExist(TaxiApp.getAppContext(), fileName)) {
                        new DownloadPNG((TaxiApp)TaxiApp.getAppContext(), null)
                                .executeOnExecutor(DownloadPNG.executorService, fileName, thirdPay.getImgUrl());
                    }
                }
            } catch (Exception e) {
                CrashUtil.logException(e, "third pay", jsonArray.optString(i));
            }
        }
    }

    public ArrayList<ThirdPay> getThirdPay() {
        return this.thirdPay;
    }

    public String getmPayCsPhone() {
        return mPayCsPhone;
    }

    public String getmPayCsMvpn() {
        return mPayCsMvpn;
    }

    /**
     * The timeout is stored in seconds but returned in milliseconds, so the default of 60 returns
     * 60000.
     */
    public long getQrpay_timeout() {
        return qrpay_timeout * 1000;
    }
}
