/*
 * Draws a square, radar-style map inside an ImageView: a scale bar, marker bitmaps, polylines and
 * the last known location, each placed by distance and bearing from a center point and turned
 * against the current bearing. Map clients drive it through the osmdroid IMapView API; the
 * anonymous IMapController and IMap change shared state (zoom, center, bearing, markers,
 * polylines), rebuild the RadarProjection and request a redraw. onMeasure sets the diameter and
 * radius that the projection and onDraw depend on. An EventBus subscription swaps the red and
 * green radar images by camera count and stores incoming locations; touches go to the controller.
 */
package com.garrovan.myspd.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.inject.Inject;
import com.garrovan.myspd.Events;
import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;
import com.garrovan.myspd.controllers.MySpeedViewController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMap;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.api.IPosition;
import org.osmdroid.api.IProjection;
import org.osmdroid.api.Marker;
import org.osmdroid.api.OnCameraChangeListener;
import org.osmdroid.api.Polyline;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.util.constants.MathConstants;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.util.Ln;

public class RadarView extends ImageView implements MySpeedConstants, IRotatingView, IMapView {
	//------------------------------------------------------------------------------------------------
	private static final int ZOOM_MIN_LEVEL = 9;
	/**
	 * Zoom is clamped to 9..17; getRealWidth turns it into a radius distance of 250 at level 17,
	 * doubling per level down to 250 << 8 = 64000 at level 9.
	 */
	private final int ZOOM_MAX_LEVEL = 17;

	/**
	 * Shared by every instance; drawMyLocation sets its color and style before each circle.
	 */
	private static final Paint MY_LOCATION_ACCURACY_PAINT = new Paint();
	static {
		MY_LOCATION_ACCURACY_PAINT.setAntiAlias(true);
		MY_LOCATION_ACCURACY_PAINT.setStrokeWidth(2f);
	}

	/**
	 * Also strokes the scale bar lines, at the paint's default stroke width; text size is in
	 * pixels.
	 */
	private static final Paint SCALE_PAINT = new Paint();
	static {
		SCALE_PAINT.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		SCALE_PAINT.setTextAlign(Paint.Align.LEFT);
		SCALE_PAINT.setColor(Color.BLACK);
		SCALE_PAINT.setTextSize(14);
	}
	//------------------------------------------------------------------------------------------------

	//View size
	private int mRadius;
	/**
	 * Set in onMeasure and read by the projection and onDraw, so both are 0 until the first
	 * measure pass.
	 */
	private int mDiameter;

	private final EventBus mBus;

	private final String mDistanceMeter, mDistanceMile, mDistanceKilometerRounded, mDistanceMileRounded;

	private final MySpeedViewController mController;//it is null in edit mode

	//Internal variables
	private float mBearing;

	/**
	 * Starts at the most detailed level, where the radius spans 250.
	 */
	private int mZoomLevel = ZOOM_MAX_LEVEL;
	/**
	 * Null until a center is set; until then onDraw draws only the scale bar.
	 */
	private IProjection mProjection;
	private GeoPoint mCenter;
	/**
	 * Read by getScaleText and when a RadarProjection is built, so a change reaches the map only
	 * with the next projection.
	 */
	private boolean mIsMetric = true;

	/**
	 * Scratch points reused on every draw to avoid allocation; mPoint1 serves markers and segment
	 * ends, mPoint2 only the previous segment end.
	 */
	private final Point mPoint1 = new Point();
	private final Point mPoint2 = new Point();

	private final Paint mPolylinePaint = new Paint();

	private final Matrix mMatrix = new Matrix();

	//------------------------------------------------------------------------------------------------
	//OSM part

