/*
 * Collects a call-case account, password and optional extension, runs a background login, and on
 * success stores the credentials in the private "CallCase" preferences and opens
 * ActivityMainCallCase for a result. The login button stays disabled until both account and
 * password have text, and the extension is never required. The main screen is started with request
 * code 1, and onActivityResult either closes this screen as well (RESULT_OK) or clears all three
 * fields. If the launching intent already carries a login state, init skips the form and opens the
 * main screen at once.
 */
package com.obtetec.gettaxi.callcase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.CallCaseLogin;
import com.obtetec.gettaxi.callcase.data.CallCaseLoginState;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityCallCaseLogin extends BaseActivity {
    public SharedPreferences callCaseSP;
    public MtaxiButton btnBack, btnCancel, btnLogin, btnForgetPassword;
    public EditText editAccount, editPassword, editExt;
    /**
     * Snapshot of the three fields taken when Login is pressed; doCallCaseLogin sends these and
     * saveCallCaseLoginInfo stores them, so both use the same values even if the fields are edited
     * while the request runs.
     */
    public String callCaseAccount, callCasePassword, callCaseExt;

    @Override
    public void onResume() {
        super.onResume();
        // Puts the cursor back in the account field each time the screen returns, including after
        // the form is cleared on return from the main screen.
        editAccount.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one toMainCallCase uses; results for any other code are ignored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The main screen's back button returns RESULT_OK, so leaving it also leaves this
                // screen. Any other result, such as the default RESULT_CANCELED from system back,
                // clears the form instead.
                finish();
            } else {
                editAccount.setText("");
                editPassword.setText("");
                editExt.setText("");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_case_login);

        // Order matters: setListener and init use the views that findView looks up.
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);

        editAccount = findViewById(R.id.edit_account);
        editPassword = findViewById(R.id.edit_password);
        editExt = findViewById(R.id.edit_ext);

        btnCancel = findViewById(R.id.btn_cancel);
        btnLogin = findViewById(R.id.btn_login);
        btnForgetPassword = findViewById(R.id.btn_forget_password);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Login is enabled only when both account and password have at least one
                // character. This watcher checks the new account text against the current
                // password, and the password watcher mirrors it the other way.
                if (s.length() > 0 && editPassword.length() > 0) {
                    setEnableLogin(true);
                } else {
                    setEnableLogin(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && editAccount.length() > 0) {
                    setEnableLogin(true);
                } else {
                    setEnableLogin(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if (editAccount.getText().length() == 0) {
                    showInvalidDialog(app.getString(R.string.call_case_login_account_hint));
                } else if (editPassword.getText().length() == 0) {
                    showInvalidDialog(app.getString(R.string.call_case_login_password_hint));
                }

                // The extension is read as-is and may be an empty string.
                callCaseAccount = editAccount.getText().toString();
                callCasePassword = editPassword.getText().toString();
                callCaseExt = editExt.getText().toString();

                doCallCaseLogin();
            }
        });

        btnForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvalidDialog(app.getString(R.string.call_case_login_error_msg));
            }
        });
    }

    private void init() {
        // A state passed in by the launcher stands for a login already made, so the form is
        // bypassed and the main screen opens immediately, with this activity left underneath it.
        CallCaseLoginState callCaseLoginState = ((CallCaseLoginState) getIntent().getSerializableExtra("callCaseLoginState"));

        if (callCaseLoginState != null) {
            toMainCallCase(callCaseLoginState);
        }

        // Starts disabled because the fields are empty at creation; the text watchers turn it on
        // once both required fields have text.
        setEnableLogin(false);
    }

    public final void showInvalidDialog(String message) {
        JDialog.showDialog(this, app.getString(R.string.note), message, -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs when the login task finishes. A null result, or one whose isCorrect is false, shows the
     * generic error dialog. Otherwise the captured credentials are saved before the main screen
     * opens.
     */
    public final OnTaskCompleted<CallCaseLoginState> callCaseLoginHandler = new OnTaskCompleted<CallCaseLoginState>() {
        public void onTaskCompleted(CallCaseLoginState result) {
            if (result != null && result.isCorrect()) {
                saveCallCaseLoginInfo();
                toMainCallCase(result);
            } else {
                showInvalidDialog(app.getString(R.string.call_case_login_error_msg));
            }
        }
    };

    public final void doCallCaseLogin() {
        CallCaseLogin callCaseLogin = new CallCaseLogin(callCaseLoginHandler);
        // Each login gets its own single-thread executor. Calling shutdown right after submission
        // still lets the queued task run to completion, and then frees the thread.
        ExecutorService loginExecutor = Executors.newSingleThreadExecutor();
        callCaseLogin.executeOnExecutor(loginExecutor, callCaseLogin.new Request(callCaseAccount, callCasePassword, callCaseExt));
        loginExecutor.shutdown();
    }

    public final void setEnableLogin(boolean enable) {
        if (enable) {
            // Alpha 1.0 versus 0.3 gives the visual cue; setEnabled is what actually blocks
            // clicks.
            btnLogin.setAlpha(1.0f);
            btnLogin.setEnabled(true);
        } else {
            btnLogin.setAlpha(0.3f);
            btnLogin.setEnabled(false);
        }
    }

    public final void saveCallCaseLoginInfo() {
        callCaseSP = getSharedPreferences("CallCase", Context.MODE_PRIVATE);
        // Account and password are overwritten on every successful login.
        callCaseSP.edit().putString("callCaseAccount", callCaseAccount).apply();
        callCaseSP.edit().putString("callCasePassword", callCasePassword).apply();

        // An empty extension leaves any previously stored extension in place rather than erasing
        // it.
        if (callCaseExt != null && callCaseExt.length() > 0) {
            callCaseSP.edit().putString("callCaseExt", callCaseExt).apply();
        }
    }

    public final void toMainCallCase(CallCaseLoginState callCaseLoginState) {
        Intent intent = new Intent(this, ActivityMainCallCase.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("callCaseLoginState", callCaseLoginState);

        intent.putExtras(bundle);
        // Code 1 routes the result back to onActivityResult above.
        startActivityForResult(intent, 1);
    }
}
