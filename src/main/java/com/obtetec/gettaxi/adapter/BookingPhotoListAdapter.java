/*
 * Shows groups of sign-bill pictures, one row per group. Each row takes its title from the group's
 * status string and nests a fresh BookingPhotoAdapter over the group's picture list inside a
 * ClickableRecyclerView. Tapping a picture creates a BookingPhoto fragment with that picture's
 * image path under "imgUrl". The owning fragment then opens it with startFragment under the tag
 * "bookingOrderPhoto".
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.booking.BookingPhoto;
import com.obtetec.gettaxi.data.BookingOrderDetail;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class BookingPhotoListAdapter extends ArrayListRecyclerAdapter<BookingOrderDetail.BookingOrderDetailButton.BookingOrderDetailSignbill, BookingPhotoListAdapter.VH> {

    /**
     * Fragment that opens the full-size photo screen. Inside the click listener a local variable
     * named fragment shadows this field, which is why the code reaches it through
     * BookingPhotoListAdapter.this.
     */
    public BaseFragment fragment;

    public BookingPhotoListAdapter(Context context, BaseFragment baseFragment, ArrayList<BookingOrderDetail.BookingOrderDetailButton.BookingOrderDetailSignbill> bookingPhotoList) {
        super(context, bookingPhotoList);
        this.fragment = baseFragment;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_photo_list, parent, false);

        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {

        BookingOrderDetail.BookingOrderDetailButton.BookingOrderDetailSignbill photoListItem = getItem(position);

        // 更新 photo list 的 title
        holder.textPhotoListTitle.setText(photoListItem.getStatusString());

        // A new inner adapter is built on every bind. A recycled row therefore always shows the
        // current group's pictures, at the cost of recreating the inner views.
        BookingPhotoAdapter photoAdapter = new BookingPhotoAdapter(context, photoListItem.getBookingOrderDetailPictureList());
        holder.photoRecyclerView.setAdapter(photoAdapter);

        // 點擊大圖
        holder.photoRecyclerView.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int key) {
                // Here position is the tapped picture's index within the inner list, not the outer
                // row; for example, tapping the third picture reads element 2 of this group's
                // picture list.
                Fragment fragment = new BookingPhoto();
                Bundle bundle = new Bundle();
                bundle.putString("imgUrl", photoListItem.getBookingOrderDetailPictureList().get(position).getImgPath());
                fragment.setArguments(bundle);
                BookingPhotoListAdapter.this.fragment.startFragment(fragment, "bookingOrderPhoto");
            }
        });

    }


    public class VH extends RecyclerView.ViewHolder {

        public TextView textPhotoListTitle;
        public ClickableRecyclerView photoRecyclerView;

        public VH(View itemView) {
            super(itemView);

            textPhotoListTitle = itemView.findViewById(R.id.text_photo_list_title);
            photoRecyclerView = itemView.findViewById(R.id.photo_recyclerView);

        }

    }

}