	private final IMapController mMapController = new IMapController() {
		//Internal methods

		@Override
		public boolean zoomOut() {
			// The pre-decrement changes mZoomLevel before setZoom runs, which then stores the same
			// value; at level 9 nothing changes and false is returned without a redraw.
			boolean result = false;
			if (mZoomLevel > ZOOM_MIN_LEVEL) {
				setZoom(--mZoomLevel);
				result = true;
			}
			return result;
		}

		@Override
		public boolean zoomIn() {
			boolean result = false;
			if (mZoomLevel < ZOOM_MAX_LEVEL) {
				setZoom(++mZoomLevel);
				result = true;
			}
			return result;
		}

		@Override
		public int setZoom(int pZoomLevel) {
			// Out-of-range levels are clamped, not rejected: setZoom(20) stores and returns 17,
			// setZoom(3) stores and returns 9.
			if (pZoomLevel < ZOOM_MIN_LEVEL) {//Lock to min zoom
				mZoomLevel = ZOOM_MIN_LEVEL;
			} else if (pZoomLevel > ZOOM_MAX_LEVEL) {//Lock to max zoom
				mZoomLevel = ZOOM_MAX_LEVEL;
			} else {
				mZoomLevel = pZoomLevel;
			}

			Ln.d("setZoom(%d) -> %d", pZoomLevel, mZoomLevel);

			// A RadarProjection fixes its width when built, so it must be rebuilt for the new
			// zoom; without a center there is nothing to project.
			if (mCenter != null) {
				mProjection = new RadarProjection(mCenter);
			}
			forceDraw();
			return mZoomLevel;
		}

		//Unimplemented methods
		@Override
		public void stopPanning() {throw new IllegalStateException("Not implemented");}

		@Override
		public void stopAnimation(boolean jumpToFinish) {throw new IllegalStateException("Not implemented");}

		@Override
		public void setCenter(IGeoPoint pPoint) {throw new IllegalStateException("Not implemented");}

		@Override
		public void animateTo(IGeoPoint pPoint) {throw new IllegalStateException("Not implemented");}

		@Override
		public void scrollBy(int pX, int pY) {throw new IllegalStateException("Not implemented");}

		@Override
		public boolean zoomInFixing(int pXPixel, int pYPixel) {throw new IllegalStateException("Not implemented");}

		@Override
		public boolean zoomOutFixing(int pXPixel, int pYPixel) {throw new IllegalStateException("Not implemented");}

		@Override
		public void zoomToSpan(int pLatSpanE6, int pLonSpanE6) {throw new IllegalStateException("Not implemented");}
	};

	//------------------------------------------------------------------------------------------------

