package com.obtetec.util;

import android.os.CountDownTimer;

import androidx.viewpager2.widget.ViewPager2;

import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.adapter.AdViewPagerAdapter;
import com.obtetec.gettaxi.view.MtaxiActivity;

/**
 * Turns an ad ViewPager2 into a carousel: each page stays for its ad's show seconds, then the
 * next page comes, and after the last one the first again. Each page shown is reported as an ad
 * event (ad name, placement such as "Map", event such as "Show") through the hosting
 * MtaxiActivity, as AdViewPagerAdapter reports clicks.
 */
public class OnCircularPageChangeCallback extends ViewPager2.OnPageChangeCallback {
    private final ViewPager2 viewPager2;
    private final AdViewPagerAdapter adapter;
    private final String show;
    private final String event;
    private CountDownTimer countDownTimer;
    private boolean paused = false;

    /**
     * show names the placement and event the event that a page coming into view reports. app is
     * not needed: the adapter carries the ads and their activity.
     */
    public OnCircularPageChangeCallback(TaxiApp app, ViewPager2 viewPager2, AdViewPagerAdapter adapter, String show, String event) {
        this.viewPager2 = viewPager2;
        this.adapter = adapter;
        this.show = show;
        this.event = event;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (position < 0 || position >= adapter.getItemCount()) return;
        if (adapter.activity instanceof MtaxiActivity) {
            ((MtaxiActivity) adapter.activity).sendAdEvent(adapter.getItem(position).getName(), show, event);
        }
        setCountDownTimer(position);
    }

    /**
     * Starts (again) the wait on the given page; a page whose ad has no show seconds stays until
     * the user swipes. After setPause it also resumes the ad videos.
     */
    public void setCountDownTimer(int position) {
        cancelTimer();
        if (paused) {
            paused = false;
            adapter.setVideosStart();
        }
        int count = adapter.getItemCount();
        if (position < 0 || position >= count) return;
        long millis = adapter.getItem(position).getShowSeconds() * 1000L;
        if (millis <= 0) return;
        countDownTimer = new CountDownTimer(millis, millis) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                if (adapter.getItemCount() > 0) {
                    viewPager2.setCurrentItem((position + 1) % adapter.getItemCount());
                }
            }
        }.start();
    }

    /**
     * Stops the carousel and pauses the ad videos until setCountDownTimer is called again.
     */
    public void setPause() {
        cancelTimer();
        paused = true;
        adapter.setVideosPause();
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
