/*
 * Binds each History record to a row showing date, time, price or status, rating, pay method, the
 * first route point and a help button. onBindViewHolder sets again every view that the hidden and
 * shown branches touch, because holders are reused between records. For a record with a single
 * point it calls getDestination, which chains two background tasks. GetPath fetches the route for
 * the work id, then ReverseGeocoding resolves its last coordinate, and the address is appended to
 * the record and written to HistoryDb. calculatorDays decides whether the help button shows.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.GetPath;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.menu.MenuTravelDetail;
import com.obtetec.gettaxi.menu.TravelHelpActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.CrashUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TravelHistoryAdapter extends ArrayListRecyclerAdapter<History, TravelHistoryAdapter.VH> {

    /**
     * Kept alongside the inherited context so the click handlers can start activities and read
     * strings from the hosting screen.
     */
    public BaseActivity activity;

    public TravelHistoryAdapter(BaseActivity activity, ArrayList<History> list) {
        super(activity, list);
        this.activity = activity;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_travel_history, parent, false);
        return new VH(root);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final History history = this.getItem(position);
        Format formatter;
        Format timeFormat;
        Locale local = Locale.TAIWAN;
        // Month and day have no leading zeros and the time uses a 24-hour clock. Both formatters
        // are built on every bind and format createTime, which calculatorDays also reads as epoch
        // milliseconds.
        formatter = new SimpleDateFormat("yyyy/M/d", local);
        timeFormat = new SimpleDateFormat("HH:mm", local);
        holder.textDate.setText(formatter.format(history.getCreateTime()));
        holder.textTime.setText(timeFormat.format(history.getCreateTime()));

        // A hidden record keeps only date, time and the deleted notice in the price slot. The
        // shown branch below sets these views back to VISIBLE, so a recycled holder does not keep
        // the hidden layout.
        if (history.isHide()) {
            String memo = context.getString(R.string.menu_history_travel_detail_deleted);
            holder.textPrice.setText(memo);
            holder.textRate.setVisibility(View.GONE);
            holder.textPaymethod.setVisibility(View.GONE);

            holder.layoutPoint.setVisibility(View.GONE);

            holder.btnTravelHelp.setVisibility(View.GONE);
        }
        else {
            holder.textRate.setVisibility(View.VISIBLE);
            holder.textPaymethod.setVisibility(View.VISIBLE);
            holder.layoutPoint.setVisibility(View.VISIBLE);

            String rate;
            // A rating of 0 or below counts as none and leaves the text empty while the view stays
            // visible. A positive rating replaces the @rating marker in the star string, so a
            // rating of 4 puts "4" in its place.
            if (history.getRating() > 0) {
                rate = context.getString(R.string.menu_history_rating_star);
                rate = rate.replace("@rating", String.valueOf(history.getRating()));
            }
            else {
                rate = "";
            }
            holder.textRate.setText(rate);
            holder.textPaymethod.setText(history.getPaymethod());

            StringBuilder memo = new StringBuilder(history.getDispCannedMsg());
            if (history.getDispMemo() != null && history.getDispMemo().length() > 0) {
                memo.append(history.getDispMemo());
            }

            // Status comes before the fare: states 100 and 7 show their own notices even when a
            // price exists. Otherwise a price of 350 shows "$350", and 0 or less shows "$-".
            String text_price;
            if (history.getState() == 100) {
                text_price = activity.getString(R.string.menu_history_cancel);
            }
            else if (history.getState() == 7) {
                text_price = activity.getString(R.string.menu_history_car_abort);
            }
            else if (history.getPrice() > 0) {
                text_price = String.format(local, "$%d", history.getPrice());
            }
            else {
                text_price = "$-";
            }

            holder.textPrice.setText(text_price);

            // Holders are reused, so the previous record's point views are removed first;
            // otherwise setLayoutPoint would add to them.
            holder.layoutPoint.removeAllViews();

            ArrayList<Address> listPoint = new ArrayList<>();
            // Only the first point is drawn. With exactly one point, and not under the
            // com.obtetec.callcar package, the destination is looked up in the background. Failures
            // are logged so binding still finishes.
            if (history.getPoint() != null && !history.getPoint().isEmpty()) {
                listPoint.add(history.getPoint().get(0));
                UiHelper.setLayoutPoint(holder.layoutPoint, listPoint, false, null, false);

                if (history.getPoint().size() == 1 && !"com.obtetec.callcar".equals(context.getPackageName())) {
                    try {
                        getDestination(history, holder.layoutPoint);
                    } catch (Exception e) {
                        CrashUtil.logException(e);
                    }
                }
            }


            // toDays truncates, so adding 1 counts the current day. A record 6 days 23 hours old
            // gives 6 + 1 = 7 and shows the button, while one exactly 7 days old gives 8 and hides
            // it.
            if (calculatorDays(history) + 1 <=7) {
                holder.btnTravelHelp.setVisibility(View.VISIBLE);
                // A record in any state other than 100 or 7 opens TravelHelpActivity with the
                // record as the "history" extra. States 100 and 7 open MenuTravelDetail instead,
                // with state set to 100 and empty csid and csd.
                holder.btnTravelHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (history.getState()!=100 && history.getState()!=7) {
                            // 行程小幫手
                            Intent intent = new Intent(TravelHistoryAdapter.this.context, TravelHelpActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("history", history);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }else{
                            Intent intent = new Intent(activity, MenuTravelDetail.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("history", history);
                            bundle.putInt("state", 100);
                            bundle.putString("csid", "");
                            bundle.putString("csd", "");
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }
                    }
                });
            }else {
                // Setting GONE here matters because a recycled holder may come from a recent
                // record whose button was made visible.
                holder.btnTravelHelp.setVisibility(View.GONE);
                holder.btnTravelHelp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (history.getState()!=100 && history.getState()!=7) {
                            // 行程小幫手
                            Intent intent = new Intent(TravelHistoryAdapter.this.context, TravelHelpActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("history", history);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }else{
                            Intent intent = new Intent(activity, MenuTravelDetail.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("history", history);
                            bundle.putInt("state", 100);
                            bundle.putString("csid", "");
                            bundle.putString("csd", "");
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        }
                    }
                });
            }


        }

    }



    /**
     * Returns whole days from the record's createTime to now, truncated toward zero, or 0 for a
     * null record. The Calendar round trip gives the same milliseconds as the Date, so the result
     * is (now - createTime) / 86400000, and 36 hours gives 1. A createTime up to a day in the
     * future gives a negative difference that still truncates to 0.
     */
    public final long calculatorDays(History history){
        if (history != null) {
            Date start = new Date(history.getCreateTime());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            long currentDate = Calendar.getInstance().getTimeInMillis();
            long startDate = calendar.getTimeInMillis();
            long difference = currentDate - startDate;
            long days = TimeUnit.MILLISECONDS.toDays(difference);
            return days;
        }
        return 0;

    }

    /**
     * Looks up each view of item_travel_history once per holder, so binds do not search the view
     * tree again.
     */
    public class VH extends RecyclerView.ViewHolder {
        public TextView textTime;
        public TextView textDate;
        public TextView textRate;
        public TextView textPaymethod;
        public TextView textPrice;
        public LinearLayout layoutPoint;
        public MtaxiButton btnTravelHelp;

        public VH(View parent) {
            super(parent);
            textTime = (TextView) parent.findViewById(R.id.text_time);
            textDate = (TextView) parent.findViewById(R.id.text_date);
            textRate = (TextView) parent.findViewById(R.id.text_rating);
            textPaymethod = (TextView) parent.findViewById(R.id.text_pay);
            textPrice = (TextView) parent.findViewById(R.id.text_price);
            layoutPoint = parent.findViewById(R.id.layout_point);

            btnTravelHelp = (MtaxiButton)parent.findViewById(R.id.btn_travel_help);
        }
    }


    /**
     * GetPath loads route coordinates for the work id, and its callback goes on only with at least
     * two of them, reverse-geocoding just the last one. An address with a location gets the
     * nearby-destination label added to its display text, is appended to the record's point list
     * and is stored with updatePoint under the same work id. After that, the size-one check in
     * onBindViewHolder no longer matches that list. A null result, fewer than two coordinates or
     * an address without a location changes nothing.
     */
    public final void getDestination(final History history, final LinearLayout layoutPoint){

        final TaxiApp app = (TaxiApp) TaxiApp.getAppContext().getApplicationContext();
        GetPath getPath = new GetPath(app, new OnTaskCompleted<ArrayList<LatLng>>() {
            @Override
            public void onTaskCompleted(ArrayList<LatLng> object) {
                if (object != null && object.size() >= 2) {
                    ReverseGeocoding reverseGeocoding = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                        @Override
                        public void onTaskCompleted(ReverseGeocoding.Response response) {
                            if (response != null && response.getAddress() != null && response.getAddress().getLocation() != null) {
                                // The label follows the resolved display text after one space.
                                String display = String.format("%s %s", response.getAddress().getDisplay(), TaxiApp.getAppContext().getString(R.string.menu_history_nearby_destination));
                                response.getAddress().setDisplay(display);
                                history.getPoint().add(response.getAddress());

                                HistoryDb db = new HistoryDb(TravelHistoryAdapter.this.context);
                                db.open();
                                db.updatePoint(history.getWorkId(), history.getPoint());
                                db.close();
                            }
                        }
                    }, app.getMapApiSetting().getType());
                    // Each task gets its own single-thread executor. Calling shutdown right after
                    // submitting still lets the queued task run, because shutdown only refuses new
                    // tasks, and the thread then ends.
                    ExecutorService reverseExecutor = Executors.newSingleThreadExecutor();
                    reverseGeocoding.executeOnExecutor(reverseExecutor, object.get(object.size() - 1));
                    reverseExecutor.shutdown();
                }
            }
        });

        // The path task runs the same way: shutdown does not stop it, so the callback still fires.
        ExecutorService pathExecutor = Executors.newSingleThreadExecutor();
        getPath.executeOnExecutor(pathExecutor, history.getWorkId());
        pathExecutor.shutdown();
    }
}
