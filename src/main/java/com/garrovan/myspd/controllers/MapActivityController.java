/*
 * Holds the behaviour the map screens share; each screen calls it through IMapActivity, and
 * setMapActivity must come first because every other method uses that screen and its context.
 * shouldResume and onResume register for fixes and hand the location service to the foreground,
 * onPause sends it to the background or stops it, and each accepted fix recentres the map and may
 * rotate it. A destination search runs the geocoder on a thread, shows the places found, then
 * routes on another thread from the last fix. The route is kept in the routing service, which the
 * service and other screens share.
 */
package com.garrovan.myspd.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.inject.Inject;
import com.garrovan.myspd.Events;
import com.garrovan.myspd.IMapActivity;
import com.garrovan.myspd.LocationListenerService;
import com.garrovan.myspd.MySpeed;
import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;
import com.garrovan.myspd.about.AboutActivity;
import com.garrovan.myspd.data.IDataService;
import com.garrovan.myspd.data.IRoutingService;
import com.garrovan.myspd.export.ExportActivity;
import com.garrovan.myspd.impoort.ImportActivity;
import com.garrovan.myspd.routing.GetLocationFromNameThread;
import com.garrovan.myspd.routing.IGeocoder;
import com.garrovan.myspd.routing.IGeocoderListener;
import com.garrovan.myspd.routing.IRoutingListener;
import com.garrovan.myspd.routing.RoutingSearchResultAdapter;
import com.garrovan.myspd.routing.RoutingSearchTextView;
import com.garrovan.myspd.routing.RoutingThreadFactory;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.utilities.IGeocoderChecker;
import com.garrovan.myspd.utilities.IGoogleChecker;
import com.garrovan.myspd.utilities.IToaster;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMap;

/**
 * Does the work that the four map screens share: lifecycle, the location service, following the
 * fixes, the options menu, destination search and routing.
 */
public class MapActivityController implements IGeocoderListener, IRoutingListener, MySpeedConstants {
    @Inject
    private ISettings mSettings;
    @Inject
    private MySpeedViewController mMySpeedViewController;
    @Inject
    private IGoogleChecker mGoogleChecker;
    @Inject
    private IGeocoderChecker mGeocoderChecker;
    @Inject
    private IGeocoder mGeocoder;
    @Inject
    private IRoutingService mRoutingService;
    @Inject
    private IDataService mDataService;
    @Inject
    private IToaster mToaster;
    @Inject
    private EventBus mBus;

    private IMapActivity mMapActivity;
    private Context mContext;
    /**
     * Last fix that passed the ignorers; the results dialog measures from it and routes start from
     * it.
     */
    private Location mLastLocation;
    /**
     * Replaced by each geocoding result; the dialog rows and the index chosen in it refer to this
     * list.
     */
    private List<Address> mAddresses = new ArrayList<Address>();
    /**
     * A place chosen before the first fix; it is routed from that fix.
     */
    private Address mPendingDestination;
    /**
     * The destination handed in as the intent type, searched once.
     */
    private String mSearchedType;
    /**
     * Set only by the exit item and never cleared here; onPause reads it.
     */
    private boolean mExiting;

    public void setMapActivity(IMapActivity pMapActivity) {
        mMapActivity = pMapActivity;
        mContext = pMapActivity.getContext();
        mMySpeedViewController.setActivity(pMapActivity, this);
    }

    /**
     * False when the tile source setting belongs to another screen; that screen is then opened
     * through MySpeed with the same intent. A source whose screen cannot run here (Google tiles
     * without Google maps) gives way to the default one.
     */
    public boolean shouldResume(Intent pIntent) {
        final String tileSource = mSettings.getTileSource();
        // First case: the setting names this screen.
        if (mMapActivity.isMyView(tileSource)) {
            return true;
        }
        // Second case: the setting names a screen that cannot run here and falls back to this one,
        // so the setting is reset to the default. Example: a Google Maps v2 source on a device
        // with neither Maps version resolves to OsmActivity; on OsmActivity this resumes and
        // stores the default key.
        if (MySpeed.getMapActivity(mContext, tileSource, mGoogleChecker) == mMapActivity.getClass()) {
            mSettings.setTileSource(mContext.getString(R.string.tile_source_default_key));
            return true;
        }
        // Third case: another screen should show, so the intent goes to MySpeed with its type and
        // extras, and MySpeed opens that screen.
        mContext.startActivity(new Intent(pIntent).setClass(mContext, MySpeed.class));
        return false;
    }

