/*
 * Shows MPointRecord entries as RecyclerView rows inflated from item_mpoint_record. The
 * ArrayListRecyclerAdapter base holds the list and the context, and this class only creates and
 * binds rows. Each bind writes the record's date and time, type, quota and title, and shows a memo
 * line only when the memo has real text.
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
import com.obtetec.gettaxi.data.MPointRecord;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class MPointRecordAdapter extends ArrayListRecyclerAdapter<MPointRecord, MPointRecordAdapter.ViewHolder> {

    public MPointRecordAdapter(Context context, ArrayList<MPointRecord> list) {
        super(context, list);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mpoint_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final MPointRecord item = getItem(position);
        // Date and time are joined with one space; Java string concatenation turns a null part
        // into the text "null" rather than throwing.
        holder.textDate.setText(item.getDate()+" "+item.getTime());
        holder.textType.setText(item.getType());
        holder.textQuota.setText(item.getQuota());
        holder.textTitle.setText(item.getTitle());
        // The memo counts as present only if it is non-null, non-empty and not the literal
        // four-letter text "null", so a null that arrived as a string is hidden too.
        if(item.getCustMemo() != null && item.getCustMemo().length() > 0 && !item.getCustMemo().equals("null")) {
            holder.textMemo.setVisibility(View.VISIBLE);
            holder.textMemo.setText(item.getCustMemo());
        } else {
            // recycled holders may still show a previous item's memo
            holder.textMemo.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the five row TextViews once when the row is created, so each rebind of a recycled
     * row skips findViewById.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textDate;
        private TextView textType;
        private TextView textQuota;
        private TextView textTitle;
        private TextView textMemo;

        ViewHolder(View itemView) {
            super(itemView);
            textDate = itemView.findViewById(R.id.text_date);
            textType = itemView.findViewById(R.id.text_type);
            textQuota = itemView.findViewById(R.id.text_quota);
            textTitle = itemView.findViewById(R.id.text_title);
            textMemo = itemView.findViewById(R.id.text_memo);
        }
    }
}
