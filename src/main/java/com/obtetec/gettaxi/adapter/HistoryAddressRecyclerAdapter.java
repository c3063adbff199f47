/*
 * Shows saved addresses in a RecyclerView, each as a Triple of an Address and two text parts, and
 * lets the user delete one after confirming in a dialog. A deletion removes the entry from the
 * list and from the local history database, then refreshes all rows. The isDestination flag only
 * switches the row icon, and at most 30 rows are shown.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.database.HistoryLocationDb;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.JDialog;
import com.obtetec.util.Triple;

import java.util.ArrayList;

public class HistoryAddressRecyclerAdapter extends ArrayListRecyclerAdapter<Triple<Address, String, String>, HistoryAddressRecyclerAdapter.ViewHolder> {
    public TaxiApp app;
    public boolean isDestination;

    /**
     * The adapter keeps the caller's list itself rather than a new one, so removals made here are
     * seen by the caller too.
     */
    public HistoryAddressRecyclerAdapter(Context context, ArrayList<Triple<Address, String, String>> array, TaxiApp app) {
        super(context);
        this.list = array;
        this.app = app;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_history_destination, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Rebinds every row so all icons switch together between the destination and clock images.
     */
    public void setIsDestination(boolean isDestination) {
        this.isDestination = isDestination;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final Triple<Address, String, String> item = getItem(position);
        // Uses the locale display text when it is non-empty, else the plain display text;
        // getLocaleDisplay() must not return null since its length is read.
        holder.name.setText(item.getFirst().getLocaleDisplay().length() > 0 ? item.getFirst().getLocaleDisplay() : item.getFirst().getDisplay());

        // Joins the second and third parts with a full-width comma: "A" and "B" give "A，B", only
        // "B" gives "B", and two null or empty parts hide the address line.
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
                                // The entry leaves the list first, then database rows are deleted
                                // by the plain display text, not the locale text that may be used
                                // as the title; the database is opened and closed around this
                                // single call.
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
        holder.imgIcon.setImageDrawable(isDestination ? context.getResources().getDrawable(R.drawable.ic_destination_address) : context.getResources().getDrawable(R.drawable.ic_clock_small_dark_gray));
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
        public ImageView imgIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.text_name);
            address = itemView.findViewById(R.id.text_address);
            imgDelete = itemView.findViewById(R.id.img_delete);
            imgIcon = itemView.findViewById(R.id.img_icon);
        }
    }
}
