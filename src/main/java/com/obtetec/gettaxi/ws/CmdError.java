/*
 * Turns a JSON reply from the server into a set of public fields: an error code and description,
 * verification phone numbers, and the prompts, retry settings and links used during phone or SMS
 * verification. The constructor reads each key in its own try block, so one missing or mistyped
 * key never stops the others from being read. It reads the top-level keys first, then reads the
 * nested "add" object key by key. If "add" is absent, every field it would supply gets the same
 * built-in default used for a missing single key. There are no methods; callers construct it and
 * read the fields.
 */
package com.obtetec.gettaxi.ws;

import org.json.JSONException;
import org.json.JSONObject;

public final class CmdError {
    /**
     * Stays -1 when "code" is missing or unreadable as an int, so -1 marks a reply without a code.
     */
    public int    mCode        = -1;
    public String mDescription = "Unknown error";
    /**
     * mPhone and mPhoneI get built-in numbers when absent. mPhoneCaption, mSmsPhone and mSmsPhonI
     * have no fallback and stay null, so readers must null-check them.
     */
    public String mPhone       = null;
    public String mPhoneCaption= null;
    public String mPhoneI      = null;
    public String mSmsPhone    = null;
    public String mSmsPhonI    = null;
    public String mSmsCap      = null;
    public String mSmsing      = null;
    // Following attributes is under "add" {}
    public String prompt, abort_btn, retry_dur, retry_max;
    /**
     * Values from "add" are kept as strings, even the retry durations and counts, so callers must
     * parse them as numbers. Each field is set on both the inner-read path and the fallback path,
     * so none is null after construction.
     */
    public String sms_help_title, sms_help, sms_prompt, sms_abort_btn;
    public String sms_retry_dur, sms_retry_max, sms_retry_first;
    public String new_sim, upgrade_no_sim;
    public String enterPassword;

