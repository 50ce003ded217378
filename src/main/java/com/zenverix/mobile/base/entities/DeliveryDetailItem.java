/*
 * Captures what was recorded for one delivered order, line item, quantity item or whole stop:
 * identifiers, quantity, user-defined fields and cancellation. Each static factory maps one source
 * type onto the single constructor and fills fields that type lacks with empty strings. The
 * constructor starts the order status code empty and keeps a cancel reason only when the item is
 * cancelled.
 */
package com.zenverix.mobile.base.entities;

/**
 * Object containing information about an item saved for a completed stop.
 */
public class DeliveryDetailItem {
	private String _orderId;
	private String _orderDescriptor;
	private String _lineItemId;
	private String _orderStatusCode;
	private Quantity _quantity;
	private UserDefined _userDefinedFields;
	private boolean _isCancelled;
	private OrderCancelReasonCode _orderCancelReasonCode;

	/**
	 * Never cancelled; the order descriptor is copied only when the quantity item's detail level
	 * is Order, otherwise it is an empty string.
	 */
	public static DeliveryDetailItem createForQuantityItem(final QuantityItem quantityItem) {
		return new DeliveryDetailItem(
			quantityItem.getQuantity(), 
			quantityItem.getOrderId(), 
			(quantityItem.getDetailLevel() == DetailLevel.Order) ? quantityItem.getDescriptor() : "",
			quantityItem.getLineItemId(), 
			quantityItem.getUserDefined(), 
			false, 
			null
		);
	}
	
	/**
	 * Line items carry no descriptor; the reason is dropped here when isCancelled is false, and
	 * the constructor applies the same rule again.
	 */
	public static DeliveryDetailItem createForLineItem(LineItem lineItem, boolean isCancelled, OrderCancelReasonCode orderCancelReasonCode) {
		return new DeliveryDetailItem(
				lineItem.getQuantity(), 
				lineItem.getOrderId(), 
				"",
				lineItem.getLineItemId(), 
				lineItem.getUserDefined(), 
				isCancelled, 
				isCancelled ? orderCancelReasonCode : null
		);
	}

	/**
	 * No line item id applies at order level; the order's cancel code passes through, but the
	 * constructor discards it when the order is not cancelled.
	 */
	public static DeliveryDetailItem createForOrder(Order order) {
		return new DeliveryDetailItem(
			order.getQuantity(), 
			order.getOrderId(), 
			order.getDescriptor(),
			"", 
			order.getUserDefined(), 
			order.isCancelled(), 
			order.getCancelCode()
		);
	}

	/**
	 * Keeps only the stop's quantity and user-defined values, with empty order and line item ids
	 * and no cancellation.
	 */
	public static DeliveryDetailItem createForStop(Stop stop) {
		return new DeliveryDetailItem(
			stop.getQuantity(), 
			"", 
			"",
			"", 
			stop.getUserDefined(), 
			false, 
			null
		);
	}

	/**
	 * Instantiation with defaults
	 */
	public DeliveryDetailItem() {
		this(new Quantity(), "", "", "", new UserDefined(), false, null);
	}

	/**
	 * Instantiation with values; the cancel reason is kept only for cancelled items
	 */
	public DeliveryDetailItem(final Quantity quantity, final String orderId, final String orderDescriptor,
                              final String lineItemId, final UserDefined userDefinedFields,
                              final boolean isCancelled, final OrderCancelReasonCode orderCancelReasonCode) {
		_quantity = quantity;
		_orderId = orderId;
		_orderDescriptor = orderDescriptor;
		_lineItemId = lineItemId;
		_userDefinedFields = userDefinedFields;
		// Not taken from any factory source; it stays empty until setOrderStatusCode is called.
		_orderStatusCode = "";
		_isCancelled = isCancelled;
		// For example, a non-cancelled item given a reason code stores null, so equals never sees
		// a leftover reason from construction.
		_orderCancelReasonCode = isCancelled ? orderCancelReasonCode : null;
	}

	public String getOrderId() {
		return _orderId;
	}

	public void setOrderId(String orderId) {
		this._orderId = orderId;
	}

	public String getOrderDescriptor() {
		return _orderDescriptor;
	}

	public void setOrderDescriptor(String orderDescription) {
		this._orderDescriptor = orderDescription;
	}

	public String getLineItemId() {
		return _lineItemId;
	}

	public void setLineItemId(String lineItemId) {
		this._lineItemId = lineItemId;
	}

	public void setOrderStatusCode(String orderStatusCode) {
		this._orderStatusCode = orderStatusCode;
	}

	public String getOrderStatusCode() {
		return _orderStatusCode;
	}

	public Quantity getQuantity() {
		return _quantity;
	}

	public void setQuantity(Quantity quantity) {
		this._quantity = quantity;
	}

	public void setUserDefinedFields(UserDefined userDefinedFields) {
		this._userDefinedFields = userDefinedFields;
	}

	public UserDefined getUserDefinedFields() {
		return _userDefinedFields;
	}

	/**
	 * Changing the flag here neither clears nor requires a cancel reason; the constructor's
	 * cancelled-only rule is not reapplied.
	 */
	public void setIsCancelled(boolean isCancelled) {
		this._isCancelled = isCancelled;
	}

	public boolean getIsCancelled() {
		return _isCancelled;
	}

	public OrderCancelReasonCode getOrderCancelReasonCode() {
		return _orderCancelReasonCode;
	}

	public void setOrderCancelReasonCode(OrderCancelReasonCode orderCancelReasonCode) {
		this._orderCancelReasonCode = orderCancelReasonCode;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires an exact class match, so an instance of a subclass never equals a plain
		// DeliveryDetailItem.
		if (o == null || getClass() != o.getClass()) return false;
		
		DeliveryDetailItem that = (DeliveryDetailItem) o;

		// Every field takes part, and two nulls in the same field count as equal.
		return _isCancelled == that._isCancelled &&
				(_orderId != null ? _orderId.equals(that._orderId) : (null == that._orderId)) &&
				(_orderDescriptor != null ? _orderDescriptor.equals(that._orderDescriptor) : (null == that._orderDescriptor)) &&
				(_orderStatusCode != null ? _orderStatusCode.equals(that._orderStatusCode) : (null == that._orderStatusCode)) &&
				(_lineItemId != null ? _lineItemId.equals(that._lineItemId) : (null == that._lineItemId)) &&
				(_quantity != null ? _quantity.equals(that._quantity) : (null == that._quantity)) &&
				(_userDefinedFields != null ? _userDefinedFields.equals(that._userDefinedFields) : (null == that._userDefinedFields)) &&
				(_orderCancelReasonCode != null ? _orderCancelReasonCode.equals(that._orderCancelReasonCode) : (null == that._orderCancelReasonCode));
				
	}
}
