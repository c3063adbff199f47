/*
 * Feeds a RecyclerView with one button row per canned chat message, taking the list from
 * ChatCanMsgMgr when constructed. Each row's view type equals its position, so every
 * CanMsgViewHolder receives its position at creation and binds its own text and click handler
 * there.
 */
package com.obtetec.gettaxi.chatting.canmsg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;

import java.util.ArrayList;

public class CanMsgAdapter extends RecyclerView.Adapter<CanMsgViewHolder> {
    /**
     * Static, so all adapters share it and each new adapter replaces it; while it is null the
     * count is zero.
     */
    public static ArrayList<String> cannedMsgList = null;
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected ViewHolder() {
            super(null);
        }
    }
    public Activity activity;

    public CanMsgAdapter(Activity activity) {
        this.activity = activity;
        cannedMsgList = ChatCanMsgMgr.getInstance().getsCanMsgList();
    }

    @Override
    public CanMsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_item_can_msg, parent, false);
        CanMsgViewHolder holder = new CanMsgViewHolder(v, viewType, activity);
        return holder;
    }

    /**
     * Left empty because each holder has already bound its row in its constructor, using the
     * position passed as view type.
     */
    @Override
    public void onBindViewHolder(CanMsgViewHolder holder, int position) {

    }

    // Each position gets its own view type so the holder is built with that position
    @Override
    public int getItemViewType(final int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        if(cannedMsgList != null)
            return cannedMsgList.size();
        else
            return 0;

    }

}
