/*
 * Lists osmdroid map tiles at one zoom level: a 3 by 3 block around a location, every tile inside
 * a bounding box, or the single tile under a point. Each method projects latitude and longitude to
 * tile column and row in scratch points shared by all calls, then builds MapTile objects from
 * those numbers.
 */
package com.garrovan.myspd.utilities;

import android.graphics.Point;
import android.location.Location;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.util.Mercator;

import roboguice.util.Ln;

public class TileHelper implements ITileHelper {

    /**
     * Scratch outputs reused by every call; each method reads them straight after projecting.
     */
    private final Point mPoint1 = new Point();
    private final Point mPoint2 = new Point();

    public ArrayList<MapTile> getTilesAroundLocation(
            Location pLocation,
            int pMinZoomLevelForOfflineMode) {
        ArrayList<MapTile> tiles = new ArrayList<>();

        //Use our tile system to work out the mapTile number we want to zoom into
        TileSystem.LatLongToPixelXY(
                pLocation.getLatitude(),
                pLocation.getLongitude(),
                pMinZoomLevelForOfflineMode,
                mPoint1);
        // This projection writes into mPoint1 after the previous call, so these values are the
        // ones read below.
        Mercator.projectGeoPoint(
                pLocation.getLatitude(),
                pLocation.getLongitude(),
                pMinZoomLevelForOfflineMode,
                mPoint1);

        int tileX = mPoint1.x;
        int tileY = mPoint1.y;

        //-- X --
        for (int i = tileX - 1; i<=tileX+1; i++) {
            //-- Y --
            for (int j = tileY - 1; j<=tileY+1; j++) {
                MapTile tile = new MapTile(pMinZoomLevelForOfflineMode, i, j);
                tiles.add(tile);
            }
        }

        return tiles;
    }

    @Override
    public ArrayList<MapTile> getTilesForArea(
            IGeoPoint pNorthEast,
            IGeoPoint pSouthwest,
            int pMinZoomLevelForOfflineMode) {
        ArrayList<MapTile> tiles = new ArrayList<>();

        Mercator.projectGeoPoint(pNorthEast, pMinZoomLevelForOfflineMode, mPoint1);
        Mercator.projectGeoPoint(pSouthwest, pMinZoomLevelForOfflineMode, mPoint2);

        // Tile rows grow southward, so x runs from the south-west corner to the north-east one and
        // y from the north-east to the south-west; corners at tiles 4,9 and 6,7 give x 4 to 6 and
        // y 7 to 9, 9 tiles.
        int xStart = mPoint2.x;
        int xEnd = mPoint1.x;
        int yStart = mPoint1.y;
        int yEnd = mPoint2.y;
        int xTiles = xEnd-xStart+1;
        int yTiles = yEnd-yStart+1;
        Ln.v("Getting %d,%d (%d) tiles, starting at %d,%d",
                        xTiles,yTiles,xTiles*yTiles,xStart,yStart);

        // If an end value is below its start, that loop runs zero times and the list is empty.
        for (int x = xStart; x <= xEnd; x++) {
            for (int y = yStart; y <= yEnd; y++) {
                MapTile tile = new MapTile(pMinZoomLevelForOfflineMode, x, y);
                tiles.add(tile);
            }
        }

        return tiles;
    }

    public MapTile getTileForZoomLevel(double lat, double lon, int zoomLevel) {
        // The projected column and row become the tile coordinates directly.
        Mercator.projectGeoPoint(lat,lon,zoomLevel,mPoint1);
        return new MapTile(zoomLevel,mPoint1.x,mPoint1.y);
    }

}
