/*
 * Keeps location updates coming from the GPS and network providers while a map screen or the
 * background mode needs them, marks each fix with the two ignorers' verdicts and posts it on the
 * event bus. onStartCommand dispatches on the intent action: stop, clear camera alerts, or start
 * listening and enter or leave the background state. A destination extra is geocoded on a thread,
 * and its first address is routed from the last accepted fix, or held until one arrives; the route
 * goes to the routing service. Accepted fixes are also stored as track points when recording is
 * on.
 */
package com.garrovan.myspd;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.garrovan.myspd.controllers.ICameraNotificationController;
import com.garrovan.myspd.data.IDataService;
import com.garrovan.myspd.data.IRoutingService;
import com.garrovan.myspd.routing.GetLocationFromNameThread;
import com.garrovan.myspd.routing.IGeocoder;
import com.garrovan.myspd.routing.IGeocoderListener;
import com.garrovan.myspd.routing.IRoutingListener;
import com.garrovan.myspd.routing.RoutingThreadFactory;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.utilities.DubiousNetworkLocationIgnorer;
import com.garrovan.myspd.utilities.TestLocationIgnorer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;

import roboguice.service.RoboService;
import roboguice.util.Ln;

/**
 * Listens to the GPS and network providers and posts each fix on the bus. A map screen starts it
 * in the foreground; in the background it shows BackgroundNotification. Camera alerts run for as
 * long as it runs, through the camera notification controller it holds.
 */
public class LocationListenerService extends RoboService implements LocationListener, IGeocoderListener, IRoutingListener, MySpeedConstants {
    public static final String ACTION_FOREGROUND = "LOCATION_LISTENER_ACTION_FOREGROUND";
    public static final String ACTION_BACKGROUND = "LOCATION_LISTENER_ACTION_BACKGROUND";
    /**
     * Milliseconds asked for between updates from each provider; the minimum distance passed with
     * it is 0.
     */
    private static final long MIN_TIME = 1000;

    @Inject
    private EventBus mBus;
    @Inject
    private ISettings mSettings;
    @Inject
    private IDataService mDataService;
    @Inject
    private ICameraNotificationController mCameraNotificationController;
    @Inject
    private IRoutingService mRoutingService;
    @Inject
    private IGeocoder mGeocoder;
    @Inject
    private LocationManager mLocationManager;
    @Inject
    private NotificationManager mNotificationManager;

    private final DubiousNetworkLocationIgnorer mIgnorer = new DubiousNetworkLocationIgnorer();
    private final TestLocationIgnorer mTestLocationIgnorer = new TestLocationIgnorer();

    /**
     * Guards against registering twice, and tells the clear action whether the service is still
     * needed.
     */
    private boolean mListening;
    /**
     * True from ACTION_FOREGROUND until ACTION_BACKGROUND; while true, the shortcut's
     * BACKGROUND_IF_NOT_ACTIVE action shows no background notification.
     */
    private boolean mForeground;
    private Location mLastLocation;
    /**
     * A destination found before the first fix; it is routed from that fix.
     */
    private Address mPendingDestination;

