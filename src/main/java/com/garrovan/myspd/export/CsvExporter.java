package com.garrovan.myspd.export;

import android.database.Cursor;

import com.garrovan.myspd.MySpeedConstants;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * CSV exporter. Columns are separated by ';'. This
 * exporter also adds additional information (formatted time, speed, map link)
 * for usability.
 */
public class CsvExporter extends AbstractExporter implements MySpeedConstants {

	/** Separator for columns within a row. */
	private static final String CSV_SEPARATOR = ";";
	
	/** Additional columns we add to the export. */
	private static final String EXTRA_COLUMNS = "date/time;speed (mph);speed (km/h)" 
		+ ";map";
	
	/** URL for generating a map. */
	private static final String MAPS_URL = "http://maps.google.com/maps?"
		+ "z=17&ll=";
	
	/** Indices of various columns in the sample record. */
	private static final int COLUMN_ID = 0;
	private static final int COLUMN_TIME = 1;
	private static final int COLUMN_LATITUDE = 2;
	private static final int COLUMN_LONGITUDE = 3;
	/**
	 * These indices must follow the order of mColumns; "speed" is the sixth entry, hence 5.
	 */
	private static final int COLUMN_SPEED = 5;
	
	/** The database columns we export. */
	private static final String[] mColumns = new String[] { "id", "time",
		"latitude", "longitude", "provider", "speed", "accuracy", "altitude" };
	
	/** Human-readable date and time format. */
	private static final SimpleDateFormat NICE_DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	static {
		// Formatted in UTC, so the date/time column does not depend on the device time zone.
		NICE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * CSV files with one row per speed record.
	 */
	@Override
	public int maxRowsPerFile() {
		// Each file holds a header line plus at most this many record rows.
		return 65534;
	}
	
	/* (non-Javadoc)
	 * @see com.garrovan.myspd.export.IExporter#getColumns()
	 */
	@Override
	public String[] getColumns() {
		return mColumns;
	}

	/* (non-Javadoc)
	 * @see com.garrovan.myspd.export.AbstractExporter#getFilenameExtension()
	 */
	@Override
	public String getFilenameExtension() {
		return ".csv";
	}
	
	/* (non-Javadoc)
	 * @see com.garrovan.myspd.export.IExporter#exportHeader(java.io.BufferedWriter)
	 */
	@Override
	public void exportHeader(final BufferedWriter pBufferedWriter) throws IOException {
		// Every database column is followed by a separator, so EXTRA_COLUMNS lines up with the
		// extra values that exportRow writes after the same prefix.
		final int columnCount = mColumns.length;
		for (int i = 0; i < columnCount; i++) {
			pBufferedWriter.write(mColumns[i]);
			pBufferedWriter.write(CSV_SEPARATOR);
		}
		pBufferedWriter.write(EXTRA_COLUMNS);
		pBufferedWriter.newLine();
	}
	
	/* (non-Javadoc)
	 * @see com.garrovan.myspd.export.IExporter#exportFooter(java.io.BufferedWriter)
	 */
	@Override
	public void exportFooter(final BufferedWriter pBufferedWriter) {
		// CSV files have no footer
	}
	
	/* (non-Javadoc)
	 * @see com.garrovan.myspd.export.IExporter#exportRow(java.io.BufferedWriter, android.database.Cursor)
	 */
	@Override
	public long exportRow(final BufferedWriter pBufferedWriter, final Cursor pCursor) 
	throws IOException {
		final int columnCount = mColumns.length;
		for (int i = 0; i < columnCount; i++) {
			// Columns are read by position, so the cursor must be queried with getColumns() in
			// this order.
			String value = pCursor.getString(i);
			// A null cell becomes an empty field instead of the text "null".
			if (value == null) {
				value = "";
			}
			pBufferedWriter.write(value);
			pBufferedWriter.write(CSV_SEPARATOR);
		}
		final long time = pCursor.getLong(COLUMN_TIME);
		// The long is boxed, and DateFormat.format treats a Number as epoch milliseconds.
		pBufferedWriter.write(NICE_DATE_FORMAT.format(time));
		final float speed = pCursor.getFloat(COLUMN_SPEED);
		pBufferedWriter.write(CSV_SEPARATOR);
		// Treats speed as metres per second: 10 m/s gives 22.369363 mph and 36.0 km/h. A negative
		// speed leaves both cells empty.
		pBufferedWriter.write(speed >= 0 ? Float.toString(2.2369363F * speed)
				: "");
		pBufferedWriter.write(CSV_SEPARATOR);
		pBufferedWriter.write(speed >= 0 ? Float.toString(3.6F * speed)
				: "");
		final double lat = pCursor.getDouble(COLUMN_LATITUDE);
		final double lon = pCursor.getDouble(COLUMN_LONGITUDE);
		final String url = MAPS_URL + lat + "," + lon; 
		pBufferedWriter.write(CSV_SEPARATOR);
		pBufferedWriter.write(url);
		pBufferedWriter.newLine();
		// Returns the record id so the caller can continue the next batch after this row.
		return pCursor.getLong(COLUMN_ID);
	}

}
