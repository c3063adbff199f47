package com.obtetec.gettaxi.chatting.view;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.chatting.item.ChatRoomInfoItem;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;

import java.util.ArrayList;

/**
 * Shared holder for the multi-user chat button. The update methods only take effect after
 * mMultiUserBtn has been assigned.
 */
public class MultiUserMgr {
    public static MultiUserMgr sInstance;
    public ImageButton mMultiUserBtn;

    public static MultiUserMgr getInstance() {
        if (sInstance == null) {
            sInstance = new MultiUserMgr();
        }
        return sInstance;
    }

    public final void setMultiBtnVisible(boolean isVisible) {
        if (mMultiUserBtn == null) {
            return;
        }
        if (isVisible) {
            mMultiUserBtn.setVisibility(View.VISIBLE);
        } else {
            // Stops any running blink before hiding, so the animation does not keep acting on the
            // hidden button.
            mMultiUserBtn.clearAnimation();
            mMultiUserBtn.setVisibility(View.GONE);
        }
    }
    public final void updateMultiBtnImage(boolean isAlert) {
        if (mMultiUserBtn == null) {
            return;
        }

        int imageResourceId;
        if (isAlert) {
            imageResourceId = R.drawable.ic_chatting;
        } else {
            imageResourceId = R.drawable.ic_chatting;
        }
        mMultiUserBtn.setImageResource(imageResourceId);
    }
    public void updateMultiButton() {
        int userStatus = getMultiUserStatus();
        // 0 hides the button. 1 shows it in the normal state, and 2 shows it in the alert state.
        if (userStatus == 0) {
            setMultiBtnVisible(false);
        } else {
            setMultiBtnVisible(true);
            if (userStatus == 1) {
                updateMultiBtnImage(false);
            } else {
                updateMultiBtnImage(true);
            }
        }
    }

    /**
     * 多人搭車按鈕閃爍提醒
     */
    public void blinkMultiButton(){
        setMultiBtnVisible(true);
        updateMultiBtnImage(true);
        // Fades alpha from 0 to 1 over 600 ms after a 20 ms offset. REVERSE with 3 repeats gives
        // four passes (in, out, in, out), about 2.4 s in total.
        Animation mAnimation = new AlphaAnimation(0, 1);
        mAnimation.setDuration(600);
        mAnimation.setStartOffset(20);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setRepeatCount(3);
        mMultiUserBtn.startAnimation(mAnimation);
    }

    /**
     * 取得目前多人搭車狀態
     * @return int 0 無其他使用者 / 1 已讀所有其他使用者訊息 / 2 有其他使用者訊息未讀
     */
    public final int getMultiUserStatus() {
        int status = 0;

        ArrayList<ChatRoomInfoItem> lists = ChatPreferences.getHistoryList();
        // A single history entry counts as no other users. For example, one room gives 0, and
        // three rooms that are all read give 1.
        if (lists != null && lists.size() > 1) {
            for (ChatRoomInfoItem item:lists) {
                if (item != null) {
                    // The first unread room decides the result. Null entries are skipped.
                    if (!item.get_read()) {
                        return 2;
                    }
                }
            }
            status = 1;
        }

        return status;
    }
}
