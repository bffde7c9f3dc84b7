// Stand-in for the Google Maps v2 UI settings: not the real library; there is no map UI to set.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean pEnabled) {
    }

    public void setScrollGesturesEnabled(boolean pEnabled) {
    }

    public void setCompassEnabled(boolean pEnabled) {
    }

    public void setMyLocationButtonEnabled(boolean pEnabled) {
    }

    public void setZoomControlsEnabled(boolean pEnabled) {
    }
}
