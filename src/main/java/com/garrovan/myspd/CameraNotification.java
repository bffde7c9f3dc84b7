/*
 * Notification that reports nearby cameras. preNotify rewrites its text with a count and a
 * distance, and swiping it away sends a clear action to LocationListenerService.
 */
package com.garrovan.myspd;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

public class CameraNotification extends MySpeedNotification implements MySpeedConstants
{
    private final Context mContext;

    @Inject
    public CameraNotification(Context pContext)
    {
        super(pContext, R.drawable.notification, R.string.camera_notification_title, "no text");
        mContext = pContext;
        tickerText = mContext.getText(R.string.camera_notification_title);
        deleteIntent = PendingIntent.getService(
            mContext,
            0,
            new Intent(mContext, LocationListenerService.class).setAction("LOCATION_LISTENER_ACTION_CLEAR"),
            0
        );
    }

    /**
     * Fills the camera_notification_text format with the count first, then the distance, and keeps
     * the existing contentIntent. This only updates fields, so the notification still has to be
     * posted afterwards.
     */
    public void preNotify(int pCount, int pDistance)
    {
        final String title = mContext.getString(R.string.camera_notification_title);
        final String text = String.format(mContext.getString(R.string.camera_notification_text), pCount, pDistance);
        setLatestEventInfo(mContext, title, text, contentIntent);
    }
}
