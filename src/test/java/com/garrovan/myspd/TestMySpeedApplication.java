/*
 * Wraps MySpeedApplication's start-up for Robolectric: it grants permissions through the
 * application's shadow, clears any Parse state by reflection, and only then hands over to the real
 * onCreate.
 */
package com.garrovan.myspd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.parse.Parse;

import java.lang.reflect.Method;

/**
 * The app as Robolectric runs it: the device grants the manifest's permissions, and the Parse SDK,
 * which a JVM keeps across tests, is reset before the app initialises it again.
 */
public class TestMySpeedApplication extends MySpeedApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            // Both methods are looked up by name and opened with setAccessible, so a Parse SDK
            // without them stops every test here with an IllegalStateException.
            Method isInitialized = Parse.class.getDeclaredMethod("isInitialized");
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            isInitialized.setAccessible(true);
            destroy.setAccessible(true);
            // Both methods are static, hence the null receiver; destroy runs only when
            // isInitialized returns true.
            if ((Boolean) isInitialized.invoke(null)) {
                destroy.invoke(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
