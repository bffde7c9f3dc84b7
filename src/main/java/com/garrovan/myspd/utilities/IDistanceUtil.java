/*
 * Contract for an integer shortest distance from a point to a line.
 */
package com.garrovan.myspd.utilities;

public interface IDistanceUtil  {

    int shortestDistanceBetweenAPointAndLine(double qx, double qy, double v1x, double v1y, double v2x, double v2y);

}
