/*
 * Drives the location service through Robolectric with hand-built fixes and reads its results back
 * from the event bus, the notification manager, media players, the data service and the location
 * manager's shadow. Each fix is simulated on the location manager's shadow and the main looper is
 * idled so the service's handlers run before assertions. Separate tests cover the speed and ignore
 * flags on each fix, track recording, a camera alert with its notification and sound, the
 * service's start actions, and routing to a geocoded destination through a local stub server. Stub
 * servers and proxy properties are torn down in finally blocks so later tests see none of them.
 */
package com.garrovan.myspd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.garrovan.myspd.data.ICameraDatabaseReader;
import com.garrovan.myspd.data.IDataService;
import com.garrovan.myspd.data.IRoutingService;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.shadows.ShadowGeocoderStatic;
import com.squareup.okhttp.ConnectionPool;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import stubserver.ParseServer;
import stubserver.RouteServer;

/**
 * The location service: fixes on the bus, track recording, camera alerts, its actions and a
 * destination to route to.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationListenerServiceTest {
    /**
     * The fixed point most fixes are sent to; cameras and offsets are placed relative to it.
     */
    private static final double LAT = 52.3702;
    private static final double LON = 4.8952;

    private Application mApp;
    private RoboInjector mInjector;
    private ShadowLocationManager mLocations;
    private NotificationManager mNotifications;
    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
    private final Subscriber mBus = new Subscriber();
    /**
     * Advanced 2 s per fix so each fix is newer than the last.
     */
    private long mFixTime = System.currentTimeMillis();

    /** What the app's bus carries. */
    public static class Subscriber {
        /**
         * Every LocationChangedEvent in arrival order; send returns the last one.
         */
        final List<Events.LocationChangedEvent> fixes = new ArrayList<Events.LocationChangedEvent>();
        /**
         * -1 means no CamerasInRangeEvent has arrived yet.
         */
        int camerasInRange = -1;

        /**
         * The bus delivers by the onEvent method name and the parameter's event type.
         */
        public void onEvent(Events.LocationChangedEvent pEvent) {
            fixes.add(pEvent);
        }

        public void onEvent(Events.CamerasInRangeEvent pEvent) {
            camerasInRange = pEvent.count;
        }
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mInjector = RoboGuice.getInjector(mApp);
        mLocations = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        mInjector.getInstance(EventBus.class).register(mBus);
        // Every media source reports a 1000 ms duration, so the service's alert sound can be
        // prepared and started in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(pSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each player the service creates so soundPlaying can check the newest one.
        ShadowMediaPlayer.setCreateListener((pPlayer, pShadow) -> mPlayers.add(pPlayer));
        // The geocoder shadow keeps static results and queries, so they are cleared before each
        // test.
        ShadowGeocoderStatic.reset();
        // The device's notification sound is on.
        ((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    }

    @After
    public void tearDown() {
        // Pairs with the register in setUp so this subscriber stops collecting events after the
        // test.
        mInjector.getInstance(EventBus.class).unregister(mBus);
    }

    private ServiceController<LocationListenerService> startService(String pAction) {
        // create then startCommand with start id 1 mirrors a first start of the service with
        // pAction.
        return Robolectric.buildService(LocationListenerService.class, new Intent(mApp, LocationListenerService.class).setAction(pAction))
                .create().startCommand(0, 1);
    }

    private void send(ServiceController<LocationListenerService> pService, String pAction) {
        // Later commands reuse the running service with start id 2, the way a second startService
        // reaches onStartCommand.
        pService.withIntent(new Intent(mApp, LocationListenerService.class).setAction(pAction)).startCommand(0, 2);
    }

    private Location fix(String pProvider, double pLatitude, double pLongitude, float pSpeed) {
        final Location location = new Location(pProvider);
        location.setLatitude(pLatitude);
        location.setLongitude(pLongitude);
        location.setSpeed(pSpeed);
        // A 10 m accuracy is used by the camera test, which subtracts it from the alert band.
        location.setAccuracy(10);
        // Fixes come 2 s apart, as the service asks for at most one a second.
        mFixTime += 2000;
        location.setTime(mFixTime);
        // Elapsed-realtime nanos follow the same clock so both timestamps stay consistent.
        location.setElapsedRealtimeNanos(mFixTime * 1000000L);
        return location;
    }

    private Events.LocationChangedEvent send(Location pLocation) {
        // The shadow hands the fix to registered listeners; idling the main looper runs any work
        // the service posted before the bus is read.
        mLocations.simulateLocation(pLocation);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the service posted no event, since index -1 is out of range.
        return mBus.fixes.get(mBus.fixes.size() - 1);
    }

    private Notification cameraNotification() {
        // The service posts the camera alert under the camera_notification_title id, so null means
        // no alert is showing.
        return shadowOf(mNotifications).getNotification(R.string.camera_notification_title);
    }

    private boolean soundPlaying() {
        // Only the latest player counts; false when none was ever created.
        return !mPlayers.isEmpty() && shadowOf(mPlayers.get(mPlayers.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void fixesBecomeEventsWithTheirFlags() {
        startService(LocationListenerService.ACTION_FOREGROUND);

        // The first fix has no earlier one to compare, so its speed is UNKNOWN.
        Events.LocationChangedEvent event = send(fix(LocationManager.GPS_PROVIDER, LAT, LON, 30));
        assertTrue(event.isGps && event.isAccurate);
        assertFalse(event.shouldIgnore || event.isDubiousSpeed || event.ignoreNonTest);
        assertEquals(MySpeedConstants.Speed.UNKNOWN, event.speed);
        // Speed is classed only after two fixes agree: 30, 30 gives FAST; 30 then 10 falls back to
        // UNKNOWN; 10, 10 gives SLOW.
        assertEquals(MySpeedConstants.Speed.FAST, send(fix(LocationManager.GPS_PROVIDER, LAT, LON, 30)).speed);
        // One fast and one slow fix disagree.
        assertEquals(MySpeedConstants.Speed.UNKNOWN, send(fix(LocationManager.GPS_PROVIDER, LAT, LON, 10)).speed);
        assertEquals(MySpeedConstants.Speed.SLOW, send(fix(LocationManager.GPS_PROVIDER, LAT, LON, 10)).speed);
        // A network fix soon after a GPS fix is ignored.
        assertTrue(send(fix(LocationManager.NETWORK_PROVIDER, LAT, LON, 10)).shouldIgnore);
        // 130 m/s is flagged as a dubious speed.
        assertTrue(send(fix(LocationManager.GPS_PROVIDER, LAT, LON, 130)).isDubiousSpeed);
        // After a test fix, other fixes are ignored for a while.
        final Location test = fix(LocationManager.GPS_PROVIDER, LAT, LON, 10);
        final Bundle extras = new Bundle();
        // The "test" extra is what marks a fix as a test fix.
        extras.putBoolean("test", true);
        test.setExtras(extras);
        assertFalse(send(test).ignoreNonTest);
        // An ordinary fix right after the test fix carries ignoreNonTest.
        assertTrue(send(fix(LocationManager.GPS_PROVIDER, LAT, LON, 10)).ignoreNonTest);
    }

    @Test
    public void acceptedFixesAreRecordedWhileTheSettingIsOn() {
        final IDataService data = mInjector.getInstance(IDataService.class);
        final ISettings settings = mInjector.getInstance(ISettings.class);
        // Recording is switched on before the service starts.
        settings.setRecordTrack(true);
        startService(LocationListenerService.ACTION_FOREGROUND);

        send(fix(LocationManager.GPS_PROVIDER, LAT, LON, 10));
        send(fix(LocationManager.GPS_PROVIDER, LAT + 0.001, LON, 10));
        send(fix(LocationManager.NETWORK_PROVIDER, LAT, LON, 10));
        // The network fix is ignored after the GPS fixes, as the previous test shows, so only two
        // points are stored.
        assertEquals(2, data.getTrackCount(null, null));

        settings.setRecordTrack(false);
        send(fix(LocationManager.GPS_PROVIDER, LAT + 0.002, LON, 10));
        // With the setting off the new GPS fix adds nothing.
        assertEquals(2, data.getTrackCount(null, null));
    }

    @Test
    public void importedCameraNearTheFixRaisesTheAlert() throws Exception {
        // Serves the JSON file on port 1337 so the camera reader can fetch its table name; stopped
        // in the finally block.
        final ParseServer parse = ParseServer.start(1337, new File("stubs/stubserver/parse-data.json"));
        try {
            final IDataService data = mInjector.getInstance(IDataService.class);
            // One camera exactly at the test point, given file id of "cameras.csv", then the
            // import is closed so readers see it.
            data.updateOrInsertCamera(new Camera().latitude(LAT).longitude(LON).type(1, 50).fileId(data.getOrInsertFile("cameras.csv")));
            data.finishImport();
            final ServiceController<LocationListenerService> service = startService(LocationListenerService.ACTION_FOREGROUND);

            // 111 m from the camera at 15 m/s: within the 250 m band less the 10 m accuracy.
            send(fix(LocationManager.GPS_PROVIDER, LAT + 0.001, LON, 15));
            final Notification notification = cameraNotification();
            assertNotNull(notification);
            // The expected text formats the notification string with 1 camera and 500.
            assertEquals(String.format(mApp.getString(R.string.camera_notification_text), 1, 500),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(1, mBus.camerasInRange);
            assertTrue(soundPlaying());

            // Driving away clears the notification, the sound and the sign.
            send(fix(LocationManager.GPS_PROVIDER, LAT + 0.05, LON + 0.1, 15));
            assertNull(cameraNotification());
            assertFalse(soundPlaying());
            assertEquals(0, mBus.camerasInRange);

            // Dismissing the notification sends CLEAR, which resets the alerts.
            send(fix(LocationManager.GPS_PROVIDER, LAT + 0.001, LON, 15));
            assertTrue(soundPlaying());
            send(service, "LOCATION_LISTENER_ACTION_CLEAR");
            assertNull(cameraNotification());
            assertFalse(soundPlaying());

            // The camera table's name comes from the Parse server.
            final Object reader = mInjector.getInstance(ICameraDatabaseReader.class);
            // mCameraTableName is private, so it is read by reflection.
            final Field tableName = reader.getClass().getDeclaredField("mCameraTableName");
            tableName.setAccessible(true);
            // The name arrives from the server on another thread; the loop polls for up to 10 s,
            // idling the main looper each pass so posted results are delivered.
            for (long end = System.currentTimeMillis() + 10000; tableName.get(reader) == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("Cameras", tableName.get(reader));
        } finally {
            parse.stop();
        }
    }

    @Test
    public void actionsMoveTheServiceBetweenForegroundBackgroundAndStop() {
        final ServiceController<LocationListenerService> service = startService(LocationListenerService.ACTION_FOREGROUND);
        // Foreground start registers listeners for both GPS and network fixes.
        assertFalse(mLocations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(mLocations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        // A map screen is showing: no background notification.
        send(service, "LOCATION_LISTENER_ACTION_BACKGROUND_IF_NOT_ACTIVE");
        assertNull(shadowOf(service.get()).getLastForegroundNotification());

        send(service, LocationListenerService.ACTION_BACKGROUND);
        final Notification background = shadowOf(service.get()).getLastForegroundNotification();
        // The background notification is ongoing, so the user cannot swipe it away.
        assertTrue((background.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification sends STOP to the service.
        assertEquals("LOCATION_LISTENER_ACTION_STOP", shadowOf(background.contentIntent).getSavedIntent().getAction());

        send(service, LocationListenerService.ACTION_FOREGROUND);
        // ACTION_FOREGROUND takes the service out of the foreground state again.
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        send(service, "LOCATION_LISTENER_ACTION_STOP");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service removes all its location listeners.
        assertTrue(mLocations.getLocationUpdateListeners().isEmpty());

        // Started by a background shortcut or Locale, with no map screen showing.
        final ServiceController<LocationListenerService> fromLocale = startService("LOCATION_LISTENER_ACTION_BACKGROUND_IF_NOT_ACTIVE");
        // Started fresh with this action, the service does post the background notification.
        assertNotNull(shadowOf(fromLocale.get()).getLastForegroundNotification());
    }

    @Test
    public void destinationIsRoutedFromTheFix() throws Exception {
        final Address destination = new Address(Locale.US);
        destination.setLatitude(52.3791);
        destination.setLongitude(4.9003);
        // The geocoder shadow returns this address for the destination query.
        ShadowGeocoderStatic.results.add(destination);
        // Port 0 lets the stub pick a free port; the proxy properties send HTTP requests through
        // it.
        final RouteServer route = RouteServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(route.getPort()));
        try {
            Robolectric.buildService(LocationListenerService.class, new Intent(mApp, LocationListenerService.class)
                    .setAction("LOCATION_LISTENER_ACTION_BACKGROUND_IF_NOT_ACTIVE")
                    .putExtra("LOCALE_EXTRA_DESTINATION", "Centraal Station")).create().startCommand(0, 1);
            // The route is requested only once a fix gives a start point.
            send(fix(LocationManager.GPS_PROVIDER, LAT, LON, 10));

            final IRoutingService routing = mInjector.getInstance(IRoutingService.class);
            // Routing runs off the main thread; polls up to 10 s for a non-empty route.
            for (long end = System.currentTimeMillis() + 10000; routing.getRoute().isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            final ArrayList<IGeoPoint> points = routing.getRoute();
            // The shadow records each query as a string; this checks the destination text was
            // passed through as given.
            assertEquals("name:Centraal Station,20", ShadowGeocoderStatic.queries.get(0));
            // The route starts at the fix and ends at the geocoded destination, within 1e-5
            // degrees.
            assertEquals(LAT, points.get(0).getLatitude(), 1e-5);
            assertEquals(LON, points.get(0).getLongitude(), 1e-5);
            assertEquals(52.3791, points.get(points.size() - 1).getLatitude(), 1e-5);
            assertEquals(4.9003, points.get(points.size() - 1).getLongitude(), 1e-5);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            // Pooled connections to the stopped stub are evicted so later tests open fresh ones.
            ConnectionPool.getDefault().evictAll();
            route.stop();
        }
    }
}
