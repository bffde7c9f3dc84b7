/*
 * Opens and versions the SQLite database holding cameras, tracks, import file names and search
 * suggestions, creating tables and indexes on first use. An upgrade from any older version adds
 * the zoom-14 tile columns to cameras and then reruns the creation statements. Their IF NOT EXISTS
 * clauses make them add only what is missing.
 */
package com.garrovan.myspd.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.util.Ln;

@Singleton
public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "myspeed.db";
	private static final int DATABASE_VERSION = 15;

	@Inject
	public DatabaseHelper(Context context) {
		this(context, false);
	}

	/**
	 * Constructor.
	 */
	public DatabaseHelper(Context context, boolean pIsTest) {
		// A null name makes SQLiteOpenHelper open an in-memory database, so test instances leave
		// no file behind.
		super(context, pIsTest ? null : DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.
	 * SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase pDatabase) {
		Ln.i("Creating database");
		// x14 and y14 store the zoom-14 tile indices that camera lookups by tile filter on.
		pDatabase.execSQL("CREATE TABLE IF NOT EXISTS cameras (id INTEGER PRIMARY KEY AUTOINCREMENT,latitude REAL,longitude REAL,type INTEGER,speed INTEGER,file_id INTEGER,x14 INTEGER,y14 INTEGER);");
		pDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx_cameras_latitude ON cameras (latitude);");
		pDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx_cameras_longitude ON cameras (longitude);");
		pDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx_cameras_x14 ON cameras (x14);");
		pDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx_cameras_y14 ON cameras (y14);");
		pDatabase.execSQL("CREATE TABLE IF NOT EXISTS tracks (id INTEGER PRIMARY KEY AUTOINCREMENT,time INTEGER,system_time INTEGER,latitude REAL,longitude REAL,provider TEXT,speed INTEGER,accuracy INTEGER,altitude INTEGER);");
		pDatabase.execSQL("CREATE TABLE IF NOT EXISTS files (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT);");
		pDatabase.execSQL("CREATE TABLE IF NOT EXISTS search_suggestions (_id INTEGER PRIMARY KEY AUTOINCREMENT,text TEXT,last_used INTEGER);");
		pDatabase.execSQL("CREATE INDEX IF NOT EXISTS idx_suggestions_last_used ON search_suggestions (last_used);");
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
		Ln.i("Upgrading database from version %d to %d", pOldVersion, pNewVersion);
		try {
			// Adding a column that already exists throws SQLException, which is ignored so the
			// upgrade works from any older version. The columns must exist before onCreate runs:
			// CREATE TABLE IF NOT EXISTS leaves an existing table as it is, and the x14/y14 index
			// statements would then fail. Rows upgraded this way keep NULL tile columns until the
			// migration in CameraDatabaseReader fills them.
			pDatabase.execSQL("ALTER TABLE cameras ADD COLUMN x14 INTEGER");
		} catch (final SQLException e) {
		}
		try {
			pDatabase.execSQL("ALTER TABLE cameras ADD COLUMN y14 INTEGER");
		} catch (final SQLException e) {
		}
		onCreate(pDatabase);
	}
}
