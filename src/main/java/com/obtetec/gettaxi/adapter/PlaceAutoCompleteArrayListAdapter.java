/*
 * Backs the address-search suggestion list. autocomplete() cancels any search still running, then
 * starts an AddressAutoCompleteGet on a one-thread executor, and autocompleteHandler puts what it
 * returns into the list with setList. If the reply is a single entry with no place id, a follow-up
 * URL and no address, a GetAddressFromPlaceIdUrl lookup resolves that URL first, and its reply is
 * dropped if editContent has changed in the meantime. The handler also tells MainActivity whether
 * to show its no-data hint, and onBindViewHolder picks one of three row styles from the place id
 * and from whether the list's last item is flagged as no-data.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.AutoCompleteResult;
import com.obtetec.util.AddressAutoCompleteGet;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 地址搜尋
 */
public class PlaceAutoCompleteArrayListAdapter extends ArrayListRecyclerAdapter<AutoCompleteResult, PlaceAutoCompleteArrayListAdapter.ViewHolder> {

    /**
     * One thread, so the search task and the address lookup run one at a time, in the order they
     * are submitted.
     */
    public ExecutorService executorService = Executors.newFixedThreadPool(1);
    public AddressAutoCompleteGet autocomplete;
    public TaxiApp app;
    public Context context;
    /**
     * Holds the most recent query; a lookup started for an older query compares against it and
     * discards its reply.
     */
    public String editContent;
    /**
     * Starts at -1; a value of 0 adds the device's current coordinates to the search and enables
     * the no-data handling in autocompleteHandler.
     */
    public int target = -1;

