/*
 * Builds a serializable payment-method model from one server JSON object. The "dataList" array
 * becomes a list of MPayMethodItem through MPayMethodItem.initByJsonArray. Each text field is read
 * on its own, with a built-in Chinese fallback when its key is missing.
 */
package com.obtetec.gettaxi.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class MPayMethod implements Serializable {
    public ArrayList<MPayMethodItem> mMPayMethodItem;
    public String mMainDescript;
    /** 正常通常的提示文字 */
    public String mNormalTranc;
    /** 等待司機輸入金額時所秀的訊息文字 */
    public String mPollAmountDesc;
    public String mNeedAmountDesc;
    public String mNeedAcmountTransactDesc;
    public MPayMethod(JSONObject obj) {
        // Any failure here, such as a missing or non-array "dataList", is swallowed and leaves
        // mMPayMethodItem null, so callers must check for null.
        try {
            mMPayMethodItem = MPayMethodItem.initByJsonArray(obj.getJSONArray("dataList"));
        } catch (Exception e) {
        }
        try {
            mMainDescript = obj.getString("mainDescript");
        } catch (Exception e) {
            mMainDescript = "搭大都會，不論路招或叫車，都可用178支付。不必掏卡、過卡、掏錢、找零，交易都在您手機上，安全、迅速、方便。\n步驟1: 選擇下列一種付費工具。\n步驟2: 掃QR碼或輸入司機代碼。";
        }

        try {
            mNormalTranc = obj.getString("normalTranc");
        } catch (Exception e) {
            mNormalTranc = "付款授權中, 請稍後";
        }

        try {
            mPollAmountDesc = obj.getString("pollAmountDesc");
        } catch (Exception e) {
            mPollAmountDesc = "請提醒司機按9 再按2 輸入金額";
        }


        try {
            mNeedAmountDesc = obj.getString("needAmountDesc");
        } catch (Exception e) {
            // Unlike the other texts, this one falls back to an empty string.
            mNeedAmountDesc = "";
        }

        try {
            mNeedAcmountTransactDesc = obj.getString("needAcmountTransactDesc");
        } catch (Exception e) {
            mNeedAcmountTransactDesc = "先請司機輸入金額後, 再等待付款授權完";
        }
    }
}
