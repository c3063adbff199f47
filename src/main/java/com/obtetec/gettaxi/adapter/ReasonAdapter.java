/*
 * Shows a plain list of strings, one per row, reusing the signing-amount-limit item layout and its
 * single text view.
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
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class ReasonAdapter extends ArrayListRecyclerAdapter<String, ReasonAdapter.ViewHolder> {
    public ReasonAdapter(Context context, ArrayList<String> list) {
        super(context, list);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_signing_amount_limit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The string is shown as it is, with no formatting or fallback.
        String data = getItem(position);
        holder.textAmountLimit.setText(data);
    }

    /**
     * Holds the one text view; its id comes from the shared amount-limit layout, not from a layout
     * of its own.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textAmountLimit;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textAmountLimit = itemView.findViewById(R.id.text_signing_amount_limit);
        }
    }
}
