/*
 * Keeps the map's overlays in step with the app: camera markers for the visible area, the driven
 * track, the planned route line, and the compass view for the ahead-up setting. Each map camera
 * change starts a background task that looks up cameras in zoom-14 tiles covering the visible
 * bounds. The task builds a scaled marker for each camera not yet shown and hands markers to the
 * UI thread through progress updates. The map-touching methods rely on the activity stored by
 * setActivity, which also resets the shown-camera set and starts a new track polyline. Touch
 * events are forwarded to the activity controller and the zoom controller.
 */
package com.garrovan.myspd.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.garrovan.myspd.Camera;
import com.garrovan.myspd.Events;
import com.garrovan.myspd.IMapActivity;
import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;
import com.garrovan.myspd.data.ICameraDatabaseReader;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.utilities.ITileHelper;
import com.garrovan.myspd.views.IRotatingView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMap;
import org.osmdroid.api.IPosition;
import org.osmdroid.api.IProjection;
import org.osmdroid.api.Marker;
import org.osmdroid.api.OnCameraChangeListener;
import org.osmdroid.api.Polyline;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;

import roboguice.util.Ln;

@Singleton
public class MySpeedViewController implements SharedPreferences.OnSharedPreferenceChangeListener, MySpeedConstants, OnCameraChangeListener {

    @Inject
    private ZoomController mZoomController;
    @Inject
    private ICameraDatabaseReader mCameraDatabaseReader;
    @Inject
    private ITileHelper mTileHelper;
    @Inject
    private Context mContext;

    private final EventBus mBus;

    private ISettings mSettings;
    private IMapActivity mMapActivity;
    /**
     * Id returned by addPolyline for the current track; clearTrack replaces it.
     */
    private int mTracksOverlayId;
    /**
     * 0 means no route line has been drawn yet; onRoutingResult removes the old line by this id
     * before adding a new one.
     */
    private int mRoutingOverlayId;
    private MapActivityController mMapActivityController;
    /**
     * Ids of cameras that already have a marker, so each is added once. A new map starts with none.
     */
    private HashSet<String> mCameras = new HashSet<String>();

    /**
     * Screen density, used to scale camera bitmaps; refreshed on each setActivity.
     */
    private float mDensity;

    @Inject
    public MySpeedViewController(ISettings pSettings, EventBus pBus) {
        mSettings = pSettings;
        mBus = pBus;

        // Listens for preference changes so the ahead-up setting takes effect at once.
        mSettings.registerOnSharedPreferenceChangeListener(this);
        mBus.register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        mBus.unregister(this);
        mSettings.unRegisterOnSharedPreferenceChangeListener(this);
        super.finalize();
    }

    public void setActivity(final IMapActivity pMapActivity, final MapActivityController pMapActivityController) {
        final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mDensity = dm.density;

        mMapActivity = pMapActivity;
        mMapActivityController = pMapActivityController;
        // A new activity brings a new map without markers, so emptying the set lets every camera
        // be added again.
        mCameras.clear();

        mMapActivity.getMap().setOnCameraChangeListener(this);
        mZoomController.setActivity(pMapActivity);

        // The track polyline id is replaced whenever clearTrack starts a new track.
        mTracksOverlayId = mMapActivity.getMap().addPolyline(new Polyline().color(0xFFFF00FF).width(7f));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pPref, String pKey) {
        // Only the ahead-up key is handled. Turning it off hides the compass and resets the
        // bearing to 0; turning it on shows the compass.
        if (mContext.getString(R.string.ahead_up_preference).equals(pKey)) {
            final boolean aheadUp = mSettings.getAheadUp();
            final IRotatingView compassView = mMapActivity.getCompassView();
            if (aheadUp) {
                compassView.setVisibility(View.VISIBLE);
            } else {
                compassView.setVisibility(View.GONE);
                mMapActivity.getMap().setBearing(0f);
            }
        }
    }

    @Override
    public void onCameraChange(IPosition pPosition) {
        Ln.v("onCameraChange(%s)", pPosition);
        final IProjection projection = mMapActivity.getMap().getProjection();
        // Without a projection the map cannot report its bounds, so no lookup starts. Each camera
        // change starts its own task.
        if (projection != null) {
            Ln.v("Executing showCameraTask");
            new ShowCameraTask().execute(projection);
            Ln.v("Finished executing showCameraTask");
        }
    }

