/*
 * Shows the detail rows of one booking order in a RecyclerView. Each row has a title, a content
 * line in colours given by the item, and an optional action button. Binding stores the row's
 * button object as the button view's tag. A click reads the tag back and passes it to
 * setDetailButtonAction, which dispatches on the action string. Apart from the alert dialog, each
 * handled action is carried out by the BookingDetail passed to the constructor: cancel, pay, pay
 * with discount, call, or open the sign bill photo list.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.booking.BookingDetail;
import com.obtetec.gettaxi.booking.BookingPhotoList;
import com.obtetec.gettaxi.data.BookingOrderDetail;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.JDialog;

import java.util.ArrayList;

public class BookingDetailAdapter extends ArrayListRecyclerAdapter<BookingOrderDetail, BookingDetailAdapter.VH> {
    /**
     * Holds the three views of item_booking_order_detail. They are looked up once per inflated
     * row, so binding does not search the view tree again.
     */
    public class VH extends RecyclerView.ViewHolder{
        private TextView textTitle;
        private TextView textContent;
        private MtaxiButton btnAction;
        public VH(@NonNull View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.text_title);
            textContent = itemView.findViewById(R.id.text_content);
            btnAction = itemView.findViewById(R.id.btn_action);
        }
    }

    /**
     * Every bind overwrites this with the item at that position, so it holds whichever row was
     * bound last, not any particular row.
     */
    private BookingOrderDetail bookingOrderDetail;
    /**
     * Receives every order action. The action cases dereference it, so it must be non-null by the
     * time such a button is clicked.
     */
    private BookingDetail bookingDetail;
    public BookingDetailAdapter(Context context, ArrayList<BookingOrderDetail> list, BookingDetail bookingDetail) {
        super(context, list);
        this.bookingDetail = bookingDetail;
    }

    @NonNull
    @Override
    public BookingDetailAdapter.VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_order_detail, parent, false);
        VH vh = new VH(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        bookingOrderDetail = getItem(position);
        // Color.parseColor throws IllegalArgumentException on a colour string it cannot read. The
        // catch ends the bind at that point, so later steps such as showing the button are skipped
        // for that row, while the texts already set stay.
        try {
            // The button is hidden and the texts set before any colour is parsed, so a recycled
            // holder never shows the previous row's text or button.
            holder.btnAction.setVisibility(View.GONE);
            holder.textTitle.setText(bookingOrderDetail.getTitle());
            holder.textContent.setText(bookingOrderDetail.getContent());
            holder.textTitle.setTextColor(Color.parseColor(bookingOrderDetail.getTitleColor()));
            holder.textContent.setTextColor(Color.parseColor(bookingOrderDetail.getColor()));
            if (bookingOrderDetail.getBookingOrderDetailButton() != null){
                holder.btnAction.setVisibility(View.VISIBLE);
                holder.btnAction.setText(bookingOrderDetail.getBookingOrderDetailButton().getDisplay());
                holder.btnAction.setTextColor(Color.parseColor(bookingOrderDetail.getBookingOrderDetailButton().getColor()));
                // The tag ties the button object to this holder's view. A click then acts on the
                // row currently shown in the holder rather than on the shared bookingOrderDetail
                // field, which may hold another row.
                holder.btnAction.setTag(bookingOrderDetail.getBookingOrderDetailButton());
                holder.btnAction.setOnClickListener(v->{
                    BookingOrderDetail.BookingOrderDetailButton itemButton = (BookingOrderDetail.BookingOrderDetailButton) holder.btnAction.getTag();
                    if (itemButton != null){
                        setDetailButtonAction(itemButton);
                    }
                });
            }
        }catch (Exception e){

        }
    }

    private void setDetailButtonAction(BookingOrderDetail.BookingOrderDetailButton bookingOrderDetailButton){
        // Action strings not listed here leave the switch with no effect. The pay and call cases
        // do nothing when the value is empty.
        switch (bookingOrderDetailButton.getAction()){
            case "Cancel":
                this.bookingDetail.cancelOrder();
                break;
            case "PayDiscount":
                if (bookingOrderDetailButton.getValue().length() > 0){
                    this.bookingDetail.payOrderDiscount(bookingOrderDetailButton.getValue());
                }
                break;
            case "Pay":
                if (bookingOrderDetailButton.getValue().length() > 0){
                    this.bookingDetail.payOrder(bookingOrderDetailButton.getValue());
                }
                break;
            // There is no break here, so CallCS falls through to CallDrv. Both call
            // bookingDetail.callCS with the button's value.
            case "CallCS":

            case "CallDrv":
                if (bookingOrderDetailButton.getValue().length() > 0){
                    this.bookingDetail.callCS(bookingOrderDetailButton.getValue());
                }
                break;
            case "Alert":
                // Nothing happens when the button carries no alert. Otherwise the dialog has an
                // empty title and a single OK button that only dismisses it.
                if (bookingOrderDetailButton.getAlert() != null) {
                    JDialog.showDialog(context,"", bookingOrderDetailButton.getAlert().getMessage(),-1, new Object[]{context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }});
                }
                break;
            case "Photo":
                // The photo screen opens only for a non-null, non-empty sign bill list. The list
                // is sent to a new BookingPhotoList fragment as a Serializable under the key
                // Signbill, and BookingDetail starts that fragment with the tag BookingPhotoList.
                ArrayList<BookingOrderDetail.BookingOrderDetailButton.BookingOrderDetailSignbill> bookingOrderDetailSignBillList = bookingOrderDetailButton.getBookingOrderDetailSignBillList();
                if (bookingOrderDetailSignBillList != null && bookingOrderDetailSignBillList.size() > 0){
                    BookingPhotoList bookingPhotoList = new BookingPhotoList();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("Signbill",bookingOrderDetailSignBillList);
                    bookingPhotoList.setArguments(bundle);
                    bookingDetail.startFragment(bookingPhotoList,"BookingPhotoList");
                }

                break;
        }
    }
}
