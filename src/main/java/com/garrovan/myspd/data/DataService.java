/*
 * Backs the app's stored data with one SQLite database and two folders on external storage. The
 * database holds track points from fixes, speed cameras written in one transaction per import, the
 * files they came from and routing search suggestions; getStorage gives the sizes used for the
 * low-storage warning. Track export and deletion run on threads of their own, and export messages
 * go through alert, which updates a single notification and toasts the important ones. As a
 * singleton, every class shares this instance and its database helper.
 */
package com.garrovan.myspd.data;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.garrovan.myspd.Camera;
import com.garrovan.myspd.R;
import com.garrovan.myspd.export.ExportNotification;
import com.garrovan.myspd.export.ExportThread;
import com.garrovan.myspd.export.IExporter;
import com.garrovan.myspd.impoort.ImportFileType;
import com.garrovan.myspd.utilities.ITileHelper;
import com.garrovan.myspd.utilities.IToaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.tileprovider.MapTile;

import roboguice.util.Ln;

/**
 * Data access over the DatabaseHelper schema, plus the import and export folders on external
 * storage.
 */
@Singleton
public class DataService implements IDataService {
	private static final String TAG = DataService.class.getSimpleName();

	/** Rows per getTracks batch; the export asks for the next batch after the last id it wrote. */
	private static final int TRACK_BATCH_SIZE = 1000;

	/**
	 * Bytes per megabyte; getStorage divides by it in integers, rounding down, so 1.9 MB counts as
	 * 1.
	 */
	private static final long MEGABYTE = 1024L * 1024L;

	/** Ending of the image files that go with import files of the same base name. */
	private static final String IMAGE_EXTENSION = ".bmp";

	@Inject
	private Context mContext;
	@Inject
	private DatabaseHelper mDatabaseHelper;
	@Inject
	private ITileHelper mTileHelper;
	@Inject
	private IToaster mToaster;
	@Inject
	private NotificationManager mNotificationManager;

	/**
	 * The folder the import screen lists and imports files from.
	 */
	public static File getImportFolder() {
		return new File(Environment.getExternalStorageDirectory(), "MySpeed/import");
	}

	/**
	 * The folder exported track files are written to.
	 */
	private static File getExportFolder() {
		return new File(Environment.getExternalStorageDirectory(), "MySpeed/export");
	}

	/**
	 * Files in the import folder (created if missing), by name, with the type and speed their name
	 * gives. A ".bmp" file is not listed: it is the image of the file with the same base name.
	 */
	@Override
	public Map<String, ImportFileType> getImportFiles() {
		final Map<String, ImportFileType> files = new HashMap<String, ImportFileType>();
		final File folder = getImportFolder();
		// Created before listing, so a missing folder yields an empty map; listFiles may still
		// return null, which is treated as empty.
		folder.mkdirs();
		final File[] list = folder.listFiles();
		for (final File file : list == null ? new File[0] : list) {
			final String name = file.getName();
			// Lower-casing hides ".BMP" images too; folders fail isFile and are skipped.
			if (file.isFile() && !name.toLowerCase().endsWith(IMAGE_EXTENSION)) {
				final ImportFileType type = ImportFileType.parseName(mContext.getResources(), name);
				final int dot = name.lastIndexOf('.');
				// Example: "speed.csv" looks for "speed.bmp". A name with no dot, or only a
				// leading one such as ".data", keeps its whole name, giving ".data.bmp".
				final File image = new File(folder, (dot > 0 ? name.substring(0, dot) : name) + IMAGE_EXTENSION);
				if (image.isFile()) {
					type.image = image.getPath();
				}
				// Keys are full names, so "a.csv" and "a.txt" are both listed and share "a.bmp".
				files.put(name, type);
			}
		}
		Ln.d("Found %d import files in %s", files.size(), folder);
		return files;
	}

