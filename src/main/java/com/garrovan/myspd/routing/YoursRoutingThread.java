/*
 * Fetches a route between two points from the service in YOURS_URL and reports the points inside
 * its coordinates element to the IRoutingListener. run retries failed requests the same way
 * CloudmadeRoutingThread does, then passes the stream to parseRoute, which parses the first text
 * after the coordinates tag with splitCoordinates. When no such text exists, parseRoute itself
 * sends routingError and returns null, so run sends no result.
 */
package com.garrovan.myspd.routing;

import com.garrovan.myspd.utilities.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import roboguice.util.Ln;

public class YoursRoutingThread implements RoutingConstants, Runnable {

    /**
     * getRoute fills these with start latitude, start longitude, end latitude and end longitude,
     * in that order.
     */
    private static final String YOURS_URL = "http://www.yournavigation.org/api/1.0/gosmore.php?flat=%f&flon=%f&tlat=%f&tlon=%f";

    private final IRoutingListener mRoutingListener;
    private final double mStartLat;
    private final double mStartLon;
    private final double mEndLat;
    private final double mEndLon;

    public YoursRoutingThread(IRoutingListener pRoutingListener, double pStartLat, double pStartLon, double pEndLat, double pEndLon) {
        mRoutingListener = pRoutingListener;
        mStartLat = pStartLat;
        mStartLon = pStartLon;
        mEndLat = pEndLat;
        mEndLon = pEndLon;
    }

    @Override
    public void run() {
        InputStream routeStream = null;
        int retryCount = 0;
        // There are up to three attempts with MAX_RETRIES at 2: the first two failures each sleep
        // RETRY_INTERVAL ms, and the third goes to routingError.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                routeStream = getRoute();
                break;
            } catch (IOException e) {
                Ln.e(e, "Error doing location search");
                retryCount += 1;
                if (retryCount <= MAX_RETRIES) {
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException ie) {
                        Ln.w(ie, "Thread interrupted");
                        // Restoring the flag ends the loop with routeStream still null, and the
                        // check below then skips parsing and every callback.
                        Thread.currentThread().interrupt();
                    }
                    continue;
                } else {
                    mRoutingListener.routingError(e.toString());
                    return;
                }
            }
        }
        if (!Thread.currentThread().isInterrupted()) {
            try {
                ArrayList<IGeoPoint> list = parseRoute(routeStream);
                // Null means parseRoute has already reported routingError, so this avoids a second
                // callback.
                if (list != null) {
                    mRoutingListener.routingResult(list);
                }
            } catch (XmlPullParserException e) {
                Ln.e(e, "Error doing location search");
                mRoutingListener.routingError(e.toString());
            } catch (IOException e) {
                Ln.e(e, "Error doing location search");
                mRoutingListener.routingError(e.toString());
            }
        }
    }

    /**
     * Returns the response body stream open, for parseRoute to close. ClientProtocolException is
     * an IOException, so both branches log and rethrow, and run counts either one as a failed
     * attempt.
     */
    private InputStream getRoute() throws IOException {
        // Coordinates need a '.' decimal separator whatever the device locale
        String url = String.format(Locale.US, YOURS_URL, mStartLat, mStartLon, mEndLat, mEndLon);
        try {
            HttpResponse resp = HttpUtil.get(url);
            HttpEntity entity = resp.getEntity();
            return entity.getContent();
        } catch (ClientProtocolException e) {
            Ln.e(e, "Error getting route");
            throw e;
        } catch (IOException e) {
            Ln.e(e, "Error getting route");
            throw e;
        }
    }

    /**
     * Returns the points from the first text node after a coordinates start tag; any later content
     * is not read. The input is closed on every path.
     */
    private ArrayList<IGeoPoint> parseRoute(InputStream pInput) throws IOException, XmlPullParserException {
        boolean started = false;
        String firstText = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new InputStreamReader(pInput));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The tag only sets the flag; the points come from the next text event.
                        if ("coordinates".equals(xpp.getName())) {
                            started = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = xpp.getText().trim();
                        if (started) {
                            // This returns even for blank text: the text trims to empty,
                            // splitCoordinates finds no pair, and routingResult then gets an empty
                            // list.
                            return splitCoordinates(text);
                        }
                        if (firstText.length() == 0) {
                            // Only the first non-blank text before the coordinates is kept, for
                            // use as the error message.
                            firstText = text;
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            Ln.e(e, "Error parsing result");
            throw e;
        } catch (IOException e) {
            Ln.e(e, "Error parsing result");
            throw e;
        } finally {
            try {
                pInput.close();
            } catch (Exception e) {
                Ln.w(e, "Error closing input");
            }
        }
        //If we get here we didn't get any coordinates, so report the first text we found as the error
        mRoutingListener.routingError(firstText);
        // Reached only after the whole document has been read without any text following a
        // coordinates tag.
        return null;
    }

    /**
     * Splits on runs of whitespace into lon,lat pairs: "4.5,52.25 5.5,51.75" gives points at
     * latitude 52250000, longitude 4500000 and at latitude 51750000, longitude 5500000, in
     * microdegrees.
     */
    ArrayList<IGeoPoint> splitCoordinates(String pCoordinates) {
        ArrayList<IGeoPoint> result = new ArrayList<IGeoPoint>();
        String[] split = pCoordinates.split("\\s+");
        for (String s : split) {
            String[] ll = s.split(",");
            // Items with other than two parts are skipped, such as "4.5,52.25,0", which carries an
            // altitude.
            if (ll.length == 2) {
                try {
                    // Longitude comes first in each pair, unlike the latitude-first GeoPoint
                    // constructor.
                    double lon = Double.parseDouble(ll[0]);
                    double lat = Double.parseDouble(ll[1]);
                    GeoPoint gp = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
                    result.add(gp);
                } catch (NumberFormatException e) {
                    //Just skip the malformed item.
                }
            }
        }
        return result;
    }
}
