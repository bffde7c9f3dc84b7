/*
 * Drives ExportActivity against tracks recorded the way the app records them: before each test the
 * location service receives three simulated locations. The tests export every format and read the
 * written file back, narrow and delete a date range through the range dialog, and open the screen
 * while another thread holds a transaction. Work that finishes off the main thread is awaited with
 * waitUntil, which polls a condition while draining the main looper.
 */
package com.garrovan.myspd.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrovan.myspd.LocationListenerService;
import com.garrovan.myspd.R;
import com.garrovan.myspd.data.DatabaseHelper;
import com.garrovan.myspd.settings.ISettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Read through its shadow in notificationText to follow the export's progress message.
     */
    private final NotificationManager mNotificationManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Three fixes through the location service with track recording on: one three days ago, two today. */
    @Before
    public void recordTrack() {
        // Recording is switched on in the settings before the service is created and started, so
        // the locations that follow arrive with recording enabled.
        RoboGuice.getInjector(mApp).getInstance(ISettings.class).setRecordTrack(true);
        Robolectric.buildService(LocationListenerService.class).create().startCommand(0, 1);
        // day(-3) is noon three days back; the two points of today are noon and five seconds
        // later, so a range of today alone holds two of the three.
        fix(day(-3), 52.11, 4.11);
        fix(day(0), 52.12, 4.12);
        fix(day(0) + 5000, 52.13, 4.13);
    }

    @Test
    public void exportWritesAllRecordedPointsInEachFormat() throws Exception {
        final String[] extensions = {".csv", ".gpx", ".kml"};
        for (int i = 0; i < extensions.length; i++) {
            // A new activity is built for every format, because a click on the export button
            // finishes the screen.
            final ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
            // export_all drops the date range so all three points are expected; spinner position i
            // is assumed to match extensions[i].
            activity.findViewById(R.id.export_all).performClick();
            ((Spinner) activity.findViewById(R.id.export_format)).setSelection(i);
            // Clearing old notifications keeps the wait below from matching the previous format's
            // message.
            mNotificationManager.cancelAll();
            activity.findViewById(R.id.export_button).performClick();
            assertTrue(activity.isFinishing());

            final String extension = extensions[i];
            // && stops at the notification check, so exported only reads the folder once the
            // message has appeared.
            waitUntil(() -> notificationText().startsWith("Exported 3 track points in ") && !exported(extension).isEmpty());
            // The latitudes and longitudes of the three recorded points, which every format must
            // contain as plain text.
            for (final String point : new String[]{"52.11", "4.11", "52.12", "4.12", "52.13", "4.13"}) {
                assertTrue(extension + " holds " + point, exported(extension).contains(point));
            }
        }
    }

    @Test
    public void deleteRemovesTheChosenDaysOrAllAfterConfirming() throws Exception {
        final ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // The storage line is filled in later, with both sizes in whole megabytes.
        waitUntil(() -> text(activity, R.id.storage_view).matches("Database: \\d+ MB, free space: \\d+ MB"));
        activity.findViewById(R.id.export_range_popup).performClick();
        final AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A start moved back and then cancelled leaves the range at today.
        setDate(chooser, 0, -3);
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // chooser is not fetched again; the test relies on the popup showing the same dialog
        // object once more.
        activity.findViewById(R.id.export_range_popup).performClick();
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Today's range holds the two noon points of day(0); the older one only counts in the
        // total of 3.
        waitUntil(() -> text(activity, R.id.tracks_count_view).equals("3 track points recorded, 2 in the chosen dates"));
        activity.findViewById(R.id.export_range_popup).performClick();
        // An end before the start pulls the start along, so the range is that one day.
        setDate(chooser, 1, -3);
        // With start and end both three days back, only the point at 52.11 is in range, hence 1.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(activity, R.id.tracks_count_view).equals("3 track points recorded, 1 in the chosen dates"));
        // With a range chosen, delete needs no confirmation: the screen finishes at once and one
        // of three rows goes, leaving 2.
        activity.findViewById(R.id.delete_tracks_button).performClick();
        assertTrue(activity.isFinishing());
        waitUntil(() -> tracks() == 2);

        // With export_all checked the count shows only the total, and delete first shows a confirm
        // dialog; the rows stay until its positive button.
        final ExportActivity all = Robolectric.buildActivity(ExportActivity.class).setup().get();
        all.findViewById(R.id.export_all).performClick();
        waitUntil(() -> text(all, R.id.tracks_count_view).equals("2 track points recorded"));
        all.findViewById(R.id.delete_tracks_button).performClick();
        final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.confirm_delete_dialog_title), shadowOf(confirm).getTitle().toString());
        assertEquals(2, tracks());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> tracks() == 0);
    }

    /** The counts are read off the main thread: the screen opens while the database is busy. */
    @Test
    public void theScreenOpensWhileTheDatabaseIsBusy() throws Exception {
        // A second thread opens a transaction and holds it until the screen has opened or ten
        // seconds pass; busy makes the test wait until the transaction is open.
        final SQLiteDatabase db = RoboGuice.getInjector(mApp).getInstance(DatabaseHelper.class).getWritableDatabase();
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch opened = new CountDownLatch(1);
        final AtomicBoolean released = new AtomicBoolean();
        new Thread(() -> {
            db.beginTransaction();
            busy.countDown();
            try {
                opened.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            } finally {
                released.set(true);
                db.endTransaction();
            }
        }).start();
        busy.await();
        final ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // Had setup waited on the database, the worker would have given up after its ten-second
        // wait and set released first.
        assertFalse("the screen waited for the database", released.get());
        // Ending the transaction lets the background count finish; today's range then shows 2 of
        // 3.
        opened.countDown();
        waitUntil(() -> text(activity, R.id.tracks_count_view).equals("3 track points recorded, 2 in the chosen dates"));
    }

    /** Sets the chooser's start (0) or end (1) picker to today plus pDays. */
    private static void setDate(AlertDialog pChooser, int pPicker, int pDays) {
        final Calendar date = Calendar.getInstance();
        // Calendar.MONTH is already zero-based, as updateDate expects; the picker is found by its
        // position in the dialog's view, start before end.
        date.setTimeInMillis(day(pDays));
        ((DatePicker) ((ViewGroup) shadowOf(pChooser).getView()).getChildAt(pPicker)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    private void fix(long pTime, double pLatitude, double pLongitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(pTime);
        // The same milliseconds scaled to nanoseconds, so 5000 ms later gives 5,000,000,000 ns
        // later on both clocks.
        location.setElapsedRealtimeNanos(pTime * 1000000L);
        location.setLatitude(pLatitude);
        location.setLongitude(pLongitude);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the simulated location to its listeners before the next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Noon of today plus pDays. */
    private static long day(int pDays) {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, pDays);
        // Only the hour is set; minutes and seconds stay those of now, and noon keeps every point
        // well inside its calendar day.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return calendar.getTimeInMillis();
    }

    private long tracks() {
        // Counts the rows of the tracks table directly, without going through the screen.
        return DatabaseUtils.queryNumEntries(RoboGuice.getInjector(mApp).getInstance(DatabaseHelper.class).getReadableDatabase(), "tracks");
    }

    private String notificationText() {
        final Notification notification = shadowOf(mNotificationManager).getNotification(R.string.export_notification_title);
        // The notification is looked up under the id R.string.export_notification_title; while
        // there is none the text is empty and polling goes on.
        return notification == null ? "" : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The content of the file with that extension in the export folder, or "" if there is none. */
    private static String exported(String pExtension) throws Exception {
        // The first file whose name ends in the extension is read; an empty result also keeps
        // waitUntil polling.
        for (final File file : new File(Environment.getExternalStorageDirectory(), "MySpeed/export").listFiles()) {
            if (file.getName().endsWith(pExtension)) {
                return new String(Files.readAllBytes(file.toPath()), "UTF-8");
            }
        }
        return "";
    }

    private static String text(ExportActivity pActivity, int pId) {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    private static void waitUntil(Callable<Boolean> pDone) throws Exception {
        // Polls every 10 ms for up to ten seconds, idling the main looper each round so posted
        // results reach the views; the assertion fails the test once the deadline has passed.
        final long end = System.currentTimeMillis() + 10000;
        while (!pDone.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
