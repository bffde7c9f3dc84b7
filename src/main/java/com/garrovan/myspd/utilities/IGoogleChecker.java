/*
 * Contract for checking Google Maps V1 and V2 support.
 */
package com.garrovan.myspd.utilities;

public interface IGoogleChecker {

    boolean isGoogleMapsV1Supported();

    boolean isGoogleMapsV2Supported();
}
