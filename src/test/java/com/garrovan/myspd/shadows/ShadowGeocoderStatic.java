/*
 * Geocoder shadow that answers every instance from shared static state and records each
 * synchronous lookup. Tests fill results and set present or error beforehand, then read queries to
 * check which lookups ran and in what order. The @Resetter puts back the defaults between tests.
 */
package com.garrovan.myspd.shadows;

import android.location.Address;
import android.location.Geocoder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Replaces Robolectric's ShadowGeocoder (final, per-instance results, and on SDK 33+ the synchronous
 * getFromLocationName(String,int) is not shadowed and times out). Results are static, so a Geocoder
 * created inside app code sees them.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderStatic {
    public static final List<Address> results = new ArrayList<>();
    public static boolean present = true;
    public static String error; // non-null: sync calls throw IOException(error)
    /**
     * Lookups in call order, as "loc:lat,lon,max" or "name:text,max"; for example,
     * getFromLocation(1.5, 2.0, 3) logs "loc:1.5,2.0,3".
     */
    public static final List<String> queries = new ArrayList<>();

    @Implementation protected static boolean isPresent() { return present; }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int maxResults) throws IOException {
        // Logged before the error check, so a call that throws still appears in queries.
        queries.add("loc:" + lat + "," + lon + "," + maxResults);
        if (error != null) throw new IOException(error);
        // A new list of the leading maxResults entries: with 3 stored and maxResults 1 it holds
        // one, and maxResults 0 gives an empty list.
        return new ArrayList<>(results.subList(0, Math.min(maxResults, results.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        if (name == null) throw new IllegalArgumentException("locationName == null");
        queries.add("name:" + name + "," + maxResults);
        if (error != null) throw new IOException(error);
        return new ArrayList<>(results.subList(0, Math.min(maxResults, results.size())));
    }

    @Resetter public static void reset() { results.clear(); present = true; error = null; queries.clear(); }
}
