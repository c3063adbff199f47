/*
 * Autocomplete text field that shows a clear icon in its right compound-drawable slot only while
 * it holds text. When a touch ends over that icon, it runs a replaceable clear action. The icon
 * comes from the first styleable attribute or a default drawable. init and onTextChanged keep the
 * icon in step with the text, while hideClearButton and showClearButton set it directly until the
 * next text change.
 */
package com.obtetec.gettaxi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import com.obtetec.gettaxi.R;

public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private final static int DEFAULT_CLEAR_BUTTON_IMG = R.drawable.ic_close_circle_dark_gray;

    /**
     * On API 17 and above, setText with filter false empties the field without starting an
     * autocomplete filter pass, so no suggestion popup opens on clear.
     */
    private OnClearListener defaultClearListener  = new OnClearListener() {
        @Override
        public void onClear() {
            if (Build.VERSION.SDK_INT >= 17) {
                setText("", false);
            } else {
                setText("");
            }
        }
    };
    private OnClearListener onClearListener = defaultClearListener;

    private Drawable imgClearButton;

    public ClearableAutoCompleteTextView(final Context context) {
        this(context, null);
    }

    public ClearableAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        // Passing the platform autocomplete style as the default keeps theme styling for
        // autocomplete fields in effect.
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public ClearableAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        // Index 0 is the first attribute of this view's styleable. When it is absent, the bundled
        // icon is used. The array is recycled only after the read.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearableAutoCompleteTextView, defStyle, 0);

        if (a.hasValue(0)) {
            imgClearButton = a.getDrawable(0);
        } else {
            imgClearButton = ContextCompat.getDrawable(context, DEFAULT_CLEAR_BUTTON_IMG);
        }

        a.recycle();

        final Drawable[] drawables = getCompoundDrawables();
        // Only the right slot (index 2) is replaced, so left, top and bottom drawables set in XML
        // survive.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], 0 < getText().length() ? imgClearButton : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A missing right drawable means the icon is hidden, so the touch is handled as plain text
        // input.
        final Drawable x = getCompoundDrawables()[2];
        if (x == null) {
            return super.onTouchEvent(event);
        }
        // The hit area runs from the icon's left edge to the right border. For example, width 400,
        // right padding 16 and icon width 48 make any x above 336 count. Only ACTION_UP clears,
        // and the event still reaches super afterwards.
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
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], 0 < getText().length() ? imgClearButton : null, drawables[3]);
    }

    /**
     * Only stores the drawable; the visible icon changes at the next text change or at
     * showClearButton.
     */
    public void setClearButtonImg(Drawable clearButtonImg) {
        this.imgClearButton = clearButtonImg;
    }
    public void setOnClearListener(OnClearListener onClearListener) {
        this.onClearListener = onClearListener;
    }

    /**
     * Lasts only until the next text change, when onTextChanged puts the icon back if text
     * remains.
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
