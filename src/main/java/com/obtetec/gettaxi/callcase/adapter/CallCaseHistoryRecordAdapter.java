/*
 * Fills each row of the order history list with eleven labels built from one CallCaseOrder. For
 * every label it takes a string resource and replaces one @-token with the matching order field.
 * The wording of each line therefore comes from resources, while the values come from the order.
 * Only the memo line gets extra handling, for blank input.
 */
package com.obtetec.gettaxi.callcase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcase.data.CallCaseOrder;
import com.obtetec.util.ArrayListRecyclerAdapter;

import java.util.ArrayList;

public class CallCaseHistoryRecordAdapter extends ArrayListRecyclerAdapter<CallCaseOrder, CallCaseHistoryRecordAdapter.VH> {

    public CallCaseHistoryRecordAdapter(Context context, ArrayList<CallCaseOrder> list) {
        super(context, list);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_callcase_history_record, parent, false);
        return new VH(view);
    }

    public class VH extends RecyclerView.ViewHolder {

        /**
         * One view per displayed order field. All eleven are looked up once in the constructor, so
         * binding does no view lookups.
         */
        public TextView textDate, textTel, textExtension, textPickupAddress, textDeliveryAddress,
                textPackagekind, textPackageNum, textPaymethod, textMemo, textMemberId, textState;

        public VH(View view) {
            super(view);
            textDate = view.findViewById(R.id.text_date);
            textTel = view.findViewById(R.id.text_tel);
            textExtension = view.findViewById(R.id.text_extension);
            textPickupAddress = view.findViewById(R.id.text_pickup_address);
            textDeliveryAddress = view.findViewById(R.id.text_delivery_address);
            textPackagekind = view.findViewById(R.id.text_package_kind);
            textPackageNum = view.findViewById(R.id.text_package_num);
            textPaymethod = view.findViewById(R.id.text_paymethod);
            textMemo = view.findViewById(R.id.text_memo);
            textMemberId = view.findViewById(R.id.text_member_id);
            textState = view.findViewById(R.id.text_state);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        CallCaseOrder callCaseOrder = getItem(position);
        // String.replace matches the token literally and case-sensitively, so "@date" must appear
        // exactly like this in the resource or the date is not shown.
        holder.textDate.setText(context.getString(R.string.call_case_record_date).replace("@date", callCaseOrder.getCreateDate()));
        // Reuses the address list's tel and extension resources, so changing their wording changes
        // both lists.
        holder.textTel.setText(context.getString(R.string.call_case_address_tel).replace("@tel", callCaseOrder.getPickupPhone()));
        holder.textExtension.setText(context.getString(R.string.call_case_address_extension).replace("@extension", callCaseOrder.getPickupExtension()));
        holder.textPickupAddress.setText(context.getString(R.string.call_case_record_pickup_address).replace("@pickupaddr", callCaseOrder.getPickupAddress()));
        holder.textDeliveryAddress.setText(context.getString(R.string.call_case_record_delivery_address).replace("@deliveryaddr", callCaseOrder.getDeliverAddress()));
        holder.textPackagekind.setText(context.getString(R.string.call_case_record_package_kind).replace("@packagekind", callCaseOrder.getCasesCategoryName()));
        holder.textPackageNum.setText(context.getString(R.string.call_case_record_package_num).replace("@packagenum", callCaseOrder.getCaseNumber()));
        holder.textPaymethod.setText(context.getString(R.string.call_case_record_paymethod).replace("@paymethod", callCaseOrder.getPaymentType()));
        // A memo that is empty or is a single space shows the text of R.string.empty. Two spaces,
        // or any other value, are shown unchanged. Example: "" and " " both give the empty text,
        // while "fragile" stays "fragile".
        holder.textMemo.setText(context.getString(R.string.call_case_record_memo).replace("@memo", (callCaseOrder.getMemo().isEmpty() || callCaseOrder.getMemo().equals(" ")) ? context.getString(R.string.empty) : callCaseOrder.getMemo()));
        holder.textMemberId.setText(context.getString(R.string.call_case_record_member_id).replace("@memberid", callCaseOrder.getAccount()));
        // The cargo state value is inserted unchanged, with no mapping to another label.
        holder.textState.setText(context.getString(R.string.call_case_record_state).replace("@state", callCaseOrder.getCargoState()));
    }
}
