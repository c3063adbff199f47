/*
 * The context's hook sees each event first, then the normal FrameLayout dispatch runs, so child
 * views still receive it.
 */
package com.obtetec.gettaxi;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Forwards touch events to the hosting context when it implements KsDispatchTouch.
 */

public class KsTouchWrapper extends FrameLayout {
    private final Context mCtx;
    public KsTouchWrapper(Context context) {
        super(context);
        mCtx = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try{
            ((KsDispatchTouch)mCtx).onKsDispatchTouch(ev);
        }catch (Exception e){
            // A context that is not a KsDispatchTouch makes the cast fail and that exception is
            // swallowed; exceptions thrown by a real implementation are rethrown.
            if (mCtx instanceof KsDispatchTouch) throw e;
            e.fillInStackTrace();
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface KsDispatchTouch{
        void onKsDispatchTouch(MotionEvent ev);
    }
}
