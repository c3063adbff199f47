/*
 * Chooses each chip's layout, background colour and text colour from its numeric type. Each getter
 * casts the chip at the given position to Tag and switches on getType. Types that are not listed
 * get 0 from getLayoutRes and getBackgroundColor. Background resource and selected colour are 0
 * for every chip.
 */
package com.obtetec.gettaxi.menu;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtetec.gettaxi.R;
import com.obtetec.object.ChipViewAdapter;

public class MenuChipViewAdapter extends ChipViewAdapter {
    public MenuChipViewAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutRes(int position) {
        int res = 0;
        Tag tag = (Tag) getChip(position);
        // For example, types 1 and 5 use chip_double_close, type 3 uses chip_close, and types 2
        // and 4 get 0.
        switch (tag.getType()) {
            case 1:
            case 5:
                res = R.layout.chip_double_close;
                break;
            case 3:
                res = R.layout.chip_close;
                break;
        }
        return res;
    }

    @Override
    public int getBackgroundRes(int position) {
        return 0;
    }

    @Override
    public int getBackgroundColor(int position) {
        int backgroundColor = 0;
        Tag tag = (Tag) getChip(position);
        // Types 1 and 4 are blue, types 2 and 5 are purple, type 3 is teal, and any other type
        // gets 0.
        switch (tag.getType()) {
            case 1:
            case 4:
                backgroundColor = getColor(R.color.blue);
                break;
            case 2:
                backgroundColor = getColor(R.color.purple);
                break;
            case 3:
                backgroundColor = getColor(R.color.teal);
                break;
            case 5:
                backgroundColor = getColor(R.color.purple);
                break;
        }
        return backgroundColor;
    }

    @Override
    public int getBackgroundColorSelected(int position) {
        return 0;
    }

    @Override
    public void onLayout(View view, int position) {
        Tag tag = (Tag) getChip(position);
        // Only type-2 chips get blue text over their purple background. The text view looked up
        // must have the platform id text1.
        if (tag.getType() == 2) {
            TextView text1 = view.findViewById(android.R.id.text1);
            text1.setTextColor(getColor(R.color.blue));
        }
    }
}
