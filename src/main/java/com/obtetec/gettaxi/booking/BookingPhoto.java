/*
 * Shows one booking image in a zoomable view, loaded by URL from the "imgUrl" argument, with a
 * back button that closes the fragment.
 */
package com.obtetec.gettaxi.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.PinchImageView;

public class BookingPhoto extends BaseFragment {
    public View root;

    public PinchImageView imgBookingPhoto;
    public MtaxiButton btnBack;

    public String imgUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragmemt_booking_photo, container, false);
        // Views are bound first because setListener and init both use them.
        findView();
        setListener();
        init();

        return root;
    }

    //===================fragment initial===================
    private void findView() {
        btnBack = (MtaxiButton) root.findViewById(R.id.btn_back);
        imgBookingPhoto = (PinchImageView) root.findViewById(R.id.img_booking_photo);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init() {
        Bundle bundle = getArguments();
        // Arguments must be set before the fragment is shown, since they are read here without a
        // check.
        imgUrl = bundle.getString("imgUrl");

        setBookingImage();
    }

    public final void setBookingImage() {
        // Skips loading when the URL is null or empty or the host activity is destroyed;
        // Glide.with(this) ties the request to this fragment's lifecycle.
        if (imgUrl != null && imgUrl.length() > 0 && !activity.isDestroy())
            Glide.with(this).load(imgUrl).into(imgBookingPhoto);
    }
}
