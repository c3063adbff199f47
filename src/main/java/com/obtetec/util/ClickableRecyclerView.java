package com.obtetec.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that reports a tap on a row to an OnItemClickListener, with the row's adapter
 * position and view type. Each row view gets a click listener when it is attached.
 */
public class ClickableRecyclerView extends RecyclerView {

    public interface OnItemClickListener {
        /**
         * @param view     the tapped row view
         * @param position the row's adapter position
         * @param viewType the row's item view type
         */
        void onClick(View view, int position, int viewType);
    }

    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getChildAdapterPosition(v);
            if (onItemClickListener != null && position != NO_POSITION && getAdapter() != null) {
                onItemClickListener.onClick(v, position, getAdapter().getItemViewType(position));
            }
        }
    };

    public ClickableRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener stops reporting taps.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(rowClickListener);
        }
    }

    @Override
    public void onChildAttachedToWindow(@NonNull View child) {
        super.onChildAttachedToWindow(child);
        child.setOnClickListener(rowClickListener);
    }
}
