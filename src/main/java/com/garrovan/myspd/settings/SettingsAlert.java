/*
 * Shows the alert preference screen and plays the camera notification sound while the user changes
 * the volume seek bar, stopping it when the seek bar dialog closes. On each resume it calls
 * initAlertSound so the alert sound key holds a stored value. Through SettingsBase it reports its
 * time under the label alert.
 */
package com.garrovan.myspd.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.google.inject.Inject;
import com.hlidskialf.android.preference.SeekBarPreference;
import com.garrovan.myspd.R;
import com.garrovan.myspd.controllers.ICameraNotificationSoundController;

import roboguice.util.Ln;

public class SettingsAlert extends SettingsBase implements DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener {

	@Inject
	private ICameraNotificationSoundController mCameraNotificationSoundController;

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		addPreferencesFromResource(R.xml.settings_alert);
		// The cast requires the volume preference in the XML to be a SeekBarPreference; this
		// screen acts as both its change listener and its dismiss listener.
		SeekBarPreference alertPref = (SeekBarPreference)findPreference(getString(R.string.alert_volume_percentage_preference));
		alertPref.setOnPreferenceChangeListener(this);
		alertPref.setOnDismissListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		mSettings.initAlertSound();
	}

	@Override
	String getLabel() {
		return "alert";
	}

	@Override
	public boolean onPreferenceChange(Preference pPreference, Object pNewVal) {
		Ln.v("onPreferenceChange");
		// The sound restarts on every change, and onDismiss stops it. Returning true accepts each
		// change so the preference saves it.
		mCameraNotificationSoundController.play(true);
		return true;
	}

	@Override
	public void onDismiss(DialogInterface pDialog) {
		mCameraNotificationSoundController.stop();
	}
}
