/*
 * Pairs one stop with the list of its orders and their line items, copying both on the way in so
 * later changes to the caller's stop or list do not reach this holder. Equality, hashing and
 * toString work over the stop and the order list. Two separate integer hashes are stored for
 * callers that set them; they play no part in equals or hashCode.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.List;

public class StopWithOrdersWithLineItems
{
    private Stop _stop;
    private List<OrderWithLineItems> _ordersWithLineItems;
    private int _stopHash;
    private int _ordersWithLineItemsHash;

    public StopWithOrdersWithLineItems()
    {
        this(null, null);
    }

    public StopWithOrdersWithLineItems(Stop stop)
    {
        this(stop, null);
    }

    /**
     * Goes through the setters so constructor arguments get the same copying as later updates;
     * either argument may be null.
     */
    public StopWithOrdersWithLineItems(Stop stop, List<OrderWithLineItems> ordersWithLineItems)
    {
        setStop(stop);
        setOrdersWithLineItems(ordersWithLineItems);
    }

    public Stop getStop()
    {
        return _stop;
    }

    public void setStop(Stop stop)
    {
        // Copies through Stop's copy constructor, so the held stop is a separate object from the
        // argument; null stays null.
        _stop = stop != null ? new Stop(stop) : null;
    }

    public void setOrdersWithLineItems(List<OrderWithLineItems> ordersWithLineItems)
    {
        // The new ArrayList copies the list but not its elements. Adding or removing orders on the
        // caller's list has no effect here, while the OrderWithLineItems objects themselves are
        // shared.
        _ordersWithLineItems = ordersWithLineItems != null ? new ArrayList<OrderWithLineItems>(ordersWithLineItems) : null;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it affect this holder.
     */
    public List<OrderWithLineItems> getOrdersWithLineItems()
    {
        return _ordersWithLineItems;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("StopWithOrdersWithLineItems [");
        sb.append("_stop=").append(_stop);
        // Prints only the number of orders, or null when there is no list, rather than the orders
        // themselves.
        sb.append("; OrderCount=").append(_ordersWithLineItems == null ? null : _ordersWithLineItems.size());

        sb.append("]");

        return sb.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_ordersWithLineItems == null ? 0 : _ordersWithLineItems.hashCode());
        result = prime * result + (_stop != null ? _stop.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (!(object instanceof StopWithOrdersWithLineItems))
        {
            return false;
        }

        StopWithOrdersWithLineItems stopWithOrdersWithLineItems = (StopWithOrdersWithLineItems)object;

        if (_stop == null)
        {
            return stopWithOrdersWithLineItems._stop == null;
        }

        if (!_stop.equals(stopWithOrdersWithLineItems._stop))
        {
            return false;
        }

        if (_ordersWithLineItems == null)
        {
             return stopWithOrdersWithLineItems._ordersWithLineItems == null;
        }

        return _ordersWithLineItems.equals(stopWithOrdersWithLineItems._ordersWithLineItems);
    }

    /**
     * Stored as given by setStopHash; nothing here computes it from the stop.
     */
    public int getStopHash()
    {
        return _stopHash;
    }

    public void setStopHash(int stopHash)
    {
        _stopHash = stopHash;
    }

    public int getOrdersWithLineItemsHash()
    {
        return _ordersWithLineItemsHash;
    }

    public void setOrdersWithLineItemsHash(int ordersWithLineItemsHash)
    {
        _ordersWithLineItemsHash = ordersWithLineItemsHash;
    }
}
