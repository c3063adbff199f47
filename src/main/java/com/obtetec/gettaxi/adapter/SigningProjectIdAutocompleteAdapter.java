/*
 * Supplies project-code suggestions to an autocomplete view by asking a remote service for codes
 * matching the typed text within one company. The filter runs the HTTP lookup on the filter's
 * worker thread, and publishResults swaps the returned list into predictions on the UI thread,
 * which the count and item methods then read. The show flag lets a caller suppress a single
 * lookup.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.net.HttpConnection;
import com.obtetec.util.CrashUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SigningProjectIdAutocompleteAdapter extends ArrayAdapter<String> {
    private String companyId;
    /**
     * Backing list for getCount, getItem and getPosition; publishResults replaces it whole rather
     * than editing it.
     */
    private ArrayList<String> predictions = new ArrayList<>();
    private boolean show = true;

    public SigningProjectIdAutocompleteAdapter(Context context, int resource, String id) {
        super(context, resource);
        this.companyId = id;
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public String getItem(int position) {
        return predictions.get(position);
    }

    @Override
    public int getPosition(String item) {
        return predictions.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Blocking network call, so it must run off the UI thread; any failure, such as bad JSON or a
     * missing prj_list key, is logged and returns an empty list.
     */
    private ArrayList<String> getPredictions(CharSequence args) {
        HttpConnection http = new HttpConnection();
        try {
            HashMap<String, String> params = new HashMap<>(2);
            params.put("comid", companyId);
            params.put("prj_code", args.toString().trim());
            params.put("app_type", getContext().getString(R.string.appTypeNew));
            String url = "https://appres.company.example/ppe/prjcomplete.ashx";
            http.setUrl(url);
            http.send(params);
            JSONObject result = new JSONObject(http.getResponseData());
            JSONArray jsonArray = result.getJSONArray("prj_list");
            ArrayList<String> array = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                array.add(jsonArray.getString(i));
            }
            return array;
        } catch (Exception ex) {
            CrashUtil.logException(ex);
            return new ArrayList<>();
        }
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Input shorter than two characters, for example "A", or a pass after setShow(false)
            // leaves results empty with a count of zero.
            if (constraint != null && constraint.length() >= 2 && show) {
                ArrayList<String> list = getPredictions(constraint);
                results.values = list;
                results.count = list.size();
            }
            // Resetting here means setShow(false) skips only the next filtering pass.
            show = true;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // When values is null the previous predictions stay in place, but a zero count still
            // invalidates the view.
            if (results != null && results.values != null) {
                //noinspection unchecked
                predictions = (ArrayList<String>) results.values;
            }
            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
