// Stand-in for osmdroid's google-wrapper MapFactory: not the real library (that module is not
// served). getMap gives an org.osmdroid.api.IMap: over the real osmdroid MapView a working one
// (zoom, centre, bearing, markers, polylines, camera changes), over the two Google map stand-ins a
// plain one that only keeps what it is given. The support checks ask the device's PackageManager.
package org.osmdroid.google.wrapper.v2;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMap;
import org.osmdroid.api.IPosition;
import org.osmdroid.api.IProjection;
import org.osmdroid.api.Marker;
import org.osmdroid.api.OnCameraChangeListener;
import org.osmdroid.api.Polyline;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MapFactory {

    private static final String GOOGLE_MAPS_V1_LIBRARY = "com.google.android.maps";
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private MapFactory() {
    }

    public static IMap getMap(MapView pMapView) {
        return new OsmMap(pMapView);
    }

    public static IMap getMap(final com.google.android.maps.MapView pMapView) {
        // The v1 view's zoom is set through its controller, so the map reads and sets it there.
        return new KeptMap() {
            @Override
            public float getZoomLevel() {
                return pMapView.getZoomLevel();
            }

            @Override
            public void setZoom(float pZoomLevel) {
                pMapView.getController().setZoom((int) pZoomLevel);
            }
        };
    }

    /**
     * The view is unused here, while osmdroid's factory wraps the GoogleMap that the view returns.
     */
    public static IMap getMap(com.google.android.gms.maps.MapView pMapView) {
        return new KeptMap();
    }

    /**
     * @return true only when the device lists the Google Maps v1 system shared library.
     */
    public static boolean isGoogleMapsV1Supported() {
        final Application application = ActivityThread.currentApplication();
        if (application == null) {
            return false;
        }
        final String[] libraries = application.getPackageManager().getSystemSharedLibraryNames();
        if (libraries == null) {
            return false;
        }
        for (final String library : libraries) {
            if (GOOGLE_MAPS_V1_LIBRARY.equals(library)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the package's signatures can be read and there is at least one.
     */
    public static boolean canGetMapsFingerprint(PackageManager pPackageManager, String pPackageName) {
        try {
            final PackageInfo info = pPackageManager.getPackageInfo(pPackageName, PackageManager.GET_SIGNATURES);
            return info != null && info.signatures != null && info.signatures.length > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return true only when Google Play services is installed.
     */
    public static boolean isGoogleMapsV2Supported(Context pContext) {
        try {
            pContext.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //------------------------------------------------------------------------------------------------

    private static class Position implements IPosition {
        private final double mLatitude;
        private final double mLongitude;
        private final float mZoomLevel;
        private final float mBearing;

        Position(double pLatitude, double pLongitude, float pZoomLevel, float pBearing) {
            mLatitude = pLatitude;
            mLongitude = pLongitude;
            mZoomLevel = pZoomLevel;
            mBearing = pBearing;
        }

        @Override
        public double getLatitude() {
            return mLatitude;
        }

        @Override
        public double getLongitude() {
            return mLongitude;
        }

        @Override
        public boolean hasBearing() {
            return true;
        }

        @Override
        public float getBearing() {
            return mBearing;
        }

        @Override
        public boolean hasZoomLevel() {
            return true;
        }

        @Override
        public float getZoomLevel() {
            return mZoomLevel;
        }

        @Override
        public String toString() {
            return "Position[" + mLatitude + "," + mLongitude + " zoom=" + mZoomLevel + " bearing=" + mBearing + "]";
        }
    }

    //------------------------------------------------------------------------------------------------

    /**
     * IMap over a real osmdroid MapView. Markers go into one ItemizedIconOverlay, each polyline
     * into its own PathOverlay drawn under the markers.
     */
    private static class OsmMap implements IMap {
        private static final ItemizedIconOverlay.OnItemGestureListener<OverlayItem> NO_GESTURES =
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override
                    public boolean onItemSingleTapUp(int pIndex, OverlayItem pItem) {
                        return false;
                    }

                    @Override
                    public boolean onItemLongPress(int pIndex, OverlayItem pItem) {
                        return false;
                    }
                };

        private final MapView mMapView;
        private final ItemizedIconOverlay<OverlayItem> mMarkerOverlay;
        private final HashMap<Integer, PathOverlay> mPolylines = new HashMap<Integer, PathOverlay>();
        private int mLastPolylineId;
        private boolean mMyLocationEnabled;

        OsmMap(MapView pMapView) {
            mMapView = pMapView;
            mMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(), NO_GESTURES,
                    pMapView.getResourceProxy());
            mMapView.getOverlays().add(mMarkerOverlay);
        }

        @Override
        public float getZoomLevel() {
            return mMapView.getZoomLevel();
        }

        @Override
        public void setZoom(float pZoomLevel) {
            mMapView.getController().setZoom((int) pZoomLevel);
        }

        @Override
        public IGeoPoint getCenter() {
            return mMapView.getMapCenter();
        }

        @Override
        public void setCenter(double pLatitude, double pLongitude) {
            mMapView.getController().setCenter(new GeoPoint(pLatitude, pLongitude));
        }

        /**
         * osmdroid turns the drawn map clockwise by its orientation; showing heading b up needs
         * the map turned back by b.
         */
        @Override
        public float getBearing() {
            return 0f - mMapView.getMapOrientation();
        }

        @Override
        public void setBearing(float pBearing) {
            mMapView.setMapOrientation(0f - pBearing);
        }

        @Override
        public void setPosition(IPosition pPosition) {
            if (pPosition.hasBearing()) {
                setBearing(pPosition.getBearing());
            }
            if (pPosition.hasZoomLevel()) {
                setZoom(pPosition.getZoomLevel());
            }
            setCenter(pPosition.getLatitude(), pPosition.getLongitude());
        }

        @Override
        public boolean zoomIn() {
            return mMapView.getController().zoomIn();
        }

        @Override
        public boolean zoomOut() {
            return mMapView.getController().zoomOut();
        }

        @Override
        public void setMyLocationEnabled(boolean pEnabled) {
            // Only the flag is kept; osmdroid's wrapper adds and enables a my-location overlay on
            // the map.
            mMyLocationEnabled = pEnabled;
        }

        @Override
        public boolean isMyLocationEnabled() {
            return mMyLocationEnabled;
        }

        @Override
        public IProjection getProjection() {
            return mMapView.getProjection();
        }

        @Override
        public void addMarker(Marker pMarker) {
            final OverlayItem item = new OverlayItem(pMarker.title, pMarker.snippet,
                    new GeoPoint(pMarker.latitude, pMarker.longitude));
            final Drawable drawable;
            if (pMarker.bitmap != null) {
                drawable = new BitmapDrawable(mMapView.getResources(), pMarker.bitmap);
            } else {
                drawable = mMapView.getResourceProxy().getDrawable(ResourceProxy.bitmap.marker_default);
            }
            item.setMarker(drawable);
            if (pMarker.anchor == Marker.Anchor.CENTER) {
                item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            } else if (pMarker.anchor == Marker.Anchor.BOTTOM_CENTER) {
                item.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
            }
            mMarkerOverlay.addItem(item);
            mMapView.postInvalidate();
        }

        @Override
        public int addPolyline(Polyline pPolyline) {
            final PathOverlay overlay = new PathOverlay(pPolyline.color, pPolyline.width, mMapView.getResourceProxy());
            if (pPolyline.points != null) {
                overlay.addPoints(pPolyline.points);
            }
            final List<org.osmdroid.views.overlay.Overlay> overlays = mMapView.getOverlays();
            final int markerIndex = overlays.indexOf(mMarkerOverlay);
            if (markerIndex >= 0) {
                overlays.add(markerIndex, overlay);
            } else {
                overlays.add(overlay);
            }
            final int id = ++mLastPolylineId;
            mPolylines.put(id, overlay);
            mMapView.postInvalidate();
            return id;
        }

        @Override
        public void addPointsToPolyline(int pId, IGeoPoint... pPoints) {
            getPolyline(pId).addPoints(pPoints);
            mMapView.postInvalidate();
        }

        @Override
        public void clearPolyline(int pId) {
            final PathOverlay overlay = getPolyline(pId);
            mPolylines.remove(pId);
            mMapView.getOverlays().remove(overlay);
            mMapView.postInvalidate();
        }

        private PathOverlay getPolyline(int pId) {
            final PathOverlay overlay = mPolylines.get(pId);
            if (overlay == null) {
                throw new IllegalArgumentException("No polyline with id " + pId);
            }
            return overlay;
        }

        @Override
        public void clear() {
            mMarkerOverlay.removeAllItems();
            mMapView.getOverlays().removeAll(mPolylines.values());
            mPolylines.clear();
            mMapView.postInvalidate();
        }

        @Override
        public void setOnCameraChangeListener(final OnCameraChangeListener pListener) {
            if (pListener == null) {
                mMapView.setMapListener(null);
                return;
            }
            mMapView.setMapListener(new MapListener() {
                @Override
                public boolean onScroll(ScrollEvent pEvent) {
                    pListener.onCameraChange(getPosition());
                    return false;
                }

                @Override
                public boolean onZoom(ZoomEvent pEvent) {
                    pListener.onCameraChange(getPosition());
                    return false;
                }
            });
        }

        private IPosition getPosition() {
            final IGeoPoint center = mMapView.getMapCenter();
            return new Position(center.getLatitude(), center.getLongitude(), getZoomLevel(), getBearing());
        }
    }

    //------------------------------------------------------------------------------------------------

    /**
     * IMap for the Google map stand-ins, which draw nothing: it only keeps what it is given and
     * has no projection.
     */
    private static class KeptMap implements IMap {
        private float mZoomLevel;
        private GeoPoint mCenter = new GeoPoint(0d, 0d);
        private float mBearing;
        private boolean mMyLocationEnabled;
        private final List<Marker> mMarkers = new ArrayList<Marker>();
        private final HashMap<Integer, Polyline> mPolylines = new HashMap<Integer, Polyline>();
        private int mLastPolylineId;
        private OnCameraChangeListener mOnCameraChangeListener;

        @Override
        public float getZoomLevel() {
            return mZoomLevel;
        }

        @Override
        public void setZoom(float pZoomLevel) {
            mZoomLevel = pZoomLevel;
        }

        @Override
        public IGeoPoint getCenter() {
            return mCenter;
        }

        @Override
        public void setCenter(double pLatitude, double pLongitude) {
            mCenter = new GeoPoint(pLatitude, pLongitude);
        }

        @Override
        public float getBearing() {
            return mBearing;
        }

        @Override
        public void setBearing(float pBearing) {
            mBearing = pBearing;
        }

        @Override
        public void setPosition(IPosition pPosition) {
            if (pPosition.hasBearing()) {
                setBearing(pPosition.getBearing());
            }
            if (pPosition.hasZoomLevel()) {
                setZoom(pPosition.getZoomLevel());
            }
            setCenter(pPosition.getLatitude(), pPosition.getLongitude());
        }

        @Override
        public boolean zoomIn() {
            setZoom(getZoomLevel() + 1);
            return true;
        }

        @Override
        public boolean zoomOut() {
            setZoom(getZoomLevel() - 1);
            return true;
        }

        @Override
        public void setMyLocationEnabled(boolean pEnabled) {
            mMyLocationEnabled = pEnabled;
        }

        @Override
        public boolean isMyLocationEnabled() {
            return mMyLocationEnabled;
        }

        @Override
        public IProjection getProjection() {
            return null;
        }

        @Override
        public void addMarker(Marker pMarker) {
            mMarkers.add(pMarker);
        }

        @Override
        public int addPolyline(Polyline pPolyline) {
            final Polyline polyline = new Polyline().color(pPolyline.color).width(pPolyline.width);
            if (pPolyline.points != null) {
                polyline.points.addAll(pPolyline.points);
            }
            final int id = ++mLastPolylineId;
            mPolylines.put(id, polyline);
            return id;
        }

        @Override
        public void addPointsToPolyline(int pId, IGeoPoint... pPoints) {
            getPolyline(pId).points.addAll(Arrays.asList(pPoints));
        }

        @Override
        public void clearPolyline(int pId) {
            getPolyline(pId);
            mPolylines.remove(pId);
        }

        private Polyline getPolyline(int pId) {
            final Polyline polyline = mPolylines.get(pId);
            if (polyline == null) {
                throw new IllegalArgumentException("No polyline with id " + pId);
            }
            return polyline;
        }

        @Override
        public void clear() {
            mMarkers.clear();
            mPolylines.clear();
        }

        @Override
        public void setOnCameraChangeListener(OnCameraChangeListener pListener) {
            // Kept but never called, since nothing here moves a camera; osmdroid's v2 wrapper
            // forwards the Google map's camera changes.
            mOnCameraChangeListener = pListener;
        }
    }
}