	/**
	 * No caller: the import screen lists the folder again with getImportFiles.
	 */
	@Override
	public void updateImportFiles(final Map<String, ImportFileType> pFiles) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stores a track point: fix time, time of storing, position, provider, speed in m/s (-1 if
	 * unknown), accuracy and altitude (null if unknown). Returns the row id.
	 */
	@Override
	public long addTrack(final Location pLocation) {
		final ContentValues values = new ContentValues();
		values.put("time", pLocation.getTime());
		// time is the fix's own time; system_time is when the row was written.
		values.put("system_time", System.currentTimeMillis());
		values.put("latitude", pLocation.getLatitude());
		values.put("longitude", pLocation.getLongitude());
		values.put("provider", pLocation.getProvider());
		// -1 marks a missing speed, since a known speed is never negative.
		values.put("speed", pLocation.hasSpeed() ? pLocation.getSpeed() : -1);
		// Accuracy and altitude are left out when unknown, so those columns stay null.
		if (pLocation.hasAccuracy()) {
			values.put("accuracy", pLocation.getAccuracy());
		}
		if (pLocation.hasAltitude()) {
			values.put("altitude", pLocation.getAltitude());
		}
		// insert returns -1 instead of throwing when the row cannot be written.
		return mDatabaseHelper.getWritableDatabase().insert("tracks", null, values);
	}

	/**
	 * Updates the camera stored at exactly the same position, or inserts it, with its zoom-14 tile
	 * in x14/y14. Returns the row id. ImportThread calls this for each camera of a file and then
	 * finishImport, so the first call opens a transaction on the import thread that finishImport
	 * commits; meanwhile it gives way to other threads that wait for the database.
	 */
	@Override
	public long updateOrInsertCamera(final Camera pCamera) {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		// Later cameras only yield, which may commit the work so far and start a new transaction
		// when another thread is waiting.
		if (!db.inTransaction()) {
			db.beginTransaction();
		} else {
			db.yieldIfContendedSafely();
		}
		// Tile numbers at zoom 14 for the camera's position, stored as x14 and y14.
		final MapTile tile = mTileHelper.getTileForZoomLevel(pCamera.latitude, pCamera.longitude, 14);
		final ContentValues values = new ContentValues();
		values.put("latitude", pCamera.latitude);
		values.put("longitude", pCamera.longitude);
		values.put("type", pCamera.getType());
		values.put("speed", pCamera.getSpeed());
		values.put("file_id", pCamera.fileId);
		values.put("x14", tile.getX());
		values.put("y14", tile.getY());

		// Coordinates must match exactly, so a camera moved even slightly becomes a new row.
		final SQLiteStatement statement = db.compileStatement("SELECT id FROM cameras WHERE latitude = ? AND longitude = ? LIMIT 1");
		long id;
		try {
			statement.bindDouble(1, pCamera.latitude);
			statement.bindDouble(2, pCamera.longitude);
			id = statement.simpleQueryForLong();
		} catch (final SQLiteDoneException e) {
			id = -1;
		} finally {
			statement.close();
		}
		if (id < 0) {
			id = db.insert("cameras", null, values);
		} else {
			// The match keeps its id and gets every column overwritten, file_id and tile included.
			db.update("cameras", values, "id = ?", new String[]{Long.toString(id)});
		}
		return id;
	}

	/**
	 * Deletes every stored camera and returns how many there were.
	 */
	@Override
	public int deleteAllCameras() {
		// Passing "1" rather than null as the where clause makes delete report the number of rows
		// removed.
		return mDatabaseHelper.getWritableDatabase().delete("cameras", "1", null);
	}

	/**
	 * Returns the id of the files row with this name, inserting it first if there is none.
	 */
	@Override
	public long getOrInsertFile(final String pName) {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		final SQLiteStatement statement = db.compileStatement("SELECT id FROM files WHERE name = ? LIMIT 1");
		try {
			statement.bindString(1, pName);
			// Found: the id is returned and finally closes the statement. Not found: the insert
			// runs inside catch, before finally.
			return statement.simpleQueryForLong();
		} catch (final SQLiteDoneException e) {
			final ContentValues values = new ContentValues();
			values.put("name", pName);
			return db.insert("files", null, values);
		} finally {
			statement.close();
		}
	}

