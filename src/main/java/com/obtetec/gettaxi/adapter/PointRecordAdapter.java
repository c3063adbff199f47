/*
 * Shows the points history: each PointRecord fills one row with its date, type, quota, title and
 * an optional memo.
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
import com.obtetec.gettaxi.bean.PointRecord;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class PointRecordAdapter extends ArrayListRecyclerAdapter<PointRecord, PointRecordAdapter.ViewHolder> {

    public PointRecordAdapter(Context context, ArrayList<PointRecord> list) {
        super(context, list);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_mpoint_record, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PointRecord data = getItem(position);
        holder.textDate.setText(data.getDate());
        holder.textType.setText(data.getType());
        // String.valueOf turns the quota into text, so it is not handed to the overload of setText
        // that expects a resource id.
        holder.textQuota.setText(String.valueOf(data.getQuota()));
        holder.textTitle.setText(data.getTitle());
        // The memo is hidden when it is null, empty, or the literal text "null", so a placeholder
        // never shows up as a visible memo.
        if(data.getMemo() == null || data.getMemo().length() <=0 || data.getMemo().equals("null")) {
            holder.textMemo.setVisibility(View.GONE);
        } else {
            // Visibility is set in both branches because recycled holders keep whatever state they
            // had from an earlier row.
            holder.textMemo.setVisibility(View.VISIBLE);
            holder.textMemo.setText(data.getMemo());
        }
    }

    /**
     * Holds the five text views of one record row, looked up once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textDate,textType,textQuota,textTitle,textMemo;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textDate = itemView.findViewById(R.id.text_date);
            textType = itemView.findViewById(R.id.text_type);
            textQuota = itemView.findViewById(R.id.text_quota);
            textTitle = itemView.findViewById(R.id.text_title);
            textMemo = itemView.findViewById(R.id.text_memo);
        }
    }
}
