/*
 * Runs the phone-number login and registration screen. It checks the number, then either starts a
 * login loop with retries or, when TaxiApp.isTmcCallCar() is true, first asks for a password,
 * which an incoming SMS can fill in, registers that password and then logs in. Each attempt runs
 * DoLogin. loginHandler reads the result code and then retries with delays taken from loginDur
 * through handler and runnable, or ends the loop through stopLogin. On success the login JSON is
 * saved and, in call-car builds, a filter is fetched before Controller opens and this screen
 * finishes. The fields password, callcarPassword, loginDur and loginRespDialog link the dialogs to
 * the login loop, and stopLogin resets the loop state when a run ends.
 */
package com.obtetec.gettaxi.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtetec.gdt.GdtCoder;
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
import com.obtetec.util.JDialog;
import com.obtetec.util.PermissionTool;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Uses the inherited app field for login settings, strings, SIM country and session data
 * throughout.
 */
public class ActivityPhoneRegister extends BaseActivity {

    public TextView textTitle, textPhone, textHelp, textPhoneEdit, textRegisterSmsMsg;
    public EditText editPhone;
    public ConstraintLayout loopening;
    public MtaxiButton btnReg, btnBack;

    /**
     * loginDialog is the waiting prompt shown during the login loop. loginRespDialog holds
     * whichever password dialog is open, either the code 198 dialog or the call-car dialog, and
     * both read their input from the view with id 1001.
     */
    public Dialog loginDialog, loginRespDialog;

    public CallCarFilterGet.Response callCarFilter;
    /**
     * password is sent with each attempt and is emptied by stopLogin and before each fresh loop.
     * callcarPassword is what the call-car dialog received, and it is also passed to
     * CallCarFilterGet after login.
     */
    public String password = "", callcarPassword = "";

    /**
     * Set once the dialer has opened for phone registration, so that returning to this screen
     * starts one new login with an empty password.
     */
    public boolean loginOnResume;

