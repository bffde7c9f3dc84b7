/*
 * Base for the v11 settings fragments. It injects the shared settings and the event tracker, and
 * reports how long each screen stayed in front under the label its subclass gives.
 */
package com.garrovan.myspd.settings.v11;

import android.annotation.TargetApi;
import android.preference.PreferenceFragment;

import com.google.inject.Inject;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.utilities.IEventTracker;

@TargetApi(11)
abstract class SettingsBase extends PreferenceFragment {
	@Inject protected ISettings mSettings;
	@Inject private IEventTracker mEventTracker; 

	private long mActiveTime;

	@Override
	public void onResume() {
		super.onResume();
		
		mActiveTime = System.currentTimeMillis();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Time from the latest resume to this pause, sent in whole seconds: 2600 ms becomes 2.6
		// and rounds to 3.
		long time = System.currentTimeMillis() - mActiveTime;
		mEventTracker.trackEvent("settings", "time", getLabel(), Math.round(time / 1000f));
	}
	
	abstract String getLabel();
}