	/**
	 * The next batch of track rows with an id above pLastId, in id order, with the given columns,
	 * limited to the date span (a null date leaves that end open).
	 */
	@Override
	public Cursor getTracks(final String[] pColumns, final long pLastId, final Date pStartDate, final Date pEndDate) {
		final ArrayList<String> args = new ArrayList<String>();
		// Example: with ids 1 to 2500 and pLastId 0, three calls give 1–1000, 1001–2000 and
		// 2001–2500, each passing the last id of the batch before.
		args.add(Long.toString(pLastId));
		// Arguments follow the ? order: the id first, then the start and end dates when present.
		final String selection = "id > ?" + dateSelection(pStartDate, pEndDate, args);
		return mDatabaseHelper.getReadableDatabase().query("tracks", pColumns, selection,
				args.toArray(new String[args.size()]), null, null, "id", Integer.toString(TRACK_BATCH_SIZE));
	}

	/**
	 * Number of track rows in the date span (null dates: all of them).
	 */
	@Override
	public long getTrackCount(final Date pStartDate, final Date pEndDate) {
		final ArrayList<String> args = new ArrayList<String>();
		// The leading "1" gives dateSelection's " AND ..." clauses something to join; with both
		// dates null it counts every row.
		final String selection = "1" + dateSelection(pStartDate, pEndDate, args);
		return DatabaseUtils.queryNumEntries(mDatabaseHelper.getReadableDatabase(), "tracks", selection,
				args.toArray(new String[args.size()]));
	}

	/**
	 * { database size, free space on the app's internal storage where the database lives }, both in
	 * megabytes.
	 */
	@Override
	public int[] getStorage() {
		final File database = mContext.getDatabasePath(DatabaseHelper.DATABASE_NAME);
		// Example: 5,242,880 bytes gives 5; a database file that does not exist yet has length 0.
		final int databaseMegaBytes = (int) (database.length() / MEGABYTE);
		final int availableMegaBytes = (int) (mContext.getFilesDir().getUsableSpace() / MEGABYTE);
		return new int[]{databaseMegaBytes, availableMegaBytes};
	}

	/**
	 * True when no cameras are stored.
	 */
	@Override
	public boolean isEmpty() {
		// Counts cameras only; tracks and suggestions do not change it.
		return DatabaseUtils.queryNumEntries(mDatabaseHelper.getReadableDatabase(), "cameras") == 0;
	}

