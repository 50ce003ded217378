package com.zenverix.mobile.base.autoarrivedepart;

import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.util.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The equivalent of a single stop on a map, but built up by matching incoming
 * position updates to a collection of "known" RoutePositions.
 */
public class ServicePoint implements IServicePoint, Serializable
{
   private static final long   serialVersionUID        = -8159268548007678839L;
   /**
    * Lower bound for the service radius, applied only when appendRoutePosition recomputes it; the
    * radius set by the constructor is not floored.
    */
   private static final double MINIMUM_SERVICE_RADIUS  = 0.014204545454545454;
   /**
    * Scale from mean core-point distance to service radius: a mean distance of 0.03 gives a radius
    * of 0.04.
    */
   private static final double OUTLIER_BOUNDARY        = 4.0 / 3.0;
   /**
    * Both lists stay in position-time order, which the insertSorted calls depend on.
    */
   private final List<RoutePosition> _corePoints        = new ArrayList<RoutePosition>();
   private final List<RoutePosition> _outlierPoints     = new ArrayList<RoutePosition>();
   private boolean                   _createdFromOutliers;
   private RoutePosition             _centroid;
   private double                    _serviceRadius;

   /**
    * Attempt to construct a ServicePoint from a sequential set of RoutePositions.
    * The resulting ServicePoint will contain a series of "corePoints" - positions that occurred within the service point - as well as a set
    * of "outlierPoints" - positions that must have occurred within the service point but were received out of order (usually alongside an
    * intermittent signal)
    * @param routePositionsAscending
    * @return the new ServicePoint, or null if no RoutePosition within routePositionsAscending lingered for at least the minimum allowable
    * service time
    */
   public static ServicePoint tryCreateServicePoint(final List<RoutePosition> routePositionsAscending)
   {
      return tryCreateServicePoint(routePositionsAscending, getMinimumServiceTime());
   }

   public static ServicePoint tryCreateServicePoint(final List<RoutePosition> routePositionsAscending, final long minimumServiceTimeMs)
   {
      final List<RoutePosition> corePoints = RoutePosition.filterByElapsedTime(routePositionsAscending, minimumServiceTimeMs);
      // No position lingered long enough. Returning here also means every ServicePoint has at
      // least one core point, which the averages and min/max below rely on.
      if (0 == corePoints.size())
      {
         return null;
      }

      final ServicePoint servicePoint = new ServicePoint(corePoints, false);
      // Walks from newest to oldest and stops at the first position that is too far from the
      // centroid. Positions that are already core points are skipped but still count as accepted.
      for (int index = routePositionsAscending.size() - 1; index >= 0; --index)
      {
         if (!servicePoint.appendRoutePosition(routePositionsAscending.get(index), false, minimumServiceTimeMs))
         {
            break;
         }
      }

      return servicePoint;
   }

   private ServicePoint(final List<RoutePosition> corePoints, final boolean createdFromOutliers)
   {
      this._corePoints.addAll(corePoints);
      // Sorted here because later inserts only keep the list ordered if it starts ordered.
      Collections.sort(this._corePoints, IRoutePosition.POSITION_TIME_ORDER);
      this._createdFromOutliers = createdFromOutliers;
      this._centroid = RoutePosition.getCompositePosition(this._corePoints);

      double distanceSum = 0;
      for (final RoutePosition corePoint : this._corePoints)
      {
         distanceSum += this._centroid.getDistanceTo(corePoint);
      }

      // Mean distance of the core points from the centroid, times 4/3.
      this._serviceRadius = (distanceSum / this._corePoints.size()) * OUTLIER_BOUNDARY;
   }

   /**
    * Appends the given RoutePosition to the set of RoutePositions tracked as part of this ServicePoint.
    * If the provided RoutePosition is too far from the centroid of this ServicePoint, it will not be added; this function returns a value
    * so that it may be indicated when to begin making a new ServicePoint
    * @param routePosition
    * @param isFromOutliers If set to true (and if this ServicePoint was originally created from the outlier set), indicates that it's time
    *                       to try recreating this ServicePoint. The outlier set will be combined with the core point set in order to reform
    *                       the ServicePoint if the original set of points is too disparate to form a service point.
    * @return true if this ServicePoint was able to acccept the given RoutePosition; false otherwise
    */
   public boolean appendRoutePosition(final RoutePosition routePosition, final boolean isFromOutliers)
   {
      return appendRoutePosition(routePosition, isFromOutliers, getMinimumServiceTime());
   }

