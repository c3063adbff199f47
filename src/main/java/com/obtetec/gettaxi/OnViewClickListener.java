package com.obtetec.gettaxi;

import android.view.View;

/**
 * Click on an item of a pager adapter: the clicked view and the item's position.
 */
public interface OnViewClickListener {
    void onItemClickListener(View view, int position);
}