    public DoLogin doLogin;
    /**
     * Holds the remaining retry delays in seconds. Each retry consumes one entry, so the size of
     * the list is the number of retries left.
     */
    public ArrayList<Integer> loginDur = new ArrayList<>();
    public Handler handler = new Handler();
    /**
     * Reads the phone field and the password field when it runs, so a retry uses the current
     * values rather than those present when it was scheduled.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            doLogin(editPhone.getText().toString(), password);
        }
    };

    /**
     * The code from DoLogin.initParameters picks the outcome. "success", "199" and "198" each end
     * the loop. Any other code falls through to the retry step, and a null result means no
     * response and stops the loop without the fail dialog.
     */
    public OnTaskCompleted<JSONObject> loginHandler = new OnTaskCompleted<JSONObject>(){
        @Override
        public void onTaskCompleted(JSONObject result) {
            if (result != null) {
                switch (DoLogin.initParameters(ActivityPhoneRegister.this, result)){
                    case "success":
                        // The full login response is stored under "loginJson" before
                        // onLoginSuccess runs.
                        getSharedPreferences("loginJson", Context.MODE_PRIVATE)
                                .edit()
                                .putString("loginJson", result.toString())
                                .apply();
                        onLoginSuccess();
                        stopLogin(false);
                        return;
                    case "199":
                        // Code 199 shows a message with the typed number and the service phone put
                        // in. Without phone permission, the call button only requests the
                        // permission and closes the dialog.
                        JDialog.showDialog(ActivityPhoneRegister.this, app.getString(R.string.note),
                                app.getString(R.string.login_register_phone_code_error)
                                        .replace("@phone", editPhone.getText().toString())
                                        .replace("@servicePhone", app.getLoginSettings().getRegPhone()),
                                -1, app.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, app.getString(R.string.login_register_phone_call),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!checkPhonePermission()) {
                                            requestPhonePermission();
                                            dialog.dismiss();
                                            return;
                                        }
                                        callPhoneRegister();
                                        dialog.dismiss();
                                    }
                                });
                        // stopLogin(false) closes the waiting dialog without the fail message. The
                        // overlay is hidden here because stopLogin leaves it alone.
                        stopLogin(false);
                        loopening.setVisibility(View.GONE);
                        return;
                    case "198":
                        // Code 198 asks for a password. Confirming copies it into the password
                        // field and restarts the whole loop with fresh delays.
                        loginRespDialog = JDialog.showSearchDialog(ActivityPhoneRegister.this, app.getString(R.string.note),
                                app.getLoginSettings().getDesc(),
                                app.getString(R.string.login_register_phone_again), app.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EditText editText = (EditText)loginRespDialog.findViewById(1001);
                                        password = editText.getText().toString().trim();
                                        doLogin();
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loopening.setVisibility(View.GONE);
                                        dialog.dismiss();
                                    }
                                });
                        // Puts focus on the dialog's input field so the user can type at once.
                        loginRespDialog.findViewById(1001).requestFocus();
                        stopLogin(false);
                        return;
                    default:
                        break;
                }
            } else {
                // A null result is treated as no server response, so the loop ends with only this
                // notice.
                JDialog.showDialog(ActivityPhoneRegister.this, app.getString(R.string.note), app.getString(R.string.no_resp),
                        -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                stopLogin(false);
                loopening.setVisibility(View.GONE);
                return;
            }
            // Retry after the next configured delay (seconds) while attempts remain
            if (loginDur.size() > 0) {
                // Example: with loginDur [5,5,5], the first failure waits 5 × 1000 = 5000 ms and
                // leaves [5,5]. Once the last entry is used and that retry also fails, the else
                // branch ends the loop with the fail dialog.
                handler.postDelayed(runnable, loginDur.remove(0) * 1000);
            } else {
                stopLogin(true);
                loopening.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Its listener is set only while the call-car password dialog is open. Dismissing that dialog
     * sets the listener back to null, so later messages are ignored.
     */
    public SmsRegisterBroadcastReceiver smsRegisterBroadcastReceiver = new SmsRegisterBroadcastReceiver();

    /**
     * The duration and the tick interval are both 30 s, so onTick does nothing and onFinish fires
     * once, 30 s after start. The timer starts only when CallCarSmsPwd reports true and is
     * cancelled in onDestroy.
     */
    public CountDownTimer smsTimer = new CountDownTimer(30 * 1000, 30 * 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            JDialog.showDialog(ActivityPhoneRegister.this, null, "尚未收到密碼簡訊，請確認後台設定是否正確，或門號是否啟用簡訊接收功能。", -1);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before listeners and init run, because both use them. Any exception
        // from these three steps is caught and ignored, which leaves the screen partly set up.
        setContentView(R.layout.activity_phone_register);
        try {
            findView();
            setListener();
            init();
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once after returning from the dialer. The flag is cleared so that later resumes do
        // not log in again.
        if (loginOnResume) {
            password = "";
            doLogin();
            loginOnResume = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        smsTimer.cancel();
    }

    private void findView() {
        textTitle = findViewById(R.id.title);
        btnBack = findViewById(R.id.btn_back);
        textPhone = findViewById(R.id.text_phone);
        textPhoneEdit = findViewById(R.id.text_phone_edit);
        btnReg = findViewById(R.id.btn_phone_register);
        editPhone = findViewById(R.id.edit_phone_number);
        loopening = findViewById(R.id.loopening);
        textHelp = findViewById(R.id.text_phone_register_msg);
        textRegisterSmsMsg = findViewById(R.id.text_register_sms_msg);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid number only shows the format hint. A valid number takes the call-car
                // path when TaxiApp.isTmcCallCar() is true; otherwise it starts the login loop
                // with an empty password.
                if (!verifyPhone(editPhone.getText().toString())) {
                    JDialog.showDialog(ActivityPhoneRegister.this, app.getString(R.string.note), app.getString(R.string.login_register_phone_format_hint), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    if (TaxiApp.isTmcCallCar()) {
                        // Without RECEIVE_SMS this only requests the permission with code 915. If
                        // it is granted, onRequestPermissionsResult clicks this button again,
                        // which comes back into this branch.
                        if (!PermissionTool.checkPermission(ActivityPhoneRegister.this, Manifest.permission.RECEIVE_SMS)) {
                            PermissionTool.requestSMSPermission(ActivityPhoneRegister.this, 915);
                        } else {
                            // Copies the typed text into callcarPassword and registers it. The SMS
                            // listener also calls this listener directly, so a received password
                            // is submitted without a tap.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText editText = (EditText)loginRespDialog.findViewById(1001);
                                    callcarPassword = editText.getText().toString().trim();
                                    doCallcarRegister();
                                    dialog.dismiss();
                                }
                            };
                            loginRespDialog = JDialog.showSearchDialog(ActivityPhoneRegister.this, app.getString(R.string.note),
                                    "請輸入密碼。", "登入", app.getString(R.string.cancel),
                                    listener, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            loopening.setVisibility(View.GONE);
                                            dialog.dismiss();
                                        }
                                    });
                            // This local EditText shadows the password String field. It is
                            // pre-filled with the last registered call-car password from
                            // "PickTeam", or null if none was saved.
                            EditText password = loginRespDialog.findViewById(1001);
                            password.requestFocus();
                            password.setText(getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("callcar_password", null));
                            // Fill in and submit the password received by SMS, decoded with the phone number
                            smsRegisterBroadcastReceiver.listener = s -> {
                                try {
                                    if (s != null && s.startsWith("tmcCC*")) {
                                        // Only messages starting with "tmcCC*" are used. The
                                        // 6-character prefix is cut off and the rest is decoded
                                        // with the typed phone number as the key. Any exception is
                                        // swallowed, so a message that cannot be decoded leaves
                                        // the dialog unchanged.
                                        byte[] data = GdtCoder.Decode(GdtCoder.StringToByte(s.substring(6)), editPhone.getText().toString());
                                        s = GdtCoder.CByteToString(data, 0, data.length);
                                        password.setText(s);
                                        Toast.makeText(ActivityPhoneRegister.this, "已帶入密碼！", Toast.LENGTH_LONG).show();
                                        listener.onClick(loginRespDialog, 0);
                                    }
                                } catch (Exception ignore) { }
                            };
                            // Registered each time this branch runs, so incoming SMS broadcasts
                            // reach the listener while the dialog is open.
                            registerReceiver(smsRegisterBroadcastReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
                            loginRespDialog.setOnDismissListener(dialog -> smsRegisterBroadcastReceiver.listener = null);
                            // Asks the server to send the password SMS for this phone and the
                            // app's UUID. The 30-second reminder starts only when the request
                            // reports true.
                            new CallCarSmsPwd(result -> {
                                if (result) smsTimer.start();
                            }).executeOnExecutor(Executors.newSingleThreadExecutor(), editPhone.getText().toString(), app.getUuid());
                        }
                    }
                    else {
                        password = "";
                        doLogin();
                    }
                }
            }
        });
    }

    private void init() {
        setDefaultText();
        textHelp.setHighlightColor(getResources().getColor(R.color.White));
        // The text of R.string.help is compiled as a regular expression. Only its first match in
        // the help message becomes a clickable span that opens the login help page in MWebView;
        // with no match, the text stays plain.
        SpannableString spannableString = new SpannableString(textHelp.getText());
        Matcher matcher = Pattern.compile(app.getString(R.string.help)).matcher(spannableString);
        if (matcher.find()) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    MWebView.open(ActivityPhoneRegister.this, app.getString(R.string.help), app.getLoginSettings().getLoginHelp());
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Draws the link in black, with no underline and no shadow, so it looks like
                    // ordinary text.
                    ds.setColor(Color.BLACK);
                    ds.setUnderlineText(false);
                    ds.clearShadowLayer();
                }
            }, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textHelp.setText(spannableString);
        textHelp.setMovementMethod(LinkMovementMethod.getInstance());

        editPhone.setFilters(UiHelper.getPhoneFilters());
        // Guests start with an empty field; other members get the app's stored phone number.
        if (!app.getMemberProfile().isGuest()) editPhone.setText(app.getPhone());
        editPhone.requestFocus();
        // Showing the keyboard waits for the first layout pass. The listener then removes itself,
        // so it runs only once.
        editPhone.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(editPhone, InputMethodManager.SHOW_IMPLICIT);
                editPhone.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * True for a 10-character number starting with "09", or for any string longer than 10
     * characters. For example, "0912345678" passes, "0212345678" fails, "886912345678" (12
     * characters) passes, and anything of 9 characters or fewer fails.
     */
    private boolean verifyPhone(String phone) {
        return phone.length() > 0 && (phone.length() == 10 && phone.substring(0, 2).equals("09") || phone.length() > 10);
    }

    /**
     * Returns at once if the waiting dialog is already showing. Otherwise it shows the overlay and
     * a prompt whose abort button ends the loop with the fail dialog.
     */
    public final void showLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }
        loopening.setVisibility(View.VISIBLE);
        loginDialog = JDialog.showDialog(this, app.getString(R.string.note),
                app.getLoginSettings().getPrompt(), -1, app.getLoginSettings().getAbortBtn(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopLogin(true);
                        loopening.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Starts a fresh loop: the first attempt is posted at once, and loginHandler schedules the
     * retries. For example, getSmsRegMaxTimes 3 and getPhoneRegDur 5 give [5,5,5], so there are up
     * to four attempts with 15 s of delays between them. The phone is saved in "PickTeam" along
     * with an emptied "password".
     */
    public final void doLogin() {
        showLoginDialog();
        // getPhoneRegMaxTimes only sets the list's starting capacity; the loop below, driven by
        // getSmsRegMaxTimes, decides how many delays it holds.
        loginDur = new ArrayList<>(app.getLoginSettings().getPhoneRegMaxTimes());
        for (int i = 0; i < app.getLoginSettings().getSmsRegMaxTimes(); i++) {
            loginDur.add(app.getLoginSettings().getPhoneRegDur());
        }
        handler.post(runnable);

        getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                .edit()
                .putString("phone", editPhone.getText().toString())
                .putString("password", "")
                .apply();
    }

    /**
     * Each attempt creates a new DoLogin on its own new single-thread executor. The field keeps
     * only the latest task, which is the one stopLogin cancels.
     */
    public final void doLogin(String phone, String password) {
        doLogin = new DoLogin(app, loginHandler);
        doLogin.executeOnExecutor(Executors.newSingleThreadExecutor(), phone, password);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     * The domestic registration number is used when the SIM is from Taiwan and checkSimCountryNone
     * is false; otherwise the international number is used. If startActivity throws, for example
     * because no app handles the intent, loginOnResume stays false.
     */
    public final void callPhoneRegister() {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                    + (app.isSimCountryTW() && !checkSimCountryNone()? app.getLoginSettings().getRegPhone() : app.getLoginSettings().getRegPhoneIntl())));
            startActivity(intent);
            loginOnResume = true;
        } catch (Exception e) {

        }
    }

    public final void stopLogin(boolean showLoginFailDialog) {
        // Removes every pending callback and message on this handler, including queued retries,
        // before the task is cancelled and the loop state is reset.
        handler.removeCallbacksAndMessages(null);
        doLogin.cancel(true);
        password = "";
        loginDur.clear();
        try {
            // Errors while closing the waiting dialog are ignored. The loopening overlay is not
            // touched here, so callers hide it themselves.
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
        } catch (Exception ignore) { }
        if (showLoginFailDialog) {
            showLoginFailDialog();
        }
    }

    public final void showLoginFailDialog(){
        // The fail message is the no-SIM prompt text taken from the login settings.
        JDialog.showMessage(this,
                app.getString(R.string.note),
                app.getLoginSettings().getNoSimPrompt());
    }

    public final void onLoginSuccess() {
        // Call-car builds fetch the filter with callcarPassword first. A null result logs out and
        // closes this screen once the dialog is confirmed; otherwise the filter is stored and
        // actionLogin runs. Other builds go straight to actionLogin.
        if (TaxiApp.isCallCar()) {
            new CallCarFilterGet(app, result -> {
                 if (result != null) {
                     callCarFilter = result;
                     actionLogin();
                 } else {
                     UiHelper.logout(ActivityPhoneRegister.this, false);
                     JDialog.showDialog(ActivityPhoneRegister.this, null, "您不是合作會員。", -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             ActivityPhoneRegister.this.finish();
                         }
                     });
                 }
            }).executeOnExecutor(Executors.newSingleThreadExecutor(), callcarPassword);
        }
        else actionLogin();
    }

    public final void actionLogin() {
        // Passes the filter, which is null if it was never fetched, to DoLogin.onLoginSuccess,
        // then opens Controller. finish removes this screen from the back stack.
        DoLogin.onLoginSuccess(app, callCarFilter);
        startActivity(new Intent(this, Controller.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 910 dials the registration number again, and code 915 repeats the register click.
        // Both loops act once for each granted entry in the results.
        switch (requestCode){
            case 910:
                for(int i = 0; i < permissions.length && i < grantResults.length; i++){
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        callPhoneRegister();
                    }
                }
                break;
            case 915:
                for(int i = 0; i < permissions.length && i < grantResults.length; i++){
                    if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        btnReg.performClick();
                    }
                }
                break;
        }
    }

    private void setDefaultText(){
        // The edit note shows only when the SIM country is Taiwan and the locale is exactly
        // "zh_TW". The label and the hint each pick a Taiwan or non-Taiwan SIM text.
        textPhoneEdit.setVisibility(((app.isSimCountryTW() && app.getLocaleStr().equals("zh_TW")) ? View.VISIBLE : View.GONE));
        textTitle.setText(app.getString(R.string.login_register_phone));
        textPhone.setText(app.isSimCountryTW() ? app.getString(R.string.login_register_phone_title) : app.getString(R.string.login_register_phone_title_sim_not_tw));
        editPhone.setHint(app.isSimCountryTW() ? app.getString(R.string.login_register_phone_hint) : app.getString(R.string.login_register_phone_hint_sim_not_tw));
        textHelp.setText(app.getString(R.string.login_register_phone_msg));
        btnReg.setText(app.getString(R.string.login_register_phone_agree));
        textRegisterSmsMsg.setText(app.getString(R.string.login_register_phone_detail));
    }

    public final void doCallcarRegister() {
        // Registers the typed phone with callcarPassword. A null result shows the no-response
        // message and a failure shows the server's message; both close the loading indicator.
        // Success saves the password under "callcar_password" in "PickTeam", which pre-fills the
        // next dialog, and then starts the login loop.
        new CallcarPasswordRegister(app, result -> {
            if (result == null) {
                JDialog.showDialog(ActivityPhoneRegister.this, app.getString(R.string.note),
                        app.getString(R.string.no_resp),
                        -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                JDialog.cancelLoading();
            } else if (result.isSuccess()) {
                getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                        .edit()
                        .putString("callcar_password", callcarPassword)
                        .apply();
                doLogin();
            } else {
                JDialog.showDialog(ActivityPhoneRegister.this, app.getString(R.string.note),
                        result.getMsg(), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                JDialog.cancelLoading();
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor(), editPhone.getText().toString(), callcarPassword);
        JDialog.showLoading(this);
    }

    public final boolean checkSimCountryNone() {
        // Returns true only when phone-number permission is granted and getSimCountryIso gives an
        // empty string. Without the permission it returns false, so callPhoneRegister then depends
        // only on isSimCountryTW.
        if (!checkPhoneNumberPermission()) {
            return false;
        }
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager.getSimCountryIso();
        if (!country.equals("")) {
            return false;
        }
        return true;
    }
}
