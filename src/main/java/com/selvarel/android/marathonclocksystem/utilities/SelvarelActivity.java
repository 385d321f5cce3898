package com.selvarel.android.marathonclocksystem.utilities;

import android.app.Activity;

/**
 * The app's activities: each one going away starts the application's background timer and each
 * one coming to the front stops it.
 */
public class SelvarelActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).startActivityTransitionTimer();
    }
}
