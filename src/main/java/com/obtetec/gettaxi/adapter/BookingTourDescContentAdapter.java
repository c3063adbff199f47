/*
 * Binds description sections, each row showing a title and a content text whose sizes and colours
 * come from the data item itself.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class BookingTourDescContentAdapter extends ArrayListRecyclerAdapter<BookingTour.DescContent, BookingTourDescContentAdapter.VH> {
    public BookingTourDescContentAdapter(Context context, ArrayList<BookingTour.DescContent> itemList) {
        super(context, itemList);
    }

    /**
     * Holds the title and content text views of one description row.
     */
    public class VH extends RecyclerView.ViewHolder {
        public TextView textTitleDescContent;
        public TextView textDescContent;

        public VH(@NonNull View v) {
            super(v);
            textTitleDescContent = v.findViewById(R.id.text_title_desc_content);
            textDescContent = v.findViewById(R.id.text_desc_content);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_tour_desc_content, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        BookingTour.DescContent descContent = getItem(position);

        holder.textTitleDescContent.setText(descContent.getTitle());
        // setTextSize interprets the value in sp.
        holder.textTitleDescContent.setTextSize(descContent.getTitleSize());
        // Title and content colours must be strings Color.parseColor accepts, or binding throws
        // IllegalArgumentException.
        holder.textTitleDescContent.setTextColor(Color.parseColor(descContent.getTitleColor()));

        holder.textDescContent.setText(descContent.getContent());
        holder.textDescContent.setTextSize(descContent.getContentSize());
        holder.textDescContent.setTextColor(Color.parseColor(descContent.getContentColor()));
    }
}
