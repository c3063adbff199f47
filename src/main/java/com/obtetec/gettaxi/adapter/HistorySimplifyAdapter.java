/*
 * Shows saved addresses in a ListView as a title and an optional address line with no delete
 * action, reusing rows through ViewTag.
 */
package com.obtetec.gettaxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.util.ArrayListAdapter;
import com.obtetec.util.Triple;

public class HistorySimplifyAdapter extends ArrayListAdapter<Triple<Address, String, String>> {
    public class ViewTag {
        public TextView name;
        public TextView address;

        public ViewTag(TextView name, TextView address) {
            this.name = name;
            this.address = address;
        }
    }

    protected HistorySimplifyAdapter() {
        super(null, null);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Triple<Address, String, String> item = getItem(position);
        ViewTag tag;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history_simplify, parent, false);
            tag = new ViewTag(convertView.findViewById(R.id.text_name), convertView.findViewById(R.id.text_address));
            convertView.setTag(tag);
        } else {
            tag = (ViewTag) convertView.getTag();
        }

        // The title prefers the locale display text when it is non-empty, else the plain display
        // text.
        tag.name.setText(item.getFirst().getLocaleDisplay().length() > 0 ? item.getFirst().getLocaleDisplay() : item.getFirst().getDisplay());

        // Second and third parts are joined with a full-width comma; if both are null or empty the
        // address line is set to GONE so it takes no space.
        StringBuilder strAddress = new StringBuilder();
        if (item.getSecond() != null && item.getSecond().length() > 0) strAddress.append(item.getSecond());
        if (item.getThird() != null && item.getThird().length() > 0) {
            if (strAddress.length() > 0) strAddress.append("，");
            strAddress.append(item.getThird());
        }
        tag.address.setText(strAddress);
        tag.address.setVisibility(strAddress.length() > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }

}