	private final IMap mMap = new IMap() {
		private final Random random = new Random();

		private OnCameraChangeListener mOnCameraChangeListener;

		//Implemented methods

		@Override
		public void setMyLocationEnabled(boolean pEnabled) {
			//TODO: Implement?
		}

		@Override
		public boolean isMyLocationEnabled() {
			return true;
		}

		@Override
		public float getZoomLevel() {
			return mZoomLevel;
		}

		@Override
		public void setZoom(float pZoomLevel) {
			// The float is truncated before clamping, so 12.7 becomes 12; onCameraChange then
			// rebuilds the projection again and notifies the listener.
			mMapController.setZoom((int) pZoomLevel);
			onCameraChange();
		}

		@Override
		public IGeoPoint getCenter() {
			return mCenter;
		}

		@Override
		public void setCenter(double pLatitude, double pLongitude) {
			mCenter = new GeoPoint(pLatitude, pLongitude);
			onCameraChange();
		}

		@Override
		public float getBearing() {
			return mBearing;
		}

		@Override
		public void setBearing(float pBearing) {
			Ln.d("setBearing(%f)", pBearing);
			// Unlike RadarView.setBearing, this path also rebuilds the projection and notifies the
			// camera listener.
			mBearing = pBearing;
			onCameraChange();
		}

		@Override
		public IProjection getProjection() {
			return mProjection;
		}

		@Override
		public void addMarker(Marker pMarker) {
			// Copies the bitmap reference and coordinates into a MyMarker; markers are drawn in
			// the order added.
			final MyMarker myMarker = new MyMarker();
			myMarker.bitmap = pMarker.bitmap;
			myMarker.geoPoint = new GeoPoint(pMarker.latitude, pMarker.longitude);

			mMarkers.add(myMarker);
			forceDraw();
		}

		@Override
		public int addPolyline(Polyline pPolyline) {
			final MyPolyline myPolyline = new MyPolyline();
			myPolyline.color = pPolyline.color;
			myPolyline.width = pPolyline.width;
			for (final IGeoPoint point: pPolyline.points) {
				myPolyline.points.add(point);
			}

			// The random int is the only handle to this polyline; callers pass it back to
			// addPointsToPolyline and clearPolyline.
			int polylineId = random.nextInt();
			mPolylines.put(polylineId, myPolyline);
			forceDraw();
			return polylineId;
		}

		@Override
		public void addPointsToPolyline(int polylineId, IGeoPoint... points) {
			final MyPolyline polyline = getPolyline(polylineId);
			// Points are appended, so a segment joins the last old point to the first new one.
			polyline.points.addAll(Arrays.asList(points));
			forceDraw();
		}

		@Override
		public void clearPolyline(int polylineId) {
			//If this polyline exists, remove it
			getPolyline(polylineId);
			// The lookup above is there for its IllegalArgumentException on an unknown id; the
			// whole entry is then removed, so the id stops being valid.
			mPolylines.remove(polylineId);
			forceDraw();
		}

		private MyPolyline getPolyline(int polylineId) {
			final MyPolyline polyline = mPolylines.get(polylineId);
			if (polyline == null) {
				throw new IllegalArgumentException("No such id");
			}
			return polyline;
		}

		@Override
		public boolean zoomIn() {
			return mMapController.zoomIn();
		}

		@Override
		public boolean zoomOut() {
			return mMapController.zoomOut();
		}

		//Helper methods
		@Override
		public void setOnCameraChangeListener(OnCameraChangeListener pOnCameraChangeListener) {
			mOnCameraChangeListener = pOnCameraChangeListener;
		}

		// Shared by the center, zoom and bearing setters: rebuild the projection, tell the
		// listener (always with a null position), then redraw.
		private void onCameraChange() {
			if (mCenter != null) {
				mProjection = new RadarProjection(mCenter);
			}
			if (mOnCameraChangeListener != null) {
				mOnCameraChangeListener.onCameraChange(null);
			}
			forceDraw();
		}

		@Override
		public void setPosition(IPosition pPosition) {
			// Bearing and zoom are applied before the center and each setter calls onCameraChange,
			// so a position carrying both fires the listener three times; only the last projection
			// has the new center.
			if (pPosition.hasBearing()) {
				setBearing(pPosition.getBearing());
			}
			if (pPosition.hasZoomLevel()) {
				setZoom(pPosition.getZoomLevel());
			}
			setCenter(pPosition.getLatitude(), pPosition.getLongitude());
		}

		@Override
		public void clear() {
			//TODO: Implement?
		}
	};

	public IMap getMap() {
		return mMap;
	}

	private final ArrayList<MyMarker> mMarkers = new ArrayList<>();
	private static class MyMarker {
		private Bitmap bitmap;
		private IGeoPoint geoPoint;
	}

	/**
	 * HashMap iteration order is unspecified, so overlapping polylines stack in no fixed order.
	 */
	private HashMap<Integer, MyPolyline> mPolylines = new HashMap<>();
	private static class MyPolyline {
		/**
		 * An ARGB value passed straight to Paint.setColor.
		 */
		public int color;
		public float width;
		public final ArrayList<IGeoPoint> points = new ArrayList<>();
	}
	//------------------------------------------------------------------------------------------------

	@Inject
	public RadarView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		// Edit mode skips injection and bus registration; onDetachedFromWindow and
		// dispatchTouchEvent check the resulting null fields.
		if (!isInEditMode()) {
			final RoboInjector injector = RoboGuice.getInjector(pContext);
			mController = injector.getInstance(MySpeedViewController.class);
			mBus = injector.getInstance(EventBus.class);
			// From here the bus calls onEvent and onEventMainThread; the registration is dropped
			// in onDetachedFromWindow.
			mBus.register(this);
		} else {
			mController = null;
			mBus = null;
		}

