package com.zenverix.mobile.base.autoarrivedepart;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.util.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Groups consecutive {@link ServicePoint} instances that together form one
 * period of service.
 * 
 * @see ServicePoint
 */
public class ServiceCluster implements Serializable {

    private static final long serialVersionUID = 7927871211823530533L;

    /**
     * Creates an instance using the specified points as a basis.
     * 
     * @param positions
     *            a list of {@link RoutePosition} values from which the point
     *            should be created.
     * 
     * @return a {@link ServiceCluster} instance that represents a set of coherent
     *         {@link ServicePoint} data, or {@code null} if the positions do not
     *         constitute a service point.
     */
    public static ServiceCluster tryCreateServiceCluster(final List<RoutePosition> positions) {
        final ServicePoint servicePoint = ServicePoint.tryCreateServicePoint(positions);

        if (servicePoint != null) {
            return new ServiceCluster(servicePoint);
        }

        return null;
    }

    /**
     * Creates an instance using the specified points as a basis, windowed by the
     * specified service time parameter.
     */
    public static ServiceCluster tryCreateServiceCluster(final List<RoutePosition> positions,
            final long serviceWindowDuration) {
        final ServicePoint servicePoint = ServicePoint.tryCreateServicePoint(positions, serviceWindowDuration);

        if (servicePoint != null) {
            return new ServiceCluster(servicePoint);
        }

        return null;
    }

    private final List<ServicePoint> _servicePoints = new ArrayList<ServicePoint>();
    private final List<RoutePosition> _nonServicePoints = new ArrayList<RoutePosition>();

