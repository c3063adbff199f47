/*
 * Holds referral text and codes for sharing, plus QR, payment and discount strings sent by the
 * server. Each instance starts from values saved in the private SharedPreferences file
 * "Recommend". The JSON constructor lays the server's "param" object over those values and saves
 * the referral fields back, while setRecommendCode updates and saves only the code. getTitle and
 * getBodyByAppId fill placeholders with the activity id and code, and the body can also have its
 * first link swapped for an app-specific share link. The QR, payment and discount fields are never
 * saved, so the no-arg constructor leaves them null.
 */
package com.obtetec.gettaxi.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.util.CrashUtil;

import java.util.regex.Matcher;

import org.json.JSONObject;

public class Recommend {

    private String code;
    private String actId;
    private String title;
    private String body;
    private String firstLoginActId;
    private String firstLoginPushTitle;
    private String firstLoginPushMsg;
    private String firstLoginRecommendCode;

    private String qrName;
    private String qrDesc;
    private String qrMode;
    private String qrHelp;
    private String payMvpnPurse;
    private String webPayUrl;
    private String epurseName;
    private String epurseDesc;
    private String epurseHelp;
    private String prepayMvpn;
    private String newRecommTitle;
    private String discount_desc;

    private String newShareLink_178 = "https://m.share-link.example/@@REFER_CODE@@";
    private String newShareLink_173 = "https://m.referral.example/@@REFER_CODE@@";

    private String newShareLink_mtaxi = "https://m1.share-link.example/@@REFER_CODE@@";
    private String newShareLink_ataxi = "https://m2.share-link.example/@@REFER_CODE@@";
    private String newShareLink_ftaxi = "https://m3.share-link.example/@@REFER_CODE@@";

    /**
     * Each persisted field defaults to an empty string, so a fresh install gives empty but
     * non-null values.
     */
    public Recommend() {
        SharedPreferences pref = TaxiApp.getAppContext().getSharedPreferences("Recommend", Context.MODE_PRIVATE);

        code = pref.getString("code", "");
        actId = pref.getString("activityId", "");
        title = pref.getString("title", "");
        body = pref.getString("body", "");
        firstLoginActId = pref.getString("firstLoginActivityId", "");
        firstLoginPushTitle = pref.getString("firstLoginPushTitle", "");
        firstLoginPushMsg = pref.getString("firstLoginPushMsg", "");
        firstLoginRecommendCode = pref.getString("firstLoginRecommendCode", "");
    }

    public Recommend(JSONObject jo) {
        // Loading the saved values first makes them the fallbacks for each optString below, so a
        // key the server omits keeps its last stored value.
        this();
        try {
            JSONObject jp = jo.getJSONObject("param");
            actId = jp.optString("recomm_activityId", actId);
            // The server sends a literal backslash followed by n; replacing it gives real line
            // breaks.
            title = jp.optString("recomm_title", title).replace("\\n", "\n");
            body = jp.optString("mail_body", body).replace("\\n", "\n");
            firstLoginActId = jp.optString("firstOpenActivityId", firstLoginActId);

            // Title and message are joined by %. "Hi%Welcome" gives title "Hi" and message
            // "Welcome", "Welcome" gives an empty title, and "a%b%c" keeps a and b and drops c. A
            // missing key gives an empty message, not the stored one.
            String pushMsg[] = jp.optString("firstOpenPushMsg", "").replace("\\n", "\n").split("%");
            if(pushMsg.length >= 2) {
                firstLoginPushTitle = pushMsg[0];
                firstLoginPushMsg = pushMsg[1];
            } else {
                firstLoginPushTitle = "";
                firstLoginPushMsg = pushMsg[0];
            }
            firstLoginRecommendCode = jp.optString("referCode", firstLoginRecommendCode);

            // These fields fall back to empty strings, not to stored values, and live only in this
            // instance.
            qrName = jp.optString("QRname", "");
            qrDesc = jp.optString("QRdesc", "");
            qrMode = jp.optString("QRmode", "");
            qrHelp = jp.optString("QRhelp", "");
            payMvpnPurse = jp.optString("paymvpn_purse", "");
            webPayUrl = jp.optString("webpayurl","");
            epurseName = jp.optString("epurse_name","");
            epurseDesc = jp.optString("epurse_desc","");
            epurseHelp = jp.optString("epurse_help","");
            prepayMvpn = jp.optString("paymvpn_ebill","");
            newRecommTitle = jp.optString("new_recomm_title", "");
            discount_desc = jp.optString("dicount_desc","");

            // code is written back unchanged because nothing read here sets it; only
            // setRecommendCode changes it.
            TaxiApp.getAppContext().getSharedPreferences("Recommend", Context.MODE_PRIVATE).edit()
                    .putString("code", code)
                    .putString("activityId", actId)
                    .putString("title", title)
                    .putString("body", body)
                    .putString("firstLoginActivityId",  firstLoginActId)
                    .putString("firstLoginPushTitle",  firstLoginPushTitle)
                    .putString("firstLoginPushMsg",  firstLoginPushMsg)
                    .putString("firstLoginRecommendCode", firstLoginRecommendCode)
                    .apply();
        } catch (Exception e) {
            // If "param" is missing or a later step throws, the exception is logged, fields keep
            // what was assigned before the failure, and nothing is saved.
            CrashUtil.logException(e);
        }
    }

