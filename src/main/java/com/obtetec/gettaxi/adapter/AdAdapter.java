/*
 * Binds each ad to a recycled page view. Every bind resets the video, audio and resize views to
 * hidden and shows only the picture, so no state leaks between pages. A tap is passed to the
 * host's setPageIdAction only when the host is an MtaxiActivity and the ad has an action. Mode and
 * showClose are fixed at construction and decide together whether the close button shows.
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
import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.gettaxi.view.MtaxiActivity;

import java.util.ArrayList;

/**
 * Pages picture advertisements (local or remote) one per page, as the login guide does. A tap runs
 * the ad's action; in "popup" mode the close button, when enabled, closes the activity.
 */
public class AdAdapter extends RecyclerView.Adapter<AdAdapter.VH> {
    public TaxiApp app;
    public BaseActivity activity;
    public ArrayList<AdvertisementDatas> list;
    /**
     * Only mode is read, compared with "popup" when binding.
     */
    public String mode, type;
    /**
     * Takes effect only in popup mode.
     */
    public boolean showClose;

    public AdAdapter(TaxiApp app, BaseActivity activity, ArrayList<AdvertisementDatas> list, String mode, String type, boolean showClose) {
        this.app = app;
        this.activity = activity;
        this.list = list;
        this.mode = mode;
        this.type = type;
        this.showClose = showClose;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        AdvertisementDatas ad = list.get(position);
        holder.videoView.setVisibility(View.GONE);
        holder.layoutAudio.setVisibility(View.GONE);
        holder.imgResize.setVisibility(View.GONE);
        holder.imgAd.setVisibility(View.VISIBLE);
        // A blank url leaves the page empty.
        if (ad.url.length() > 0) {
            Glide.with(activity).load(ad.url).into(holder.imgAd);
        } else {
            // Clearing the drawable keeps a recycled page from showing the previous ad's picture.
            holder.imgAd.setImageDrawable(null);
        }
        holder.itemView.setOnClickListener(v -> {
            // Action type 0 means no action, and any host that is not an MtaxiActivity ignores
            // taps.
            if (ad.getActionType() != 0 && activity instanceof MtaxiActivity) {
                ((MtaxiActivity) activity).setPageIdAction(activity, ad.getActionType(), ad.getActionTarget(), ad.getName());
            }
        });
        // Both conditions must hold: showClose true with mode "banner" still hides the button.
        holder.btnClose.setVisibility(showClose && "popup".equals(mode) ? View.VISIBLE : View.GONE);
        // Close ends the whole host activity, not just this page.
        holder.btnClose.setOnClickListener(v -> activity.finish());
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the list, so the list must not be null.
        return list.size();
    }

    public static class VH extends RecyclerView.ViewHolder {
        public ImageView imgAd, imgResize;
        public View videoView, layoutAudio, btnClose;

        public VH(@NonNull View itemView) {
            super(itemView);
            imgAd = itemView.findViewById(R.id.img_ad);
            imgResize = itemView.findViewById(R.id.img_resize);
            videoView = itemView.findViewById(R.id.video_view_ad);
            layoutAudio = itemView.findViewById(R.id.layout_audio);
            btnClose = itemView.findViewById(R.id.btn_close);
        }
    }
}
