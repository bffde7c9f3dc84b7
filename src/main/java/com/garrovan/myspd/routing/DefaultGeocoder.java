/*
 * Implements IGeocoder with the platform Geocoder, built once from the injected Context; because
 * it is a Guice singleton, every injection point shares one instance. Both lookups pass straight
 * through, so results and exceptions are the platform's.
 */
package com.garrovan.myspd.routing;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.List;

@Singleton
public class DefaultGeocoder implements IGeocoder {

    private final Geocoder mGeocoder;

    @Inject
    public DefaultGeocoder(Context pContext) {
        mGeocoder = new Geocoder(pContext);
    }

    @Override
    public List<Address> getFromLocation(double pLatitude, double pLongitude, int pMaxResults) throws IllegalArgumentException, IOException {
        return mGeocoder.getFromLocation(pLatitude, pLongitude, pMaxResults);
    }

    @Override
    public List<Address> getFromLocationName(String pLocationName, int pMaxResults) throws IllegalArgumentException, IOException {
        return mGeocoder.getFromLocationName(pLocationName, pMaxResults);
    }
}
