/*
 * Builds the high-database-usage notification, filling its text with the database size and the
 * available space in megabytes; tapping it opens ExportActivity through a PendingIntent with
 * request code 0 and no flags.
 */
package com.garrovan.myspd;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garrovan.myspd.export.ExportActivity;

public class StorageNotification
    extends MySpeedNotification
{
    public StorageNotification(Context pContext, int pDatabaseMegaBytes, int pAvailableMegaBytes)
    {
        super(
            pContext,
            R.drawable.database_error,
            R.string.high_db_usage_title,
            pContext.getString(R.string.high_db_usage_text, pDatabaseMegaBytes, pAvailableMegaBytes),
            PendingIntent.getActivity(
                pContext,
                0,
                new Intent(pContext, ExportActivity.class),
                0));
    }
}
