/*
 * Adds a line item id to the order and stop identity it extends.
 */
package com.zenverix.mobile.base.entities;

public interface ILineItemIdentity extends IOrderIdentity {
	String getLineItemId();
}
