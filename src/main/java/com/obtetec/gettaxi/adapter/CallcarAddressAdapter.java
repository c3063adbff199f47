/*
 * Binds address rows from triples of address, memo and a third string; the third value is not used
 * here. A null entry renders as the row for editing an address.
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
import com.obtetec.gettaxi.data.Address;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.Triple;

import java.util.ArrayList;

public class CallcarAddressAdapter extends ArrayListRecyclerAdapter<Triple<Address, String, String>, CallcarAddressAdapter.VH> {


    public CallcarAddressAdapter(Context context, ArrayList<Triple<Address, String, String>> itemList) {
        super(context, itemList);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the adapter's own context rather than the parent's.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_callcar_address, parent,false);
        VH vh = new VH(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Triple<Address, String, String> item = getItem(position);
        // A null entry stands for the "edit address" row, which sets the address text. The
        // memo view is cleared for that row.
        if (item != null) {
            Address addr = item.getFirst();
            String memo = item.getSecond();
            // A non-null triple must carry a non-null Address, since its display text is read
            // without a check.
            holder.textAddr.setText(addr.getDisplay());
            holder.textMemo.setText(memo);
        } else {
            holder.textAddr.setText("編輯地址");
            holder.textMemo.setText("");
        }

    }


    /**
     * Static, so the holder keeps no reference to the adapter instance.
     */
    static public class VH extends RecyclerView.ViewHolder {
        public final TextView textAddr;
        public final TextView textMemo;

        public VH(@NonNull View itemView) {
            super(itemView);
            textAddr = itemView.findViewById(R.id.text_address);
            textMemo = itemView.findViewById(R.id.text_memo);
        }
    }
}
