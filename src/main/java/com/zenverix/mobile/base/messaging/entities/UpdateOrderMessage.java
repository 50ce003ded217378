/*
 * Carries an order with its line items, the modified stop quantities, a notification id, an add
 * flag and the order's quantity type. The no-argument constructor sets the message type and
 * defaults the order type to QuantityType.None, and the full constructor runs it first so that
 * default holds there as well.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityType;

public class UpdateOrderMessage extends Message
{
	private OrderWithLineItems _orderWithDetails;
	private Quantity _stopModifiedValues;
	private int _notificationId;
	/**
	 * Defaults to false; only setIsAdd changes it, because neither constructor takes it.
	 */
	private boolean _isAdd;
	private QuantityType _orderType;


	public UpdateOrderMessage()
	{
		super(MessageType.UpdateOrder);
		// Setting None here keeps getOrderType from returning null unless a caller passes null.
		this.setOrderType(QuantityType.None);
	}

	public UpdateOrderMessage(OrderWithLineItems orderWithDetails, Quantity stopModifiedValues, int notificationId)
	{
		this();

		_orderWithDetails = orderWithDetails;
		_stopModifiedValues = stopModifiedValues;
		_notificationId = notificationId;
	}

	public Quantity getStopModifiedValues()
	{
		return _stopModifiedValues;
	}

	public void setStopModifiedValues(Quantity value)
	{
		_stopModifiedValues = value;
	}

	public OrderWithLineItems getOrderWithDetails()
	{
		return _orderWithDetails;
	}

	public void setOrderWithDetails(OrderWithLineItems value)
	{
		_orderWithDetails = value;
	}

	public int getNotificationId()
	{
		return _notificationId;
	}

	public void setNotificationId(int value)
	{
		_notificationId = value;
	}

	public boolean isAdd() {
		return _isAdd;
	}

	public void setIsAdd(boolean add) {
		this._isAdd = add;
	}

	public void setOrderType(QuantityType orderType) {
		this._orderType = orderType;
	}

	public QuantityType getOrderType() {
		return _orderType;
	}

	@Override
	public String toString() {
		// Leaves out _isAdd and _orderType, so log lines made from it do not show them.
		return "UpdateOrderMessage [_orderWithDetails=" + _orderWithDetails
				+ ", _stopModifiedValues=" + _stopModifiedValues
				+ ", _notificationId=" + _notificationId + "]";
	}
}
