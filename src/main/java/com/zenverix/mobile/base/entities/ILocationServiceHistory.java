/*
 * A read-only record of one service at a location: its region, route, stop, arrival time, and
 * whether the route is a delivery route.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;

public interface ILocationServiceHistory extends IPrimaryKeyed
{
   Region getRegion();

   Date getRouteDate();

   String getRouteId();

   int getInternalStopId();

   ServiceLocationIdentity getLocationIdentity();

   Date getActualArrival();

   boolean isDeliveryRoute();
}
