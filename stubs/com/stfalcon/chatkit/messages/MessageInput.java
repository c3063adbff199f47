// Stand-in for the forked ChatKit's MessageInput: a chat input bar with an attachment button, a text field and a send button.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Input bar of a chat. The send button, enabled while there is text, hands the text to the
 * InputListener and clears the field when it was accepted. Typing is reported when text is
 * entered and stops 1.5 s after the last change.
 */
public class MessageInput extends LinearLayout {

    private static final long TYPING_TIMEOUT = 1500;

    protected final ImageButton attachmentButton;
    protected final EditText messageInput;
    protected final ImageButton messageSendButton;

    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private TypingListener typingListener;
    private boolean typing;

    private final Runnable stopTyping = () -> {
        typing = false;
        if (typingListener != null) {
            typingListener.onStopTyping();
        }
    };

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        attachmentButton = new ImageButton(context);
        attachmentButton.setImageResource(android.R.drawable.ic_input_add);
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        });

        messageInput = new EditText(context);
        messageSendButton = new ImageButton(context);
        messageSendButton.setImageResource(android.R.drawable.ic_menu_send);
        messageSendButton.setEnabled(false);
        messageSendButton.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(messageInput.getText().toString())) {
                messageInput.setText("");
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messageSendButton.setEnabled(s.length() > 0);
                if (s.length() > 0) {
                    if (!typing) {
                        typing = true;
                        if (typingListener != null) {
                            typingListener.onStartTyping();
                        }
                    }
                    removeCallbacks(stopTyping);
                    postDelayed(stopTyping, TYPING_TIMEOUT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        addView(attachmentButton);
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(messageSendButton);
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public void setTypingListener(TypingListener typingListener) {
        this.typingListener = typingListener;
    }

    /** The fork's canned-message entry: adds the text at the end of the input. */
    public void appendMessageInput(String text) {
        messageInput.append(text);
        messageInput.setSelection(messageInput.length());
    }

    /** Gets the typed text when the send button is pressed; returns true to clear the input. */
    public interface InputListener {

        boolean onSubmit(CharSequence input);
    }

    /** Told when the attachment button is pressed. */
    public interface AttachmentsListener {

        void onAddAttachments();
    }

    /** Told when the user starts typing and when typing stops. */
    public interface TypingListener {

        void onStartTyping();

        void onStopTyping();
    }
}
