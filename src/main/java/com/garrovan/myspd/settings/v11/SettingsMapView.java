/*
 * Preference screen for map view settings. Each resume removes the Google entry from the tile
 * source list when neither Google Maps v1 nor v2 is supported, and installs a change listener. It
 * then enables the traffic and satellite layer options to match the stored tile source. The
 * listener reapplies that rule to every newly picked source, so the layer options track the choice
 * at once.
 */
package com.garrovan.myspd.settings.v11;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.google.inject.Inject;
import com.garrovan.myspd.R;
import com.garrovan.myspd.utilities.IGoogleChecker;

public class SettingsMapView extends SettingsBase {
	@Inject private IGoogleChecker mGoogleChecker;
	
	@TargetApi(11)
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
	
		addPreferencesFromResource(R.xml.settings_map_view);
	}

	@TargetApi(11)
	@Override
	public void onResume() {
		super.onResume();
		
		ListPreference tileSourceView = (ListPreference) findPreference(getString(R.string.tile_source_preference));
		
		// Repeats on every resume. After a removal, later passes find no Google key and change
		// nothing.
		removeGoogleView(tileSourceView);
		
		tileSourceView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {				
			public boolean onPreferenceChange(Preference pPreference, Object pNewValue) {
				showMapPreferences(pNewValue.toString());

				// Returning true lets the chosen tile source be stored.
				return true;
			}
		});
		
		String tileSource = mSettings.getTileSource();
		showMapPreferences(tileSource);
	}

	String getLabel() {
		return "mapview";
	}
	
	@TargetApi(11)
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

					// Example: with four values and Google at index 1, the first copy keeps index
					// 0 and the second shifts indices 2 and 3 into slots 1 and 2. Labels and
					// values remain aligned by position.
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
	
	@TargetApi(11)
	private void showMapPreferences(String pTileSource) {
		Preference trafficLayer = findPreference(getString(R.string.traffic_layer_preference));
		// Traffic is allowed only with Google, while satellite is allowed with Google or Bing. A
		// null source disables both, since equals is called on the resource strings.
		trafficLayer.setEnabled(getString(R.string.google_tile_source_key).equals(pTileSource));

		Preference satelliteLayer = findPreference(getString(R.string.satellite_layer_preference));
		satelliteLayer.setEnabled(getString(R.string.google_tile_source_key).equals(pTileSource) ||
				getString(R.string.bing_tile_source_key).equals(pTileSource));
	}
}
