package com.obtetec.util;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * ArrayListRecyclerAdapter that shows only the items a constraint lets through. setList keeps the
 * full list and applies the last constraint; getItem and getItemCount see the filtered rows.
 */
public abstract class ArrayListFilterRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends ArrayListRecyclerAdapter<T, VH> {
    private ArrayList<T> allItems = new ArrayList<>();
    private CharSequence constraint = "";

    public ArrayListFilterRecyclerAdapter(Context context) {
        super(context);
    }

    /**
     * True when the item is to be shown for the constraint.
     */
    public abstract boolean filter(CharSequence constraint, T data);

    @Override
    public void setList(ArrayList<T> list) {
        allItems = list;
        filter(constraint);
    }

    /**
     * add, addAll and clear change the full list, then apply the last constraint again.
     */
    @Override
    public void add(T item) {
        allItems.add(item);
        filter(constraint);
    }

    @Override
    public void addAll(ArrayList<T> items) {
        allItems.addAll(items);
        filter(constraint);
    }

    @Override
    public void clear() {
        allItems.clear();
        filter(constraint);
    }

    /**
     * Shows only the items of the full list for which filter(constraint, item) is true.
     */
    public void filter(CharSequence constraint) {
        this.constraint = constraint;
        ArrayList<T> shown = new ArrayList<>();
        for (T item : allItems) {
            if (filter(constraint, item)) {
                shown.add(item);
            }
        }
        super.setList(shown);
    }
}
