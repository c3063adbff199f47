/*
 * Lists coupons, one row per PayCouponBean. Each row shows the company name, the value text, the
 * start and expiry dates, and a coupon code line. The three-argument constructor can hide that
 * code line for the whole list.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class CouponDetailAdapter extends ArrayListRecyclerAdapter<PayCouponBean,CouponDetailAdapter.ViewHolder> {

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textTitle;
        private TextView textPrice;

        private TextView textStartDate;
        private TextView textExpiryDate;
        private TextView textCoupon;

        ViewHolder(View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.text_title);
            textPrice = itemView.findViewById(R.id.text_price);
            textStartDate = itemView.findViewById(R.id.text_start_date);
            textExpiryDate = itemView.findViewById(R.id.text_expiry_date);
            textCoupon = itemView.findViewById(R.id.text_coupon);
        }
    }

    /** Whether each row shows its coupon code line. */
    private boolean showCoupon = true;

    public CouponDetailAdapter(Context context, ArrayList<PayCouponBean> list) {
        super(context,list);
    }

    /**
     * This constructor first chains to the two-argument one and then overrides its default of
     * true. Callers of the shorter form therefore always get the code line.
     */
    public CouponDetailAdapter(Context context, ArrayList<PayCouponBean> list, boolean showCoupon) {
        this(context, list);
        this.showCoupon = showCoupon;
    }

    @NonNull
    @Override
    public CouponDetailAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_coupon_detail,parent,false);
        return new CouponDetailAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CouponDetailAdapter.ViewHolder holder, int position) {
        PayCouponBean payCouponBean = getItem(position);

        holder.textTitle.setText(payCouponBean.getCompanyName());

        holder.textPrice.setText(payCouponBean.getS_txt());

        // Each date label is a string resource followed directly by the value, with no separator
        // between them.
        holder.textStartDate.setText(String.format("%s%s", context.getString(R.string.coupon_detail_start_date), payCouponBean.getSdate()));

        holder.textExpiryDate.setText(String.format("%s%s", context.getString(R.string.coupon_detail_expiry_date), payCouponBean.getEdate()));

        // The code line is the label, then the code, then the call flag in parentheses. For
        // example, code AB12 with flag 1 reads labelAB12(1). Visibility is set on every bind, so a
        // recycled row always follows showCoupon.
        holder.textCoupon.setText(String.format("%s%s(%s)", context.getString(R.string.coupon_detail_coupon), payCouponBean.getCoupon(), payCouponBean.getCallflag()));
        holder.textCoupon.setVisibility(showCoupon ? View.VISIBLE : View.GONE);
    }
}
