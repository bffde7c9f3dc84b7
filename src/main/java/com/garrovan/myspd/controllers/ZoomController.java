/*
 * Shows the map's zoom buttons when an activity is attached and on each touch, and hides them
 * after five seconds without a touch. The buttons zoom the map and store the new whole-number zoom
 * level in settings. One timer is restarted on every show, so the five seconds always count from
 * the latest touch.
 */
package com.garrovan.myspd.controllers;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.garrovan.myspd.IMapActivity;
import com.garrovan.myspd.MySpeedConstants;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.utilities.DubiousNetworkLocationIgnorer;

import org.osmdroid.api.IMap;

import roboguice.util.Ln;

@Singleton
public class ZoomController implements MySpeedConstants {

    @Inject
    private ISettings mSettings;
    @Inject
    private DubiousNetworkLocationIgnorer mIgnorer;

    private IMapActivity mMapActivity;
    /**
     * Counts 5000 ms; onFinish hides both buttons, and onTick does nothing.
     */
    private final CountDownTimer mHideTimer = new CountDownTimer(5000, 5001) {

        @Override
        public void onTick(long pMillisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Ln.d("Auto-hiding zoom controls");
            setVisibility(View.INVISIBLE);
        }
    };

    public void setActivity(IMapActivity pMapActivity) {
        // Listeners are removed from the previous activity's buttons before new ones are set on
        // the new activity's buttons.
        if (mMapActivity != null) {
            mMapActivity.getZoomInView().setOnClickListener(null);
            mMapActivity.getZoomOutView().setOnClickListener(null);
        }

        mMapActivity = pMapActivity;

        showZoomControls();

        mMapActivity.getZoomInView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View pView) {
                Ln.d("zoom in button clicked");
                final IMap map = mMapActivity.getMap();
                map.getZoomLevel();

                if (map.zoomIn()) {
                    final float zoomLevel = map.getZoomLevel();
                    // The level is stored only when zoomIn reports a change. The cast drops any
                    // fraction, so 16.7 is stored as 16.
                    mSettings.setZoomLevel((int) zoomLevel);
                }
            }
        });

        mMapActivity.getZoomOutView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View pView) {
                Ln.d("zoom out button clicked");
                final IMap map = mMapActivity.getMap();
                // Zooming out stops at 15: at 15 or below, a click does nothing.
                if (map.getZoomLevel() <= 15f) {
                    return;
                }

                if (map.zoomOut()) {
                    final float zoomLevel = map.getZoomLevel();
                    mSettings.setZoomLevel((int) zoomLevel);
                }
            }
        });

    }

    public void onTouchEvent(MotionEvent pMotionEvent) {
        setVisibility(View.VISIBLE);
        restartHideTimer();
    }

    private void showZoomControls() {
        setVisibility(View.VISIBLE);
        restartHideTimer();
    }

    private void setVisibility(int pVisibility) {
        mMapActivity.getZoomInView().setVisibility(pVisibility);
        mMapActivity.getZoomOutView().setVisibility(pVisibility);
        mMapActivity.forceDraw();
    }

    private void restartHideTimer() {
        // Cancelling first makes start count the full five seconds again from this call.
        mHideTimer.cancel();
        mHideTimer.start();
    }
}
