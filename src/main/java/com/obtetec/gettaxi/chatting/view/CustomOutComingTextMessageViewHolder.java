/*
 * Binds an outgoing text chat message by letting the inherited holder fill the row first and then
 * setting a delivered or read label under it.
 */
package com.obtetec.gettaxi.chatting.view;

import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;

public class CustomOutComingTextMessageViewHolder extends MessageHolders.OutcomingTextMessageViewHolder<Message> {

    public TextView textStatus;
    public TaxiApp app;


    public CustomOutComingTextMessageViewHolder(View itemView) {
        super(itemView);
        app = (TaxiApp) TaxiApp.getAppContext();

        textStatus = itemView.findViewById(R.id.messageStatus);
    }

    @Override
    public void onBind(Message message) {
        // The base class binds the message text and its own views before the status label is set.
        super.onBind(message);

        this.showMessageStatus(message.getStatus(), message.getReadCount());
    }

    private void showMessageStatus(String status, int readCount) {
        // The delivered label here is a literal string rather than a resource, unlike the read
        // label. Any other status sets empty text so a reused row loses its old label.
        switch (status) {
            case "msg_deliver":
                textStatus.setText("已傳");
                break;
            case "msg_read":
                textStatus.setText(app.getString(R.string.chatting_message_status_read));
                break;
            default:
                textStatus.setText("");
                break;
        }
    }

}
