/*
 * A ConstraintLayout that behaves as a pressable button. When it is clickable and enabled, and
 * press animation is on, touching it dims it to 30% of its current alpha. Lifting the finger or a
 * cancelled gesture restores the saved alpha. Every event is then passed on to the base class.
 */
package com.obtetec.gettaxi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtetec.gettaxi.R;

public class MtaxiConstraintLayoutButton extends ConstraintLayout {

    private boolean pressAnimation;
    /**
     * Alpha saved at the last press, written back on up or cancel.
     */
    private float   alpha;

    public MtaxiConstraintLayoutButton(Context context) {
        this(context, null);
    }

    public MtaxiConstraintLayoutButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MtaxiConstraintLayoutButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MtaxiConstraintLayoutButton, defStyleAttr, 0);
        // Reads the first attribute of the styleable; press animation stays on unless the layout
        // sets it to false.
        pressAnimation = typedArray.getBoolean(0, true);
        alpha = getAlpha();
        typedArray.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isClickable() && this.isEnabled() && pressAnimation) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Alpha is read again on each press, so a value set between presses is kept;
                    // for example 0.8 dims to 0.24 and comes back to 0.8.
                    alpha = getAlpha();
                    setAlpha(alpha * 0.3f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setAlpha(alpha);
                    break;
            }
        }
        // Runs even when the animation is skipped, so the base click handling still gets each
        // event.
        return super.onTouchEvent(event);
    }
}
