/*
 * Turns location updates into speed camera alerts. GPS fixes with a non-dubious speed are matched
 * against cameras in nearby map tiles. Cameras inside a speed-based alert distance raise a
 * status-bar notification, and a sound the first time each one is seen. Accurate fixes also feed a
 * route check, limited to one query every 30 seconds, which decides whether off-route cameras
 * count. Both paths share the set of already-alerted camera ids; it is cleared on reset and
 * whenever the on-route state flips, so cameras can sound again. The count of alertable cameras is
 * posted on the event bus after each pass and each reset.
 */
package com.garrovan.myspd.controllers;

import android.app.NotificationManager;
import android.location.Location;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.garrovan.myspd.Camera;
import com.garrovan.myspd.CameraNotification;
import com.garrovan.myspd.Events;
import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.R;
import com.garrovan.myspd.data.ICameraDatabaseReader;
import com.garrovan.myspd.data.IRoutingService;
import com.garrovan.myspd.utilities.IDistanceUtil;
import com.garrovan.myspd.utilities.ITileHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.tileprovider.MapTile;

import roboguice.util.Ln;

@Singleton
public class CameraNotificationController implements MySpeedConstants, ICameraNotificationController {

    private static final long ROUTE_CHECK_INTERVAL = 30000;// 30 seconds
    /**
     * Tolerance passed to mRoutingService.isOnRoute when checking whether the current position
     * lies on the planned route.
     */
    private static final int ON_ROUTE_THRESHOLD = 200;
    /**
     * Passed to the notification as its lookup distance; it equals the largest value alertDistance
     * can return.
     */
    private static final int LOOKUP_DISTANCE = 500;

    @Inject
    private ICameraDatabaseReader mCameraDatabaseReader;
    @Inject
    private CameraNotification mCameraNotification;
    @Inject
    private HashMap<String, Boolean> mAlertedCameras;
    @Inject
    private ICameraNotificationSoundController mCameraNotificationSoundController;
    @Inject
    private IRoutingService mRoutingService;
    @Inject
    private NotificationManager mNotificationManager;
    @Inject
    private IDistanceUtil mDistanceUtil;
    @Inject
    private ITileHelper mTileHelper;

    private final EventBus mBus;

    /**
     * Starting at 0 means the first accurate fix always queries the routing service.
     */
    private long mNextRouteCheck = 0;// next time to check if we're on the planned route
    /**
     * Starts true, so until the first route check says otherwise only cameras flagged as on-route
     * are alertable.
     */
    private boolean mOnRoute = true;

    @Inject
    public CameraNotificationController(EventBus pBus) {
        mBus = pBus;
        // Registering here means the singleton receives LocationChangedEvent from the moment it is
        // created.
        mBus.register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        mBus.unregister(this);
        super.finalize();
    }

    @Override
    public void reset() {
        Ln.v("reset");

        clearNotifications();
        mAlertedCameras.clear();
        // Posting zero tells listeners that no cameras are in range. Emptying the alerted set lets
        // cameras sound again the next time they come into range.
        mBus.post(new Events.CamerasInRangeEvent(0));
    }

    public void onEventMainThread(Events.LocationChangedEvent pEvent) {
        Ln.v("onLocationChangedEvent event.id=%d", pEvent.id);

        // Events flagged this way are dropped entirely, skipping both the camera lookup and the
        // route check.
        if (pEvent.ignoreNonTest) {
            Ln.d("Ignore non-test location");
            return;
        }

        // Only GPS fixes with a trusted speed drive alerts, because the alert distance depends on
        // the reported speed. Tiles at zoom 14 around the fix bound the camera query.
        if (pEvent.isGps && !pEvent.isDubiousSpeed) {
            ArrayList<MapTile> tiles = mTileHelper.getTilesAroundLocation(pEvent.location, 14);
            ArrayList<Camera> camerasInRange = mCameraDatabaseReader.getCameras(tiles);
            if (camerasInRange.isEmpty()) {
                Ln.v("no cameras in range - reset");

                reset();
            } else {
                alertCameras(pEvent.location, camerasInRange);
            }
        }

        // The route check is independent of the camera branch, so an accurate fix that is not GPS
        // can still update mOnRoute.
        if (pEvent.isAccurate) {
            checkIfOnRoute(pEvent.location);
        }
    }

