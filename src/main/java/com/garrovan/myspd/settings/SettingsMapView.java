/*
 * Preference screen for map view settings. On every resume it drops the Google entry from the tile
 * source list when neither Google Maps v1 nor v2 is supported, and installs a change listener. It
 * then enables or disables the traffic and satellite layer options to match the stored tile
 * source. The listener repeats that last step for each newly picked source, so the layer options
 * follow the choice as it is made.
 */
package com.garrovan.myspd.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.google.inject.Inject;
import com.garrovan.myspd.R;
import com.garrovan.myspd.utilities.IGoogleChecker;

public class SettingsMapView extends SettingsBase {
	@Inject private IGoogleChecker mGoogleChecker;
	
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
	
		addPreferencesFromResource(R.xml.settings_map_view);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		ListPreference tileSourceView = (ListPreference) findPreference(getString(R.string.tile_source_preference));
		
		// Runs on each resume. Once the entry is gone, later passes find no Google key and leave
		// the list unchanged.
		removeGoogleView(tileSourceView);
		
		tileSourceView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {				
			public boolean onPreferenceChange(Preference pPreference, Object pNewValue) {
				showMapPreferences(pNewValue.toString());

				// Returning true lets the new tile source be stored.
				return true;
			}
		});
		
		String tileSource = mSettings.getTileSource();
		showMapPreferences(tileSource);
	}

	String getLabel() {
		return "mapview";
	}
	
	private void removeGoogleView(ListPreference pTileSourceView) {
		boolean isGoogleSupported = mGoogleChecker.isGoogleMapsV1Supported() || mGoogleChecker.isGoogleMapsV2Supported();

		if (!isGoogleSupported) {
			String googleKey = getString(R.string.google_tile_source_key);
			CharSequence[] entries = pTileSourceView.getEntries();			
			CharSequence[] entryValues = pTileSourceView.getEntryValues();
			int length = entryValues.length;

			for (int i = 0; i < length; i++) {
				String entryValue = entryValues[i].toString();

				if (entryValue.equals(googleKey)) {
					String[] newEntries = new String[length - 1];
					String[] newEntryValues = new String[length - 1];

					// Example: with four values and Google at index 1, the first copy takes index
					// 0 and the second moves indices 2 and 3 into slots 1 and 2. Labels and values
					// stay paired by position.
					System.arraycopy(entries, 0, newEntries, 0, i);
					System.arraycopy(entries, i + 1, newEntries, i, length - i - 1);
					System.arraycopy(entryValues, 0, newEntryValues, 0, i);
					System.arraycopy(entryValues, i + 1, newEntryValues, i, length - i - 1);

					pTileSourceView.setEntries(newEntries);
					pTileSourceView.setEntryValues(newEntryValues);

					break;
				}
			}
		}
	}
	
	private void showMapPreferences(String pTileSource) {
		Preference trafficLayer = findPreference(getString(R.string.traffic_layer_preference));
		// Traffic needs the Google source, while satellite accepts Google or Bing. A null source
		// disables both, because equals is called on the resource strings.
		trafficLayer.setEnabled(getString(R.string.google_tile_source_key).equals(pTileSource));

		Preference satelliteLayer = findPreference(getString(R.string.satellite_layer_preference));
		satelliteLayer.setEnabled(getString(R.string.google_tile_source_key).equals(pTileSource) ||
				getString(R.string.bing_tile_source_key).equals(pTileSource));
	}
}
