/*
 * Lists feedback records: each row shows the record's title, its content only when that is
 * non-empty, a label chosen from the type code, and the reply method the user chose.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.RatingRecord;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class RatingRecordAdapter extends ArrayListRecyclerAdapter<RatingRecord, RatingRecordAdapter.VH> {
    public String recall;

    public RatingRecordAdapter(Context context, ArrayList<RatingRecord> list, String recall) {
        super(context, list);
        this.recall = recall;
    }

    @Override
    public RatingRecordAdapter.VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rating_record, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        RatingRecord data = getItem(position);
        // The title goes into the view with the date id.
        holder.textDate.setText(data.getTitle());
        // An empty content string hides the message view; since the holder may be recycled, both
        // branches set visibility.
        if(data.getContent().length() == 0) {
            holder.textMsg.setVisibility(View.GONE);
        } else {
            holder.textMsg.setVisibility(View.VISIBLE);
            holder.textMsg.setText(data.getContent());
        }
        // Type "65" gets the lost-item label; any other code gets the trip-rating label.
        String type = data.getType().equals("65") ? context.getString(R.string.menu_help_lost) : context.getString(R.string.travel_help_rating);
        holder.textType.setText(type);
        String recall = "";
        // Recall codes "0", "1" and "2" map to none, phone and email; any other code leaves the
        // field empty because the local variable starts as "".
        switch (data.getRecall()) {
            case "0" :
                recall = context.getString(R.string.rating_response_method_none);
                break;
            case "1" :
                recall = context.getString(R.string.rating_response_method_phone);
                break;
            case "2" :
                recall = context.getString(R.string.rating_response_method_email);
                break;
        }

        holder.textRecall.setText(recall);
    }

    /**
     * Holds the four text views of one rating row.
     */
    public class VH extends RecyclerView.ViewHolder {
        public TextView textDate, textMsg, textRecall, textType;

        public VH(View itemView) {
            super(itemView);

            textDate = itemView.findViewById(R.id.text_date);
            textMsg = itemView.findViewById(R.id.text_msg);
            textRecall = itemView.findViewById(R.id.text_recall);
            textType = itemView.findViewById(R.id.text_type);
        }
    }
}
