/*
 * Reports whether a geocoder backend exists. It calls Geocoder.isPresent through reflection, and
 * on any failure it falls back to asking the Google checker whether either Maps version is
 * supported.
 */
package com.garrovan.myspd.utilities;

import android.location.Geocoder;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Method;

@Singleton
public class GeocoderChecker implements IGeocoderChecker {

    @Inject private IGoogleChecker mGoogleChecker;

    @Override
    public boolean isPresent() {
        // Built-in check, falling back to Google Maps support
        try {
            // Looking the method up at runtime means a platform without it throws here and takes
            // the fallback path.
            Method isPresentMethod = Geocoder.class.getMethod("isPresent");
            Object result = isPresentMethod.invoke(null);
            // Any non-Boolean or null result counts as absent.
            return Boolean.TRUE.equals(result);
        }
        catch (Exception e) {
            return mGoogleChecker.isGoogleMapsV1Supported() ||
                  mGoogleChecker.isGoogleMapsV2Supported();
        }
    }

}
