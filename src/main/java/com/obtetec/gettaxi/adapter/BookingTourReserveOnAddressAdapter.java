/*
 * Lists the tour's pick-up addresses by name, reusing the signing-amount-limit row layout and its
 * text view to display each name.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.BookingTour;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class BookingTourReserveOnAddressAdapter extends ArrayListRecyclerAdapter<BookingTour.OnAddress, BookingTourReserveOnAddressAdapter.VH> {

    public BookingTourReserveOnAddressAdapter(Context context, ArrayList<BookingTour.OnAddress> itemList) {
        super(context, itemList);
    }

    /**
     * Holds the one text view of the reused signing-amount-limit layout.
     */
    public class VH extends RecyclerView.ViewHolder {

        public TextView textOnAddress;

        public VH(@NonNull View v) {
            super(v);
            // itemView is the view passed to super, so this lookup is the same as looking it up on
            // v.
            textOnAddress = itemView.findViewById(R.id.text_signing_amount_limit);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_signing_amount_limit, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final BookingTour.OnAddress onAddress = getItem(position);
        // Only the address name is shown; no other OnAddress data is bound.
        holder.textOnAddress.setText(onAddress.getName());
    }
}
