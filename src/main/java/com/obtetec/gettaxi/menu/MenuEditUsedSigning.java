/*
 * Lets the user edit the comment, reason and project id of a used signing record and send them to
 * the server. onCreate inflates the layout, binds views and wires the close and complete buttons.
 * init then hides or disables the controls that do not apply to editing and fills the fields from
 * the PayUsedSigningBean passed in the used_signing extra. Completing sends the record's
 * identifiers plus the three editable fields through UpdateUsedSigning and returns RESULT_OK on
 * success; closing returns RESULT_CANCELED.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.SigningProjectIdAutocompleteAdapter;
import com.obtetec.gettaxi.asynctask.UpdateUsedSigning;
import com.obtetec.gettaxi.bean.PayUsedSigningBean;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;


public class MenuEditUsedSigning extends ModuleActivity{

    /**
     * Read from the intent in init; the complete handler depends on it, and a missing extra ends
     * the activity before the screen is used.
     */
    public PayUsedSigningBean signingBean;

    public MtaxiButton  btnClose, btnHelp, btnPrepayAdd, btnComplete, btnSigning;
    public CheckBox btnMethodMeter, btnMethodFixed;
    public EditText editDepartment, editComment, editReason;
    public AutoCompleteTextView editProjectId;
    public LinearLayout viewMethodText, viewMethodFix, viewPaymethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_edit_signing);

        findView();
        setListener();
        init();
    }

    private void findView(){
        btnClose = findViewById(R.id.btn_close);
        btnHelp = findViewById(R.id.btn_help);
        btnPrepayAdd = findViewById(R.id.btn_prepay_add);
        btnComplete = findViewById(R.id.btn_complete);
        btnSigning = findViewById(R.id.btn_signing);
        btnMethodMeter = findViewById(R.id.btn_method_meter);
        btnMethodFixed = findViewById(R.id.btn_method_fixed);
        editProjectId = findViewById(R.id.edit_fare_code);
        editDepartment = findViewById(R.id.edit_department);
        editComment = findViewById(R.id.edit_comment);
        editReason = findViewById(R.id.edit_reason);
        viewMethodText = findViewById(R.id.view_method);
        viewMethodFix = findViewById(R.id.view_method_fix);
        viewPaymethod = findViewById(R.id.layout_paymethod);
    }

    private void setListener(){
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This result code lets the caller tell a plain close from a saved edit.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JDialog.showLoading(MenuEditUsedSigning.this);
                UpdateUsedSigning updateUsedSigning = new UpdateUsedSigning(app, new OnTaskCompleted<Boolean>() {
                    @Override
                    public void onTaskCompleted(Boolean result) {
                        // A null or false result counts as failure and keeps the activity open
                        // behind an error dialog.
                        if (result != null && result) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            JDialog.showDialog(MenuEditUsedSigning.this, null, app.getString(R.string.no_resp), -1,  app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                        // Runs after either branch, so the loading indicator closes even when the
                        // activity finishes.
                        JDialog.cancelLoading();
                    }
                });
                // The server call takes six strings in this order: company id, signing number,
                // cost center, comment, reason, project id. Department is not sent and its field
                // is disabled; the three edit fields are read when the button is tapped.
                updateUsedSigning.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{signingBean.getCompanyId(), signingBean.getSigningNo(),
                        signingBean.getCostCenter(), editComment.getText().toString(),
                        editReason.getText().toString(), editProjectId.getText().toString()});
            }
        });
    }

    private void init(){
        //關閉所有功能與資訊顯示
        btnSigning.setEnabled(false);
        btnSigning.setTextColor(getResources().getColor(R.color.text_comment));
        btnSigning.setCompoundDrawables(null, null, null, null);
        btnHelp.setVisibility(View.GONE);
        btnPrepayAdd.setVisibility(View.GONE);
        viewMethodText.setVisibility(View.GONE);
        btnMethodMeter.setVisibility(View.GONE);
        viewMethodFix.setVisibility(View.GONE);
        viewPaymethod.setVisibility(View.GONE);

        editDepartment.setEnabled(false);
        editDepartment.setTextColor(getResources().getColor(R.color.text_comment));


        // When the extra is absent the activity finishes at once, before any field is filled.
        signingBean = (PayUsedSigningBean) getIntent().getSerializableExtra("used_signing");

        if (signingBean == null) {
            finish();
            return;
        }

        // Fills the template placeholders: @cname becomes the company name and @ppe_id the signing
        // number, so company A with number 123 shows A and 123 in their places.
        btnSigning.setText(app.getString(R.string.esigning_bill_select_signing_bill_text)
                .replace("@cname", signingBean.getCompanyName())
                .replace("@ppe_id", signingBean.getSigningNo()));

        editDepartment.setText(signingBean.getDepartment());
        editProjectId.setText(signingBean.getProjectId());
        editComment.setText(signingBean.getMemo());
        editReason.setText(signingBean.getReason());

        // Project id suggestions are built for this record's company id.
        SigningProjectIdAutocompleteAdapter projectIdAdapter = new SigningProjectIdAutocompleteAdapter(
                this, R.layout.item_autocomplete_signing_project_id, signingBean.getCompanyId());

        editProjectId.setAdapter(projectIdAdapter);
    }
}
