/*
 * Builds one canned-message button row. The constructor gets the row position through the view
 * type, looks up that message in the list from ChatCanMsgMgr, and sets the button text and a click
 * listener that hands the message to the host ChatActivity.
 */
package com.obtetec.gettaxi.chatting.canmsg;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;

import java.util.ArrayList;

public class CanMsgViewHolder extends RecyclerView.ViewHolder {
    /**
     * Static, so it holds the position of whichever holder was created most recently.
     */
    public static int mPosition = -1;
    public Activity mActivity;
    /**
     * Field initializers run before the constructor body, so the list is already loaded when
     * setupViewHolder calls getItem.
     */
    public ArrayList<String> mCanMsgList = ChatCanMsgMgr.getInstance().getsCanMsgList();

    public CanMsgViewHolder(View v, int position, Activity activity) {
        super(v);
        mPosition = position;
        mActivity = activity;
        setupViewHolder(v, position);
    }

    public final void setupViewHolder(View v, int position) {
        setupMsgButton(v, getItem(position));
    }

    public final String getItem(int position) {
        // A missing list or a position at or past its size yields null, and a null message hides
        // the button.
        if (mCanMsgList != null && (mCanMsgList.size() > position)) {
            return mCanMsgList.get(position);
        }
        return null;
    }

    /**
     * A null or empty msg hides the button.
     */
    public final void setupMsgButton(View v, final String msg) {
        final TextView tvCannedMsgButton;
        tvCannedMsgButton = v.findViewById(R.id.id_can_msg_button);
        if (msg == null || msg.length() == 0)
            tvCannedMsgButton.setVisibility(View.GONE);
        tvCannedMsgButton.setText(msg);

        tvCannedMsgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                getAdapterPosition();
                // Clicks do nothing unless the holder was built with a ChatActivity.
                if (mActivity instanceof ChatActivity) {
                    ChatActivity chatActivity = (ChatActivity) mActivity;
                    chatActivity.addCanMessage(msg);
                }


            }
        });
    }


}
