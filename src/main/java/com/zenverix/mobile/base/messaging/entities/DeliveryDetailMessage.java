package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DeliveryDetailItem;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.StopIdentity;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivery detail items for one stop, with where they were performed and at what detail level.
 */
public class DeliveryDetailMessage extends Message {
    private PerformedAt _performedAt;
    private long _internalStopId;
    private List<DeliveryDetailItem> _detailItems;
    private DetailLevel _detailLevel;

    public DeliveryDetailMessage() {
        // Defaults are PerformedAt.None, internal stop id -1, DetailLevel.Stop and an empty item
        // list. Any constructor call also ends up setting the message type.
        this(PerformedAt.None, new StopIdentity(-1L), DetailLevel.Stop, new ArrayList<DeliveryDetailItem>());
    }

    public DeliveryDetailMessage( final PerformedAt performedAt,
                                        final IStopIdentity stopIdentity,
                                        final DetailLevel detailLevel,
                                        final List<DeliveryDetailItem> detailItems) {
        // Only the stop's internal id is kept; the identity object itself is not stored.
        this(performedAt, stopIdentity.getInternalStopId(), detailLevel, detailItems);
    }

    /**
     * The long argument is the internal stop id. The list is stored as given, not copied.
     */
    public DeliveryDetailMessage( final PerformedAt performedAt,
                                        final long stopIdentity,
                                        final DetailLevel detailLevel,
                                        final List<DeliveryDetailItem> detailItems) {
        super(MessageType.DeliveryDetail);
        _performedAt = performedAt;
        _internalStopId = stopIdentity;
        _detailItems = detailItems;
        _detailLevel = detailLevel;
    }

    /**
     * Get the performed at information for the list of DeliveryDetailItems
     *
     * @return value of PerformedAt
     */
    public PerformedAt getPerformedAt() {
        return _performedAt;
    }

    /**
     * Set the performed at information for the list of DeliveryDetailItems
     *
     * @param performedAt the performed at value
     */
    public void setPerformedAt(final PerformedAt performedAt) {
        _performedAt = performedAt;
    }

    public long getInternalStopId() {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId) {
        _internalStopId = internalStopId;
    }

    /**
     * Get the list of DeliveryDetailItems
     *
     * @return value of List of type DeliveryDetailItem
     */
    public List<DeliveryDetailItem> getDetailItems() {
        return _detailItems;
    }

    /**
     * Set the list of DeliveryDetailItems
     *
     * @param deliveryDetailItems value of List of type DeliveryDetailItem
     */
    public void setDetailItems(List<DeliveryDetailItem> deliveryDetailItems) {
        _detailItems = deliveryDetailItems;
    }

    /**
     * Get the detail level of the detail items
     *
     * @return The detail level
     */
    public DetailLevel getDetailLevel() {
        return _detailLevel;
    }

    /**
     * Set the detail level of the detail items
     *
     * @param detailLevel The detail level
     */
    public void setDetailLevel(final DetailLevel detailLevel) {
        _detailLevel = detailLevel;
    }
}
