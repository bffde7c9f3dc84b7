/*
 * Map screen on the legacy Google map view that forwards lifecycle, menu and geocoding calls to an
 * injected MapActivityController, and exposes its map, compass and zoom views to it through
 * IMapActivity. On create it wraps the map view in an IMap and registers itself with the
 * controller. On each resume it finishes if the controller rejects the launching intent. Otherwise
 * it reapplies the satellite, traffic and keep-screen-on settings and then resumes the controller.
 * An optional banner ad follows the same pause, resume and destroy cycle.
 */
package com.garrovan.myspd;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.inject.Inject;
import com.garrovan.myspd.controllers.MapActivityController;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.utilities.IEventTracker;
import com.garrovan.myspd.views.GoogleV1MapView;
import com.garrovan.myspd.views.IRotatingView;

import org.osmdroid.api.IMap;
import org.osmdroid.google.wrapper.v2.MapFactory;

import roboguice.activity.RoboMapActivity;

public class GoogleActivity extends RoboMapActivity implements IMapActivity {
    private GoogleV1MapView mMapView;

    private IMap mMap;

    private AdView mAdView;

    @Inject
    private MapActivityController mController;

    @Inject
    private IEventTracker mEventTracker;

    @Inject
    private ISettings mSettings;


    /**
     * The ad view is optional in the layout. When present, the request marks the emulator and one
     * fixed device as test devices. Any throwable from loading is swallowed so ad failures do not
     * escape onCreate. Once an ad arrives, requestLayout makes room for it.
     */
    protected void initializeAdView() {
        mAdView = (AdView) findViewById(R.id.adview);
        if (mAdView != null) {

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("TEST_DEVICE_ID")
                    .build();
            try {
                mAdView.loadAd(adRequest);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdView.requestLayout();
                    }
                });
            } catch (Throwable t) {
                // failures while loading ads are ignored
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.google);
        initializeAdView();
        mMapView = (GoogleV1MapView) findViewById(R.id.map_view);
        mMap = MapFactory.getMap(mMapView);
        mController.setMapActivity(this);
        // Every creation stores ahead-up as false in the settings.
        mSettings.setAheadUp(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        mEventTracker.activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // Settings are read on every resume, so changes made elsewhere take effect when the user
        // returns, and postInvalidate redraws with the new layers. The intent's type is handed to
        // the controller.
        if (!mController.shouldResume(getIntent())) {
            finish();
        } else {

            final boolean satellite = mSettings.getShowSatellite();
            mMapView.setSatellite(satellite);
            final boolean trafficLayer = mSettings.getShowTrafficLayer();
            mMapView.setTraffic(trafficLayer);
            mMapView.postInvalidate();
            final boolean keepScreenOn = mSettings.getKeepScreenOn();
            mMapView.setKeepScreenOn(keepScreenOn);
            mController.onResume(getIntent().getType());
        }
    }

    /**
     * The ad and the controller are paused before the superclass call, the reverse of the resume
     * order.
     */
    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        mController.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mEventTracker.activityStop(this);
        super.onStop();
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        return mController.onCreateOptionsMenu(getMenuInflater(), pMenu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu) {
        mController.onPrepareOptionsMenu(pMenu);
        // The controller adjusts the items first, then the superclass result decides whether the
        // menu is shown.
        return super.onPrepareOptionsMenu(pMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        return mController.onOptionsItemSelected(pItem);
    }

    /**
     * Static, so a view key can be checked against the Google tile source string without an
     * instance. A null pView throws.
     */
    public static boolean IsMyView(Context pContext, String pView) {
        return pView.equals(pContext.getString(R.string.google_tile_source_key));
    }

    @Override
    public boolean isMyView(String pView) {
        return IsMyView(this, pView);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public boolean isLauncher() {
        return false;
    }

    @Override
    public IMap getMap() {
        return mMap;
    }

    @Override
    public IRotatingView getCompassView() {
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
    public void setZoom(int pZoomLevel) {
        mMapView.getController().setZoom(pZoomLevel);
    }

    @Override
    public void forceDraw() {
        mMapView.invalidate();
    }

    @Override
    public void getLocationFromName(String pText) {
        mController.getLocationFromName(pText);
    }

    @Override
    public void showGeocodingResultsDialog() {
        mController.showGeocodingResultsDialog();
    }
}
