/*
 * Carries the outcome of a stop transfer: the destination route id, a list of entries that were
 * not transferred, and three updated planned route times. The constructor tags it as a
 * StopTransferResponse message, and every other field stays null until its setter is called.
 */
package com.zenverix.mobile.base.messaging.entities;

import androidx.core.util.Pair;

import java.util.Date;
import java.util.List;

public class StopTransferResponseMessage extends Message
{
	/**
	 * Each entry is an androidx Pair holding a Long as first and a String as second; the setter
	 * stores the caller's list itself, so later changes to that list show through the getter.
	 */
	private List<Pair<Long, String>> _untransferredStopInfo;
	private String _destinationRouteId;
	private Date _updatedPlannedRouteArrivalTime;
	private Date _updatedPlannedRouteDepartureTime;
	private Date _updatedPlannedRouteCompletionTime;

	public StopTransferResponseMessage()
	{
		super(MessageType.StopTransferResponse);
	}

	public String getDestinationRouteId()
	{
		return _destinationRouteId;
	}

	public void setDestinationRouteId(String value)
	{
		_destinationRouteId = value;
	}

	public List<Pair<Long, String>> getUntransferredStopInfo()
	{
		return _untransferredStopInfo;
	}

	public void setUntransferredStopInfo(List<Pair<Long, String>> value)
	{
		_untransferredStopInfo = value;
	}

	/**
	 * Reads the planned arrival field; the accessor names order the words differently from the
	 * field names, so search by either form when tracing uses.
	 */
	public Date getUpdatedRoutePlannedArrivalTime()
	{
		return _updatedPlannedRouteArrivalTime;
	}

	public void setUpdatedRoutePlannedArrivalTime(Date value)
	{
		_updatedPlannedRouteArrivalTime = value;
	}

	public Date getUpdatedRoutePlannedDepartureTime()
	{
		return _updatedPlannedRouteDepartureTime;
	}

	public void setUpdatedRoutePlannedDepartureTime(Date value)
	{
		_updatedPlannedRouteDepartureTime = value;
	}

	public Date getUpdatedRoutePlannedCompletionTime()
	{
		return _updatedPlannedRouteCompletionTime;
	}

	public void setUpdatedRoutePlannedCompletionTime(Date value)
	{
		_updatedPlannedRouteCompletionTime = value;
	}
}
