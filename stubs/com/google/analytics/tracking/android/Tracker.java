// Stand-in for the Google Analytics v2 tracker: not the real library; events are dropped.
package com.google.analytics.tracking.android;

public class Tracker {

    Tracker() {
    }

    public void sendEvent(String pCategory, String pAction, String pLabel, Long pValue) {
        // no analytics here
    }
}
