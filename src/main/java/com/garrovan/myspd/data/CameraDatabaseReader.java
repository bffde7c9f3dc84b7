/*
 * Supplies speed cameras for a set of map tiles by merging rows from the local cameras table with
 * Parse query results. Each Camera is kept in a shared LRU cache keyed by id, so the same instance
 * is returned across calls. Parse network lookups run in the background and only fill the Parse
 * query cache, so their cameras appear in a later getCameras call. New cameras get an on-route
 * flag from the routing service, and a route change event recomputes it. Construction also starts
 * a thread that fills missing zoom-14 tile coordinates in the database.
 */
package com.garrovan.myspd.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.garrovan.myspd.Camera;
import com.garrovan.myspd.Events;
import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.utilities.ITileHelper;
import com.garrovan.myspd.utilities.IToaster;
import com.garrovan.myspd.utilities.LRUCache;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.osmdroid.tileprovider.MapTile;

import roboguice.util.Ln;

@Singleton
public class CameraDatabaseReader implements MySpeedConstants, ICameraDatabaseReader {
	/**
	 * Name of the Parse class holding camera rows. It stays null until the CameraVersion lookup
	 * succeeds, and while it is null no Parse lookups are made.
	 */
	private String mCameraTableName;

	@Inject
	private Context mContext;
	@Inject
	private DatabaseHelper mDatabaseHelper;
	@Inject
	private ITileHelper mTileHelper;
	@Inject
	private IToaster mToaster;
	@Inject
	private ISettings mSettings;
	@Inject
	private IRoutingService mRoutingService;
	/**
	 * Cameras from both sources, keyed by id (database row id or Parse object id) and holding at
	 * most 100 entries. A reused entry keeps its on-route flag.
	 */
	private final LRUCache<String, Camera> mCameras = new LRUCache<String, Camera>(100);
	/**
	 * Tiles with a Parse network request in flight. An entry is removed when its request
	 * completes, so a tile whose request failed is requested again on a later call.
	 */
	private final LRUCache<MapTile, Boolean> mRequestedTiles = new LRUCache<MapTile, Boolean>(100);
	private final EventBus mBus;
	/**
	 * When false, Parse queries are limited to the local cache.
	 */
	private final boolean mGotoParse;

	@Inject
	public CameraDatabaseReader(final EventBus pBus) {
		super();
		mBus = pBus;
		mBus.register(this);
		final Calendar today = Calendar.getInstance();
		final Calendar parseEndDate = Calendar.getInstance();
		parseEndDate.set(2017, 0, 27);
		// Network requests to Parse are only made before this date
		mGotoParse = today.before(parseEndDate);
		// Both calls start background work and return at once: the table-name lookup is
		// asynchronous and the migration runs on its own thread.
		getCameraTableName();
		migrateCameras();
	}

	@Override
	protected void finalize() throws Throwable {
		mBus.unregister(this);
		super.finalize();
	}

	/**
	 * The event bus calls this off the main thread when the route changes. If the cache is
	 * modified during iteration, the pass stops and logs, and the remaining cameras keep their
	 * previous flag.
	 */
	public void onEventBackgroundThread(final Events.RouteChangedEvent pEvent) {
		try {
			for (Camera camera : mCameras.values()) {
				checkIfCameraIsOnRoute(camera);
			}
		} catch (ConcurrentModificationException e) {
			Ln.w(e, "Error iterating cameras");
		}
	}

	@Override
	public ArrayList<Camera> getCameras(final ArrayList<MapTile> pTiles) {
		final ArrayList<Camera> cameras = new ArrayList<Camera>();
		final boolean onlyUsedImportedData = mSettings.onlyUsedImportedData();
		for (int i = 0, size = pTiles.size(); i < size; i++) {
			final MapTile tile = pTiles.get(i);
			getCamerasFromDatabase(tile, cameras);
			if (!onlyUsedImportedData) {
				getCamerasFromParse(tile, cameras);
			}
		}
		Ln.v("Found %d cameras in total", cameras.size());
		Ln.v("mCameras.size()=%d mRequestedTiles.size()=%d", mCameras.size(), mRequestedTiles.size());
		return cameras;
	}

