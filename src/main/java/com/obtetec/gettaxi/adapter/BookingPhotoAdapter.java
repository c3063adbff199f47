/*
 * Fills a list of image views from picture entries, loading each entry's image path with Glide
 * into the holder's ImageView. The context is cast to Activity, so the adapter must be built with
 * an Activity context. Binding does nothing while that Activity is destroyed. An entry that is
 * null or has an empty path cancels any Glide request on the view and removes its drawable, so a
 * recycled view does not keep showing an earlier picture.
 */
package com.obtetec.gettaxi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.BookingOrderDetail;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class BookingPhotoAdapter extends ArrayListRecyclerAdapter<BookingOrderDetail.BookingOrderDetailButton.BookingOrderDetailPicture, BookingPhotoAdapter.VH> {


    public BookingPhotoAdapter(Context context, ArrayList<BookingOrderDetail.BookingOrderDetailButton.BookingOrderDetailPicture> bookingOrderDetailPictureList) {
        super(context, bookingOrderDetailPictureList);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_photo, parent, false);

        return new VH(view);
    }

    @RequiresApi
    @Override
    public void onBindViewHolder(@NonNull BookingPhotoAdapter.VH holder, int position) {

        BookingOrderDetail.BookingOrderDetailButton.BookingOrderDetailPicture photoItem = getItem(position);

        // When the Activity is destroyed the holder is left untouched, so a recycled view keeps
        // whatever image it last showed.
        if (!((Activity) context).isDestroyed()) {    //如果Activity已經被銷毀，就不做圖片載入
            // Both conditions must hold to start a load; an entry failing either one falls through
            // to the reset branch.
            if (photoItem != null && photoItem.getImgPath().length() > 0) {
                Glide.with(context)
                        .load(photoItem.getImgPath()).into(holder.btnPickUpPhoto);
            } else {
                // The pending request is cleared before the drawable is reset, so an earlier load
                // cannot finish into this recycled view afterwards.
                Glide.with(context).clear(holder.btnPickUpPhoto);
                holder.btnPickUpPhoto.setImageDrawable(null);
            }
        }

    }


    public class VH extends RecyclerView.ViewHolder {

        public ImageView btnPickUpPhoto;

        public VH(View itemView) {
            super(itemView);

            btnPickUpPhoto = itemView.findViewById(R.id.img_pick_up);
        }
    }


}
