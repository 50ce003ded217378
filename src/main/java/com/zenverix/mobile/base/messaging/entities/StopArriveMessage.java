package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

/**
 * Reports arrival at a stop, with optional details of any wait at that stop.
 */
public class StopArriveMessage extends Message
{
    private long _internalStopId;

    private Date _actualArrivalTime;

    private DataQuality _timeQuality = DataQuality.Unknown;

    private boolean _isWaiting = false;

    private boolean _isWaitPaid = false;

    private boolean _isWaitPlanned = false;

    /**
     * A value of -1 means no stop has a wait attributed to it.
     */
    private long _waitInternalStopId = -1L;

    /**
     * Constructor
     *
     * @param internalStopId     The internal ID of the stop arrived at
     * @param actualArrivalTime  The time of the arrival
     * @param timeQuality        The quality of the arrival time
     */
    public StopArriveMessage(long internalStopId, Date actualArrivalTime, DataQuality timeQuality)
    {
        // No wait and no wait stop (-1), marked as planned and unpaid; the planned flag is true
        // here although the field otherwise defaults to false.
        this(internalStopId, actualArrivalTime, timeQuality, false, -1, true, false);
    }

    /**
     * Constructor
     *
     * @param internalStopId         The internal ID of the stop arrived at
     * @param actualArrivalTime      The time of the arrival
     * @param timeQuality            The quality of the arrival time
     * @param isWaiting              If we are currently waiting
     * @param waitInternalStopIdForId If we have a waitInternalStopId, what is it
     * @param isPlannedWait          Is it a planned wait
     * @param isPaidWait             Is it a paid wait
     */
    public StopArriveMessage(long internalStopId, Date actualArrivalTime, DataQuality timeQuality,
            boolean isWaiting, long waitInternalStopIdForId, boolean isPlannedWait, boolean isPaidWait)
    {
        // Runs the no-argument constructor first so the message type is set before the fields are
        // assigned.
        this();

        _internalStopId = internalStopId;
        _actualArrivalTime = actualArrivalTime;
        _timeQuality = timeQuality;
        _isWaiting = isWaiting;
        _waitInternalStopId = waitInternalStopIdForId;
        _isWaitPlanned = isPlannedWait;
        _isWaitPaid = isPaidWait;
    }

    public StopArriveMessage()
    {
        super(MessageType.StopArrive);
    }

    public long getInternalStopId()
    {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId)
    {
        _internalStopId = internalStopId;
    }

    public Date getArrive()
    {
        return _actualArrivalTime;
    }

    public void setArrive(Date arrive)
    {
        _actualArrivalTime = arrive;
    }

    public DataQuality getArriveTimeDataQuality()
    {
        return _timeQuality;
    }

    public void setArriveTimeDataQuality(DataQuality timeQuality)
    {
        _timeQuality = timeQuality;
    }

    public boolean getIsWaitPaid()
    {
        return _isWaitPaid;
    }

    public void setIsWaitPaid(boolean isWaitPaid)
    {
        _isWaitPaid = isWaitPaid;
    }

    public long getWaitInternalStopId()
    {
        return _waitInternalStopId;
    }

    public void setWaitInternalStopId(long waitInternalStopId)
    {
        _waitInternalStopId = waitInternalStopId;
    }

    public boolean getIsWaitPlanned()
    {
        return _isWaitPlanned;
    }

    public void setIsWaitPlanned(boolean isWaitPlanned)
    {
        _isWaitPlanned = isWaitPlanned;
    }

    public boolean getIsWaiting()
    {
        return _isWaiting;
    }

    public void setIsWaiting(boolean isWaiting)
    {
        _isWaiting = isWaiting;
    }
}
