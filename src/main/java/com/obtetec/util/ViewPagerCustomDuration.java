package com.obtetec.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager whose page-change animation can be slowed down: setScrollDurationFactor(10) makes a
 * smooth scroll take ten times as long, 1 restores the normal speed. ViewPager has no public way
 * to set this, so its private scroller is replaced with one that scales the duration.
 */
public class ViewPagerCustomDuration extends ViewPager {
    private ScrollerCustomDuration scroller;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            scroller = new ScrollerCustomDuration(context, (Interpolator) interpolatorField.get(null));
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            // Without the replacement the pager keeps its normal speed.
            scroller = null;
            CrashUtil.logException(e);
        }
    }

    public void setScrollDurationFactor(int factor) {
        if (scroller != null) {
            scroller.factor = factor;
        }
    }

    private static class ScrollerCustomDuration extends Scroller {
        private int factor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, duration * factor);
        }
    }
}
