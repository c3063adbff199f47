/*
 * Lets a signed-in member type free-text feedback and send it, and sends guests to the login flow
 * instead. onCreate looks up the views, attaches the listeners and then runs checkEditComplete
 * once, so the send button starts disabled while the field is empty. Each text change runs the
 * same check again. On send, the text goes to DoComment2, and its Boolean result chooses between a
 * notice that no response came and a confirmation dialog whose button closes the activity.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.DoComment2;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

public class MenuCallback extends ModuleActivity {
    private MtaxiButton

            btnBack     //返回鍵
            ;

    private EditText
            callbacktxt     //乘客評論
            ;
    private MtaxiButton btnComplete;        //確認建

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_callback);

        findView();
        setListener();
        // init runs after findView because checkEditComplete uses callbacktxt and btnComplete,
        // which findView assigns.
        init();
    }

    private void init() {
        checkEditComplete();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        callbacktxt = findViewById(R.id.callbacktxt);
        btnComplete = findViewById(R.id.btn_complete);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        callbacktxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the field disables the button again.
                checkEditComplete();
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to the login screen and nothing is posted.
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(MenuCallback.this, false);
                } else {
                    String msg = callbacktxt.getText().toString();
                    // The send button is disabled for empty text, but if it is still clicked with
                    // no text, this branch shows the advice hint instead of posting.
                    if (msg.length() != 0) {
                        DoComment2 doComment2 = new DoComment2(app, new OnTaskCompleted<Boolean>() {

                            @Override
                            public void onTaskCompleted(Boolean result) {
                                // The dialog is shown only when sending succeeded. Closing it
                                // finishes the activity.
                                if (!Boolean.TRUE.equals(result)) {
                                    // A false result and a null result both land here, because
                                    // only Boolean.TRUE counts as success.
                                    JDialog.showMessage(MenuCallback.this, getString(R.string.note), getString(R.string.no_resp));
                                    return;
                                }
                                JDialog.showDialog(MenuCallback.this, getString(R.string.note)
                                        , getString(R.string.rating_send_already)
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                MenuCallback.this.finish();
                                            }
                                        }, false, null);
                            }
                        });
                        String memo = msg;
                        // The feedback is not tied to any ride: the order id is blank and both
                        // ratings are zero, so the memo is the only content sent. The last
                        // argument is also empty.
                        doComment2.execute(
                                "",//orderId
                                "0",//mStarTaxi
                                "0",//mStarDriver
                                memo,
                                ""
                        );
                    } else {
                        JDialog.showMessage(MenuCallback.this
                                , getString(R.string.note)
                                , getString(R.string.on_car_advice_hint)
                        );
                    }
                }
            }
        });
    }

    /**
     * With any text the button is enabled at full opacity; when the field is empty it is disabled
     * at 0.3 alpha, so its look shows whether a click will post.
     */
    private void checkEditComplete() {
        if ((callbacktxt.getText().length() > 0)) {
            btnComplete.setEnabled(true);
            btnComplete.setAlpha(1.0f);
        } else {
            btnComplete.setEnabled(false);
            btnComplete.setAlpha(0.3f);
        }
    }
}
