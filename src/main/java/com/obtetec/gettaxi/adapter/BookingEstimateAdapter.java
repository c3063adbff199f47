/*
 * Lists the rows of a booking estimate. Each row has a title, a coloured content line, an optional
 * memo and an optional button. The button object is stored as the button view's tag, and a click
 * passes it to setDetailButtonAction. The only action acted on there is Alert, which shows the
 * button's message in a dialog.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.BookingContent;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.JDialog;

import java.util.ArrayList;

public class BookingEstimateAdapter extends ArrayListRecyclerAdapter<BookingContent, BookingEstimateAdapter.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView textTitle;
        private TextView textContent;
        private TextView textMemo;

        private MtaxiButton btnAction;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.text_title);
            textContent = itemView.findViewById(R.id.text_content);
            textMemo = itemView.findViewById(R.id.text_memo);

            btnAction = itemView.findViewById(R.id.btn_action);
        }
    }

    public BookingEstimateAdapter(Context context, ArrayList<BookingContent> list) {
        super(context, list);
    }

    @NonNull
    @Override
    public BookingEstimateAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_estimate, parent, false);
        BookingEstimateAdapter.ViewHolder vh = new BookingEstimateAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BookingContent bookingContent = getItem(position);
        holder.textTitle.setText(bookingContent.getTitle());
        holder.textContent.setText(bookingContent.getContent());
        // Unlike the booking detail list, this bind has no catch. A colour string that
        // Color.parseColor cannot read throws out of the bind.
        holder.textContent.setTextColor(Color.parseColor(bookingContent.getColor()));
        // The memo line is shown only when the memo has at least one character. getMemo must not
        // return null, because length() is called on its result.
        holder.textMemo.setVisibility((bookingContent.getMemo().length() > 0) ? View.VISIBLE : View.GONE);
        holder.textMemo.setText(bookingContent.getMemo());
        if (bookingContent.getBookingContentButton() != null){
            holder.btnAction.setVisibility(View.VISIBLE);
            holder.btnAction.setText(bookingContent.getBookingContentButton().getDisplay());
            holder.btnAction.setTextColor(Color.parseColor(bookingContent.getBookingContentButton().getColor()));
            holder.btnAction.setTag(bookingContent.getBookingContentButton());
            // The listener reads the tag when clicked, not when bound. It therefore acts on the
            // button of whatever row this holder currently shows.
            holder.btnAction.setOnClickListener(v->{
                BookingContent.BookingContentButton itemButton = (BookingContent.BookingContentButton) holder.btnAction.getTag();
                if (itemButton != null){
                    setDetailButtonAction(itemButton);
                }
            });
        } else {
            // Hiding the button and clearing its tag stops a recycled holder from showing the
            // previous row's button. A listener left over from that row finds a null tag and does
            // nothing.
            holder.btnAction.setVisibility(View.GONE);
            holder.btnAction.setTag(null);
        }
    }

    private void setDetailButtonAction(BookingContent.BookingContentButton bookingContentButton){
        // Only Alert is handled; any other action string is ignored. The dialog opens only when
        // the alert exists and its message is non-empty. Its single OK button just dismisses it.
        switch (bookingContentButton.getAction()){
            case "Alert":
                if (bookingContentButton != null && bookingContentButton.getAlert() != null && bookingContentButton.getAlert().getMessage().length() > 0){

                    JDialog.showDialog(context,"", bookingContentButton.getAlert().getMessage(),-1, new Object[]{context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }});

                }
                break;
        }
    }

}
