/*
 * Holds latitude and longitude as integers in degrees scaled by MillionthsToDecimalDegreesFactor.
 * The pair (0,0) marks an unset coordinate, and hasValue and the bounding box logic rely on that.
 */
package com.zenverix.mobile.base.spatial;

public class Coordinate {
    /**
     * Sentinel for an unset axis; a real position at exactly latitude 0 and longitude 0 is treated
     * as having no value.
     */
    private static final int NullValue = 0;

    private int _latitude;
    private int _longitude;

    public Coordinate() {
        setLatitude(NullValue);
        setLongitude(NullValue);
    }

    /**
     * Copies both values, so the new coordinate shares no state with the source.
     */
    public Coordinate(Coordinate coordinate) {
        setLatitude(coordinate.getLatitude());
        setLongitude(coordinate.getLongitude());
    }

    public Coordinate(int latitude, int longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public int getLatitude() {
        return _latitude;
    }

    public double getLatitudeRadians() {
        return _latitude / SpatialConstants.MillionthsToDecimalDegreesFactor;
    }

    public void setLatitude(int value) {
        _latitude = value;
    }

    public int getLongitude() {
        return _longitude;
    }

    public double getLongitudeRadians() {
        return _longitude / SpatialConstants.MillionthsToDecimalDegreesFactor;
    }

    public void setLongitude(int value) {
        _longitude = value;
    }

    /**
     * False only when both axes are 0; a point with just one axis at 0 still has a value.
     */
    public boolean hasValue() {
        return !(getLatitude() == NullValue && getLongitude() == NullValue);
    }

    @Override
    public String toString() {
        // Prints decimal degrees, latitude first, separated by a comma.
        return Double.valueOf((double)getLatitude() / SpatialConstants.MillionthsToDecimalDegreesFactor).toString()
                    + ", "
                    + Double.valueOf((double) getLongitude() / SpatialConstants.MillionthsToDecimalDegreesFactor).toString();
    }

    /**
     * Equal when both integer axes match exactly.
     */
    @Override
    public boolean equals(Object obj) {
        Coordinate other = (Coordinate)obj;

        return other != null
                && getLatitude() == other.getLatitude()
                && getLongitude() == other.getLongitude();
    }
}
