/*
 * Shows saved favorites in a RecyclerView, one row per entry with a name line and an address line.
 * The list starts empty in the constructor. The inherited getItem supplies each entry, and rows
 * are inflated from item_favorite and filled on bind.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class FavoriteAdapter extends ArrayListRecyclerAdapter<FavoriteBean, FavoriteAdapter.ViewHolder> {

    public FavoriteAdapter(Context context) {
        super(context);
        // A fresh empty list is assigned here because this constructor receives no list to hand to
        // the base adapter.
        list = new ArrayList<>();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textName;
        private TextView textAddress;

        public ViewHolder(View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.text_name);
            textAddress = itemView.findViewById(R.id.text_address);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_favorite, viewGroup, false));
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        FavoriteBean favoriteBean = getItem(i);
        viewHolder.textName.setText(favoriteBean.getName());
        // The address line shows the address's display text. getAddress() must not return null for
        // any bound item, since getDisplay is called on it directly.
        viewHolder.textAddress.setText(favoriteBean.getAddress().getDisplay());
    }
}
