/*
 * Shows amount-limit choices as labels. setList turns a SparseArray of key to label into a list of
 * (label, key) pairs, which the base adapter then displays. Only the label is drawn; the integer
 * key stays in each pair's second field for code that reads the items back.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class SigningAmountLimitAdapter extends ArrayListRecyclerAdapter<Pair<String, Integer>, SigningAmountLimitAdapter.ViewHolder> {
    public SigningAmountLimitAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_signing_amount_limit, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Pair<String, Integer> data = getItem(position);
        // Only the label (first) is shown; second holds the SparseArray key.
        holder.textAmountLimit.setText(data.first);
    }

    /**
     * SparseArray keeps its keys in ascending order, so the rows follow key order. For example,
     * {3:"C", 1:"A"} becomes [("A",1), ("C",3)].
     */
    public void setList(SparseArray<String> map) {
        ArrayList<Pair<String, Integer>> list = new ArrayList<>(map.size());
        for(int i = 0; i < map.size(); i ++) {
            list.add(new Pair<>(map.valueAt(i), map.keyAt(i)));
        }

        // Calls the base setList to replace the list with the converted pairs; this overload only
        // does the conversion.
        super.setList(list);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textAmountLimit;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textAmountLimit = itemView.findViewById(R.id.text_signing_amount_limit);
        }
    }
}
