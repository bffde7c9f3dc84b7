/*
 * Receives the outcome of a name search: an error text, or the matching addresses.
 */
package com.garrovan.myspd.routing;

import android.location.Address;

import java.util.List;

public interface IGeocoderListener {
    public void geocodingError(String pError);

    public void geocodingResult(List<Address> pAddresses);
}
