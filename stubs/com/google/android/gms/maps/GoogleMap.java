// Stand-in for the Google Maps v2 map: not the real library; it renders nothing.
package com.google.android.gms.maps;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final UiSettings mUiSettings = new UiSettings();

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Ignored; the real map switches its displayed tiles.
     */
    public void setMapType(int pMapType) {
    }

    public void setTrafficEnabled(boolean pEnabled) {
    }
}
