/*
 * Shows a list of Address entries as single text rows. The row whose position equals selectIndex
 * gets red text and a red-stroked background, and every other row gets comment-coloured text and a
 * dark-stroked background. The constructor sets the selection to -1, so no row is highlighted
 * until setSelectIndex stores a new index and redraws every row.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.util.ArrayListRecyclerAdapter;

// 預約登車地點
public class BookingOriginAdapter extends ArrayListRecyclerAdapter<Address, BookingOriginAdapter.VH> {

    /**
     * Position of the highlighted row; -1 or any value outside the list matches no position, so
     * nothing is highlighted. The field is public, so writing it directly skips the redraw that
     * setSelectIndex performs.
     */
    public int selectIndex;

    public BookingOriginAdapter(Context context) {

        super(context);
        selectIndex = -1;

    }

    @NonNull
    @Override
    public BookingOriginAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_airport, parent, false);

        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {

        // The casts below treat the whole inflated row as a TextView, so the root of
        // item_booking_airport must be a TextView or binding throws.
        Address item = getItem(position);

        ((TextView) holder.itemView).setText(item.getDisplay());

        ((TextView) holder.itemView).setTextColor(position == selectIndex ? context.getResources().getColor(R.color.Light_Red) : context.getResources().getColor(R.color.text_comment));

        holder.itemView.setBackground(selectIndex == position ? context.getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner_50) : context.getResources().getDrawable(R.drawable.background_white_dark_stroke_round_corner));

    }

    public static class VH extends RecyclerView.ViewHolder {

        public VH(@NonNull View itemView) {
            super(itemView);
        }
    }

    public void setSelectIndex(int selectIndex) {

        this.selectIndex = selectIndex;
        // A full refresh is needed because two rows change: the one losing the highlight and the
        // one gaining it.
        notifyDataSetChanged();

    }

    public int getSelectIndex() {

        return selectIndex;

    }
}
