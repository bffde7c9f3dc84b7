// Stand-in for the Google Maps v1 view: not the real library; it draws no map and reaches no
// service. Its zoom level is the one its controller keeps.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final MapController mController = new MapController();

    public MapView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public void setSatellite(boolean pSatellite) {
    }

    public void setTraffic(boolean pTraffic) {
    }

    public MapController getController() {
        return mController;
    }

    public int getZoomLevel() {
        return mController.getZoomLevel();
    }
}
