/*
 * Helpers for scaled integer coordinates: a flat-earth distance estimate in miles, a
 * decimal-degree string, and conversion from an Android Location by scaling its degrees and
 * truncating toward zero.
 */
package com.zenverix.mobile.base.spatial;

import android.location.Location;

public class CoordinateUtil {
    /**
     * Treats the area as flat. The longitude difference is shortened by the cosine of the start
     * latitude, combined with the latitude difference by Pythagoras, and turned into miles, so
     * accuracy falls off as the points get farther apart.
     */
    public static double distanceBetween(Coordinate startPosition, Coordinate endPosition) {
        double avgLat = toRadian(startPosition.getLatitude());
        double longDeltaMicroDeg = Math.abs(startPosition.getLongitude() - endPosition.getLongitude());
        double latDeltaMicroDeg = Math.abs(startPosition.getLatitude() - endPosition.getLatitude());
        double longDeltaRadians = toRadian(longDeltaMicroDeg);
        double latDeltaRadians = toRadian(latDeltaMicroDeg);
        double xDist = (longDeltaRadians * Math.cos(avgLat));
        double yDist = latDeltaRadians;

        // Convert from radians distance to miles
        return Math.sqrt(xDist * xDist + yDist * yDist) * SpatialConstants.MilesPerRadian;
    }

    public static String toShortString(Coordinate coordinate) {
        return Double.valueOf((double)coordinate.getLatitude() / SpatialConstants.MillionthsToDecimalDegreesFactor).toString()
                    + ", "
                    + Double.valueOf((double)coordinate.getLongitude() / SpatialConstants.MillionthsToDecimalDegreesFactor).toString();
    }

    /**
     * Returns null for a null location; the int cast drops any fraction finer than the scaled
     * precision.
     */
    public static Coordinate convertFromLocation(Location location) {
        Coordinate returnCoordinate = null;

        if (location != null) {
            returnCoordinate = new Coordinate((int)(location.getLatitude() * SpatialConstants.MillionthsToDecimalDegreesFactor), (int) (location.getLongitude() * SpatialConstants.MillionthsToDecimalDegreesFactor));
        }

        return returnCoordinate;
    }

    /**
     * Removes the scaling to get degrees, then multiplies by π/180.
     */
    private static double toRadian(double latLongMicroDegrees){
        return latLongMicroDegrees / SpatialConstants.MillionthsToDecimalDegreesFactor * (Math.PI / 180);
    }
}
