/*
 * Lists tip amounts as round buttons and highlights the one whose position equals selectIndex.
 * selectIndex is public and starts at -1, so nothing is highlighted until a caller sets it and the
 * rows are rebound. Each bind first resets the button to the white style and then applies either
 * the selected or the unselected style, so a recycled view never keeps an old highlight.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class GiveTipsAdapter extends ArrayListRecyclerAdapter<Integer, GiveTipsAdapter.ViewHolder> {
    private Boolean isLock = false;
    /**
     * Position of the highlighted amount. The starting value of -1 matches no position.
     */
    public int selectIndex = -1;

    public GiveTipsAdapter(Context context, ArrayList<Integer> list, Boolean isLock) {
        super(context, list);
        this.isLock = isLock;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private MtaxiButton btnTips;

        ViewHolder(View itemView) {
            super(itemView);
            btnTips = itemView.findViewById(R.id.btn_tips);
        }
    }

    @Override
    public GiveTipsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new GiveTipsAdapter.ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_tips, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(GiveTipsAdapter.ViewHolder viewHolder, int i) {
        int tips = getItem(i);

        // The label comes from rating_give_tips_cost with the "@price" placeholder replaced by the
        // amount. For example, an item of 50 puts "50" where "@price" was.
        viewHolder.btnTips.setText(context.getString(R.string.rating_give_tips_cost)
                .replace("@price", String.valueOf(tips)));

        viewHolder.btnTips.setTextColor(ContextCompat.getColor(context, R.color.black));
        viewHolder.btnTips.setBackgroundResource(R.drawable.background_circle_white_stroke);

        if (selectIndex == i) {
            viewHolder.btnTips.setTextColor(ContextCompat.getColor(context, R.color.White));
            // The selected button gets white text and a teal stroke background when appTypeNew is
            // "173", and a red stroke background otherwise.
            viewHolder.btnTips.setBackgroundResource(context.getString(R.string.appTypeNew).equals("173") ? R.drawable.background_circle_teal_stroke : R.drawable.background_circle_red_stroke);
        } else {
            // Unselected rows get black text on white, the same as the defaults set above.
            viewHolder.btnTips.setTextColor(ContextCompat.getColor(context, R.color.black));
            viewHolder.btnTips.setBackgroundResource(R.drawable.background_circle_white_stroke);
        }
    }
}
