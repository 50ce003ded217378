/*
 * Holds one stop's internal id with two int hashes, one for the stop and one for its orders with
 * line items; an UpdateManifestRequestMessage sends a list of these.
 */
package com.zenverix.mobile.base.messaging.entities;

public class StopWithOrdersWithLineItemsHash
{
	/**
	 * All three fields start at 0 until their setters run, since no constructor sets them.
	 */
	private long _internalStopId;
	private int _stopHash;
	private int _ordersWithLineItemsHash;

	public long getInternalStopId()
	{
		return _internalStopId;
	}

	public void setInternalStopId(long value)
	{
		_internalStopId = value;
	}

	public int getStopHash()
	{
		return _stopHash;
	}

	public void setStopHash(int value)
	{
		_stopHash = value;
	}

	public int getOrdersWithLineItemsHash()
	{
		return _ordersWithLineItemsHash;
	}

	public void setOrdersWithLineItemsHash(int value)
	{
		_ordersWithLineItemsHash = value;
	}
}
