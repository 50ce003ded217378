/*
 * Adds an order id to the stop identity it extends, and is in turn extended by line items.
 */
package com.zenverix.mobile.base.entities;

public interface IOrderIdentity extends IStopIdentity {
	String getOrderId();
}
