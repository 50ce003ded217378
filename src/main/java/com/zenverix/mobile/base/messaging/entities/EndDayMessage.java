/*
 * Records the end of a day: the arrival time, its data quality and a destination. Both
 * constructors set the EndDay type.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;

public class EndDayMessage extends Message {
    private Date _arrivalTime;
    private ServiceLocationIdentity _destination;
    /**
     * Exposed as getDataQuality and setDataQuality.
     */
    private DataQuality _timeQuality;

    public EndDayMessage() {
        // The no-arg form stamps Clock.currentGMT() at construction with DataQuality.AutoCaptured
        // and leaves the destination null.
        this(Clock.currentGMT(), DataQuality.AutoCaptured, null);
    }

    public EndDayMessage(Date arrivalTime, DataQuality arrivalTimeQuality, ServiceLocationIdentity destination) {
        super(MessageType.EndDay);
        _arrivalTime = arrivalTime;
        _timeQuality = arrivalTimeQuality;
        // Can be null, as the no-arg constructor shows.
        _destination = destination;
    }

    public Date getArrivalTime() {
        return _arrivalTime;
    }

    public void setArrivalTime(Date arrivalTime) {
        _arrivalTime = arrivalTime;
    }

    public DataQuality getDataQuality() {
        return _timeQuality;
    }

    public void setDataQuality(DataQuality timeQuality) {
        _timeQuality = timeQuality;
    }

    public ServiceLocationIdentity getDestinationIdentity() {
        return _destination;
    }

    public void setDestinationIdentity(ServiceLocationIdentity destinationIdentity) {
        _destination = destinationIdentity;
    }
}
