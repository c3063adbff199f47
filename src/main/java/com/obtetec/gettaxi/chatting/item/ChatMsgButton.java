/*
 * Keeps one chat-message button in a shared, lazily created instance. Callers assign a Button to
 * the public field, and the update methods record the latest message and work id and redraw the
 * button. setText either shows a message in focus style with an endless blink or, when there is no
 * message, shows a hint in plain style. setText and the redraw methods skip all work while button
 * is null, so text recorded by updateChatMsgText waits in mText until updateChatMsgBtnText shows
 * it.
 */
package com.obtetec.gettaxi.chatting.item;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.chatting.utils.ChatPreferences;

import java.io.Serializable;

public class ChatMsgButton implements Serializable {
    public static ChatMsgButton sInstance = null;
    public Animation animation = new AlphaAnimation(1, 0);
    public Button button = null;

    /**
     * The first call creates the shared instance, and later calls return that same object.
     */
    public static ChatMsgButton getInstance(){
        if (sInstance == null) {
            sInstance = new ChatMsgButton();
        }
        return sInstance;
    }
    private String mWid = null;
    private String mText;
    public boolean isAgent = false;
    public boolean mIsFocus;
    public ChatMsgButton(){
        mIsFocus = false;
    }

    public void resetAllStatus(){
        ChatPreferences.resetAllStatus();
        mText = "";
    }
    public void setWid(String wid) {
        this.mWid = wid;
    }

    public String getWid() {
        return mWid;
    }

    public void setAgent(boolean isAgent) {
        this.isAgent = isAgent;
    }

    public void setmIsFocus(boolean focus){
        mIsFocus = focus;
    }


    /**
     * Non-empty text wins over the hint. When both are null or empty, the button keeps its state
     * apart from the cleared animation. Without focus, the text is shown but the background and
     * color are left unchanged.
     */
    public void setText(String text, String hint) {
        String textStr = "";
        if (button != null){
            Context context = TaxiApp.getAppContext();
            button.clearAnimation();
            if ((text!= null) && !text.isEmpty()){
                textStr = text;

                button.setSingleLine(true);
                button.setText(textStr);
                mText = text;

                // Focused text blinks continuously
                if (mIsFocus) {
                    // Fades alpha from 1 to 0 over one second and back again, forever, so one full
                    // blink takes two seconds.
                    animation.setDuration(1000);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setRepeatMode(Animation.REVERSE);
                    button.setAnimation(animation);
                    button.setBackground(context.getResources().getDrawable(R.drawable.chat_shape_msg_foc_btn));
                    button.setTextColor(context.getResources().getColor(R.color.white));
                }
            }else if ((hint != null) && !hint.isEmpty()) {
                button.setBackground(context.getResources().getDrawable(R.drawable.chat_shape_msg_btn));
                button.setTextColor(context.getResources().getColor(R.color.dark_gray));
                button.setHint(hint);
                button.setText(null);
            }
        }
    }

    public void clearAnimation(){
        if (animation != null) {
            button.setAnimation(null);
            animation.cancel();
        }
    }

    public void updateChatMsgButton(String msg, String wid){

        if (button != null){
            // Focus is set first so that setText draws this message in the blinking focus style.
            mIsFocus = true;
            setText(msg, "");
            setWid(wid);
            setAgent(isAgent);
            mText = msg;
        }
    }

    /**
     * As updateChatMsgButton(msg, wid), for a chat with the agent (customer service) when isAgent.
     */
    public void updateChatMsgButton(String msg, String wid, boolean isAgent) {
        this.isAgent = isAgent;
        updateChatMsgButton(msg, wid);
    }

    /**
     * Shows the last recorded message (see updateChatMsgText) on the button.
     */
    public void updateChatMsgBtnText() {
        if (button != null) {
            setText(mText, "");
        }
    }

    /**
     * Records the message and work id without touching the button, even when one is attached;
     * updateChatMsgBtnText shows the message later.
     */
    public void updateChatMsgText(String msg, String wid){
        setWid(wid);
        setAgent(isAgent);
        mText = msg;

    }
    public void updateChatMsgBtnHint(String connectStatus){
        if (button != null) {
            // Empty text makes setText take the hint branch, which clears the text and shows the
            // status as hint.
            setText("", connectStatus);
        }

    }
}
