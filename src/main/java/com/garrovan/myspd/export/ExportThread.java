package com.garrovan.myspd.export;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;
import com.garrovan.myspd.TimeDifferenceString;
import com.garrovan.myspd.data.IDataService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * Thread in charge of exporting MySpeed data into an external file format.
 */
public class ExportThread implements MySpeedConstants, Runnable {

	/** Tag for logging. */
	private static final String TAG = ExportThread.class.getSimpleName();
	
	/** Application resources. */
	private final Resources mResources;
	
	/** MySPD data service. */
	private final IDataService mDataService;
	
	/** Target folder for exported files. */
	private final File mExportFolder;
	
	/** Exporter subclass. */
	private final IExporter mExporter;
	
	/** Date span, start date (could be null). */
	private final Date mStartDate;
	
	/** Date span, end date (could be null). */
	private final Date mEndDate;
	
	/**
	 * Construct a new export thread.
	 * 
	 * @param pContext Application Context.
	 * @param pDataService Data Service.
	 * @param pExportFolder target folder for exported files.
	 * @param pExporter Exporter subclass.
	 * @param pStartDate Date span start date, optional, null to start with first
	 * 		record in the database. 
	 * @param pEndDate Date span end date, optional, null to end with last 
	 * 		record in the database.
	 */
	public ExportThread(final Context pContext, final IDataService pDataService, 
			final File pExportFolder, final IExporter pExporter,
			final Date pStartDate, final Date pEndDate) {
		mResources = pContext.getResources();
		mDataService = pDataService;
		mExportFolder = pExportFolder;
		mExporter = pExporter;
		mStartDate = pStartDate;
		mEndDate = pEndDate;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Wait briefly before starting the export
		SystemClock.sleep(500);
		
		final long count = mDataService.getTrackCount(mStartDate, mEndDate);
		final int maxRowsPerFile = mExporter.maxRowsPerFile();
		// For example, 130000 records with 65534 per file give 1 + 1 = 2 files, and so do 131068.
		// With no records this is still 1.
		final int totalFiles = (int) ((count - 1) / maxRowsPerFile) + 1;
		
		Log.d(TAG, "count=" + count 
				+ " maxRowsPerFile=" + maxRowsPerFile 
				+ " totalFiles=" + totalFiles);
		FileOutputStream fileOutputStream = null;
		BufferedWriter bufferedWriter = null;
		// The id of the last exported row, handed to getTracks so that each new batch continues
		// after it.
		long lastId = 0;
		Cursor cursor = null;
		try {			
			int rowNum = 0;
			final long start = System.currentTimeMillis();
			while (true) {
				// A new batch is queried only while fewer rows were written than counted.
				// Otherwise cursor stays null and the else branch ends the loop.
				if (rowNum < count) {
					cursor = mDataService.getTracks(mExporter.getColumns(), 
							lastId, mStartDate, mEndDate);
				}
				// An empty batch also ends the export.
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// Row 0 and every maxRowsPerFile-th row start a new file, after the
						// previous file is closed.
						if (rowNum % maxRowsPerFile == 0) {
							if (bufferedWriter != null) {
								try {
									bufferedWriter.close();
								} catch (IOException e) {
									Log.e(TAG, "Error closing file", e);
								}
							}		
							if (fileOutputStream != null) {
								try {
									fileOutputStream.close();
								} catch (IOException e) {
									Log.e(TAG, "Error closing file", e);
								}
							}
							
							// new file
							final File f = new File(mExportFolder, mExporter.getFilename(
									rowNum / maxRowsPerFile + 1, totalFiles));
							Log.d(TAG, "file=" + f);
							fileOutputStream = new FileOutputStream(f);
							bufferedWriter = new BufferedWriter(new OutputStreamWriter(
									fileOutputStream), 8192);
							mExporter.exportHeader(bufferedWriter);
							if (rowNum == 0) {
								// The start alert is sent only once, with the first file.
								mDataService.alert(Log.DEBUG, R.string.start_export);
							}
						}
						// A failing row is logged and skipped but still counted, so the export
						// continues.
						try {
							lastId = mExporter.exportRow(bufferedWriter, cursor);
						} catch (Exception e) {
							Log.w(TAG, "Error exporting row " + rowNum, e);
						}
						rowNum++;
						// Progress is reported every 100 rows.
						if (rowNum % 100 == 0) {
							final String text = String.format(
									mResources.getString(R.string.export_progress),
									Integer.valueOf(rowNum), 
									Long.valueOf(count));
							mDataService.alert(Log.VERBOSE, text);
						}
					}
					// Set to null after closing so that the finally block does not close it again.
					cursor.close();
					cursor = null;

				} else {
					// Exit the while loop; with no rows no file was opened.
					if (bufferedWriter != null) {
						mExporter.exportFooter(bufferedWriter);
					}
					final long diff = System.currentTimeMillis() - start;
					final String diffString = TimeDifferenceString.difference(
							mResources, diff);
					Log.i(TAG, "Finished export in " + diffString 
							+ " (" + diff + ")");
					final String text = String.format(mResources.getString(R.string.finished_export),
							Integer.valueOf(rowNum), diffString);
					mDataService.alert(Log.DEBUG, text);
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error exporting", e);
			mDataService.alert(Log.DEBUG, "Error exporting: " + e);
		} finally {
			// Whatever is still open after an error is closed here. Each close is guarded on its
			// own, so one failure does not skip the rest.
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e(TAG, "Error closing cursor", e);
				}
			}
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing file", e);
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing file", e);
				}
			}
		}
	}

}
