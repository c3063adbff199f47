package com.obtetec.gettaxi.chatting.activity;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.chatting.view.Message;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

/**
 * Base of the chat room screen: holds the message list's adapter and loads message pictures with
 * Glide.
 */
public abstract class DemoMessagesActivity extends MtaxiActivity implements MessagesListAdapter.SelectionListener {

    protected MessagesListAdapter<Message> messagesAdapter;
    protected ImageLoader imageLoader = (imageView, url, payload) -> Glide.with(this).load(url).into(imageView);

    /**
     * Selecting messages (long click) offers no action in this app.
     */
    @Override
    public void onSelectionChanged(int count) {
    }
}
