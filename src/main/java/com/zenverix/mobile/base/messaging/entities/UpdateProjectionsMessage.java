/*
 * Carries updated projections: times for route completion and route arrival, plus a list of
 * StopProjection entries. The time fields stay null until set.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateProjectionsMessage extends Message
{
	private Date _routeComplete;
	private Date _routeArrive;
	/**
	 * Starts as an empty list, so a message that is never filled still gives an empty list rather
	 * than null; the setter stores the caller's list by reference.
	 */
	private List<StopProjection> _stopProjections = new ArrayList<>();

	public UpdateProjectionsMessage()
	{
		super(MessageType.UpdateProjections);
	}


	public Date getRouteComplete()
	{
		return _routeComplete;
	}

	public void setRouteComplete(Date value)
	{
		_routeComplete = value;
	}

	public Date getRouteArrive()
	{
		return _routeArrive;
	}

	public void setRouteArrive(Date value)
	{
		_routeArrive = value;
	}

	public List<StopProjection> getStopProjections()
	{
		return _stopProjections;
	}

	public void setStopProjections(List<StopProjection> value)
	{
		_stopProjections = value;
	}


	@Override
	public String toString() {
		return "UpdateProjectionsMessage [_routeArrive=" + _routeArrive
				+ ", _routeComplete=" + _routeComplete
				+ ", _stopProjections=" + _stopProjections + "]";
	}
}
