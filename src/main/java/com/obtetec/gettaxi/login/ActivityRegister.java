/*
 * Login and registration screen that offers SMS registration, phone registration, re-login with
 * saved credentials and a skip option, then hands off to Controller once a login succeeds. Button
 * handlers start a DoLogin task, and loginHandler either finishes the login or schedules a retry
 * through handler and runnable, taking delays from the loginDur queue. SMS registration opens the
 * SMS app; onResume later notices the "isSMSRegister" flag in the "PickTeam" preferences and
 * starts polling logins. Call-car builds also take a password by SMS and fetch a filter before
 * entering Controller. findView must run before setListener and init, because both use the bound
 * views.
 */
package com.obtetec.gettaxi.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.obtetec.gdt.GdtCoder;
import com.obtetec.gettaxi.ActivityDebug;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.Controller;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.SmsRegisterBroadcastReceiver;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.CallCarFilterGet;
import com.obtetec.gettaxi.asynctask.CallCarSmsPwd;
import com.obtetec.gettaxi.asynctask.CallcarPasswordRegister;
import com.obtetec.gettaxi.asynctask.DoLogin;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.net.Coder1;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.PermissionTool;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The public fields are shared between lifecycle callbacks, click listeners and async task
 * callbacks, which all run on the main thread.
 */
public class ActivityRegister extends BaseActivity {

    public ConstraintLayout titleBar;
    public ConstraintLayout loopening;
    public TextView textWelcomeMg;
    public TextView textWelcomeComment;
    public MtaxiButton btnClose;
    public MtaxiButton btnSmsReg;
    public MtaxiButton btnPhoneReg;
    public MtaxiButton btnRelogin;
    public MtaxiButton btnSkip;
    public MtaxiButton btnPrivacyPolicy;
    public MtaxiButton btnTerm;
    public MtaxiButton btnHelp;
    public MtaxiButton btnDebug;
    public LinearLayout layoutRegisterZH;
    public LinearLayout layoutRegisterEN;
    public MtaxiButton btnSmsRegEN;
    public MtaxiButton btnPhoneRegEN;
    public CheckBox checkboxTerm;

    /**
     * "PickTeam" preferences, assigned in init; keys used here are phone, password, isSMSRegister,
     * sms_login and callcar_password.
     */
    public SharedPreferences pickTeamSetting;

    public DoLogin doLogin;
    public Dialog loginDialog;
    //登入 retry 次數及間隔技術
    public ArrayList<Integer> loginDur = new ArrayList<>();

