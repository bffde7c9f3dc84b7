/*
 * Subclasses pass an icon, a title resource and text. The short constructor adds a pending intent
 * to MySpeed, so a tap goes through the launcher's terms and map-screen choice again.
 */
package com.garrovan.myspd;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's notifications: an icon, a title resource and a text. Without a content intent,
 * tapping the notification opens MySpeed.
 */
public class MySpeedNotification extends Notification {

    public MySpeedNotification(Context pContext, int pIcon, int pTitle, String pText) {
        this(pContext, pIcon, pTitle, pText, PendingIntent.getActivity(pContext, 0, new Intent(pContext, MySpeed.class), 0));
    }

    public MySpeedNotification(Context pContext, int pIcon, int pTitle, String pText, PendingIntent pContentIntent) {
        // No ticker text, and the time shown is when the object was built.
        super(pIcon, null, System.currentTimeMillis());
        setLatestEventInfo(pContext, pContext.getText(pTitle), pText, pContentIntent);
    }
}
