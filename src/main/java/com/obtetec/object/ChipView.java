/*
 * Builds its children only in refresh, which each setter that changes the adapter, layout or
 * colours calls, so every change rebuilds all chip views from the adapter. onMeasure and onLayout
 * then walk the visible children with the same wrap rule. The first sizes the group from the rows
 * it finds, and the second places each chip in those rows.
 */
package com.obtetec.object;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the chips of a {@link ChipViewAdapter} as views laid out left to right, wrapping to a new
 * row when a row is full. Each chip's view is inflated from the adapter's layout (or the default
 * set by setChipLayoutRes), its android.R.id.text1 gets the chip's text, its background the
 * adapter's drawable or a rounded shape in the chip colour (the selected colour while pressed).
 * Clicking a chip tells the {@link OnChipClickListener}.
 */
public class ChipView extends ViewGroup {

    /**
     * Null until setAdapter; until then refresh shows no chips and count gives 0.
     */
    private ChipViewAdapter mAdapter;
    private OnChipClickListener mListener;
    private int mChipLayoutRes;
    /**
     * 0 means unset, both here and in the adapter's colours. A chip with no colour of its own
     * takes these, so a colour value of 0 cannot be chosen per chip.
     */
    private int mChipBackgroundColor;
    private int mChipBackgroundColorSelected;
    /**
     * Gap between chips and between rows, 4dp (8px at density 2). It is also the unit of the
     * default chip's padding, giving 24px left and right and 8px top and bottom at that density.
     */
    private final int mSpacing;
    private final float mRadius;

    public ChipView(Context context) {
        this(context, null);
    }

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mSpacing = Math.round(4 * density);
        mRadius = 16 * density;
    }

    public void setAdapter(ChipViewAdapter adapter) {
        mAdapter = adapter;
        refresh();
    }

    public void setChipLayoutRes(int layoutRes) {
        mChipLayoutRes = layoutRes;
        refresh();
    }

    public void setChipBackgroundColor(int color) {
        mChipBackgroundColor = color;
        refresh();
    }

    public void setChipBackgroundColorSelected(int color) {
        mChipBackgroundColorSelected = color;
        refresh();
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        mListener = listener;
    }

    /** Shows these chips; the list is kept by the adapter, not copied. Needs an adapter. */
    public void setChipList(List<Chip> chips) {
        mAdapter.setChipList(chips);
        refresh();
    }

    /** Removes the chip from the adapter's list and from the view. */
    public void remove(Chip chip) {
        if (mAdapter == null) return;
        mAdapter.remove(chip);
        refresh();
    }

    public int count() {
        return mAdapter == null ? 0 : mAdapter.count();
    }

    private void refresh() {
        removeAllViews();
        if (mAdapter == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < mAdapter.count(); i++) {
            final Chip chip = mAdapter.getChip(i);
            int layout = mAdapter.getLayoutRes(i);
            // The layout is chosen per chip: the adapter's own, else the one from
            // setChipLayoutRes, else a padded TextView built here with id text1.
            if (layout == 0) layout = mChipLayoutRes;
            View view;
            if (layout != 0) {
                view = inflater.inflate(layout, this, false);
            } else {
                view = new TextView(getContext());
                view.setId(android.R.id.text1);
                view.setPadding(3 * mSpacing, mSpacing, 3 * mSpacing, mSpacing);
            }
            TextView text = view.findViewById(android.R.id.text1);
            // A custom layout without text1 shows no text rather than failing.
            if (text != null) text.setText(chip.getText());

            int backgroundRes = mAdapter.getBackgroundRes(i);
            if (backgroundRes != 0) {
                view.setBackgroundResource(backgroundRes);
            } else {
                int color = mAdapter.getBackgroundColor(i);
                int selected = mAdapter.getBackgroundColorSelected(i);
                StateListDrawable background = new StateListDrawable();
                // The pressed state is added first because StateListDrawable takes the first
                // matching entry, and the empty set matches any state.
                background.addState(new int[]{android.R.attr.state_pressed},
                        shape(selected != 0 ? selected : mChipBackgroundColorSelected));
                background.addState(new int[]{}, shape(color != 0 ? color : mChipBackgroundColor));
                view.setBackground(background);
            }
            // chip is a fresh final on each pass, so each listener reports its own chip. mListener
            // is read at click time, so setting it after refresh still works.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) mListener.onChipClick(chip);
                }
            });
            // Lets the adapter adjust each view after its text and background are set and before
            // it is added.
            mAdapter.onLayout(view, i);
            addView(view);
        }
    }

    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(mRadius);
        shape.setColor(color);
        return shape;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, every chip stays in one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > 0 test keeps a chip wider than the row from opening a new row with nothing
            // in it; such a chip sits first in its row and may overflow. For example, with
            // maxWidth 100, spacing 8 and widths 40, 40, 30, x goes 0, 48, then 96 + 30 > 100, so
            // the third chip wraps to y = rowHeight + 8.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            // The widest edge leaves out the spacing added after each chip, so in the example the
            // content width is 88, not 96.
            widest = Math.max(widest, x + w);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
        int width = widest + getPaddingLeft() + getPaddingRight();
        // The last row adds its height with no spacing below it.
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the width actually given, with the sizes measured in onMeasure and the same wrap
        // test, so chips land in the measured rows when that width matches.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + w, top + h);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
