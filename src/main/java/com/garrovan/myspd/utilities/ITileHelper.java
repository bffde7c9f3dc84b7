/*
 * Contract for finding the map tiles, at a given zoom level, around a location, inside a
 * rectangular area, or under one point.
 */
package com.garrovan.myspd.utilities;

import android.location.Location;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;

public interface ITileHelper {
    ArrayList<MapTile> getTilesAroundLocation(Location pLastLocation, int pMinZoomLevelForOfflineMode);

    ArrayList<MapTile> getTilesForArea(IGeoPoint pNorthEast, IGeoPoint pSouthwest, int pMinZoomLevelForOfflineMode);

    MapTile getTileForZoomLevel(double lat, double lon, int pMinZoomLevelForOfflineMode);
}
