// Stand-in for the Google Maps v1 controller: not the real library; it only keeps the zoom level.
package com.google.android.maps;

public final class MapController {

    private int mZoomLevel = 1;

    MapController() {
    }

    /**
     * Unclamped; Maps v1 clamps to 1..21.
     */
    public int setZoom(int pZoomLevel) {
        mZoomLevel = pZoomLevel;
        return mZoomLevel;
    }

    int getZoomLevel() {
        return mZoomLevel;
    }
}