	/**
	 * No caller: ImportActivity runs an ImportThread per file itself.
	 */
	@Override
	public int importFile(final String pFilePath, final boolean pImportTracks, final Handler pHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Commits the cameras written on this thread since the import began.
	 */
	@Override
	public void finishImport() {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		// With no open transaction, e.g. after an import that wrote no cameras, nothing happens.
		if (db.inTransaction()) {
			// Marking success before ending is what makes the end commit rather than roll back.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Writes the tracks in the date span (null dates: all) into the export folder with the
	 * exporter, on a new thread.
	 */
	@Override
	public void exportTracks(final IExporter pExporter, final Date pStartDate, final Date pEndDate) {
		final File folder = getExportFolder();
		folder.mkdirs();
		// Returns once the thread starts; the caller is not told here when writing ends.
		new Thread(new ExportThread(mContext, this, folder, pExporter, pStartDate, pEndDate)).start();
	}

	@Override
	public boolean exportFolderExists() {
		return getExportFolder().exists();
	}

	/**
	 * Deletes the tracks in the date span (null dates: all) on a new, already started thread.
	 */
	@Override
	public Thread deleteTrack(final Date pStartDate, final Date pEndDate) {
		// The thread is returned so a caller can join it and wait for the deletion.
		final Thread thread = new Thread() {
			@Override
			public void run() {
				final ArrayList<String> args = new ArrayList<String>();
				final String selection = "1" + dateSelection(pStartDate, pEndDate, args);
				final int count = mDatabaseHelper.getWritableDatabase().delete("tracks", selection,
						args.toArray(new String[args.size()]));
				Log.i(TAG, "Deleted " + count + " tracks");
			}
		};
		thread.start();
		return thread;
	}

	/**
	 * Columns _id and text (index 1) of the suggestions containing pQuery, most recently used
	 * first.
	 */
	@Override
	public Cursor getRoutingSuggestions(final String pQuery) {
		// The query is wrapped in %, so an empty query lists every suggestion, % and _ typed by
		// the user act as wildcards, and ASCII case is ignored. _id DESC orders suggestions with
		// the same last_used, newest first.
		return mDatabaseHelper.getReadableDatabase().query("search_suggestions", new String[]{"_id", "text"},
				"text LIKE ?", new String[]{"%" + pQuery + "%"}, null, null, "last_used DESC, _id DESC");
	}

	/**
	 * Stores the suggestion if it is new. With addToRecentSearches its last use becomes now, so it
	 * leads the suggestions; otherwise an existing one keeps its place and a new one goes last.
	 * Returns the row id.
	 */
	@Override
	public long addOrUpdateRoutingSuggestion(final String pSuggestion, final boolean addToRecentSearches) {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		final SQLiteStatement statement = db.compileStatement("SELECT _id FROM search_suggestions WHERE text = ? LIMIT 1");
		long id;
		try {
			statement.bindString(1, pSuggestion);
			id = statement.simpleQueryForLong();
		} catch (final SQLiteDoneException e) {
			id = -1;
		} finally {
			statement.close();
		}
		final ContentValues values = new ContentValues();
		if (id < 0) {
			values.put("text", pSuggestion);
			// 0 puts a suggestion saved without a search below every searched one in the last_used
			// DESC order.
			values.put("last_used", addToRecentSearches ? System.currentTimeMillis() : 0L);
			id = db.insert("search_suggestions", null, values);
		} else if (addToRecentSearches) {
			values.put("last_used", System.currentTimeMillis());
			db.update("search_suggestions", values, "_id = ?", new String[]{Long.toString(id)});
		}
		return id;
	}

	@Override
	public void alert(final int pToastCriteria, final int pResourceId) {
		// Resolves the resource text, then acts as the String overload.
		alert(pToastCriteria, mContext.getString(pResourceId));
	}

	/**
	 * Shows the text in the export notification; criteria of Log.DEBUG and above (start, end,
	 * errors) also toast it, Log.VERBOSE (progress) does not.
	 */
	@Override
	public void alert(final int pToastCriteria, final String pString) {
		// One notification id for every export message, so each replaces the last.
		mNotificationManager.notify(R.string.export_notification_title, new ExportNotification(mContext, pString));
		// Log priorities rise from VERBOSE (2) through DEBUG (3) to ERROR (6); e.g. Log.INFO (4)
		// toasts.
		if (pToastCriteria >= Log.DEBUG) {
			mToaster.toast(pString);
		}
	}

	/**
	 * " AND time >= ? AND time <= ?" for the dates that are not null, their values added to pArgs.
	 */
	private static String dateSelection(final Date pStartDate, final Date pEndDate, final ArrayList<String> pArgs) {
		final StringBuilder selection = new StringBuilder();
		// Both ends are inclusive and compare epoch milliseconds with the fix time column.
		// Example: only a start date gives " AND time >= ?" and one argument; both dates give two,
		// start first.
		if (pStartDate != null) {
			selection.append(" AND time >= ?");
			pArgs.add(Long.toString(pStartDate.getTime()));
		}
		if (pEndDate != null) {
			selection.append(" AND time <= ?");
			pArgs.add(Long.toString(pEndDate.getTime()));
		}
		return selection.toString();
	}
}
