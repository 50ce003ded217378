/*
 * Pairs a stop's internal ID with its projected arrival time; it is a plain holder and does not
 * extend Message.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.Date;

/**
 * Projected arrival time for a Stop.
 */
public class StopProjection
{
    private long _internalStopId;

    private Date _projectedArrival;

    public long getInternalStopId()
    {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId)
    {
        _internalStopId = internalStopId;
    }

    public Date getProjectedArrival()
    {
        return _projectedArrival;
    }

    public void setProjectedArrival(Date projectedArrival)
    {
        _projectedArrival = projectedArrival;
    }

    @Override
    public String toString()
    {
        // Prints the Date with its own toString, or null when it was never set.
        return "StopProjection [_internalStopId=" + _internalStopId + ", _projectedArrival=" + _projectedArrival + "]";
    }
}
