/*
 * Marks a DriverResetRouteRequest message, which has no data of its own.
 */
package com.zenverix.mobile.base.messaging.entities;

public class DriverResetRouteRequestMessage extends Message {
    public DriverResetRouteRequestMessage() {
        super(MessageType.DriverResetRouteRequest);
    }
}
