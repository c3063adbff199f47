/*
 * Same clear-icon behaviour as the autocomplete variant, registered under its own styleable. Its
 * default clear action is a plain setText(""). It also overrides setText so that programmatic text
 * always leaves the cursor at the end. init and onTextChanged toggle the icon from the text
 * length, and a touch ending over the icon calls the current clear listener.
 */
package com.obtetec.gettaxi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import com.obtetec.gettaxi.R;

public class ClearableEditText extends AppCompatAutoCompleteTextView {
    private final static int DEFAULT_CLEAR_BUTTON_IMG = R.drawable.ic_close_circle_dark_gray;

    /**
     * Uses the one-argument setText, which goes through the two-argument override below. Unlike
     * the autocomplete variant, it does not turn filtering off.
     */
    private OnClearListener defaultClearListener  = new OnClearListener() {
        @Override
        public void onClear() {
            //自定義行為可在這裡撰寫
            setText("");
        }
    };
    private OnClearListener onClearListener = defaultClearListener;

    private Drawable imgClearButton;

    public ClearableEditText(final Context context) {
        this(context, null);
    }

    public ClearableEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public ClearableEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        // Reads index 0 of the ClearableEditText styleable and falls back to the bundled icon.
        // Recycling must follow the read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditText, defStyle, 0);
        if (a.hasValue(0)) {
            imgClearButton = a.getDrawable(0);
        } else {
            imgClearButton = ContextCompat.getDrawable(context, DEFAULT_CLEAR_BUTTON_IMG);
        }
        a.recycle();

        final Drawable[] drawables = getCompoundDrawables();
        // Keeps the left, top and bottom drawables and sets the right slot from whether any text
        // is present.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], 0 < getText().length() ? imgClearButton : null, drawables[3]);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text,type);
        //text不是null、指標位置不是text長度，就將指標位置移到最後
        if (text != null && getSelectionEnd() != getText().length()) {
            setSelection(getText().length());
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final Drawable x = getCompoundDrawables()[2];
        if (x == null) {
            return super.onTouchEvent(event);
        }
        // Touches to the right of width minus right padding minus icon width hit the icon. The
        // clear runs only on ACTION_UP, and super still receives every event.
        if ((event.getX() > (getWidth() - getPaddingRight() - imgClearButton.getIntrinsicWidth()))) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onClearListener.onClear();
            }
        }

        return super.onTouchEvent(event);
    }
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        final Drawable[] drawables = getCompoundDrawables();
        // Runs after super so getText already holds the new content. An empty result removes the
        // icon, and any text brings it back.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], 0 < getText().length() ? imgClearButton : null, drawables[3]);
    }

    /**
     * Takes effect at the next text change or showClearButton call, not immediately.
     */
    public void setClearButtonImg(Drawable clearButtonImg) {
        this.imgClearButton = clearButtonImg;
    }
    public void setOnClearListener(OnClearListener onClearListener) {
        this.onClearListener = onClearListener;
    }

    /**
     * Overridden again by onTextChanged as soon as the text changes.
     */
    public void hideClearButton() {
        final Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
    }
    public void showClearButton() {
        final Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], imgClearButton, drawables[3]);
    }
    public interface OnClearListener {
        void onClear();
    }
}