    public void onResume(String pType) {
        // Reapplied on every resume, so changes made on the settings screen show on return.
        mMapActivity.setZoom(mSettings.getZoomLevel());
        final boolean aheadUp = mSettings.getAheadUp();
        mMapActivity.getCompassView().setVisibility(aheadUp ? View.VISIBLE : View.GONE);
        if (!aheadUp) {
            // With ahead-up off the map is turned back to north-up, undoing a bearing left from
            // when it was on.
            mMapActivity.getMap().setBearing(0f);
        }
        // Registered before the service is told to listen, so the screen is subscribed when its
        // fixes start arriving.
        mBus.register(this);
        // A route made on another screen or by the service in the background is drawn here too.
        mMySpeedViewController.onRoutingResult(mRoutingService.getRoute());
        // This also starts the service if it is not running, since every action but stop and clear
        // starts listening.
        sendToService(LocationListenerService.ACTION_FOREGROUND);
        // Searched once per type: resuming again with the same intent does not geocode it twice,
        // while a new type does.
        if (!TextUtils.isEmpty(pType) && !pType.equals(mSearchedType)) {
            mSearchedType = pType;
            getLocationFromName(pType);
        }
    }

    public void onPause() {
        mBus.unregister(this);
        // Example: run-in-background on and exit not chosen sends ACTION_BACKGROUND; any other
        // case stops the service.
        sendToService(mSettings.getRunInBackground() && !mExiting ? LocationListenerService.ACTION_BACKGROUND : "LOCATION_LISTENER_ACTION_STOP");
    }

    private void sendToService(String pAction) {
        mContext.startService(new Intent(mContext, LocationListenerService.class).setAction(pAction));
    }

    public void onEventMainThread(Events.LocationChangedEvent pEvent) {
        // Rejected fixes never touch mLastLocation or the map.
        if (pEvent.shouldIgnore || pEvent.ignoreNonTest) {
            return;
        }
        final Location location = pEvent.location;
        mLastLocation = location;
        // A place chosen before any fix is routed once, from this first accepted fix.
        if (mPendingDestination != null) {
            route(mPendingDestination);
            mPendingDestination = null;
        }
        final IMap map = mMapActivity.getMap();
        map.setCenter(location.getLatitude(), location.getLongitude());
        // Rotation needs both the setting and a fix with a bearing; otherwise the map keeps its
        // last bearing.
        if (mSettings.getAheadUp() && location.hasBearing()) {
            map.setBearing(location.getBearing());
            mMapActivity.getCompassView().setBearing(location.getBearing());
        }
    }

    /**
     * Touches need nothing from this controller; ZoomController shows the zoom buttons.
     */
    public void onTouchEvent(MotionEvent pMotionEvent) {
    }

    public boolean onCreateOptionsMenu(MenuInflater pMenuInflater, Menu pMenu) {
        pMenuInflater.inflate(R.menu.map_menu, pMenu);
        return true;
    }

    public void onPrepareOptionsMenu(Menu pMenu) {
        // Search shows only when a geocoder is present, and clear route only while a route is
        // stored.
        pMenu.findItem(R.id.menu_search).setVisible(mGeocoderChecker.isPresent());
        pMenu.findItem(R.id.menu_clear_route).setVisible(!mRoutingService.getRoute().isEmpty());
    }

