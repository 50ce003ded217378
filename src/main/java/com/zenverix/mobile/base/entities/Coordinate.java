package com.zenverix.mobile.base.entities;

/**
 * Coordinate represents a latitude, longitude pair to identify a location on earth.
 * Note: microdegrees = x degrees * 1 million
 */
@Deprecated
public class Coordinate
{
    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * Coordinates constructor.
     */
    public Coordinate()
    {
        setLatitude(NullValue);
        setLongitude(NullValue);
    }

    /**
     * Coordinates copy constructor.
     */
    public Coordinate(Coordinate source)
    {
        setLatitude(source.getLatitude());
        setLongitude(source.getLongitude());
    }

    /**
     * Coordinates constructor.
     * @param inLatitude Latitude of the coordinate.
     * @param inLongitude Longitude of the coordinate.
     */
    public Coordinate(int inLatitude, int inLongitude)
    {
        setLatitude(inLatitude);
        setLongitude(inLongitude);
    }
    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------
    /**
     * Gets the latitude.
     * @return The latitude of the coordinate.
     */
    public int getLatitude()
    {
        return _latitude;
    }

    /**
     * Sets the latitude.
     * @param value The latitude of the coordinate.
     */
    public void setLatitude(int value)
    {
        _latitude = value;
    }

    /**
     * Gets the longitude.
     * @return The longitude of the coordinate.
     */
    public int getLongitude()
    {
        return _longitude;
    }

    /**
     * Sets the longitude.
     * @param value The longitude of the coordinate.
     */
    public void setLongitude(int value)
    {
        _longitude = value;
    }

    /**
     * Checks if the coordinate value is set.
     * @return {@code true} if a value is set, otherwise {@code false}.
     */
    public boolean hasValue()
    {
        // The value counts as set if either part is non-zero, so a real location at exactly 0,0
        // reads as having no value.
        return getLatitude() != NullValue ||
               getLongitude() != NullValue;
    }
    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private static final int NullValue = 0;
    private int _latitude;
    private int _longitude;
}
