/*
 * Shows login ad images in a RecyclerView, loading each from its URL with Glide. On every bind it
 * reads the screen width from the hosting activity and sets the image width to 80% of that width.
 * This means the context passed in must be an Activity.
 */
package com.obtetec.gettaxi.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.LoginAd;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class LoginAdAdapter extends ArrayListRecyclerAdapter<LoginAd, LoginAdAdapter.ViewHolder> {
    public LoginAdAdapter(Context context, ArrayList<LoginAd> list) {
        super(context, list);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgAd;

        ViewHolder(View itemView) {
            super(itemView);
            imgAd = itemView.findViewById(R.id.img_ad);
        }
    }

    @Override
    public LoginAdAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new LoginAdAdapter.ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_login_ad, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(LoginAdAdapter.ViewHolder viewHolder, int i) {
        LoginAd ad = getItem(i);


        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        ViewGroup.LayoutParams layoutParams = viewHolder.imgAd.getLayoutParams();
        // The width is 80% of the screen width truncated to an int. For example, 1080 pixels gives
        // 864.
        layoutParams.width = (int) (((double) outMetrics.widthPixels) * 0.8);
        viewHolder.imgAd.setLayoutParams(layoutParams);

        // Any exception thrown while starting the Glide load is caught and the bind simply ends,
        // leaving the image view as it was.
        try {
            Glide.with(context).load(ad.getImgUrl()).into(viewHolder.imgAd);
        } catch (Exception e) {
            return;
        }
    }
}
