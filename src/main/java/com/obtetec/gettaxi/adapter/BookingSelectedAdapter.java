/*
 * Renders choices such as tips or car types as text rows with a check image. The row at
 * selectIndex gets accent-coloured text, a red-stroked background and a visible image; the others
 * get comment-coloured text, a plain stroked background and a hidden image. Items are typed
 * Object, but both modes cast them to String, so the list must hold strings. setSelected moves the
 * mark and redraws all rows.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class BookingSelectedAdapter extends ArrayListRecyclerAdapter<Object, BookingSelectedAdapter.ViewHolder> {

    /**
     * Picks the branch in onBindViewHolder. A value other than 1 or 2 sets no text, so a recycled
     * row keeps its old text while still being recoloured.
     */
    public int selectedMode;   // 模式相關
    /**
     * These constants serve as case labels. That compiles because they are final ints with
     * constant initializers, even though they are instance fields.
     */
    public final int SELECTED_MODE_TIP = 1;  // 小費
    public final int SELECTED_MODE_CAR_TYPE = 2; // 車型

    public int selectIndex;

    public BookingSelectedAdapter(Context context, ArrayList<Object> list, int selectedMode, int selectIndex) {
        super(context, list);
        this.selectedMode = selectedMode;
        this.selectIndex = selectIndex;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_add_tip, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Object item = getItem(position);

        // Both modes set the text the same way; the mode only decides whether any text is set.
        switch (selectedMode) {

            // 小費
            case SELECTED_MODE_TIP:
                holder.textItem.setText((String) item);
                break;

            //車型
            case SELECTED_MODE_CAR_TYPE:
                holder.textItem.setText((String) item);
                break;
        }

        // The selected colour depends on the appTypeNew string resource: "173" picks btn_type2 and
        // any other value picks Light_Red. Unselected rows always use text_comment.
        holder.textItem.setTextColor(selectIndex == position ? ("173".equals(context.getString(R.string.appTypeNew)) ? context.getResources().getColor(R.color.btn_type2) : context.getResources().getColor(R.color.Light_Red)) : context.getResources().getColor(R.color.text_comment));
        holder.textItem.setBackground(selectIndex == position ? context.getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner) : context.getResources().getDrawable(R.drawable.background_white_stroke_round_corner));
        // INVISIBLE rather than GONE keeps the image's space, so selected and unselected rows stay
        // aligned.
        holder.imgItem.setVisibility(selectIndex == position ? View.VISIBLE : View.INVISIBLE);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textItem;
        public ImageView imgItem;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            textItem = itemView.findViewById(R.id.text_item);
            imgItem = itemView.findViewById(R.id.img_item);

        }
    }

    public void setSelected(int selectIndex) {
        this.selectIndex = selectIndex;
        // Redraws every row, because both the previously selected row and the new one must be
        // rebound.
        notifyDataSetChanged();
    }

}
