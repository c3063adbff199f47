/*
 * Holds the texts, phone numbers, retry limits and URLs that drive the phone and SMS login
 * registration screens. Built-in defaults come from field initializers and the no-argument
 * constructor. The JSON constructor starts from those defaults, overrides each value only when the
 * server supplies it, then saves the raw JSON to shared preferences. Several defaults read string
 * resources through TaxiApp.getAppContext(), so that context must be available before either
 * constructor runs.
 */
package com.obtetec.gettaxi.data;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.util.CrashUtil;

import org.json.JSONObject;

public class LoginSettings {
    private String desc;

    /**
     * Local and international dial forms are separate fields, each overridable from its own
     * top-level JSON key.
     */
    private String regPhone = "025550100";
    private String regPhoneIntl = "+88625550100";

    private String smsRegPhone = "0900555010";
    private String smsRegPhoneIntl = "+886900555010";

    private String prompt = "登入連線中....";
    private String phonePrompt = "請按『撥號註冊』鍵自動撥打02-5550-100 進行快速門號認證，語音會告知您結果，2 秒鐘就可掛機。撥號時請打開免持聽筒。通過後，點開APP 就可自動登入。\n\n如本機不能撥號，請您現在用另外一支電話(門號需與前一步輸入會員門號一樣)，撥打02-5550-100 進行門號認證。如有疑問，請點『幫助』鍵協助。";

    private String smsPrompt = "等待中心驗證您的門號。\n\n" +
            "如30秒後未成功，您可改用『方法2: 手動註冊』";

    private String abortBtn = "取消登入";
    private String smsAbortBtn = "取消登入";

    /**
     * Retry limits and intervals used unless the add object supplies replacements.
     */
    private int phoneRegMaxTimes = 3;
    private int phoneRegDur = 10;

    private int smsRegMaxTimes = 3;
    private int smsRegDur = 5;
    private int smsRegFirstDelay = 10;

    /**
     * Resolved from resources when the instance is built, so each instance takes the strings of
     * the locale active at that moment.
     */
    private String loginTerm = TaxiApp.getAppContext().getString(R.string.privacy_policy_url);
    private String loginHelp = TaxiApp.getAppContext().getString(R.string.login_help_url);
    // 個資蒐集目的 (條款) 頁面，未設定時同隱私權政策
    private String purpose = TaxiApp.getAppContext().getString(R.string.privacy_policy_url);

    private String firstNoBindingPrompt = "您手機可能在飛航模式、或沒SIM卡、或超出服務區，如您已修改本機通訊設定，可按『重試』。\n\n如需其他手機認證，請按『繼續』。";
    private String promptNewSim = "您的手機SIM卡門號有更改，需重新註冊。";

    private String noSimPrompt = "本裝置可能沒有SIM 卡(例如無SIM 卡的平板)或在飛航模式，無法撥號認證。\n\n" +
            "請您現在用另外一支電話(門號需與前一步輸入會員門號一樣)，撥打02-5550-100 進行門號認證，語音會告知您結果，接通2 秒鐘就可掛機。通過後再按『完成』就可自動登入。\n\n" +
            "如您用國外手機門號，請撥 886-2-5550-100。";

    private String welcomeMsg = "您好，歡迎使用@appName"
            .replace("@appName", TaxiApp.getAppContext().getString(R.string.app_name));

    public LoginSettings() {
        this.desc = "為了您手機以後能自動登入，需您確認這是您本人手機，請按『撥號認證』鍵撥打02-5550-100進行手機認證，語音會通知您認證結果，然後請您再點開叫車APP就可自行登入。\n" +
                "如您手機無法撥號，譬如沒裝SIM卡的平板，請利用您自己的手機現在播04-5550-2000進行認證。\n" +
                "如有疑問，請點『幫助』鍵協助。";
    }

