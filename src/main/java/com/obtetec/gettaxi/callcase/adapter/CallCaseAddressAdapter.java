/*
 * Binds call-case address records into a recycler list and marks one of them as chosen. Each row
 * fills six labels. For each label it takes a string resource and replaces its @-placeholder token
 * with the matching record field. The row whose id equals callCaseAddressId gets a red-bordered
 * background and the rest get a gray one. setCallCaseAddressId changes that id and redraws the
 * list, so the mark moves to the new row.
 */
package com.obtetec.gettaxi.callcase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcase.data.CallCaseAddress;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class CallCaseAddressAdapter extends ArrayListRecyclerAdapter<CallCaseAddress, CallCaseAddressAdapter.VH> {

    /**
     * Id of the highlighted address; while it is null, no row is highlighted.
     */
    public String callCaseAddressId;

    public CallCaseAddressAdapter(Context context, ArrayList<CallCaseAddress> list) {
        super(context, list);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_callcase_address, parent, false);
        return new VH(view);
    }

    public class VH extends RecyclerView.ViewHolder {

        public TextView textCompany, textContact, textAddress, textTel, textPhoneNum, textExtension;
        public LinearLayout viewCallcaseAddress;

        public VH(View view) {
            super(view);
            textCompany = view.findViewById(R.id.text_company);
            textContact = view.findViewById(R.id.text_contact);
            textAddress = view.findViewById(R.id.text_address);
            textTel = view.findViewById(R.id.text_tel);
            textPhoneNum = view.findViewById(R.id.text_phone_num);
            textExtension = view.findViewById(R.id.text_extension);
            viewCallcaseAddress = view.findViewById(R.id.view_callcase_address);
        }
    }

    public void setCallCaseAddressId(String callCaseAddressId) {
        this.callCaseAddressId = callCaseAddressId;
        // Rebinds every row, because both the newly chosen row and the previously chosen one must
        // swap backgrounds.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        CallCaseAddress callCaseAddress = getItem(position);
        // Example: a resource containing "@company" gets that token replaced by the record's
        // company value. A resource without the token is shown unchanged.
        holder.textCompany.setText(context.getString(R.string.call_case_address_company).replace("@company", callCaseAddress.getCompany()));
        holder.textContact.setText(context.getString(R.string.call_case_address_contact).replace("@contact", callCaseAddress.getContact()));
        holder.textAddress.setText(context.getString(R.string.call_case_address_address).replace("@address", callCaseAddress.getAddress()));
        holder.textTel.setText(context.getString(R.string.call_case_address_tel).replace("@tel", callCaseAddress.getTel()));
        holder.textPhoneNum.setText(context.getString(R.string.call_case_address_phone_num).replace("@phoneNum", callCaseAddress.getPhoneNum()));
        holder.textExtension.setText(context.getString(R.string.call_case_address_extension).replace("@extension", callCaseAddress.getExtension()));

        // The null check comes first, so a null id shows every row gray. Both branches set a
        // background, which keeps a recycled row from carrying over an old highlight.
        if (callCaseAddressId != null && callCaseAddressId.equals(callCaseAddress.getId())) {
            holder.viewCallcaseAddress.setBackground(context.getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner));
        } else {
            holder.viewCallcaseAddress.setBackground(context.getResources().getDrawable(R.drawable.background_gray_round_corner));
        }
    }

}
