/*
 * Declares the store for the current route and the test of whether a point lies within a tolerance
 * in metres of it.
 */
package com.garrovan.myspd.data;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;

/**
 * Interface to the routing service.
 */
public interface IRoutingService {
	void setRoute(final ArrayList<IGeoPoint> pRoute);

	ArrayList<IGeoPoint> getRoute();

	boolean isOnRoute(final double pLatitude, final double pLongitude, final int pToleranceInMeters);
}
