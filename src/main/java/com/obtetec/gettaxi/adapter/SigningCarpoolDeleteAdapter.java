/*
 * Shows a list of phone-number strings in a RecyclerView, with each row showing only the tail of
 * the number and a delete button. A tap on that button is sent to the OnItemClickListener stored
 * by setDeleteListener, together with the row's position. If no listener has been set, taps do
 * nothing. Rows get their data through the base adapter's getItem.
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
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class SigningCarpoolDeleteAdapter extends ArrayListRecyclerAdapter<String, SigningCarpoolDeleteAdapter.VH> {
    public ClickableRecyclerView.OnItemClickListener deleteListener;

    public SigningCarpoolDeleteAdapter(Context context, ArrayList<String> items) {
        super(context, items);
    }


    public class VH extends RecyclerView.ViewHolder {
        public TextView textPhone;
        public MtaxiButton btnDelete;

        public VH(@NonNull View itemView) {
            super(itemView);
            textPhone = itemView.findViewById(R.id.text_phone);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(context).inflate(R.layout.item_signing_carpool_delete, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final VH holder, final int position) {
        String item = getItem(position);
        // Only the last four characters are kept, so "0912345678" shows as "5678". A string of
        // four or fewer characters is shown whole.
        if (item.length() > 4) {
            item = item.substring(item.length() - 4);
        }
        holder.textPhone.setText(item);
        // deleteListener is read when the click happens, so a listener set after binding still
        // receives clicks. The position passed is the one this row was bound with.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onClick(v, position, holder.getItemViewType());
                }
            }
        });
    }

    public void setDeleteListener(ClickableRecyclerView.OnItemClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }
}
