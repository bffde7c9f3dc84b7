package com.garrovan.myspd.export;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garrovan.myspd.MySpeedNotification;
import com.garrovan.myspd.R;

/**
 * Notification shown when we're exporting data.
 */
public class ExportNotification extends MySpeedNotification {
		
	/**
	 * Construct a new export notification.
	 * @param pContext Application context.
	 * @param pText text to show in the notification
	 */
	public ExportNotification(final Context pContext, final String pText) {
		// Tapping the notification reopens ExportActivity. Request code 0 and flags 0 are passed
		// to getActivity.
		super(pContext, R.drawable.page_go, R.string.export_notification_title, 
				pText, 
				PendingIntent.getActivity(pContext, 0, 
						new Intent(pContext, ExportActivity.class), 0));
	}
}