		mDistanceMeter = pContext.getString(R.string.distance_unit_meter);
		mDistanceMile = pContext.getString(R.string.distance_unit_mile_2dp);
		mDistanceKilometerRounded = pContext.getString(R.string.distance_unit_km_rounded);
		mDistanceMileRounded = pContext.getString(R.string.distance_unit_mile_rounded);

		// The icon's intrinsic size is kept to center it on the fix in drawMyLocation.
		mMyLocationDrawable = pContext.getResources().getDrawable(R.drawable.mylocation);
		mMyLocationWidth = mMyLocationDrawable.getIntrinsicWidth();
		mMyLocationHeight = mMyLocationDrawable.getIntrinsicHeight();
	}

	//------------------------------------------------------------------------------------------------

	@Override
	protected void onDetachedFromWindow() {
		Ln.v("onDetachedFromWindow");
		if (mBus != null) {
			mBus.unregister(this);
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Show the warning icon when some cameras are in range.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void onEventMainThread(Events.CamerasInRangeEvent pEvent) {
		// Delivered on the main thread, where setImageResource must run; a count of 0 shows the
		// green radar image, any other count the red one.
		if (pEvent.count == 0) {
			hideCameraWarning();
		} else {
			showCameraWarning();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void onEvent(Events.LocationChangedEvent pEvent) {
		Ln.v("onLocationChangedEvent event.id=%d", pEvent.id);
		// Events marked shouldIgnore are dropped; an accepted location is stored without a redraw
		// and appears on the next invalidate.
		if (!pEvent.shouldIgnore) {
			mLocation = pEvent.location;
		}
	}

	//------------------------------------------------------------------------------------------------

	private void showCameraWarning() {
		setImageResource(R.drawable.radar_red);
	}

	private void hideCameraWarning() {
		setImageResource(R.drawable.radar_green);
	}

	//------------------------------------------------------------------------------------------------

	public void setMetric(boolean pIsMetric) {
		// Neither redraws nor rebuilds the projection; the scale text follows on the next draw,
		// the map scale only with the next RadarProjection.
		mIsMetric = pIsMetric;
	}

	public void forceDraw() {
		// postInvalidate schedules onDraw and may be called from a non-UI thread.
		postInvalidate();
	}

	/**
	 * @param pBearing bearing in degrees.
	 */
	@Override
	public void setBearing(float pBearing) {
		// Only turns the drawing: the projection is left as is and no camera listener is notified.
		Ln.d("setBearing(%f)", pBearing);
		mBearing = pBearing;
		forceDraw();
	}

	@Override
	public IMapController getController() {
		return mMapController;
	}

	@Override
	public IProjection getProjection() {
		return mProjection;
	}

	@Override
	public int getZoomLevel() {
		return mZoomLevel;
	}

	@Override
	public int getMaxZoomLevel() {
		return ZOOM_MAX_LEVEL;
	}

	@Override
	public IGeoPoint getMapCenter() {
		return mCenter;
	}

	@Override
	public int getLatitudeSpan() {
		throw new IllegalStateException("Not implemented");
	}

	@Override
	public int getLongitudeSpan() {
		throw new IllegalStateException("Not implemented");
	}

	//------------------------------------------------------------------------------------------------

	/**
	 * Keeps the view square, using the smaller of the given sizes.
	 */
	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
		final int width = MeasureSpec.getSize(pWidthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
		final int height = MeasureSpec.getSize(pHeightMeasureSpec);
		final int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);

		// For example a 480x800 spec gives mDiameter 480 and mRadius 240; the original modes are
		// kept.
		mDiameter = Math.min(width, height);
		mRadius = mDiameter/2;

		super.onMeasure(
				MeasureSpec.makeMeasureSpec(mDiameter, widthMode),
				MeasureSpec.makeMeasureSpec(mDiameter, heightMode)
		);
	}

	//------------------------------------------------------------------------------------------------

	@Override
	protected void onDraw(Canvas pCanvas) {
		super.onDraw(pCanvas);

		// Drawn before the rotation below so the scale bar stays level; everything after it is
		// rotated by -mBearing about the center (mRadius, mRadius).
		drawScaleBar(pCanvas);

		//Draw marks
		pCanvas.rotate(-mBearing, mRadius, mRadius);

		final IProjection projection = getProjection();
		if (projection == null) {
			Ln.w("projection is null");
		} else {
			// These corners lie mDiagonal away at bearings -45 and 135, about mWidth north-west
			// and south-east of the center, so the box, built in north, east, south, west order,
			// spans the unrotated square.
			final IGeoPoint topLeftWGS = projection.fromPixels(0, 0);
			final IGeoPoint bottomRightWGS = projection.fromPixels(mDiameter, mDiameter);

			final BoundingBoxE6 boundingBoxE6 = new BoundingBoxE6(
					topLeftWGS.getLatitudeE6(), bottomRightWGS.getLongitudeE6(),
					bottomRightWGS.getLatitudeE6(), topLeftWGS.getLongitudeE6()
			);

			// Call order sets layering: cameras, then polylines over them, then the location on
			// top.
			drawCameras(pCanvas, projection, boundingBoxE6);
			drawPolylines(pCanvas, projection, boundingBoxE6);

			if (mLocation != null) {
				drawMyLocation(pCanvas, mProjection, mLocation);
			}
		}
	}

	//------------------------------------------------------------------------------------------------

	private void drawCameras(Canvas pCanvas, IProjection pProjection, BoundingBoxE6 pBoundingBox) {
		//Draw markers
		for (int i = 0, size = mMarkers.size(); i< size; i++) {
			final MyMarker marker = mMarkers.get(i);
			if (pBoundingBox.contains(marker.geoPoint)) {
				pProjection.toPixels(marker.geoPoint, mPoint1);
				mMatrix.reset();
				final Bitmap bitmap = marker.bitmap;
				final int halfWidth = bitmap.getWidth() / 2;
				mMatrix.setTranslate(mPoint1.x-halfWidth, mPoint1.y-halfWidth);
				// Rotating by +mBearing about the marker point cancels the canvas rotation, so
				// bitmaps stay upright on screen while their positions turn.
				mMatrix.postRotate(mBearing, mPoint1.x, mPoint1.y);
				pCanvas.drawBitmap(bitmap, mMatrix, null);
			}
		}
	}

	private void drawPolylines(Canvas pCanvas, IProjection pProjection, BoundingBoxE6 pBoundingBoxE6) {
		//Draw polylines
		for (final MyPolyline polyline: mPolylines.values()) {
			mPolylinePaint.setStyle(Paint.Style.STROKE);
			mPolylinePaint.setStrokeWidth(polyline.width);
			mPolylinePaint.setColor(polyline.color);

			IGeoPoint prevPoint = null;
			for (int i = 0, size = polyline.points.size(); i< size; i++) {
				final IGeoPoint thisPoint = polyline.points.get(i);
				if (prevPoint != null) {
					// A segment is drawn when at least one end is inside the bounds; n points give
					// at most n-1 segments.
					if (pBoundingBoxE6.contains(thisPoint) || pBoundingBoxE6.contains(prevPoint)) {
						pProjection.toPixels(thisPoint, mPoint1);
						pProjection.toPixels(prevPoint, mPoint2);
						final int thisX = mPoint1.x;
						final int thisY = mPoint1.y;
						final int prevX = mPoint2.x;
						final int prevY = mPoint2.y;
						pCanvas.drawLine(thisX, thisY, prevX, prevY, mPolylinePaint);
					}
				}
				prevPoint = thisPoint;
			}
		}
	}

	//------------------------------------------------------------------------------------------------

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Null only in edit mode; the controller sees the event first and super's result alone is
		// returned.
		if (mController != null) {
			mController.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	//------------------------------------------------------------------------------------------------
	//Part of the map

	/** @return
	 * real distance covered by the view radius at the current zoom level.
	 */
	private double getRealWidth() {
		// Doubles per zoom step below the max: level 15 gives 250 << 2 = 1000, level 9 gives
		// 64000.
		return 250 << (ZOOM_MAX_LEVEL-mZoomLevel);
	}

	private Location mLocation;//null until the first location arrives

	/**
	 * Maps points by distance and bearing from the center it was built with, mWidth reaching from
	 * that center to the circle's edge; its mCenter hides the outer field.
	 */
	private class RadarProjection implements IProjection {
		//Internal
		private final double mDiagonal;
		private final double mWidth;
		private final GeoPoint mCenter;

		//----------------------------------------------------------------------------------------------

		private RadarProjection(GeoPoint pCenter) {
			// Zoom and unit setting are read once here. Changing either needs a new projection.
			// In non-metric mode the width is scaled by 1.609344, for the points and the bounds alike.
			mWidth = mIsMetric ? getRealWidth() : getRealWidth() * 1.609344;
			// Corner distance of the square: a width of 1000 gives about 1414.2.
			mDiagonal = Math.hypot(mWidth, mWidth);
			mCenter = pCenter;
		}

		//----------------------------------------------------------------------------------------------
		//Implemented method

		@Override
		public Point toPixels(IGeoPoint in, Point reuse) {
			final Point result;
			if (reuse != null) {
				result = reuse;
			} else {
				result = new Point();
			}

			// osmdroid's distanceTo gives whole meters and bearingTo gives degrees clockwise from
			// north.
			final int distance = mCenter.distanceTo(in);
			//degrees to radians
			final double bearing = mCenter.bearingTo(in)*MathConstants.DEG2RAD;
			final double easting = distance * Math.sin(bearing);
			final double northing = distance * Math.cos(bearing);

			// Worked example: mRadius 240, mWidth 1000, a point 500 away due east gives easting
			// 500, northing about 0, so x = 240 + 120 = 360 and y = 240; y subtracts because
			// screen y grows downward.
			result.x = mRadius + (int)(mRadius * easting / mWidth);
			result.y = mRadius - (int)(mRadius * northing / mWidth);

			return result;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			//Used only to get bounds
			final GeoPoint result;
			// Only the four view corners are handled, each mDiagonal away at bearings -45
			// (top-left), 45 (top-right), 135 (bottom-right) and -135 (bottom-left).
			if (x == 0 && y == 0) {
				result = mCenter.destinationPoint(mDiagonal,-45);
			} else if (x == mDiameter && y == mDiameter) {
				result = mCenter.destinationPoint(mDiagonal,135);
			} else if (x == 0 && y == mDiameter) {
				result = mCenter.destinationPoint(mDiagonal,-135);
			} else if (x == mDiameter && y == 0) {
				result = mCenter.destinationPoint(mDiagonal,45);
			} else {
				throw new IllegalStateException("Not implemented");
			}
			return result;
		}

		@Override
		public float metersToEquatorPixels(float pMeters) {
			throw new IllegalStateException("Not implemented");
		}

		@Override
		public IGeoPoint getNorthEast() {
			return fromPixels(getWidth(), 0);
		}

		@Override
		public IGeoPoint getSouthWest() {
			return fromPixels(0, getHeight());
		}
	}

	//------------------------------------------------------------------------------------------------

	private final Point mMyLocationCenter = new Point();
	private final Point mMyLocationLeft = new Point();

	private final Drawable mMyLocationDrawable;
	private final int mMyLocationWidth;
	private final int mMyLocationHeight;

	private void drawMyLocation(Canvas pCanvas, IProjection pProjection, Location pLastFix) {
		final double latitude = pLastFix.getLatitude();
		final double longitude = pLastFix.getLongitude();
		final float accuracy = pLastFix.getAccuracy();

		final float[] result = new float[1];
		// Meters spanned by one degree of longitude at this latitude, about 111 km at the equator,
		// used to turn the accuracy radius into degrees.
		Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
		final float longitudeLineDistance = result[0];

		// A point accuracy meters west of the fix, in microdegrees; 50 m at the equator is about
		// 0.00045 degrees, or 450 microdegrees.
		final GeoPoint leftGeo = new GeoPoint((int) (latitude * 1E6),
				(int) ((longitude - accuracy / longitudeLineDistance) * 1E6));
		final IGeoPoint centerGeo = new GeoPoint(pLastFix);

		pProjection.toPixels(leftGeo, mMyLocationLeft);
		pProjection.toPixels(centerGeo, mMyLocationCenter);

		// The accuracy circle's pixel radius is the horizontal gap between the fix and that
		// western point.
		int radius = mMyLocationCenter.x - mMyLocationLeft.x;
		final int halfWidth = pCanvas.getWidth() / 2;

		// A radius wider than half the canvas is capped and drawn as fill only; smaller ones also
		// get an opaque outline.
		if (radius > halfWidth) {
			//If GPS accuracy radius is too large, cap it to the view boundaries.
			radius = halfWidth;
		} else {
			//Accuracy outline
			MY_LOCATION_ACCURACY_PAINT.setColor(0xFF6666FF);
			MY_LOCATION_ACCURACY_PAINT.setStyle(Paint.Style.STROKE);
			pCanvas.drawCircle(mMyLocationCenter.x, mMyLocationCenter.y, radius, MY_LOCATION_ACCURACY_PAINT);
		}
		//Accuracy fill
		MY_LOCATION_ACCURACY_PAINT.setColor(0x186666FF);
		MY_LOCATION_ACCURACY_PAINT.setStyle(android.graphics.Paint.Style.FILL);
		// Same blue as the outline at alpha 0x18, so mostly transparent; color and style are set
		// again because the static paint is shared.
		pCanvas.drawCircle(mMyLocationCenter.x, mMyLocationCenter.y, radius, MY_LOCATION_ACCURACY_PAINT);

		// The icon is centered on the fix at its intrinsic size and drawn last, over the accuracy
		// circle.
		mMyLocationDrawable.setBounds(
				mMyLocationCenter.x-(mMyLocationWidth /2),
				mMyLocationCenter.y -(mMyLocationHeight /2),
				mMyLocationCenter.x +(mMyLocationWidth /2),
				mMyLocationCenter.y +(mMyLocationHeight /2)
		);
		mMyLocationDrawable.draw(pCanvas);
	}

	//------------------------------------------------------------------------------------------------
	//Scale bar

	private void drawScaleBar(Canvas pCanvas) {
		// For a 480-px canvas: y = 24 and the bar runs from 120 to 360, half the width, which
		// equals mRadius when the canvas matches mDiameter.
		final int width = pCanvas.getWidth();
		final int y = width/20;
		final int left = width/4;
		final int right = width*3/4;

		pCanvas.drawLine(left, y, right, y, SCALE_PAINT);

		// End ticks rise 10 px above the bar; the label starts 10 px right of it on the bar's
		// line.
		pCanvas.drawLine(left, y, left, y-10, SCALE_PAINT);
		pCanvas.drawLine(right, y, right, y-10, SCALE_PAINT);

		pCanvas.drawText(getScaleText(), right+10, y, SCALE_PAINT);
	}

	private String getScaleText() {
		// The bar stands for the radius distance; in non-metric mode the projection stretches it
		// by 1.609344, so width/1000 reads as miles: at level 15 width 1000 is 1 mile.
		final double width = getRealWidth();
		final String result;
		// Metric: level 16 gives 500 with the meter format, level 13 gives 4000 shown as 4 with
		// the rounded kilometer format; non-metric level 17 gives 0.25.
		if (width < 1000) {
			if (mIsMetric) {
				result = String.format(mDistanceMeter, (int) width);
			} else {
				result = String.format(mDistanceMile, width / 1000);
			}
		} else {
			if (mIsMetric) {
				result = String.format(mDistanceKilometerRounded, (int) (width / 1000));
			} else {
				result = String.format(mDistanceMileRounded, (int) (width / 1000));
			}
		}
		return result;
	}
}
