/*
 * Runs both routing threads on the test thread by calling run rather than start, with the test
 * itself as listener so the route or error lands in its fields. HTTP requests are sent to a local
 * server through the http.proxyHost and http.proxyPort system properties; tearDown clears them and
 * evicts OkHttp's pooled connections so nothing carries over to the next test.
 */
package com.garrovan.myspd.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.squareup.okhttp.ConnectionPool;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;

import stubserver.RouteServer;

/**
 * The Cloudmade route thread keeps the contract of the YOURS one: the route from start to end
 * reaches the listener, and a reply that breaks off reaches it as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudmadeRoutingThreadTest implements IRoutingListener {
    /**
     * JUnit makes a new instance for each test, so both fields start null, which the null checks
     * below rely on.
     */
    private ArrayList<IGeoPoint> mRoute;
    private String mError;

    @Override
    public void routingError(String pError) {
        mError = pError;
    }

    @Override
    public void routingResult(ArrayList<IGeoPoint> pRoute) {
        mRoute = pRoute;
    }

    /** The route services are reached through a proxy at pPort. */
    private static void proxy(int pPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(pPort));
    }

    /** A started server on this machine that answers every request with pReply. */
    public static HttpServer replyServer(String pReply) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // takes the default.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final byte[] reply = pReply.getBytes();
            // The declared length matches the body, so the HTTP reply is complete and only the XML
            // in it is cut off.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Idle connections to this test's server are closed so none of them is reused later.
        ConnectionPool.getDefault().evictAll();
    }

    @Test
    public void routeFromTheServiceReachesTheListener() throws Exception {
        // Port 0 again; the port actually chosen comes from getPort.
        final RouteServer server = RouteServer.start(0);
        proxy(server.getPort());
        try {
            new CloudmadeRoutingThread(this, 52.37, 4.89, 52.38, 4.91).run();
        } finally {
            server.stop();
        }
        assertNull(mError);
        // The first and last points must match the requested start and end within 1e-6 degrees.
        assertEquals(52.37, mRoute.get(0).getLatitude(), 1e-6);
        assertEquals(4.89, mRoute.get(0).getLongitude(), 1e-6);
        assertEquals(52.38, mRoute.get(mRoute.size() - 1).getLatitude(), 1e-6);
        assertEquals(4.91, mRoute.get(mRoute.size() - 1).getLongitude(), 1e-6);
    }

    @Test
    public void aReplyThatBreaksOffIsAnErrorForBothServices() throws Exception {
        final HttpServer server = replyServer("<gpx><wpt lat=\"52.37\"");
        proxy(server.getAddress().getPort());
        try {
            new CloudmadeRoutingThread(this, 52.37, 4.89, 52.38, 4.91).run();
            assertNotNull(mError);
            // mError is cleared so the next assertion checks the YOURS thread alone; mRoute stays
            // null across both runs, so neither reported a route.
            mError = null;
            new YoursRoutingThread(this, 52.37, 4.89, 52.38, 4.91).run();
            assertNotNull(mError);
            assertNull(mRoute);
        } finally {
            server.stop(0);
        }
    }
}
