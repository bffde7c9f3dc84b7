/*
 * Preference screen for display settings, built from the display XML resource. On each resume it
 * reads the stored tile source and turns the ahead-up option on or off.
 */
package com.garrovan.myspd.settings;

import android.os.Bundle;
import android.preference.Preference;

import com.google.inject.Inject;
import com.garrovan.myspd.R;
import com.garrovan.myspd.utilities.IGoogleChecker;

public class SettingsDisplay extends SettingsBase {
	@Inject private IGoogleChecker mGoogleChecker;
	
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_display);
	}

	@Override
	public void onResume() {
		super.onResume();
	
		String tileSource = mSettings.getTileSource();
		boolean googleTileSource = getString(R.string.google_tile_source_key).equals(tileSource);
		boolean isGoogleV2Supported = mGoogleChecker.isGoogleMapsV2Supported();
		Preference aheadUpPreference = findPreference(getString(R.string.ahead_up_preference));
		// Ahead-up stays enabled for any tile source other than Google. With the Google source it
		// is enabled only when Maps v2 is supported.
		aheadUpPreference.setEnabled(!googleTileSource || isGoogleV2Supported);
	}
	
	String getLabel() {
		return "display";
	}
}