	/**
	 * Reads the first CameraVersion object, cached for up to one day (1000*60*60*24 ms). An
	 * exception re-issues the same query, and a missing object leaves the table name null.
	 */
	private void getCameraTableName() {
		final ParseQuery<ParseObject> query = ParseQuery.getQuery("CameraVersion");
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query.setMaxCacheAge(1000 * 60 * 60 * 24);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(final ParseObject pObject, final ParseException pe) {
				if (pe != null) {
					Ln.e(pe, "Error getting camera table name - retrying");
					getCameraTableName();
				} else if (pObject == null) {
					Ln.e("Couldn't get camera table name");
				} else {
					mCameraTableName = pObject.getString("tableName");
				}
			}
		});
	}

	/**
	 * Selects rows whose stored zoom-14 tile indices equal the tile's x and y, so rows still
	 * lacking x14/y14 are not found. Any exception is logged, and the cameras read before it stay
	 * in the list.
	 */
	private void getCamerasFromDatabase(final MapTile pTile, final ArrayList<Camera> pCameras) {
		Ln.v("getCamerasFromDatabase(%s)", pTile);
		Cursor cursor = null;
		int count = 0;
		try {
			final String[] columns = new String[]{"id", "latitude", "longitude", "type", "speed", "file_id"};

			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			final String x = Integer.toString(pTile.getX());
			final String y = Integer.toString(pTile.getY());
			final String[] selectionArgs = new String[]{x, y};
			cursor = db.query("cameras", columns, "x14 = ? AND y14 = ?", selectionArgs, null, null, null, null);
			while (cursor.moveToNext()) {
				count++;
				final String id = cursor.getString(0);
				final Camera camera;
				// Reusing the cached instance keeps its on-route flag, so the route check runs
				// only for cameras seen for the first time.
				if (mCameras.containsKey(id)) {
					camera = mCameras.get(id);
					Ln.v("Existing camera: %s", camera);
				} else {
					camera = new Camera().id(id).latitude(cursor.getDouble(1)).longitude(cursor.getDouble(2)).type(cursor.getInt(3), cursor.getInt(4)).fileId(cursor.getLong(5));
					mCameras.put(id, camera);
					Ln.v("New camera: %s", camera);
					checkIfCameraIsOnRoute(camera);
				}
				pCameras.add(camera);
			}
		} catch (Exception e) {
			Ln.e(e, "Error getting cameras");
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (final Exception e) {
					Ln.w(e, "Error closing cursor");
				}
			}
		}
		Ln.v("Found %d cameras in database", count);
	}

	/**
	 * 2592000000 ms is 30 days. A cached result is read synchronously with the policy switched to
	 * CACHE_ONLY, so no network call happens here. Otherwise a background request is sent, unless
	 * one for this tile is already pending.
	 */
	private void getCamerasFromParse(final MapTile pTile, final ArrayList<Camera> pCameras) {
		if (!TextUtils.isEmpty(mCameraTableName)) {
			final ParseQuery<ParseObject> query = ParseQuery.getQuery(mCameraTableName);
			query.whereEqualTo("x14", pTile.getX());
			query.whereEqualTo("y14", pTile.getY());
			query.setCachePolicy(mGotoParse ? ParseQuery.CachePolicy.CACHE_ELSE_NETWORK : ParseQuery.CachePolicy.CACHE_ONLY);
			query.setMaxCacheAge(2592000000L);
			final boolean isInCache = query.hasCachedResult();
			Ln.v("%b cached cameras for %s", isInCache, pTile);
			if (isInCache) {
				try {
					query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ONLY);
					getCamerasFromParseCache(query, pCameras, pTile);
				} catch (final Exception e) {
					Ln.w(e, "Error getting cameras for %s from cache", pTile);
				}
			} else if (mRequestedTiles.containsKey(pTile)) {
				Ln.v("Don't request tile again: %s", pTile);
			} else {
				try {
					mRequestedTiles.put(pTile, false);
					getCamerasFromParseNetwork(query, pTile);
				} catch (final NullPointerException e) {
					Ln.w(e, "Error requesting cameras for %s from parse", pTile);
				}
			}
		}
	}

	/**
	 * Runs the query synchronously against the cache, and new cameras are cached and
	 * route-checked. A camera is added only if no camera already in the list has the same position
	 * at five decimals, which also drops duplicates of database cameras.
	 */
	private void getCamerasFromParseCache(final ParseQuery<ParseObject> pQuery, final ArrayList<Camera> pCameras, final MapTile pTile) throws ParseException {
		final List<ParseObject> cameras = pQuery.find();
		Ln.v("Got %d cameras for %s from Parse cache", cameras.size(), pTile);
		for (final ParseObject cam : cameras) {
			final String id = cam.getObjectId();
			final Camera camera;
			if (mCameras.containsKey(id)) {
				camera = mCameras.get(id);
				Ln.v("Existing camera: %s", camera);
			} else {
				camera = new Camera().id(id).latitude(cam.getDouble("latitude")).longitude(cam.getDouble("longitude")).type(
						cam.getInt("type"), cam.getInt("speed"));
				mCameras.put(id, camera);
				Ln.v("New camera: %s", camera);
				checkIfCameraIsOnRoute(camera);
			}
			if (!isCameraInList(camera, pCameras)) {
				pCameras.add(camera);
			}
		}
	}

	/**
	 * Results are not added to any list here. The callback only logs and clears the pending mark,
	 * and the cameras reach callers through the Parse cache on a later getCameras call.
	 */
	private void getCamerasFromParseNetwork(final ParseQuery<ParseObject> pQuery, final MapTile pTile) {
		pQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(final List<ParseObject> pCameras, final ParseException pe) {
				if (pe == null) {
					Ln.v("Got %d cameras for %s from Parse network", pCameras.size(), pTile);
				} else {
					Ln.w(pe, "Error getting cameras for %s from network", pTile);
				}
				mRequestedTiles.remove(pTile);
			}
		});
	}

	/**
	 * Positions are compared after rounding to 1e-5 degrees. For example, 51.123456 and 51.123459
	 * both become 5112346 and count as the same camera.
	 */
	private boolean isCameraInList(final Camera pCamera, final ArrayList<Camera> pCameras) {
		final long latE5 = Math.round(pCamera.latitude * 1E5);
		final long lonE5 = Math.round(pCamera.longitude * 1E5);
		for (final Camera camera : pCameras) {
			if (latE5 == Math.round(camera.latitude * 1E5) && lonE5 == Math.round(camera.longitude * 1E5)) {
				Ln.v("Camera already in list: %s", pCamera);
				return true;
			}
		}
		Ln.v("Camera not already in list: %s", pCamera);
		return false;
	}

	/**
	 * Uses a 50 metre tolerance. With no route set, every camera counts as on route.
	 */
	private void checkIfCameraIsOnRoute(final Camera pCamera) {
		pCamera.isOnRoute = mRoutingService.isOnRoute(pCamera.latitude, pCamera.longitude, 50);
	}

	/**
	 * Waits two seconds, then repeatedly selects up to 100 rows missing x14 or y14, computes their
	 * zoom-14 tile and writes it, each batch in its own transaction. Updated rows no longer match
	 * the query, so the loop ends when a batch comes back empty or when any exception occurs. A
	 * failed batch is not marked successful and is rolled back.
	 */
	private void migrateCameras() {
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(2000);
				} catch (final InterruptedException e) {
					Ln.e(e, "Error sleeping");
				}
				final long startTime = System.currentTimeMillis();
				long count = 0;
				final String[] columns = new String[]{"id", "latitude", "longitude"};
				boolean done = false;
				// Fill in missing tile coordinates in batches of 100 rows
				while (!done) {
					done = true;
					final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
					db.beginTransaction();
					Cursor cursor = null;
					try {
						cursor = db.query("cameras", columns,
								"x14 IS NULL OR y14 IS NULL", null, null, null, null, "100");
						while (cursor.moveToNext()) {
							done = false;
							count++;
							// True only for the first migrated row, so the toast shows once.
							if (0 == count - 1) {
								mToaster.toast(R.string.migrating_database);
							}
							final long id = cursor.getLong(0);
							final double latitude = cursor.getDouble(1);
							final double longitude = cursor.getDouble(2);
							final ContentValues values = new ContentValues();
							final MapTile tile = mTileHelper.getTileForZoomLevel(latitude, longitude, 14);
							values.put("x14", tile.getX());
							values.put("y14", tile.getY());
							final String whereClause = "id = " + id;
							db.update("cameras", values, whereClause, null);
						}
						db.setTransactionSuccessful();
					} catch (final Exception e) {
						done = true;
						Ln.e(e, "Error migrating cameras");
					} finally {
						if (cursor != null) {
							try {
								cursor.close();
							} catch (final Exception e) {
								Ln.w(e, "Error closing cursor");
							}
						}
					}
					db.endTransaction();
				}
				Ln.i("Migrated %d cameras in %d milliseconds", count, System.currentTimeMillis() - startTime);
			}
		};
		thread.start();
	}
}
