/*
 * Lists booking reminders, each row showing the notify time, origin, destination, any midway stops
 * and status, plus edit and call-car buttons. Edit opens MenuFragmentBookingRemindEdit with the
 * reminder as a serializable argument; when that screen calls back, the owning fragment reloads
 * the list. Call car builds an ordered stop list and opens SelectConditionCallCarFragment through
 * the context, which must be a BaseActivity. If any step of binding throws, the row is blanked and
 * both click listeners are removed.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.menu.MenuFragmentBookingRemindEdit;
import com.obtetec.gettaxi.menu.MenuFragmentBookingRemindList;
import com.obtetec.gettaxi.menu.SelectConditionCallCarFragment;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class BookingRemindListAdapter extends ArrayListRecyclerAdapter<BookingRemind, BookingRemindListAdapter.VH> {

    public TaxiApp app;
    /**
     * Host used to open the edit screen. The edit callback casts it to
     * MenuFragmentBookingRemindList, so a host of any other type makes that cast fail when the
     * callback runs.
     */
    public BaseFragment baseFragment;

    public BookingRemindListAdapter(TaxiApp app, BaseFragment baseFragment, Context context) {
        super(context);
        this.app = app;
        this.baseFragment = baseFragment;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_remind, parent, false);

        return new VH(view);

    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {

        BookingRemind bookingRemind = getItem(position);

        // Text setting and listener setup share one try, so a null location or a missing view
        // stops the bind partway and the catch block resets the whole row.
        try {
            holder.textRemind.setText(bookingRemind.getNotifyTime());

            holder.textOrigin.setText(bookingRemind.getOnLocation().getDisplay());
            holder.textDestination.setText(bookingRemind.getOffLocation().getDisplay());
            // Rebuilds the midway stop views on every bind, dropping those left by the reminder
            // this recycled holder showed before.
            setWidWayPoint(holder.pointLayout, bookingRemind);

            holder.textState.setText(bookingRemind.getStatus());

            holder.btnEdit.setVisibility(View.VISIBLE);

            holder.btnEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MenuFragmentBookingRemindEdit editFragment = new MenuFragmentBookingRemindEdit();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bookingRemind", bookingRemind);
                    editFragment.setArguments(bundle);
                    baseFragment.startFragment(editFragment, "menuFragmentBookingRemindEdit");

                    // The callback is attached to the same instance just after it is started; when
                    // editing reports back, it refreshes the reminder list through the host
                    // fragment.
                    editFragment.setCallback(new MenuFragmentBookingRemindEdit.Callback() {

                        @Override
                        public void callback() {

                            ((MenuFragmentBookingRemindList) baseFragment).getBookingRemindList();

                        }
                    });

                }
            });

            holder.btnCallCar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Stops are ordered origin, midway stops, destination; with midway stops A and
                    // B the list becomes [origin, A, B, destination].
                    ArrayList<Address> pointList = new ArrayList<>();

                    pointList.add(bookingRemind.getOnLocation());

                    if(bookingRemind.getMidwayLocation() != null && bookingRemind.getMidwayLocation().size() > 0) {
                        // Only the origin is in the list at this point, so inserting at index 1
                        // places the midway stops directly after it.
                        pointList.addAll(1, bookingRemind.getMidwayLocation());
                    }

                    pointList.add(bookingRemind.getOffLocation());

                    Fragment callCar = new SelectConditionCallCarFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("mode", 2);
                    bundle.putSerializable("point", pointList);
                    callCar.setArguments(bundle);

                    ((BaseActivity) context).startFragment(callCar, "menuCouponCallCarFragment", true);

                }
            });

        }
        catch (Exception e) {
            // Logs the failing position with the exception, then clears every field this bind may
            // already have filled.
            Log.w("BookingRemindListAdapter", "bind failed at position " + position, e);
            holder.textRemind.setText("");
            holder.textOrigin.setText("");
            holder.textDestination.setText("");
            holder.textState.setText("");
            if (holder.pointLayout != null) {
                holder.pointLayout.removeAllViews();
            }
            // Removing the listeners keeps a recycled row from editing or calling a car for a
            // reminder it no longer shows.
            holder.btnEdit.setOnClickListener(null);
            holder.btnCallCar.setOnClickListener(null);
        }

    }

    public class VH extends RecyclerView.ViewHolder {

        public TextView textRemind;
        public TextView textOrigin;
        public TextView textDestination;
        public TextView textState;

        public MtaxiButton btnEdit;
        public MtaxiButton btnCallCar;

        public LinearLayout pointLayout;
        public ConstraintLayout layoutRemind;

        public VH(@NonNull View itemView) {
            super(itemView);

            textRemind = itemView.findViewById(R.id.text_remind);
            textOrigin = itemView.findViewById(R.id.text_origin);
            textDestination = itemView.findViewById(R.id.text_destination);
            textState = itemView.findViewById(R.id.text_state);
            btnEdit = itemView.findViewById(R.id.btn_edit);
            btnCallCar = itemView.findViewById(R.id.btn_call_car);
            pointLayout = itemView.findViewById(R.id.point_layout);
            layoutRemind = itemView.findViewById(R.id.layout_remind);

        }
    }

    /**
     * Replaces the contents of pointLayout with one inflated row per midway address, in list
     * order. With a null or empty midway list, the layout is only cleared.
     */
    public void setWidWayPoint(LinearLayout pointLayout, BookingRemind bookingRemind) {

        if (pointLayout != null) {
            pointLayout.removeAllViews();
        }

        if(bookingRemind.getMidwayLocation() != null && bookingRemind.getMidwayLocation().size() > 0) {
            for (Address address : bookingRemind.getMidwayLocation()) {
                // Inflating with no parent drops the layout_ attributes on the XML root, so
                // addView gives each row default LinearLayout parameters.
                View view = LayoutInflater.from(context).inflate(R.layout.item_booking_midway, null);
                ((TextView) view.findViewById(R.id.text_address)).setText(address.getDisplay());
                pointLayout.addView(view);
            }
        }

    }
}
