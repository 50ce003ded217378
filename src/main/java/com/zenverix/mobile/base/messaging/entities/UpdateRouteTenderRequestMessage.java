/*
 * Sends a driver's answer to a route tender: accept or decline, the server's route key, a reason
 * code and the driver id. The full constructor runs the no-argument one first so the message type
 * is set.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.RouteTenderReasonCode;

public class UpdateRouteTenderRequestMessage extends Message {

	private RouteTenderReasonCode _reasonCode;
	private long _serverRouteKey;
	private String _driverId;
	/**
	 * Defaults to false, so a message built with the no-argument constructor is treated as
	 * declining unless setAcceptRoute(true) is called.
	 */
	private boolean _acceptRoute;

	public UpdateRouteTenderRequestMessage() {
		super(MessageType.UpdateRouteTenderRequest);
	}

	/**
	 * The routeKey argument is stored as the server route key, and the reason code may be null.
	 */
	public UpdateRouteTenderRequestMessage(boolean acceptRoute, long routeKey, RouteTenderReasonCode reasonCode, String driverId) {
		this();
		_acceptRoute = acceptRoute;
		_serverRouteKey = routeKey;
		_reasonCode = reasonCode;
		_driverId = driverId;
	}

	public boolean isAcceptRoute() {
		return _acceptRoute;
	}

	public void setAcceptRoute(boolean acceptRoute) {
		this._acceptRoute = acceptRoute;
	}

	public long getServerRouteKey() {
		return _serverRouteKey;
	}

	public void setServerRouteKey(long serverRouteKey) {
		this._serverRouteKey = serverRouteKey;
	}

	public RouteTenderReasonCode getReasonCode() {
		return _reasonCode;
	}

	public void setReasonCode(RouteTenderReasonCode reasonCode) {
		_reasonCode = reasonCode;
	}

	public String getDriverId() {
		return _driverId;
	}

	public void setDriverId(String driverId) {
		_driverId = driverId;
	}

}
