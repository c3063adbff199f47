/*
 * Application-wide activity lifecycle and memory callbacks. It records each newly created activity
 * in a static field for code that has no activity reference, locks every created activity to
 * portrait, and drops the record when that activity is destroyed. The remaining lifecycle,
 * trim-memory, configuration and low-memory hooks have no observable effect.
 */
package com.obtetec.gettaxi;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

public class BkgndFrgndHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    public final String TAG = getClass().getSimpleName();

    /**
     * Static, so it is shared by every instance and readable through the class. As a strong
     * reference, it keeps the activity reachable until onActivityDestroyed clears it.
     */
    public static Activity mActivity;

    public BkgndFrgndDelegate mDelegate;


    public BkgndFrgndHandler(BkgndFrgndDelegate callback) {
        this.mDelegate = callback;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceStat) {
        new StringBuilder().append("##### onActivityCreated ##### ").append(activity.getClass().getSimpleName());
        // The static field holds the most recently created activity. It is set only here and is
        // cleared when that activity is destroyed.
        mActivity = activity;

        // Applied at creation, so every activity created in the app is held to portrait, whatever
        // its own declared orientation.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        new StringBuilder().append("##### onActivityStarted ##### ").append(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        new StringBuilder().append("##### onActivityResumed ##### ").append(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        new StringBuilder().append("##### onActivityPaused ##### ").append(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        new StringBuilder().append("##### onActivityStopped ##### ").append(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        new StringBuilder().append("##### onActivitySaveInstanceState ##### ").append(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        new StringBuilder().append("##### onActivityDestroyed ##### ").append(activity.getClass().getSimpleName());
        // Identity check. If A is created and then B, the field holds B; destroying A leaves B in
        // place, and only destroying B clears it.
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
    }
}
