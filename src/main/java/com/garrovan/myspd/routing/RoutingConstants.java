package com.garrovan.myspd.routing;

/**
 * Shared by the routing and geocoding threads. MAX_RETRIES of 2 means at most 3 attempts.
 */
public interface RoutingConstants {
    //Number of results to get from the geocoding service
    public static final int MAX_GEOCODER_RESULTS = 20;

    //Number of retries after an I/O error
    public static final int MAX_RETRIES = 2;

    //How long to wait (in ms) before the next retry
    public static final int RETRY_INTERVAL = 5000;
}
