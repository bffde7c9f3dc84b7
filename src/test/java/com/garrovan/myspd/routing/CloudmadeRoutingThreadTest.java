package com.garrovan.myspd.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.squareup.okhttp.ConnectionPool;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;

import stubserver.RouteServer;

/**
 * The Cloudmade route thread keeps the contract of the YOURS one: the route from start to end
 * reaches the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudmadeRoutingThreadTest {
    private ArrayList<IGeoPoint> mRoute;
    private String mError;

    @Test
    public void routeFromTheServiceReachesTheListener() throws Exception {
        final RouteServer server = RouteServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        try {
            new CloudmadeRoutingThread(new IRoutingListener() {
                @Override
                public void routingError(String pError) {
                    mError = pError;
                }

                @Override
                public void routingResult(ArrayList<IGeoPoint> pRoute) {
                    mRoute = pRoute;
                }
            }, 52.37, 4.89, 52.38, 4.91).run();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            ConnectionPool.getDefault().evictAll();
            server.stop();
        }
        assertNull(mError);
        assertEquals(52.37, mRoute.get(0).getLatitude(), 1e-6);
        assertEquals(4.89, mRoute.get(0).getLongitude(), 1e-6);
        assertEquals(52.38, mRoute.get(mRoute.size() - 1).getLatitude(), 1e-6);
        assertEquals(4.91, mRoute.get(mRoute.size() - 1).getLongitude(), 1e-6);
    }
}
