/*
 * Suppresses real location fixes for a short window after a test location arrives, so test
 * positions are not overwritten at once by real ones.
 */
package com.garrovan.myspd.utilities;

import android.location.Location;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import roboguice.util.Ln;

public class TestLocationIgnorer {

    private static final long DELAY = TimeUnit.SECONDS.toMillis(10);
    private long mIgnoreUntil = 0;

    public boolean ignoreNonTestLocation(Location pLocation) {
        boolean isTestLocation = isTestLocation(pLocation);
        if (isTestLocation) {
            // Each test location restarts the ten-second window.
            mIgnoreUntil = System.currentTimeMillis() + DELAY;
            Ln.d("Test location - ignore non-test locations until %d", mIgnoreUntil);
            return false;
        }
        else {
            long now = System.currentTimeMillis();
            // Strict comparison: after a test location at time 0, a real fix at 5000 ms is ignored
            // and one at 10000 ms is accepted.
            if (now < mIgnoreUntil) {
                Ln.d("Ignore non-test location after test location");
                return true;
            }
        }
        return false;
    }

    private boolean isTestLocation(Location pLocation) {
        Bundle extras = pLocation.getExtras();
        // A location counts as a test only when its extras carry a true "test" flag.
        return extras != null && extras.getBoolean("test");
    }
}
