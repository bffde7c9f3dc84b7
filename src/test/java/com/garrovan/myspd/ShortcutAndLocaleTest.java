/*
 * Drives the app's shortcut editor and its Locale plug-in editor and receiver end to end under
 * Robolectric, acting as the launcher and the host would. Each test resolves the editor activity
 * through the package manager, fills its fields, and reads the result intent the editor sets. It
 * then replays the stored shortcut intent or bundle and checks which activity or service is
 * started. Geocoder searches are observed through the static queries of ShadowGeocoderStatic. The
 * settings flags set before each test let MySpeed skip the first-run screens.
 */
package com.garrovan.myspd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.shadows.ShadowGeocoderStatic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import roboguice.RoboGuice;

/**
 * The launcher's create-shortcut action and the Locale host's edit and fire intents, played by
 * the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutAndLocaleTest {
    /**
     * Common prefix of the host's action and extra names; every action and extra below is formed
     * by appending to it, so the trailing dot is required.
     */
    private static final String LOCALE = "com.twofortyfouram.locale.intent.";
    private Application mApp;

    @Before
    public void setUp() {
        // The shadow's queries list is static and would otherwise carry over between tests, and
        // awaitSearch only looks at the first recorded query.
        ShadowGeocoderStatic.reset();
        mApp = RuntimeEnvironment.getApplication();
        // The settings come from the application's RoboGuice injector, so the flags set here are
        // the ones MySpeed reads; without them it would start TermsDialog or DiscontinueDialog
        // instead of forwarding.
        final ISettings settings = RoboGuice.getInjector(mApp).getInstance(ISettings.class);
        settings.setTermsAccepted();
        settings.setShownDiscontinueDialog();
    }

    @Test
    public void shortcutLaunchesTheMapSearchOrTheBackgroundService() throws Exception {
        Activity editor = resolveAndStart(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        editor.findViewById(R.id.shortcut_ok).performClick();
        // An empty name must put an error on the name field and leave no result, so the launcher
        // gets no shortcut.
        assertEquals(mApp.getString(R.string.shortcut_no_text_error), ((EditText) editor.findViewById(R.id.shortcut_name)).getError().toString());
        assertNull(shadowOf(editor).getResultIntent());
        // A name alone is not enough while the shortcut opens the map.
        type(editor, R.id.shortcut_name, "Home");
        editor.findViewById(R.id.shortcut_ok).performClick();
        // Still no result, because the destination field is empty.
        assertNull(shadowOf(editor).getResultIntent());

        type(editor, R.id.shortcut_destination, "Amsterdam");
        final Intent mapShortcut = clickOk(editor);
        assertEquals("Home", mapShortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Starting MySpeed with the shortcut's inner intent is what the launcher does on a tap;
        // MySpeed only forwards, which is why the map is read from the started-activity queue.
        Robolectric.buildActivity(MySpeed.class, (Intent) mapShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup();
        final Intent map = shadowOf(mApp).getNextStartedActivity();
        assertEquals(OsmActivity.class.getName(), map.getComponent().getClassName());
        // OsmActivity has to be created for its search to run; awaitSearch then checks that the
        // first geocoder query names the shortcut's destination.
        Robolectric.buildActivity(OsmActivity.class, map).setup();
        awaitSearch("Amsterdam");

        editor = resolveAndStart(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        type(editor, R.id.shortcut_name, "Track");
        // With start-in-background ticked, OK succeeds with no destination, since no map is
        // opened.
        editor.findViewById(R.id.shortcut_start_in_background).performClick();
        final Intent backgroundShortcut = clickOk(editor);
        // Both queues still hold starts from the map shortcut; clearing them means the null check
        // and the service read below see only this launch.
        shadowOf(mApp).clearNextStartedActivities();
        shadowOf(mApp).clearStartedServices();
        Robolectric.buildActivity(MySpeed.class, (Intent) backgroundShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).setup();
        assertNull(shadowOf(mApp).getNextStartedActivity());
        final Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(LocationListenerService.class.getName(), service.getComponent().getClassName());
        // The background shortcut must start the service with this action and start no activity.
        assertEquals("LOCATION_LISTENER_ACTION_BACKGROUND_IF_NOT_ACTIVE", service.getAction());
    }

    @Test
    public void localeSettingStartsTheServiceInTheBackgroundAndStopsIt() throws Exception {
        // The breadcrumb is the host's path; the editor titles itself with it plus " > " and the
        // app name.
        Activity editor = resolveAndStart(new Intent(LOCALE + "action.EDIT_SETTING").putExtra(LOCALE + "extra.BREADCRUMB", "Locale > Edit"));
        assertEquals("Locale > Edit > " + mApp.getString(R.string.app_name), editor.getTitle().toString());
        type(editor, R.id.locale_edit_destination, "Amsterdam");
        // The plug-in editor returns its result when it finishes, not through a button, and finish
        // asserts RESULT_OK.
        final Intent start = finish(editor);
        assertEquals(mApp.getString(R.string.locale_edit_start), start.getStringExtra(LOCALE + "extra.BLURB"));
        final Bundle startBundle = start.getBundleExtra(LOCALE + "extra.BUNDLE");

        // The receiver turns the stored bundle into a service intent carrying the destination
        // under its own extra name.
        final Intent startService = fire(startBundle);
        assertEquals("LOCATION_LISTENER_ACTION_BACKGROUND_IF_NOT_ACTIVE", startService.getAction());
        assertEquals("Amsterdam", startService.getStringExtra("LOCALE_EXTRA_DESTINATION"));
        // Flags 0 and start id 1; the service must post a foreground notification and begin a
        // search for the destination.
        final ServiceController<LocationListenerService> service = Robolectric.buildService(LocationListenerService.class, startService).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        awaitSearch("Amsterdam");

        // The host forwards the stored bundle when the user edits the setting again.
        editor = resolveAndStart(new Intent(LOCALE + "action.EDIT_SETTING").putExtra(LOCALE + "extra.BUNDLE", startBundle));
        // The forwarded bundle must restore the destination typed in the first edit.
        assertEquals("Amsterdam", ((EditText) editor.findViewById(R.id.locale_edit_destination)).getText().toString());
        // Choosing stop changes both the blurb and the bundle the host will store.
        editor.findViewById(R.id.locale_edit_stop).performClick();
        final Intent stop = finish(editor);
        assertEquals(mApp.getString(R.string.locale_edit_stop), stop.getStringExtra(LOCALE + "extra.BLURB"));

        final Intent stopService = fire(stop.getBundleExtra(LOCALE + "extra.BUNDLE"));
        assertEquals("LOCATION_LISTENER_ACTION_STOP", stopService.getAction());
        // The same service instance gets the stop intent with start id 2, so isStoppedBySelf shows
        // that this running service stopped itself.
        service.withIntent(stopService).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Polls every 20 ms for up to 20 s, since the query may be recorded on another thread, then
     * checks that the list's text begins with the first query, e.g. "[name:Amsterdam," for pName
     * "Amsterdam".
     */
    private static void awaitSearch(String pName) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (ShadowGeocoderStatic.queries.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // After a timeout the list prints as "[]", which fails the check and appears as the
        // failure message.
        final String queries = ShadowGeocoderStatic.queries.toString();
        assertTrue(queries, queries.startsWith("[name:" + pName + ","));
    }

    /**
     * Takes the first activity the manifest declares for the intent, makes the intent explicit for
     * it, and runs the activity through setup; an intent nothing resolves fails at get(0).
     */
    private Activity resolveAndStart(Intent pIntent) {
        final ResolveInfo info = mApp.getPackageManager().queryIntentActivities(pIntent, 0).get(0);
        pIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        try {
            return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), pIntent).setup().get();
        } catch (ClassNotFoundException e) {
            // A declared activity that cannot be loaded means the manifest and the code disagree,
            // so the test fails.
            throw new AssertionError(e);
        }
    }

    private static void type(Activity pActivity, int pId, String pText) {
        ((EditText) pActivity.findViewById(pId)).setText(pText);
    }

    /**
     * Asserting RESULT_OK here makes a click that set no result fail at once rather than at a
     * later null extra.
     */
    private static Intent clickOk(Activity pEditor) {
        pEditor.findViewById(R.id.shortcut_ok).performClick();
        final ShadowActivity shadow = shadowOf(pEditor);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    private static Intent finish(Activity pEditor) {
        pEditor.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(pEditor).getResultCode());
        return shadowOf(pEditor).getResultIntent();
    }

    /**
     * Sends the fire-setting broadcast to the app's receiver as the host does, and returns the
     * service intent it started.
     */
    private Intent fire(Bundle pBundle) {
        // The broadcast is made explicit for the receiver the manifest declares; idling the main
        // looper runs onReceive and its service start before the queue is read, and null comes
        // back if nothing started.
        final Intent fire = new Intent(LOCALE + "action.FIRE_SETTING").putExtra(LOCALE + "extra.BUNDLE", pBundle);
        final ResolveInfo info = mApp.getPackageManager().queryBroadcastReceivers(fire, 0).get(0);
        mApp.sendBroadcast(fire.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mApp).getNextStartedService();
    }
}
