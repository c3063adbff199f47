/*
 * Displays values kept in the "PickTeam" shared preferences under a fixed title: the stored uuid,
 * phone, password, version info, login JSON and business entry, each in its own text view.
 * Long-pressing any of those six views copies its text to the clipboard, shows a toast and
 * vibrates, and the back button closes the screen. findView must run before setListener and init,
 * since both steps dereference the views it assigns.
 */
package com.obtetec.gettaxi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityDebug extends BaseActivity {

    /**
     * A title plus six preference-backed views; only the six value views get long-press copy
     * handlers.
     */
    TextView textTitle, textUuid, textPhone, textPassword,
            textLoginVersion, textLoginJson, textBusiness;
    MtaxiButton btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        findView();
        setListener();
        init();
    }

    private void findView(){
        textTitle = findViewById(R.id.title);
        textUuid = findViewById(R.id.text_uuid);
        textPhone = findViewById(R.id.text_phone);
        textPassword = findViewById(R.id.text_password);
        textLoginVersion = findViewById(R.id.text_login_version);
        textLoginJson = findViewById(R.id.text_login_json);
        textBusiness = findViewById(R.id.text_business);

        btnBack = findViewById(R.id.btn_back);
    }

    private void setListener(){
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        textUuid.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setClipData(textUuid);
                // Returning false leaves the long press unconsumed, so any other long-press
                // handling on the view can still run.
                return false;
            }
        });
        textPhone.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setClipData(textPhone);
                return false;
            }
        });
        textPassword.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setClipData(textPassword);
                return false;
            }
        });
        textLoginVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setClipData(textLoginVersion);
                return false;
            }
        });
        textLoginJson.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setClipData(textLoginJson);
                return false;
            }
        });
        textBusiness.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setClipData(textBusiness);
                return false;
            }
        });
    }

    private void init(){
        setDefaultText();

        // Missing keys fall back to an empty string, so on a fresh install the fields show blank
        // instead of failing.
        SharedPreferences preferences = getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
        textUuid.setText(preferences.getString("new_uuid", ""));
        textPhone.setText(preferences.getString("phone", ""));
        textPassword.setText(preferences.getString("password", ""));
        textLoginVersion.setText(preferences.getString("version_info", ""));
        textLoginJson.setText(preferences.getString("login_json", ""));
        textBusiness.setText(preferences.getString("business", ""));

    }

    private void setDefaultText(){
        textTitle.setText(getString(R.string.login_debug));
    }

    private void setClipData(TextView text){
        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The copied text is used both as the clip label and as its content.
        ClipData clip = ClipData.newPlainText(text.getText(), text.getText());
        cmb.setPrimaryClip(clip);
        // The toast shows the view's tag rather than its text, so every view passed here needs a
        // tag set in the layout; a null tag would make toString throw.
        Toast.makeText(this, text.getTag().toString(), Toast.LENGTH_SHORT).show();

        // 震動
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 500 milliseconds alongside the toast.
        vibrator.vibrate(500);
    }

}
