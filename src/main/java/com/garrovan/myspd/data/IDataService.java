/*
 * Declares a deprecated data service. It covers imported file lists, stored tracks with date-range
 * queries and counts, camera insert, update and delete, file records, storage figures, file import
 * and track export, track deletion, routing search suggestions and user alerts given as a resource
 * id or as a string.
 */
package com.garrovan.myspd.data;

import android.database.Cursor;
import android.location.Location;
import android.os.Handler;

import com.garrovan.myspd.Camera;
import com.garrovan.myspd.export.IExporter;
import com.garrovan.myspd.impoort.ImportFileType;

import java.util.Date;
import java.util.Map;

/**
 * Interface to Data Service.
 */
@Deprecated
public interface IDataService {
	Map<String, ImportFileType> getImportFiles();

	void updateImportFiles(Map<String, ImportFileType> pFiles);

	long addTrack(Location location);

	long updateOrInsertCamera(Camera pCamera);

	int deleteAllCameras();

	long getOrInsertFile(String pName);

	Cursor getTracks(String[] pColumns, long pLastId, Date pStartDate, Date pEndDate);

	long getTrackCount(Date pStartDate, Date pEndDate);

	int[] getStorage();

	boolean isEmpty();

	int importFile(String pFilePath, boolean pImportTracks, Handler pHandler);

	void finishImport();

	void exportTracks(IExporter pExporter, Date pStartDate, Date pEndDate);

	boolean exportFolderExists();

	Thread deleteTrack(Date pStartDate, Date pEndDate);

	Cursor getRoutingSuggestions(String pQuery);

	long addOrUpdateRoutingSuggestion(String pSuggestion, boolean addToRecentSearches);

	void alert(int pToastCriteria, int pResourceId);

	void alert(int pToastCriteria, String pString);
}
