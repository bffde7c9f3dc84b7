/*
 * Contract for sending analytics events and marking activity start and stop.
 */
package com.garrovan.myspd.utilities;

import android.app.Activity;

public interface IEventTracker {

    void trackEvent(String pCategory, String pAction, Object pLabel, long pValue);

    void activityStart(Activity pActivity);

    void activityStop(Activity pActivity);

}
