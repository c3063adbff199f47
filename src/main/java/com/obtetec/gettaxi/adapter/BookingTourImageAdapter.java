/*
 * Shows a list of image URLs, each loaded by Glide into the row's image view.
 */
package com.obtetec.gettaxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class BookingTourImageAdapter extends ArrayListRecyclerAdapter<String, BookingTourImageAdapter.ViewHolder> {
    /**
     * Glide is bound to this activity, so image requests follow the activity's lifecycle rather
     * than the application context given to the base adapter.
     */
    public BaseActivity activity;

    public BookingTourImageAdapter(TaxiApp app, BaseActivity activity, ArrayList<String> itemList) {
        super(app, itemList);
        this.activity = activity;
    }

    /**
     * Wraps the single image view of the shared item_image layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgAd;

        public ViewHolder(@NonNull View v) {
            super(v);
            imgAd = v.findViewById(R.id.img_ad);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String imgUrl = getItem(position);
        // Each bind starts a new Glide load into the view, replacing the earlier request for a
        // recycled row.
        Glide.with(activity).load(imgUrl).into(holder.imgAd);
    }
}
