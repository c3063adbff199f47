/*
 * Lists the car types a tour can be booked with, one row each, showing the type's name, its
 * description and a reserve button labelled with the total price. That total is the car type's
 * price plus every entry in otherFeeList. When the original price differs, the label also shows
 * the original total struck through. Tapping the button first checks the package limit for the
 * current passenger count, then asks bookingTourReserve whether the booking is valid. It then
 * shows a loading dialog and runs DoBookingTour on the shared thread pool, using the screen's
 * date, address, contact and counts plus the selected pay method. The result dialog may open
 * BookingStateList for the new booking. otherFeeList and selectedPaymethod are read when a row is
 * bound or tapped, so they must be set before then.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.DoBookingTour;
import com.obtetec.gettaxi.booking.BookingStateList;
import com.obtetec.gettaxi.booking.BookingTourReserve;
import com.obtetec.gettaxi.data.BookingCarType;
import com.obtetec.gettaxi.data.BookingContact;
import com.obtetec.gettaxi.data.BookingOtherFee;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.JDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;

public class BookingTouReserveInfoAdapter extends ArrayListRecyclerAdapter<BookingCarType, BookingTouReserveInfoAdapter.VH> {

    /**
     * Taken from the constructor's context; it owns the loading indicator and the package-limit
     * dialog.
     */
    public BaseActivity activity;
    public TaxiApp app;
    /**
     * Sent as the first field of every booking request.
     */
    public String tourSn;
    /**
     * Stays null until setSelectedPaymethod is called, and is passed into the request exactly as
     * it is at tap time.
     */
    public PayMethod selectedPaymethod;
    public BookingTourReserve bookingTourReserve;
    /**
     * Both flags are forwarded unchanged into every booking request.
     */
    public boolean isPartner;
    public boolean payMethodEnable;
    /**
     * Null until setOtherFeeList is called; getTotalPrice treats null like an empty list.
     */
    public ArrayList<BookingOtherFee> otherFeeList;

    public BookingTouReserveInfoAdapter(TaxiApp app, Context context,  BookingTourReserve bookingTourReserve, String tourSn, ArrayList<BookingCarType> itemList, boolean payMethodEnable, boolean isPartner) {
        super(context, itemList);
        // The context must be a BaseActivity, otherwise this cast throws ClassCastException.
        this.activity = (BaseActivity) context;
        this.tourSn = tourSn;
        this.app = app;
        this.bookingTourReserve = bookingTourReserve;
        this.payMethodEnable = payMethodEnable;
        this.isPartner = isPartner;
    }

    /**
     * Holds the name, description and reserve-button views of one inflated car-type row.
     */
    public class VH extends RecyclerView.ViewHolder {
        public TextView textName;
        public TextView textContent;
        public MtaxiButton btnReserve;

        public VH(@NonNull View v) {
            super(v);
            textName = v.findViewById(R.id.text_name);
            textContent = v.findViewById(R.id.text_content);
            btnReserve = v.findViewById(R.id.btn_reserve);
        }
    }


    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_tour_reserve_info, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // Captured as final so the click listener books the car type of this row.
        final BookingCarType bookingCarType = getItem(position);
        holder.textName.setText(bookingCarType.getName());
        holder.textContent.setText(bookingCarType.getContent());

        // The two prices are compared as objects, so the struck-through label appears only when
        // their values differ.
        if (bookingCarType.getOriginalPrice().equals(bookingCarType.getPrice())) {
            holder.btnReserve.setText(context.getString(R.string.booking_tour_reserve_book).replace("@price", String.valueOf(getTotalPrice(false, bookingCarType))));
        } else {
            Spannable originalPrice = new SpannableString(context.getString(R.string.booking_tour_reserve_book_origin_price).replace("@originPrice", String.valueOf(getTotalPrice(true, bookingCarType))).replace("@price", String.valueOf(getTotalPrice(false, bookingCarType))));
            // The strike covers characters 0 to the original total's length plus one, so an
            // original total of 1200 marks the first five characters; the resource text must place
            // the old price there for the strike to fall on it.
            originalPrice.setSpan(new StrikethroughSpan(), 0, String.valueOf(getTotalPrice(true, bookingCarType)).length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.btnReserve.setText(originalPrice);
        }

        holder.btnReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkCarTypeLimit returns true after it has already shown its own dialog, so an
                // over-limit tap books nothing.
                if (!checkCarTypeLimit(bookingCarType)) {
                    if (bookingTourReserve.checkBookingValid()) {
                        // Fallback name and phone, used only when the screen has no
                        // BookingContact.
                        String name = app.getMemberProfile().getName().length() > 0 ? app.getMemberProfile().getName() : "";
                        String tel = "";
                        // The loading dialog is cancelled first thing in the callback, on both the
                        // success and the failure branch.
                        JDialog.showLoading(activity, app.getString(R.string.waiting));
                        final DoBookingTour doBookingTour = new DoBookingTour(app, new OnTaskCompleted<DoBookingTour.BookingResult>() {
                            @Override
                            public void onTaskCompleted(final DoBookingTour.BookingResult result) {
                                JDialog.cancelLoading();
                                // Success needs a non-null result that reports isOk; anything
                                // else, including a null result, goes to the error dialog.
                                if(result != null && result.isOk()) {
                                    // The server alert's message and button text are used only
                                    // when an alert exists and its message is non-empty; otherwise
                                    // the default success texts are shown.
                                    JDialog.showDialog(context,
                                            context.getString(R.string.booking_order_info),
                                            result.getAlert() != null && result.getAlert().getMessage().length() > 0 ? result.getAlert().getMessage() : context.getString(R.string.booking_note_success),
                                            -1,
                                            result.getAlert() != null && result.getAlert().getMessage().length() > 0 ? result.getAlert().getButtonText() : context.getString(R.string.booking_note_check),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface d, int which) {
                                                    d.dismiss();
                                                    // After the dialog is dismissed, an alert action of
                                                    // CheckOrder opens the booking-state screen with the
                                                    // returned booking id; getAction must not be null
                                                    // when an alert is present.
                                                    if (result.getAlert() != null && result.getAlert().getAction().equals("CheckOrder")) {
                                                        BookingStateList questionDialog = new BookingStateList();
                                                        Bundle mBundle = new Bundle();
                                                        mBundle.putInt("bookingId", result.getId());
                                                        questionDialog.setArguments(mBundle);
                                                        bookingTourReserve.startFragment(questionDialog, "bookingState");
                                                        // The callback ignores isSetReturn and calls
                                                        // bookingTourReserve.finish twice when the state
                                                        // screen reports back.
                                                        questionDialog.setCallBackData(new BookingStateList.CallBackData() {
                                                            @Override
                                                            public void callBackData(boolean isSetReturn) {
                                                                bookingTourReserve.finish();
                                                                bookingTourReserve.finish();
                                                            }
                                                        });
                                                    } else if (result.getAlert() == null || result.getAlert().getAction().length() == 0) {
                                                        // Same as the CheckOrder case, but reached when
                                                        // there is no alert or its action is empty; any
                                                        // other action only closes the dialog.
                                                        BookingStateList questionDialog = new BookingStateList();
                                                        Bundle mBundle = new Bundle();
                                                        mBundle.putInt("bookingId", result.getId());
                                                        questionDialog.setArguments(mBundle);
                                                        bookingTourReserve.startFragment(questionDialog, "bookingState");
                                                        questionDialog.setCallBackData(new BookingStateList.CallBackData() {
                                                            @Override
                                                            public void callBackData(boolean isSetReturn) {
                                                                bookingTourReserve.finish();
                                                                bookingTourReserve.finish();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    // The failure text comes from the member profile's stored
                                    // booking error, not from the result, and falls back to a
                                    // default string when that is null.
                                    String failedMessage = app.getMemberProfile().getBookingErrMsg() != null ? app.getMemberProfile().getBookingErrMsg() : context.getString(R.string.booking_note_error);
                                    JDialog.showDialog(context,
                                            context.getString(R.string.note),
                                            failedMessage,
                                            -1,
                                            context.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    );
                                }
                            }
                        });

                        // The default time is one minute after now in yyyy/MM/dd HH:mm, so a tap
                        // at 09:59 yields 10:00 on the same day.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MINUTE, 1);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
                        String currentDateandTime = sdf.format(calendar.getTime());

                        // If the screen's date still equals the "select time" placeholder text, no
                        // time was picked and the one-minute-ahead time is sent instead.
                        String date = bookingTourReserve.getDate().equals(context.getString(R.string.booking_delivery_select_time)) ? currentDateandTime : bookingTourReserve.getDate();

                        // Removes the booking_title text that may be part of the displayed date,
                        // so only the date itself is sent.
                        if (date.contains(context.getString(R.string.booking_title))) {
                            date = date.replace(context.getString(R.string.booking_title),"");
                        }

                        // The contact may be null; the request then uses the profile name and an
                        // empty phone. The price sent is the discounted total including other
                        // fees.
                        BookingContact bookingContact = bookingTourReserve.getContact();
                        // Each tap starts the task on the shared thread pool, so separate
                        // taps do not queue behind each other.
                        doBookingTour.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                doBookingTour.new Request(    tourSn,
                                         (bookingContact == null ? name : bookingContact.getName()),
                                         date,
                                         bookingTourReserve.getAddress(),
                                         getTotalPrice(false, bookingCarType),
                                         "",
                                         bookingTourReserve.getPassengerNum(),
                                         bookingTourReserve.getPackageNum(),
                                         bookingCarType.getId(),
                                         bookingTourReserve.getOtherFee(),
                                        app.getString(R.string.appTypeNew),
                                        bookingTourReserve.getOnAddressSn(),
                                        bookingTourReserve.getInTime(),
                                        (bookingContact != null ? bookingContact.getPhone() : tel),
                                        selectedPaymethod,
                                        payMethodEnable,
                                        isPartner
                                        ));
                    }
                }
            }
        });
    }

    /**
     * Parses the chosen base price with Integer.valueOf and adds the price of each non-null fee.
     * For example, a price of "1000" with fees of 200 and 300 gives 1500. A non-numeric price
     * throws NumberFormatException.
     */
    public final int getTotalPrice(boolean getOriginalPrice, BookingCarType bookingCarType) {
        int totalPrice = Integer.valueOf(getOriginalPrice ? bookingCarType.getOriginalPrice() : bookingCarType.getPrice());
        // A null or empty fee list leaves the base price unchanged.
        if (otherFeeList != null && otherFeeList.size() > 0) {
            for (BookingOtherFee otherFee : otherFeeList) {
                if (otherFee != null) {
                    totalPrice += otherFee.getPrice();
                }
            }
        }
        return totalPrice;
    }

    /**
     * Does not rebind rows; the new method is picked up by the next tap.
     */
    public void setSelectedPaymethod(PayMethod selectedPaymethod){
        this.selectedPaymethod = selectedPaymethod;
    }

    /**
     * Returns true, after showing a dialog, when the package count exceeds the car type's maximum
     * for the current passenger count. For example, 4 passengers mapped to 2 packages with 3
     * packages booked returns true.
     */
    public final boolean checkCarTypeLimit(BookingCarType bookingCarType) {
        int passengerNum = bookingTourReserve.getPassengerNum();
        // The map must hold an entry for every passenger count the screen can report; a missing
        // key unboxes null and throws NullPointerException.
        int maxPackage = bookingCarType.getHashMap().get(passengerNum);

        if (bookingTourReserve.getPackageNum() > maxPackage) {
            JDialog.showDialog(activity,
                    context.getString(R.string.note),
                    context.getString(R.string.booking_tour_reserve_package_limit).replace("@carType", bookingCarType.getName()).replace("@passengerNum", String.valueOf(passengerNum)).replace("@maxPackage", String.valueOf(maxPackage)),
                    -1,
                    context.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the list by reference without notifying the adapter, so button labels change only
     * when rows are bound again; booking requests use it at the next tap.
     */
    public void setOtherFeeList(ArrayList<BookingOtherFee> otherFeeList){
        this.otherFeeList = otherFeeList;
    }
}
