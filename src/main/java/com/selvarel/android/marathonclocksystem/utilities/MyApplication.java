package com.selvarel.android.marathonclocksystem.utilities;

import android.app.Application;
import android.os.Handler;

/**
 * Tells whether the app went to the background: when an activity goes away and none of the app's
 * activities comes to the front within MAX_ACTIVITY_TRANSITION_TIME_MS, wasInBackground is set.
 */
public class MyApplication extends Application {

    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    public boolean wasInBackground;

    private final Handler mHandler = new Handler();
    private final Runnable mActivityTransitionTimeout = new Runnable() {
        @Override
        public void run() {
            wasInBackground = true;
        }
    };

    public void startActivityTransitionTimer() {
        mHandler.postDelayed(mActivityTransitionTimeout, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        mHandler.removeCallbacks(mActivityTransitionTimeout);
        wasInBackground = false;
    }
}
