package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.util.Clock;

import java.util.Date;

/**
 * Reports when service started at a stop, with an optional stop that the wait is attributed to.
 */
public class StopStartServiceMessage extends Message
{
    private long _internalStopId = -1;

    private Date _actualStartServiceTime;

    private long _waitInternalStopId = -1;

    private DataQuality _timeQuality = DataQuality.Unknown;

    public StopStartServiceMessage()
    {
        super(MessageType.StopStartService);
        // Defaults to the current GMT time, so a message built without arguments is stamped when
        // it is created.
        _actualStartServiceTime = Clock.currentGMT();
    }

    /**
     * Constructor
     * 
     * @param internalStopId
     *            The internal ID of the stop being serviced
     * @param actualStartServiceTime
     *            The time the service was started
     * @param waitInternalStopId
     *            The internal ID of the stop that the wait was attributed to
     * @param timeQuality
     *            The quality of the start service time
     */
    public StopStartServiceMessage(long internalStopId, Date actualStartServiceTime, long waitInternalStopId, DataQuality timeQuality)
    {
        // Runs the no-argument constructor first for the message type; the time it sets there is
        // overwritten by the argument.
        this();
        _internalStopId = internalStopId;
        _actualStartServiceTime = actualStartServiceTime;
        _waitInternalStopId = waitInternalStopId;
        _timeQuality = timeQuality;
    }

    public long getInternalStopId()
    {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId)
    {
        _internalStopId = internalStopId;
    }

    public Date getActualStartServiceTime()
    {
        return _actualStartServiceTime;
    }

    public void setActualStartServiceTime(Date actualStartServiceTime)
    {
        _actualStartServiceTime = actualStartServiceTime;
    }

    public long getWaitInternalStopId()
    {
        return _waitInternalStopId;
    }

    public void setWaitInternalStopId(long waitInternalStopId)
    {
        _waitInternalStopId = waitInternalStopId;
    }

    public DataQuality getTimeQuality()
    {
        return _timeQuality;
    }

    public void setTimeQuality(DataQuality timeQuality)
    {
        _timeQuality = timeQuality;
    }

    /**
     * -1 marks "no wait stop", so hasWaitInternalStopId() is true for any other value, including
     * 0.
     */
    public boolean hasWaitInternalStopId()
    {
        return (_waitInternalStopId != -1);
    }
}
