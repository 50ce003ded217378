/*
 * Reply of type RouteSuspendResponse reporting whether the route is suspended.
 */
package com.zenverix.mobile.base.messaging.entities;

public class RouteSuspendResponseMessage extends Message {

	/**
	 * Public and false until set; direct writes and setIsSuspended change the same value.
	 */
	public boolean _isSuspended;
	
	public RouteSuspendResponseMessage() {
		super(MessageType.RouteSuspendResponse);
	}
	
	public void setIsSuspended( boolean isSuspended ) {
		_isSuspended = isSuspended;
	}
	
	public boolean isSuspended() {
		return _isSuspended;
	}
}
