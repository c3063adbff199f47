/*
 * Lets the user enter or correct a passenger ID card number for an order and save it. init fills
 * in the message, the button label and the current number from the arguments. Tapping complete
 * checks the length, sends the number in the background, calls the registered callback and closes
 * the screen. The opener must register a callback with setCallBackData before complete is tapped,
 * because the save path calls it directly.
 */
package com.obtetec.gettaxi.booking;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.BookingSavePassengerID;
import com.obtetec.gettaxi.data.BookingOrderDetail;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditPassengerIdCardFragment extends BaseFragment {

    public View root;
    public MtaxiButton btnBack;
    public TextView textMsg;
    public EditText editIdCardNumber;
    public MtaxiButton btnComplete;
    public String idCardNumber;
    public String orderId;
    public CallBackData callBackData;
    /**
     * Optional dialog content from the order detail. Its message and first button label replace
     * the screen's default texts.
     */
    public BookingOrderDetail.BookingOrderDetailButton.Alert alert;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_edit_passenger_id, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    private void findView() {
        btnBack = (MtaxiButton) root.findViewById(R.id.btn_back);
        textMsg = (TextView) root.findViewById(R.id.text_msg);
        editIdCardNumber = (EditText) root.findViewById(R.id.edit_id_card_number);
        btnComplete = (MtaxiButton) root.findViewById(R.id.btn_complete);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input longer than 10 characters only shows a note dialog and keeps the screen
                // open. Input of 10 or fewer characters, including empty input, is saved. Example:
                // 11 characters shows the dialog; 10 characters are saved.
                if (editIdCardNumber.getText().length() > 10) {
                    JDialog.showDialog(
                            activity,
                            app.getString(R.string.note),
                            app.getString(R.string.booking_B330_id_card_check),
                            -1,
                            app.getString(R.string.understand),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                } else {
                    // The save runs on a one-thread executor that is shut down right after
                    // submission. The callback and finish run at once, without waiting for the
                    // save to finish.
                    BookingSavePassengerID bookingSavePassengerID = new BookingSavePassengerID(app);
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    bookingSavePassengerID.executeOnExecutor(executor,
                            bookingSavePassengerID.new Request(orderId, editIdCardNumber.getText().toString()));
                    executor.shutdown();
                    callBackData.callBackData();
                    finish();
                }
            }
        });
    }

    private void init() {
        Bundle bundle = getArguments();
        orderId = bundle.getString("orderId");
        idCardNumber = bundle.getString("idCardNumber");
        alert = (BookingOrderDetail.BookingOrderDetailButton.Alert)bundle.getSerializable("alert");

        // Both texts are replaced only when the alert has at least one button; an alert without
        // buttons also leaves the default message in place.
        if (alert != null && alert.getButtons() != null && alert.getButtons().size() > 0) {
            btnComplete.setText(alert.getButtons().get(0).getDisplay());
            textMsg.setText(alert.getMessage());
        }

        // idCardNumber must be present in the arguments; an empty string leaves the field blank.
        if (idCardNumber.length() > 0) {
            editIdCardNumber.setText(idCardNumber);
        }
    }

    /**
     * Tells the opener that a number was submitted; it passes no value.
     */
    public interface CallBackData {
        void callBackData();
    }

    public void setCallBackData(CallBackData callBackData) {
        this.callBackData = callBackData;
    }
}
