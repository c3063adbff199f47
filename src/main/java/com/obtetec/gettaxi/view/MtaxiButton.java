/*
 * Button that, while pressed, dims to 30% of the alpha it had at touch down when the
 * pressAnimation attribute (default true) is set. That alpha is saved on down and restored on up
 * or cancel, so an alpha set in the layout comes back after the press. Disabled or non-clickable
 * buttons skip the effect.
 */
package com.obtetec.gettaxi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.obtetec.gettaxi.R;

/**
 * 點擊效果
 */

public class MtaxiButton extends Button {
    private boolean pressAnimation;
    private float alpha;

    public MtaxiButton(Context context) {
        this(context, null);
    }

    public MtaxiButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public MtaxiButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    protected void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MtaxiButton, defStyleAttr, 0);
        // Index 0 is the first attribute of the MtaxiButton styleable; a missing attribute turns
        // the effect on.
        pressAnimation = ta.getBoolean(0, true);
        alpha = getAlpha();
        ta.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isClickable() && this.isEnabled()) {
            if (pressAnimation) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Re-read on each press so a changed alpha is the one restored, e.g. 0.8
                        // dims to 0.24 and returns to 0.8.
                        alpha = getAlpha();
                        setAlpha(alpha * 0.3f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        setAlpha(alpha);
                        break;
                }
            }
        }
        // The event still goes to Button so clicks fire as usual.
        return super.onTouchEvent(event);
    }
}
