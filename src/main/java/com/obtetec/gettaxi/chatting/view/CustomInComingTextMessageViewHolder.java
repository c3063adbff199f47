/*
 * Incoming text message row for the chat list, bound only through the base holder's onBind.
 */
package com.obtetec.gettaxi.chatting.view;

import android.view.View;

import com.stfalcon.chatkit.messages.MessagesListAdapter;

public class CustomInComingTextMessageViewHolder extends MessagesListAdapter.IncomingMessageViewHolder<Message> {

    public CustomInComingTextMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
    }

}
