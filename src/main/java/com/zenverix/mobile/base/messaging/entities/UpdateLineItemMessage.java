/*
 * Carries a changed line item together with the modified quantities at the order level and at the
 * stop level, plus a notification id. The full constructor runs the no-argument one first so the
 * message type is set before the fields are filled.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.Quantity;

public class UpdateLineItemMessage extends Message
{
	private LineItem _lineItem;
	/**
	 * Two separate Quantity values are kept because one change can alter both the order totals and
	 * the stop totals; either can be null.
	 */
	private Quantity _orderModifiedValues;
	private Quantity _stopModifiedValues;
	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	private int _notificationId;

	public UpdateLineItemMessage()
	{
		super(MessageType.UpdateLineItem);
	}

	public UpdateLineItemMessage(LineItem lineItem, Quantity orderModifiedValues, Quantity stopModifiedValues, int notificationId)
	{
		this();

		_lineItem = lineItem;
		_orderModifiedValues = orderModifiedValues;
		_stopModifiedValues = stopModifiedValues;
		_notificationId = notificationId;
	}

	public LineItem getLineItem()
	{
		return _lineItem;
	}

	public void setLineItem(LineItem value)
	{
		_lineItem = value;
	}

	public Quantity getOrderModifiedValues()
	{
		return _orderModifiedValues;
	}

	public void setOrderModifiedValues(Quantity value)
	{
		_orderModifiedValues = value;
	}

	public Quantity getStopModifiedValues()
	{
		return _stopModifiedValues;
	}

	public void setStopModifiedValues(Quantity value)
	{
		_stopModifiedValues = value;
	}

	public int getNotificationId()
	{
		return _notificationId;
	}

	public void setNotificationId(int value)
	{
		_notificationId = value;
	}

	@Override
	public String toString() {
		// Lists all four fields, relying on the toString of LineItem and Quantity.
		return "UpdateLineItemMessage [_lineItem=" + _lineItem
				+ ", _orderModifiedValues=" + _orderModifiedValues
				+ ", _stopModifiedValues=" + _stopModifiedValues
				+ ", _notificationId=" + _notificationId + "]";
	}
}
