/*
 * Keeps the current route as a list of points and posts a RouteChangedEvent on the event bus
 * whenever the route is replaced. Listeners such as the camera reader can then recompute their
 * route-dependent state.
 */
package com.garrovan.myspd.data;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.garrovan.myspd.Events;
import com.garrovan.myspd.utilities.IDistanceUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;

@Singleton
public class RoutingService implements IRoutingService {
	@Inject
	private EventBus mBus;
	@Inject
	private IDistanceUtil mDistanceUtil;
	private ArrayList<IGeoPoint> mRoute = new ArrayList<IGeoPoint>();

	@Override
	public ArrayList<IGeoPoint> getRoute() {
		return mRoute;
	}

	@Override
	public void setRoute(ArrayList<IGeoPoint> pRoute) {
		mRoute = pRoute;
		mBus.post(new Events.RouteChangedEvent());
	}

	@Override
	public boolean isOnRoute(final double pLatitude, final double pLongitude, final int pToleranceInMeters) {
		// No route means no filtering: every point counts as on route.
		if (mRoute.isEmpty()) {
			return true;
		}
		// Checks each segment between consecutive points using a strict less-than against the
		// tolerance. A route with a single point has no segment, so it returns false. E6 values
		// convert to degrees, so 51500000 becomes 51.5.
		double prev_lat = 0, prev_lon = 0;
		boolean firstTime = true;
		for (final IGeoPoint node : mRoute) {
			final double lat = node.getLatitudeE6() / 1E6;
			final double lon = node.getLongitudeE6() / 1E6;
			if (firstTime) {
				firstTime = false;
			} else {
				int distance = mDistanceUtil.shortestDistanceBetweenAPointAndLine(pLatitude, pLongitude, lat, lon, prev_lat, prev_lon);
				if (distance < pToleranceInMeters) {
					return true;
				}
			}
			prev_lat = lat;
			prev_lon = lon;
		}
		return false;
	}
}
