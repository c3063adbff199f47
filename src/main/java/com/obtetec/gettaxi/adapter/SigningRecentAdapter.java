/*
 * ListView adapter for recent signing usages. Each row shows a title, fare, boarding time, signing
 * number, car number, boarding and drop-off addresses, and a memo. Every line except the title is
 * a string resource label or symbol joined to the bean's value. The eight TextViews are looked up
 * once per inflated row and cached in a ViewTag set as the view's tag.
 */
package com.obtetec.gettaxi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.PayUsedSigningBean;
import com.obtetec.util.ArrayListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SigningRecentAdapter extends ArrayListAdapter<PayUsedSigningBean> {
    public SigningRecentAdapter(Context context, ArrayList<PayUsedSigningBean> signingRecentItemList) {
        super(context, signingRecentItemList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;
        // A new row inflates the layout and caches its views. A recycled row reuses the ViewTag
        // saved when it was created.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_signing_recent, parent, false);
            TextView textTitle = convertView.findViewById(R.id.text_title);
            TextView textPrice = convertView.findViewById(R.id.text_price);
            TextView textDate = convertView.findViewById(R.id.text_date);
            TextView textSigning = convertView.findViewById(R.id.text_signing);
            TextView textMvpn = convertView.findViewById(R.id.text_mvpn);
            TextView textOrigAddr = convertView.findViewById(R.id.text_origin_address);
            TextView textDestAddr = convertView.findViewById(R.id.text_destination_address);
            TextView textMemo = convertView.findViewById(R.id.text_memo);
            viewTag = new ViewTag(textTitle, textPrice, textDate, textSigning, textMvpn, textOrigAddr, textDestAddr, textMemo);
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }

        PayUsedSigningBean bean = getItem(position);

        StringBuilder builder = new StringBuilder();
        builder.append(bean.getCompanyName());
        // The title is the company name, with the department in parentheses only when it is
        // non-empty, for example "Acme(Sales)".
        if (bean.getDepartment().length() > 0) {
            builder.append(String.format("(%s)", bean.getDepartment()));
        }

        viewTag.textTitle.setText(builder.toString());
        // The fare line is the dollar-sign resource, the fare, a space, then the fare suffix
        // resource. With "$" and fare "250" it starts "$250 ".
        viewTag.textPrice.setText(String.format("%s%s %s",
                context.getString(R.string.dollar_sign),
                bean.getFare(),
                context.getString(R.string.menu_pay_setting_signing_fare)));

        // The month and day are unpadded and the time uses 24 hours, so 5 March at 14:07 shows as
        // "3月5日 14:07". The formatter uses the device's default time zone.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat fmt = new SimpleDateFormat("M月d日 HH:mm", Locale.TAIWAN);
        // getOnTime is formatted as epoch milliseconds. A value of zero shows only the date label
        // with nothing after it.
        String strDate = bean.getOnTime() == 0 ? "" : fmt.format(bean.getOnTime());
        viewTag.textDate.setText(String.format("%s%s", context.getString(R.string.menu_pay_setting_signing_date), strDate));
        viewTag.textSigning.setText(String.format("%s%s", context.getString(R.string.menu_pay_setting_signing_num), bean.getSigningNo()));
        viewTag.textMvpn.setText(String.format("%s%s", context.getString(R.string.esigning_carno_title), bean.getCarNo()));
        viewTag.textOrigAddr.setText(String.format("%s%s", context.getString(R.string.esigning_boarding_title), bean.getOnAddr()));
        viewTag.textDestAddr.setText(String.format("%s%s", context.getString(R.string.esigning_getoff_title), bean.getOffAddr()));
        viewTag.textMemo.setText(String.format("%s%s", context.getString(R.string.esigning_memo_title), bean.getMemo()));
        return convertView;
    }

    /**
     * Cache of the eight row TextViews, filled once when the row is inflated.
     */
    public class ViewTag {
        public TextView textTitle;
        public TextView textPrice;
        public TextView textDate;
        public TextView textSigning;
        public TextView textMvpn;
        public TextView textOrigAddr;
        public TextView textDestAddr;
        public TextView textMemo;

        public ViewTag(TextView textTitle, TextView textPrice, TextView textDate, TextView textSigning, TextView textMvpn, TextView textOrigAddr, TextView textDestAddr, TextView textMemo) {
            this.textTitle = textTitle;
            this.textPrice = textPrice;
            this.textDate = textDate;
            this.textSigning = textSigning;
            this.textMvpn = textMvpn;
            this.textOrigAddr = textOrigAddr;
            this.textDestAddr = textDestAddr;
            this.textMemo = textMemo;
        }
    }
}
