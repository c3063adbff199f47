/*
 * A LinearLayout pressable button that works the same way as the ConstraintLayout one. The first
 * styleable attribute turns press dimming on or off, and it is on by default. A press scales the
 * alpha to 30% while the view is clickable and enabled, and lifting or cancelling restores it.
 */
package com.obtetec.gettaxi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.obtetec.gettaxi.R;

public class MtaxiLinearLayoutButton extends LinearLayout {

    private boolean pressAnimation;
    /**
     * Alpha before the current press; it is what up or cancel restores.
     */
    private float   alpha;

    public MtaxiLinearLayoutButton(Context context) {
        this(context, null);
    }

    public MtaxiLinearLayoutButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MtaxiLinearLayoutButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MtaxiLinearLayoutButton, defStyleAttr, 0);
        pressAnimation = typedArray.getBoolean(0, true);
        alpha = getAlpha();
        typedArray.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isClickable() && this.isEnabled() && pressAnimation) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Taken fresh on each press; for example an alpha of 1.0 becomes 0.3 while
                    // held.
                    alpha = getAlpha();
                    setAlpha(alpha * 0.3f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setAlpha(alpha);
                    break;
            }
        }
        // Passes the event to the base class whether or not dimming ran.
        return super.onTouchEvent(event);
    }
}
