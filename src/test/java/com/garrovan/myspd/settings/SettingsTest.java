/*
 * Opens the settings both ways the app offers them, as fragments in a tab host and as a
 * TabActivity hosting one PreferenceActivity per tab, and checks each tab against TAB_KEYS. tab
 * switches tabs and returns the shown PreferenceScreen for either kind, choose picks a list value
 * through its dialog, and assertVolumeDialogPlaysAndStops moves the volume bar and checks the
 * player and the notification stream. setUp records each MediaPlayer Robolectric creates, so the
 * volume check sees the one the dialog started.
 */
package com.garrovan.myspd.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrovan.myspd.GoogleV2Activity;
import com.garrovan.myspd.MySpeed;
import com.garrovan.myspd.OsmActivity;
import com.garrovan.myspd.R;
import com.hlidskialf.android.preference.SeekBarPreference;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import roboguice.RoboGuice;

/**
 * The settings screens: both tab activities, what their screens enable, and how a change reaches
 * the rest of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One row per tab in tab order; each row's length is also the exact number of preferences that
     * tab's screen must show.
     */
    private static final int[][] TAB_KEYS = {
        {R.string.background_preference, R.string.record_track_preference, R.string.show_track_preference, R.string.keep_screen_on_preference},
        {R.string.tile_source_preference, R.string.satellite_layer_preference, R.string.traffic_layer_preference},
        {R.string.metric_preference, R.string.speed_size_preference, R.string.ahead_up_preference},
        {R.string.alert_on_screen_preference, R.string.alert_sound_preference, R.string.alert_adjust_volume_preference,
            R.string.alert_volume_percentage_preference, R.string.alert_no_loop_preference}};

    private Application mApp;
    private ISettings mSettings;
    /**
     * The latest MediaPlayer created during the test, set by the create listener in setUp.
     */
    private MediaPlayer mPlayer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mSettings = RoboGuice.getInjector(mApp).getInstance(ISettings.class);
        // Registered before any activity starts, so no player created later is missed.
        ShadowMediaPlayer.setCreateListener((pPlayer, pShadow) -> mPlayer = pPlayer);
    }

    /** The map screen's menu opens these tabs; units reach the map's SpeedView; the volume sounds. */
    @Test
    public void fragmentSettingsFromTheMapMenu() {
        final Activity map = Robolectric.buildActivity(OsmActivity.class).setup().get();
        // Kilometres per hour before any change is made.
        assertEquals(mApp.getString(R.string.speed_unit_kmh), ((TextView) map.findViewById(R.id.speed_unit)).getText());
        shadowOf(map).clickMenuItem(R.id.menu_settings);
        final Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(com.garrovan.myspd.settings.v11.SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The menu's intent is passed on, so the activity starts with whatever the map put in it.
        final Activity settings = Robolectric.buildActivity(com.garrovan.myspd.settings.v11.SettingsActivity.class, intent).setup().get();
        assertTabsShowTheirScreens(settings);

        final PreferenceScreen display = tab(settings, 2);
        choose(display, R.string.metric_preference, R.string.imperial_key);
        // The unit changes on the map activity that is still open, without restarting it.
        assertEquals(mApp.getString(R.string.speed_unit_mph), ((TextView) map.findViewById(R.id.speed_unit)).getText());

        // Tab 3 is the alert tab; 40 is a percentage of the maximum notification volume.
        assertVolumeDialogPlaysAndStops(tab(settings, 3), 40);
    }

    /** The time since first use counts from the first start, not from the latest one. */
    @Test
    public void timeSinceFirstUseCountsFromTheFirstStart() throws Exception {
        Thread.sleep(50);
        // A new Settings on the same shared preferences stands for a later start; at least the 50
        // ms slept must show only if the time counts from a value stored before the sleep.
        final ISettings nextStart = new Settings(mApp, PreferenceManager.getDefaultSharedPreferences(mApp));
        assertTrue(nextStart.getTimeSinceFirstUse() >= 50);
    }

    /** The TabActivity of older devices runs each screen as its own activity. */
    @Test
    public void tabActivitySettings() {
        final Activity settings = open(SettingsActivity.class);
        assertTabsShowTheirScreens(settings);
        assertVolumeDialogPlaysAndStops(tab(settings, 3), 60);
    }

    /** Google only where a Maps version works; traffic for Google, satellite for Google or Bing; ahead-up. */
    @Test
    public void mapAndDisplayTabsEnableWhatTheTileSourceAllows() {
        final String google = mApp.getString(R.string.google_tile_source_key);
        for (Class<? extends Activity> type : new Class[] {com.garrovan.myspd.settings.v11.SettingsActivity.class, SettingsActivity.class}) {
            // Each pass resets the tile source, the forced v1 flag and the Play services package,
            // so the second activity type starts from the same state as the first.
            mSettings.setTileSource(mApp.getString(R.string.tile_source_default_key));
            forceGoogleV1(false);
            shadowOf(mApp.getPackageManager()).removePackage("com.google.android.gms");

            // A plain device: no Google entry; satellite only once Bing is chosen.
            Activity settings = open(type);
            PreferenceScreen map = tab(settings, 1);
            // findIndexOfValue returns -1 because the list offers no Google entry on this device.
            assertEquals(-1, ((ListPreference) map.findPreference(mApp.getString(R.string.tile_source_preference))).findIndexOfValue(google));
            assertMapLayersEnabled(map, false, false);
            choose(map, R.string.tile_source_preference, R.string.bing_tile_source_key);
            assertMapLayersEnabled(map, true, false);
            // Ahead-up stays enabled on a non-Google source.
            assertTrue(aheadUpEnabled(tab(settings, 2)));

            // Maps v1 only: Google is offered and enables both layers, but not ahead-up.
            forceGoogleV1(true);
            // Reopened so that the list is built with the forced v1 flag already set.
            settings = open(type);
            map = tab(settings, 1);
            choose(map, R.string.tile_source_preference, R.string.google_tile_source_key);
            assertMapLayersEnabled(map, true, true);
            assertFalse(aheadUpEnabled(tab(settings, 2)));

            // With Play services (Maps v2) ahead-up works on Google tiles too.
            forceGoogleV1(false);
            final PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            // Installing the package makes Maps v2 available; leaving for tab 0 and returning to
            // tab 2 shows the display screen's state under the new package.
            shadowOf(mApp.getPackageManager()).installPackage(gms);
            tab(settings, 0);
            assertTrue(aheadUpEnabled(tab(settings, 2)));
        }

        // The next start opens the map screen of the chosen tile source.
        mSettings.setTermsAccepted();
        mSettings.setShownDiscontinueDialog();
        // With terms accepted and the dialog shown, the launcher forwards to the map screen for
        // the saved Google source; with Play services present and v1 not forced, that is
        // GoogleV2Activity.
        Robolectric.buildActivity(MySpeed.class).setup();
        assertEquals(GoogleV2Activity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity open(Class<? extends Activity> pType) {
        // An explicit intent for the class, as the system builds for a started activity.
        return Robolectric.buildActivity(pType, new Intent(mApp, pType)).setup().get();
    }

    /** Selects a tab and returns the preferences it shows. */
    private static PreferenceScreen tab(Activity pSettings, int pTab) {
        ((TabHost) pSettings.findViewById(android.R.id.tabhost)).setCurrentTab(pTab);
        // Idling lets the tab switch finish, including a fragment transaction, before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // A TabActivity runs each tab as a child activity of its LocalActivityManager; the
        // fragment version keeps the current tab's PreferenceFragment in android.R.id.tabcontent.
        if (pSettings instanceof TabActivity) {
            return ((PreferenceActivity) ((TabActivity) pSettings).getLocalActivityManager().getCurrentActivity()).getPreferenceScreen();
        }
        return ((PreferenceFragment) pSettings.getFragmentManager().findFragmentById(android.R.id.tabcontent)).getPreferenceScreen();
    }

    private void assertTabsShowTheirScreens(Activity pSettings) {
        for (int tab = 0; tab < TAB_KEYS.length; tab++) {
            final PreferenceScreen screen = tab(pSettings, tab);
            // Exact count, so a screen with an extra preference fails as well as one missing a
            // key.
            assertEquals(TAB_KEYS[tab].length, screen.getPreferenceCount());
            for (int key : TAB_KEYS[tab]) {
                assertNotNull(mApp.getString(key), screen.findPreference(mApp.getString(key)));
            }
        }
    }

    /** Picks a value in a list preference's dialog, as a user does. */
    private void choose(PreferenceScreen pScreen, int pKey, int pValue) {
        final ListPreference list = (ListPreference) pScreen.findPreference(mApp.getString(pKey));
        list.performClick(pScreen);
        // Let the dialog draw before the tap: the list closes it through a post on its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The item is found by value, so its position in the list does not matter.
        shadowOf((AlertDialog) list.getDialog()).clickOnItem(list.findIndexOfValue(mApp.getString(pValue)));
        // Idling again lets the list close its dialog and store the value before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void assertMapLayersEnabled(PreferenceScreen pMap, boolean pSatellite, boolean pTraffic) {
        assertEquals(pSatellite, pMap.findPreference(mApp.getString(R.string.satellite_layer_preference)).isEnabled());
        assertEquals(pTraffic, pMap.findPreference(mApp.getString(R.string.traffic_layer_preference)).isEnabled());
    }

    private boolean aheadUpEnabled(PreferenceScreen pDisplay) {
        return pDisplay.findPreference(mApp.getString(R.string.ahead_up_preference)).isEnabled();
    }

    private void forceGoogleV1(boolean pForce) {
        // A literal key; commit writes synchronously, so the next screen opened reads the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("force_google_v1_preference", pForce).commit();
    }

    /** Moving the volume bar plays the alert at that share of the notification volume; closing stops it. */
    private void assertVolumeDialogPlaysAndStops(PreferenceScreen pAlert, int pPercent) {
        final AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 gives a level to return to: once the dialog closes the stream must be back
        // at 5.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Registers 1000 ms of media for the alert sound's data source so the shadow player can
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, mSettings.getAlertSound()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final SeekBarPreference volume = (SeekBarPreference) pAlert.findPreference(mApp.getString(R.string.alert_volume_percentage_preference));
        volume.performClick(pAlert);
        final Dialog dialog = volume.getDialog();
        // The bar is found by searching the dialog's view tree; setProgress makes the same change
        // a drag would.
        seekBar(dialog.getWindow().getDecorView()).setProgress(pPercent);

        assertEquals(pPercent, mSettings.getAlertVolume());
        assertTrue(mPlayer.isPlaying());
        // The stream volume is the percentage of its maximum, rounded: with a maximum of 7, for
        // example, 40 gives round(2.8) = 3.
        assertEquals(Math.round(pPercent * audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 100f), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // END is the state after release, so closing the dialog released the player, not just
        // paused it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayer).getState());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    private static SeekBar seekBar(View pView) {
        // Depth-first search that returns the first SeekBar found; a view that is not a ViewGroup
        // skips the loop, and null means the tree has none.
        if (pView instanceof SeekBar) {
            return (SeekBar) pView;
        }
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
            final SeekBar found = seekBar(((ViewGroup) pView).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
