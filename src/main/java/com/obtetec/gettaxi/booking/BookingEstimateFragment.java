/*
 * Shows the fare estimate for a prepared booking and submits the booking when the complete button
 * is pressed. onCreateView reads the booking details from the fragment arguments, lists the
 * estimate's content rows and labels the button from the estimate. The press sends a DoBooking
 * request on a background executor, and doBookingHandler receives the result. A success dialog is
 * shown at once, or held until onResume if the fragment is paused; isPause and bookingId carry
 * that pending state between the handler and the lifecycle callbacks.
 */
package com.obtetec.gettaxi.booking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.BookingEstimateAdapter;
import com.obtetec.gettaxi.asynctask.DoBooking;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingContent;
import com.obtetec.gettaxi.data.BookingEstimate;
import com.obtetec.gettaxi.data.BookingOtherFee;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 叫車預估費用
 */
public class BookingEstimateFragment extends BaseFragment {

    private View root;
    private MtaxiButton btnBack;
    private MtaxiButton btnComplete;
    private RecyclerView recyclerEstimate;

    private BookingEstimateAdapter bookingEstimateAdapter;

    private ArrayList<Address> point = new ArrayList<>();
    private ArrayList<BookingOtherFee> otherFees;
    private ArrayList<BookingContent> bookingContentList = new ArrayList<>();

    /**
     * Supplies the content rows for the list, the button label, and the storage distance, price
     * and discount sent with the booking.
     */
    private BookingEstimate bookingEstimate;

    private String type;
    private String date;
    private String inTime;
    private String memo;
    private int hours;
    private int passengers;
    private int baggage;
    private int carTypeId;
    private HashMap<Integer, String> receiverInfoMapSave ;

    /**
     * Nonzero only between a successful booking result and a press on the success dialog's button;
     * onResume uses it to tell that a success dialog is still owed.
     */
    private int bookingId;
    private DoBooking.BookingResult bookingResult;
    /**
     * Handle to the last success dialog shown, so onResume can dismiss it before showing a new one
     * and its button can close it.
     */
    private Dialog dialog;

    /**
     * Set by onPause and cleared at the end of onResume, so the result handler knows whether a
     * dialog can be shown now.
     */
    private boolean isPause;

