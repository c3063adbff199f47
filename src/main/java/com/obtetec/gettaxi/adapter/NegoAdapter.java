/*
 * Lists PpeNegoMsgBean entries in a RecyclerView. Each row fills four TextViews by taking a
 * string-resource template and replacing its placeholder token with a bean field: @start and @end
 * for the path, @price for the amount, @no for the number and @comment for the memo. The price
 * goes through formatterPrice first so it shows thousands separators.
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
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class NegoAdapter extends ArrayListRecyclerAdapter<PpeNegoMsgBean, NegoAdapter.ViewHolder> {

    public NegoAdapter(Context context, ArrayList<PpeNegoMsgBean> list) {
        super(context, list);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_nego, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final PpeNegoMsgBean item = getItem(position);
        // String.replace swaps every occurrence of the token. The bean fields used here must be
        // non-null, because replace throws NullPointerException on a null replacement.
        holder.textPath.setText(context.getString(R.string.esigning_bill_select_nego_path)
                .replace("@start", item.getOn_addr())
                .replace("@end", item.getOf_addr()));
        holder.textAmount.setText(context.getString(R.string.esigning_bill_select_nego_price)
                .replace("@price", formatterPrice(item.getPrice())));
        holder.textSigningNo.setText(context.getString(R.string.esigning_bill_select_nego_no)
                .replace("@no", item.getPpe_comid()));
        holder.textComment.setText(context.getString(R.string.esigning_bill_select_nego_comment)
                .replace("@comment", item.getNego_memo()));
    }

    /**
     * Strips all whitespace, then inserts commas every three characters counting from the right.
     * Working right to left keeps the earlier insert positions valid. Trace "1234567": i=4 gives
     * "1234,567", i=1 gives "1,234,567", then i=-2 ends the loop. The i>0 test stops a leading
     * comma, so "123456" becomes "123,456", and strings of three or fewer characters come back
     * unchanged.
     */
    private String formatterPrice(String price) {
        price = price.replaceAll("\\s+","");
        StringBuilder priceBuff = new StringBuilder(price);
        for (int i=price.length() - 3; i>0 ; i-=3) {
            priceBuff.insert(i, ",");
        }
        return priceBuff.toString();
    }

    /**
     * Caches the row's views once at creation for reuse across binds.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textPath;
        private TextView textAmount;
        private TextView textSigningNo;
        private TextView textComment;
        private ImageView imgSelected;

        ViewHolder(View itemView) {
            super(itemView);
            textPath = itemView.findViewById(R.id.text_path);
            textAmount = itemView.findViewById(R.id.text_price);
            textSigningNo = itemView.findViewById(R.id.text_no);
            textComment = itemView.findViewById(R.id.text_comment);
            imgSelected = itemView.findViewById(R.id.img_selected);
        }
    }
}
