// Stand-in server for the YOURS (www.yournavigation.org) and Cloudmade (routes.cloudmade.com) route
// services: not the real services. The app reaches it as an HTTP proxy with no code change (JVM
// properties http.proxyHost=127.0.0.1, http.proxyPort=<port>), so requests arrive with absolute
// URIs and are told apart by host and path; anything else is 404. Each answer is a route computed
// from the requested points: start, corner (start lat, end lon), end. Start it from a test with
// RouteServer.start(0) (0 picks a free port, see getPort()), or from the project root with
// `mvn -q compile exec:java -Dexec.mainClass=stubserver.RouteServer` (optional -Dexec.args=<port>,
// default 8089); it then runs until killed.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the four coordinates from a YOURS query string or a Cloudmade path and writes the same
 * three-point route as KML or GPX; unlike the real services it computes no road route, so every
 * answer is an L-shaped line whatever the travel mode or other parameters.
 */
public class RouteServer {

    private static final String YOURS_HOST = "www.yournavigation.org";
    private static final String YOURS_PATH = "/api/1.0/gosmore.php";
    private static final String CLOUDMADE_HOST = "routes.cloudmade.com";
    /**
     * /<key>/api/0.3/<start lat>,<start lon>,<end lat>,<end lon>/car.gpx; the key is empty while
     * none has been fetched.
     */
    private static final Pattern CLOUDMADE_PATH = Pattern.compile("/[^/]*/api/0\\.3/([^,/]+),([^,/]+),([^,/]+),([^,/]+)/car\\.gpx");

    private final HttpServer mServer;

    private RouteServer(final HttpServer pServer) {
        mServer = pServer;
    }

    public static RouteServer start(final int pPort) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
        final RouteServer routeServer = new RouteServer(server);
        server.createContext("/", routeServer::handle);
        server.start();
        return routeServer;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(final HttpExchange pExchange) throws IOException {
        // A proxy request line carries the absolute URI, so the host is part of it.
        final URI uri = pExchange.getRequestURI();
        final String host = uri.getHost();
        final String path = uri.getPath();
        String answer = null;
        String contentType = null;
        try {
            if (YOURS_HOST.equals(host) && YOURS_PATH.equals(path)) {
                // Only flat, flon, tlat and tlon are read; YOURS parameters such as v and fast are
                // ignored, so a foot or bicycle request gets the same route as a car, unlike
                // YOURS.
                final Map<String, String> query = parseQuery(uri.getRawQuery());
                answer = yoursKml(route(query.get("flat"), query.get("flon"), query.get("tlat"), query.get("tlon")));
                contentType = "application/vnd.google-earth.kml+xml; charset=utf-8";
            } else if (CLOUDMADE_HOST.equals(host) && path != null) {
                final Matcher matcher = CLOUDMADE_PATH.matcher(path);
                if (matcher.matches()) {
                    answer = cloudmadeGpx(route(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4)));
                    contentType = "application/gpx+xml; charset=utf-8";
                }
            }
        } catch (final NumberFormatException | NullPointerException e) {
            // A missing or malformed coordinate: treated like an unknown path.
            answer = null;
        }
        if (answer == null) {
            pExchange.sendResponseHeaders(404, -1);
            pExchange.close();
            return;
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type", contentType);
        pExchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = pExchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(final String pRawQuery) {
        final Map<String, String> result = new HashMap<String, String>();
        if (pRawQuery != null) {
            for (final String pair : pRawQuery.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return result;
    }

    /**
     * Returns {lat, lon} points: start, corner (start lat, end lon), end.
     */
    private static double[][] route(final String pStartLat, final String pStartLon, final String pEndLat, final String pEndLon) {
        final double startLat = Double.parseDouble(pStartLat);
        final double startLon = Double.parseDouble(pStartLon);
        final double endLat = Double.parseDouble(pEndLat);
        final double endLon = Double.parseDouble(pEndLon);
        return new double[][]{{startLat, startLon}, {startLat, endLon}, {endLat, endLon}};
    }

    /**
     * One coordinates element with whitespace-separated "lon,lat" pairs.
     */
    private static String yoursKml(final double[][] pRoute) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
        sb.append("  <Document>\n    <Placemark>\n      <LineString>\n        <coordinates>\n");
        for (final double[] point : pRoute) {
            sb.append(String.format(Locale.US, "%.6f,%.6f\n", point[1], point[0]));
        }
        sb.append("        </coordinates>\n      </LineString>\n    </Placemark>\n  </Document>\n</kml>\n");
        return sb.toString();
    }

    /**
     * Consecutive empty wpt elements, then an rte element: the app's parser ends the list at the
     * first other start tag and fails if the document ends first.
     */
    private static String cloudmadeGpx(final double[][] pRoute) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<gpx version=\"1.1\" creator=\"stubserver.RouteServer\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        for (final double[] point : pRoute) {
            sb.append(String.format(Locale.US, "  <wpt lat=\"%.6f\" lon=\"%.6f\"/>\n", point[0], point[1]));
        }
        sb.append("  <rte/>\n</gpx>\n");
        return sb.toString();
    }

    public static void main(final String[] pArgs) throws IOException {
        final int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8089;
        start(port);
        System.out.println("Route stand-in proxy on 127.0.0.1:" + port);
    }
}
