/*
 * Declares the lookup of cameras lying in a list of map tiles.
 */
package com.garrovan.myspd.data;

import com.garrovan.myspd.Camera;

import java.util.ArrayList;

import org.osmdroid.tileprovider.MapTile;

public interface ICameraDatabaseReader {
	ArrayList<Camera> getCameras(final ArrayList<MapTile> pTiles);
}
