/*
 * Edits one call-case address record: company, contact, address, phone numbers and extension. init
 * starts from an empty record, or the one passed in the intent, whose fields setDetail copies into
 * the inputs. Tapping the address field opens an address picker with request code 0, and its
 * result updates both the field and the record. On completion each required field is checked in
 * turn; the first empty one shows an alert and stops. Otherwise the inputs are written into the
 * record, which is returned with RESULT_OK under "callCaseAddress" before the screen closes.
 */
package com.obtetec.gettaxi.callcase;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.AutocompleteAddress;
import com.obtetec.gettaxi.callcase.data.CallCaseAddress;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

public class ActivityCallCaseInfoEdit extends BaseActivity {

    public EditText  editCompany, editContact, editAddress, editTel, editExt, editPhone;
    public CallCaseAddress callCaseAddress;
    public MtaxiButton btnComplete, btnBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_case_info_edit);
        findView();
        setListener();
        init();
    }

    private void findView() {
        editCompany = (EditText) findViewById(R.id.edit_company);
        editContact = (EditText) findViewById(R.id.edit_contact);
        editAddress = (EditText) findViewById(R.id.edit_address);
        editTel = (EditText) findViewById(R.id.edit_tel);
        editExt = (EditText) findViewById(R.id.edit_ext);
        editPhone = (EditText) findViewById(R.id.edit_phone);
        btnComplete = findViewById(R.id.btn_complete);
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Checks run in the order company, contact, address, tel, phone; the extension is
                // optional and may be saved empty.
                if (editCompany.getText().length() == 0) {
                    showErrorAlert(app.getString(R.string.call_case_address_edit_company_hint));
                    return;
                }
                if (editContact.getText().length() == 0) {
                    showErrorAlert(app.getString(R.string.call_case_address_edit_contact_hint));
                    return;
                }
                if (editAddress.getText().length() == 0) {
                    showErrorAlert(app.getString(R.string.call_case_address_edit_address_hint));
                    return;
                }
                if (editTel.getText().length() == 0) {
                    showErrorAlert(app.getString(R.string.call_case_address_edit_tel_hint));
                    return;
                }
                if (editPhone.getText().length() == 0) {
                    showErrorAlert(app.getString(R.string.call_case_address_edit_phone_hint));
                    return;
                }
                // Only after every check passes is the record changed, so a failed check leaves it
                // untouched.
                callCaseAddress.setCompany(editCompany.getText().toString());
                callCaseAddress.setContact(editContact.getText().toString());
                callCaseAddress.setAddress(editAddress.getText().toString());
                callCaseAddress.setTel(editTel.getText().toString());
                callCaseAddress.setExtension(editExt.getText().toString());
                callCaseAddress.setPhoneNum(editPhone.getText().toString());
                setResult();
            }
        });
        editAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                Intent it = new Intent(ActivityCallCaseInfoEdit.this, AutocompleteAddress.class);
                Bundle ba = new Bundle();
                // The current address goes to the picker only when one exists; a new record opens
                // the picker with no address.
                if (callCaseAddress.getAddress() != null) {
                    ba.putSerializable("address", new Address(callCaseAddress.getAddress(), null));
                }

                // isEnableIncompleteAddress lets the picker return an address that is not fully
                // resolved.
                ba.putInt("target", 0);
                ba.putBoolean("isEnableIncompleteAddress", true);
                ba.putString("title", app.getString(R.string.address_edit_title));
                it.putExtras(ba);
                startActivityForResult(it, 0);
            }
        });
    }

    private void init() {
        Intent intent = getIntent();
        // Starts with an empty record so later setters and the address picker always have an
        // object to update, even with no intent extra.
        callCaseAddress = new CallCaseAddress();
        if (intent.getSerializableExtra("callCaseAddress")!=null){
            callCaseAddress = (CallCaseAddress) intent.getSerializableExtra("callCaseAddress");
            setDetail();
        }
    }

    public final void setDetail() {
        if (callCaseAddress!=null){
            editCompany.setText(callCaseAddress.getCompany());
            editContact.setText(callCaseAddress.getContact());
            editAddress.setText(callCaseAddress.getAddress());
            editTel.setText(callCaseAddress.getTel());
            editExt.setText(callCaseAddress.getExtension());
            editPhone.setText(callCaseAddress.getPhoneNum());
        }
    }

    private void setResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("callCaseAddress", callCaseAddress);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the address picker started from the address field; a cancelled
        // picker leaves the field and record unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                Address address = (Address) data.getSerializableExtra("address");
                editAddress.setText(address.getDisplay());
                callCaseAddress.setAddress(address.getDisplay());
            }
        }
    }

    public final void showErrorAlert(String msg) {
        // A null title leaves only the message and a single dismiss button.
        JDialog.showDialog(this, null, msg, -1, app
                .getString(R.string.iknow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

}
