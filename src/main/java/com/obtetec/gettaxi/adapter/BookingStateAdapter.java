/*
 * Lists booking states as cards showing the order number, date, origin, destination, type, state
 * and a car line. Airport bookings show a fixed airport type label and a PIN line. Other bookings
 * show their own type string and an MVPN line, with the empty string resource standing in when the
 * MVPN is "". When the appTypeNew resource is "173", both branches tint the type label teal.
 */
package com.obtetec.gettaxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.BookingState;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class BookingStateAdapter extends ArrayListRecyclerAdapter<BookingState, BookingStateAdapter.VH> {

        /**
         * Supplies the airport labels and the fallback text for an empty MVPN; the other labels
         * are read through context.
         */
        public TaxiApp app;
        public BaseActivity activity;

public BookingStateAdapter(BaseActivity activity, ArrayList<BookingState> bookingStates) {
        // The application context is cast to TaxiApp, so this constructor fails if the application
        // class is anything else.
        this(activity, (TaxiApp) activity.getApplicationContext(), bookingStates);
        }

public BookingStateAdapter(BaseActivity activity, TaxiApp app, ArrayList<BookingState> bookingStates) {
        super(activity, bookingStates);
        this.app = app;
        this.activity = activity;
        }

@NonNull
@Override
public BookingStateAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_state, parent, false);

        return new VH(view);
        }

@Override
public void onBindViewHolder(@NonNull VH holder, int position) {

        BookingState bookingState = getItem(position);

        // The "@order" placeholder in the template is replaced by the booking id; for a template
        // like "Order @order" and id 1024, the row shows "Order 1024".
        holder.textOrder.setText(context.getString(R.string.booking_detail_order).replace("@order", String.valueOf(bookingState.getBookingId())));
        holder.textDate.setText(bookingState.getDate());
        holder.textOrigin.setText(bookingState.getOrigin().getDisplay());
        holder.textDestination.setText(bookingState.getDestination().getDisplay());

        // 機場接機
        if (bookingState.isAirport()) {
            // Airport rows show the booking's state, a fixed type label, and a PIN line in which
            // "@pin" in the template is replaced by getPin().
            holder.textState.setText(bookingState.getState());

            // Airport Type
            holder.textType.setText(app.getString(R.string.booking_airport_title_type));
            // The teal colour is applied only for "173"; otherwise the label keeps the colour the
            // layout gives it.
            if (context.getString(R.string.appTypeNew).equals("173")) {
                holder.textType.setTextColor(context.getResources().getColor(R.color.teal));
            }

            // PinNo
            holder.textCarNo.setText(app.getString(R.string.booking_airport_pin).replace("@pin", bookingState.getPin()));

        } else {
            // Type
            holder.textType.setText(bookingState.getTypeString());
            if (context.getString(R.string.appTypeNew).equals("173")) {
                holder.textType.setTextColor(context.getResources().getColor(R.color.teal));
            }
            // The MVPN line replaces "@mvpn" with the MVPN. When the MVPN equals "", the text of
            // R.string.empty is used instead.
            holder.textState.setText(bookingState.getState());

            // MvpnNo
            holder.textCarNo.setText(context.getString(R.string.booking_car_mvpn).replace("@mvpn", !"".equals(bookingState.getMvpn()) ? bookingState.getMvpn() : app.getString(R.string.empty)));

        }

        }

/**
 * Looks up the seven text views once per created row, so each bind only sets text and colours.
 */
public class VH extends RecyclerView.ViewHolder {

    public TextView textOrder;
    public TextView textDate;
    public TextView textType;
    public TextView textState;
    public TextView textCarNo;
    public TextView textOrigin;
    public TextView textDestination;

    public VH(@NonNull View itemView) {
        super(itemView);

        textOrder = itemView.findViewById(R.id.text_order);
        textDate = itemView.findViewById(R.id.text_date);
        textType = itemView.findViewById(R.id.text_type);
        textState = itemView.findViewById(R.id.text_state);
        textCarNo = itemView.findViewById(R.id.text_car_no);
        textOrigin = itemView.findViewById(R.id.text_origin);
        textDestination = itemView.findViewById(R.id.text_destination);

    }
}

        }