    /**
     * Counts cameras that are within the alert distance and pass the route filter. It plays the
     * sound only when one of them is new, then shows or clears the notification to match the
     * count.
     */
    private void alertCameras(Location pLocation, ArrayList<Camera> pCamerasInRange) {
        Ln.v("alertCameras(%s, %d)", pLocation, pCamerasInRange.size());

        int alertablePoiCount = 0;

        ArrayList<String> alertablePois = new ArrayList<String>();
        float speed = pLocation.getSpeed();
        int accuracy = (int) pLocation.getAccuracy();
        // Accuracy is subtracted so a poor fix shrinks the window. At 20 m/s (72 km/h) the
        // distance is 350; with 40 of accuracy, a camera must be under 310 to alert. If accuracy
        // reaches the speed-based distance, nothing is alertable.
        int alertDistance = alertDistance(speed) - accuracy;
        Ln.v("speed=%s accuracy=%d alertdistance=%d", speed, accuracy, alertDistance);

        if (alertDistance > 0) {
            boolean areNewCamerasToAlert = false;
            for (Camera camera : pCamerasInRange) {
                int distance = camera.getDistance(pLocation);

                Ln.v("camera.id=%s distance=%d", camera.id, distance);

                if (distance < alertDistance) {
                    // While on the planned route, only cameras flagged on-route alert; when off
                    // the route, every camera in range alerts.
                    boolean isAlertable = !mOnRoute || camera.isOnRoute;
                    Ln.v("camera.id=%s mOnRoute=%b camera.isOnRoute=%b isAlertable=%b", camera.id, mOnRoute, camera.isOnRoute, isAlertable);
                    if (isAlertable) {
                        alertablePoiCount++;
                        alertablePois.add(camera.id);
                    }

                    // A camera is recorded even when it is not alertable, so it will not sound
                    // later under the same route state. Flipping the route state clears this
                    // record.
                    if (!mAlertedCameras.containsKey(camera.id)) {
                        mAlertedCameras.put(camera.id, true);
                        if (isAlertable) {
                            areNewCamerasToAlert = true;
                        }
                    }

                }
            }

            Ln.v("areNewCamerasToAlert=%b", areNewCamerasToAlert);

            if (areNewCamerasToAlert) {
                // Passing false keeps a sound that is still playing instead of restarting it.
                mCameraNotificationSoundController.play(false);
            }
        }

        Ln.v("mAlertedCameras.size=%d", mAlertedCameras.size());
        Ln.v("alertablePoiCount=%d", alertablePoiCount);
        Ln.v("alertablePois=%s", TextUtils.join(",", alertablePois));

        // This branch is also reached when alertDistance is not positive, because the count then
        // stays zero.
        if (alertablePoiCount == 0) {
            clearNotifications();
        } else {
            // Display notification
            mCameraNotification.preNotify(alertablePoiCount, LOOKUP_DISTANCE);
            mNotificationManager.notify(R.string.camera_notification_title, mCameraNotification);
        }

        mBus.post(new Events.CamerasInRangeEvent(alertablePoiCount));
    }

    /**
     * Maps speed in m/s to a distance by km/h band: up to 30 gives 100, up to 60 gives 250, up to
     * 80 gives 350, and faster gives 500. For example, 15 m/s is 54 km/h, which falls in the 250
     * band.
     */
    private int alertDistance(float pSpeed) {
        return pSpeed <= (30 / 3.6f) ? 100 : pSpeed <= (60 / 3.6f) ? 250 : pSpeed <= (80 / 3.6f) ? 350 : 500;
    }

    private void checkIfOnRoute(Location pLocation) {
        final long now = System.currentTimeMillis();
        // Limits routing queries to one per ROUTE_CHECK_INTERVAL. The next check time is set
        // before querying, so even a slow query delays the following one by the full interval.
        if (now > mNextRouteCheck) {
            mNextRouteCheck = now + ROUTE_CHECK_INTERVAL;
            final boolean onRoute = mRoutingService.isOnRoute(pLocation.getLatitude(), pLocation.getLongitude(), ON_ROUTE_THRESHOLD);
            if (mOnRoute != onRoute) {
                mOnRoute = onRoute;
                // Clearing the seen set lets cameras that were filtered out or already alerted
                // under the old state sound again under the new one.
                mAlertedCameras.clear();
            }
        }
    }

    private void clearNotifications() {
        Ln.v("clearNotifications");

        // The id is the title string resource, the same id used by notify in alertCameras.
        mNotificationManager.cancel(R.string.camera_notification_title);
        mCameraNotificationSoundController.stop();
    }
}
