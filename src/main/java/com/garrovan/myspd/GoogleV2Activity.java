/*
 * Shows a map view from the Google Maps library and wraps it as an IMap through MapFactory, using
 * the do-nothing NullMap when MapFactory returns null. The activity then hands itself to the
 * injected MapActivityController, which does the menus, zooming and geocoding through the
 * IMapActivity methods. Lifecycle callbacks are passed on to the map view. Each resume either
 * finishes the activity, when the controller rejects the launching intent, or applies the saved
 * settings for gestures, map type, traffic and keeping the screen on, and then lets the controller
 * resume.
 */
package com.garrovan.myspd;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.inject.Inject;
import com.garrovan.myspd.controllers.MapActivityController;
import com.garrovan.myspd.views.GoogleV2MapView;
import com.garrovan.myspd.views.IRotatingView;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMap;
import org.osmdroid.api.IPosition;
import org.osmdroid.api.IProjection;
import org.osmdroid.api.Marker;
import org.osmdroid.api.OnCameraChangeListener;
import org.osmdroid.api.Polyline;
import org.osmdroid.google.wrapper.v2.MapFactory;

public class GoogleV2Activity extends BaseActivity implements IMapActivity {
	
	@Inject private MapActivityController mController;
	private GoogleV2MapView mMapView;
	/**
	 * After onCreate this field is never null, so getMap and setZoom need no null checks.
	 */
	private IMap mMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_v2);
		initializeAdView();
		mMapView = (GoogleV2MapView) findViewById(R.id.map_view);
		// The map view gets the saved state here and each later lifecycle call from this activity.
		mMapView.onCreate(savedInstanceState);
		mMap = MapFactory.getMap(mMapView);
		// The NullMap stands in when MapFactory returns null, and onStart reports which case
		// happened.
		if (mMap == null) {
			// avoid getting null exceptions
			mMap = new NullMap();
		}
		// The controller is registered only after mMap is set, so getMap already returns a map.
		mController.setMapActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This is true only when the NullMap fallback is in use.
		boolean mapIsNull = mMap instanceof NullMap;
		mEventTracker.trackEvent("google", "map is null", mapIsNull, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		// The controller decides from the launching intent; when it refuses, none of the map
		// settings below are applied.
		if (!mController.shouldResume(getIntent())) {
			finish();
		} else {
			// The raw GoogleMap is fetched apart from mMap and may be null on its own, so each use
			// of it is guarded.
			GoogleMap googleMap = mMapView.getMap();
			if (googleMap != null) {
				UiSettings settings = googleMap.getUiSettings();
				// Every gesture is turned off and then only scrolling is turned back on; swapping
				// these two calls would leave scrolling disabled.
				settings.setAllGesturesEnabled(false);
				settings.setScrollGesturesEnabled(true);
				settings.setCompassEnabled(false);
				settings.setMyLocationButtonEnabled(false);
				settings.setZoomControlsEnabled(false);
			}
			boolean satViewIsChecked = mSettings.getShowSatellite();
			if (googleMap != null) {
				googleMap.setMapType(
						satViewIsChecked ? GoogleMap.MAP_TYPE_SATELLITE
								: GoogleMap.MAP_TYPE_NORMAL);
			}
			boolean showTrafficIsChecked = mSettings.getShowTrafficLayer();
			if (googleMap != null) {
				googleMap.setTrafficEnabled(showTrafficIsChecked);
			}
			mMapView.postInvalidate(); // redraw
			boolean keepScreenOn = mSettings.getKeepScreenOn();
			mMapView.setKeepScreenOn(keepScreenOn);
			// always do this last
			mController.onResume(getIntent().getType());		
		}
	}

	@Override
	protected void onPause() {
		// The map view is paused before the controller and before the superclass.
		mMapView.onPause();
		mController.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before the superclass tears down the activity.
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// We need to dynamically create a menu depending on the type of the
		// activity, so pass this activity's menu inflater to the controller.
		return mController.onCreateOptionsMenu(getMenuInflater(), menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The controller adjusts the items, and the superclass result decides whether the menu is
		// shown.
		mController.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mController.onOptionsItemSelected(item);
	}
	
	/**
	 * This is static so it can be checked before an instance exists; it matches only the google
	 * tile source key, and a null name throws.
	 */
	static public boolean IsMyView(Context context, String tileSourceName) {
		return tileSourceName.equals(context.getString(R.string.google_tile_source_key));
	}
	
	@Override
	public boolean isMyView(String tileSourceName) {
		return IsMyView(this, tileSourceName);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public boolean isLauncher() {
		return false;
	}
	
	/* Google map */
	
	@Override
	public IMap getMap() {
		return mMap;
	}
	
	@Override
	public IRotatingView getCompassView() {
		// The layout's compass view must implement IRotatingView, or this cast fails.
		return (IRotatingView) findViewById(R.id.compass);
	}

	@Override
	public View getZoomInView() {
		return findViewById(R.id.zoom_in);
	}

	@Override
	public View getZoomOutView() {
		return findViewById(R.id.zoom_out);
	}

	@Override
	public void setZoom(int zoomLevel) {
		// The int level widens to the float that IMap.setZoom takes.
		mMap.setZoom(zoomLevel);
	}

	@Override
	public void forceDraw() {
		// invalidate must run on the UI thread, unlike the postInvalidate used in onResume.
		mMapView.invalidate(); // forces a redraw
	}

	/* Geocoding */
	
	@Override
	public void getLocationFromName(String locationName) {
		mController.getLocationFromName(locationName);
	}

	@Override
	public void showGeocodingResultsDialog() {
		mController.showGeocodingResultsDialog();
	}
	
	/**
	 * Every method here ignores its input and returns 0, false or null, so getCenter and
	 * getProjection still return null to callers, and addPolyline hands out handle 0.
	 */
	private class NullMap implements IMap {

		@Override
		public float getZoomLevel() {
			return 0;
		}

		@Override
		public void setZoom(float zoom) {
		}

		@Override
		public IGeoPoint getCenter() {
			return null;
		}

		@Override
		public void setCenter(double lat, double lon) {
		}

		@Override
		public float getBearing() {
			return 0;
		}

		@Override
		public void setBearing(float bearing) {
		}

		@Override
		public void setPosition(IPosition position) {
		}

		@Override
		public boolean zoomIn() {
			return false;
		}

		@Override
		public boolean zoomOut() {
			return false;
		}

		@Override
		public void setMyLocationEnabled(boolean enabled) {
		}

		@Override
		public boolean isMyLocationEnabled() {
			return false;
		}

		@Override
		public IProjection getProjection() {
			return null;
		}

		@Override
		public void addMarker(Marker mapMarker) {
		}

		@Override
		public int addPolyline(Polyline mapPolyline) {
			return 0;
		}

		@Override
		public void addPointsToPolyline(int handle, IGeoPoint... points) {
		}

		@Override
		public void clearPolyline(int handle) {
		}

		@Override
		public void clear() {
		}

		@Override
		public void setOnCameraChangeListener(
				OnCameraChangeListener onCameraChangeListener) {
		}
		
	}
}
