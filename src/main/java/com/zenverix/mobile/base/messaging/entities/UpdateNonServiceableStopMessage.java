/*
 * Carries a stop that cannot be serviced, with its orders and line items, an optional related stop
 * id and a placement method. The no-argument constructor fills in a null stop, a null related id
 * and the Unspecified placement, so the placement is never null until a setter changes it.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;

public class UpdateNonServiceableStopMessage extends Message {
    private StopWithOrdersWithLineItems _stopWithDetails;
    private NonServiceableStopPlacementMethod _placementMethod;

    public Long getRelatedStopInternalId() {
        return _relatedStopInternalId;
    }

    /**
     * Boxed Long so that "no related stop" can be null instead of 0; unboxing it into a long when
     * it is null throws NullPointerException.
     */
    private Long _relatedStopInternalId;

    public UpdateNonServiceableStopMessage()
    {
        this(null, null, NonServiceableStopPlacementMethod.Unspecified);
    }

    public UpdateNonServiceableStopMessage(final StopWithOrdersWithLineItems stopWithDetails, final Long relatedStopInternalId, final NonServiceableStopPlacementMethod placementMethod)
    {
        // Unlike the other constructors in this package, this one calls super directly, so it must
        // keep doing that for the type to be set.
        super(MessageType.UpdateNonServiceableStop);
        _stopWithDetails = stopWithDetails;
        _relatedStopInternalId = relatedStopInternalId;
        _placementMethod = placementMethod;
    }

    public StopWithOrdersWithLineItems getStopWithDetails()
    {
        return _stopWithDetails;
    }

    public void setStopWithDetails(final StopWithOrdersWithLineItems value)
    {
        _stopWithDetails = value;
    }

    public NonServiceableStopPlacementMethod getPlacementMethod()
    {
        return _placementMethod;
    }

    public void setPlacementMethod(final NonServiceableStopPlacementMethod value)
    {
        _placementMethod = value;
    }

    public void setRelatedStopInternalId(final Long value)
    {
        _relatedStopInternalId = value;
    }
}
