/*
 * Reads an employee code and sends it with the phone number and company id to OpenSigning on a
 * background executor under a loading dialog. The server's message is then shown in a dialog whose
 * OK closes the screen when a message came back.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.OpenSigning;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Opens signing for the "companyId" extra at a company that does not know its members by phone
 * number: the user types the employee code the company knows them by. A successful open closes the
 * screen with RESULT_OK.
 */
public class MenuOpenSigningNotTelOpen extends ModuleActivity {

    public EditText editEmployeeCode;
    public MtaxiButton btnComplete, btnBack;
    public String companyId;

    /**
     * One static thread shared by every instance, so a second tap waits for the first request
     * instead of running beside it.
     */
    private static final Executor SIGNING_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_open_signing_not_tel_open);
        companyId = getIntent().getStringExtra("companyId");

        editEmployeeCode = findViewById(R.id.edit_employee_code);
        btnComplete = findViewById(R.id.btn_complete);
        btnBack = findViewById(R.id.btn_back);

        btnBack.setOnClickListener(v -> finish());
        btnComplete.setOnClickListener(v -> {
            hideKeyboard();
            String employeeCode = editEmployeeCode.getText().toString().trim();
            // A code that is blank after trimming sends nothing and gives no feedback.
            if (employeeCode.length() > 0) {
                openSigning(employeeCode);
            }
        });
    }

    public final void openSigning(String employeeCode) {
        JDialog.showLoading(this);
        // The varargs reach OpenSigning as phone, companyId, employeeCode, in that order.
        new OpenSigning(app, response -> {
            JDialog.cancelLoading();
            // Any reply that carries a message counts as answered, whatever the message says;
            // without one the no_resp text is shown and the screen stays open for another try.
            boolean answered = response != null && response.getPayload() != null && response.getPayload().getMsg() != null;
            JDialog.showDialog(this, app.getString(R.string.note),
                    answered ? response.getPayload().getMsg() : app.getString(R.string.no_resp), -1,
                    app.getString(R.string.ok), (DialogInterface.OnClickListener) (dialog, which) -> {
                        dialog.dismiss();
                        if (answered) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
        }).executeOnExecutor(SIGNING_EXECUTOR, app.getPhone(), companyId, employeeCode);
    }
}
