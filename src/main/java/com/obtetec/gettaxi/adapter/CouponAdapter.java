/*
 * Lists pay coupons to choose from, marking the coupon whose code equals selectedCoupon with a
 * check image and dimming coupons that fail any of three enable checks.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class CouponAdapter extends ArrayListRecyclerAdapter<PayCouponBean, CouponAdapter.ViewHolder> {

    /**
     * Coupon code of the current choice, compared with each bean's coupon; it must be non-null,
     * since equals is called on it.
     */
    public String selectedCoupon;

    public CouponAdapter(Context context, ArrayList<PayCouponBean> list, String selectedCoupon) {
        super(context, list);
        this.selectedCoupon = selectedCoupon;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_select_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PayCouponBean bean = getItem(position);
        holder.textTitle.setText(bean.getS_txt());
        // An empty end date leaves the expiry line blank; otherwise the date fills @date in the
        // time-limit string.
        holder.textExpiryDate.setText(!"".equals(bean.getEdate()) ?
                context.getString(R.string.coupon_time_limit).replace("@date", bean.getEdate()) : "");
        // INVISIBLE rather than GONE keeps the image's space, so the unselected rows stay aligned
        // with the selected one.
        holder.imgSelected.setVisibility(selectedCoupon.equals(bean.getCoupon()) ?
                View.VISIBLE : View.INVISIBLE);
        // Full opacity only when the region, busy and condition checks all pass; otherwise 0.2.
        holder.layoutCoupon.setAlpha(bean.isRegionEnable() && bean.isBusyEnable() && bean.isConditionEnable() ?
                1.0f : 0.2f);
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public TextView textExpiryDate;
        public ImageView imgSelected;
        public LinearLayout layoutCoupon;

        public ViewHolder(@NonNull View view) {
            super(view);
            textTitle = view.findViewById(R.id.text_coupon);
            textExpiryDate = view.findViewById(R.id.text_expiry_date);
            imgSelected = view.findViewById(R.id.img_selected);
            layoutCoupon = view.findViewById(R.id.layout_coupon);
        }
    }
}
