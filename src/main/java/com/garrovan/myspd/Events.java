/*
 * Event objects for cameras in range, route changes and location updates. Each instance takes the
 * next id from one static counter shared by all three kinds, so ids count up in creation order
 * across kinds. For example, a route event created after location event 5 gets id 6.
 */
package com.garrovan.myspd;

import android.location.Location;
import android.location.LocationManager;

public class Events {
    public static class CamerasInRangeEvent {
        public final int id = ++Events.mId;
        public final int count;

        public CamerasInRangeEvent(int pCount) {
            count = pCount;
        }
    }

    public static class RouteChangedEvent {
        public final int id = ++Events.mId;
    }

    public static class LocationChangedEvent {
        public final int id = ++Events.mId;
        public final Location location;
        public final boolean isGps;
        public final boolean isAccurate;
        public MySpeedConstants.Speed speed;
        public boolean isDubiousSpeed;
        public boolean shouldIgnore;
        public boolean ignoreNonTest;

        /**
         * isGps must be assigned before isAccurate, which reads it. A location counts as accurate
         * only when it comes from GPS and reports an accuracy under 100 meters.
         */
        public LocationChangedEvent(Location pLocation) {
            location = pLocation;
            isGps = isGps();
            isAccurate = isAccurate();
        }

        private boolean isGps() {
            final String provider = location.getProvider();
            return LocationManager.GPS_PROVIDER.equals(provider);
        }

        private boolean isAccurate() {
            return isGps
                    && location != null
                    && location.hasAccuracy()
                    && location.getAccuracy() < 100;
        }
    }

    private static int mId = 0;
}
