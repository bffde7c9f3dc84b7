/*
 * Converts both segment ends into flat metre coordinates centred on the query point, with the
 * east-west axis shrunk by the cosine of the point's latitude. It then projects the origin onto
 * the segment, clamps that projection to the segment's ends and rounds the remaining distance to
 * whole metres. All work happens in one stateless method.
 */
package com.garrovan.myspd.utilities;

/**
 * Metres from a point to the segment between two points, all given as latitude (x) and longitude
 * (y) in degrees. Short distances are taken on a plane around the point.
 */
public class DistanceUtil implements IDistanceUtil {
    private static final double EARTH_RADIUS = 6371000;

    @Override
    public int shortestDistanceBetweenAPointAndLine(double qx, double qy, double v1x, double v1y, double v2x, double v2y) {
        // Metres per degree along a great circle: 6371000 × π / 180 ≈ 111195 m.
        final double metresPerDegree = Math.toRadians(EARTH_RADIUS);
        // Degrees of longitude shrink toward the poles, so the y axis is scaled by the cosine of
        // the query point's latitude; at latitude 60 each degree of longitude counts as about
        // 55598 m.
        final double lonScale = Math.cos(Math.toRadians(qx));
        // Plane coordinates in metres, with q at the origin.
        final double ax = (v1x - qx) * metresPerDegree;
        final double ay = (v1y - qy) * metresPerDegree * lonScale;
        final double bx = (v2x - qx) * metresPerDegree;
        final double by = (v2y - qy) * metresPerDegree * lonScale;
        final double dx = bx - ax;
        final double dy = by - ay;
        final double lengthSquared = dx * dx + dy * dy;
        // The nearest point of the segment, clamped to its ends.
        double t = lengthSquared == 0 ? 0 : -(ax * dx + ay * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        // Example: q (0,0), v1 (0.001,-1), v2 (0.001,1) gives ax 111.195, dx 0, t 0.5, so
        // hypot(111.195, 0) rounds to 111 m.
        return (int) Math.round(Math.hypot(ax + t * dx, ay + t * dy));
    }
}
