/*
 * Keeps a typed, in-memory copy of each app preference backed by SharedPreferences and exposes it
 * through the ISettings getters and setters. Each value is wrapped in a Setting subclass that
 * resolves its key and default from a literal or a resource, reads the stored value once when
 * built, and writes through with commit on set. The singleton registers itself as the store's
 * change listener. On a change it looks up the key in a key-to-setting map, re-reads that one
 * value, then forwards the event to its own listeners. Construction also runs one-off migrations
 * of older keys and values.
 */
package com.garrovan.myspd.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.garrovan.myspd.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import roboguice.util.Ln;

@Singleton
public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener, ISettings {
	/**
	 * Used when no zoom level has been stored yet.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 17;

	/**
	 * Legacy key read only by doMigrations; when true, it marks the terms as accepted.
	 */
	private static final String SKIP_TERMS_PREFERENCE = "skip_terms_preference";
	private static final String TIMES_USED_PREFERENCE = "times_used_preference";
	private static final String TIME_OF_FIRST_USE_PREFERENCE = "time_of_first_use_preference";
	private static final String LAST_FUNNEL_STEP_PREFERENCE = "last_funnel_step_preference";
	private static final String ACCEPTED_TERMS_PREFERENCE = "accepted_terms_preference";
	private static final String SHOWN_DISCONTINUE_DIALOG_PREFERENCE = "shown_discontinue_dialog_preference";
	private static final String CURRENT_ZOOM_LEVEL_PREFERENCE = "current_zoom_level";
	private static final String LAST_KNOWN_VERSION_PREFERENCE = "last_known_version";
	/**
	 * Public, unlike the other literal keys, so code outside this class can refer to the key
	 * behind onlyUsedImportedData.
	 */
	public static final String ONLY_USED_IMPORTED_DATA_PREFERENCE = "only_used_imported_data_preference";
	private static final String FORCE_GOOGLE_V1_PREFERENCE = "force_google_v1_preference";
	private static final String FORCE_GOOGLE_V2_PREFERENCE = "force_google_v2_preference";

	private final SharedPreferences mPreferences;
	private final Resources mResources;
	/**
	 * Maps each preference key to its Setting so onSharedPreferenceChanged can refresh only the
	 * changed value. A setting left out of this map keeps its cached value when the store changes
	 * from elsewhere.
	 */
	private final HashMap<String, Setting> mSettings = new HashMap<String, Setting>();
	/**
	 * These listeners are kept here instead of being registered with the store, so they hear about
	 * a change only after the cache has been updated.
	 */
	private final ArrayList<OnSharedPreferenceChangeListener> mListeners = new ArrayList<OnSharedPreferenceChangeListener>();

	/**
	 * Holds one preference: its key, its default and a cached value read from the store.
	 * Subclasses supply the typed read, the resource lookup for defaults and the write.
	 * Constructors call these abstract methods, which works because the subclasses use only
	 * mResources and mPreferences. Both are assigned before any Setting is built.
	 */
	private abstract class Setting<T> {
		final T defaultValue;
		final String key;
		T value;

		/**
		 * The default must be resolved before value, because get() falls back to it.
		 */
		protected Setting(int pKeyResourceKey, int pDefaultValueResourceKey) {
			key = mResources.getString(pKeyResourceKey);
			defaultValue = get(pDefaultValueResourceKey);
			value = get();
		}

		protected Setting(int pKeyResourceKey, T pDefaultValue) {
			// Resolves the key resource, then delegates to the literal-key constructor.
			this(mResources.getString(pKeyResourceKey), pDefaultValue);
		}

		protected Setting(String pKey, T pDefaultValue) {
			key = pKey;
			defaultValue = pDefaultValue;
			value = get();
		}

		/**
		 * Re-reads the store so the cache matches whatever was written, whether by this class or
		 * by a preference screen.
		 */
		void onChange() {
			value = get();
		}

		abstract T get(int pResourceKey);

		abstract T get();

		abstract void set(T pValue);
	}

	private class BooleanSetting extends Setting<Boolean> {
		protected BooleanSetting(int pKeyResourceKey, int pDefaultValueResourceKey) {
			super(pKeyResourceKey, pDefaultValueResourceKey);
		}

		protected BooleanSetting(String pKey, boolean pDefaultValue) {
			super(pKey, pDefaultValue);
		}

		@Override
		Boolean get(int pResourceKey) {
			return mResources.getBoolean(pResourceKey);
		}

		@Override
		Boolean get() {
			return mPreferences.getBoolean(key, defaultValue);
		}

		@Override
		void set(Boolean pValue) {
			// Caches the value first, then commits synchronously. The commit can also fire
			// onSharedPreferenceChanged, which re-reads the same value.
			value = pValue;
			mPreferences.edit().putBoolean(key, pValue).commit();
		}
	}

	private class IntegerSetting extends Setting<Integer> {
		protected IntegerSetting(String pKey, int pDefaultValue) {
			super(pKey, pDefaultValue);
		}

		private IntegerSetting(int pKeyResourceKey, Integer pDefaultValue) {
			super(pKeyResourceKey, pDefaultValue);
		}

		@Override
		Integer get(int pResourceKey) {
			return mResources.getInteger(pResourceKey);
		}

		@Override
		Integer get() {
			return mPreferences.getInt(key, defaultValue);
		}

		@Override
		void set(Integer pValue) {
			value = pValue;
			mPreferences.edit().putInt(key, pValue).commit();
		}
	}

	private class LongSetting extends Setting<Long> {
		protected LongSetting(String pKey, long pDefaultValue) {
			super(pKey, pDefaultValue);
		}

		@Override
		Long get(int pResourceKey) {
			// Integer resources are widened to long.
			return Long.valueOf(mResources.getInteger(pResourceKey));
		}

		@Override
		Long get() {
			return mPreferences.getLong(key, defaultValue);
		}

		@Override
		void set(Long pValue) {
			value = pValue;
			mPreferences.edit().putLong(key, pValue).commit();
		}
	}

	private class StringSetting extends Setting<String> {
		protected StringSetting(int pKeyResourceKey, int pDefaultValueResourceKey) {
			super(pKeyResourceKey, pDefaultValueResourceKey);
		}

		public StringSetting(int pKeyResourceKey, String pDefaultValue) {
			super(pKeyResourceKey, pDefaultValue);
		}

		protected StringSetting(String pKey, String pDefaultValue) {
			super(pKey, pDefaultValue);
		}

		@Override
		String get(int pResourceKey) {
			return mResources.getString(pResourceKey);
		}

		@Override
		String get() {
			// Returns null when nothing is stored and the default is null, as with the last known
			// version.
			return mPreferences.getString(key, defaultValue);
		}

		@Override
		void set(String pValue) {
			value = pValue;
			mPreferences.edit().putString(key, pValue).commit();
		}
	}

	private final BooleanSetting mShownDiscontinueDialog;
	private final BooleanSetting mAcceptedTerms;
	private final IntegerSetting mLastFunnelStep;
	private final LongSetting mTimeOfFirstUse;
	private final IntegerSetting mTimesUsed;
	private final StringSetting mTileSource;
	private final StringSetting mLastKnownVersion;
	private final StringSetting mMetric;
	private final StringSetting mSpeedSize;
	private final IntegerSetting mZoomLevel;
	private final BooleanSetting mKeepScreenOn;
	private final BooleanSetting mRecordTrack;
	private final BooleanSetting mShowTrack;
	private final BooleanSetting mAheadUp;
	private final BooleanSetting mShowSatellite;
	private final BooleanSetting mShowTrafficLayer;
	private final BooleanSetting mRunInBackground;
	private final BooleanSetting mAdjustVolume;
	private final BooleanSetting mOnScreenAlert;
	private final IntegerSetting mAlertVolume;
	private final BooleanSetting mDontLoopAlertSound;
	private final StringSetting mAlertSound;
	private final BooleanSetting mForceGoogleV1;
	private final BooleanSetting mForceGoogleV2;
	private final BooleanSetting mOnlyUsedImportedData;

	@Inject
	public Settings(Context pContext, SharedPreferences pSharedPreferences) {
		mPreferences = pSharedPreferences;
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		// Must be assigned before any Setting below is built, because their constructors read
		// resources.
		mResources = pContext.getResources();

		// Picks the key for the discontinue-dialog flag. After a fixed cutover date the key gets a
		// _2 suffix, so a flag saved under the plain key is ignored and the dialog counts as not
		// yet shown.
		Calendar currentCalanear = Calendar.getInstance();
		Calendar discontinueDialogCutoverCalanear = Calendar.getInstance();
		discontinueDialogCutoverCalanear.set(2017, 0, 2);
		String discontinueKey = SHOWN_DISCONTINUE_DIALOG_PREFERENCE;
		if (currentCalanear.after(discontinueDialogCutoverCalanear))
			discontinueKey = discontinueKey + "_2";

		mShownDiscontinueDialog = new BooleanSetting(discontinueKey, false);
		mSettings.put(mShownDiscontinueDialog.key, mShownDiscontinueDialog);

		mAcceptedTerms = new BooleanSetting(ACCEPTED_TERMS_PREFERENCE, false);
		mSettings.put(mAcceptedTerms.key, mAcceptedTerms);
		
		mLastFunnelStep = new IntegerSetting(LAST_FUNNEL_STEP_PREFERENCE, 0);
		mSettings.put(mLastFunnelStep.key, mLastFunnelStep);
		
		// On the first use the default, the time this object was built, is stored, so later starts
		// count from then and write nothing.
		mTimeOfFirstUse = new LongSetting(TIME_OF_FIRST_USE_PREFERENCE, System.currentTimeMillis());
		if (!mPreferences.contains(TIME_OF_FIRST_USE_PREFERENCE))
			mTimeOfFirstUse.set(mTimeOfFirstUse.value);
		mSettings.put(mTimeOfFirstUse.key, mTimeOfFirstUse);
		
		// Not added to mSettings, so its cache changes only through incrementCountOfTimesUsed on
		// this instance.
		mTimesUsed = new IntegerSetting(TIMES_USED_PREFERENCE, 0);
		
		// The default tile source name comes from a string resource; doMigrations may rewrite the
		// stored value.
		mTileSource = new StringSetting(R.string.tile_source_preference, R.string.tile_source_default_key);
		mSettings.put(mTileSource.key, mTileSource);

		// The default is null, so getLastKnownVersion returns null until a version is stored.
		mLastKnownVersion = new StringSetting(LAST_KNOWN_VERSION_PREFERENCE, null);
		mSettings.put(mLastKnownVersion.key, mLastKnownVersion);

		mMetric = new StringSetting(R.string.metric_preference, R.string.metric_default_key);
		mSettings.put(mMetric.key, mMetric);

		mSpeedSize = new StringSetting(R.string.speed_size_preference, R.string.speed_size_default_key);
		mSettings.put(mSpeedSize.key, mSpeedSize);

		mZoomLevel = new IntegerSetting(CURRENT_ZOOM_LEVEL_PREFERENCE, DEFAULT_ZOOM_LEVEL);
		mSettings.put(mZoomLevel.key, mZoomLevel);

		mKeepScreenOn = new BooleanSetting(R.string.keep_screen_on_preference, R.bool.keep_screen_on_default);
		mSettings.put(mKeepScreenOn.key, mKeepScreenOn);

		mRecordTrack = new BooleanSetting(R.string.record_track_preference, R.bool.record_track_default);
		mSettings.put(mRecordTrack.key, mRecordTrack);

		mShowTrack = new BooleanSetting(R.string.show_track_preference, R.bool.show_track_default);
		mSettings.put(mShowTrack.key, mShowTrack);

		mAheadUp = new BooleanSetting(R.string.ahead_up_preference, R.bool.ahead_up_default);
		mSettings.put(mAheadUp.key, mAheadUp);

		mShowSatellite = new BooleanSetting(R.string.satellite_layer_preference, R.bool.satellite_layer_default);
		mSettings.put(mShowSatellite.key, mShowSatellite);

		mShowTrafficLayer = new BooleanSetting(R.string.traffic_layer_preference, R.bool.traffic_layer_default);
		mSettings.put(mShowTrafficLayer.key, mShowTrafficLayer);

		mRunInBackground = new BooleanSetting(R.string.background_preference, R.bool.background_default);
		mSettings.put(mRunInBackground.key, mRunInBackground);

		mAdjustVolume = new BooleanSetting(R.string.alert_adjust_volume_preference, R.bool.alert_adjust_volume_default);
		mSettings.put(mAdjustVolume.key, mAdjustVolume);

		mOnScreenAlert = new BooleanSetting(R.string.alert_on_screen_preference, R.bool.alert_on_screen_default);
		mSettings.put(mOnScreenAlert.key, mOnScreenAlert);

		// Computed before mAlertVolume exists because the migration may also store the converted
		// value under the new key, which the setting then reads.
		int alertVolumeLevelDefault = getAlertVolumeLevelDefault(pContext);
		mAlertVolume = new IntegerSetting(R.string.alert_volume_percentage_preference, alertVolumeLevelDefault);
		mSettings.put(mAlertVolume.key, mAlertVolume);

		mDontLoopAlertSound = new BooleanSetting(R.string.alert_no_loop_preference, R.bool.alert_no_loop_default);
		mSettings.put(mDontLoopAlertSound.key, mDontLoopAlertSound);

		// Stored as a URI string that defaults to the system default notification sound;
		// getAlertSound parses it back.
		mAlertSound = new StringSetting(R.string.alert_sound_preference, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		mSettings.put(mAlertSound.key, mAlertSound);

		mForceGoogleV1 = new BooleanSetting(FORCE_GOOGLE_V1_PREFERENCE, false);
		mSettings.put(mForceGoogleV1.key, mForceGoogleV1);

		mForceGoogleV2 = new BooleanSetting(FORCE_GOOGLE_V2_PREFERENCE, false);
		mSettings.put(mForceGoogleV2.key, mForceGoogleV2);

		mOnlyUsedImportedData = new BooleanSetting(ONLY_USED_IMPORTED_DATA_PREFERENCE, false);
		mSettings.put(mOnlyUsedImportedData.key, mOnlyUsedImportedData);

		// Runs last because it uses mAcceptedTerms and mTileSource.
		doMigrations();
	}

	/**
	 * The legacy skip flag is never removed, so while it is true every construction writes
	 * accepted terms again. The tile source is rewritten only when it still holds the replaced
	 * source's name.
	 */
	private void doMigrations() {
		
		// Skip terms
		boolean skipTerms = mPreferences.getBoolean(SKIP_TERMS_PREFERENCE, false);
		// Only a true legacy flag changes anything; a missing or false flag leaves the
		// accepted-terms value as stored.
		if (skipTerms)
			mAcceptedTerms.set(true);
		
		// Replace the CloudMade tile source with the default one
		if (TileSourceFactory.CLOUDMADESTANDARDTILES.name().equals(mTileSource.value))
			mTileSource.set(TileSourceFactory.DEFAULT_TILE_SOURCE.name());
	}

	/**
	 * Migrate prior integer setting to percentage. We want to reverse compute a
	 * default percentage that gives roughly the same volume as previous.
	 * 
	 * @return percentage of maximum
	 */
	private int getAlertVolumeLevelDefault(Context pContext) {
		// Without the old key, the default is 100 percent.
		int newVolume = 100;
		if (mPreferences.contains("alert_volume_level_preference")) {
			AudioManager am = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
			int oldVolume = mPreferences.getInt("alert_volume_level_preference", 100);
			int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			// Example: an old level of 5 with a stream maximum of 7 gives 5*100/7 = 71 by integer
			// division.
			newVolume = oldVolume * 100 / maxVolume;

			//	we don't need the old preference anymore
			SharedPreferences.Editor editor = mPreferences.edit();
			// Removing the old key makes this conversion run only once. The percentage is also
			// stored under the new key, so later starts read it from there.
			editor.remove("alert_volume_level_preference");
			editor.putInt(pContext.getString(R.string.alert_volume_percentage_preference), newVolume);
			editor.commit();
		}
		return newVolume;
	}

	/**
	 * Writes the current alert sound, or the default notification URI when none is stored, back to
	 * the store, so the key holds an explicit value afterwards. Because it writes straight to the
	 * store, onSharedPreferenceChanged refreshes mAlertSound. SettingsAlert calls this on each
	 * resume.
	 */
	public void initAlertSound() {
		String key = mResources.getString(R.string.alert_sound_preference);
		String alertSound = mPreferences.getString(key, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		mPreferences.edit().putString(key, alertSound).commit();
	}

	public boolean shownDiscontinueDialog() {
		return mShownDiscontinueDialog.value;
	}

	public void setShownDiscontinueDialog() {
		mShownDiscontinueDialog.set(true);
	}

	public boolean acceptedTerms() {
		return mAcceptedTerms.value;
	}

	public void setTermsAccepted() {
		mAcceptedTerms.set(true);		
	}

	/**
	 * Example: with a stored step of 2, pStep 5 stores 5 and returns "5 (2)". A pStep of 2 or
	 * lower returns null and writes nothing, so the stored step only rises.
	 */
	public String setFunnelStepIfGreaterThan(int pStep) {
		String gaFunnel = null;
		if (mLastFunnelStep.value < pStep)
		{
			gaFunnel = pStep + " (" + String.valueOf(mLastFunnelStep.value) + ")";
			mLastFunnelStep.set(pStep);		
		}
		return gaFunnel;
	}
	
	public long getTimeSinceFirstUse() {
		// Measured in milliseconds from the stored first-use time.
		return System.currentTimeMillis() - mTimeOfFirstUse.value;
	}

	public int incrementCountOfTimesUsed() {
		// Example: a stored count of 3 writes 4 and returns 4.
		mTimesUsed.set(mTimesUsed.value + 1);
		return mTimesUsed.value;
	}

	public String getTileSource() {
		return mTileSource.value;
	}

	public void setTileSource(String pTileSource) {
		mTileSource.set(pTileSource);
	}

	public String getLastKnownVersion() {
		return mLastKnownVersion.value;
	}
	
	public void setLastKnownVersion(String pVersion) {
		mLastKnownVersion.set(pVersion);
	}
	
	public boolean getMetric() {
		// True for any stored value other than the imperial key string, so unrecognised values
		// count as metric.
		return !mMetric.value.equals(mResources.getString(R.string.imperial_key));
	}

	public String getSpeedSize() {
		return mSpeedSize.value;
	}

	public int getZoomLevel() {
		return mZoomLevel.value;
	}

	public void setZoomLevel(int pZoomLevel) {
		mZoomLevel.set(pZoomLevel);
	}

	public boolean getKeepScreenOn() {
		return mKeepScreenOn.value;
	}

	public boolean getRecordTrack() {
		return mRecordTrack.value;
	}

	public void setRecordTrack(boolean pRecordTrack) {
		mRecordTrack.set(pRecordTrack);
	}
	
	public boolean getShowTrack() {
		return mShowTrack.value;
	}

	public boolean getAheadUp() {
		return mAheadUp.value;
	}

	public void setAheadUp(boolean pAheadUp) {
		mAheadUp.set(pAheadUp);
	}

	public boolean getShowSatellite() {
		return mShowSatellite.value;
	}

	public boolean getShowTrafficLayer() {
		return mShowTrafficLayer.value;
	}

	public boolean getRunInBackground() {
		return mRunInBackground.value;
	}

	public void setRunInBackground(boolean pRunInBackground) {
		mRunInBackground.set(pRunInBackground);
	}

	public int getAlertVolume() {
		return mAlertVolume.value;
	}

	public boolean getAdjustVolume() {
		return mAdjustVolume.value;
	}

	public boolean getOnScreenAlert() {
		return mOnScreenAlert.value;
	}
	
	public boolean getDontLoopAlertSound() {
		return mDontLoopAlertSound.value;
	}
	
	public Uri getAlertSound() {
		// Parses the stored string on every call.
		return Uri.parse(mAlertSound.value);
	}

	public boolean onlyUsedImportedData() {
		return mOnlyUsedImportedData.value;
	}

	public boolean forceGoogleV1() {
		return mForceGoogleV1.value;
	}

	public boolean forceGoogleV2() {
		return mForceGoogleV2.value;
	}

	public void registerOnSharedPreferenceChangeListener(	OnSharedPreferenceChangeListener pListener) {
		// Duplicates are allowed: a listener added twice is called twice, and each remove takes
		// out one entry.
		mListeners.add(pListener);
	}

	public void unRegisterOnSharedPreferenceChangeListener( OnSharedPreferenceChangeListener pListener) {
		mListeners.remove(pListener);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pPreferences, String pKey) {
		Ln.d("onSharedPreferenceChanged(%s)", pKey);
		// Keys not in mSettings skip the cache refresh but still reach the listeners.
		Setting setting = mSettings.get(pKey);
		if (setting != null)
			setting.onChange();

		// Listeners run after the cache refresh, so getters called from them return the new value.
		for (OnSharedPreferenceChangeListener listener : mListeners)
			listener.onSharedPreferenceChanged(pPreferences, pKey);
	}
}
