/*
 * Shows the title of each SubSlidingBean in a text-with-arrow row. Rows that ListView passes back
 * are reused, and their TextView is kept in a ViewTag so it is not looked up again.
 */
package com.obtetec.gettaxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.SubSlidingBean;
import com.obtetec.util.ArrayListAdapter;

public class UseBenefitAdapter  extends ArrayListAdapter<SubSlidingBean> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag tag;
        View row = convertView;

        // Only a new row is inflated and tagged; a recycled row already carries the ViewTag set on
        // that first pass.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.item_text_with_arrow, parent, false);
            tag = new ViewTag((TextView) row.findViewById(R.id.text));
            row.setTag(tag);
        }
        else {
            tag = (ViewTag)row.getTag();
        }
        SubSlidingBean item = this.getItem(position);
        tag.user_benefit_name.setText(item.getTitle());

        return row;
    }

    /**
     * Passes null for both the context and the list to the superclass.
     */
    protected UseBenefitAdapter() {
        super(null, null);
    }


    public class ViewTag {
        public TextView user_benefit_name;

        public ViewTag(TextView tv_user_benefit_name) {
            this.user_benefit_name = tv_user_benefit_name;
        }
    }
}
