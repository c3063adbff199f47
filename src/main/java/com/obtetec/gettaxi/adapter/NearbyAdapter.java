/*
 * Backs a ListView with NearbyResult rows that show a name and an address. It uses the tag holder
 * pattern: a newly inflated row gets a ViewTag holding its two TextViews, and a recycled row
 * returns the same ViewTag from getTag.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.NearbyResult;
import com.obtetec.util.ArrayListAdapter;

import java.util.ArrayList;

public class NearbyAdapter extends ArrayListAdapter<NearbyResult> {

    public NearbyAdapter(Context context, ArrayList<NearbyResult> list) {
        super(context, list);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewTag tag = null;
        // A null view means the ListView has no row to recycle. Inflating with attachToRoot false
        // leaves adding the row to the ListView.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_nearby, viewGroup, false);
            tag = new ViewTag((TextView) view.findViewById(R.id.text_name),
                    view.findViewById(R.id.text_address));
            view.setTag(tag);
        } else {
            tag = (ViewTag) view.getTag();
        }

        final NearbyResult item = getItem(i);
        tag.textName.setText(item.getName());
        tag.textAddr.setText(item.getAddress());

        return view;
    }

    /**
     * Caches the name and address TextViews so rebinding a recycled row needs no view lookups.
     */
    private class ViewTag {

        private TextView textName;
        private TextView textAddr;

        private ViewTag(TextView textName, TextView textAddr) {
            this.textName = textName;
            this.textAddr = textAddr;
        }
    }
}
