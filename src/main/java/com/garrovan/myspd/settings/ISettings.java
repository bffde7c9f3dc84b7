/*
 * Declares the settings contract the app codes against: getters for cached preference values,
 * setters that save them, one-time flags such as terms accepted, usage counters, and a listener
 * registry. Settings is the implementation shown, and the settings screens receive it by injection
 * as ISettings.
 */
package com.garrovan.myspd.settings;

import android.content.SharedPreferences;
import android.net.Uri;

public interface ISettings {
	public void initAlertSound();
	public boolean shownDiscontinueDialog();
	public void setShownDiscontinueDialog();
	public boolean acceptedTerms();
	public void setTermsAccepted();
	/**
	 * In Settings this stores pStep only when it is greater than the stored step, and then returns
	 * text of the form new (old). Otherwise it returns null and stores nothing.
	 */
	public String setFunnelStepIfGreaterThan(int pStep);
	public long getTimeSinceFirstUse();
	/**
	 * Settings writes the incremented count and returns the new value, so the first call on a
	 * fresh install returns 1.
	 */
	public int incrementCountOfTimesUsed();
	public String getTileSource();
	public void setTileSource(String pTileSource);
	public String getLastKnownVersion();
	public void setLastKnownVersion(String pVersion);
	public boolean getMetric();
	public String getSpeedSize();
	public int getZoomLevel();
	public void setZoomLevel(int pZoomLevel);
	public boolean getKeepScreenOn();
	public boolean getRecordTrack();
	public void setRecordTrack(boolean pRecordTrack);
	public boolean getShowTrack();
	public boolean getAheadUp();
	public void setAheadUp(boolean pAheadUp);
	public boolean getShowSatellite();
	public boolean getShowTrafficLayer();
	public boolean getRunInBackground();
	public void setRunInBackground(boolean pRunInBackground);
	
	public int getAlertVolume();
	public boolean getAdjustVolume();
	public boolean getOnScreenAlert();
	public boolean getDontLoopAlertSound();
	public Uri getAlertSound();
	



	public boolean onlyUsedImportedData();
	public boolean forceGoogleV1();
	public boolean forceGoogleV2();

	/**
	 * Settings notifies listeners added here only after it has refreshed its own cached value for
	 * the changed key.
	 */
	public void registerOnSharedPreferenceChangeListener(
			SharedPreferences.OnSharedPreferenceChangeListener pListener);

	public void unRegisterOnSharedPreferenceChangeListener(
			SharedPreferences.OnSharedPreferenceChangeListener pListener);
}
