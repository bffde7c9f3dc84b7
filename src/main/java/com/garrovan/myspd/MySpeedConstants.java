/*
 * Classes implementing this interface use Speed without qualifying it.
 */
package com.garrovan.myspd;

/**
 * Constants shared by the app's classes.
 */
public interface MySpeedConstants {
    /**
     * Speed class of the last two fixes: SLOW up to 80 km/h, FAST above it.
     */
    enum Speed {
        UNKNOWN, SLOW, FAST
    }
}
