/*
 * Holds one verification entry that ties a quantity to an order and a line item by their
 * identifiers, all replaceable through setters.
 */
package com.zenverix.mobile.base.entities;

public class VerificationDetailItem {
    private QuantityPart _quantity;
    private String _orderId;
    private String _lineItemId;

    /**
     * Starts with an empty QuantityPart and empty id strings rather than nulls, so the getters
     * return non-null values until a setter stores null.
     */
    public VerificationDetailItem()
    {
        this(new QuantityPart(), "", "");
    }

    public VerificationDetailItem(final QuantityPart quantity, final String orderId, final String lineItemId) {
        _quantity = quantity;
        _orderId = orderId;
        _lineItemId = lineItemId;
    }

    public String getOrderId() {
        return _orderId;
    }

    public void setOrderId(final String orderId) {
        this._orderId = orderId;
    }

    public String getLineItemId() {
        return _lineItemId;
    }

    public void setLineItemId(final String lineItemId) {
        this._lineItemId = lineItemId;
    }

    public QuantityPart getQuantity() {
        return _quantity;
    }

    public void setQuantity(final QuantityPart quantity) {
        this._quantity = quantity;
    }
}
