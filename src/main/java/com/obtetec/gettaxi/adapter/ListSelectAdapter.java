/*
 * Shows an array of strings in a list in which only the row at selectIndex shows a check mark.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetec.gettaxi.R;

public class ListSelectAdapter extends ArrayAdapter<String> {
    public Context context;
    public String[] strings;
    /**
     * A row position; any value outside the array's index range marks no row. Unmarked rows use
     * INVISIBLE, so the check image still takes its space and the texts stay aligned.
     */
    public int selectIndex;

    public ListSelectAdapter(Context context, int resId, String[] strings, int selectIndex) {
        super(context, resId, strings);
        this.context = context;
        this.strings = strings;
        this.selectIndex = selectIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused and gets this position's text and check mark.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_array, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text_name)).setText(strings[position]);
        ((ImageView) convertView.findViewById(R.id.img_selected)).setVisibility(position == selectIndex ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
