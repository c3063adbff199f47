/*
 * Each item becomes a child built by getView with no view to reuse, and rebuild throws away and
 * recreates every child whenever setAdapter runs or the registered observer hears a change or
 * invalidation. Each child's click handler captures its own position but reads the listener and
 * adapter only at tap time, so a listener set after the adapter still receives taps.
 */
package com.obtetec.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * LinearLayout that shows one child per adapter item, without scrolling or recycling (for short
 * lists such as the strip of other rides). The children are rebuilt whenever the adapter reports
 * a change; a tap on a child goes to the OnItemClickListener.
 */
public class AdapterLinearLayout extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(AdapterLinearLayout parent, View view, int position, long id);
    }

    private Adapter adapter;
    private OnItemClickListener onItemClickListener;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter first keeps its later changes from rebuilding this
        // layout.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // Null offers the adapter no view to reuse, so each rebuild makes a new child for
            // every item.
            final View child = adapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The item id is asked of whichever adapter is set when the tap happens.
                        onItemClickListener.onItemClick(AdapterLinearLayout.this, child, position, adapter.getItemId(position));
                    }
                }
            });
            addView(child);
        }
    }
}
