/*
 * Gives each screen injected settings and an event tracker, tells the tracker when the screen
 * starts and stops, and can load an ad into a view with id R.id.adview. A subclass calls
 * initializeAdView after setting its layout, because the view is found by id. onDestroy then
 * destroys whatever view was found.
 */
package com.garrovan.myspd;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.inject.Inject;
import com.garrovan.myspd.settings.ISettings;
import com.garrovan.myspd.utilities.IEventTracker;

import roboguice.activity.RoboActivity;

/**
 * Base of the app's activities: settings and event tracker injected, tracking between onStart and
 * onStop, and an optional ad view.
 */
public abstract class BaseActivity extends RoboActivity {
    @Inject
    protected ISettings mSettings;

    @Inject
    protected IEventTracker mEventTracker;

    private AdView mAdView;

    /**
     * With no R.id.adview in the layout, mAdView stays null and no ad is asked for; onDestroy
     * checks for that.
     */
    protected void initializeAdView() {
        mAdView = (AdView) findViewById(R.id.adview);
        if (mAdView != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("TEST_DEVICE_ID")
                    .build();
            // Any Throwable from loading ads is swallowed, so the screen still opens without ads.
            try {
                mAdView.loadAd(adRequest);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdView.requestLayout();
                    }
                });
            } catch (Throwable t) {
                // failures while loading ads are ignored
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mEventTracker.activityStart(this);
    }

    @Override
    protected void onStop() {
        // The tracker is told before the superclass stops the screen, the reverse of the order in
        // onStart.
        mEventTracker.activityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
