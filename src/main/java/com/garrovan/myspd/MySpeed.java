/*
 * Chooses on each launch where the user goes, then finishes itself. It opens the terms while they
 * are not accepted, then the discontinue notice, then either a background start of the location
 * service or the map screen for the tile source setting. getMapActivity is shared with the map
 * controller, which uses it to check whether the running screen is the right one.
 */
package com.garrovan.myspd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.garrovan.myspd.utilities.IGoogleChecker;

/**
 * The launcher entry. It shows nothing itself: a first run goes to the terms, then the discontinue
 * notice, then the map screen that the tile source setting names. A shortcut that starts in the
 * background hands its destination to the location service instead.
 */
public class MySpeed extends BaseActivity implements MySpeedConstants {
    @Inject
    private IGoogleChecker mGoogleChecker;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        final Intent launchIntent = getIntent();
        // Each launch opens only the first step still due; e.g. with terms not accepted it opens
        // just the terms dialog.
        if (!mSettings.acceptedTerms()) {
            startActivity(new Intent(this, TermsDialog.class));
        } else if (!mSettings.shownDiscontinueDialog()) {
            startActivity(new Intent(this, DiscontinueDialog.class));
        } else if (launchIntent.getBooleanExtra("start_in_background", false)) {
            // The service geocodes the destination when it is not empty; this action enters the
            // background state only while no map screen holds the foreground.
            startService(new Intent(this, LocationListenerService.class)
                    .setAction("LOCATION_LISTENER_ACTION_BACKGROUND_IF_NOT_ACTIVE")
                    .putExtra("LOCALE_EXTRA_DESTINATION", launchIntent.getStringExtra("LOCALE_EXTRA_DESTINATION")));
        } else {
            final Intent intent = new Intent(this, getMapActivity(this, mSettings.getTileSource(), mGoogleChecker));
            // A shortcut's destination travels as the type; the map screens search it on resume.
            intent.setType(launchIntent.getType());
            // All extras are copied, the destination included.
            intent.putExtras(launchIntent);
            startActivity(intent);
        }
        // Finishing in every branch keeps this screen off the back stack.
        finish();
    }

    /**
     * The map screen for a tile source. Google tiles take Maps v2 where it works, else v1, else
     * the OpenStreetMap screen.
     */
    public static Class<? extends Activity> getMapActivity(Context pContext, String pTileSource, IGoogleChecker pGoogleChecker) {
        // Checked in order: the radar screen first, and a Google source with neither Maps version
        // supported ends at OsmActivity.
        if (RadarActivity.IsMyView(pContext, pTileSource)) {
            return RadarActivity.class;
        }
        if (GoogleV2Activity.IsMyView(pContext, pTileSource) && pGoogleChecker.isGoogleMapsV2Supported()) {
            return GoogleV2Activity.class;
        }
        if (GoogleActivity.IsMyView(pContext, pTileSource) && pGoogleChecker.isGoogleMapsV1Supported()) {
            return GoogleActivity.class;
        }
        return OsmActivity.class;
    }
}
