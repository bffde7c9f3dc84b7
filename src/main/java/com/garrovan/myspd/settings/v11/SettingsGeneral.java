/*
 * Preference screen for general settings that only loads the general XML resource and tracks its
 * time under the label "general".
 */
package com.garrovan.myspd.settings.v11;

import android.annotation.TargetApi;
import android.os.Bundle;

import com.garrovan.myspd.R;

public class SettingsGeneral extends SettingsBase {
	@TargetApi(11)
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_general);
	}
	
	String getLabel() {
		return "general";
	}
}
