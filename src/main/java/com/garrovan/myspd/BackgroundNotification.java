/*
 * Builds the ongoing notification shown while location listening runs in the background. Tapping
 * it sends a stop action to LocationListenerService.
 */
package com.garrovan.myspd;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class BackgroundNotification extends MySpeedNotification implements MySpeedConstants
{
    public BackgroundNotification(Context pContext)
    {
        super(pContext, R.drawable.background, R.string.background_notification_title, pContext.getString(R.string.background_notification_text), PendingIntent.getService(pContext, 0, new Intent(pContext, LocationListenerService.class).setAction("LOCATION_LISTENER_ACTION_STOP"), 0));
        // With the ongoing flag set, the user cannot clear this notification with dismiss-all.
        flags |= Notification.FLAG_ONGOING_EVENT;
        tickerText = pContext.getText(R.string.background_notification_title);
    }
}
