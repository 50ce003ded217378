/*
 * Holds the data of an AssociateStationaryPoint message: the stop identifiers to link to an event,
 * the event's start and end times and coordinate, and two flags. Each value is set and read only
 * through its own accessor.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.Date;
import java.util.List;

public class AssociateStationaryPointMessage extends Message {
    /**
     * Null until set; the setter keeps the caller's list instance.
     */
    private List<Long> _stopIdentifiers;
    /**
     * Defaults to false when the setter is not called.
     */
    private boolean _geocodeStops;
    private Date _eventStartTimestamp;
    /**
     * Null until set, which happens when only a start time has been supplied.
     */
    private Date _eventEndTimestamp;
    private Coordinate _eventCoordinate;
    /**
     * Defaults to false; read through isInProgress.
     */
    private boolean _inProgress;

    public AssociateStationaryPointMessage() {
        super(MessageType.AssociateStationaryPoint);
    }

    public List<Long> getStopIdentifiers() {
        return _stopIdentifiers;
    }

    public void setStopIdentifiers(List<Long> stopIdentifiers) {
        _stopIdentifiers = stopIdentifiers;
    }

    public boolean isGeocodeStops() {
        return _geocodeStops;
    }

    public void setGeocodeStops(final boolean geocodeStops) {
        _geocodeStops = geocodeStops;
    }

    public Date getEventStartTimeStamp() {
        return _eventStartTimestamp;
    }

    public void setEventStartTimeStamp(final Date eventStartTimeStamp) {
        _eventStartTimestamp = eventStartTimeStamp;
    }

    public Date getEventEndTimeStamp() {
        return _eventEndTimestamp;
    }

    public void setEventEndTimeStamp(final Date eventEndTimeStamp) {
        _eventEndTimestamp = eventEndTimeStamp;
    }

    public Coordinate getEventCoordinate() {
        return _eventCoordinate;
    }

    public void setEventCoordinate(Coordinate eventCoordinate) {
        _eventCoordinate = eventCoordinate;
    }

    public boolean isInProgress() {
        return _inProgress;
    }

    public void setInProgress(boolean inProgress) {
        _inProgress = inProgress;
    }
}
