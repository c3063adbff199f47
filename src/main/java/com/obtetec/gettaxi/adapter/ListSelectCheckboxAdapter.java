/*
 * Shows options as checkboxes in a RecyclerView where one option id at a time is selected.
 * Checking a box stores its id, rebinds all rows so the old one unchecks, and reports the choice
 * to the hosting screen; unchecking reports an unselect. The host is found by the context's type,
 * and when isLock is set the boxes are disabled and report nothing.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.bean.SelectItem;
import com.obtetec.gettaxi.callcar.Rating;
import com.obtetec.gettaxi.menu.MenuTravelDetail;
import com.obtetec.gettaxi.menu.TravelHelpActivity;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class ListSelectCheckboxAdapter extends ArrayListRecyclerAdapter<SelectItem, ListSelectCheckboxAdapter.VH> {

    /**
     * Id of the checked option; must not be null, since onBindViewHolder calls equals on it.
     */
    public String selectId;
    public String listName;
    public boolean isLock;

    public ListSelectCheckboxAdapter(Context context, String listName, ArrayList<SelectItem> list, String selectId, boolean isLock) {
        super(context, list);
        this.selectId = selectId;
        this.listName = listName;
        this.isLock = isLock;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_list_checkbox, parent, false);
        VH vh = new VH(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        SelectItem item = getItem(position);
        holder.checkBox.setText(item.getContent());
        // Disabled options are drawn at 60% opacity but keep their text.
        holder.checkBox.setAlpha(item.isEnable() ? 1f : 0.60f);
        // Clearing the listener first keeps setChecked from firing the listener left by this
        // holder's previous binding when it is reused.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectId.equals(item.getId()));
        holder.checkBox.setEnabled(!isLock && item.isEnable());
        // Only inside a flexbox layout does the checkbox get a grow factor, letting it stretch to
        // fill spare row width.
        if (holder.checkBox.getLayoutParams() instanceof FlexboxLayoutManager.LayoutParams) {
            ((FlexboxLayoutManager.LayoutParams) holder.checkBox.getLayoutParams()).setFlexGrow(2f);
        }
        // When locked no listener is attached, so the one cleared above stays null and taps reach
        // no host.
        if (!isLock) {
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (!isChecked) {
                        // Only Rating, TravelHelpActivity and MenuTravelDetail receive the
                        // callback; any other context gets nothing, and selectId keeps its value
                        // on uncheck.
                        if (context instanceof Rating) {
                            ((Rating) context).setUnSelectId(listName, item.getId());
                        } else if (context instanceof TravelHelpActivity) {
                            ((TravelHelpActivity) context).setUnSelectId(listName, item.getId());
                        } else if (context instanceof MenuTravelDetail) {
                            ((MenuTravelDetail) context).setUnSelectId(listName, item.getId());
                        }
                    } else {
                        // Storing the id before notifyDataSetChanged makes the rebind uncheck the
                        // previously selected box, with its listener cleared so no unselect is
                        // sent for it.
                        selectId = item.getId();
                        notifyDataSetChanged();
                        if (context instanceof Rating) {
                            ((Rating) context).setSelectId(listName, item.getId());
                        } else if (context instanceof TravelHelpActivity) {
                            ((TravelHelpActivity) context).setSelectId(listName, item.getId());
                        } else if (context instanceof MenuTravelDetail) {
                            ((MenuTravelDetail) context).setSelectId(listName, item.getId());
                        }
                    }
                }
            });
        }

    }

    public class VH extends RecyclerView.ViewHolder {
        public CheckBox checkBox;

        public VH(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    /**
     * Changes the selection from outside without telling the host, then rebinds every row to show
     * it.
     */
    public void setSelectId(String id) {
        this.selectId = id;
        notifyDataSetChanged();
    }

    public String getSelectId() {
        return this.selectId;
    }

}
