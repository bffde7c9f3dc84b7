// Stand-in for the Google Maps v2 view: not the real library; it draws no map and reaches no
// service. It hands out one GoogleMap stand-in.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap();

    public MapView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public void onCreate(Bundle pSavedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle pOutState) {
    }

    public void onLowMemory() {
    }

    /**
     * Never null here; Play services returns null until the map is ready.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
