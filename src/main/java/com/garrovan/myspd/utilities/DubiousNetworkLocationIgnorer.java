/*
 * Keeps the last two accepted locations so callers can flag an implausible speed and classify
 * movement as fast or slow; only locations that pass the inherited provider-and-time check enter
 * this history.
 */
package com.garrovan.myspd.utilities;

import android.location.Location;

import com.garrovan.myspd.MySpeedConstants;

import org.osmdroid.util.NetworkLocationIgnorer;

public class DubiousNetworkLocationIgnorer extends NetworkLocationIgnorer implements MySpeedConstants {

    private Location mCurrentLocation;
    private Location mPreviousLocation;

    /**
     * Shifts the history only when the inherited check accepts the location, so rejected fixes
     * never affect dubiousSpeed or getSpeed.
     */
    public boolean shouldIgnore(Location pLocation, long pTime) {
        boolean ignore = shouldIgnore(pLocation.getProvider(), pTime);
        if (!ignore) {
            mPreviousLocation = mCurrentLocation;
            mCurrentLocation = pLocation;
        }
        return ignore;
    }

    /**
     * True only when the latest accepted location reports a speed above 125 (metres per second, as
     * Location.getSpeed gives).
     */
    public boolean dubiousSpeed(){
        return mCurrentLocation != null &&
                mCurrentLocation.hasSpeed() &&
                mCurrentLocation.getSpeed() > 125.0F;
    }

    /**
     * Needs both locations to agree: for example, speeds of 30 and 25 give FAST, 10 and 20 give
     * SLOW, and 30 and 20 give UNKNOWN.
     */
    public Speed getSpeed(){
        if (mCurrentLocation == null ||
                !mCurrentLocation.hasSpeed() ||
                mPreviousLocation == null ||
                !mPreviousLocation.hasSpeed()) {
            return Speed.UNKNOWN;
        }
        if ( mCurrentLocation.getSpeed() > 22.222223F &&
                mPreviousLocation.getSpeed() > 22.222223F){
            return Speed.FAST;
        }
        if ( mCurrentLocation.getSpeed() <= 22.222223F &&
                mPreviousLocation.getSpeed() <= 22.222223F){
            return Speed.SLOW;
        }
        return Speed.UNKNOWN;
    }

}
