/*
 * Binds past trip records to list rows: date and time, a rating or driver line, payment method,
 * fare and the pickup and drop-off points. getView reuses rows through ViewTag and, when a trip
 * has only one stored point, calls getDestination, which looks up the trip path and then
 * reverse-geocodes its last coordinate. Both lookups run on the one-thread executor
 * esGetDestination, so they queue up and run in submission order. A finished lookup stores the
 * destination on the History object and redraws the row only if the row is still tagged with that
 * same record.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.GetPath;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.util.ArrayListAdapter;
import com.obtetec.util.CrashUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryAdapter extends ArrayListAdapter<History> {
    /**
     * A pool of one thread, so the path and reverse-geocoding lookups for all rows run one after
     * another rather than in parallel.
     */
    public ExecutorService esGetDestination = Executors.newFixedThreadPool(1);

    /**
     * Holds a row's child views so findViewById runs only when a row is first inflated; recycled
     * rows get them back from the view tag.
     */
    public class ViewTag {
        public TextView textDate;
        public TextView textTime;
        public TextView textRate;              // 評分
        public TextView textPaymethod;         // 付款方式
        public TextView textPrice;             // 車資
        public LinearLayout layoutPoint;       // 上下車點

        public ViewTag(TextView textDate, TextView textTime, TextView textRate, TextView textPaymethod, TextView textPrice, LinearLayout layoutPoint) {
            this.textDate = textDate;
            this.textTime = textTime;
            this.textRate = textRate;
            this.textPaymethod = textPaymethod;
            this.textPrice = textPrice;
            this.layoutPoint = layoutPoint;
        }
    }

    public HistoryAdapter(Context context, ArrayList<History> array) {
        super(context, array);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewTag tag;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
            tag = new ViewTag(
                    convertView.findViewById(R.id.text_date),
                    convertView.findViewById(R.id.text_time),
                    convertView.findViewById(R.id.text_rating),
                    convertView.findViewById(R.id.text_pay),
                    convertView.findViewById(R.id.text_price),
                    convertView.findViewById(R.id.layout_point));
            convertView.setTag(tag);
        } else {
            tag = (ViewTag) convertView.getTag();
        }

        History item = getItem(position);
        // The date shows month and day without leading zeros and the time uses a 24-hour clock,
        // both formatted in the Taiwan locale.
        Format dfDate = new SimpleDateFormat("yyyy/M/d", Locale.TAIWAN);
        Format dfTime = new SimpleDateFormat("HH:mm", Locale.TAIWAN);
        tag.textDate.setText(dfDate.format(item.getCreateTime()));
        tag.textTime.setText(dfTime.format(item.getCreateTime()));

        // In call-car mode the line shows the plate from getDriver() when getDrvDisplay() is
        // "plate", and getMvpn() otherwise; in other modes it shows the star text with "@rating"
        // replaced by the rating, or nothing when the rating is zero or below.
        if (TaxiApp.isCallCar()) {
            if ("plate".equals(item.getDrvDisplay()))
                tag.textRate.setText(String.format("%s: %s", TaxiApp.getAppContext().getString(R.string.car_coming_car_no), item.getDriver()));
            else
                tag.textRate.setText(String.format("%s: %s", TaxiApp.getAppContext().getString(R.string.car_coming_driver_mvpn), item.getMvpn()));
        } else {
            tag.textRate.setText(item.getRating() > 0 ? context.getString(R.string.menu_history_rating_star).replace("@rating", String.valueOf(item.getRating())) : "");
        }
        tag.textPaymethod.setText(item.getPaymethod());

        StringBuilder startPlace = new StringBuilder(item.getDispCannedMsg());
        if (item.getDispMemo() != null && item.getDispMemo().length() > 0) startPlace.append(item.getDispMemo());

        // 車資 > 0 才顯示費用
        tag.textPrice.setText(item.getPrice() > 0 ? String.format(Locale.TAIWAN, "$%d", item.getPrice()) : "");

        // Clearing the old point views and re-tagging the layout with this record lets a late
        // destination lookup tell whether the row still belongs to its trip.
        tag.layoutPoint.removeAllViews();
        tag.layoutPoint.setTag(R.id.layout_point, item);
        // Only the first and last points are shown: a trip with three points shows points 0 and 2,
        // and a trip with one point shows just that point.
        ArrayList<Address> arrPoint = new ArrayList<>();
        if (item.getPoint() != null && !item.getPoint().isEmpty()) {
            arrPoint.add(item.getPoint().get(0));
            if (item.getPoint().size() >= 2)
                arrPoint.add(item.getPoint().get(item.getPoint().size() - 1));

            // 顯示上車或上下車點
            UiHelper.setLayoutPoint(tag.layoutPoint, arrPoint, false, null, false);

            // 目的地未知，到 API 查詢目的地
            if (item.getPoint().size() == 1 && !"com.obtetec.callcar".equals(context.getPackageName())) {
                // A single point means the drop-off is unknown, so a lookup starts unless the
                // app's package name matches the one the condition excludes; any exception while
                // starting it is logged and the row is still returned.
                try {
                    getDestination(item, tag.layoutPoint);
                } catch (Exception ex) {
                    CrashUtil.logException(ex);
                }
            }
        }

        return convertView;
    }

    /**
     * Fetches the path for the trip's work id, takes its last coordinate as the end of the trip
     * and reverse-geocodes it; a path of fewer than two coordinates, or an answer without an
     * address or location, ends the chain without changes.
     */
    public final void getDestination(final History history, final LinearLayout layoutPoint) {
        final TaxiApp app = (TaxiApp) TaxiApp.getAppContext().getApplicationContext();
        new GetPath(app, new OnTaskCompleted<ArrayList<LatLng>>() {
            @Override
            public void onTaskCompleted(ArrayList<LatLng> result) {
                if (result != null && result.size() >= 2) {
                    new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                        @Override
                        public void onTaskCompleted(ReverseGeocoding.Response result) {
                            if (result != null && result.getAddress() != null && result.getAddress().getLocation() != null) {
                                // The found address text gets the menu_history_nearby_destination
                                // string appended after a space and is stored as the trip's
                                // destination.
                                String display = String.format("%s %s", result.getAddress().getDisplay(), TaxiApp.getAppContext().getString(R.string.menu_history_nearby_destination));
                                result.getAddress().setDisplay(display);
                                history.setDestination(result.getAddress());
                                // Rows are recycled, so by now this layout may show another trip;
                                // the identity check redraws only when it still carries this
                                // History, while the destination stays on the record either way
                                // for the next bind.
                                if (layoutPoint.getTag(R.id.layout_point) == history) {
                                    layoutPoint.removeAllViews();
                                    UiHelper.setLayoutPoint(layoutPoint, history.getPoint(), false, null);
                                }
                            }
                        }
                    }, app.getMapApiSetting().getType())
                            .executeOnExecutor(esGetDestination, result.get(result.size() - 1));
                }
            }
        }).executeOnExecutor(esGetDestination, history.getWorkId());
    }
}
