package com.zenverix.mobile.base.autoarrivedepart;

import java.util.Date;

/**
 * Represents a coherent, practical point of service delivery. These instances
 * bring together a geometric representation and an implied temporal context.
 * 
 * <p>
 * Service points have some context, but are not tied to any mobile or service
 * communication technology and are intended to be internal abstractions.
 */
public interface IServicePoint extends IRoutePosition {

    /**
     * Gets the time at which the service geometry was began.
     * 
     * @return a {@link Date} value indicating when service began.
     */
    Date getArrivalTime();

    /**
     * Gets the time at which the service geometry cluster was disengaged.
     * 
     * @return a {@link Date} value indicating when the previous point of
     *         service is no longer in effect or the service point is completed.
     */
    Date getDepartureTime();

    /**
     * Gets the radius at which the service takes place.
     * 
     * @return a {@code double} indicating the radius of the service area.
     */
    double getServiceRadius();

    /**
     * Gets the distance which is expected between the planned service point and
     * the actual service occurrance.
     * 
     * @return a {@code double} indicating the distance threshold.
     */
    double getDistanceThreshold();

}
