package com.zenverix.mobile.amx.businesslogic;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.IReasonCode;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.TimeWindow;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.StopGeocodeMessage;
import com.zenverix.mobile.base.messaging.entities.StopProjection;
import com.zenverix.mobile.base.messaging.entities.StopRemoveMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateNonServiceableStopMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateStopMessage;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.Clock;
import com.zenverix.mobile.base.util.UsageDetails;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class ManifestManipulator
        extends com.zenverix.mobile.base.businesslogic.ManifestManipulator {

    private final ILog _logger = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper _messageHelper = new MessageHelper();
    /**
     * Read once when the object is built, so later configuration changes are not seen by this
     * instance.
     */
    private final IProductFamilyConfiguration _productFamilyConfig = _config.getProductFamily().getConfiguration();

    /**
     * Update the route's planned arrival, departure and completion times if the values are not null
     * and different from the values currently stored.
     *
     * @param connection      connection to be used when updating the Rows.
     * @param currentRoute    current Route object.
     * @param newArrivalTime  new Arrival Time {@link Date}.
     * @param newDepartTime   new Depart Time {@link Date}.
     * @param newCompleteTime new Complete Time {@link Date}.
     * @return true if any of the Times were updated.
     */
    private boolean updateRoutePlannedTimesIfSet(
            final DatabaseConnection connection,
            final Route currentRoute,
            final Date newArrivalTime,
            final Date newDepartTime,
            final Date newCompleteTime) {

        boolean anyUpdated = false;
        final RouteDataAccess routeDA = new RouteDataAccess(connection);

        _logger.infoFormat("Comparing arrival times in message to stored values: arrival: %s, departure: %s, complete: %s",
                newArrivalTime, newDepartTime, newCompleteTime);
        DateTimeSet arrivalTimeSet = currentRoute.getArrive();
        // A time is replaced only when a planned value is already stored and the new value
        // differs. A route with no stored planned time never gains one here, and the actual time
        // and quality are carried over.
        if (arrivalTimeSet != null
                && arrivalTimeSet.getPlanned() != null
                && newArrivalTime != null
                && arrivalTimeSet.getPlanned().getTime() != newArrivalTime.getTime()) {
            _logger.info("New Route Arrival Time from message will be used for auto arrival");
            currentRoute.setArrive(new DateTimeSet(newArrivalTime, arrivalTimeSet.getActual(), arrivalTimeSet.getQuality()));
            anyUpdated = true;
        }
        DateTimeSet departTimeSet = currentRoute.getDepart();
        if (departTimeSet != null
                && departTimeSet.getPlanned() != null
                && newDepartTime != null
                && departTimeSet.getPlanned().getTime() != newDepartTime.getTime()) {
            _logger.info("New Route Departure Time from message will be used for auto arrival");
            currentRoute.setDepart(new DateTimeSet(newDepartTime, departTimeSet.getActual(), departTimeSet.getQuality()));
            anyUpdated = true;
        }
        DateTimeSet completeTimeSet = currentRoute.getComplete();
        if (completeTimeSet != null
                && completeTimeSet.getPlanned() != null
                && newCompleteTime != null
                && completeTimeSet.getPlanned().getTime() != newCompleteTime.getTime()) {
            _logger.info("New Route Completion Time from message will be used for auto arrival");
            currentRoute.setComplete(new DateTimeSet(newCompleteTime, completeTimeSet.getActual(), completeTimeSet.getQuality()));
            anyUpdated = true;
        }

        if (anyUpdated) {
            // The route row is written once, only when at least one time changed. The method still
            // returns true when no row was updated.
            final int count = routeDA.update(currentRoute);
            if (count == 0) {
                _logger.warn("Attempted to update DB and was unable to update any rows for the route despite route times being updated!");
            } else {
                _logger.infoFormat("Updated %d rows for the route", count);
            }
        }
        return anyUpdated;
    }

    /**
     * Handle an update to projected stuff that came down from the server.
     *
     * @param projectedComplete (optional) the projected route completion time
     * @param projectedArrive   (optional) the projected route arrival time
     * @param stopProjections   the list of stops and their projected arrival times
     */
    public void serverUpdateProjections(
            final Date projectedComplete,
            final Date projectedArrive,
            final List<StopProjection> stopProjections) {

        _logger.infoFormat("serverUpdateProjections: projectedArrive: %s, projectedComplete: %s, stopProjections: %s",
                projectedArrive, projectedComplete, stopProjections);

        // The route and stop projections share one transaction and are written together.
        final DatabaseConnection dc = DatabaseConnectionPool.getTransaction();
        // Stays set when the route or stop update fails part way, so a refresh is still triggered.
        boolean updatedAtLeastSomething = true;
        try {
            boolean routeUpdated = false;

            // Route
            if (projectedComplete != null || projectedArrive != null) {
                final RouteDataAccess routeDA = new RouteDataAccess(dc);
                routeDA.updateProjections(projectedArrive, projectedComplete);
                routeUpdated = true;
            }

            // Stops
            updatedAtLeastSomething = routeUpdated;
            // The list must not be null: a null list throws inside the try, so the error is
            // logged, setTransactionSuccessful is never reached, and the broadcast still fires if
            // route projections were written. An empty list with no route times sends no
            // broadcast.
            if (stopProjections.size() > 0) {
                updatedAtLeastSomething = true;
                final StopDataAccess stopDA = new StopDataAccess(dc);
                for (final StopProjection proj : stopProjections) {
                    stopDA.updateProjections(proj.getInternalStopId(), proj.getProjectedArrival());
                }
            }

            dc.setTransactionSuccessful();
        } catch (final Exception e) {
            _logger.error("serverUpdateProjections: Caught exception", e);
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }

        // If we actually updated *anything* then go ahead and fire off a broadcast to
        // let the driver stats subsystem refresh the current route projections.
        if (updatedAtLeastSomething) {
            _logger.info("serverUpdateProjections: projections were updated, triggering driver stats update");
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ZenverixApplication.getInstance());
            final Intent intent = new Intent("com.zenverix.mobile.amx.ProjectionsUpdated");
            // Sent after the connection is returned, so listeners that read the database see the
            // finished transaction.
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public final void startRoute(
            final Route route,
            final Date date,
            final DataQuality quality,
            final ManifestChangeSource source) {
        // The base class starts the route first, so tasks and pre-start surveys are created for a
        // started route.
        super.startRoute(route, date, quality, source);
        createAllTasksForRoute();

        // Kick off 'pre-start' survey responses.
        DatabaseConnection dc = null;
        try {
            dc = DatabaseConnectionPool.getTransaction();
            // Pre-start survey messages get their own transaction, separate from the one used to
            // start the route.
            sendSurveyResponseMessages(dc, PerformedAt.PreStart);
            dc.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }
    }

    /**
     * Removes a driver-added stop from the route.
     *
     * @param connection {@link DatabaseConnection} to be used
     * @param stop       {@link Stop} to be removed from the route.
     */
    public void removeStop(final DatabaseConnection connection, final Stop stop) {
        if (stop.isAddedByDriver()) {
            _logger.infoFormat("removeStop %s", stop);
            // Line items and orders go before the stop, so no child row is left pointing at a
            // removed stop. The caller owns the transaction, and this method never commits.
            new LineItemDataAccess(connection).deleteByStopId(stop);
            new OrderDataAccess(connection).deleteByStopId(stop);
            new StopDataAccess(connection).deleteByStopId(stop);
            new SurveyAssignmentWriteDataAccess(connection).deleteAllFor(PerformedAt.Stop, stop);

            // Send the message
            final StopRemoveMessage msg = new StopRemoveMessage();
            msg.setInternalStopId(stop.getInternalStopId());
            // Queued on the caller's connection, so the removal and its message are kept or lost
            // together.
            _messageHelper.queueMessage(connection, msg);
        } else {
            // Stops from the plan are left untouched, and the caller gets no error.
            _logger.warn("Cannot remove stop not added by driver");
        }
    }

    /**
     * Adds a non-serviceable stop (such as a break) to the route and queues the update message.
     */
    public Stop addNonServiceableStop(long breakDuration, StopType stopType,
                                       Stop currentStop,
                                       NonServiceableStopPlacementMethod placementMethod,
                                       IReasonCode reasonCode,
                                       ManifestChangeSource source) {
        try {
            _logger.infoFormat("addNonServiceableStop length:%d, stopType:%s, source: %s", breakDuration, stopType, source);
            Analytics.getInstance().logUsage(UsageDetails.UsageType.AddBreak);
            final Date now = Clock.currentGMT();
            Date plannedDeparture = null;

            // Determine planned departure
            if (breakDuration > 0) {
                // breakDuration is in milliseconds. For example, 900000 added at 10:00:00 plans
                // departure for 10:15:00. Zero or a negative length leaves it null, and the
                // message later gets arrival plus one minute.
                plannedDeparture = new Date(now.getTime() + breakDuration);
            }

            final ManifestProvider mp = new ManifestProvider();
            final Route route = mp.getRoute();

            int priority;
            Stop addedStop;

            DatabaseConnection dc = null;
            try {
                dc = DatabaseConnectionPool.getTransaction();
                final StopDataAccess stopDA = new StopDataAccess(dc);
                // The new stop takes the next free sequence on this route as its priority.
                priority = stopDA.retrieveNextAvailableSequence(route.getServerRouteKey().getValue());
                final LocationWithDetails driverLocation = mp.getLastKnownLocation();
                Coordinate location = CoordinateUtil.convertFromLocation(driverLocation);

                // The latest completed stop departed after the last known position is the more recent location.
                final List<Stop> completedStops = stopDA.retrieveCompletedStops();
                // Walks the completed stops from last to first and takes the first one with a
                // location that departed after the last known position was recorded. With no known
                // driver position, the last completed stop with any location wins. When nothing
                // qualifies, the driver position stays in use.
                for (final ListIterator<Stop> iterator = completedStops.listIterator(completedStops.size());
                     iterator.hasPrevious(); ) {
                    final Stop completedStop = iterator.previous();
                    if (completedStop.getLocation() != null
                            && (driverLocation == null
                                || completedStop.getDepart().getActual().after(driverLocation.getPositionTime()))) {
                        location = completedStop.getLocation().getCoordinate();
                        break;
                    }
                }
                // If no location has been found yet, default to route origin.
                if (location == null || !location.hasValue()) {
                    // The route origin is the last fallback when neither a position nor a
                    // completed stop gives a usable coordinate.
                    location = route.getOrigin().getCoordinate();
                }

                // Create the Stop and add it
                ServiceLocation serviceLocation = currentStop != null ? currentStop.getLocation() :
                        new ServiceLocation(new PrimaryKey(), new PrimaryKey(), route.getRegion(),
                                "", "", "",
                                new Address(), location, 0.1, new PhoneNumber(), new PhoneNumber(),
                                "", "", "", new UserDefined(), null, null);

                final Stop breakStop = new Stop(
                        new PrimaryKey(),
                        stopType,
                        route.getServerRouteKey(),
                        -1L,
                        -1L,
                        -1L,
                        -1,
                        priority,
                        serviceLocation,
                        new DateTimeSet(now, null),
                        new DateTimeSet(now, null),
                        new DateTimeSet(plannedDeparture, null),
                        false,
                        null, false, null,
                        reasonCode != null ? reasonCode.getCode() : null,
                        new TimeWindow(), new TimeWindow(), new TimeWindow(),
                        "",
                        new UserDefined(),
                        new Quantity(),
                        null,
                        0.0,
                        true,
                        false, false, false, -1L,
                        new DateTimeSet(), new PrimaryKey(), false, false, false);

                breakStop.setUnplanned(true);
                // Only the SuspendCurrentStop placement marks the break as taken in the middle of
                // a stop.
                breakStop.setIsMidStopBreak(placementMethod == NonServiceableStopPlacementMethod.SuspendCurrentStop);
                addedStop = stopDA.addStop(route, breakStop);

                Message m = null;
                Stop msgStop = null;
                // Product families that accept several stops per update get a message that also
                // names the stop being interrupted. That id is null when there is no current stop.
                if (_productFamilyConfig.isMultipleStopsPerUpdateSupported()) {
                    StopWithOrdersWithLineItems newStop = new StopWithOrdersWithLineItems(addedStop);
                    Long stoppingStopForUpdate = null;
                    if (currentStop != null) {
                        stoppingStopForUpdate = currentStop.getInternalStopId();
                    }
                    UpdateNonServiceableStopMessage message = new UpdateNonServiceableStopMessage(newStop, stoppingStopForUpdate, placementMethod);
                    msgStop = message.getStopWithDetails().getStop();
                    m = message;
                } else {
                    StopWithOrdersWithLineItems stopWithDetails = new StopWithOrdersWithLineItems(addedStop);
                    m = new UpdateStopMessage(stopWithDetails);
                    msgStop = ((UpdateStopMessage) m).getStopWithDetails().getStop();
                }
                // These changes happen after addStop has already written the stop, so they shape
                // the queued message, not the stored row.
                if(!_productFamilyConfig.includeLocationForDriverAddedBreaks()) {
                    msgStop.setLocation(null);
                }

                // Without a planned departure, plan it one minute after the planned arrival.
                if (msgStop.getDepart().getPlanned() == null) {
                    // Needs a planned arrival. For example, an arrival planned at 10:00:00 gives a
                    // planned departure of 10:01:00.
                    final long depPlusSixtySecs = msgStop.getArrive().getPlanned().getTime() + 60000;
                    msgStop.getDepart().setPlanned(new Date(depPlusSixtySecs));
                }

                if (route.getLastStopIsDestination()) {
                    // Runs before the message is queued, all within the same transaction.
                    updateLastStopAsDestination(dc, route);
                }
                _messageHelper.queueMessage(dc, m);

                // Also make sure we send the last-known location to the server.
                // But be sure to pull a fresh copy of it from the ManifestProvider, in case it has
                // been updated since we got the location we're using to build the Stop.
                LocationWithDetails location2 = mp.getLastKnownLocation();
                if (location2 != null) {
                    queueLocationUpdate(location2, dc);
                }

                dc.setTransactionSuccessful();
            } finally {
                DatabaseConnectionPool.returnConnection(dc);
            }

            // Listeners are told only after the transaction is handed back, and only when nothing
            // threw.
            fireManifestChanged(source);
            return addedStop;
        } catch (final Throwable thrown) {
            // Any Throwable, checked ones included, passes to the caller unchanged in kind.
            throw rethrow$(thrown);
        }
    }

    /**
     * Record updating of an existing non-serviceable stop.
     *
     * @param stop   the previously added non-serviceable stop being updated
     * @param source the change source
     */
    public void updateNonServiceableStop(final Stop stop, final ManifestChangeSource source) {
        _logger.infoFormat("updateNonServiceableStop:%s, source%s", stop, source);

        DatabaseConnection dc = null;
        try {
            dc = DatabaseConnectionPool.getTransaction();
            final StopDataAccess stopDA = new StopDataAccess(dc);

            // The stored stop is written before the message is built. Unlike adding a break, this
            // does not revisit the last-stop-as-destination setting.
            stopDA.update(stop);
            UpdateStopMessage message = new UpdateStopMessage(new StopWithOrdersWithLineItems(stop));
            // Assumes the message holds exactly this one stop at index 0.
            Stop msgStop = ((StopWithOrdersWithLineItems) message.getStopsWithDetails().get(0)).getStop();

            // Without a planned departure, plan it one minute after the planned arrival.
            if (msgStop.getDepart().getPlanned() == null) {
                // Needs a planned arrival on the stop. Arrival plus 60000 ms gives a departure one
                // minute later.
                final long depPlusSixtySecs = msgStop.getArrive().getPlanned().getTime() + 60000;
                msgStop.getDepart().setPlanned(new Date(depPlusSixtySecs));
            }

            if(!_productFamilyConfig.includeLocationForDriverAddedBreaks()) {
                message.getStopWithDetails().getStop().setLocation(null);
            }
            _messageHelper.queueMessage(dc, message);

            // Also make sure we send the last-known location to the server.
            final LocationWithDetails location = new ManifestProvider(dc).getLastKnownLocation();
            if (location != null) {
                queueLocationUpdate(location, dc);
            }

            dc.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }
        fireManifestChanged(source);
    }

    /**
     * Geocodes the stop's service location and queues the geocode message for the stop.
     */
    public void geocodeStop(Stop stop, Coordinate coordinate) {
        _logger.debugFormat("geocodeStop stop:%s, coordinate:%s", stop, coordinate);
        Analytics.getInstance().logUsage(UsageDetails.UsageType.StopGeocode);
        DatabaseConnection dc = null;
        try {
            dc = DatabaseConnectionPool.getTransaction();
            geocodeServiceLocation(dc, stop.getLocation(), coordinate);
            _messageHelper.queueMessage(dc,
                    new StopGeocodeMessage(stop.getLocation().getType(), stop.getLocation().getId(), stop.getInternalStopId(), coordinate));
            dc.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }
    }

    /**
     * Geocodes a service location and queues the geocode message without a stop.
     */
    public void geocodeServiceLocation(ServiceLocation serviceLocation, Coordinate coordinate) {
        _logger.debugFormat("geocodeServiceLocation service location:%s, coordinate:%s", serviceLocation, coordinate);
        Analytics.getInstance().logUsage(UsageDetails.UsageType.StopGeocode);
        DatabaseConnection dc = null;
        try {
            dc = DatabaseConnectionPool.getTransaction();
            geocodeServiceLocation(dc, serviceLocation, coordinate);
            _messageHelper.queueMessage(dc,
                    new StopGeocodeMessage(serviceLocation.getType(), serviceLocation.getId(), -1L, coordinate));
            dc.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(dc);
        }
    }

}
