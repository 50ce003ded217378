/*
 * Carries a stop's position with a location type and location ID, as a StopGeocode message. The
 * no-argument constructor delegates to the full one with a null type and ID, stop ID -1 and a new
 * Coordinate, so the message type is set in one place for both paths. toString prints all four
 * fields.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.spatial.Coordinate;

public class StopGeocodeMessage extends Message
{
    private long _internalStopId;

    private String _locationType;

    private String _locationId;

    private Coordinate _position;

    public StopGeocodeMessage()
    {
        // The position is never null on this path, while both strings start null and the stop ID
        // starts at -1.
        this(null, null, -1, new Coordinate());
    }

    public StopGeocodeMessage(String locationType, String locationId, long internalStopId, Coordinate position)
    {
        super(MessageType.StopGeocode);

        _locationType = locationType;
        _locationId = locationId;
        _internalStopId = internalStopId;
        _position = position;
    }

    public String getLocationType()
    {
        return _locationType;
    }

    public void setLocationType(String locationType)
    {
        _locationType = locationType;
    }

    public String getLocationId()
    {
        return _locationId;
    }

    public void setLocationId(String locationId)
    {
        _locationId = locationId;
    }

    public Coordinate getPosition()
    {
        return _position;
    }

    public void setPosition(Coordinate position)
    {
        _position = position;
    }

    public long getInternalStopId()
    {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId)
    {
        _internalStopId = internalStopId;
    }

    @Override
    public String toString()
    {
        // Uses Coordinate's toString for the position and prints null for any string that was
        // never set.
        return "StopGeocodeMessage [_internalStopId=" + _internalStopId + ", _locationType=" + _locationType
                + ", _locationId=" + _locationId + ", _position=" + _position + "]";
    }
}
