/*
 * Lists signing companies in a RecyclerView, showing each company's name and id. The row whose
 * company id equals usedSigning gets a visible check image. usedSigning is set in the constructor
 * and is a public field, and a row reflects a new value only when it is bound again.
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
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class SigningCompanyAdapter extends ArrayListRecyclerAdapter<PaySigningBean, SigningCompanyAdapter.ViewHolder> {
    /**
     * Company id of the signing in use, matched against each item's getCompanyId during binding.
     */
    public String usedSigning;

    public SigningCompanyAdapter(Context context, ArrayList<PaySigningBean> list, String usedSigning) {
        super(context, list);
        this.usedSigning = usedSigning;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textSigning;
        public TextView textSigningNo;
        public ImageView imgSelected;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textSigning = itemView.findViewById(R.id.text_name);
            textSigningNo = itemView.findViewById(R.id.text_id);
            imgSelected = itemView.findViewById(R.id.img_selected);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_signing_company, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PaySigningBean item = getItem(position);
        holder.textSigning.setText(item.getCompanyName());
        holder.textSigningNo.setText(item.getCompanyId());

        // The item's id is the receiver of equals, so a null usedSigning matches no row and every
        // marker stays hidden.
        if (item.getCompanyId().equals(usedSigning)) {
            holder.imgSelected.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the image's space in the layout, so the texts sit in the same place
            // in selected and unselected rows.
            holder.imgSelected.setVisibility(View.INVISIBLE);
        }
    }

}
