package com.obtetec.util;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * RecyclerView adapter over an ArrayList. The list passed in is kept, not copied, so add, addAll
 * and clear change the caller's list too. Every change made here refreshes the whole view.
 * Subclasses supply onCreateViewHolder and onBindViewHolder.
 */
public abstract class ArrayListRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context context;
    protected ArrayList<T> list;

    /**
     * Starts with an empty list.
     */
    public ArrayListRecyclerAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    public ArrayListRecyclerAdapter(Context context, ArrayList<T> list) {
        this.context = context;
        this.list = list;
    }

    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Shows the given list; it is kept, not copied.
     */
    public void setList(ArrayList<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void add(T item) {
        list.add(item);
        notifyDataSetChanged();
    }

    public void addAll(ArrayList<T> items) {
        list.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }
}
