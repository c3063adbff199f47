/*
 * ListView adapter that shows each PaySigningBean as a title line and a signing-number line. The
 * title is the company name, with the department in parentheses when there is one. The number line
 * is a string resource template with the number filled in. Each inflated row caches its two
 * TextViews in a ViewTag stored as the view's tag.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.util.ArrayListAdapter;

import java.util.ArrayList;

public class SigningDetailAdapter extends ArrayListAdapter<PaySigningBean> {

    public SigningDetailAdapter(Context context, ArrayList<PaySigningBean> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;
        // A null convertView means a new row must be inflated. Otherwise the ViewTag saved on the
        // recycled view is reused, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_signing_detail, parent, false);
            TextView textSigning = convertView.findViewById(R.id.text_signing);
            TextView textSigningNo = convertView.findViewById(R.id.text_no);
            viewTag = new ViewTag(textSigning, textSigningNo);
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }

        PaySigningBean paySigningBean = getItem(position);

        StringBuilder builder = new StringBuilder();
        builder.append(paySigningBean.getCompanyName());
        // The department is appended only when it is non-empty: "Acme" with "Sales" gives
        // "Acme(Sales)", and with an empty department gives "Acme".
        if (paySigningBean.getDepartment().length() > 0) {
            builder.append(String.format("(%s)", paySigningBean.getDepartment()));
        }
        viewTag.textSigning.setText(builder.toString());

        String tpl = context.getString(R.string.esigning_bill_select_signing_no);
        // String.replace swaps every "@no" in the template for the bean's signing number.
        viewTag.textSigningNo.setText(tpl.replace("@no", paySigningBean.getSigningNo()));
        return convertView;
    }

    /**
     * Holds the two TextViews found when the row was inflated, so later binds skip the lookups.
     */
    public class ViewTag {
        public TextView textSigning;
        public TextView textSigningNo;

        public ViewTag(TextView textSigning, TextView textSigningNo) {
            this.textSigning = textSigning;
            this.textSigningNo = textSigningNo;
        }
    }
}
