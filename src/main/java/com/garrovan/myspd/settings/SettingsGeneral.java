/*
 * Preference screen for general settings that only loads the general XML resource and reports the
 * label "general".
 */
package com.garrovan.myspd.settings;

import android.os.Bundle;

import com.garrovan.myspd.R;

public class SettingsGeneral extends SettingsBase {
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_general);
	}
	
	String getLabel() {
		return "general";
	}
}
