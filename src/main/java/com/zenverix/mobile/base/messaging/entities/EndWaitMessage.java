/*
 * Records the end of a wait at a stop, with the actual distance and that distance's data quality.
 * The data comes from the four-argument constructor or the setters.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

public class EndWaitMessage extends Message{
    private Date _endWaitTime;
    private long _waitInternalStopId;
    /**
     * Defaults to 0.0 with the no-arg constructor.
     */
    private double _actualDistance;
    /**
     * Null with the no-arg constructor, unlike the Unknown default used by EndBreakMessage.
     */
    private DataQuality _distanceDataQuality;

    public EndWaitMessage() {
        super(MessageType.EndWait);
    }

    public EndWaitMessage(Date endTime, long internalStopId, double actualDistance, DataQuality distanceDataQuality) {
        // Runs the no-arg constructor first so the EndWait type is set.
        this();
        _endWaitTime = endTime;
        _waitInternalStopId = internalStopId;
        _actualDistance = actualDistance;
        _distanceDataQuality = distanceDataQuality;
    }

    public Date getEndWaitTime() {
        return _endWaitTime;
    }

    public void setEndWaitTime(Date endTime) {
        _endWaitTime = endTime;
    }

    public long getWaitInternalStopId() {
        return _waitInternalStopId;
    }

    public void setWaitInternalStopId(long waitInternalStopId) {
        _waitInternalStopId = waitInternalStopId;
    }

    public double getActualDistance() {
        return _actualDistance;
    }

    public void setActualDistance(double actualDistance) {
        _actualDistance = actualDistance;
    }

    public DataQuality getDistanceDataQuality(){
        return _distanceDataQuality;
    }

    public void setDistanceDataQuality(DataQuality distanceDataQuality){
        _distanceDataQuality = distanceDataQuality;
    }
}
