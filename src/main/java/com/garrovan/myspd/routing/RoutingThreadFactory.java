/*
 * Chooses the routing back end: newInstance always builds a YoursRoutingThread for the listener
 * and the two endpoints.
 */
package com.garrovan.myspd.routing;

public class RoutingThreadFactory {
    public static Runnable newInstance(IRoutingListener pRoutingListener, double pStartLat, double pStartLon, double pEndLat, double pEndLon) {
        return new YoursRoutingThread(pRoutingListener, pStartLat, pStartLon, pEndLat, pEndLon);
    }
}
