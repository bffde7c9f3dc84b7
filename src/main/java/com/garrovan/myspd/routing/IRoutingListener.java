/*
 * Receives the outcome of a route request: an error text, or the route's points in order.
 */
package com.garrovan.myspd.routing;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;

public interface IRoutingListener {
    public void routingError(String pError);

    public void routingResult(ArrayList<IGeoPoint> pRoute);
}