    public PlaceAutoCompleteArrayListAdapter(Context context, TaxiApp app) {
        super(context);
        this.app = app;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_autocomplete_place, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Three cases: a real suggestion (place id present), no-data mode (last list item
        // flagged), and a plain fallback row.
        AutoCompleteResult result = getItem(position);
        if(result.getPlaceId().length() > 0) {
            holder.layoutAddress.setVisibility(View.VISIBLE);
            holder.layoutNoResult.setVisibility(View.GONE);
            SpannableStringBuilder strBuilder = new SpannableStringBuilder();
            strBuilder.append(result.getLocaleMajor().length() > 0 ? result.getLocaleMajor() : result.getMajor())
                    .append("  ")
                    .append(result.getLocaleDesc().length() > 0 ? result.getLocaleDesc() : result.getDesc());
            // The spans start at the major text's length + 1, which is the second of the two
            // spaces. For example, major "Taipei" with desc "Station" gives "Taipei  Station", and
            // the spans cover index 7 to the end, so only the description is drawn in normal style
            // at 14dp.
            strBuilder.setSpan(new StyleSpan(Typeface.NORMAL),(result.getLocaleMajor().length() > 0 ? result.getLocaleMajor() : result.getMajor()).length() + 1, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            strBuilder.setSpan(new AbsoluteSizeSpan(14, true),(result.getLocaleMajor().length() > 0 ? result.getLocaleMajor() : result.getMajor()).length() + 1, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            holder.primary.setText(strBuilder);
            // The title is limited to one line only when there is no localized major text.
            holder.primary.setSingleLine(result.getLocaleMajor().length() <= 0);
            holder.secondary.setText(result.getLocaleAddress().length() > 0 ? result.getLocaleAddress() : result.getAddress());
        }  else if(getItem(getItemCount() - 1) != null && getItem(getItemCount() - 1).isDbNoData()) {
            holder.layoutAddress.setVisibility(View.GONE);
            holder.layoutNoResult.setVisibility(View.VISIBLE);

            if(result.isDbNoData()) {
                // The flagged row shows the no-result message, with @address replaced by the
                // entry's name and a "3. " style number taken from position + 1.
                String text = app.getString(R.string.address_no_result)
                        .replace("@address",result.getLocaleMajor().length() > 0 ? result.getLocaleMajor() : result.getMajor());
                holder.textNoResult.setText((position + 1) + ". " + text);
            } else {
                // Other rows in no-data mode show just the number and the name, with no space,
                // e.g. "1.Name".
                StringBuilder builder = new StringBuilder();
                String text = result.getLocaleMajor().length() > 0 ? result.getLocaleMajor() : result.getMajor();
                builder.append((position + 1)).append(".").
                        append(text);
                holder.textNoResult.setText(builder.toString());
            }

        } else {
            holder.layoutAddress.setVisibility(View.VISIBLE);
            holder.layoutNoResult.setVisibility(View.GONE);
            holder.primary.setText(result.getLocaleMajor().length() > 0 ? result.getLocaleMajor() : result.getMajor());
            holder.primary.setSingleLine(result.getLocaleMajor().length() <= 0);
            // When there is no address, the name is repeated on the second line so that it is not
            // left blank.
            if (result.getAddress() == null || result.getAddress().length() <= 0) {
                holder.secondary.setText(result.getLocaleMajor().length() > 0 ? result.getLocaleMajor() : result.getMajor());
            } else {
                holder.secondary.setText(result.getLocaleAddress().length() > 0 ? result.getLocaleAddress() : result.getAddress());
            }
        }
    }

    /** Searches for the adapter's own target. */
    public void autocomplete(String queryString){
        // Uses the target stored by setTarget, which is -1 until it is set.
        autocomplete(queryString, target);
    }

    public void autocomplete(String queryString, int target){
        StringBuilder builder = new StringBuilder();
        // Only target 0 with a known location sends "lat,lng" as the second parameter; otherwise
        // an empty string is passed.
        if(target == 0 && LocationUtil.getCurrentLatLng(context) !=null ) {
            builder.append(LocationUtil.getCurrentLatLng(context).latitude).append(",").append(LocationUtil.getCurrentLatLng(context).longitude);
        }
        editContent = queryString;
        // Only a task in the RUNNING state is cancelled; a task still waiting in the executor
        // queue is left alone.
        if (autocomplete != null && autocomplete.getStatus() == AsyncTask.Status.RUNNING) {
            autocomplete.cancel(true);
        }
        autocomplete = new AddressAutoCompleteGet(autocompleteHandler, app, app.getMapApiSetting().getType());
        autocomplete.executeOnExecutor(executorService, new String[]{queryString,builder.length() > 0 ? builder.toString() :""});
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public OnTaskCompleted<ArrayList<AutoCompleteResult>> autocompleteHandler = new OnTaskCompleted<ArrayList<AutoCompleteResult>>() {
        @Override
        public void onTaskCompleted(ArrayList<AutoCompleteResult> result) {
            // A null reply clears the list and hides the no-data hint.
            if(result != null) {
                // A single entry with no place id but a next URL is the one case that can trigger
                // the follow-up lookup.
                if(result.size() == 1 && result.get(0).getPlaceId().length() == 0 && result.get(0).getNextUrl().length() > 0) {
                    if(result.size() == 1 && result.get(0).getAddress().length() == 0) {
                        // Records the query this lookup belongs to, so that a reply arriving after
                        // the user has typed something else is ignored.
                        final String query = editContent;
                        new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                            @Override
                            public void onTaskCompleted(Address address) {
                                if (!TextUtils.equals(query, editContent)) {
                                    return;
                                }
                                // If the resolved address is empty or null, the list is left
                                // exactly as it was.
                                if(address != null && address.getAddress() != null && address.getAddress().length() > 0) {
                                    if(context instanceof MainActivity && target == 0) {
                                        // When the resolved display text does not contain the
                                        // query, the original entry is flagged as no-data with a
                                        // hint text (the address's own hint if it is flagged, else
                                        // the default string). The resolved address is then
                                        // inserted at index 0, giving [resolved, flagged
                                        // original], so onBindViewHolder switches to no-data mode.
                                        if (!address.getDisplay().contains(query)) {
                                                String title = address.isDbNoData() ? address.getDbNoDataHintText() : context.getString(R.string.map_main_address_no_db);
                                                AutoCompleteResult result1 = result.get(0);
                                                result1.setDbNoData(true);
                                                result1.setDbNoDataHintText(title);
                                                result.set(0, result1);

                                                // The call to result.get(0) here still returns the
                                                // original entry, because the insert happens after
                                                // its next URL has been read.
                                                result.add(0, new AutoCompleteResult(address.getDisplay(), result.get(0).getNextUrl(), ""));
                                                setList(result);
                                        }

                                        // For target 0 the hint is shown whenever an address was
                                        // resolved, even if its display text contains the query
                                        // and the list was not changed.
                                        if (context instanceof MainActivity) {
                                            ((MainActivity) context).showNoDbHint(true);
                                        }
                                    } else {
                                        // For any other target or context, the whole list is
                                        // replaced by a single entry built from the resolved
                                        // address.
                                        ArrayList<AutoCompleteResult> temp = new ArrayList<>();
                                        temp.add(new AutoCompleteResult(address.getDisplay(), result.get(0).getNextUrl(), ""));
                                        setList(temp);
                                    }
                                }
                            }
                        }).executeOnExecutor(executorService, result.get(0).getNextUrl());
                    } else {
                        // The single entry already has an address, so it is shown as it is.
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).showNoDbHint(false);
                        }
                        setList(result);
                    }
                } else {
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).showNoDbHint(false);
                    }
                    setList(result);
                }
            } else {
                if (context instanceof MainActivity) {
                    ((MainActivity) context).showNoDbHint(false);
                }
                setList(new ArrayList<>());
            }
         }
    };

    /**
     * Looks up every view of the item layout once, so that binding only sets text and visibility.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutAutocomplete, layoutAddress, layoutNoResult;
        public TextView primary, secondary, textNoResult;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            layoutAutocomplete = itemView.findViewById(R.id.layout_autocomplete);
            layoutAddress = itemView.findViewById(R.id.layout_address);
            primary = itemView.findViewById(R.id.text_primary);
            secondary = itemView.findViewById(R.id.text_secondary);
            layoutNoResult = itemView.findViewById(R.id.layout_no_result);
            textNoResult = itemView.findViewById(R.id.text_no_result);
        }
    }
}
