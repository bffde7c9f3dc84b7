/*
 * Forwards analytics events and activity lifecycle calls to EasyTracker. Each call catches any
 * exception, logs it and reports it to Crashlytics instead of rethrowing, so tracking failures
 * never reach the caller.
 */
package com.garrovan.myspd.utilities;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Singleton;

import roboguice.util.Ln;

@Singleton
public class EventTracker implements IEventTracker {

    @Override
    public void trackEvent(String pCategory, String pAction, Object pLabel, long pValue) {
        try {
            // The label is turned into a String here. A null label throws inside the try and is
            // logged and reported like any other failure.
            EasyTracker.getTracker().sendEvent(pCategory, pAction, pLabel.toString(), pValue);
        }
        catch (Exception e) {
            Ln.e(e, "Error tracking event");
            Crashlytics.logException(e);
        }
    }

    @Override
    public void activityStart(Activity pActivity) {
        try {
            // Must be paired with activityStop for the same activity so the tracker sees a
            // complete session.
            EasyTracker.getInstance().activityStart(pActivity);
        }
        catch (Exception e) {
            Ln.e(e, "Error starting tracker");
            Crashlytics.logException(e);
        }
    }

    @Override
    public void activityStop(Activity pActivity) {
        try {
            EasyTracker.getInstance().activityStop(pActivity);
        }
        catch (Exception e) {
            Ln.e(e, "Error stopping tracker");
            Crashlytics.logException(e);
        }
    }

}
