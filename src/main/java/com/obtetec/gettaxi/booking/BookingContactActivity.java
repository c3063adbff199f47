/*
 * Lets the user enter or edit the contact name and phone for a booking and returns the result to
 * the caller under "contact". init pre-fills the fields from an incoming "contact" extra, or else
 * the app's phone, and locks the phone field for airport pickups. Every edit runs verify, which
 * marks problem fields as activated. Confirm repeats the checks with dialogs and then finishes
 * with RESULT_OK, carrying either a BookingContact or null when both fields are blank.
 */
package com.obtetec.gettaxi.booking;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.BookingContact;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

public class BookingContactActivity extends BaseActivity {
    public MtaxiButton btnClose;
    public MtaxiButton btnConfirm;

    public EditText editName;
    public EditText editPhone;

    public boolean isAirportB320;//是否接機 isB320

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_contact);

        findView();
        setListener();
        init();
    }

    private void findView(){
        btnClose = findViewById(R.id.btn_close);
        btnConfirm = findViewById(R.id.btn_confirm);

        editName = findViewById(R.id.edit_name);
        editPhone = findViewById(R.id.edit_phone);
    }

    private void setListener(){
        btnClose.setOnClickListener(view -> finish());

        btnConfirm.setOnClickListener((View view) -> {
            String name = editName.getText().toString().trim();
            String phone = editPhone.getText().toString().trim();

            // Stays null unless both fields are filled, so a blank form returns a null contact.
            BookingContact bookingContact = null;
            // With both fields filled, the phone must also pass the format check before a contact
            // is built.
            if (!name.isEmpty() && !phone.isEmpty()) {
                if (!verifyPhone(phone)) {
                    JDialog.showDialog(this, null, app.getString(R.string.login_register_phone_format_hint), -1, app.getString(R.string.ok), (DialogInterface.OnClickListener) (dialogInterface, i) -> dialogInterface.dismiss());
                    return;
                }
                bookingContact = new BookingContact(name, phone);
            } else if (!name.isEmpty()){
                JDialog.showDialog(this, null, app.getString(R.string.booking_contact_note_error_phone), -1, app.getString(R.string.ok), (DialogInterface.OnClickListener) (dialogInterface, i) -> dialogInterface.dismiss());
                return;
            } else if (!phone.isEmpty()) {
                JDialog.showDialog(this, null, app.getString(R.string.booking_contact_note_error_name), -1, app.getString(R.string.ok), (DialogInterface.OnClickListener) (dialogInterface, i) -> dialogInterface.dismiss());
                return;
            } else {
                // With both fields blank, verifyPhone accepts the zero-length phone, so the form
                // falls through and returns a null contact.
                if (!verifyPhone(phone)) {
                    JDialog.showDialog(this, null, app.getString(R.string.login_register_phone_format_hint), -1, app.getString(R.string.ok), (DialogInterface.OnClickListener) (dialogInterface, i) -> dialogInterface.dismiss());
                    return;
                }
            }

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("contact", bookingContact);//暫存值
            intent.putExtras(bundle);

            // Every path that reaches this point reports RESULT_OK, including the null-contact
            // case.
            setResult(RESULT_OK, intent);
            finish();
        });

        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                verify();
            }
        });

        editPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                verify();

                // Runs after verify(), so on phone edits this line keeps the phone field's
                // activated state and also sets it when the format check fails.
                editPhone.setActivated(editPhone.isActivated() || !verifyPhone(editable.toString().trim()));
            }
        });
    }

    private void init(){
        // The "contact" extra is optional. When it is absent, only the phone is pre-filled, from
        // the app.
        BookingContact bookingContact = (BookingContact) getIntent().getSerializableExtra("contact");
        isAirportB320 = getIntent().getBooleanExtra("isAirportB320", false);
        if (bookingContact != null) {
            editName.setText(bookingContact.getName());
            editPhone.setText(bookingContact.getPhone());
        } else {
            editPhone.setText(app.getPhone());
        }

        // For airport pickups, the phone field is disabled and dimmed, so the pre-filled number
        // cannot be changed.
        if (isAirportB320) {
            editPhone.setEnabled(false);
            editPhone.setAlpha(0.6f);
        }
    }

    public final void verify() {
        String name = editName.getText().toString().trim();
        String phone = editPhone.getText().toString().trim();

        // The name is flagged only when it is empty while a phone is present.
        editName.setActivated(name.isEmpty() && !phone.isEmpty());
        // && binds tighter than ||, so the phone is flagged either when the name is filled and the
        // phone is empty, or when the format check fails. For example, a phone of "0912" fails the
        // check and is flagged even if the name is empty.
        editPhone.setActivated(!name.isEmpty() && phone.isEmpty() || !verifyPhone(phone));
    }

    public final boolean verifyPhone(String phone) {
        // Accepts an empty phone, exactly 10 characters starting with "09", or anything starting
        // with '+'. The length-0 test comes first, so charAt(0) is reached only for non-empty
        // input. "0912345678" passes; "091234567" fails.
        return (phone.length() == 0 || phone.length() == 10 && phone.startsWith("09") || phone.charAt(0) == '+');
    }
}
