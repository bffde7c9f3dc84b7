/*
 * Walks the launcher's route from MySpeed through the first-run screens to the map screen,
 * standing in for the system by starting each activity recorded in the application shadow's queue.
 * Each dialog screen is built from its intent, a button of the latest shown dialog is clicked, and
 * the main looper is idled so the dismissal and any follow-up start run before the next intent is
 * read. The first test begins from unset settings and makes the first-run choices; the second
 * marks the first-run steps done and checks which map screen MySpeed picks for each tile source
 * and Google preference.
 */
package com.garrovan.myspd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.garrovan.myspd.settings.ISettings;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/**
 * The start: the launcher's route through the first-run screens to the map screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Builds the activity an intent names, as Android would start it. */
    private ActivityController<? extends Activity> build(Intent pIntent) throws Exception {
        // The class is loaded from the intent's component name, so only explicit intents can be
        // built; setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(Class.forName(pIntent.getComponent().getClassName()).asSubclass(Activity.class), pIntent).setup();
    }

    private Activity start(Intent pIntent) throws Exception {
        return build(pIntent).get();
    }

    /** The screen turned off and on: the screen keeps the one dialog it shows. */
    private void pauseAndResume(ActivityController<? extends Activity> pScreen) {
        final AlertDialog shown = shownDialog();
        pScreen.pause().resume();
        assertSame(shown, shownDialog());
    }

    /**
     * Each call consumes one entry of the started-activity queue and returns null once it is
     * empty.
     */
    private Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    private AlertDialog shownDialog() {
        // The latest dialog of the whole application, so callers rely on the screen just built
        // being the one showing it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button of the dialog shown and lets its dismissal run. */
    private void press(int pWhich) {
        shownDialog().getButton(pWhich).performClick();
        // The click's dismissal and any activity start it triggers are posted to the main looper,
        // so nothing after this would see them without the idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstRunGoesThroughTermsInitialSettingsAndNoticeToTheMap() throws Exception {
        final Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // The launch intent names MySpeed, which with the terms not accepted starts TermsDialog.
        start(launch);
        Intent next = nextStarted();
        assertEquals(TermsDialog.class.getName(), next.getComponent().getClassName());

        // Declining the terms only closes them; the next start shows them again.
        final Activity declined = start(next);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        // Declining must start nothing, so the queue stays empty.
        assertNull(nextStarted());
        start(launch);
        next = nextStarted();
        assertEquals(TermsDialog.class.getName(), next.getComponent().getClassName());

        // Accept the terms.
        final Activity terms = start(next);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(terms.isFinishing());
        next = nextStarted();
        assertEquals(InitialSettingsDialog.class.getName(), next.getComponent().getClassName());

        // The page offers both choices as links; choose "no" twice, then OK.
        pauseAndResume(build(next));
        final WebView page = (WebView) shadowOf(shownDialog()).getView();
        final String url = shadowOf(page).getLastLoadedUrl();
        // The loaded URL ends in the asset's file name, so the page is read from the assets; the
        // "\\A" delimiter makes the whole stream a single token.
        final InputStream in = mApp.getAssets().open(url.substring(url.lastIndexOf('/') + 1));
        final String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        for (final String link : new String[]{"http://background/true", "http://background/false", "http://track/true", "http://track/false"}) {
            assertTrue(link, html.contains(link));
        }
        // Calling the WebViewClient directly stands in for tapping the links; the choices take
        // effect on OK, as the settings checks below show.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://background/false");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://track/false");
        press(AlertDialog.BUTTON_POSITIVE);
        final ISettings settings = RoboGuice.getInjector(mApp).getInstance(ISettings.class);
        assertFalse(settings.getRunInBackground());
        assertFalse(settings.getRecordTrack());
        next = nextStarted();
        assertEquals(MySpeed.class.getName(), next.getComponent().getClassName());

        // The discontinue notice, then the map screen of the default tile source.
        start(next);
        next = nextStarted();
        assertEquals(DiscontinueDialog.class.getName(), next.getComponent().getClassName());
        pauseAndResume(build(next));
        press(AlertDialog.BUTTON_POSITIVE);
        // Starting MySpeed again after the notice forwards to OsmActivity with the default tile
        // source.
        start(nextStarted());
        assertEquals(OsmActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void laterRunOpensTheMapScreenOfTheTileSource() throws Exception {
        final ISettings settings = RoboGuice.getInjector(mApp).getInstance(ISettings.class);
        settings.setTermsAccepted();
        settings.setShownDiscontinueDialog();
        // Each row is a tile-source key, an optional preference to set true, and the screen
        // MySpeed must start.
        final String[][] choices = {
            {mApp.getString(R.string.radar_key), null, RadarActivity.class.getName()},
            {mApp.getString(R.string.bing_tile_source_key), null, OsmActivity.class.getName()},
            // Google tiles without either Maps version fall back to the OpenStreetMap screen.
            {mApp.getString(R.string.google_tile_source_key), null, OsmActivity.class.getName()},
            {mApp.getString(R.string.google_tile_source_key), "force_google_v1_preference", GoogleActivity.class.getName()},
            {mApp.getString(R.string.google_tile_source_key), "force_google_v2_preference", GoogleV2Activity.class.getName()},
        };
        for (final String[] choice : choices) {
            settings.setTileSource(choice[0]);
            if (choice[1] != null) {
                // commit writes synchronously, so MySpeed sees the preference when it starts just
                // below.
                PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(choice[1], true).commit();
            }
            final Activity mySpeed = start(new Intent(mApp, MySpeed.class).setType("Dam, Amsterdam"));
            final Intent next = nextStarted();
            // The tile-source key is the failure message, naming the row that failed.
            assertEquals(choice[0], choice[2], next.getComponent().getClassName());
            // A shortcut's destination is handed on as the type.
            assertEquals("Dam, Amsterdam", next.getType());
            // MySpeed only forwards and must finish itself after starting the map screen.
            assertTrue(mySpeed.isFinishing());
            if (choice[1] != null) {
                // The last two rows share a key, so each forced preference is removed before the
                // next row runs.
                PreferenceManager.getDefaultSharedPreferences(mApp).edit().remove(choice[1]).commit();
            }
        }
    }
}