    /**
     * Each top-level read catches any Exception and then keeps either the field's initializer
     * value or a built-in fallback. enterPassword has no fallback and remains null when the key is
     * missing.
     */
    public CmdError(JSONObject json) {
        try {
            mCode = json.getInt ("code");
        } catch (Exception ig) {}

        try {
            enterPassword = json.getString ("enterPassword");
        } catch (Exception ig) {}

        // With no "desc" key, mDescription is replaced by built-in verification text rather than
        // keeping "Unknown error".
        try {
            mDescription = json.getString("desc");
        } catch (Exception e) {
            mDescription = "為了您手機以後能自動登入，需您確認這是您本人手機，請按『撥號認證』鍵撥打02-5550-123進行手機認證，語音會通知您認證結果，然後請您再點開叫車APP就可自行登入。\n如您手機無法撥號，譬如沒裝SIM卡的平板，請利用您自己的手機現在播04-5550-1234進行認證。\n如有疑問，請點『幫助』鍵協助。";
        }

        try {
            mPhoneI = json.getString("phone_i");
        } catch (Exception e) { mPhoneI="+886+2+5550123"; }

        try {
            mPhone = json.getString("phone");
        } catch (Exception e) { mPhone="025550123"; }

        try {
            mPhoneCaption = json.getString("phone_cap1");
        } catch (Exception e) {}

        try {
            mSmsPhone = json.getString("sms_phone");
        } catch (Exception e) {}

        try {
            mSmsPhonI = json.getString("sms_phone_i");
        } catch (Exception e) {}

        try {
            mSmsCap = json.getString("sms_cap");
        } catch (Exception e) {
            mSmsCap = "為了您手機以後能自動登入，及防止他人使用您的手機門號登入，需以簡訊送一組密碼給中心進行手機認證。點選簡訊認證後等電訊公司送達(約1至20秒)後，點選APP就可以自動登入。如有疑問可點選[幫助]鍵協助。";
        }

        try {
            mSmsing = json.getString("smsing");
        } catch (Exception e) {
            mSmsing = "等待中心驗證您的密碼，請稍候，由電信公司傳送簡訊可能延遲或遺失，如果超過兩分鐘，請再做一次手機簡訊認證。";
        }

        try {
            // getJSONObject throws JSONException when "add" is missing or is not an object.
            // Control then jumps to the outer catch, which skips every inner read.
            JSONObject jo = json.getJSONObject ("add");

            // Each inner catch covers one key only. For example, if "add" holds only
            // "retry_max":"20", retry_max becomes "20" while retry_dur falls back to "5".
            try { prompt = jo.getString("prompt"); } catch (JSONException e) { prompt = "登入連線中...."; }
            try { abort_btn = jo.getString ("abort_btn"); } catch (JSONException e) { abort_btn = "取消登入"; }
            try { retry_dur = jo.getString ("retry_dur"); } catch (JSONException e) { retry_dur = "5"; }
            try { retry_max = jo.getString ("retry_max"); } catch (JSONException e) { retry_max = "12"; }

            // sms_retry_first is read here alongside the other SMS settings and also has a
            // default, "5".
            try { sms_retry_first = jo.getString ("sms_retry_first"); } catch (JSONException e) { sms_retry_first = "5"; }
            try { sms_help_title = jo.getString ("sms_help_title"); } catch (JSONException e) { sms_help_title = "註冊方法二選一，並同意服務條款。"; }
            try { sms_help = jo.getString ("sms_help"); } catch (JSONException e) { sms_help = "一鍵簡訊註冊  最方便"; }
            try { sms_prompt = jo.getString ("sms_prompt"); } catch (JSONException e) { sms_prompt = "等待中心驗證您的門號與裝置配對。如未成功您可改用『手動註冊』。"; }
            try { sms_abort_btn = jo.getString ("sms_abort_btn"); } catch (JSONException e) { sms_abort_btn = "取消登入"; }
            try { sms_retry_dur = jo.getString ("sms_retry_dur"); } catch (JSONException e) { sms_retry_dur = "10"; }
            try { sms_retry_max = jo.getString ("sms_retry_max"); } catch (JSONException e) { sms_retry_max = "3"; }


            try { first_sim = jo.getString ("first_sim"); } catch (JSONException e) { first_sim = "請於下列門號欄位, 輸入您手機門號, 再按『下一步』。\n\n如下方欄位已有舊門號, 請檢視是否正確,再按『下一步』。\n\n如本裝置沒有SIM 卡門號或不能撥號, 請輸入您身邊可撥號的的手機門號, 再按『下一步』。"; }
            try { first_no_sim = jo.getString ("first_no_sim"); } catch (JSONException e) { first_no_sim = "本裝置內可能沒有SIM 卡或通訊，請於下列門號欄位，輸入您身邊可撥號的的手機門號, 再按『下一步』。"; }
            try { new_sim = jo.getString ("new_sim"); } catch (JSONException e) { new_sim = "電話撥號註冊 最快速"; }
            try { upgrade_no_sim = jo.getString ("upgrade_no_sim"); } catch (JSONException e) { upgrade_no_sim = "舊會員請按『舊會員登入』直接登入看看。\n如需重新註冊，請按『快速手動註冊』"; }


            try { prompt_phone = jo.getString ("prompt_phone"); } catch (JSONException e) {
            prompt_phone = "\n請按『撥號註冊』鍵自動撥打02-5550-123 進行快速門號認證，語音會告知您結果，2 秒鐘就可掛機。撥號時請打開免持聽筒。通過後，點開APP 就可自動登入。\n\n如本機不能撥號，請您現在用另外一支電話(門號需與前一步輸入會員門號一樣)，撥打02-5550-123 進行門號認證。如有疑問，請點『幫助』鍵協助。\n";
            }

            try { first_no_binding_prompt = jo.getString ("first_no_binding_prompt"); } catch (JSONException e) {
                first_no_binding_prompt = "您手機可能在飛航模式、或沒SIM卡、或超出服務區，如您已修改本機通訊設定，可按『重試』。\n\n如需其他手機認證，請按『繼續』。";
            }
            // prompt_new_sim is filled from the key "new_sim_prompt", not "prompt_new_sim", so the
            // server must send that exact name.
            try { prompt_new_sim = jo.getString ("new_sim_prompt"); } catch (JSONException e) {
                prompt_new_sim = "您的手機SIM卡門號有更改，需重新註冊。";
            }
            try { prompt_no_sim = jo.getString ("prompt_no_sim"); } catch (JSONException e) {
                prompt_no_sim = "本裝置可能沒有SIM 卡(例如無SIM 卡的平板)或在飛航模式，無法撥號認證。\n\n請您現在用另外一支電話(門號需與前一步輸入會員門號一樣)，撥打02-5550-123 進行門號認證，語音會告知您結果，接通2 秒鐘就可掛機。通過後再按『完成』就可自動登入。\n\n如您用國外手機門號，請撥+886-2-5550-123。";
            }
            // The two link fields fall back to fixed help and terms pages when absent.
            try { login_service_terms = jo.getString ("login_service_terms"); } catch (JSONException e) {
                login_service_terms = "http://www.cab-hailing.example/m/ua-android1.htm";
            }
            try { login_help = jo.getString ("login_help"); } catch (JSONException e) {
                login_help = "http://www.cab-hailing.example/Service_14.asp";
            }
        } catch (JSONException e) {
            // No "add" object: fall back to built-in defaults
            prompt = "登入連線中....";
            // These defaults match the inner fallbacks value for value. Change a default in both
            // places, or a reply with "add" and one without it will show different text.
            abort_btn = "取消登入";
            retry_dur = "5";
            retry_max = "12";
            sms_help_title = "註冊方法二選一，並同意服務條款。";
            sms_help = "一鍵簡訊註冊  最方便";
            sms_prompt = "等待中心驗證您的門號與裝置配對。如未成功您可改用『手動註冊』。";
            sms_abort_btn = "取消登入";
            sms_retry_dur = "10";
            sms_retry_max = "3";
            sms_retry_first = "5";
            first_sim  = "請於下列門號欄位, 輸入您手機門號, 再按『下一步』。\n\n如下方欄位已有舊門號, 請檢視是否正確,再按『下一步』。\n\n如本裝置沒有SIM 卡門號或不能撥號, 請輸入您身邊可撥號的的手機門號, 再按『下一步』。";
            new_sim    = "電話撥號註冊 最快速";
            first_no_sim = "本裝置內可能沒有SIM 卡或通訊，請於下列門號欄位，輸入您身邊可撥號的的手機門號, 再按『下一步』。";
            upgrade_no_sim = "舊會員請按『舊會員登入』直接登入看看。\n如需重新註冊，請按『快速手動註冊』";

            prompt_phone = "\n請按『撥號註冊』鍵自動撥打02-5550-123 進行快速門號認證，語音會告知您結果，2 秒鐘就可掛機。撥號時請打開免持聽筒。通過後，點開APP 就可自動登入。\n\n如本機不能撥號，請您現在用另外一支電話(門號需與前一步輸入會員門號一樣)，撥打02-5550-123 進行門號認證。如有疑問，請點『幫助』鍵協助。\n";
            first_no_binding_prompt = "您手機可能在飛航模式、或沒SIM卡、或超出服務區，如您已修改本機通訊設定，可按『重試』。\n\n如需其他手機認證，請按『繼續』。";
            prompt_new_sim = "您的手機SIM卡門號有更改，需重新註冊。";
            prompt_no_sim = "本裝置可能沒有SIM 卡(例如無SIM 卡的平板)或在飛航模式，無法撥號認證。\n\n請您現在用另外一支電話(門號需與前一步輸入會員門號一樣)，撥打02-5550-123 進行門號認證，語音會告知您結果，接通2 秒鐘就可掛機。通過後再按『完成』就可自動登入。\n\n如您用國外手機門號，請撥+886-2-5550-123。";
            login_service_terms = "http://www.cab-hailing.example/m/ua-android1.htm";
            login_help = "http://www.cab-hailing.example/Service_14.asp";
        }
    }

    /**
     * These fields are declared after the constructor but are always assigned inside it, either
     * from "add" or from the defaults.
     */
    public String first_sim;
    public String first_no_sim;
    public String first_no_binding_prompt;
    public String prompt_no_sim;
    public String prompt_new_sim;
    public String prompt_phone;
    public String login_service_terms;
    public String login_help;

}
