package com.zenverix.mobile.base.spatial;

import android.location.Location;

public class CoordinateUtil {
    /**
     * Flat-earth approximation in miles, using 3956.1667 miles per radian; meant for short
     * distances. The cosine uses the start latitude only, not an average.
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
        return Math.sqrt(xDist * xDist + yDist * yDist) * 3956.1667;
    }

    public static String toShortString(Coordinate coordinate) {
        return Double.valueOf((double)coordinate.getLatitude() / 1000000.0).toString()
                    + ", "
                    + Double.valueOf((double)coordinate.getLongitude() / 1000000.0).toString();
    }

    /**
     * Returns null for a null location. Degrees are truncated toward zero to micro-degrees.
     */
    public static Coordinate convertFromLocation(Location location) {
        Coordinate returnCoordinate = null;

        if (location != null) {
            returnCoordinate = new Coordinate((int)(location.getLatitude() * 1000000.0), (int) (location.getLongitude() * 1000000.0));
        }

        return returnCoordinate;
    }

    private static double toRadian(double latLongMicroDegrees){
        return latLongMicroDegrees / 1000000 * (Math.PI / 180);
    }
}