    public void clearTrack() {
        // Removing the old line and adding an empty one with the same style starts the track
        // afresh; later fixes extend the new id.
        mMapActivity.getMap().clearPolyline(mTracksOverlayId);
        mTracksOverlayId = mMapActivity.getMap().addPolyline(new Polyline().color(0xFFFF00FF).width(7f));
    }

    public void onEvent(Events.LocationChangedEvent pEvent) {
        Ln.v("onLocationChangedEvent event.id=%d", pEvent.id);

        // EventBus delivers onEvent on the posting thread. Only GPS fixes extend the track, and
        // only while the show-track setting is on.
        if (pEvent.isGps && mSettings.getShowTrack()) {
            final GeoPoint geoPoint = new GeoPoint(pEvent.location);
            mMapActivity.getMap().addPointsToPolyline(mTracksOverlayId, geoPoint);
        }
    }

    public void onRoutingResult(final ArrayList<IGeoPoint> pRoutePoints) {
        // The overlay work is posted to the UI thread, so this method can be called from any
        // thread.
        mMapActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final IMap map = mMapActivity.getMap();
                if (mRoutingOverlayId != 0) {
                    try {
                        map.clearPolyline(mRoutingOverlayId);
                    } catch (IllegalArgumentException e) {
                        Ln.w("Error clearing old route");
                    }
                }
                final Polyline polyline = new Polyline().color(Color.rgb(0, 148, 255)).width(7f).points(pRoutePoints);
                mRoutingOverlayId = map.addPolyline(polyline);
            }
        });
    }

    public void onTouchEvent(MotionEvent pMotionEvent) {
        mMapActivityController.onTouchEvent(pMotionEvent);
        mZoomController.onTouchEvent(pMotionEvent);
    }

    /**
     * Runs the camera query in the background. Markers are published as progress so addMarker runs
     * on the UI thread, and a true result forces a redraw only when something was added.
     */
    private class ShowCameraTask extends AsyncTask<IProjection, Marker, Boolean> {

        @Override
        protected Boolean doInBackground(IProjection... params) {
            Ln.v("doInBackground");
            try {
                return showCameras(params[0]);
            } finally {
                Ln.v("finished doInBackground");
            }
        }

        @Override
        protected void onProgressUpdate(Marker... pMarkers) {
            for (final Marker marker : pMarkers) {
                // Add the camera to the map
                try {
                    // An out-of-memory error skips only this marker. The camera is already in
                    // mCameras, so later camera changes do not retry it.
                    mMapActivity.getMap().addMarker(marker);
                } catch (OutOfMemoryError e) {
                    Ln.e("OutOfMemoryError adding marker");
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean pResult) {
            if (pResult) {
                mMapActivity.forceDraw();
            }
        }

        private boolean showCameras(IProjection pProjection) {
            final IGeoPoint northEast = pProjection.getNorthEast();
            final IGeoPoint southWest = pProjection.getSouthWest();

            // The visible bounds become zoom-14 tiles, the same level the notification controller
            // queries around the current fix.
            final ArrayList<MapTile> tiles = mTileHelper.getTilesForArea(northEast, southWest, 14);
            return showCameras(tiles);
        }

        private boolean showCameras(ArrayList<MapTile> pTiles) {
            boolean hasNewCameras = false;

            final ArrayList<Camera> camerasInRange = mCameraDatabaseReader.getCameras(pTiles);
            final int size = camerasInRange.size();
            Ln.d("%d cameras in range", size);

            for (int i = 0; i < size; i++) {
                final Camera camera = camerasInRange.get(i);
                // The id is recorded before the marker is built, so each camera gets at most one
                // marker per activity; null entries are skipped.
                if (camera != null && !mCameras.contains(camera.id)) {
                    mCameras.add(camera.id);

                    Bitmap bitmap = null;
                    try {
                        bitmap = camera.getBitmap();
                        // Scales by density: a 24-pixel icon on a screen with density 2.0 becomes
                        // 48 pixels.
                        final int width = Math.round(bitmap.getWidth() * mDensity);
                        final int height = Math.round(bitmap.getHeight() * mDensity);
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    } catch (OutOfMemoryError e) {
                        Ln.e("OutOfMemoryError getting scaled camera bitmap");
                    }

                    final IGeoPoint geoPoint = camera.getGeoPoint();
                    final Marker marker = new Marker(geoPoint.getLatitude(), geoPoint.getLongitude()).bitmap(bitmap).anchor(Marker.Anchor.CENTER);
                    publishProgress(marker);
                    hasNewCameras = true;
                }
            }

            return hasNewCameras;
        }
    }
}
