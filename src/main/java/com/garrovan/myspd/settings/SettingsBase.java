/*
 * Base for the settings preference screens. It injects the shared ISettings and measures how long
 * each screen stays resumed, then sends that time in whole seconds to the event tracker under the
 * subclass's label when the screen pauses.
 */
package com.garrovan.myspd.settings;

import com.google.inject.Inject;
import com.garrovan.myspd.utilities.IEventTracker;

import roboguice.activity.RoboPreferenceActivity;

abstract class SettingsBase extends RoboPreferenceActivity {
	
	@Inject
	protected ISettings mSettings;
	
	@Inject
	private IEventTracker mEventTracker;
	
	private long mActiveTime;
	
	abstract String getLabel();

	@Override
	public void onResume() {
		super.onResume();
		mActiveTime = System.currentTimeMillis();
	}

	@Override
	public void onPause() {
		super.onPause();
		long activeTime = System.currentTimeMillis() - mActiveTime;
		// Example: 2600 ms becomes 2.6 and rounds to 3 seconds.
		mEventTracker.trackEvent("settings", "time", getLabel(), Math.round(activeTime / 1000f));
	}
}