   public boolean appendRoutePosition(final RoutePosition routePosition, final boolean isFromOutliers, final long minimumServiceTimeMs)
   {
      // A position already held as a core point or outlier is ignored but still reported as
      // accepted, so a repeat never ends the caller's loop.
      if (!this._corePoints.contains(routePosition) && !this._outlierPoints.contains(routePosition))
      {
         // Recompute the service radius from the current core points
         double distanceSum = 0;
         for (final RoutePosition corePoint : this._corePoints)
         {
            distanceSum += this._centroid.getDistanceTo(corePoint);
         }

         // Recomputed on every call because the core set may have grown. The centroid is not moved
         // here; it changes only on recombination.
         this._serviceRadius = (distanceSum / this._corePoints.size()) * OUTLIER_BOUNDARY;

         if (this._serviceRadius < MINIMUM_SERVICE_RADIUS)
         {
            this._serviceRadius = MINIMUM_SERVICE_RADIUS;
         }

         final double upperBoundDistance = CoordinateUtil.distanceBetween(this._centroid.getCoordinate(), routePosition.getCoordinate());
         // If the position being added is too far away from the centroid, don't add it
         // Distance to the centroid is decided based on the minimum number of miles that must be traveled per configured minute
         if (upperBoundDistance > getMaximumDistanceFromCentroid())
         {
            // Returning false tells the caller to start a new ServicePoint; nothing is recorded.
            return false;
         }

         // Positions beyond the radius but within the maximum distance become outliers and still
         // return true.
         if (upperBoundDistance <= this._serviceRadius)
         {
            // We're well within the established trial area, so this is a core point inside the service point
            CollectionUtil.insertSorted(this._corePoints, routePosition, IRoutePosition.POSITION_TIME_ORDER);

            // If we should now be able to reform this data into a valid ServicePoint and we were originally constructed from an outlier set,
            // do so (combining our points with their outliers so that we make best use of what we have)
            if (this._createdFromOutliers && isFromOutliers)
            {
               List<RoutePosition> recombinedPoints = new ArrayList<RoutePosition>();
               recombinedPoints.addAll(this._corePoints);
               recombinedPoints.addAll(this._outlierPoints);
               Collections.sort(recombinedPoints, IRoutePosition.POSITION_TIME_ORDER);

               this._corePoints.clear();
               this._outlierPoints.clear();

               CollectionUtil.insertRangeSorted(this._corePoints,
                                                RoutePosition.filterByElapsedTime(recombinedPoints, minimumServiceTimeMs),
                                                IRoutePosition.POSITION_TIME_ORDER);
               // The centroid is rebuilt from the refiltered core set before the points are
               // re-added, so they are classified against the new centre.
               this._centroid = RoutePosition.getCompositePosition(this._corePoints);

               // Re-add the points, but do not signal that the outlier set should be processed
               // The last thing we want to encounter is an infinite recursion
               for (final RoutePosition recombinedPoint : recombinedPoints)
               {
                  // Passing false keeps this branch from firing again inside the loop. Points that
                  // are already core are skipped by the duplicate check.
                  appendRoutePosition(recombinedPoint, false, minimumServiceTimeMs);
               }
            }
         }
         else
         {
            // There's been a delay in the device reporting its position
            // When the next position update is received, the outlier set can be used to try to reform a fully formed extended ServicePoint
            // However, if nothing occurs to cause these points to be incorporated into the core set of points,
            // these outliers may be missed entirely by an end-of-route report since they were transmitted late
            CollectionUtil.insertSorted(this._outlierPoints, routePosition, IRoutePosition.POSITION_TIME_ORDER);
         }
      }
      return true;
   }

