/*
 * Contract for checking whether a geocoder is available.
 */
package com.garrovan.myspd.utilities;

public interface IGeocoderChecker {

    boolean isPresent();
}
