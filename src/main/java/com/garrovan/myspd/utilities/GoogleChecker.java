/*
 * Decides which Google Maps versions the app can use: forced choices in the settings win,
 * otherwise osmdroid's MapFactory probes the device.
 */
package com.garrovan.myspd.utilities;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.garrovan.myspd.settings.ISettings;

import org.osmdroid.google.wrapper.v2.MapFactory;

@Singleton
public class GoogleChecker implements IGoogleChecker {

    private final Context mContext;
    private ISettings mSettings;

    @Inject
    public GoogleChecker(Context pContext, ISettings pSettings) {
        mContext = pContext;
        mSettings = pSettings;
    }

    @Override
    public boolean isGoogleMapsV1Supported() {
        // A forced V2 wins over a forced V1 here, and V2 checks them in the reverse order, so with
        // both set each method returns false.
        if (mSettings.forceGoogleV2()) return false;
        if (mSettings.forceGoogleV1()) return true;
        // V1 also needs the app's signing fingerprint to be readable through the package manager.
        return MapFactory.isGoogleMapsV1Supported() &&
                MapFactory.canGetMapsFingerprint(
                        mContext.getPackageManager(),
                        mContext.getPackageName());
    }

    @Override
    public boolean isGoogleMapsV2Supported() {
        if (mSettings.forceGoogleV1()) return false;
        if (mSettings.forceGoogleV2()) return true;
        return MapFactory.isGoogleMapsV2Supported(mContext);
    }
}
