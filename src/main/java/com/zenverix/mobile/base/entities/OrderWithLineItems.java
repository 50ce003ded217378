/*
 * Bundles an order with its line items and an optional vector signature. Line item lists are
 * copied into a new ArrayList when they are passed in. The getter hands back that internal copy,
 * so edits made through it change this object. Equality, hashing and toString use only the order
 * and the line items.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs an order with its line items.
 */
public class OrderWithLineItems
{
    private Order _order;
    private ArrayList<LineItem> _lineItems;
    private VectorImage _signature;

    public OrderWithLineItems()
    {
        this(null, null);
    }

    public OrderWithLineItems(Order order, List<LineItem> lineItems)
    {
        _order = order;
        // Copies the caller's list so later changes to it do not reach this object; a null list
        // stays null and does not become an empty list.
        _lineItems = lineItems == null ? null : new ArrayList<>(lineItems);
    }

    public Order getOrder()
    {
        return _order;
    }

    public void setOrder(Order order)
    {
        this._order = order;
    }

    public List<LineItem> getLineItems()
    {
        return _lineItems;
    }

    public void setLineItems(List<LineItem> lineItems)
    {
        this._lineItems = lineItems == null ? null : new ArrayList<>(lineItems);
    }

    public VectorImage getSignature()
    {
        return _signature;
    }

    public void setSignature(VectorImage signature)
    {
        this._signature = signature;
    }

    @Override
    public String toString()
    {
        return "OrderWithLineItems [_order=" + _order + ", _lineItems=" + _lineItems + "]";
    }

    @Override
    public boolean equals(Object object)
    {
        if ((object == null) || !(object instanceof OrderWithLineItems)) return false;

        OrderWithLineItems other = (OrderWithLineItems)object;
        // Null-safe on both fields; a null list equals only another null list, never an empty one.
        return ((_order == null) ? (other.getOrder() == null) : _order.equals(other.getOrder())) && ((_lineItems == null) ? (other.getLineItems() == null) : _lineItems.equals(other.getLineItems()));
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals; the signature is left out.
        int result = (_order == null) ? 0 : _order.hashCode();
        result = 31 * result + ((_lineItems == null) ? 0 : _lineItems.hashCode());
        return result;
    }
}
