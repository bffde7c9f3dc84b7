/*
 * Fetches a car route between two points as GPX from the service in CLOUDMADE_URL, turns its wpt
 * elements into points and reports them to the IRoutingListener. run first calls getRoute,
 * retrying failed requests, then hands the open stream to parseRoute, which reads it with a pull
 * parser and closes it. Each waypoint goes through parseWaypoint, and unreadable ones are dropped.
 * At most one listener callback is made per run.
 */
package com.garrovan.myspd.routing;

import android.util.Log;

import com.garrovan.myspd.utilities.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.Ln;

public class CloudmadeRoutingThread implements RoutingConstants, Runnable {
    private static final String TAG = CloudmadeRoutingThread.class.getSimpleName();

    /**
     * getRoute fills these in this order: API key, start latitude, start longitude, end latitude,
     * end longitude.
     */
    private static final String CLOUDMADE_URL = "http://routes.cloudmade.com/%s/api/0.3/%f,%f,%f,%f/car.gpx";

    private final IRoutingListener mRoutingListener;
    private final double mStartLat;
    private final double mStartLon;
    private final double mEndLat;
    private final double mEndLon;
    private final String mCloudmadeKey;

    public CloudmadeRoutingThread(IRoutingListener pRoutingListener, double pStartLat, double pStartLon, double pEndLat, double pEndLon) {
        mRoutingListener = pRoutingListener;
        mStartLat = pStartLat;
        mStartLon = pStartLon;
        mEndLat = pEndLat;
        mEndLon = pEndLon;
        // The key is read once here, so a key set in CloudmadeUtil after construction is not used
        // by this instance.
        mCloudmadeKey = CloudmadeUtil.getCloudmadeKey();
    }

    @Override
    public void run() {
        InputStream routeStream = null;
        // With MAX_RETRIES at 2 there are at most three attempts: the first and second failures
        // each sleep RETRY_INTERVAL, and the third sends routingError and ends the run.
        int retryCount = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                routeStream = getRoute();
                break;
            } catch (IOException e) {
                Log.e(TAG, "Error doing location search", e);
                retryCount += 1;
                if (retryCount <= MAX_RETRIES) {
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        Ln.w(ie, "Thread interrupted");
                        // Restoring the flag ends the loop without another attempt; routeStream
                        // stays null, and the check below then makes no callback.
                        Thread.currentThread().interrupt();
                    }
                    continue;
                } else {
                    mRoutingListener.routingError(e.toString());
                    return;
                }
            }
        }
        // If interrupted, neither listener callback is made.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                // Parse failures are logged here and reported to routingError.
                ArrayList<IGeoPoint> list = parseRoute(routeStream);
                mRoutingListener.routingResult(list);
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Error doing location search", e);
                mRoutingListener.routingError(e.toString());
            } catch (IOException e) {
                Log.e(TAG, "Error doing location search", e);
                mRoutingListener.routingError(e.toString());
            }
        } else if (routeStream != null) {
            // Cancelled after the reply came: it is closed unread.
            try {
                routeStream.close();
            } catch (IOException e) {
                Ln.w(e, "Error closing input");
            }
        }
    }

    /**
     * Returns the response body stream still open; the caller owns it, and run closes it through
     * parseRoute or the cancelled branch. Failures are logged and rethrown so run can count a
     * retry.
     */
    private InputStream getRoute() throws IOException {
        // Coordinates need a '.' decimal separator whatever the device locale
        String url = String.format(Locale.US, CLOUDMADE_URL, mCloudmadeKey, mStartLat, mStartLon, mEndLat, mEndLon);
        try {
            HttpResponse resp = HttpUtil.get(url);
            HttpEntity entity = resp.getEntity();
            return entity.getContent();
        } catch (IOException e) {
            Log.e(TAG, "Error getting route", e);
            throw e;
        }
    }

    /**
     * Each wpt start tag turns on collection and adds its point; after that, the first start tag
     * with any other name returns the points gathered so far.
     */
    private ArrayList<IGeoPoint> parseRoute(InputStream pInput) throws XmlPullParserException, IOException {
        ArrayList<IGeoPoint> result = new ArrayList<IGeoPoint>();
        boolean started = false;
        // Holds the first non-blank text, since blank text trims to empty and leaves the slot open
        // for the next; it becomes the message of the IOException thrown when no return is
        // reached.
        String firstText = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new InputStreamReader(pInput));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("wpt".equals(xpp.getName())) {
                            started = true;
                            GeoPoint gp = parseWaypoint(xpp);
                            if (gp != null) {
                                result.add(gp);
                            }
                        } else if (started) {
                            // Returning here still runs the finally block, so the stream is
                            // closed.
                            return result;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = xpp.getText().trim();
                        if (firstText.length() == 0) {
                            firstText = text;
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing result", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Error parsing result", e);
            throw e;
        } finally {
            try {
                pInput.close();
            } catch (Exception e) {
                Ln.w(e, "Error closing input");
            }
        }
        //If we get here, the document ended before the waypoint list was closed; report the first text found
        throw new IOException(firstText);
    }

    private GeoPoint parseWaypoint(XmlPullParser pWaypoint) {
        GeoPoint point = null;
        try {
            // Coordinates become integer microdegrees by truncation: latitude 52.3702157 gives
            // 52370215, and -4.1234567 gives -4123456.
            double lon = Double.parseDouble(pWaypoint.getAttributeValue(null, "lon"));
            double lat = Double.parseDouble(pWaypoint.getAttributeValue(null, "lat"));
            point = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
        } catch (NumberFormatException e) {
            //Just return null;
        }
        // Null here means a number failed to parse, and parseRoute leaves that waypoint out.
        return point;
    }
}
