/*
 * Lists the company signing accounts the user can pick. Each row shows the company name, with the
 * department in parentheses when there is one, and the signing number filled into a string
 * template. A check image marks the row whose signing number equals usedSigning.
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

/**
 * 企業登入
 */
public class SigningAdapter extends ArrayListRecyclerAdapter<PaySigningBean, SigningAdapter.ViewHolder> {
    /**
     * The signing number currently in use; it is compared with each row's number to decide which
     * row shows the check image.
     */
    public String usedSigning;
    public SigningAdapter(Context context, ArrayList<PaySigningBean> list, String usedSigning) {
        super(context, list);
        this.usedSigning = usedSigning;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_signing, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SigningAdapter.ViewHolder holder, int position) {
        PaySigningBean data = getItem(position);

        StringBuilder builder = new StringBuilder();
        builder.append(data.getCompanyName());
        // The department is added only when it is non-empty, e.g. company "Acme" with department
        // "Sales" becomes "Acme(Sales)"; without a department only "Acme" is shown.
        if(data.getDepartment().length() > 0) {
            builder.append(String.format("(%s)",data.getDepartment()));
        }

        holder.textSigning.setText(builder.toString());
        // The @no placeholder in the localized template is replaced by this row's signing number.
        holder.textSigningNo.setText(context.getString(R.string.esigning_bill_select_signing_no).replace("@no",data.getSigningNo()));
        // INVISIBLE rather than GONE keeps the image's space, so rows line up; a null usedSigning
        // matches no row.
        holder.imgSelected.setVisibility(data.getSigningNo().equals(usedSigning) ? View.VISIBLE : View.INVISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textSigning, textSigningNo;
        public ImageView imgSelected;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textSigning = itemView.findViewById(R.id.text_signing);
            textSigningNo = itemView.findViewById(R.id.text_no);
            imgSelected = itemView.findViewById(R.id.img_selected);
        }
    }
}
