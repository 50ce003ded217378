/*
 * Reports the cancellation of one or more stops, as a StopCancel message, with a code, a
 * notification ID, the cancel time and updated planned arrival, departure and completion times for
 * the route. The stop IDs are kept in a set, so duplicates collapse and order is not kept. Both ID
 * setters replace the whole set.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class StopCancelMessage extends Message
{
    /**
     * Final and never handed out directly: readers get an unmodifiable view and writers go through
     * the setters.
     */
    private final HashSet<Long> _internalStopIds = new HashSet<Long>();

    private String _code;

    // the internal notification ID
    private int _notificationId;

    private Date _cancelTime;

    // the updated planned route times
    private Date _updatedPlannedRouteArrivalTime;

    private Date _updatedPlannedRouteDepartureTime;

    private Date _updatedPlannedRouteCompletionTime;

    public StopCancelMessage()
    {
        super(MessageType.StopCancel);
        // Starts the code as an empty string rather than null.
        _code = "";
    }

    /**
     * Returns -1 when no stop ID is set. With several IDs it returns whichever one the HashSet
     * iterator yields first, which is not insertion order.
     */
    public long getInternalStopId()
    {
        if(_internalStopIds.size() == 0)
        {
            return -1l;
        }

        return _internalStopIds.iterator().next();
    }

    /**
     * Unmodifiable view of the live set, so later setter calls show through it.
     */
    public Collection<Long> getInternalStopIds()
    {
        return Collections.unmodifiableCollection(_internalStopIds);
    }

    public void setInternalStopId(long internalStopId)
    {
        _internalStopIds.clear();
        _internalStopIds.add(internalStopId);
    }

    /**
     * Clears before adding, so an empty collection leaves no IDs. A null collection throws
     * NullPointerException after the clear, leaving the set empty.
     */
    public void setInternalStopIds(Collection<Long> internalStopId)
    {
        _internalStopIds.clear();
        _internalStopIds.addAll(internalStopId);
    }

    public String getCode()
    {
        return _code;
    }

    public void setCode(String code)
    {
        _code = code;
    }

    public int getNotificationId()
    {
        return _notificationId;
    }

    public void setNotificationId(int notificationId)
    {
        _notificationId = notificationId;
    }

    public Date getCancelTime()
    {
        return _cancelTime;
    }

    public void setCancelTime(Date cancelTime)
    {
        _cancelTime = cancelTime;
    }

    public Date getUpdatedRoutePlannedArrivalTime()
    {
        return _updatedPlannedRouteArrivalTime;
    }

    public void setUpdatedRoutePlannedArrivalTime(Date updatedPlannedRouteArrivalTime)
    {
        _updatedPlannedRouteArrivalTime = updatedPlannedRouteArrivalTime;
    }

    public Date getUpdatedRoutePlannedDepartureTime()
    {
        return _updatedPlannedRouteDepartureTime;
    }

    public void setUpdatedRoutePlannedDepartureTime(Date updatedPlannedRouteDepartureTime)
    {
        _updatedPlannedRouteDepartureTime = updatedPlannedRouteDepartureTime;
    }

    public Date getUpdatedRoutePlannedCompletionTime()
    {
        return _updatedPlannedRouteCompletionTime;
    }

    public void setUpdatedRoutePlannedCompletionTime(Date updatedPlannedRouteCompletionTime)
    {
        _updatedPlannedRouteCompletionTime = updatedPlannedRouteCompletionTime;
    }
}
