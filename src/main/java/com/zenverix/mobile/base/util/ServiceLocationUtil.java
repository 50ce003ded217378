/*
 * Decides whether a coordinate is served by a ServiceLocation. A null location never is. A present
 * and valid service area decides by containment, and otherwise the position must be within the
 * delivery radius of the location's coordinate, inclusive.
 */
package com.zenverix.mobile.base.util;

import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;

public class ServiceLocationUtil
{
    public static boolean isInServiceArea(ServiceLocation serviceLocation, Coordinate position)
    {
        if(null == serviceLocation)
        {
            return false;
        }

        if(serviceLocation.getServiceArea() != null && serviceLocation.getServiceArea().isValid())
        {
            return serviceLocation.getServiceArea().contains(position);
        }

        return CoordinateUtil.distanceBetween(position, serviceLocation.getCoordinate()) <= serviceLocation.getDeliveryRadius();
    }
}