    public void setRecommendCode(JSONObject jo) {
        // The current code is kept when "recomm_code" is absent, and only this one key is saved.
        code = jo.optString("recomm_code", code);
        TaxiApp.getAppContext().getSharedPreferences("Recommend", Context.MODE_PRIVATE).edit()
                .putString("code", code)
                .apply();
    }

    public String getCode() { return code; }

    public String getActId() { return actId; }

    public String getTitle() { return title.replace("@@COUPON_NO@@", actId + "/" + code); }

    public String getBodyByAppId(String appId) {
        String ret = body;
        // A body holding the refer-code placeholder only needs the code filled in, so it returns
        // before any link rewriting.
        if( ret.contains("@@REFER_CODE@@") ) {
            return ret.replace("@@REFER_CODE@@", code);
        }
        if( ret.contains("@@COUPON_NO@@") ) {
            String urlStr = "";
            Matcher matcher = Patterns.WEB_URL.matcher(ret);
            if( matcher.find() ) {
                // only the first URL found is replaced
                urlStr = matcher.group();
                // When the matched link holds @@COUPON_NO without its closing @@, the search text
                // gets the @@ appended, so that if the body continues with it, the replacement
                // below covers the whole placeholder.
                if( urlStr.contains("@@COUPON_NO") && !urlStr.contains("@@COUPON_NO@@") ) {
                    urlStr = urlStr.replace("@@COUPON_NO", "@@COUPON_NO@@");
                }
            }

            // With no link found, the body is returned with its placeholder unfilled.
            if( urlStr.isEmpty() ) {
                return ret;
            }

            switch(appId) {
                case "178":
                    ret = ret.replace(urlStr, newShareLink_178).replace("@@REFER_CODE@@", code);
                    break;
                case "173":
                    ret = ret.replace(urlStr, newShareLink_173).replace("@@REFER_CODE@@", code);
                    break;
                case "mtaxi":
                    ret = ret.replace(urlStr, newShareLink_mtaxi).replace("@@REFER_CODE@@", code);
                    break;
                case "ataxi":
                    ret = ret.replace(urlStr, newShareLink_ataxi).replace("@@REFER_CODE@@", code);
                    break;
                case "ftaxi":
                    ret = ret.replace(urlStr, newShareLink_ftaxi).replace("@@REFER_CODE@@", code);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    public String getFirstLoginActId() { return firstLoginActId; }

    public String getFirstLoginPushTitle() { return firstLoginPushTitle; }

    public String getFirstLoginPushMsg() { return firstLoginPushMsg; }

    public String getFirstLoginRecommendCode() { return firstLoginRecommendCode; }


    public String getQrName() { return qrName; }

    public String getQrDesc() { return qrDesc; }

    public String getQrMode() { return qrMode; }

    public String getQrHelp() { return qrHelp; }

    public String getPayMvpnPurse() { return payMvpnPurse; }

    public String getWebPayUrl() {return webPayUrl;}

    public String getEpurseName() {return epurseName;}

    public String getEpurseDesc() {return epurseDesc;}

    public String getEpurseHelp() {return epurseHelp;}

    public String getPrepayMvpn() {return prepayMvpn;}

    public String getRecommTitle() { return newRecommTitle; }

    public String getDiscount_desc() { return discount_desc; }
}
