/*
 * Opens each map screen the way the launcher does: it sets the tile-source setting, runs MySpeed
 * with the launch intent, builds the screen MySpeed started and the location service that screen
 * started. It then feeds GPS fixes through the location manager's shadow, idling the main looper
 * after each, and checks map centre, bearing, zoom, speed text, track and route overlays, camera
 * markers and menus. Routing tests point the HTTP proxy at a local stub server and queue geocoder
 * results; tearDown stops any stub and clears the proxy and connection pool. Because mService is
 * reassigned on every open, a test that opens a second screen destroys the previous service first.
 */
package com.garrovan.myspd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrovan.myspd.about.AboutActivity;
import com.garrovan.myspd.data.IDataService;
import com.garrovan.myspd.data.IRoutingService;
import com.garrovan.myspd.export.ExportActivity;
import com.garrovan.myspd.impoort.ImportActivity;
import com.garrovan.myspd.routing.CloudmadeRoutingThreadTest;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.shadows.ShadowGeocoderStatic;
import com.garrovan.myspd.views.SafetyCameraWarningView;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.okhttp.ConnectionPool;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMap;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;
import stubserver.RouteServer;

/** Each map screen as the launcher opens it, fed GPS fixes; one imported camera lies near them. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run once per test instance, so settings come from the current test's
     * application injector.
     */
    private final ISettings mSettings = inject(ISettings.class);
    /**
     * Advanced 2 s per fix so each fix is newer than the one before.
     */
    private long mTime = System.currentTimeMillis();
    /**
     * The service built by the latest open; tests destroy it before opening again.
     */
    private ServiceController<LocationListenerService> mService;
    private RouteServer mRouteServer;
    /** A route service that finds no route: its reply holds no coordinates. */
    private HttpServer mNoRouteServer;

    @Before
    public void setUp() {
        ShadowGeocoderStatic.reset();
        mSettings.setTermsAccepted();
        mSettings.setShownDiscontinueDialog();
        final IDataService data = inject(IDataService.class);
        // A camera a few tens of metres from the fixes sent below, so the camera sign and marker
        // appear.
        data.updateOrInsertCamera(new Camera().latitude(52.3705).longitude(4.8905).type(1, 50).fileId(1));
        data.finishImport();
    }

    @After
    public void tearDown() {
        if (mRouteServer != null) {
            mRouteServer.stop();
        }
        if (mNoRouteServer != null) {
            // Stops at once, without waiting for running exchanges.
            mNoRouteServer.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Clearing the proxy alone would leave pooled connections to the stopped stub in use.
        ConnectionPool.getDefault().evictAll();
    }

    @Test
    public void osmScreenWithMapnikBingAndGoogleWithoutGoogleMaps() throws Exception {
        // Each pair is the tile source chosen and the tile source name the map must end up with;
        // Google falls back to the default source.
        final int[][] sources = {{R.string.osm_tile_source_mapnik_key, R.string.osm_tile_source_mapnik_key},
                {R.string.bing_tile_source_key, R.string.bing_tile_source_key},
                {R.string.google_tile_source_key, R.string.tile_source_default_key}};
        for (final int[] source : sources) {
            final ActivityController<? extends Activity> screen = open(launch(source[0]));
            final Activity activity = screen.get();
            final MapView mapView = (MapView) activity.findViewById(R.id.map_view);
            assertEquals(OsmActivity.class, activity.getClass());
            assertEquals(mApp.getString(source[1]), mapView.getTileProvider().getTileSource().name());
            // 17 is the zoom the screen starts at.
            assertEquals(17, mapView.getZoomLevel());
            assertEquals(View.GONE, activity.findViewById(R.id.compass).getVisibility());

            fix(52.37, 4.89, 90f);
            fix(52.3702, 4.8902, 90f);
            assertEquals(52.3702, mapView.getMapCenter().getLatitude(), 1e-5);
            // Ahead-up is off here, so the map stays north-up despite the 90° bearing.
            assertEquals(0f, mapView.getMapOrientation(), 0f);
            // Both fixes are on the track.
            assertEquals(2, pathPoints(mapView, true));
            // 13.9 m/s × 3.6 = 50.04 km/h, shown as "50".
            assertEquals("50", text(activity, R.id.speed));
            // The camera 40 m ahead raises the on-screen sign.
            assertEquals(View.VISIBLE, cameraSign(activity).getVisibility());
            // the second screen must show the camera the first one showed as well
            waitFor(() -> markers(mapView) == 1);

            activity.findViewById(R.id.zoom_in).performClick();
            // Zoom buttons change the saved zoom level, 17 to 18 and back to 17.
            assertEquals(18, mSettings.getZoomLevel());
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.zoom_out).performClick();
            assertEquals(17, mSettings.getZoomLevel());

            shadowOf(activity).clickMenuItem(R.id.menu_clear_track);
            assertEquals(0, pathPoints(mapView, true));
            assertMenuOpens(activity, R.id.menu_settings, com.garrovan.myspd.settings.v11.SettingsActivity.class);
            assertMenuOpens(activity, R.id.menu_import, ImportActivity.class);
            assertMenuOpens(activity, R.id.menu_export, ExportActivity.class);
            assertMenuOpens(activity, R.id.menu_about, AboutActivity.class);
            shadowOf(activity).clickMenuItem(R.id.menu_exit);
            assertTrue(activity.isFinishing());
            // The sign's private animator is read by reflection to check it is pulsing.
            final ValueAnimator pulse = ReflectionHelpers.getField(cameraSign(activity), "mBackgroundAnimator");
            assertTrue(pulse.isRunning());
            screen.pause().stop().destroy();
            // The closed screen's sign stops pulsing.
            assertFalse(pulse.isRunning());
            // Closing the screen after exit tells the service to stop.
            assertEquals("LOCATION_LISTENER_ACTION_STOP", shadowOf(mApp).getNextStartedService().getAction());
            // Destroyed so the next loop's open builds its own service.
            mService.destroy();
        }
    }

    @Test
    public void radarScreenAfterSwitchingTheMapTurnsAheadUpInMiles() throws Exception {
        // Imperial units make speeds show in mph.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.metric_preference), mApp.getString(R.string.imperial_key)).commit();
        mSettings.setAheadUp(true);
        final ActivityController<? extends Activity> osm = open(launch(R.string.osm_tile_source_mapnik_key));
        // The source is changed while the OSM screen is open, so on resume it no longer matches.
        mSettings.setTileSource(mApp.getString(R.string.radar_key));
        osm.pause();
        // Pausing a map screen sends the service to the background.
        assertEquals(LocationListenerService.ACTION_BACKGROUND, shadowOf(mApp).getNextStartedService().getAction());
        mService.destroy();
        osm.resume();
        // On resume the OSM screen sees the changed source and finishes, having started the
        // launcher flow again.
        assertTrue(osm.get().isFinishing());

        final Activity activity = open(shadowOf(mApp).getNextStartedActivity()).get();
        assertEquals(RadarActivity.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compass).getVisibility());
        fix(52.37, 4.89, 90f);
        fix(52.3702, 4.8902, 135f);
        final IMap map = ((IMapActivity) activity).getMap();
        assertEquals(52.3702, map.getCenter().getLatitude(), 1e-5);
        assertEquals(135f, map.getBearing(), 0f);
        // 13.9 m/s is about 31.1 mph, shown as "31".
        assertEquals("31", text(activity, R.id.speed));
        assertEquals(mApp.getString(R.string.speed_unit_mph), text(activity, R.id.speed_unit));
        final View radar = activity.findViewById(R.id.map_view);
        assertEquals(R.drawable.radar_red, shadowOf(((ImageView) radar).getDrawable()).getCreatedFromResId());
        // The radius spans a quarter mile, as the scale says: a point that far ahead lies on the edge.
        final Point edge = map.getProjection().toPixels(new GeoPoint(52.3702, 4.8902).destinationPoint(402.336, 0f), null);
        assertEquals(0, edge.y, 2);
        // Markers load asynchronously, so the radar's private marker list is polled.
        waitFor(() -> ReflectionHelpers.<List<?>>getField(radar, "mMarkers").size() == 1);

        activity.findViewById(R.id.zoom_out).performClick();
        // Zooming out from 17 saves 16.
        assertEquals(16, mSettings.getZoomLevel());
    }

    @Test
    public void googleV1ScreenWhenForcedIsNorthUp() throws Exception {
        // The preference forces the older Google screen even when another would be chosen.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("force_google_v1_preference", true).commit();
        mSettings.setAheadUp(true);
        final Activity activity = open(launch(R.string.google_tile_source_key)).get();
        assertEquals(GoogleActivity.class, activity.getClass());
        assertEquals(View.GONE, activity.findViewById(R.id.compass).getVisibility());

        fix(52.37, 4.89, 90f);
        final IMap map = ((IMapActivity) activity).getMap();
        assertEquals(4.89, map.getCenter().getLongitude(), 1e-5);
        // Bearing stays 0 on this screen even with ahead-up set.
        assertEquals(0f, map.getBearing(), 0f);
        assertEquals("50", text(activity, R.id.speed));
        activity.findViewById(R.id.zoom_in).performClick();
        assertEquals(18, mSettings.getZoomLevel());
    }

    @Test
    public void googleV2ScreenWhenForced() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("force_google_v2_preference", true).commit();
        mSettings.setAheadUp(true);
        final Activity activity = open(launch(R.string.google_tile_source_key)).get();
        assertEquals(GoogleV2Activity.class, activity.getClass());
        final IMap map = ((IMapActivity) activity).getMap();
        // Starts at zoom 17 like the other screens.
        assertEquals(17f, map.getZoomLevel(), 0f);

        fix(52.37, 4.89, 90f);
        assertEquals(4.89, map.getCenter().getLongitude(), 1e-5);
        // Unlike the forced v1 screen, this one turns with the 90° bearing.
        assertEquals(90f, map.getBearing(), 0f);
        assertEquals("50", text(activity, R.id.speed));
        activity.findViewById(R.id.zoom_in).performClick();
        assertEquals(18, mSettings.getZoomLevel());
    }

    @Test
    public void shortcutDestinationIsRoutedFromTheFirstFixAndSearchedAgainFromTheMenu() throws Exception {
        mRouteServer = RouteServer.start(0);
        searchDamThroughProxy(mRouteServer.getPort());
        final IRoutingService routing = inject(IRoutingService.class);

        // The search text rides on the launch intent's type.
        final ActivityController<? extends Activity> first = open(launch(R.string.osm_tile_source_mapnik_key).setType("Dam"));
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        // No fix has arrived yet, so the result row has no distance.
        assertEquals(Arrays.asList("Dam 1, Amsterdam", ""), resultRow(0));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // No route exists yet, so the clear-route item is hidden.
        assertFalse(menu(first.get()).findItem(R.id.menu_clear_route).isVisible());
        fix(52.37, 4.89, 90f);
        final MapView firstMap = (MapView) first.get().findViewById(R.id.map_view);
        // The route is fetched after the first fix and polled until its three points are drawn.
        waitFor(() -> pathPoints(firstMap, false) == 3);
        assertEquals(52.37, routing.getRoute().get(0).getLatitude(), 1e-5);
        assertEquals(4.90, routing.getRoute().get(2).getLongitude(), 1e-5);
        shadowOf(first.get()).clickMenuItem(R.id.menu_exit);
        first.pause().stop().destroy();
        mService.destroy();
        // Drains the STOP sent on exit so the next open finds the FOREGROUND start.
        shadowOf(mApp).getNextStartedService();

        final Activity activity = open(launch(R.string.osm_tile_source_mapnik_key)).get();
        final MapView mapView = (MapView) activity.findViewById(R.id.map_view);
        // The route survives in the routing service and is drawn on the new screen.
        assertEquals(3, pathPoints(mapView, false));
        fix(52.3702, 4.8902, 90f);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        final AlertDialog search = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) shadowOf(search).getView()).setText("Dam");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the results dialog has replaced the search dialog.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != search);
        // From the fix to the result: about 1090 m north and 665 m east give about 1276 m, shown
        // as "1.3 km".
        assertEquals(Arrays.asList("Dam 1, Amsterdam", "1.3 km"), resultRow(0));
        // The search is saved and is found again by its prefix "Da".
        assertTrue(inject(IDataService.class).getRoutingSuggestions("Da").moveToFirst());
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The new route starts at the latest fix, north of 52.3701, rather than the earlier start.
        waitFor(() -> routing.getRoute().get(0).getLatitude() > 52.3701);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pathPoints(mapView, false));

        assertTrue(menu(activity).findItem(R.id.menu_clear_route).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_clear_route);
        assertTrue(routing.getRoute().isEmpty());
        assertEquals(0, pathPoints(mapView, false));
        ShadowGeocoderStatic.present = false;
        // Without a geocoder the search item is hidden.
        assertFalse(menu(activity).findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void aReplyWithoutARouteIsToastedAndKeepsTheEarlierRoute() throws Exception {
        // The reply's KML has a name but no coordinates.
        mNoRouteServer = CloudmadeRoutingThreadTest.replyServer("<kml><Document><name>No route found</name></Document></kml>");
        searchDamThroughProxy(mNoRouteServer.getAddress().getPort());
        final IRoutingService routing = inject(IRoutingService.class);
        final ArrayList<IGeoPoint> earlier = new ArrayList<IGeoPoint>(Arrays.asList(new GeoPoint(52.37, 4.89), new GeoPoint(52.36, 4.88)));
        // The earlier two-point route is set before the search so it can be checked afterwards.
        routing.setRoute(earlier);

        final Activity activity = open(launch(R.string.osm_tile_source_mapnik_key).setType("Dam")).get();
        fix(52.37, 4.89, 90f);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The KML name is shown as a toast.
        waitFor(() -> "No route found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(menu(activity).findItem(R.id.menu_clear_route).isVisible());
        // The earlier route is kept and still drawn with its two points.
        assertEquals(earlier, routing.getRoute());
        assertEquals(2, pathPoints((MapView) activity.findViewById(R.id.map_view), false));
    }

    /** The route service is reached through a proxy at pPort; the geocoder finds the Dam. */
    private static void searchDamThroughProxy(int pPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(pPort));
        final Address dam = new Address(Locale.US);
        dam.setLatitude(52.38);
        dam.setLongitude(4.90);
        dam.setAddressLine(0, "Dam 1, Amsterdam");
        ShadowGeocoderStatic.results.add(dam);
    }

    private <T> T inject(Class<T> pClass) {
        return RoboGuice.getInjector(mApp).getInstance(pClass);
    }

    private Intent launch(int pTileSourceKey) {
        // MySpeed picks the screen from this setting, so it must be saved before the launch intent
        // is used.
        mSettings.setTileSource(mApp.getString(pTileSourceKey));
        return mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
    }

    /** MySpeed run with the intent, the map screen it opens and the service that screen starts. */
    private ActivityController<? extends Activity> open(Intent pIntent) throws Exception {
        // Builds MySpeed and then the screen it recorded, since Robolectric runs neither started
        // activities nor started services by itself.
        Robolectric.buildActivity(MySpeed.class, pIntent).setup();
        final Intent next = shadowOf(mApp).getNextStartedActivity();
        final ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        final Intent service = shadowOf(mApp).getNextStartedService();
        // Every map screen starts the service in the foreground.
        assertEquals(LocationListenerService.ACTION_FOREGROUND, service.getAction());
        // The service is built by hand from the recorded intent so fixes reach it.
        mService = Robolectric.buildService(LocationListenerService.class, service).create().startCommand(0, 1);
        return screen;
    }

    private void fix(double pLatitude, double pLongitude, float pBearing) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(pLatitude);
        location.setLongitude(pLongitude);
        location.setAccuracy(5f);
        // 13.9 m/s is the speed every screen's speed checks expect.
        location.setSpeed(13.9f);
        location.setBearing(pBearing);
        mTime += 2000;
        location.setTime(mTime);
        location.setElapsedRealtimeNanos(mTime * 1000000L);
        // The shadow hands the fix to listeners; idling runs what they posted.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertMenuOpens(Activity pActivity, int pItem, Class<?> pScreen) {
        shadowOf(pActivity).clickMenuItem(pItem);
        // Only the recorded start is checked; the screen is not opened.
        assertEquals(pScreen.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    private static Menu menu(Activity pActivity) {
        // A fresh menu each call, so item visibility reflects the screen's current state.
        final Menu menu = new RoboMenu(pActivity);
        pActivity.onCreateOptionsMenu(menu);
        pActivity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static List<String> resultRow(int pRow) {
        final AlertDialog results = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The row view is built from the results adapter, as the list would show it.
        final View row = results.getListView().getAdapter().getView(pRow, null, results.getListView());
        return Arrays.asList(((TextView) row.findViewById(R.id.routing_result_text)).getText().toString(),
                ((TextView) row.findViewById(R.id.routing_result_distance)).getText().toString());
    }

    private static View cameraSign(Activity pActivity) {
        // The sign is looked up among the direct children of the screen's root layout.
        final ViewGroup layout = (ViewGroup) ((ViewGroup) pActivity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof SafetyCameraWarningView) {
                return layout.getChildAt(i);
            }
        }
        // Fails the test when the screen has no sign.
        throw new AssertionError("no camera sign");
    }

        private static String text(Activity pActivity, int pId) {
        return ((TextView) pActivity.findViewById(pId)).getText().toString();
    }

    private static void waitFor(Callable<Boolean> pCondition) throws Exception {
        // Polls for at most 10 s, idling the main looper and sleeping 10 ms between checks, then
        // fails with "timed out".
        final long end = System.currentTimeMillis() + 10000;
        while (!pCondition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Points drawn in the track's colour or, with pTrack false, in another (the route's). */
    private static int pathPoints(MapView pMapView, boolean pTrack) {
        int points = 0;
        for (final Overlay overlay : pMapView.getOverlays()) {
            // Overlays whose paint matches the colour constant count as track; all other path
            // overlays count as route.
            if (overlay instanceof PathOverlay && (((PathOverlay) overlay).getPaint().getColor() == 0xFFFF00FF) == pTrack) {
                points += ((PathOverlay) overlay).getNumberOfPoints();
            }
        }
        return points;
    }

    /**
     * Counts items in the first icon overlay only; 0 when the map has none.
     */
    private static int markers(MapView pMapView) {
        for (final Overlay overlay : pMapView.getOverlays()) {
            if (overlay instanceof ItemizedIconOverlay) {
                return ((ItemizedIconOverlay<?>) overlay).size();
            }
        }
        return 0;
    }
}
