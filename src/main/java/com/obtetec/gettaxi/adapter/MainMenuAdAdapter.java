/*
 * Shows advertisement cards in a RecyclerView, with rows inflated from item_main_menu_ad. Each
 * bind starts a Glide image load from the item's URL and fills the title and description text.
 * Only the context is handed to the base class, which supplies getItem and the item count.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.util.ArrayListRecyclerAdapter;

/**
 * Adapter for main-menu (benefit) ad cards. Each ad image is loaded through Glide into the
 * recycled ImageView.
 */
public class MainMenuAdAdapter extends ArrayListRecyclerAdapter<AdvertisementDatas, MainMenuAdAdapter.ViewHolder> {

    public MainMenuAdAdapter(TaxiApp app, Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_main_menu_ad, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final AdvertisementDatas item = getItem(position);
        // Any exception thrown while starting the Glide request is swallowed, so the title and
        // description below are still bound when the image cannot be requested.
        try {
            Glide.with(context).load(item.getUrl()).into(holder.img);
        }catch (Exception e) {
        }
        holder.textTitle.setText(item.getTitle());
        holder.textDesc.setText(item.getDescription());
    }

    /**
     * Holds the ad image view and the two text views, found once per inflated row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView img;
        private TextView textTitle;
        private TextView textDesc;

        ViewHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.img_ad);
            textTitle = itemView.findViewById(R.id.text_title);
            textDesc = itemView.findViewById(R.id.text_desc);
        }
    }
}