    /**
     * Adds a {@link RoutePosition} value to the sequence of coordinate data under
     * consideration.
     * 
     * @return {@code true} if the manager has concluded that the position should be
     *         considered part of the current service theatre, or {@code false} if
     *         the position was outside of the seemingly geometric operating
     *         environment.
     */
    public boolean appendRoutePosition(final RoutePosition position) {

        // While outliers are pending, every new position goes to them until they form a service
        // point of their own.
        if (_nonServicePoints.size() != 0) {
            // We are collecting non-service points in hopes that they can create a
            // service point
            CollectionUtil.insertSorted(_nonServicePoints, position, IRoutePosition.POSITION_TIME_ORDER);
            // A single position spans no time, so no attempt is made until there are at least two.
            if (_nonServicePoints.size() > 1) {
                final ServicePoint servicePoint = ServicePoint.tryCreateServicePoint(_nonServicePoints);
                if (servicePoint != null) {
                    _nonServicePoints.clear();
                    _servicePoints.add(servicePoint);
                    return true;
                }

                // Still failing to find a service point, keep building the layover list
                return false;
            }
            // Haven't collected enough non-service points to generate a layover
            return false;
        }
        else
        {
            // We are processing service points and hoping to name new service
            // points...
            if (!getCurrentServicePoint().appendRoutePosition(position, false)) {
                // Doesn't look anything like what we have been seeing...
                CollectionUtil.insertSorted(_nonServicePoints, position, IRoutePosition.POSITION_TIME_ORDER);
            } else {
                // We were able to append this position
                ServicePoint servicePoint = this.getCurrentServicePoint().tryCreateServicePointFromOutliers();
                if (servicePoint != null) {
                    _servicePoints.add(servicePoint);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Populates an arbitrary number of {@link Stop} values with time values
     * proportional to the total time represented by the current geometric entity.
     * 
     * @param destinationList
     *            the list of {@link Stop} values, in any order.
     * 
     * @return a list of {@link Stop} instances with the actual service times
     *         relative to the current geometric cluster attached as actual times.
     */
    public List<Stop> assignServiceTimes(final List<Stop> destinationList) {
        List<Stop> resultingList = new ArrayList<Stop>();
        Date next = getArrivalTime();
        final Date overallStop = getDepartureTime();
        // Allocate the service time according to each stop's share of the
        // total planned stop time.

        final ArrayList<Stop> sortedStops = new ArrayList<Stop>();
        // Total real time of the cluster in ms, shared out among the stops.
        double plannedStopGroupDuration = overallStop.getTime() - next.getTime();
        double plannedTimeIntegral = 0D;
        for (final Stop stop : destinationList) {
            plannedTimeIntegral += ManifestHelper.getPlannedStopDuration(stop);
            // Sorting by actual sequence produces a time-ordered result.
            CollectionUtil.insertSorted(sortedStops, stop, Stop.ACTUAL_SEQUENCE_ORDER);
        }

        Stop lastProcessed = null;
        for (int stopIndex = 0; stopIndex < sortedStops.size(); ++stopIndex) {
            final Stop stop = sortedStops.get(stopIndex);
            // Stops are copied, so the caller's stops keep their times; only the returned list
            // carries the new actual times.
            lastProcessed = new Stop(stop);

            // Each stop gets its share of the planned time; when no stop has planned time, each
            // gets an equal share, e.g. 1/4 for four stops.
            final double plannedRelativeTime = plannedTimeIntegral == 0D ? (1D / (double) sortedStops.size())
                    : ManifestHelper.getPlannedStopDuration(lastProcessed) / plannedTimeIntegral;
            // double -> long truncation; the loss is within the order of precision of
            // java.util.Date
            final long serviceTime = (long) (plannedRelativeTime * plannedStopGroupDuration);

            lastProcessed.getArrive().setActual(next);
            lastProcessed.getServiceStart().setActual(next);
            lastProcessed.getDepart().setActual(new Date(lastProcessed.getArrive().getActual().getTime() + serviceTime));

            // Each stop arrives when the previous one departed, so times are contiguous.
            next = lastProcessed.getDepart().getActual();

            resultingList.add(lastProcessed);
        }

        if (lastProcessed != null) {
            // Account for rounding error...
            lastProcessed.getDepart().setActual(overallStop);
        }

        return resultingList;
    }

    private ServiceCluster(ServicePoint servicePoint) {
        _servicePoints.add(servicePoint);
    }

    /**
     * @returns a {@link Date} instance that represents the beginning of the
     *          first service point in the cluster.
     * 
     * @see IServicePoint#getArrivalTime()
     */
    public Date getArrivalTime() {
        // The cluster is always built with one service point, so index 0 exists.
        return _servicePoints.get(0).getArrivalTime();
    }

    /**
     * @returns a {@link Date} instance that represents the end of the operating
     *          area most recently under consideration.
     * 
     * @see IServicePoint#getDepartureTime()
     */
    public Date getDepartureTime() {
        return getCurrentServicePoint().getDepartureTime();
    }

    /**
     * Gets the most recent service point which has been constructed, which is
     * either the active service point or the last completed service point.
     * 
     * @return the {@link ServicePoint}
     */
    public ServicePoint getCurrentServicePoint() {
        return _servicePoints.get(_servicePoints.size() - 1);
    }

    /**
     * Computes the aggregated time spent across all {@link ServicePoint} instances
     * within the service cluster in milliseconds.
     * 
     * @returns a {@code long} value representing the total milliseconds.
     */
    public long getTotalServiceTime() {
        long totalServiceTime = 0L;
        for (final ServicePoint point : _servicePoints) {
            // Sums each point's span, so time between service points is not counted.
            totalServiceTime += point.getDepartureTime().getTime() - point.getArrivalTime().getTime();
        }

        return totalServiceTime;
    }

    /**
     * Returns an unmodifiable list containing references to the {@link ServicePoint}
     * instances contained within this service cluster.
     * 
     * @return an unmodifiable list containing references to the
     *         {@link ServicePoint} instances contained within this service cluster.
     */
    public List<ServicePoint> getServicePoints() {
        return Collections.unmodifiableList(_servicePoints);
    }

}
