/*
 * Preference screen for alert settings whose volume seek bar previews the camera notification
 * sound. Each change of the value starts playback, and closing the seek bar dialog stops it. Every
 * resume re-runs the alert sound setup on the shared settings.
 */
package com.garrovan.myspd.settings.v11;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;

import com.google.inject.Inject;
import com.hlidskialf.android.preference.SeekBarPreference;
import com.garrovan.myspd.R;
import com.garrovan.myspd.controllers.ICameraNotificationSoundController;

import roboguice.util.Ln;

public class SettingsAlert extends SettingsBase implements DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener {
	@Inject private ICameraNotificationSoundController mCameraNotificationSoundController;
	
	@TargetApi(11)
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
	
		addPreferencesFromResource(R.xml.settings_alert);

		SeekBarPreference preference = (SeekBarPreference) findPreference(getString(R.string.alert_volume_percentage_preference));
		
		// The fragment itself listens, so value changes reach onPreferenceChange and dialog
		// closing reaches onDismiss.
		preference.setOnPreferenceChangeListener(this);
		preference.setOnDismissListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mSettings.initAlertSound();
	}
	
	String getLabel() {
		return "alert";
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Ln.v("onPreferenceChange");
		
		if (mCameraNotificationSoundController != null) {
			mCameraNotificationSoundController.play(true);
		}
		
		// Returning true lets the new volume be stored.
		return true;
	}

	public void onDismiss(DialogInterface dialog) {
		mCameraNotificationSoundController.stop();
	}
}
