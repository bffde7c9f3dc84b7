/*
 * Looks up a place name through the given IGeocoder and sends up to MAX_GEOCODER_RESULTS addresses
 * to the listener. An IOException is retried after RETRY_INTERVAL ms, at most MAX_RETRIES times,
 * before geocodingError gets the last exception's text.
 */
package com.garrovan.myspd.routing;

import android.location.Address;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import roboguice.util.Ln;

public class GetLocationFromNameThread implements RoutingConstants, Runnable {
    private static final String TAG = "GetLocationFromNameThread";

    private final String mText;
    private final IGeocoder mGeocoder;
    private final IGeocoderListener mGeocoderListener;

    public GetLocationFromNameThread(String pText, IGeocoder pGeocoder, IGeocoderListener pGeocoderListener) {
        mText = pText;
        mGeocoder = pGeocoder;
        mGeocoderListener = pGeocoderListener;
    }

    @Override
    public void run() {
        int retryCount = 0;
        // An interrupt stops the loop before the next attempt, and then neither listener callback
        // is made.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Log.d(TAG, "Searching for " + mText);
                List<Address> addresses = mGeocoder.getFromLocationName(mText, MAX_GEOCODER_RESULTS);
                Log.d(TAG, addresses.size() + " results");
                mGeocoderListener.geocodingResult(addresses);
                break;
            } catch (IOException e) {
                Log.e(TAG, "Error doing location search", e);
                retryCount += 1;
                if (retryCount <= MAX_RETRIES) {
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        Ln.w(ie, "Thread interrupted");
                        // Setting the flag again ends the loop at its next check, so a cancelled
                        // search reports nothing.
                        Thread.currentThread().interrupt();
                    }
                    continue;
                } else {
                    mGeocoderListener.geocodingError(e.toString());
                    break;
                }
            }
        }
    }
}
