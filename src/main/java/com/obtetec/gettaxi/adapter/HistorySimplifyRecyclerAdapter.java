/*
 * Shows saved addresses in a RecyclerView with a title, an optional address line and a delete
 * button, capped at 30 rows. One constructor first orders the list by straight-line distance from
 * a given position, nearest first, so the 30 rows shown are the closest ones. Deleting asks for
 * confirmation, then removes the entry from the list and from the local history database and
 * refreshes all rows.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.database.HistoryLocationDb;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.JDialog;
import com.obtetec.util.Triple;

import java.util.ArrayList;
import java.util.Collections;

public class HistorySimplifyRecyclerAdapter extends ArrayListRecyclerAdapter<Triple<Address, String, String>, HistorySimplifyRecyclerAdapter.ViewHolder> {
    public TaxiApp app;

    /**
     * Takes the TaxiApp from the context's application context, so that context must belong to a
     * TaxiApp application or the cast fails.
     */
    public HistorySimplifyRecyclerAdapter(Context context, ArrayList<Triple<Address, String, String>> array) {
        this(context, array, (TaxiApp) context.getApplicationContext());
    }

    public HistorySimplifyRecyclerAdapter(Context context, ArrayList<Triple<Address, String, String>> array, TaxiApp app) {
        super(context);
        this.list = array;
        this.app = app;
    }

    /**
     * Sorts the given list in place before keeping it, so the caller's list is reordered as well.
     */
    public HistorySimplifyRecyclerAdapter(Context context, ArrayList<Triple<Address, String, String>> array, LatLng currentLocation, TaxiApp app) {
        super(context);
        this.list = sortLocations(array, currentLocation);
        this.app = app;
    }

    /**
     * Sorts in place by Location.distanceBetween in meters and returns the same list;
     * currentLocation and every entry's location must be non-null. Example: with A 500 m away and
     * B 120 m away, B comes first.
     */
    public static ArrayList<Triple<Address, String, String>> sortLocations(ArrayList<Triple<Address, String, String>> locations, LatLng currentLocation) {
        Collections.sort(
                locations,
                // 計算距離，由近到遠排列
                (o1, o2) -> {
                    float[] result = new float[3];
                    Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, o1.getFirst().getLocation().latitude, o1.getFirst().getLocation().longitude, result);
                    // The first distance is copied out before the shared result array is
                    // overwritten by the second call; distances are recomputed on every
                    // comparison.
                    Float distance1 = result[0];
                    Location.distanceBetween(currentLocation.latitude, currentLocation.longitude, o2.getFirst().getLocation().latitude, o2.getFirst().getLocation().longitude, result);
                    Float distance2 = result[0];

                    return distance1.compareTo(distance2);
                }
        );
        return locations;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_history_simplify, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final Triple<Address, String, String> item = getItem(position);
        // Unlike the other address adapters, the title here always uses the plain display text.
        holder.name.setText(item.getFirst().getDisplay());

        // Same join as elsewhere: two parts give "A，B", one part stands alone, and none hides the
        // address line.
        StringBuilder strAddress = new StringBuilder();
        if (item.getSecond() != null && item.getSecond().length() > 0) strAddress.append(item.getSecond());
        if (item.getThird() != null && item.getThird().length() > 0) {
            if (strAddress.length() > 0) strAddress.append("，");
            strAddress.append(item.getThird());
        }
        holder.address.setText(strAddress);
        holder.address.setVisibility(strAddress.length() > 0 ? View.VISIBLE : View.GONE);

        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JDialog.showDialog(
                        context,
                        context.getString(R.string.note),
                        app.getString(R.string.address_history_delete).replace("@history", item.getFirst().getDisplay()),
                        -1,
                        app.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        app.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the entry from the list, deletes matching database rows
                                // by display text with the database opened and closed around the
                                // call, then rebinds.
                                list.remove(item);
                                HistoryLocationDb hisDb = new HistoryLocationDb(context);
                                hisDb.open();
                                hisDb.deleteByDisplay(item.getFirst().getDisplay());
                                hisDb.close();
                                notifyDataSetChanged();
                            }
                        }
                );
            }
        });
    }

    @Override
    public int getItemCount() {
        // Rows past 30 stay in the list but are not shown; with 31 entries, deleting one lets the
        // 31st appear.
        if (list.size() > 30) return 30;
        else return super.getItemCount();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView address;
        public ImageView imgDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.text_name);
            address = itemView.findViewById(R.id.text_address);
            imgDelete = itemView.findViewById(R.id.img_delete);
        }
    }
}