    @Override
    public void onResume() {
        super.onResume();

        // Shows a success result that arrived while paused. For example, a result with id 42 that
        // comes in during a pause sets bookingId to 42, so the dialog appears here on return.
        if (isPause && bookingId != 0) {
            if (dialog != null) {
                dialog.dismiss();
            }
            showDoBookingSuccess();
        }

        isPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        isPause = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findView must run before setListener and init, since both use the views it looks up.
        root = inflater.inflate(R.layout.fragment_booking_estimate, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    private void findView(){
        btnBack = root.findViewById(R.id.btn_back);
        btnComplete = root.findViewById(R.id.btn_complete);
        recyclerEstimate = root.findViewById(R.id.recycler_estimate);
    }

    private void setListener(){
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator stays up until doBookingHandler cancels it, on success or
                // on failure.
                JDialog.showLoading(activity, getString(R.string.wating));
                DoBooking doBooking = new DoBooking(app, doBookingHandler);

                StringBuilder sb = new StringBuilder();

                // The passenger name and title are added only when the family or given name is
                // non-empty; otherwise an empty string is sent as the name.
                if (app.getMemberProfile().getFamilyName().length() > 0 || app.getMemberProfile().getName().length() > 0) {
                    sb.append(app.getMemberProfile().getFamilyName());
                    sb.append(app.getMemberProfile().getName());
                    sb.append("\b");
                    sb.append(app.getMemberProfile().getTitleString());
                }

                // Each press gets its own single-thread executor. shutdown only stops new tasks,
                // so the submitted booking still runs and the thread ends once it finishes.
                ExecutorService bookingExecutor = Executors.newSingleThreadExecutor();
                doBooking.executeOnExecutor(bookingExecutor, doBooking.new Request(type, date, point, hours, bookingEstimate.getStorage().getDistance(), bookingEstimate.getStorage().getPrice(), bookingEstimate.getStorage().getDiscount(), sb.toString(), app.getPhone(), memo, passengers, baggage, carTypeId, otherFees , getString(R.string.appTypeNew) , inTime , receiverInfoMapSave));
                bookingExecutor.shutdown();
            }
        });
    }

    private void init(){
        Bundle bundle = getArguments();

        // The argument keys must match those the caller put in the bundle. A missing int key reads
        // as 0, and a missing object key reads as null.
        bookingEstimate = (BookingEstimate) bundle.getSerializable("bookingEstimate");
        type = (String) bundle.getString("type");
        date = (String) bundle.getString("date");
        point = (ArrayList<Address>) bundle.getSerializable("point");
        inTime = (String) bundle.getString("inTime");
        memo = (String) bundle.getString("memo");
        hours = (int) bundle.getInt("hours");
        passengers = (int) bundle.getInt("passengers");
        baggage = (int) bundle.getInt("baggage");
        carTypeId = (int) bundle.getInt("carTypeId");
        otherFees = (ArrayList<BookingOtherFee>) bundle.getSerializable("otherFees");
        receiverInfoMapSave = (HashMap<Integer, String>) bundle.getSerializable("receiverInfoMapSave");

        initBookingEstimateListAdapter();

        // Depends on bookingEstimate, so it must come after the arguments are read.
        btnComplete.setText(bookingEstimate.getBookingEstimateButtonString());
    }

    private void initBookingEstimateListAdapter(){
        bookingEstimateAdapter = new BookingEstimateAdapter(activity, bookingEstimate.getBookingContentList());

        recyclerEstimate.setLayoutManager(new LinearLayoutManager(activity));
        recyclerEstimate.setAdapter(bookingEstimateAdapter);
    }

    private OnTaskCompleted<DoBooking.BookingResult> doBookingHandler = new OnTaskCompleted<DoBooking.BookingResult>() {
        @Override
        public void onTaskCompleted(DoBooking.BookingResult bookingReservationResult) {
            bookingResult = bookingReservationResult;

            JDialog.cancelLoading();

            // A null result counts as a failed booking. The member profile's booking error message
            // is shown if set, otherwise a generic error string.
            if (bookingReservationResult != null) {
                bookingId = bookingReservationResult.getId();
                UiHelper.FirebaseLog(app, "booking", "02", "booking");

                // While paused, the dialog is not shown here; the nonzero bookingId lets onResume
                // show it later.
                if (!isPause) {
                    showDoBookingSuccess();
                }
            } else {
                String message = app.getMemberProfile().getBookingErrMsg() != null ? app.getMemberProfile().getBookingErrMsg() : getString(R.string.booking_note_error);

                JDialog.showDialog(activity, getString(R.string.note), message, -1,
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        }
    };

    /**
     * Uses the result's alert message and button text when an alert is present, otherwise the
     * default success and check strings. Any exception while building the dialog is caught, so no
     * dialog appears.
     */
    private void showDoBookingSuccess() {
        try {
            dialog = JDialog.showDialog(activity, getString(R.string.booking_order_info), bookingResult != null && bookingResult.getAlert() != null ? bookingResult.getAlert().getMessage() : getString(R.string.booking_note_success),
                    -1, bookingResult != null && bookingResult.getAlert() != null ? bookingResult.getAlert().getButtonText() : getString(R.string.booking_note_check), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BookingEstimateFragment.this.dialog.dismiss();

                            // Only the CheckOrder action opens the booking state list for this
                            // bookingId. When that list calls back, this fragment finishes too.
                            if (bookingResult != null && bookingResult.getAlert() != null && "CheckOrder".equals(bookingResult.getAlert().getAction())) {

                                BookingStateList bookingStateList = new BookingStateList();
                                Bundle bundle = new Bundle();
                                bundle.putInt("bookingId", bookingId);
                                bookingStateList.setArguments(bundle);
                                startFragment(bookingStateList, "bookingState");
                                // Clearing bookingId stops onResume from showing the success
                                // dialog again. Any other button press clears it below as well.
                                bookingId = 0;

                                bookingStateList.setCallBackData(new BookingStateList.CallBackData() {
                                    @Override
                                    public void callBackData() {
                                        finish();
                                    }
                                });
                            }
                            // Any button press clears the pending booking, whatever the action
                            // was.
                            bookingId = 0;
                        }
                    });
        } catch (Exception e) {
        }
    }

}
