/*
 * Shows PartnerSalesItem.SaleItems as a single-choice RecyclerView list. Each row shows a
 * description and a memo, plus a check image that appears only on the row whose adapter position
 * equals selectIndex. The first selection comes from the constructor and later ones from
 * setSelectIndex, which rebinds every row.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.PartnerSalesItem;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class PartnerSalesItemAdapter extends ArrayListRecyclerAdapter<PartnerSalesItem.SaleItems, PartnerSalesItemAdapter.VH> {
    /**
     * Stores an adapter position, not an item id; a value outside 0 to count-1, such as -1, leaves
     * every check hidden.
     */
    private int selectIndex;

    public PartnerSalesItemAdapter(Context context, ArrayList<PartnerSalesItem.SaleItems> list, int selectIndex) {
        super(context, list);
        this.selectIndex = selectIndex;
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context rather than the one stored by the base class.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_point_partner_sale, parent, false);
        return new VH(view);
    }

    /**
     * notifyDataSetChanged rebinds all rows, so the check moves off the old row as well as onto
     * the new one. Without it, the old check would stay visible until that row was rebound.
     */
    public void setSelectIndex(int index) {
        selectIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final PartnerSalesItem.SaleItems item = getItem(position);
        holder.textDesc.setText(item.getDesc());
        holder.textMemo.setText(item.getMemo());
        holder.imgCheck.setVisibility(selectIndex == position ? View.VISIBLE : View.GONE);
    }

    public class VH extends RecyclerView.ViewHolder {

        private TextView textDesc;
        private TextView textMemo;
        private ImageView imgCheck;

        public VH(View view) {
            super(view);
            textDesc = view.findViewById(R.id.text_desc);
            textMemo = view.findViewById(R.id.text_memo);
            imgCheck = view.findViewById(R.id.img_check);
        }
    }
}
