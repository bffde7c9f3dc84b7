/*
 * Sets out what the map controller needs from its host activity: UI-thread posting, a context, the
 * compass and zoom views, the map, redrawing and geocoding. runOnUiThread matches Activity's own
 * method, so activities need no code for it.
 */
package com.garrovan.myspd;

import android.content.Context;
import android.view.View;

import com.garrovan.myspd.views.IRotatingView;

import org.osmdroid.api.IMap;

public interface IMapActivity {

	// activity methods
	void runOnUiThread(Runnable action);
	
	Context getContext();

	boolean isLauncher();

	boolean isMyView(String tileSourceName);

	// map methods
	IMap getMap();
	
	IRotatingView getCompassView();

	View getZoomInView();

	View getZoomOutView();

	void setZoom(int zoomLevel);

	void forceDraw();

	// geocoding methods
	void getLocationFromName(String locationName);

	void showGeocodingResultsDialog();

}