    public boolean onOptionsItemSelected(MenuItem pItem) {
        final int id = pItem.getItemId();
        if (id == R.id.menu_search) {
            showSearchDialog();
        } else if (id == R.id.menu_clear_route) {
            // An empty list, not null, goes to both the routing service and the view controller;
            // onPrepareOptionsMenu calls isEmpty on it.
            final ArrayList<IGeoPoint> noRoute = new ArrayList<IGeoPoint>();
            mRoutingService.setRoute(noRoute);
            mMySpeedViewController.onRoutingResult(noRoute);
        } else if (id == R.id.menu_clear_track) {
            mMySpeedViewController.clearTrack();
        } else if (id == R.id.menu_settings) {
            // Honeycomb (API 11) and later get the v11 settings screen.
            startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? com.garrovan.myspd.settings.v11.SettingsActivity.class : com.garrovan.myspd.settings.SettingsActivity.class);
        } else if (id == R.id.menu_import) {
            startActivity(ImportActivity.class);
        } else if (id == R.id.menu_export) {
            startActivity(ExportActivity.class);
        } else if (id == R.id.menu_about) {
            startActivity(AboutActivity.class);
        } else if (id == R.id.menu_exit) {
            // onPause then stops the service instead of sending it to the background.
            mExiting = true;
            ((android.app.Activity) mContext).finish();
        } else {
            // Unhandled items return false so the screen can pass them on.
            return false;
        }
        return true;
    }

    private void startActivity(Class<?> pActivity) {
        mContext.startActivity(new Intent(mContext, pActivity));
    }

    private void showSearchDialog() {
        final RoutingSearchTextView textView = new RoutingSearchTextView(mContext, null);
        textView.setDataService(mDataService);
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.search_dialog_title)
                .setView(textView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        mMapActivity.getLocationFromName(textView.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Keeps the text as a suggestion and looks it up on a thread of its own.
     */
    public void getLocationFromName(String pText) {
        // Stored as a recent suggestion before the lookup, so it is offered in later searches even
        // when nothing is found.
        mDataService.addOrUpdateRoutingSuggestion(pText, true);
        new Thread(new GetLocationFromNameThread(pText, mGeocoder, this)).start();
    }

    @Override
    public void geocodingResult(List<Address> pAddresses) {
        mAddresses = pAddresses;
        // The list is kept in the field for the dialog, which is built on the UI thread.
        mMapActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapActivity.showGeocodingResultsDialog();
            }
        });
    }

    @Override
    public void geocodingError(String pError) {
        mToaster.toast(pError);
    }

    /**
     * Lists the places found with their distance from the last fix (none before the first fix);
     * the chosen one is routed to.
     */
    public void showGeocodingResultsDialog() {
        final boolean metric = mSettings.getMetric();
        final ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (final Address address : mAddresses) {
            final HashMap<String, Object> row = new HashMap<String, Object>();
            final ArrayList<String> lines = new ArrayList<String>();
            // getMaxAddressLineIndex is -1 for an address with no lines, which leaves the text
            // empty.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            row.put("text", TextUtils.join(", ", lines));
            if (mLastLocation != null) {
                final float[] distance = new float[1];
                Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), address.getLatitude(), address.getLongitude(), distance);
                // distanceBetween puts metres in distance[0]. Example: 12345 m shows as 12.3 km,
                // or 12345 / 1609.344 ≈ 7.7 mi; the decimal mark follows the default locale.
                row.put("distance", metric ? String.format("%.1f km", distance[0] / 1000) : String.format("%.1f mi", distance[0] / 1609.344));
            }
            data.add(row);
        }
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.routing_results_title)
                .setAdapter(new RoutingSearchResultAdapter(mContext, data), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        // pWhich indexes mAddresses, and the rows above keep the same order.
                        final Address address = mAddresses.get(pWhich);
                        // Without a fix the choice waits in mPendingDestination until the next
                        // accepted fix routes it.
                        if (mLastLocation == null) {
                            mPendingDestination = address;
                        } else {
                            route(address);
                        }
                    }
                })
                .show();
    }

    private void route(Address pDestination) {
        // mLastLocation is set here: the dialog checks it, and onEventMainThread sets it just
        // before.
        new Thread(RoutingThreadFactory.newInstance(this, mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                pDestination.getLatitude(), pDestination.getLongitude())).start();
    }

    @Override
    public void routingResult(ArrayList<IGeoPoint> pRoute) {
        // Stored first so other screens and onPrepareOptionsMenu see it, then drawn.
        mRoutingService.setRoute(pRoute);
        mMySpeedViewController.onRoutingResult(pRoute);
    }

    @Override
    public void routingError(String pError) {
        mToaster.toast(pError);
    }
}
