/*
 * Requests moving a list of stops from one route to another, as a StopTransferRequest message. It
 * holds the source route key, the stop IDs, and the destination route key and ID.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.List;

public class StopTransferRequestMessage extends Message
{
    private List<Long> _stopIds; // internal stop ids

    private long _sourceRouteKey; // internal route id in which the stops originated in

    private String _destinationRouteId; // route id to which the stops will be transferred

    private long _destinationRouteKey;

    /**
     * Leaves the stop IDs and destination ID null and both route keys 0 until they are set.
     */
    public StopTransferRequestMessage()
    {
        super(MessageType.StopTransferRequest);
    }

    /**
     * Stores the list as given without copying, so later changes to the caller's list show up in
     * the message.
     */
    public StopTransferRequestMessage(long sourceRouteKey, List<Long> stopIds, long destinationRouteKey, String destinationRouteId)
    {
        super(MessageType.StopTransferRequest);

        _sourceRouteKey = sourceRouteKey;
        _stopIds = stopIds;
        _destinationRouteKey = destinationRouteKey;
        _destinationRouteId = destinationRouteId;
    }

    public List<Long> getStopIds()
    {
        return _stopIds;
    }

    public void setStopIds(List<Long> stopIds)
    {
        _stopIds = stopIds;
    }

    public long getSourceRouteKey()
    {
        return _sourceRouteKey;
    }

    public void setSourceRouteKey(long sourceRouteKey)
    {
        _sourceRouteKey = sourceRouteKey;
    }

    public String getDestinationRouteId()
    {
        return _destinationRouteId;
    }

    public void setDestinationRouteId(String destinationRouteId)
    {
        _destinationRouteId = destinationRouteId;
    }

    public long getDestinationRouteKey()
    {
        return _destinationRouteKey;
    }

    public void setDestinationRouteKey(long destinationRouteKey)
    {
        _destinationRouteKey = destinationRouteKey;
    }
}
