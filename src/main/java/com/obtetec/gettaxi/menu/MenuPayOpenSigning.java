/*
 * Opens account signing for a company id that is either typed in or supplied in the launch extras.
 * openSigning() first looks up matching company records. No reply shows an error, one record
 * continues at once, and several open the SelectSigningTaxCinfo fragment, whose callback returns
 * the chosen record. Each record either goes to MenuOpenSigningNotTelOpen under request code 1 or
 * goes straight to openSigning(String), whose reply message showAlert displays. A success alert,
 * or RESULT_OK from the request-code-1 screen, ends this screen with RESULT_OK.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.SelectSigningTaxCinfo;
import com.obtetec.gettaxi.asynctask.GetSigningTaxCinfo;
import com.obtetec.gettaxi.asynctask.OpenSigning;
import com.obtetec.gettaxi.bean.SigningTaxCinfo;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public class MenuPayOpenSigning extends ModuleActivity
{
    public String MODE_FAREASTONE = "fareastone";
    public String MODE_TEL_OK = "TelOK";
    public String MODE_TEL_FAIL = "TelFail";
    public String MODE_NOT_TEL_OPEN = "NotTelOpen";

    public EditText editCompanyId;
    public MtaxiButton btnComplete, btnBack;
    public TextView textComment;

    /**
     * Every launch of MenuOpenSigningNotTelOpen here uses request code 1. Only its RESULT_OK is
     * passed back; any other outcome leaves this screen open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode && RESULT_OK == resultCode)
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_pay_open_signing);

        findView();
        setListener();
        init();
    }

    private void findView()
    {
        editCompanyId = (EditText) findViewById(R.id.edit_member_id);
        btnComplete = (MtaxiButton) findViewById(R.id.btn_complete);
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        textComment = (TextView) findViewById(R.id.text_open_signing_comment);
    }

    private void setListener()
    {
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // An empty id shows a notice. openSigning() below also returns at once for an
                // empty id, so no lookup starts and only the notice appears.
                if(0 == editCompanyId.getText().length())
                {    JDialog.showDialog(MenuPayOpenSigning.this, app.getString(R.string.note), app.getString(R.string.menu_pay_setting_new_company_msg), -1,
                            app.getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                }
                openSigning();
            }
        });
    }

    private void init()
    {
        setLinkMethod();

        // Launch extras may carry a company id as "ppecomid", but it is used only if "page" is
        // also present. If "notTel" is true (it reads false when absent), the non-phone flow opens
        // under request code 1. Otherwise signing is requested directly with that id, which skips
        // the lookup in openSigning().
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            if(bundle.containsKey("page") && bundle.containsKey("ppecomid"))
            {
                String companyId = bundle.getString("ppecomid");
                boolean notTel = bundle.getBoolean("notTel");

                editCompanyId.setText(companyId);

                if (notTel)
                {
                    Intent intent = new Intent(MenuPayOpenSigning.this, MenuOpenSigningNotTelOpen.class);
                    Bundle b = new Bundle();
                    b.putString("companyId", companyId);
                    intent.putExtras(b);
                    startActivityForResult(intent, 1);
                }
                else
                {
                    openSigning(companyId);
                }
            }
        }

        // When the app-wide scheme data has a "ppecomid" entry, both it and "page" are removed, so
        // a later read of that shared map does not find this id again. An entry with only "page"
        // stays.
        if(app.getSchemeData() != null)
        {
            if(app.getSchemeData().containsKey("ppecomid"))
            {
                app.getSchemeData().remove("ppecomid");
                app.getSchemeData().remove("page");
            }
        }
    }

    /**
     * Builds a styled copy of the note text. Each match of the platform email pattern, and then of
     * the phone pattern, gets a click handler, the link colour and an underline over the same
     * range. The styled copy then replaces the text. For example, a note with one address and one
     * number ends up with two tappable ranges.
     */
    private void setLinkMethod()
    {
        SpannableString spannable = new SpannableString(textComment.getText().toString());

        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(spannable);
        while (matcher.find())
        {
            final String matchText = matcher.group();
            spannable.setSpan(new ClickableSpan()
            {
                public void onClick(View view)
                {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + matchText));
                    // Opens a chooser of apps that handle a mailto: address filled in with the
                    // matched text. The chooser title is empty.
                    startActivity(Intent.createChooser(intent, ""));
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // mark clickable
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_link)), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new UnderlineSpan(), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        matcher = Patterns.PHONE.matcher(spannable);
        while (matcher.find())
        {
            final String phoneNum = matcher.group();
            spannable.setSpan(new ClickableSpan()
            {
                public void onClick(View view)
                {
                    // The tap opens the dialer with the number only when phone permission is
                    // granted. Otherwise it requests the permission, and the user must tap again
                    // after granting it.
                    if(checkPhonePermission())
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phoneNum));
                        startActivity(intent);
                    }
                    else
                    {
                        requestPhonePermission();
                    }

                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // mark clickable
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_link)), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new UnderlineSpan(), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textComment.setText(spannable);
        // LinkMovementMethod routes taps on the text to the ClickableSpans. Without it, the links
        // are styled but do nothing.
        textComment.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reads the typed id and returns without any request if it is empty. Otherwise it shows the
     * loading indicator and asks GetSigningTaxCinfo for the records that match the id. A null or
     * empty reply gives the no-response alert and keeps the screen open.
     */
    public final void openSigning()
    {
        String companyId = editCompanyId.getText().toString();
        if (companyId.length() == 0)
            return;

        JDialog.showLoading(MenuPayOpenSigning.this);

        GetSigningTaxCinfo taxCinfo = new GetSigningTaxCinfo(new OnTaskCompleted<ArrayList<SigningTaxCinfo>>()
        {
            @Override
            public void onTaskCompleted(ArrayList<SigningTaxCinfo> response)
            {
                JDialog.cancelLoading();
                if (response != null && response.size() > 0)
                {
                    // Only a single non-null entry skips the picker. A list holding one null entry
                    // goes to the picker, the same as a list of several.
                    if (response.size() == 1 && response.get(0) != null)
                    {
                        final SigningTaxCinfo cinfo = response.get(0);
                        // Records marked isMemIdNotTel continue in MenuOpenSigningNotTelOpen with
                        // the record's company id, and onActivityResult passes on its RESULT_OK.
                        // All other records are signed directly.
                        if (cinfo.isMemIdNotTel())
                        {
                            Intent intent = new Intent(MenuPayOpenSigning.this, MenuOpenSigningNotTelOpen.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("companyId", cinfo.getCompanyId());
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1);
                        }
                        else
                        {
                            openSigning(cinfo.getCompanyId());
                        }
                    }
                    else
                    {
                        SelectSigningTaxCinfo fragment = new SelectSigningTaxCinfo();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("signingList", response);
                        fragment.setArguments(bundle);
                        // The picker is added under the tag "signingTaxCinfo", and its callback is
                        // set after the fragment has started. The chosen record follows the same
                        // two branches as the single-record case.
                        startFragment(fragment, "signingTaxCinfo", true);
                        fragment.setCallBack(new SelectSigningTaxCinfo.CallBackData() {
                            @Override
                            public void callBackData(@Nullable final SigningTaxCinfo cinfo)
                            {
                                if (cinfo.isMemIdNotTel())
                                {
                                    Intent intent = new Intent(MenuPayOpenSigning.this, MenuOpenSigningNotTelOpen.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("companyId", cinfo.getCompanyId());
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 1);
                                }
                                else
                                {
                                    openSigning(cinfo.getCompanyId());
                                }
                            }
                        });
                    }
                }
                else
                {
                    showAlert(app.getString(R.string.no_resp), false);
                }
            }
        });
        // Each call makes its own single-thread executor. Calling shutdown right after submitting
        // still lets the queued task run; after that the thread can end, since nothing more can be
        // submitted.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        taxCinfo.executeOnExecutor(executor, taxCinfo.new Request(companyId));
        executor.shutdown();
    }

    /**
     * Requests signing for the given company id, sending the app's phone number, the id and an
     * empty string as task parameters. The reply closes the loading indicator. A missing reply,
     * payload or message gives the no-response alert. Any message that is present is shown as a
     * success, which closes this screen when dismissed.
     */
    public final void openSigning(String companyId)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new OpenSigning(app, new OnTaskCompleted<OpenSigning.Response>()
        {
            @Override
            public void onTaskCompleted(OpenSigning.Response response)
            {
                JDialog.cancelLoading();
                if(response == null || response.getPayload() == null || response.getPayload().getMsg() == null)
                {
                    showAlert(app.getString(R.string.no_resp), false);
                }
                else
                {
                    showAlert(response.getPayload().getMsg(), true);
                }
            }
        }).executeOnExecutor(executor, app.getPhone(), companyId, "");
        executor.shutdown();
    }

    /**
     * Shows a notice with a single OK button. On a success alert, OK sets RESULT_OK and finishes.
     * On any other alert, OK only closes the dialog and leaves the user on this screen.
     */
    public final void showAlert(String message, final boolean isSuccess)
    {
        JDialog.showDialog(MenuPayOpenSigning.this, app.getString(R.string.note), message, -1,
                app.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (isSuccess)
                {
                    setResult(RESULT_OK);
                    finish();
                }

                dialog.dismiss();
            }
        });
    }
}
