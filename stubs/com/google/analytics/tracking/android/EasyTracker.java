// Stand-in for Google Analytics v2 EasyTracker: not the real library; nothing is sent anywhere.
// It only lets the app's calls run.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();
    private static final Tracker sTracker = new Tracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    public void activityStart(Activity pActivity) {
        // no analytics here
    }

    public void activityStop(Activity pActivity) {
        // no analytics here
    }
}
