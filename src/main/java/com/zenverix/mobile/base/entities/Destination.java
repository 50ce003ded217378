/*
 * Built either from a bare service location, which sets the stop id to -1, or from a stop, whose
 * location and internal stop id are read once at construction.
 */
package com.zenverix.mobile.base.entities;

/**
 * A service location, optionally tied to a stop (-1 when not)
 */
public class Destination {

    private ServiceLocation _serviceLocation;
    private long _internalStopId;

	public Destination(ServiceLocation serviceLocation) {
		this._serviceLocation = serviceLocation;
		this._internalStopId = -1;
	}
	
	public Destination(Stop stop) {
		this._serviceLocation = stop.getLocation();
		this._internalStopId = stop.getInternalStopId();
	}

	public ServiceLocation getLocation() {
		return _serviceLocation;
	}
	
	public long getInternalStopId() {
		return _internalStopId;
	}
}