    public LoginSettings(JSONObject json) {
        // Runs the default constructor first, so every field holds its built-in value before any
        // JSON key is read.
        this();

        // Server text may carry a literal backslash-n pair, and replace turns it into a real
        // newline. Keys absent from the top level keep their defaults.
        this.desc = json.optString("desc", this.desc).replace("\\n", "\n");
        this.regPhone = json.optString("phone", this.regPhone);
        this.regPhoneIntl = json.optString("phone_i", this.regPhoneIntl);
        this.smsRegPhone = json.optString("sms_phone", this.smsRegPhone);
        this.smsRegPhoneIntl = json.optString("sms_phone_i", this.smsRegPhoneIntl);
        try {
            // The add object is optional; when it is missing, all prompts, retry values and URLs
            // stay at their defaults. An exception inside this block is logged and the remaining
            // add keys are skipped, but fields already assigned keep their new values.
            JSONObject jsonAdd = json.optJSONObject("add");
            if (jsonAdd != null) {
                this.prompt = jsonAdd.optString("prompt", this.prompt).replace("\\n", "\n");
                this.phonePrompt = jsonAdd.optString("prompt_phone", this.phonePrompt).replace("\\n", "\n");
                this.smsPrompt = jsonAdd.optString("sms_prompt", this.smsPrompt).replace("\\n", "\n");
                this.noSimPrompt = jsonAdd.optString("prompt_no_sim", this.noSimPrompt).replace("\\n", "\n");
                this.abortBtn = jsonAdd.optString("abort_btn", this.abortBtn);
                this.smsAbortBtn = jsonAdd.optString("sms_abort_btn", this.smsAbortBtn);
                // optInt turns a numeric string such as "5" into 5. A missing key or text like
                // "abc" keeps the current value, for example the default of 3.
                this.phoneRegMaxTimes = jsonAdd.optInt("retry_max", this.phoneRegMaxTimes);
                this.phoneRegDur = jsonAdd.optInt("retry_dur", this.phoneRegDur);
                this.smsRegMaxTimes = jsonAdd.optInt("sms_retry_max", this.smsRegMaxTimes);
                this.smsRegDur = jsonAdd.optInt("sms_retry_dur", this.smsRegDur);
                this.smsRegFirstDelay = jsonAdd.optInt("sms_retry_first", this.smsRegFirstDelay);
                this.loginTerm = jsonAdd.optString("login_service_terms", this.loginTerm);
                this.loginHelp = jsonAdd.optString("login_help", this.loginHelp);
                this.purpose = jsonAdd.optString("purpose", this.purpose);
                this.firstNoBindingPrompt = jsonAdd.optString("first_no_binding_prompt", this.firstNoBindingPrompt).replace("\\n", "\n");
                this.promptNewSim = jsonAdd.optString("prompt_new_sim", this.promptNewSim).replace("\\n", "\n");
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }
        // param is handled in its own try block, so a failure while reading add does not stop the
        // welcome text from being read.
        try {
            final JSONObject jsonParam = json.optJSONObject("param");
            if (jsonParam != null) {
                this.welcomeMsg = jsonParam.optString("firstOpenLoginTitle", this.welcomeMsg).replace("\\n", "\n");
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }
        // keep the received settings in prefs (file "PickTeam", key "login_settings")
        final SharedPreferences prefs = TaxiApp.getAppContext().getSharedPreferences("PickTeam", Activity.MODE_PRIVATE);
        // The whole input JSON is saved, not the merged values, so a later reader gets only what
        // the server sent. apply writes asynchronously and reports no failure.
        prefs.edit().putString("login_settings", json.toString()).apply();
    }

    public String getDesc() {
        return desc;
    }

    public String getRegPhone() {
        return regPhone;
    }

    public String getRegPhoneIntl() {
        return regPhoneIntl;
    }

    public String getSmsRegPhone() {
        return smsRegPhone;
    }

    public String getSmsRegPhoneIntl() {
        return smsRegPhoneIntl;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getPhonePrompt() {
        return phonePrompt;
    }

    public String getSmsPrompt() {
        return smsPrompt;
    }

    public String getAbortBtn() {
        return abortBtn;
    }

    public String getSmsAbortBtn() {
        return smsAbortBtn;
    }

    public int getPhoneRegMaxTimes() {
        return phoneRegMaxTimes;
    }

    public int getPhoneRegDur() {
        return phoneRegDur;
    }

    public int getSmsRegMaxTimes() {
        return smsRegMaxTimes;
    }

    public int getSmsRegDur() {
        return smsRegDur;
    }

    public int getSmsRegFirstDelay() {
        return smsRegFirstDelay;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getLoginTerm() {
        return loginTerm;
    }

    public String getLoginHelp() {
        return loginHelp;
    }

    public String getFirstNoBindingPrompt() {
        return firstNoBindingPrompt;
    }

    public String getPromptNewSim() {
        return promptNewSim;
    }

    public String getNoSimPrompt() {
        return noSimPrompt;
    }

    public String getWelcomeMsg() {
        return welcomeMsg;
    }
}
