package com.obtetec.util;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * ListView adapter over an ArrayList; the list passed in is kept, not copied. Subclasses supply
 * getView. A null list counts as empty.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected ArrayList<T> list;

    public ArrayListAdapter(Context context) {
        this(context, new ArrayList<>());
    }

    public ArrayListAdapter(Context context, ArrayList<T> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ArrayList<T> getList() {
        return list;
    }
}
