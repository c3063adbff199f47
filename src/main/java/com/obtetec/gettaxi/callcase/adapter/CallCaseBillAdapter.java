/*
 * Lists bills by receipt number, each with a receipt image that Glide loads from the bill's URL.
 * Tapping an image opens a BookingPhoto fragment through the owning activity, with the image URL
 * passed in its arguments under "imgUrl".
 */
package com.obtetec.gettaxi.callcase.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.booking.BookingPhoto;
import com.obtetec.gettaxi.callcase.data.CallCaseBill;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class CallCaseBillAdapter extends ArrayListRecyclerAdapter<CallCaseBill, CallCaseBillAdapter.VH> {

    /**
     * Kept as BaseActivity rather than plain Context because binding needs isDestroyed and
     * startFragment.
     */
    public BaseActivity activity;

    public CallCaseBillAdapter(final BaseActivity activity, ArrayList<CallCaseBill> list) {
        super(activity, list);
        this.activity = activity;

    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_callcase_bill, parent, false);
        return new VH(view);
    }


    public class VH extends RecyclerView.ViewHolder {

        public TextView textReceipt;
        public ImageView imgReceipt;

        public VH(View view) {
            super(view);
            textReceipt = view.findViewById(R.id.text_receipt);
            imgReceipt = view.findViewById(R.id.img_receipt);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final CallCaseBill callCaseBill = getItem(position);
        holder.textReceipt.setText(context.getString(R.string.call_case_receipt_number).replace("@receiptNo", callCaseBill.getBillNo()));


        // Glide.with refuses a destroyed activity, so a bind during teardown skips the image work.
        if (!activity.isDestroyed()) {
            // A null or empty URL skips the load and clears the image.
            if (callCaseBill.getUrl() != null && callCaseBill.getUrl().length() > 0) {
                Glide.with(activity)
                        .load(callCaseBill.getUrl())
                        .into(holder.imgReceipt);
            } else {
                // Clearing matters for recycled holders, which would otherwise still show an
                // earlier row's receipt.
                Glide.with(activity).clear(holder.imgReceipt);
            }
        }

        // A new listener on each bind captures this row's bill, so a recycled holder opens the
        // current row's URL.
        holder.imgReceipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new BookingPhoto();
                Bundle bundle = new Bundle();
                // The URL is passed exactly as the bill holds it, even when it is null or empty.
                bundle.putString("imgUrl", callCaseBill.getUrl());
                fragment.setArguments(bundle);
                activity.startFragment(fragment, "bill", true);

            }
        });
    }
}
