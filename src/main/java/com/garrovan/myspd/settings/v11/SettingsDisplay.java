/*
 * Preference screen for display settings, built from the display XML resource. Each resume reads
 * the stored tile source and decides whether the ahead-up option may be used.
 */
package com.garrovan.myspd.settings.v11;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.Preference;

import com.google.inject.Inject;
import com.garrovan.myspd.R;
import com.garrovan.myspd.utilities.IGoogleChecker;

public class SettingsDisplay extends SettingsBase {
	@Inject private IGoogleChecker mGoogleChecker;
	
	@TargetApi(11)
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_display);
	}
	
	@TargetApi(11)
	@Override
	public void onResume() {
		super.onResume();
	
		String tileSource = mSettings.getTileSource();
		boolean googleTileSource = getString(R.string.google_tile_source_key).equals(tileSource);
		boolean isGoogleV2Supported = mGoogleChecker.isGoogleMapsV2Supported();
		Preference aheadUpPreference = findPreference(getString(R.string.ahead_up_preference));
		// Ahead-up is disabled only when the Google tile source is chosen and Google Maps v2 is
		// not supported. Every other source leaves it enabled.
		aheadUpPreference.setEnabled(!googleTileSource || isGoogleV2Supported);
	}
	
	String getLabel() {
		return "display";
	}
}