   /**
    * Builds an entirely new ServicePoint from this ServicePoint's outlier set, if possible
    * @return The new ServicePoint formed from this ServicePoint's outlier set, or null if it is not possible to retrieve a dwelled time
    * long enough to make a valid ServicePoint
    */
   public ServicePoint tryCreateServicePointFromOutliers()
   {
      // If there aren't enough points in the outlier set to create a new service point, don't even bother trying to process it
      if (this._outlierPoints.size() <= 1)
      {
         return null;
      }
      final List<RoutePosition> corePoints = RoutePosition.filterByElapsedTime(this._outlierPoints, getMinimumServiceTime());
      if (corePoints.size() == 0)
      {
         return null;
      }

      final ServicePoint servicePoint = new ServicePoint(corePoints, true);
      for (int index = this._outlierPoints.size() - 1; index >= 0; --index)
      {
         // Outliers are in ascending time order, so only the earliest one, appended last, can
         // trigger recombination. It does so only if it is not already a core point and falls
         // inside the radius. Rejected outliers are dropped.
         servicePoint.appendRoutePosition(this._outlierPoints.get(index), (index == 0));
      }
      return servicePoint;
   }

   public List<RoutePosition> getPositions()
   {
      // A read-only view of the core points only; outliers are not included.
      return Collections.unmodifiableList(this._corePoints);
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.autoarrivedepart.IServicePoint#getPositionTime()
    */
   @Override
   public Date getPositionTime()
   {
      return getArrivalTime();
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.autoarrivedepart.IServicePoint#getLatitude()
    */
   @Override
   public double getLatitude()
   {
      // Plain mean of the core-point latitudes; outliers are not counted.
      double latitude = 0;
      for (final IRoutePosition point : this._corePoints)
      {
         latitude += point.getLatitude();
      }

      return latitude / this._corePoints.size();
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.autoarrivedepart.IServicePoint#getLongitude()
    */
   @Override
   public double getLongitude()
   {
      double longitude = 0;
      for (final IRoutePosition point : this._corePoints)
      {
         longitude += point.getLongitude();
      }

      return longitude / this._corePoints.size();
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.autoarrivedepart.IServicePoint#getArrivalTime()
    */
   @Override
   public Date getArrivalTime()
   {
      return Collections.min(this._corePoints, IRoutePosition.POSITION_TIME_ORDER).getPositionTime();
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.autoarrivedepart.IServicePoint#getDepartureTime()
    */
   @Override
   public Date getDepartureTime()
   {
      // The departure time may extend past the last core point. Outliers are kept in time order,
      // so the result is the earliest outlier later than that point.
      final Date maxCorePointsTime = Collections.max(this._corePoints, IRoutePosition.POSITION_TIME_ORDER).getPositionTime();
      for (final IRoutePosition point : this._outlierPoints)
      {
         if (point.getPositionTime().after(maxCorePointsTime))
         {
            return point.getPositionTime();
         }
      }
      return maxCorePointsTime;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.autoarrivedepart.IServicePoint#getSpeedInMph()
    */
   @Override
   public double getSpeedInMph()
   {
      // A service point is stationary, so the reported speed is always 0.0.
      return 0.0;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.autoarrivedepart.IServicePoint#getServiceRadius()
    */
   @Override
   public double getServiceRadius()
   {
      return this._serviceRadius;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.zenverix.mobile.base.autoarrivedepart.IServicePoint#getDistanceThreshold()
    */
   @Override
   public double getDistanceThreshold()
   {
      // The same limit appendRoutePosition uses to reject positions.
      return getMaximumDistanceFromCentroid();
   }

   @Override
   public String toString()
   {
      return "ServicePoint [_createdFromOutliers=" + this._createdFromOutliers + ", _centroid=" + this._centroid + ", _serviceRadius="
            + this._serviceRadius + ", _corePoints=" + this._corePoints + ", _outlierPoints=" + this._outlierPoints + "]";
   }

   /**
    * Retrieves the maximum allowable distance between a RoutePosition and the existing ServicePoint it is trying to join; used to prevent
    * recording extraneous stops along a route. It is defined as the minimum allowable distance a device may travel per minute without
    * violating options.minimumTransitSpeed
    * @return The maximum distance a RoutePosition may be from the centroid of a ServicePoint and still be allowed to join that
    * ServicePoint
    */
   private static double getMaximumDistanceFromCentroid()
   {
      // Converts a per-hour speed into a per-minute distance: a minimum transit speed of 30 gives
      // 0.5.
      return Options.getInstance().getMinimumTransitSpeed() / 60.0;
   }

   /**
    * @return The minimum service time in milliseconds - pulled from options and multiplied by 1000 for the ServicePoint methods to work
    * upon
    */
   private static long getMinimumServiceTime()
   {
      // Options holds seconds and callers work in milliseconds: 120 becomes 120000.
      return Options.getInstance().getMinimumServiceTime() * 1000;
   }
}
