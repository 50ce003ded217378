/*
 * Stores one entry of a location's service history: region, route date and id, stop id, location
 * identity, actual arrival time, and whether the route was a delivery route. The
 * ILocationServiceHistory interface gives read access, while public setters, including those for
 * the key and the delivery flag, fill the record in.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;

/**
 * This class represents location service history data.
 */
public class LocationServiceHistory implements ILocationServiceHistory
{
   /**
    * Property-name strings named after the fields they match; the location identity and key have
    * none.
    */
   public static final String RegionId = "regionId"; //$NON-NLS-1$
   public static final String RouteDate = "routeDate"; //$NON-NLS-1$
   public static final String RouteId = "routeId"; //$NON-NLS-1$
   public static final String InternalStopId = "internalStopId"; //$NON-NLS-1$
   public static final String ActualArrival = "actualArrival"; //$NON-NLS-1$
   public static final String IsDeliveryRoute = "isDeliveryRoute"; //$NON-NLS-1$

   private Region _region;
   private Date _routeDate;
   private String _routeId;
   /**
    * Defaults to 0 until set, just as the delivery flag defaults to false and the object fields to
    * null.
    */
   private int _internalStopId;
   private ServiceLocationIdentity _locationIdentity;
   private Date _actualArrival;
   private boolean _isDeliveryRoute;
   private PrimaryKey _primaryKey;

   public LocationServiceHistory()
   {
      // Each record starts with its own new key; setPrimaryKey can later replace it, and getKey
      // then returns the replacement.
      _primaryKey = new PrimaryKey();
   }

   @Override
   public PrimaryKey getKey()
   {
      return _primaryKey;
   }

   @Override
   public Region getRegion()
   {
      return _region;
   }

   public void setRegion(final Region region)
   {
      _region = region;
   }

   @Override
   public Date getRouteDate()
   {
      return _routeDate;
   }

   public void setRouteDate(final Date routeDate)
   {
      _routeDate = routeDate;
   }

   @Override
   public String getRouteId()
   {
      return _routeId;
   }

   public void setRouteId(final String routeId)
   {
      _routeId = routeId;
   }

   @Override
   public int getInternalStopId()
   {
      return _internalStopId;
   }

   public void setInternalStopId(final int internalStopId)
   {
      _internalStopId = internalStopId;
   }

   @Override
   public ServiceLocationIdentity getLocationIdentity()
   {
      return _locationIdentity;
   }

   public void setLocationIdentity(final ServiceLocationIdentity locationIdentity)
   {
      _locationIdentity = locationIdentity;
   }

   @Override
   public Date getActualArrival()
   {
      return _actualArrival;
   }

   public void setActualArrival(final Date actualArrival)
   {
      _actualArrival = actualArrival;
   }

   @Override
   public boolean isDeliveryRoute()
   {
      return _isDeliveryRoute;
   }

   //
   // The following are public but not exposed by the ILocationServiceHistory interface.
   //

   public void setPrimaryKey(final PrimaryKey primaryKey)
   {
      // Accepts null without a check, after which getKey returns null.
      _primaryKey = primaryKey;
   }

   public void setIsDeliveryRoute(final boolean isDeliveryRoute)
   {
      _isDeliveryRoute = isDeliveryRoute;
   }
}
