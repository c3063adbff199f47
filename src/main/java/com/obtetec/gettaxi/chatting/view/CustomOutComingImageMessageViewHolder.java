/*
 * Binds an outgoing image chat message to its row by showing a delivered or read label, the send
 * time as hours and minutes, and the picture loaded from the message's URL through the inherited
 * image loader. The constructor caches the status and time views and the application object, which
 * the show methods use later during binding.
 */
package com.obtetec.gettaxi.chatting.view;

import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomOutComingImageMessageViewHolder extends MessageHolders.OutcomingImageMessageViewHolder<Message> {
    public TextView textStatus;
    public TextView messageTime;
    public TaxiApp app;


    public CustomOutComingImageMessageViewHolder(View itemView) {
        super(itemView);
        app = (TaxiApp) TaxiApp.getAppContext();

        textStatus = itemView.findViewById(R.id.messageStatus);
        messageTime = itemView.findViewById(R.id.messageTime);
    }

    @Override
    public void onBind(Message message) {
        // The base binding is not called, so this method alone fills the status, the time and the
        // image.
        this.showMessageStatus(message.getStatus(), message.getReadCount());
        this.showMessageTime(message.getCreatedAt());
        imageLoader.loadImage(image,message.getImageUrl(),null);
    }

    public final void showMessageStatus(String status, int readCount) {
        // Only the two known status codes produce a label; any other value sets empty text so that
        // a reused row drops its old status. A null status makes the String switch throw.
        switch (status) {
            case "msg_deliver":
                textStatus.setText(app.getString(R.string.chatting_message_status_delivery));
                break;
            case "msg_read":
                textStatus.setText(app.getString(R.string.chatting_message_status_read));
                break;
            default:
                textStatus.setText("");
                break;
        }
    }

    public final void showMessageTime(Date time) {
        // The HH:mm pattern gives a 24-hour clock in the default time zone, so a message created
        // at 2:05 pm shows as 14:05.
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
        String strDate = stf.format(time);

        messageTime.setText(strDate);
    }
}
