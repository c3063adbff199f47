package com.obtetec.object;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the chips of a {@link ChipView} and says how each one looks. The list given to
 * {@link ChipView#setChipList} is kept as it is (not copied), so removing a chip through the view
 * removes it from the caller's list too. For the layout, background colour and selected colour a
 * subclass may answer 0, and the view's own default (set on the ChipView) is used instead; a
 * background drawable (getBackgroundRes) other than 0 takes the place of both colours.
 */
public abstract class ChipViewAdapter {

    private final Context mContext;
    private List<Chip> mChips = new ArrayList<>();

    public ChipViewAdapter(Context context) {
        mContext = context;
    }

    public abstract int getLayoutRes(int position);

    public abstract int getBackgroundRes(int position);

    public abstract int getBackgroundColor(int position);

    public abstract int getBackgroundColorSelected(int position);

    /** Called with each chip's view once it is filled in, before it is shown. */
    public abstract void onLayout(View view, int position);

    public Chip getChip(int position) {
        return mChips.get(position);
    }

    public int count() {
        return mChips.size();
    }

    /** The colour value of a colour resource. */
    public int getColor(int colorRes) {
        return ContextCompat.getColor(mContext, colorRes);
    }

    void setChipList(List<Chip> chips) {
        mChips = chips == null ? new ArrayList<Chip>() : chips;
    }

    void remove(Chip chip) {
        mChips.remove(chip);
    }
}
