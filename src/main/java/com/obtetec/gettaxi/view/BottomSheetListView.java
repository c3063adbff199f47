/*
 * Makes a list keep vertical drags for itself while it sits inside a scrolling parent. It claims
 * every touch stream before its rows can. While it is scrolled away from its top, each touch event
 * asks the parent not to intercept.
 */
package com.obtetec.gettaxi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 移动的view可滚动，防止scroll事件上溯
        if (canScrollVertically(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Returns true when the list has rows and is not resting at its very top. For example, first
     * visible position 3 gives true, while position 0 with the first row's top at 0 gives false.
     * The bottom flag can only be true when the top flag already is.
     */
    public boolean canScrollVertically(AbsListView view) {
        if (view != null && view.getChildCount() > 0) {
            boolean isListViewReachTopEdge = (view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0) ? false : true;
            boolean isListViewReachBottomEdge = (isListViewReachTopEdge && (view.getLastVisiblePosition() == view.getChildCount())) ? true : false;
            if (isListViewReachTopEdge || isListViewReachBottomEdge) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
