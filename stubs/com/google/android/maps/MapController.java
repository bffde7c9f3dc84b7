// Stand-in for the Google Maps v1 controller: not the real library; there is no map to zoom.
package com.google.android.maps;

public final class MapController {

    MapController() {
    }

    public int setZoom(int pZoomLevel) {
        return pZoomLevel;
    }
}
