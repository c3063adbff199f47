/*
 * Shows the e-purse help text and opens the recharge page in an in-app web view. init reads the
 * recharge URL from the member profile and the help text from the app's recommendation data,
 * turning literal backslash-n sequences into line breaks. setLinkMethod then rescans the displayed
 * text and makes every email address and phone number an underlined, link-coloured, tappable span.
 * Tapping an email opens a chooser for a mailto intent. Tapping a phone number opens the dialer
 * when phone permission is held, and otherwise asks for that permission.
 */
package com.obtetec.gettaxi.mPoint;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.regex.Matcher;

public class ActivityPointApply extends BaseActivity {
    public MtaxiButton btnBack;
    public MtaxiButton btnApply;
    public TextView textDesc;
    public String pointApplyUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_apply);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        btnApply = findViewById(R.id.btn_apply);
        textDesc = findViewById(R.id.text_desc);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens whatever URL init stored, and the value stays null if reading the
                // member profile threw.
                MWebView.open(ActivityPointApply.this, "", pointApplyUrl);
            }
        });
    }

    private void init() {
        // Any exception from missing profile or recommendation data is swallowed. The description
        // is then left as the layout set it, with no links applied.
        try {
            pointApplyUrl = app.getMemberProfile().getRecharge();
            // The regex matches a backslash followed by n, so stored text like "Line1\nLine2",
            // written as a two-character escape, is shown on two lines.
            String desc = app.getRecommend().getEpurseHelp().replaceAll("\\\\n","\n");
            textDesc.setText(desc);

            setLinkMethod();

        } catch (Exception ignored) {

        }
    }

    public final void setLinkMethod() {
        // The span is rebuilt from the plain string of the current text, so any earlier spans are
        // dropped and repeated calls give the same result.
        SpannableString spannableString = new SpannableString(textDesc.getText().toString());

        Matcher emailMather = Patterns.EMAIL_ADDRESS.matcher(spannableString);
        while (emailMather.find()) {
            // The match is captured in a final local so that each span's click handler uses its
            // own address rather than the last match found.
            final String matchText = emailMather.group();
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent chooser = new Intent(Intent.ACTION_SENDTO);
                    chooser.setData(Uri.parse("mailto:" + matchText));
                    startActivity(Intent.createChooser(chooser, ""));
                }
            }, emailMather.start(), emailMather.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The click, colour and underline spans share the same start and end, so the styled
            // area matches exactly the tappable area.
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_link)),
                    emailMather.start(), emailMather.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan(),
                    emailMather.start(), emailMather.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Phone matching runs on the same spannable after the email spans are set, so a range
        // matched by both patterns would carry both click spans.
        Matcher phoneMather = Patterns.PHONE.matcher(spannableString);
        while (phoneMather.find()) {
            final String phoneNum = phoneMather.group();
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Without permission, a tap only triggers the request, and the user must tap
                    // again after granting it to reach the dialer.
                    if (checkPhonePermission()) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phoneNum));
                        startActivity(intent);
                    } else {
                        requestPhonePermission();
                    }
                }
            }, phoneMather.start(), phoneMather.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_link)),
                    phoneMather.start(), phoneMather.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan(),
                    phoneMather.start(), phoneMather.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textDesc.setText(spannableString);
        // LinkMovementMethod is what routes touches to the ClickableSpan onClick handlers. Without
        // it the links are drawn but do nothing.
        textDesc.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
