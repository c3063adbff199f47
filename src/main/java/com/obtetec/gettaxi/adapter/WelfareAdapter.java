/*
 * Lists Welfare options, each with a name, an optional image loaded through Glide and a check
 * icon. The icon is red for the option whose id equals selectedWelfare and gray for the others.
 * The selection is read during each bind, so changing the public field affects only rows bound
 * afterwards.
 */
package com.obtetec.gettaxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.Welfare;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class WelfareAdapter extends ArrayListRecyclerAdapter<Welfare, WelfareAdapter.VH> {
    public TaxiApp app;
    public BaseActivity activity;
    /**
     * Id compared against each Welfare id in onBindViewHolder. It is the receiver of equals there,
     * so it must not be null.
     */
    public String selectedWelfare;

    public WelfareAdapter(TaxiApp app, BaseActivity activity, ArrayList<Welfare> list, String selectedWelfare) {
        super(activity, list);

        this.app = app;
        this.activity = activity;
        this.selectedWelfare = selectedWelfare;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pay, parent, false);
        return new VH(root);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        final Welfare welfare = this.getItem(position);
        // The check icon goes in the right-hand compound drawable slot: red on the row whose id
        // matches, gray on every other row.
        holder.textPaymethod.setCompoundDrawablesWithIntrinsicBounds(null, null, (selectedWelfare.equals(welfare.getId())) ? activity.getResources().getDrawable(R.drawable.ic_check_small_red) : activity.getResources().getDrawable(R.drawable.ic_check_small_gray), null);

        // An image is loaded only for a non-empty url. With no url, imgPay is cleared.
        if (welfare.getUrl() != null && welfare.getUrl().length() > 0) {

            Glide.with(activity).load(welfare.getUrl()).into(holder.imgPay);
        } else {
            // Clearing drops any Glide request still tied to this recycled ImageView, so an image
            // started for an earlier item cannot land on a row that has none.
            Glide.with(activity).clear(holder.imgPay);
            holder.imgPay.setImageDrawable(null);
        }

        holder.textPaymethod.setText(welfare.getName());
    }

    public class VH extends RecyclerView.ViewHolder {
        public TextView textPaymethod;
        public ImageView imgPay;

        public VH(View parent) {
            super(parent);
            textPaymethod = (TextView) parent.findViewById(R.id.text_paymethod);
            imgPay = (ImageView) parent.findViewById(R.id.img_pay);
        }
    }
}
