/*
 * Address lookup by coordinates or by name, each returning at most pMaxResults matches;
 * DefaultGeocoder backs it with the platform Geocoder.
 */
package com.garrovan.myspd.routing;

import android.location.Address;

import java.io.IOException;
import java.util.List;

public interface IGeocoder {

    List<Address> getFromLocation(double pLatitude, double pLongitude, int pMaxResults) throws IllegalArgumentException, IOException;

    List<Address> getFromLocationName(String pLocationName, int pMaxResults) throws IllegalArgumentException, IOException;
}