    @Override
    public IBinder onBind(Intent pIntent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        super.onStartCommand(pIntent, pFlags, pStartId);
        // A null intent, as after a sticky restart, counts as no action and takes the default
        // path, which starts listening.
        final String action = pIntent == null ? null : pIntent.getAction();
        Ln.d("onStartCommand action=%s", action);

        if ("LOCATION_LISTENER_ACTION_STOP".equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("LOCATION_LISTENER_ACTION_CLEAR".equals(action)) {
            // The service ends here if it was not listening, e.g. when it was started only to
            // clear.
            mCameraNotificationController.reset();
            if (!mListening) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // Every other action, unknown ones included, starts updates; a second call returns at
        // once.
        startListening();
        if (ACTION_FOREGROUND.equals(action)) {
            mForeground = true;
            stopForeground(true);
        } else if (ACTION_BACKGROUND.equals(action) || "LOCATION_LISTENER_ACTION_BACKGROUND_IF_NOT_ACTIVE".equals(action) && !mForeground) {
            mForeground = false;
            // The title resource id doubles as the notification id.
            startForeground(R.string.background_notification_title, new BackgroundNotification(this));
        }

        final String destination = pIntent == null ? null : pIntent.getStringExtra("LOCALE_EXTRA_DESTINATION");
        if (!TextUtils.isEmpty(destination)) {
            new Thread(new GetLocationFromNameThread(destination, mGeocoder, this)).start();
        }
        // Sticky: after the system kills the process the service is restarted with a null intent,
        // which resumes listening.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopListening();
        stopForeground(true);
        mCameraNotificationController.reset();
        super.onDestroy();
    }

    private void startListening() {
        if (mListening) {
            return;
        }
        mListening = true;
        // A provider the device lacks throws IllegalArgumentException; it is logged so the other
        // provider still registers.
        for (final String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                mLocationManager.requestLocationUpdates(provider, MIN_TIME, 0, this);
            } catch (IllegalArgumentException e) {
                Ln.w(e, "No location provider %s", provider);
            }
        }
        // Runs once per start of listening, not once per fix.
        checkStorage();
    }

    private void stopListening() {
        if (mListening) {
            mLocationManager.removeUpdates(this);
            mListening = false;
        }
    }

    /**
     * Warns when the database needs more room than the storage has free.
     */
    private void checkStorage() {
        final int[] storage = mDataService.getStorage();
        // Example: a 120 MB database with 80 MB free warns; 80 and 80 do not.
        if (storage[0] > storage[1]) {
            mNotificationManager.notify(R.string.high_db_usage_title, new StorageNotification(this, storage[0], storage[1]));
        }
    }

    @Override
    public void onLocationChanged(Location pLocation) {
        final Events.LocationChangedEvent event = new Events.LocationChangedEvent(pLocation);
        event.shouldIgnore = mIgnorer.shouldIgnore(pLocation, System.currentTimeMillis());
        event.isDubiousSpeed = mIgnorer.dubiousSpeed();
        event.speed = mIgnorer.getSpeed();
        event.ignoreNonTest = mTestLocationIgnorer.ignoreNonTestLocation(pLocation);

        // Rejected fixes are still posted with their flags set; only accepted ones update
        // mLastLocation, the track and a pending route.
        if (!event.shouldIgnore && !event.ignoreNonTest) {
            mLastLocation = pLocation;
            if (mSettings.getRecordTrack()) {
                mDataService.addTrack(pLocation);
            }
            if (mPendingDestination != null) {
                final Address destination = mPendingDestination;
                // Cleared before routing so the next fix cannot route the same place again.
                mPendingDestination = null;
                route(destination);
            }
        }
        mBus.post(event);
    }

    @Override
    public void onStatusChanged(String pProvider, int pStatus, Bundle pExtras) {
    }

    @Override
    public void onProviderEnabled(String pProvider) {
    }

    @Override
    public void onProviderDisabled(String pProvider) {
    }

    @Override
    public void geocodingResult(List<Address> pAddresses) {
        // An empty list only logs; of several addresses the first is taken.
        if (pAddresses.isEmpty()) {
            Ln.w("No place found for the destination");
        } else if (mLastLocation == null) {
            // No accepted fix yet: the address waits for onLocationChanged, and a later result
            // replaces one still waiting.
            mPendingDestination = pAddresses.get(0);
        } else {
            route(pAddresses.get(0));
        }
    }

    @Override
    public void geocodingError(String pError) {
        Ln.w("Error finding the destination: %s", pError);
    }

    private void route(Address pDestination) {
        // mLastLocation is set here, because both callers reach this only after an accepted fix.
        new Thread(RoutingThreadFactory.newInstance(this, mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                pDestination.getLatitude(), pDestination.getLongitude())).start();
    }

    @Override
    public void routingResult(ArrayList<IGeoPoint> pRoute) {
        // Stored for the map screens, which draw it from the routing service when they resume.
        mRoutingService.setRoute(pRoute);
    }

    @Override
    public void routingError(String pError) {
        Ln.w("Error routing to the destination: %s", pError);
    }
}
