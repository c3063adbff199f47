/*
 * Point records are bound into rows showing date, type, quota, title and a memo that is shown only
 * when it has real text. The tab and discountType values passed to the constructor decide whether
 * titles get a check icon at all. selectedTicketId picks which row's icon is red.
 * setselectedTicketId swaps that id and redraws every row, so a caller can move the mark without
 * rebuilding the adapter.
 */
package com.obtetec.gettaxi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.PointRecord;
import com.obtetec.gettaxi.discount.DiscountMainRecordActivity;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

/**
 * Discount-coin or ticket records of one tab. On the usable tab the ticket list marks the ticket
 * whose id is selected.
 */
public class DiscountRecordAdapter extends ArrayListRecyclerAdapter<PointRecord, DiscountRecordAdapter.VH> {
    public BaseActivity activity;
    public int tab;
    public String discountType;
    /**
     * This may be null. The comparison calls equals on the record's ticket id, so a null selection
     * just leaves every selectable row gray.
     */
    public String selectedTicketId;

    public DiscountRecordAdapter(BaseActivity activity, ArrayList<PointRecord> list, int tab, String discountType, String selectedTicketId) {
        super(activity, list);
        this.activity = activity;
        this.tab = tab;
        this.discountType = discountType;
        this.selectedTicketId = selectedTicketId;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(context).inflate(R.layout.item_mpoint_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        PointRecord data = getItem(position);
        holder.textDate.setText(data.getDate());
        holder.textType.setText(data.getType());
        holder.textQuota.setText(String.valueOf(data.getQuota()));
        holder.textTitle.setText(data.getTitle());
        // A memo that is null, empty, or the literal text "null" hides the memo line. VISIBLE is
        // set again in the else branch because a recycled row may arrive with the line hidden.
        if (data.getMemo() == null || data.getMemo().length() == 0 || data.getMemo().equals("null")) {
            holder.textMemo.setVisibility(View.GONE);
        } else {
            holder.textMemo.setVisibility(View.VISIBLE);
            holder.textMemo.setText(data.getMemo());
        }
        // Only usable tickets can be picked, so only they show a check mark.
        boolean selectable = tab == DiscountMainRecordActivity.DISCOUNT_RECORD_TAB_USABLE_POINT
                && DiscountMainRecordActivity.DISCOUNT_TYPE_TICKET.equals(discountType);
        // An icon is set on every bind, with 0 meaning none, so a recycled row never keeps a stale
        // check. For example, on the usable ticket tab with selectedTicketId "A7", a record with
        // ticket id "A7" gets the red check and one with "B2" gets the gray one.
        holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, !selectable ? 0
                : data.getTicketId().equals(selectedTicketId) ? R.drawable.ic_check_small_red : R.drawable.ic_check_small_gray, 0);
    }

    /**
     * Returns the list field itself, not a copy.
     */
    public ArrayList<PointRecord> getList() {
        return list;
    }

    /**
     * notifyDataSetChanged rebinds every row, because both the newly selected row and the
     * previously selected row need new icons.
     */
    public void setselectedTicketId(String selectedTicketId) {
        this.selectedTicketId = selectedTicketId;
        notifyDataSetChanged();
    }

    public static class VH extends RecyclerView.ViewHolder {
        public TextView textDate, textType, textQuota, textTitle, textMemo;

        public VH(@NonNull View itemView) {
            super(itemView);
            textDate = itemView.findViewById(R.id.text_date);
            textType = itemView.findViewById(R.id.text_type);
            textQuota = itemView.findViewById(R.id.text_quota);
            textTitle = itemView.findViewById(R.id.text_title);
            textMemo = itemView.findViewById(R.id.text_memo);
        }
    }
}
