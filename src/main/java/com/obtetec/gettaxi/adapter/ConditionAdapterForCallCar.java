/*
 * Shows conditions as a simple selectable list, where each row displays the name and icon of the
 * Condition in the first slot of its Triple, and the two Integer slots are not read here.
 * setSelected stores one position and refreshes every row; the row at that position gets the
 * highlight color at full opacity, and all other rows get a transparent background at 30% opacity.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.Condition;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.Triple;

public class ConditionAdapterForCallCar extends ArrayListRecyclerAdapter<Triple<Condition, Integer, Integer>, ConditionAdapterForCallCar.VH> {

    public Integer selected;

    public ConditionAdapterForCallCar(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(context).inflate(R.layout.item_condition_for_callcar, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Condition condition = getItem(position).getFirst();
        holder.textName.setText(condition.getName());
        Glide.with(context).load(condition.getIconUrl()).into(holder.imgCondition);
        // selected must be set before rows are bound, because position == selected unboxes the
        // Integer.
        holder.root.setBackgroundColor(position == selected ? Color.parseColor("#8dc1ffb3") : ContextCompat.getColor(context, R.color.transparent));
        holder.root.setAlpha(position == selected ? 1.0f : 0.3f);
    }

    public void setSelected(Integer index){
        selected = index;
        notifyDataSetChanged();
    }

    public class VH extends RecyclerView.ViewHolder{
        public View root;
        public ImageView imgCondition;
        public TextView textName;
        public VH(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            imgCondition = itemView.findViewById(R.id.img_condition);
            textName = itemView.findViewById(R.id.text_condition);
        }
    }
}
