/*
 * Message of type RouteSuspendRequest that adds no fields; its type alone carries the request.
 */
package com.zenverix.mobile.base.messaging.entities;

public class RouteSuspendRequestMessage extends Message {

	public RouteSuspendRequestMessage() {
		super(MessageType.RouteSuspendRequest);
	}
	
}
