// Stand-in for Crashlytics: not the real library; no crash reporting service is reached.
// It only lets the app's calls run and drops what it is given.
package com.crashlytics.android;

public class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable pThrowable) {
        // no crash reporting here
    }
}
