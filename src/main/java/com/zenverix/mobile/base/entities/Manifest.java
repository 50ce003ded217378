/*
 * Groups a route with its stops and stationary points. Alert texts are kept in one list, and a
 * separate map from internal stop id to integer indexes points into that list. getAlertsFor
 * resolves a stop's indexes into Alert objects, and getAlerts does this for every stop in list
 * order. Every stored index must be a valid position in the list given to setAlerts, or get throws
 * IndexOutOfBoundsException.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object container for a possible running route and all of it's stops.
 *
 */
public class Manifest
{	
    /**
     * Both alert collections are final and are only cleared and refilled in place by their
     * setters, so they are never null.
     */
    private final List<String> _alerts = new ArrayList<String>();
	private final Map<Long,List<Integer>> _stopAlerts = new HashMap<Long,List<Integer>>();
	private Route _route;
	private List<Stop> _stops;
	private List<StationaryPoint> _stationaryPoints;

    public Manifest()
    {
        this(new Route(), new ArrayList<Stop>(), new ArrayList<StationaryPoint>());
    }

    public Manifest(Route route, List<Stop> stops)
    {
        this(route, stops, new ArrayList<StationaryPoint>());
    }

	public Manifest(Route route, List<Stop> stops, List<StationaryPoint> stationaryPoints)
	{
		_route = route;
		_stops = stops;
		_stationaryPoints = stationaryPoints;
	}
	
	public Route getRoute()
	{
		return _route;
	}

	public void setRoute(Route route)
	{
		_route = route;
	}
	
	public List<Stop> getStops()
	{
		return _stops;
	}

	public void setStops(List<Stop> stops)
	{
		_stops = stops;
	}
	
	public List<StationaryPoint> getStationaryPoints()
	{
		return _stationaryPoints;
	}

	public void setStationaryPoints(List<StationaryPoint> stationaryPoints)
	{
		_stationaryPoints = stationaryPoints;
	}

    /**
     * Gets the {@link com.zenverix.mobile.base.entities.Route.Type route type} entity.
     * If stored route entity is null return invalid type
     * @return Route type
     */
    public Route.Type getRouteType()
    {
        return _route == null ? Route.Type.Invalid : _route.getType();
    }
	
	public void setAlerts(List<String> alerts)
	{
		_alerts.clear();
		if(alerts != null)
		{
			_alerts.addAll(alerts);
		}
	}
	
	public void setStopAlerts(Map<Long,List<Integer>> stopAlerts)
	{
		_stopAlerts.clear();
		
		if(stopAlerts != null)
		{
			// Each index list is copied into a new ArrayList, so later changes to the caller's
			// lists do not alter the stored indexes. A null list value throws NullPointerException
			// in addAll.
			for(Map.Entry<Long,List<Integer>> entry : stopAlerts.entrySet())
			{
				List<Integer> indexes = new ArrayList<Integer>();
				indexes.addAll(entry.getValue());
				_stopAlerts.put(entry.getKey(),indexes);
			}
		}
	}
	
	/**
	 * Example: with texts ["Dog", "Gate code"] and stop 42 mapped to [1, 0], the result is two
	 * alerts for stop 42 with "Gate code" then "Dog". A stop with no map entry yields an empty
	 * list.
	 */
	public List<Alert> getAlertsFor(Stop stop)
	{
		List<Alert> stopAlerts = new ArrayList<>();
		List<Integer> indexes = _stopAlerts.get(stop.getInternalStopId());
		
		if(indexes != null)
		{
			for(Integer index : indexes)
			{
				Alert alert = new Alert();
				alert.setInternalStopId(stop.getInternalStopId());
				alert.setText(_alerts.get(index));
				
				stopAlerts.add(alert);
			}
		}
		
		return stopAlerts;
	}
	
	public List<Alert> getAlerts()
	{
		List<Alert> alerts = new ArrayList<>();
		
		for(Stop stop : _stops)
		{
			alerts.addAll(getAlertsFor(stop));
		}
		
		return alerts;
	}


}
