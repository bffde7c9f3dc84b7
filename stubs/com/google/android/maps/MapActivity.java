// Stand-in for the Google Maps v1 activity: not the real library; a plain Activity that asks its
// subclasses the one question the real one does (isRouteDisplayed) and reaches no map service.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
