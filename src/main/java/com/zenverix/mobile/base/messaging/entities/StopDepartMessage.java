/*
 * Reports the departure from a stop, as a StopDepart message. It holds the actual departure time
 * and distance, each with its own DataQuality, plus an undeliverable flag and code, a consignee, a
 * redelivery ID, a group stop ID and a suspended flag. The three-argument constructor sets only
 * the stop ID, the time and the time quality; every other field keeps its default.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

public class StopDepartMessage extends Message
{
    /**
     * Defaults to -1 until a stop ID is given.
     */
    private long _internalStopId = -1L;

    private Date _actualDepartTime;

    /**
     * Stays 0.0 until setDistance is called; its quality is kept in a separate field that starts
     * as Unknown.
     */
    private double _actualDistance;

    private DataQuality _timeQuality = DataQuality.Unknown;

    private DataQuality _distanceQuality = DataQuality.Unknown;

    private boolean _undeliverable;

    private String _undeliverableCode;

    private String _consignee;

    /**
     * Defaults to -1, while the group stop ID defaults to 0, so the two unset values differ.
     */
    private long _redeliveryId = -1;

    private long _groupStopId;

    private boolean _isSuspended;

    public StopDepartMessage()
    {
        super(MessageType.StopDepart);
    }

    public StopDepartMessage(long internalStopId, Date actualDepartTime, DataQuality timeQuality)
    {
        // Calls the no-argument constructor so the message type and defaults are in place before
        // three fields are overwritten.
        this();
        _internalStopId = internalStopId;
        _actualDepartTime = actualDepartTime;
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

    public Date getDepart()
    {
        return _actualDepartTime;
    }

    public void setDepart(Date depart)
    {
        _actualDepartTime = depart;
    }

    public double getDistance()
    {
        return _actualDistance;
    }

    public void setDistance(double distance)
    {
        _actualDistance = distance;
    }

    public DataQuality getDepartTimeDataQuality()
    {
        return _timeQuality;
    }

    public void setDepartTimeDataQuality(DataQuality timeQuality)
    {
        _timeQuality = timeQuality;
    }

    public DataQuality getDistanceDataQuality()
    {
        return _distanceQuality;
    }

    public void setDistanceDataQuality(DataQuality distanceQuality)
    {
        _distanceQuality = distanceQuality;
    }

    public boolean getUndeliverable()
    {
        return _undeliverable;
    }

    public void setUndeliverable(boolean undeliverable)
    {
        _undeliverable = undeliverable;
    }

    public String getUndeliverableCode()
    {
        return _undeliverableCode;
    }

    public void setUndeliverableCode(String undeliverableCode)
    {
        _undeliverableCode = undeliverableCode;
    }

    public long getRedeliveryId()
    {
        return _redeliveryId;
    }

    public void setRedeliveryId(long redeliveryId)
    {
        _redeliveryId = redeliveryId;
    }

    public String getConsignee()
    {
        return _consignee;
    }

    public void setConsignee(String consigneeName)
    {
        _consignee = consigneeName;
    }

    public long getGroupStopId()
    {
        return _groupStopId;
    }

    public void setGroupStopId(long stopId)
    {
        _groupStopId = stopId;
    }

    public boolean isSuspended()
    {
        return _isSuspended;
    }

    public void setSuspended(boolean isSuspended)
    {
        _isSuspended = isSuspended;
    }
}
