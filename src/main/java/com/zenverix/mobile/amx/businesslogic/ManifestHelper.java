/*
 * Works out where a route stands from its manifest, using three inputs: the route's own
 * milestones, the first unfinished stop in list order, and the first stationary point with no end
 * time yet. currentState screens out a missing or unloaded route and hands the rest to
 * currentLoadedState. That method checks milestones from last to first, so the latest completed
 * one decides the state. getNextStop and getNextLocation find where the vehicle heads next, and
 * the duration helpers turn planned arrive and depart times into millisecond estimates.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.text.format.DateUtils;

import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManifestHelper
{
    /**
     * A null route gives NoRouteLoaded and a route that isn't loaded gives PreviewRouteLoaded;
     * only a loaded route reaches the milestone checks.
     */
    public static Route.State currentState(Route route, Stop currentOrNextStop, StationaryPoint currentStationaryPoint)
    {
        Route.State state = Route.State.Unknown;

        if(route == null)
        {
            state = Route.State.NoRouteLoaded;
        }
        else
        {
            if(!route.isLoaded())
            {
                state = Route.State.PreviewRouteLoaded;
            }
            else
            {
                state = currentLoadedState(route, currentOrNextStop, currentStationaryPoint);
            }
        }

        return state;
    }

    /**
     * Checks route milestones newest first: complete, arrived at depot, departed, started, loaded.
     * Once the route has departed, the stop decides. If it has arrived and service has started,
     * the result is ServiceEnded, AtGroupStop or AtStop. If it has arrived but service hasn't
     * started, the result is WaitingToServiceStop. If it hasn't arrived, the result is
     * InTransitToStop, unless an open, non-ignored stationary point gives AtUnknownStop. With no
     * stop left, the same stationary point test picks InTransitToDepot or AtUnknownStop.
     */
    public static Route.State currentLoadedState(Route route, Stop currentOrNextStop, StationaryPoint currentStationaryPoint)
    {
        Route.State state = Route.State.Unknown;

        if(route == null)
        {
            state = Route.State.NoRouteLoaded;
        }
        else
        {
            if(route.getComplete().isComplete())
            {
                state = Route.State.RouteCompleted;
            }
            else if(route.getArrive().isComplete())
            {
                state = Route.State.RouteArrivedAtDepot;
            }
            else if(route.getDepart().isComplete())
            {
                if(currentOrNextStop != null)
                {
                    if(currentOrNextStop.getArrive().isComplete())
                    {
                        if(currentOrNextStop.getServiceStart().isComplete())
                        {
                            if(currentOrNextStop.isServiceEnded())
                            {
                                state = Route.State.ServiceEnded;
                            }
                            else
                            {
                                if(currentOrNextStop.isGroupStop())
                                {
                                    state = Route.State.AtGroupStop;
                                }
                                else
                                {
                                    state = Route.State.AtStop;
                                }
                            }
                        }
                        else
                        {
                            state = Route.State.WaitingToServiceStop;
                        }
                    }
                    else if(currentStationaryPoint == null || currentStationaryPoint.isIgnored())
                    {
                        state = Route.State.InTransitToStop;
                    }
                    else
                    {
                        state = Route.State.AtUnknownStop;
                    }
                }
                else
                {
                    if(currentStationaryPoint == null || currentStationaryPoint.isIgnored())
                    {
                        state = Route.State.InTransitToDepot;
                    }
                    else
                    {
                        state = Route.State.AtUnknownStop;
                    }
                }
            }
            else if(route.getStart().isComplete())
            {
                state = Route.State.RouteStarted;
            }
            else if(route.isLoaded())
            {
                state = Route.State.RouteLoaded;
            }
            else
            {
                state = Route.State.NoRouteLoaded;
            }
        }

        return state;
    }

    /**
     * Passes the stops in the manifest's own order, unsorted, with current stops included, so an
     * arrived but unfinished stop counts as the current one.
     */
    public static Route.State currentState(Manifest manifest)
    {
        return currentState(manifest.getRoute(),
                            currentOrNextStop(manifest.getStops(),
                                              true),
                            currentStationaryPoint(manifest.getStationaryPoints()));
    }

    /**
     * Same inputs as currentState(Manifest) but skips the null and loaded screens for the route.
     */
    public static Route.State currentLoadedState(Manifest manifest)
    {
        return currentLoadedState(manifest.getRoute(),
                currentOrNextStop(manifest.getStops(), true),
                currentStationaryPoint(manifest.getStationaryPoints()));
    }

    /**
     * Returns the first stop in the given order that isn't canceled or completed. With
     * includeCurrentStop false it also skips arrived stops, so the result is the next one not yet
     * reached. Nothing is sorted here, so callers pass the list in the order to search; an empty
     * list gives null.
     */
    public static Stop currentOrNextStop(List<Stop> unsortedStops, boolean includeCurrentStop)
    {
        Stop currentStop = null;

        if(unsortedStops.size() > 0)
        {
            for(Stop stop : unsortedStops)
            {
                if(!stop.isCanceled())
                {
                    if(!stop.isCompleted() && (includeCurrentStop || !stop.isArrived()))
                    {
                        currentStop = stop;
                        break;
                    }
                }
            }
        }

        return currentStop;
    }

    /**
     * A null end time marks a stationary point as still open; the first such point in list order
     * wins, and a null list gives null.
     */
    public static StationaryPoint currentStationaryPoint(List<StationaryPoint> stationaryPoints)
    {
        StationaryPoint currentStationaryPoint = null;

        if(stationaryPoints != null)
        {
            for(StationaryPoint stationaryPoint : stationaryPoints)
            {
                if(stationaryPoint.getEndTime() == null)
                {
                    currentStationaryPoint = stationaryPoint;
                    break;
                }
            }
        }

        return currentStationaryPoint;
    }

    /**
     * Sorts a copy by Stop.ACTUAL_SEQUENCE_ORDER so the manifest's list is left untouched, then
     * skips arrived stops; a null or empty stop list gives null.
     */
    public static Stop getNextStop(final Manifest manifest)
    {
        Stop stop = null;

        List<Stop> unsortedStops = manifest.getStops();

        if(unsortedStops != null && unsortedStops.size() != 0)
        {
            List<Stop>stops = new ArrayList<Stop>(unsortedStops);
            Collections.sort(stops, Stop.ACTUAL_SEQUENCE_ORDER);
            stop = ManifestHelper.currentOrNextStop(stops, false);
        }

        return stop;
    }

    /**
     * Falls back to the route's destination when no stop remains that hasn't been reached.
     */
    public static ServiceLocation getNextLocation(final Manifest manifest)
    {
        final Stop nextStop = getNextStop(manifest);

        if(nextStop == null)
        {
            return manifest.getRoute().getDestination();
        }
        else
        {
            return nextStop.getLocation();
        }
    }

    /**
     * Sums planned durations in milliseconds; an empty list gives 0, and each stop without a
     * planned departure adds a full day.
     */
    public static long getTotalPlannedClusterDuration(List<Stop> stops)
    {
        long totalDuration = 0;

        for(Stop stop : stops)
        {
            totalDuration += getPlannedStopDuration(stop);
        }

        return totalDuration;
    }

    /**
     * Planned depart minus planned arrive: an arrive at 10:00 and a depart at 10:15 give 900,000
     * ms. Without a planned departure it returns DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
     */
    public static long getPlannedStopDuration(Stop stop)
    {
        long duration;

        if(stop.getDepart() != null && stop.getDepart().getPlanned() != null)
        {
            duration = stop.getDepart().getPlanned().getTime() - stop.getArrive().getPlanned().getTime();
        }
        else
        {
            // if we aren't given a way to calculate the stop's planned duration
            // we will make our best estimate.  No stop should ever be projected
            // to take over a day to service.
            duration = DateUtils.DAY_IN_MILLIS;
        }

        return duration;
    }

    /**
     * Requires the stop's actual arrival to be set; adding the planned duration to it means a stop
     * reached 5 minutes late projects its departure 5 minutes late.
     */
    public static long getProjectedStopDeparture(final Stop stop)
    {
        return stop.getArrive().getActual().getTime() + getPlannedStopDuration(stop);
    }

    /**
     * Adds the route's planned post-route time, unchanged, to its actual arrival time in
     * milliseconds; the actual arrival must be set.
     */
    public static long getProjectedRouteComplete(final Route route)
    {
        return route.getArrive().getActual().getTime() + route.getPlannedPostRouteTime();
    }
}
