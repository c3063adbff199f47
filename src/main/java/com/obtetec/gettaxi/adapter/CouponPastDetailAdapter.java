/*
 * Binds each PayCouponBean to an item_past_coupon_detail row. The title and price depend on
 * whether the amount is the string 0. The row also shows the expiry date, the code line, and a
 * used state with its date. Every text view is written on every bind, so recycled holders keep
 * nothing from earlier rows.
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

/**
 * 顯示過去的優惠券
 */
public class CouponPastDetailAdapter extends ArrayListRecyclerAdapter<PayCouponBean,CouponPastDetailAdapter.ViewHolder>{

    public CouponPastDetailAdapter(Context context, ArrayList<PayCouponBean> list) {
        super(context, list);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_past_coupon_detail,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PayCouponBean bean = getItem(position);

        // getAmt is compared as a string and must be non-null. Only exactly 0 takes this branch;
        // 0.00 would not. With text Free ride and company Co, the title reads Free ride (Co) and
        // the price is blank. Any other amount shows the cash label as the title and the value
        // text as the price.
        if (bean.getAmt().equals("0")) {
            holder.textTitle.setText(String.format("%s (%s)", bean.getS_txt(), bean.getCompanyName()));
            holder.textPrice.setText("");
        } else {
            holder.textTitle.setText(context.getString(R.string.coupon_detail_cash));
            holder.textPrice.setText(bean.getS_txt());
        }

        holder.textExpiryDate.setText(String.format("%s%s", context.getString(R.string.coupon_detail_expiry_date), bean.getEdate()));
        holder.textCoupon.setText(String.format("%s%s(%s)", context.getString(R.string.coupon_detail_coupon), bean.getCoupon(),bean.getCallflag()));

        // 判斷優惠券是否被使用
        if (bean.isUsed()) {
            // 優惠券使用狀態 (日期)
            holder.textState.setText(String.format("%s (%s)", context.getString(R.string.coupon_state_used), bean.getUsedDate()));
        } else {
            // Clearing the state for an unused coupon stops a recycled row from keeping the
            // previous coupon's used stamp.
            holder.textState.setText("");
        }
    }

    /**
     * Caches the five text views of item_past_coupon_detail, looked up once per inflated row.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        private TextView textTitle;
        private TextView textPrice;
        private TextView textExpiryDate;
        private TextView textCoupon;
        private TextView textState;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.text_title);
            textPrice = itemView.findViewById(R.id.text_price);
            textExpiryDate = itemView.findViewById(R.id.text_expiry_date);
            textCoupon = itemView.findViewById(R.id.text_coupon);

            textState = itemView.findViewById(R.id.text_state);
        }
    }
}
