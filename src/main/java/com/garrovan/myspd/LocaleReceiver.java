/*
 * Handles the fire-setting broadcast by reading the start or stop choice and the destination from
 * its bundle, then starting LocationListenerService with the matching action and the destination.
 * A broadcast with any other action, or with no bundle, is logged and ignored.
 */
package com.garrovan.myspd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.receiver.RoboBroadcastReceiver;

public class LocaleReceiver extends RoboBroadcastReceiver implements MySpeedConstants {
	
	private static final Logger logger = LoggerFactory.getLogger(LocaleReceiver.class);

	@Override
	public void handleReceive(Context context, Intent intent) {
		String action = intent.getAction();
		logger.debug("onReceive action=" + action);

		if (!com.twofortyfouram.locale.Intent.ACTION_FIRE_SETTING.equals(action)) {
			logger.error(String.format("Received unexpected Intent action %s", action));
			return;
		}
		
		Bundle bundle = intent.getBundleExtra(com.twofortyfouram.locale.Intent.EXTRA_BUNDLE);
        if (bundle == null) {
        	logger.error("Received null BUNDLE");
        	return;
        }
		
		String startStop = bundle.getString("LOCALE_EXTRA_START_STOP");
		// Only "stop" maps to the stop action; a missing value or any other value starts
		// background tracking if it is not already active.
		String locationListenerAction = "stop".equals(startStop) ? "LOCATION_LISTENER_ACTION_STOP"
				: "LOCATION_LISTENER_ACTION_BACKGROUND_IF_NOT_ACTIVE";
		String dest = bundle.getString("LOCALE_EXTRA_DESTINATION");
		logger.debug("startStop=" + startStop + " dest=" + dest);
		try {
            context.startService(new Intent(context, LocationListenerService.class)
		                    .setAction(locationListenerAction)
		                    .putExtra("LOCALE_EXTRA_DESTINATION", dest));
		} catch (SecurityException e) {
			logger.error("Error starting service", e);
		}
	}

}