    /**
     * Debug-button timer and tap counter; count returns to 0 when a second passes without another
     * tap.
     */
    public CountDownTimer countDownTimer;
    public int count = 0;
    /**
     * Set only on the call-car path before actionLogin; otherwise it stays null when passed to
     * DoLogin.onLoginSuccess.
     */
    public CallCarFilterGet.Response callCarFilter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Any exception during setup is swallowed, so a failure can leave later views unbound or
        // listeners unset without a crash.
        try {
            findView();
            setListener();
            init();
            checkNotify();

            // For TMC call-car builds, each step waits on the previous one: first READ_SMS
            // permission, then becoming the default SMS app, and only then TaxiApp.deleteSms.
            // Request code 510 is shared with onActivityResult and onRequestPermissionsResult,
            // which continue the same chain.
            if (TaxiApp.isTmcCallCar()) {
                if (!PermissionTool.checkPermission(this, Manifest.permission.READ_SMS)) {
                    PermissionTool.getPermissions(this, new String[]{Manifest.permission.READ_SMS}, 510);
                } else if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                    TaxiApp.changeDefaultSms(this, 510);
                } else {
                    TaxiApp.deleteSms();
                }
            }
        } catch (Exception e) {

        }
    }

    public final void checkNotify() {
        // On SDK O or later it only asks for POST_NOTIFICATIONS when that permission is not
        // granted; on older versions it shows a dialog whose settings button opens the app's
        // notification settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                PermissionTool.requestPostNotificationPermission(this, 100);
            }
        } else {
            JDialog.showDialog(this,
                    app.getString(R.string.note),
                    app.getString(R.string.dispatch_push_msg),
                    -1,
                    app.getString(R.string.dispatch_push_msg_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    app.getString(R.string.dispatch_push_msg_setting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A device without that settings screen throws here; the exception is
                            // ignored and the dialog simply closes.
                            try {
                                Intent settingIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                settingIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                startActivity(settingIntent);
                            } catch (Exception ignored) {
                            }

                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the default-SMS request, deletion runs only if the user actually made
        // this app the default; a refusal does nothing.
        if(requestCode == 510){
            if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                TaxiApp.deleteSms();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 510) {
            // For the single READ_SMS request made in onCreate, this loop runs once: a denied
            // result skips the inner work, and an inner denial returns before super is called.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    for (int check : grantResults) {
                        if (check != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    if (!getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this))) {
                        TaxiApp.changeDefaultSms(this, 510);
                    } else {
                        TaxiApp.deleteSms();
                    }
                }
            }

        }else if(requestCode == 916){

            // Code 916 reruns checkSimCountry and init once per granted entry, so the
            // SIM-dependent layout and button labels are rebuilt after permission arrives.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    checkSimCountry();
                    init();
                }
            }

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Re-login is offered only when both a stored phone and a stored password are
            // non-empty.
            if (pickTeamSetting.getString("phone", "").length() > 0 && pickTeamSetting.getString("password", "").length() > 0)
                btnRelogin.setVisibility(View.VISIBLE);
            else
                btnRelogin.setVisibility(View.GONE);

            // Detects a return from the SMS app: the flag was set by the agree handler, and
            // sms_login holds the time of that tap. Example: tap at t, resume at t+45 s, so 45000
            // < 60000 and polling starts; resume at t+70 s, so nothing happens. The flag is
            // cleared first so later resumes do not start polling again.
            if (pickTeamSetting.getBoolean("isSMSRegister", false) &&
                    System.currentTimeMillis() - pickTeamSetting.getLong("sms_login", 0) < 60000) {
                pickTeamSetting.edit().putBoolean("isSMSRegister", false).apply();
                doSmsLogin();
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Leaving the screen cancels pending retries and any running login, without showing
            // the failure dialog.
            loopening.setVisibility(View.GONE);
            stopLogin(false);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The 30-second SMS password timer must not fire its dialog after the activity is gone.
        smsTimer.cancel();
    }

    private void findView() {
        titleBar = findViewById(R.id.title_bar);
        loopening = findViewById(R.id.loopening);
        textWelcomeMg = findViewById(R.id.text_welcome_msg);
        textWelcomeComment = findViewById(R.id.text_welcome_comment);
        btnClose = findViewById(R.id.btn_close);
        btnSmsReg = findViewById(R.id.btn_sms_register);
        btnPhoneReg = findViewById(R.id.btn_phone_register);
        btnRelogin = findViewById(R.id.btn_login_again);
        btnSkip = findViewById(R.id.btn_skip_register);
        btnPrivacyPolicy = findViewById(R.id.btn_privacy_policy);
        btnTerm = findViewById(R.id.btn_term);
        btnHelp = findViewById(R.id.btn_help);
        btnDebug = findViewById(R.id.btn_debug);
        layoutRegisterZH = findViewById(R.id.layout_register_zh);
        layoutRegisterEN = findViewById(R.id.layout_register_en);
        btnSmsRegEN = findViewById(R.id.btn_sms_register_en);
        btnPhoneRegEN = findViewById(R.id.btn_phone_register_en);
        checkboxTerm = findViewById(R.id.checkbox_term);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSmsReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog text depends on whether the SIM country was judged to be TW.
                JDialog.showMsgGravityLeftDialog(ActivityRegister.this,
                        app.getString(R.string.login_register_sms),
                        (app.isSimCountryTW()) ?
                                app.getString(R.string.login_register_sms_msg) :
                                app.getString(R.string.login_register_sms_msg_sim_not_tw),
                        -1,
                        app.getString(R.string.login_register_agree),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    // A missing or short uuid (under 5 characters) is only
                                    // reported; the SMS is still built with it.
                                    if (app.getUuid() == null || app.getUuid().length() < 5) {
                                        CrashUtil.logException(new RuntimeException("uuid_empty"));
                                    }
                                } catch (Exception ignored) {

                                }

                                // This timestamp is what onResume compares against its 60-second
                                // window.
                                getSharedPreferences("PickTeam", 0)
                                        .edit().putLong("sms_login", System.currentTimeMillis())
                                        .apply();

                                String smsRegPhone;
                                // isSimCountryTW is also true for an empty SIM country, so
                                // checkSimCountryNone is needed to send SIM-less devices to the
                                // international number.
                                if (app.isSimCountryTW() && !checkSimCountryNone()) {
                                    smsRegPhone = app.getLoginSettings().getSmsRegPhone();
                                } else {
                                    smsRegPhone = app.getLoginSettings().getSmsRegPhoneIntl();
                                }

                                // Body format is "#7*<Coder1-encoded
                                // uuid>*android*<appTypeNew>*<back message>", with fields
                                // separated by asterisks.
                                String smsBody = String.format("#7*%s*android*%s*%s",
                                        Coder1.Encode(app.getUuid()),
                                        app.getString(R.string.appTypeNew),
                                        app.getString(R.string.login_register_sms_back_msg)
                                );

                                Uri uri = Uri.parse(String.format("smsto:%s", smsRegPhone));

                                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                Bundle bundle = new Bundle();
                                bundle.putString("sms_body", smsBody);
                                it.putExtras(bundle);

                                // The body is copied to the clipboard up front, so the user can
                                // paste it if the SMS app drops the prefilled text.
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("text label", smsBody);
                                    clipboard.setPrimaryClip(clip);
                                } catch (Exception e) {
                                }

                                // Without an app that handles smsto:, the user gets the target
                                // number in place of "@phone" and a button to copy the body again.
                                if (it.resolveActivity(getPackageManager()) != null) {
                                    startActivity(it);
                                } else {
                                    JDialog.showDialog(ActivityRegister.this,
                                            app.getString(R.string.note),
                                            app.getString(R.string.login_register_no_intent_msg).replace("@phone", smsRegPhone),
                                            app.getString(R.string.login_register_sms_copy_msg), null,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                                    ClipData clip = ClipData.newPlainText("text label", smsBody);
                                                    clipboard.setPrimaryClip(clip);
                                                }
                                            },
                                            false, null,
                                            -1);
                                }

                                // Set whether or not an SMS app was opened; onResume uses it to
                                // start login polling.
                                pickTeamSetting.edit().putBoolean("isSMSRegister", true).apply();
                            }
                        },
                        app.getString(R.string.login_register_disagree),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

            }
        });

        btnSmsRegEN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The EN buttons reuse the ZH handlers, so both layouts behave the same.
                btnSmsReg.performClick();
            }
        });

        btnPhoneReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityRegister.this, ActivityPhoneRegister.class);
                startActivity(intent);
            }
        });

        btnPhoneRegEN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPhoneReg.performClick();
            }
        });

        btnRelogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = pickTeamSetting.getString("phone", "");
                String pass = pickTeamSetting.getString("password", "");

                // Call-car re-login also waits for a password SMS. Messages starting with "tmcCC*"
                // have that 6-character prefix removed, and the rest is turned into bytes and
                // decoded with the phone number as key. The result is then registered through
                // doCallcarRegister.
                if (TaxiApp.isCallCar()) {
                    smsRegisterBroadcastReceiver.listener = msg -> {
                        try {
                            if (msg != null && msg.startsWith("tmcCC*")) {
                                byte[] input = GdtCoder.StringToByte(msg.substring(6));
                                byte[] pwd = GdtCoder.Decode(input, phone);
                                String cc_Password = GdtCoder.CByteToString(pwd, 0, pwd.length);

                                doCallcarRegister(phone, cc_Password);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };

                    // Requiring BROADCAST_SMS limits delivery to senders that hold that
                    // permission, which the system SMS broadcast does.
                    registerReceiver(smsRegisterBroadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"),
                            Manifest.permission.BROADCAST_SMS, null);
                    // smsTimer starts only when the password request reports success; if no SMS
                    // arrives within 30 s, a notice is shown.
                    new CallCarSmsPwd((resp) -> {
                        if (resp) {
                            smsTimer.start();
                        }
                    }).executeOnExecutor(Executors.newSingleThreadExecutor(), phone, app.getUuid());
                }

                // An empty loginDur means a single attempt: if it fails, loginHandler shows the
                // failure dialog immediately.
                loginDur = new ArrayList<>();
                doLogin(phone, pass);
                showLoginDialog(app.getLoginSettings().getPrompt(), app.getLoginSettings().getAbortBtn());
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog(app.getLoginSettings().getPrompt(), app.getLoginSettings().getAbortBtn());
                loginDur = new ArrayList<>();
                // Skip logs in once with a fixed phone string and an empty password.
                doLogin("0900000000", "");
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help, privacy and term pages are opened in MWebView using URLs from the
                // login settings: privacy uses getLoginTerm and term uses getPurpose.
                MWebView.open(ActivityRegister.this, app.getString(R.string.help), app.getLoginSettings().getLoginHelp());
            }
        });

        btnPrivacyPolicy.setOnClickListener(v -> {
            MWebView.open(ActivityRegister.this, app.getString(R.string.login_register_privacy_policy), app.getLoginSettings().getLoginTerm());
        });

        btnTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MWebView.open(ActivityRegister.this, app.getString(R.string.login_register_term), app.getLoginSettings().getPurpose());
            }
        });

        btnDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap bumps count and restarts a one-second timer. Three taps, each within a
                // second of the last, let the timer see count == 3 and open ActivityDebug. A
                // longer pause runs onFinish, which resets count to 0.
                count += 1;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                countDownTimer = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long l) {
                        if (count == 3) {
                            Intent intent = new Intent(ActivityRegister.this, ActivityDebug.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onFinish() {
                        count = 0;
                    }
                };

                countDownTimer.start();
            }
        });

        checkboxTerm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The registration buttons are usable only while the terms checkbox is ticked.
                if (checked) {
                    setRegButtonEnable(true);
                } else {
                    setRegButtonEnable(false);
                }
            }
        });
    }

    private void init() {
        pickTeamSetting = getSharedPreferences("PickTeam", 0);
        // A newly created activity always starts with the flag cleared, so onResume cannot start
        // SMS polling unless the agree handler has run in this instance.
        pickTeamSetting.edit().putBoolean("isSMSRegister", false).apply();

        // This may request the phone-number permission; in that case the TW flag keeps its
        // previous value until the 916 result reruns init.
        checkSimCountry();
        // Buttons start disabled; only the terms checkbox enables them.
        setRegButtonEnable(false);

        // Members who are not guests get no title bar, and the phone button is relabelled for
        // phone login.
        if(!app.getMemberProfile().isGuest()){
            titleBar.setVisibility(View.GONE);
            btnPhoneReg.setText(app.getString(R.string.login_register_try_phone_login));
        }else{
            titleBar.setVisibility(View.VISIBLE);
            btnPhoneReg.setText(app.getString(R.string.login_register_phone));
        }

        //下底線
        btnPrivacyPolicy.setPaintFlags(btnPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnTerm.setPaintFlags(btnTerm.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Exactly one of the ZH or EN registration layouts is shown, chosen by SIM country, not by
        // locale.
        layoutRegisterZH.setVisibility(app.isSimCountryTW() ? View.VISIBLE : View.GONE);
        layoutRegisterEN.setVisibility(app.isSimCountryTW() ? View.GONE : View.VISIBLE);

        // Welcome texts depend on the locale instead: a non-"zh" locale gets the fixed English
        // message and an empty comment.
        textWelcomeMg.setText(
                (!app.getLocaleStr().contains("zh")) ? app.getString(R.string.login_register_welcome_msg_en) :
                        (app.getLoginSettings().getWelcomeMsg())
        );

        textWelcomeComment.setText((!app.getLocaleStr().contains("zh")) ? "" :
                app.getString(R.string.login_welcome_message).replace("@appName", TaxiApp.getAppContext().getString(R.string.app_name))
        );

        if(TaxiApp.isCallCar()) {
            btnSkip.setVisibility(View.GONE);
        }
    }

    public final void showLoginDialog(String title, String page) {
        // At most one dialog is kept in loginDialog; nothing new is created while any dialog there
        // is showing, or once the activity is finishing or destroyed.
        if (!(loginDialog != null && loginDialog.isShowing())) {
            if (!(isDestroy() || isFinishing())) {
                loginDialog = JDialog.createLoadingDialog(ActivityRegister.this, app.getString(R.string.note),
                        (app.isSimCountryTW()) ?
                                app.getString(R.string.login_register_sms_loading) :
                                app.getString(R.string.login_register_sms_loading_sim_not_tw)
                );
            }
        }

    }

    private void doLogin(String phone, String pwd) {
        // Each attempt creates a new DoLogin on its own single-thread executor, and its result is
        // delivered to loginHandler.
        doLogin = new DoLogin(app, loginHandler);
        doLogin.executeOnExecutor(Executors.newSingleThreadExecutor(), phone, pwd);
    }

    public OnTaskCompleted<JSONObject> loginHandler = new OnTaskCompleted<JSONObject>() {
        @Override
        public void onTaskCompleted(JSONObject jobj) {
            // Only a non-null JSON whose status from DoLogin.initParameters is "success" ends the
            // flow; the JSON is saved to "loginJson" preferences before onLoginSuccess runs.
            if (jobj != null) {
                loginJson = jobj.toString();
                String status = DoLogin.initParameters(ActivityRegister.this, jobj);
                textWelcomeMg.setText(app.getString(R.string.login_welcome_message).replace("@appName", TaxiApp.getAppContext().getString(R.string.app_name)));
                switch (status) {
                    case "success":
                        stopLogin(false);

                        getSharedPreferences("loginJson", Activity.MODE_PRIVATE)
                                .edit()
                                .putString("loginJson", jobj.toString())
                                .apply();

                        onLoginSuccess();
                        return;

                }
            }

            // On failure, the head of loginDur is removed and used as a delay in seconds. Example:
            // [4, 4] waits 4000 ms, retries, then waits 4000 ms again. When the queue is empty,
            // the failure dialog is shown.
            if (loginDur.size() > 0) {
                handler.postDelayed(runnable, loginDur.remove(0) * 1000);
            } else {
                loopening.setVisibility(View.GONE);
                stopLogin(true);
            }
        }
    };

    public String loginJson;

    //重新登入 technique
    public Handler handler = new Handler();
    public Runnable runnable = new Runnable() {
        public void run() {
            // Every scheduled attempt logs in with an empty phone and password.
            doLogin("", "");
        }
    };

    public SmsRegisterBroadcastReceiver smsRegisterBroadcastReceiver = new SmsRegisterBroadcastReceiver();

    /**
     * One-shot 30-second timer: tick is ignored, and onFinish shows a fixed notice dialog.
     */
    public CountDownTimer smsTimer = new CountDownTimer(30_000, 30_000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            JDialog.showDialog(ActivityRegister.this, getString(R.string.note), "尚未收到密碼簡訊，請確認後台設定是否正確，或門號是否啟用簡訊接收功能。", -1);
        }
    };

    public final void doSmsLogin() {
        showLoginDialog(app.getLoginSettings().getSmsPrompt(), app.getLoginSettings().getSmsAbortBtn());

        // Example: getSmsRegMaxTimes of 3 gives [4, 4, 4], so there is one immediate attempt plus
        // up to three retries 4 s apart, which is four attempts over about 12 s.
        loginDur = new ArrayList<>(app.getLoginSettings().getSmsRegMaxTimes() + 1);
        for (int i = 0; i < app.getLoginSettings().getSmsRegMaxTimes(); i++) {
            loginDur.add(4);
        }

        handler.post(runnable);
    }

    private void stopLogin(boolean show) {
        //停止重新登入 technique
        handler.removeCallbacksAndMessages(null);
        // Only a task that is still running is cancelled, and the cancel may interrupt its thread.
        if (doLogin != null && doLogin.getStatus() == AsyncTask.Status.RUNNING) {
            doLogin.cancel(true);
        }

        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
            JDialog.cancelLoading();
        }

        // Only the final failure in loginHandler passes true; onStop and success pass false.
        if (show) {
            //show dialog
            showLoginFailDialog();
        }
    }

    private void showLoginFailDialog() {
        // The failure dialog replaces loginDialog, so showLoginDialog will not open a loading
        // dialog while it is on screen.
        loginDialog = JDialog.showDialog(this,
                app.getString(R.string.note),
                app.getString(R.string.login_register_sms_fail),
                app.getString(R.string.ok),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loginDialog.dismiss();
                    }
                },
                false, null);

    }

    private void onLoginSuccess() {

        // For call-car builds, login is completed only if a filter can be fetched. A null result
        // logs the user out and shows a dialog whose button closes this screen.
        if (TaxiApp.isCallCar()) {
            new CallCarFilterGet(app, new OnTaskCompleted<CallCarFilterGet.Response>() {
                @Override
                public void onTaskCompleted(CallCarFilterGet.Response result) {
                    if (result != null) {
                        callCarFilter = result;
                        actionLogin();
                    } else {
                        UiHelper.logout(ActivityRegister.this, false);
                        JDialog.showDialog(ActivityRegister.this, null, "您不是合作會員。", -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                    }
                }
            }).executeOnExecutor(Executors.newSingleThreadExecutor(), "");
        } else {
            actionLogin();
        }

    }

    private void actionLogin() {
        // finish keeps Back from returning to registration once Controller starts.
        DoLogin.onLoginSuccess(app, callCarFilter);
        Intent it = new Intent(this, Controller.class);
        startActivity(it);
        finish();
    }

    public final void doCallcarRegister(String phone, String cc_Password) {
        // Runs on the main thread when the task completes. On success, the password is stored as
        // callcar_password and one login is made with an empty password; on failure or no
        // response, the user sees a dialog and the loading indicator is cancelled.
        new CallcarPasswordRegister(app, resp -> {
            if (resp != null) {
                if (resp.isSuccess()) {
                    getSharedPreferences("PickTeam", 0)
                            .edit().putString("callcar_password", cc_Password)
                            .apply();

                    loginDur = new ArrayList<>();
                    doLogin(phone, "");
                } else {
                    JDialog.showDialog(this, app.getString(R.string.note), resp.getMsg(), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    JDialog.cancelLoading();
                }
            } else {
                JDialog.showDialog(this, app.getString(R.string.note), app.getString(R.string.no_resp), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                JDialog.cancelLoading();
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor(), phone, cc_Password);

        // Loading is shown after the task is queued; only the failure branches above cancel it.
        JDialog.showLoading(this);
    }

    public final void checkSimCountry() {

        if (checkPhoneNumberPermission()) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String simCountry = telephonyManager.getSimCountryIso();

            // An empty ISO code counts as TW. Example: "jp" sets false; "tw", "TW" or "" set true.
            if (!simCountry.equals("tw") && !simCountry.equals("TW") && !simCountry.equals("")) {
                app.setSimCountryTW(false);
            } else {
                app.setSimCountryTW(true);
            }
        } else {
            // Without permission the stored flag is left unchanged.
            requestPhoneNumberPermission();
        }
    }

    private boolean checkSimCountryNone() {

        // Returns true only when permission is granted and the SIM country ISO is empty; without
        // permission it returns false.
        if (checkPhoneNumberPermission()) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            String simCountry = telephonyManager.getSimCountryIso();

            if (simCountry.equals("")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }


    /**
     * All four registration buttons, ZH and EN, are toggled together, and disabled ones are dimmed
     * to 0.6 alpha.
     */
    public final void setRegButtonEnable(boolean isEnable) {
        if (isEnable) {
            btnSmsReg.setAlpha(1.0f);
            btnSmsReg.setEnabled(true);
            btnPhoneReg.setAlpha(1.0f);
            btnPhoneReg.setEnabled(true);
            btnSmsRegEN.setAlpha(1.0f);
            btnSmsRegEN.setEnabled(true);
            btnPhoneRegEN.setAlpha(1.0f);
            btnPhoneRegEN.setEnabled(true);
        } else {
            btnSmsReg.setAlpha(0.6f);
            btnSmsReg.setEnabled(false);
            btnPhoneReg.setAlpha(0.6f);
            btnPhoneReg.setEnabled(false);
            btnSmsRegEN.setAlpha(0.6f);
            btnSmsRegEN.setEnabled(false);
            btnPhoneRegEN.setAlpha(0.6f);
            btnPhoneRegEN.setEnabled(false);
        }
    }

}
