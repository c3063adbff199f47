/*
 * Shows the sign-bill photos of a booking order as a list, read from a serialized list under the
 * "Signbill" argument, with a back button that closes the fragment. init reads the list, and
 * initPickUpAdapter creates the adapter only when that list holds at least one item.
 */
package com.obtetec.gettaxi.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.BookingPhotoListAdapter;
import com.obtetec.gettaxi.data.BookingOrderDetail;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class BookingPhotoList extends BaseFragment {
    public View root;

    /**
     * Starts empty, but init replaces it with the argument's list, which may be null.
     */
    public ArrayList<BookingOrderDetail.BookingOrderDetailButton.
            BookingOrderDetailSignbill> bookingPickUpPhotoList = new ArrayList<>();
    public BookingPhotoListAdapter bookingPhotoListAdapter;

    public MtaxiButton btnBack;
    public ClickableRecyclerView orderPhotoListRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_booking_photo_list, container, false);
        // Views are bound before the listener and the adapter setup use them.
        findView();
        setListener();
        init();

        return root;
    }

    //===================fragment initial===================
    private void findView() {
        btnBack = (MtaxiButton) root.findViewById(R.id.btn_back);
        orderPhotoListRecyclerView = (ClickableRecyclerView) root.findViewById(R.id.order_photo_list_recyclerView);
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
        ArrayList<BookingOrderDetail.BookingOrderDetailButton.BookingOrderDetailSignbill> list =
                (ArrayList<BookingOrderDetail.BookingOrderDetailButton.
                        BookingOrderDetailSignbill>) bundle.getSerializable("Signbill");

        bookingPickUpPhotoList = list;
        // With a null or empty list no adapter is set, so the list view stays blank.
        if (bookingPickUpPhotoList != null && bookingPickUpPhotoList.size() > 0) initPickUpAdapter();
    }

    public final void initPickUpAdapter() {
        // Called from init only after the non-empty check, so on that path the adapter never
        // receives a null list.
        bookingPhotoListAdapter = new BookingPhotoListAdapter(activity, this, bookingPickUpPhotoList);
        orderPhotoListRecyclerView.setAdapter(bookingPhotoListAdapter);
    }
}
