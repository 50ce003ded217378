package com.zenverix.mobile.base.autoarrivedepart;

import java.util.Comparator;
import java.util.Date;

/**
 * Exposes information about position in space and time.
 */
public interface IRoutePosition {

    static final Comparator<IRoutePosition> POSITION_TIME_ORDER = new Comparator<IRoutePosition>()
    {
        @Override
        public int compare(final IRoutePosition p1, final IRoutePosition p2)
        {
            // Orders by position time only; two positions at the same time compare equal even at
            // different places.
            return p1.getPositionTime().compareTo(p2.getPositionTime());
        }
    };

    /**
     * Gets the time at which the position was taken.
     * 
     * @return a {@link Date} value indicating when the position occurred.
     */
    Date getPositionTime();

    /**
     * Gets the latitude measured at the position.
     * 
     * @return a {@code double} indicating the vertical position on the planet.
     */
    double getLatitude();

    /**
     * Gets the longitude measured at the position.
     * 
     * @return a {@code double} indicating the horizontal position on the planet.
     */
    double getLongitude();

    /**
     * Gets the reported speed of the vehicle at the time of the position.
     * 
     * @return the vehicle's reported speed, in miles per hour.
     */
    double getSpeedInMph();

}
