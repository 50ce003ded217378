/*
 * Writes manifest changes to the database and then announces them: route start, depart, arrive and
 * complete; stop arrival, departure and cancellation; adding and resequencing stops; group stops;
 * undelivery with redelivery copies; and stationary points. Each public operation takes a
 * transaction from DatabaseConnectionPool and calls a protected overload that does the work on
 * that connection. It then marks the transaction successful, returns the connection in a finally
 * block, and only afterwards broadcasts ACTION_MANIFEST_CHANGED followed by a manifest-state
 * broadcast. The protected overloads call one another on the shared connection, so nested work
 * such as resequencing, cancelling or undelivering joins the caller's transaction. An in-transit
 * flag in application state and the shared trip computer link stop and route events to distance
 * accumulation.
 */
package com.zenverix.mobile.base.businesslogic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.businesslogic.TripComputer;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.ApplicationStateDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceWriteDataAccess;
import com.zenverix.mobile.amx.data.access.GroupStopDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.access.StationaryPointDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.autoarrivedepart.Options;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopCancelCode;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.TimeWindow;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.util.Clock;
import com.zenverix.mobile.base.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Applies manifest changes to the database inside transactions
 * and broadcasts the resulting manifest changes.
 */
public class ManifestManipulator implements IManifestManipulator {

    private final ILog _logger = LogManager.getLogger("ManifestManipulator");

    /**
     * Broadcast actions. All of them go through LocalBroadcastManager except
     * ACTION_MANIFEST_STATE_CHANGED, which broadcastCurrentManifestState sends through the
     * application context.
     */
    public static final String ACTION_MANIFEST_CHANGED = "com.zenverix.mobile.amx.ManifestChanged";
    private static final String ACTION_MANIFEST_STATE_CHANGED = "com.zenverix.mobile.amx.ManifestStateChanged";
    public static final String ACTION_EMPLOYEE_DUTY_STATUS_CHANGED = "com.zenverix.mobile.amx.DutyStatusChanged";
    public static final String ACTION_UNKNOWN_STOP_DETECTED = "com.zenverix.mobile.amx.UnknownStopDetected";
    public static final String ACTION_UNKNOWN_STOP_DEPARTED = "com.zenverix.mobile.amx.UnknownStopDeparted";
    public static final String ACTION_UNKNOWN_STOP_ASSOCIATED = "com.zenverix.mobile.amx.UnknownStopAssociated";
    public static final String ACTION_SURVEY_ASSIGNMENTS_UPDATED = "com.zenverix.mobile.amx.SurveyAssignmentsUpdated";

    public static final String EXTRA_CURRENT_STOP_CHANGED = "com.zenverix.mobile.amx.CurrentStopChanged";
    public static final String EXTRA_MANIFEST_CHANGE_SOURCE = "com.zenverix.mobile.amx.ManifestChangeSource";
    protected static final String EXTRA_MANIFEST_STATE = "com.zenverix.mobile.amx.ManifestState";
    /**
     * Accumulates trip distance across calls. updateLocation adds to it while accumulation is
     * allowed, and departRoute and completeRoute reset it inside their own transactions.
     */
    protected final TripComputer _tripComputer = new TripComputer();

    /**
     * Keys of the Bundle built by bundleManifestState, which travels under EXTRA_MANIFEST_STATE.
     */
    private static final String EXTRA_ROUTE_STATE = "com.zenverix.mobile.amx.RouteState";
    private static final String EXTRA_REGION_ID = "com.zenverix.mobile.amx.RegionID";
    private static final String EXTRA_ROUTE_ID = "com.zenverix.mobile.amx.RouteID";
    private static final String EXTRA_ROUTE_DATE = "com.zenverix.mobile.amx.RouteDate";
    /**
     * Names of application state values: the in-transit flag read and written by the isInTransit
     * pair, and the comma-joined stop ids stored by setStopsInRange.
     */
    private static final String APP_STATE_IN_TRANSIT = "InTransit";
    private static final String APP_STATE_STOPS_IN_RANGE = "StopsInRange";


    /**
     * Clears the in-transit flag and records the actual start in one transaction. The manifest
     * broadcast goes out only after the connection is returned, so listeners read committed rows.
     */
    @Override
    public void startRoute(Route route, Date timeStarted, DataQuality
            dataQuality, ManifestChangeSource source) {
        _logger.infoFormat("Base startRoute %s, startTime: %s; dataQuality: %s; Source:%s", route.getId(), timeStarted,
                dataQuality, source);

        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            isInTransit(connection, false);
            startRoute(connection, route, timeStarted, dataQuality, source);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        fireManifestChanged(source);
    }

    /**
     * Depart of the route
     *
     * @param route
     * @param dateDeparted
     * @param dataQuality
     * @param source
     */
    @Override
    public final void departRoute(Route route, Date dateDeparted, DataQuality dataQuality, ManifestChangeSource source) {
        _logger.infoFormat("Base departRoute %s departTime: %s; dataQuality: %s; Source:%s", route.getId(), dateDeparted,
                dataQuality, source);

        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            // Departing puts the vehicle in transit, and the trip computer is reset in the same
            // transaction, so later updateLocation calls accumulate from this departure.
            isInTransit(connection, true);
            departRoute(connection, route, dateDeparted, dataQuality, source);
            _tripComputer.reset(connection);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        fireManifestChanged(source);
    }

    /**
     * Arrive at route destination
     */
    @Override
    public final void arriveRoute(Route route, Date actualArrivalTime, DataQuality dataQuality, ManifestChangeSource source) {
        _logger.infoFormat("Base arriveRoute Value: %s; Quality: %s; Source:%s", actualArrivalTime, dataQuality, source);

        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            ManifestProvider manifestProvider = new ManifestProvider(connection);

            // An in-progress stationary point is closed at the arrival time before the route
            // arrival is written. Closing it may also depart the unknown stop associated with that
            // point.
            if (manifestProvider.getCurrentStationaryPoint() != null) {
                completeIndeterminateStationaryPoint(connection, actualArrivalTime, source);
            }

            isInTransit(connection, false);
            arriveRoute(connection, route, actualArrivalTime, dataQuality, source);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        fireManifestChanged(source);
    }

    /**
     * Complete the route
     *
     * @param route
     * @param dateTimeCompleted
     * @param dataQuality
     * @param source
     */
    @Override
    public final void completeRoute(Route route, Date dateTimeCompleted, DataQuality dataQuality,
                                    ManifestChangeSource source) {
        _logger.infoFormat("Base completeRoute %s Value: %s; Quality: %s; Source:%s", route.getId(), dateTimeCompleted,
                dataQuality, source);

        _logger.infoFormat("Software version: %s", ConfigurationManager.getInstance().getSoftwareVersion());

        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            ManifestProvider manifestProvider = new ManifestProvider(connection);

            Route currentRoute = manifestProvider.getRoute();

            // A missing current route, or one with a different server route key, ends the call
            // here. The early return skips setTransactionSuccessful, and the finally block returns
            // the connection, so fireManifestChanged never runs.
            if (currentRoute == null
                    || !currentRoute.getServerRouteKey().equals(route.getServerRouteKey())) {
                _logger.warn("Attempt to complete route that has already been completed");
                return;
            }

            isInTransit(connection, false);
            completeRoute(connection, route, dateTimeCompleted, dataQuality, source);
            _tripComputer.reset(connection);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        fireManifestChanged(source);
    }

    /**
     * Arrive at a stop
     */
    @Override
    public final void arriveStop(Stop stop, Date actualArriveTime, DataQuality dataQuality, ManifestChangeSource source) {
        _logger.infoFormat("Base arriveStop Stop:%s; Value: %s; Quality: %s; Source:%s", stop, actualArriveTime, dataQuality, source);

        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            ManifestProvider manifestProvider = new ManifestProvider(connection);

            // The open stationary point is closed at the arrival time, unless the stop being
            // arrived at is itself of unknown type.
            if (manifestProvider.getCurrentStationaryPoint() != null && !stop.getType().isUnknown()) {
                completeIndeterminateStationaryPoint(connection, actualArriveTime, source);
            }

            Stop currentStop = manifestProvider.getCurrentStop();
            // Only one stop may be arrived at a time. With a current stop the method logs and
            // returns without marking the transaction successful, and that includes the
            // stationary-point completion above; no change is broadcast.
            if (currentStop != null) {
                _logger.errorFormat("Cannot arrive Stop:%d as we are already arrived at a stop", stop.getInternalStopId());
                return;
            }

            isInTransit(connection, false);

            // Before the arrival is written, stops skipped by arriving here out of order are
            // resequenced or cancelled. This uses the configured method and the remaining stops of
            // this stop's route, inside the same transaction.
            verifyRouteSequence(connection, stop, stopDataAccess.retrieveRemainingStops(false, stop.getServerRouteKey().getValue()),
                    Options.getInstance().getStopResequenceMethod());
            arriveStop(connection, stop, actualArriveTime, dataQuality, source);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        fireManifestChanged(source);
    }

    /**
     * Depart from a stop
     */
    @Override
    public final void departStop(Stop stop, Date actualDepartTime, DataQuality dataQuality, ManifestChangeSource source) {
        _logger.infoFormat("Base departStop Stop:%s; Value: %s; Quality: %s; Source:%s", stop, actualDepartTime, dataQuality, source);

        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();

            // The flag is set before the departure is written. Any suspension the passed stop
            // carries is written by the protected overload.
            isInTransit(connection, true);
            departStop(connection, stop, actualDepartTime, dataQuality, source);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        fireManifestChanged(source);
    }


    /**
     * Records arrival and service start for a stop inside the current group stop. An arrival
     * earlier than the group's actual arrival becomes the group arrival plus one millisecond: for
     * example, a group arrived at 10:00:00.000 and a given time of 09:58 gives 10:00:00.001. The
     * arrive time is written against the freshly read row, and service start against the passed
     * stop.
     */
    public final void arriveGroupStopBreakDelay(Stop stop, Date actualArriveTime, DataQuality dataQuality, ManifestChangeSource source) {

        _logger.infoFormat("Starting GroupStop Break/Delay/Layover - Stop:%d; Value: %d;", stop.getInternalStopId(), actualArriveTime.getTime());

        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            Stop currentStop = stopDataAccess.retrieve(stop.getKey());
            Date realArrivalTime = new Date(actualArriveTime.getTime());

            ManifestProvider manifestProvider = new ManifestProvider(connection);
            GroupStop groupStop = manifestProvider.getCurrentGroupStop();

            if (groupStop != null &&
                    groupStop.getActualArrive() != null &&
                    actualArriveTime.before(groupStop.getActualArrive())){
                _logger.warn("GroupStop break/delay/layover had an invalid arrival time earlier than the group start time. Using group arrival time instead.");
                realArrivalTime = new Date(groupStop.getActualArrive().getTime()+1);
            }

            stopDataAccess.updateArrive(currentStop, new DateTimeSet(stop.getArrive().getPlanned(), realArrivalTime, dataQuality));
            stopDataAccess.updateServiceStart(stop, new DateTimeSet(stop.getServiceStart().getPlanned(), realArrivalTime, dataQuality));

            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireManifestChanged(source);
    }

    /**
     * Writes a departure that is never earlier than the stored row's actual arrival: a time before
     * it becomes arrival plus one millisecond, while an equal time is kept. The stored row must
     * have an actual arrival, because the comparison reads it.
     */
    public final void departGroupStopBreakDelay(Stop stop, Date actualDepartTime, DataQuality dataQuality, ManifestChangeSource source) {

        _logger.infoFormat("Ending GroupStop Break/Delay - Stop:%d; Value: %d;", stop.getInternalStopId(), actualDepartTime.getTime());

        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();

            StopDataAccess stopDataAccess = new StopDataAccess(connection);

            Stop currentStop = stopDataAccess.retrieve(stop.getKey());
            Date realDepartureTime = new Date(actualDepartTime.getTime());

            if (actualDepartTime.before(currentStop.getArrive().getActual())){
                _logger.warn("GroupStop break/delay/layover had an invalid depart time earlier than the group start time. Using group start time instead.");
                realDepartureTime = new Date(currentStop.getArrive().getActual().getTime()+1);
            }

            stopDataAccess.updateDepart(currentStop, new DateTimeSet(stop.getDepart().getPlanned(),
                    realDepartureTime, dataQuality));

            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireManifestChanged(source);
    }

    /**
     * @param stop
     * @param stopCancelCode optional cancel code
     * @param source
     */
    @Override
    public final void cancelStop(Stop stop, StopCancelCode stopCancelCode, ManifestChangeSource source) {
        _logger.infoFormat("Base cancelStop stop:%s, code:%s, source:%s", stop, stopCancelCode, source);

        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();

            // Cancels on a transaction of its own. verifyRouteSequence calls the protected
            // overload directly, so cancellations of missed stops share that caller's transaction
            // instead.
            cancelStop(connection, stop, stopCancelCode, source);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        fireManifestChanged(source);
    }

    /**
     * Update stop order from given list for internalStopIds
     *
     * @param ids
     * @param source
     * @return
     */
    @Override
    public final StopSequenceResult updateStopSequence(List<Long> ids, ManifestChangeSource source) {
        _logger.debugFormat("Sequence:%s; Source:%s", null, source);
        DatabaseConnection connection = null;
        StopSequenceResult result;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            result = updateStopSequence(connection, ids, source);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Listeners are told only when stops were renumbered. Identical and Invalid results
        // broadcast nothing.
        if (result == StopSequenceResult.Updated) {
            _logger.debug("updateStopSequence sequence changed");
            fireManifestChanged(source);
        }
        return result;
    }

    /**
     * Add a stop to the current list of stops
     *
     * @param serviceLocation
     * @param where
     * @param source
     * @param quantityItemSource
     * @return
     */
    @Override
    public final Stop addStop(ServiceLocation serviceLocation, NewStopPlacement where,
                              ManifestChangeSource source, QuantityItemSource quantityItemSource) {

        _logger.infoFormat("Base addStop %s placement: %s; quantityItemSource:%s", serviceLocation, where, quantityItemSource);

        Stop stop;
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            stop = addStop(connection, serviceLocation, where, source, quantityItemSource);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // moveStopNext runs after the insertion is committed, in its own transaction, so the new
        // stop is already in the stored sequence. When it renumbers, updateStopSequence broadcasts
        // too, so listeners can receive two manifest-change broadcasts from one addStop.
        if (RouteRules.addServiceableStopsNext()) {
            moveStopNext(stop, source);
        }

        fireManifestChanged(source);
        return stop;
    }

    /**
     * Set arrival time of the route and, if a service location identity is given, its destination
     *
     * @param route
     * @param arriveDateTime
     * @param serviceLocationIdentity
     * @param dataQuality
     * @param source
     */
    @Override
    public final void endDay(Route route, Date arriveDateTime, ServiceLocationIdentity serviceLocationIdentity,
                             DataQuality dataQuality, ManifestChangeSource source) {
        _logger.infoFormat("Base endDay %s arrivalTime: %s; dataQuality: %s; Source:%s", route.getId(), arriveDateTime,
                dataQuality, source);
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            endDay(connection, route, arriveDateTime, serviceLocationIdentity, dataQuality, source);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        fireManifestChanged(source);
    }

    /**
     * Start the route
     */
    protected void startRoute(DatabaseConnection connection, Route route, Date timeStarted,
                              DataQuality dataQuality, ManifestChangeSource source) {

        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
        // Keeps the planned start and pairs it with the actual time and quality. These protected
        // overloads are not final, so an override runs inside the caller's transaction.
        routeDataAccess.updateStart(route, new DateTimeSet(route.getStart().getPlanned(), timeStarted, dataQuality));
    }

    /**
     * Depart of the route
     */
    protected void departRoute(DatabaseConnection connection, Route route, Date timeDeparted,
                               DataQuality dataQuality, ManifestChangeSource source) {

        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
        routeDataAccess.updateDepart(route, new DateTimeSet(route.getDepart().getPlanned(), timeDeparted, dataQuality));
    }

    /**
     * Arrive at route destination
     *
     * @param route
     * @param timeArrived
     * @param dataQuality
     * @param source
     */
    protected void arriveRoute(DatabaseConnection connection, Route route, Date timeArrived, DataQuality dataQuality, ManifestChangeSource source) {
        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
        routeDataAccess.updateArrive(route, new DateTimeSet(route.getArrive().getPlanned(), timeArrived, dataQuality));
    }

    /**
     * Complete the route
     *
     * @param route
     * @param dateTimeCompleted
     * @param dataQuality
     * @param source
     */
    protected void completeRoute(DatabaseConnection connection, Route route, Date dateTimeCompleted,
                                 DataQuality dataQuality, ManifestChangeSource source) {
        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
        routeDataAccess.updateComplete(route, new DateTimeSet(route.getComplete().getPlanned(), dateTimeCompleted, dataQuality));
    }

    /**
     * Arrive at a stop
     */
    protected void arriveStop(DatabaseConnection connection, Stop stop, Date actualArriveTime,
                              DataQuality dataQuality, ManifestChangeSource source) {

        StopDataAccess stopDataAccess = new StopDataAccess(connection);

        // Arrival and service start receive the same actual time, so service is recorded as
        // starting the moment the stop is arrived at.
        stopDataAccess.updateArrive(stop, new DateTimeSet(stop.getArrive().getPlanned(), actualArriveTime, dataQuality));
        stopDataAccess.updateServiceStart(stop, new DateTimeSet(stop.getServiceStart().getPlanned(), actualArriveTime, dataQuality));
    }

    /**
     * Depart from a stop, marking it as suspended if needed
     */
    protected void departStop(DatabaseConnection connection, Stop stop, Date actualDepartTime,
                              DataQuality dataQuality, ManifestChangeSource source) {

        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        // The departure is written against the stored row. The planned depart time and the
        // suspended flag, however, come from the passed stop.
        Stop currentStop = stopDataAccess.retrieve(stop.getKey());
        stopDataAccess.updateDepart(currentStop, new DateTimeSet(stop.getDepart().getPlanned(), actualDepartTime, dataQuality));

        if (stop.isSuspended()) {
            stopDataAccess.updateAsSuspended(currentStop);
        }
    }

    /**
     * Cancel a stop
     */
    protected void cancelStop(DatabaseConnection connection, Stop stop, StopCancelCode stopCancelCode, ManifestChangeSource source) {

        // Without a code the stop keeps whatever cancel code it already carries. The cancel time
        // is always the device's current time, never a caller-supplied one.
        if (stopCancelCode != null) {
            stop.setCancelCode(stopCancelCode.getCode());
        }

        stop.setCancelTime(new Date());
        new StopDataAccess(connection).updateAsCancelled(stop);
    }

    /**
     * Add a stop to the current list of stops
     */
    protected Stop addStop(DatabaseConnection connection, ServiceLocation serviceLocation, NewStopPlacement where,
                           ManifestChangeSource source, QuantityItemSource quantityItemSource) {

        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        ManifestProvider manifestProvider = new ManifestProvider(connection);

        Route route = routeDataAccess.retrieveFirst();
        Date placeholderTime = Clock.currentGMT(); //since this is a new stop we don't have a real time (we always want to set one, but exact time does not matter)
        // Next places the stop at the next available sequence and any other placement at the last
        // one; both are read for the first route that retrieveFirst returns.
        int nextSequence = (where == NewStopPlacement.Next)
                ? stopDataAccess.retrieveNextAvailableSequence(route.getServerRouteKey().getValue())
                : stopDataAccess.retrieveLastAvailableSequence(route.getServerRouteKey().getValue());

        // The new stop carries the route's server key and the chosen sequence. It has three
        // DateTimeSets sharing the current GMT time with no actual, and is a Depot type only when
        // the service location is a depot.
        Stop stopToAdd = new Stop(new PrimaryKey(), (serviceLocation.isDepot()) ? StopType.Depot : StopType.Stop,
                route.getServerRouteKey(), -1, -1, -1, -1, nextSequence, serviceLocation,
                new DateTimeSet(placeholderTime, null),
                new DateTimeSet(placeholderTime, null),
                new DateTimeSet(placeholderTime, null), false, null, false, null, null,
                new TimeWindow(), new TimeWindow(), new TimeWindow(), "", new UserDefined(), new Quantity(),
                null, 0.0, true, false, false, false, -1, new DateTimeSet(), new PrimaryKey(), false, false, false);

        // The stop is flagged unplanned and tagged with its quantity item source. The object
        // returned by the data access's addStop, not stopToAdd, is the one used for the survey
        // assignments and returned to the caller.
        stopToAdd.setInternalStopId(-1);
        stopToAdd.setUnplanned(true);
        stopToAdd.setSource(quantityItemSource);

        Stop newStop = stopDataAccess.addStop(route, stopToAdd);

        // Depots get no forms. Other stops get each default stop survey as a dynamically generated
        // assignment; assignments the provider rejects are only logged. The dynamic flag matters
        // later, because undeliverStop does not copy dynamic assignments to a redelivery stop.
        if (!newStop.getType().isADepot()) {
            SurveyDataAccess surveyDataAccess = new SurveyDataAccess(connection);
            SurveyAssignmentWriteDataAccess surveyAssignmentsDataAccess = new SurveyAssignmentWriteDataAccess(connection);
            List<SurveyAssignment> surveyAssignments = new ArrayList<>();
            List<Survey> forms = surveyDataAccess.retrieveDefaultSurveysFor(PerformedAt.Stop);

            for (Survey form : forms) {
                SurveyAssignment assignment = new SurveyAssignment(PerformedAt.Stop, newStop, form.getSurveyKey());

                assignment.setGeneratedDynamically(true);
                if (manifestProvider.isAssignmentValid(assignment)) {
                    surveyAssignments.add(assignment);
                } else {
                    _logger.warnFormat("Invalid custom form assignment %s", assignment);
                }
            }

            surveyAssignmentsDataAccess.insertAll(surveyAssignments);
        }

        return newStop;
    }

    /**
     * Set arrival time of the route and, if a service location identity is given, its destination
     *
     * @param route
     * @param arriveDateTime
     * @param serviceLocationIdentity
     */
    protected void endDay(DatabaseConnection connection, Route route, Date arriveDateTime,
                          ServiceLocationIdentity serviceLocationIdentity, DataQuality dataQuality, ManifestChangeSource source) {

        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);

        // The passed route's arrive set is changed in place, keeping its planned value, before it
        // is persisted, so the caller's Route object reflects the new arrival.
        route.getArrive().setActual(arriveDateTime);
        route.getArrive().setDataQuality(dataQuality);

        routeDataAccess.updateArrive(route, route.getArrive());

        // Without an identity the destination is left as it was. With one, the destination becomes
        // the looked-up service location and the whole route row is updated.
        if (serviceLocationIdentity != null) {
            ServiceLocationDataAccess serviceLocationDataAccess = new ServiceLocationDataAccess(connection);
            route.setDestination(serviceLocationDataAccess.retrieveForIdentity(serviceLocationIdentity));
            routeDataAccess.update(route);
        }
    }

    /**
     * Update stop order from given list for internalStopIds
     */
    protected StopSequenceResult updateStopSequence(DatabaseConnection connection, List<Long> ids, ManifestChangeSource changeSource) {
        boolean sequenceChanged = false;
        List<Long> dbIds;
        List<Long> filteredIdList = new ArrayList<>(); //ids that contain a valid stop_id

        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        ManifestProvider manifestProvider = new ManifestProvider(connection);
        long routeId = manifestProvider.getServerRouteKey().getValue();

        // An invalid proposal returns Invalid before any write. Otherwise the proposal is reduced
        // to ids the stored sequence contains, in proposed order, and compared position by
        // position with the stored order.
        if (!manifestProvider.isStopSequenceValid(ids, routeId, changeSource)) {
            return StopSequenceResult.Invalid;
        }

        dbIds = manifestProvider.getStopSequence(false, false, routeId);
        int nextSequence = stopDataAccess.retrieveNextAvailableSequence(routeId);

        //we want the intersection with order retained, so we compare by iterating in given order
        for (long id : ids) {
            if (dbIds.contains(id)) {
                filteredIdList.add(id);
            }
        }

        // Example: stored [5, 7, 9], next available sequence 20, proposed [5, 9, 7]. Id 5 matches
        // position 0 and keeps its number. Id 9 differs at position 1 and gets 21, and 7 then gets
        // 22 because every later stop is rewritten once a change is seen. The result is Updated.
        int i = 0;
        //update stops if needed
        for (long id : filteredIdList) {
            // Stops from the first changed position onward are renumbered; stops before it keep
            // their old number.
            if (sequenceChanged || dbIds.get(i) != id) {
                stopDataAccess.updateSequenceForInternalStopId(id, nextSequence + i);
                sequenceChanged = true;
            }
            i++;
        }
        return sequenceChanged ? StopSequenceResult.Updated : StopSequenceResult.Identical;
    }

    /**
     * Updates the sequence numbers of a group stop
     * <p>
     * The ids of the group members are placed first, followed by the existing stop sequence, and the
     * whole list is renumbered starting at the actual sequence of the first group member.
     *
     * @param stopDataAccess
     * @param groupStop
     */
    private void updateGroupStopSequence(StopDataAccess stopDataAccess, GroupStop groupStop) {
        // Example: members 7 and 9, with the first returned member at actual sequence 5, and
        // stored sequence [3, 7, 4, 9]. The new list is [7, 9, 3, 4], written as 5, 6, 7 and 8. A
        // group with one member or none is left untouched.
        List<Stop> stops = stopDataAccess.retrieveStopsInGroup(groupStop.getKey(), true);
        if (stops.size() > 1) {
            List<Long> newSequence = new ArrayList<>();

            //get the existing sequence
            List<Long> existingSequence = stopDataAccess.retrieveStopSequence(false, false, stops.get(0).getServerRouteKey().getValue());
            int nextSequenceInt = stops.get(0).getActualSequence(); //actual sequence of the first stop

            //add all the stop ids for the group stop
            for (int i = 0; i < stops.size(); i++) {
                newSequence.add(stops.get(i).getInternalStopId());
            }

            //add the rest of the existing sequence to the bottom of the list
            for (Long id : existingSequence) {
                if (!newSequence.contains(id)) {
                    newSequence.add(id);
                }
            }
            _logger.debugFormat("updateGroupStopSequence new sequence %s", newSequence);

            //update the sequence
            int i = 0;
            while (i < newSequence.size()) {
                stopDataAccess.updateSequenceForInternalStopId(newSequence.get(i), nextSequenceInt);
                nextSequenceInt++;
                i++;
            }
        }
    }

    /**
     * Updates our current location
     * Updates the distance for the current trip, unless off duty without a loaded route
     *
     * @param loc
     */
    @Override
    public final void updateLocation(LocationWithDetails loc) {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(connection);
            // With no loaded route and the employee off duty, the method returns before committing
            // and trip distance is unchanged. In every other case the in-transit rule in the
            // protected overload decides.
            if (!routeDataAccess.hasLoadedRoute() && employeeDataAccess.retrieveEmployeeStatus().isOffDuty()) {
                return;
            }
            updateLocation(connection, loc);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    @Override
    public void addIndeterminateStationaryPoint(Coordinate coordinate, Date stationaryStartTime,
                                                ManifestChangeSource source) {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();

            // Only coordinate and start time are set. The completion and ignore methods later act
            // on whatever retrieveInProgressStationaryPoints returns.
            StationaryPoint stationaryPoint = new StationaryPoint();
            stationaryPoint.setCoordinate(coordinate);
            stationaryPoint.setStartTime(stationaryStartTime);
            StationaryPointDataAccess dataAccess = new StationaryPointDataAccess(connection);
            dataAccess.insert(stationaryPoint);

            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // The general manifest broadcast is sent before the unknown-stop one, both after the
        // insert is committed.
        fireManifestChanged(source);

        fireUnknownStopDetected();
    }

    @Override
    public void completeIndeterminateStationaryPoint(Date stationaryEndTime, ManifestChangeSource source) {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();

            completeIndeterminateStationaryPoint(connection, stationaryEndTime, source);

            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Completion may also depart the unknown stop associated with each point. The manifest
        // broadcast therefore precedes ACTION_UNKNOWN_STOP_DEPARTED so receivers see the departure
        // first.
        fireManifestChanged(source);

        fireUnknownStopDeparted();
    }

    @Override
    public void ignoreIndeterminateStationaryPoint() {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();

            StationaryPointDataAccess dataAccess = new StationaryPointDataAccess(connection);
            // Every in-progress point is marked ignored instead of completed: no end time is set,
            // no associated stop is departed, and nothing is broadcast.
            List<StationaryPoint> stationaryPointList = dataAccess.retrieveInProgressStationaryPoints();
            for (StationaryPoint stationaryPoint : stationaryPointList) {
                stationaryPoint.setIgnored(true);
                dataAccess.update(stationaryPoint);
            }

            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void undoEndService() {
        // The current or next stop is read through a provider that is not given this method's
        // connection. When there is no such stop, or its service has not ended, nothing is
        // written.
        ManifestProvider manifestProvider = new ManifestProvider();
        Stop currentStop = manifestProvider.getCurrentOrNextStop();
        if (currentStop == null || !currentStop.isServiceEnded()) {
            return;
        }
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            currentStop.undoEndService();
            new StopDataAccess(connection).update(currentStop);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    @Override
    public void setStopsInRange(List<Stop> stopsInRange) {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getConnection();
            ApplicationStateDataAccess applicationStateDataAccess = new ApplicationStateDataAccess(connection);

            // Stop ids are joined with commas and no spaces, so ids 4 and 17 give "4,17". A null
            // or empty list stores an empty string.
            StringBuilder stopsInRangeString = new StringBuilder();
            if (stopsInRange != null) {
                for (int i = 0; i < stopsInRange.size(); i++) {
                    stopsInRangeString.append(stopsInRange.get(i).getInternalStopId());
                    if (i + 1 < stopsInRange.size()) {
                        stopsInRangeString.append(",");
                    }
                }
            }

            applicationStateDataAccess.setValueForName(APP_STATE_STOPS_IN_RANGE, stopsInRangeString.toString());
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Forms or extends the active group stop from the given internal stop ids and detaches
     * removedStops from it, all on the caller's connection. The group arrival defaults to now with
     * AutoCaptured quality. It moves back to the earliest actual arrival among already-arrived
     * members, taking that stop's quality unless it is Unknown: members arrived at 10:05 and 10:02
     * give a group arriving at 10:02.
     */
    protected void updateGroupStop(List<Long> internalStopIdsInGroup, DataQuality arrivalDataQuality, List<Stop> removedStops, DatabaseConnection connection) {

        Date arriveTime = new Date();
        DataQuality dataQuality = DataQuality.AutoCaptured;

        _logger.debugFormat("updateGroupStop ids: %s; stopsToRemove: %s", internalStopIdsInGroup, removedStops);

        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        GroupStopDataAccess groupStopDataAccess = new GroupStopDataAccess(connection);
        List<Stop> stopsInGroup = stopDataAccess.retrieveByInternalStopId(internalStopIdsInGroup);
        GroupStop groupStop = groupStopDataAccess.getActiveGroupStop();

        //validate each stop and find the earliest arrival among them
        for (Stop stop : stopsInGroup) {
            // One bad stop rejects the whole request before anything is written. A stop is bad if
            // it is null or cancelled, is non-serviceable or completed without being isABWL, or is
            // undeliverable without already belonging to the active group. && binds tighter than
            // ||, which groups the middle two tests.
            if (stop == null || stop.isCanceled() || (!stop.getType().isServiceable()
                    || stop.isCompleted()) && !stop.getType().isABWL()
                    || (stop.isUndeliverable() && (groupStop == null || !stop.getGroupStopKey().equals(groupStop.getKey())))) {
                throw new IllegalArgumentException("One of the stops you selected is in an invalid state");
            }

            //If the stop is arrived, and was arrived earlier than our current group stop time
            if (stop.isArrived() && stop.getArrive().getActual().before(arriveTime)) {
                arriveTime = stop.getArrive().getActual();
                if (stop.getArrive().getQuality() != DataQuality.Unknown) {
                    dataQuality = stop.getArrive().getQuality();
                }
            }
        }

        // A group record is created only when none is active, and creating it clears the
        // in-transit flag; an existing group keeps its arrival.
        if (groupStop == null) {
            groupStop = groupStopDataAccess.createGroupStop(arriveTime, dataQuality); //save group stop
            isInTransit(connection, false);
        }

        //assign each stop the group stop key
        for (Stop stop : stopsInGroup) {
            // Joining a group clears undeliverable and redelivered state, so a stop earlier
            // dropped from this group can be added back.
            stop.setGroupStopKey(groupStop.getKey());
            stop.setUndeliverableCode(null);
            stop.isUndeliverable(false);
            stop.isRedelivered(false);

            stopDataAccess.update(stop);
        }

        //Stops being removed from the group are marked as undeliverable and lose their signatures and consignees
        for (Stop removedStop : removedStops) {

            _logger.debugFormat("Marking stop %d as removed from group", removedStop.getInternalStopId());

            // Removed stops become undeliverable and lose signature and consignee, both on the
            // stop and on every order it carries.
            stopDataAccess.updateStopAsUndeliverable(removedStop);

            // Remove signatures from this stop
            stopDataAccess.updateSignature(removedStop, null);

            // Remove consignee from the stop
            stopDataAccess.updateConsignee(removedStop.getInternalStopId(), null, false);

            OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            List<Order> orders = orderDataAccess.retrieveForStop(removedStop);

            for (Order order : orders) {
                orderDataAccess.updateConsignee(order, null, false);
                orderDataAccess.updateSignature(order, null);
            }
        }

        // Group survey assignments are reconciled, then the members are moved to the front of the
        // stored sequence.
        updateStopOrGroupSurveyAssignments(connection, groupStop.getKey());

        //order new group stop
        updateGroupStopSequence(stopDataAccess, groupStop);
    }

    /**
     * Builds the same state Bundle that broadcastCurrentManifestState sends, using a plain pooled
     * connection.
     */
    public Bundle bundleCurrentManifestState() {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getConnection();
            return bundleCurrentManifestState(connection);
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Updates the distance for the current trip when distance accumulation is allowed
     *
     * @param loc location
     */
    protected void updateLocation(DatabaseConnection connection, LocationWithDetails loc) {
        // Distance is added only when RouteRules allows accumulation for the current in-transit
        // flag, so the flag writes made by route and stop events decide whether movement counts.
        if (RouteRules.isDistanceAccumulationAllowed(isInTransit(connection))) {
            _tripComputer.addDistance(connection, loc);
        }
    }

    protected final void updateLastStopAsDestination(DatabaseConnection connection, Route route) {
        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);

        // only delivery routes use the last stop as destination
        if (!route.isDeliveryRoute()) {
            return;
        }
        // With no last stop the route's origin becomes its destination; either way the route row
        // is saved.
        Stop lastStopFromRoute = stopDataAccess.retrieveLastStopFromEntireRoute(route.getServerRouteKey().getValue());
        if (lastStopFromRoute == null) {
            route.setDestination(route.getOrigin());
        } else {
            route.setDestination(lastStopFromRoute.getLocation());
        }
        routeDataAccess.update(route);
    }

    /**
     * Sent only after callers have returned their transaction connection. It is followed by a
     * system-wide state broadcast whose route state is read afresh from the database.
     */
    protected final void fireManifestChanged(ManifestChangeSource manifestChangeSource) {
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                .sendBroadcast(new Intent(ACTION_MANIFEST_CHANGED)
                        .setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING)
                        .putExtra(EXTRA_MANIFEST_CHANGE_SOURCE, manifestChangeSource));

        broadcastCurrentManifestState();
    }

    /**
     * Same as the other overload, but also tells receivers through EXTRA_CURRENT_STOP_CHANGED
     * whether the current stop changed.
     */
    protected final void fireManifestChanged(ManifestChangeSource manifestChangeSource, boolean currentStopChanged) {
        Intent intent = new Intent(ACTION_MANIFEST_CHANGED)
                .setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING)
                .putExtra(EXTRA_MANIFEST_CHANGE_SOURCE, manifestChangeSource);

        intent.putExtra(EXTRA_CURRENT_STOP_CHANGED, currentStopChanged);

        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);

        broadcastCurrentManifestState();
    }

    protected final void fireEmployeeDutyStatusChanged() {
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                .sendBroadcast(new Intent(ACTION_EMPLOYEE_DUTY_STATUS_CHANGED)
                        .setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING));
    }

    private final void fireUnknownStopDetected() {
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                .sendBroadcast(new Intent(ACTION_UNKNOWN_STOP_DETECTED)
                        .setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING));
    }

    private final void fireUnknownStopDeparted() {
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                .sendBroadcast(new Intent(ACTION_UNKNOWN_STOP_DEPARTED)
                        .setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING));
    }

    protected final void fireUnknownStopAssociated() {
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                .sendBroadcast(new Intent(ACTION_UNKNOWN_STOP_ASSOCIATED)
                        .setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING));
    }

    /**
     * Static, so it needs no instance of this class.
     */
    protected static void fireSurveyAssignmentsChanged() {
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance())
                .sendBroadcast(new Intent(ACTION_SURVEY_ASSIGNMENTS_UPDATED)
                        .setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING));
    }

    /**
     * Reads the in-transit flag from application state; it is false when none has been stored.
     */
    public boolean isInTransit(DatabaseConnection connection) {
        return new ApplicationStateDataAccess(connection).getValueForName(APP_STATE_IN_TRANSIT, false);
    }

    /**
     * Despite the name, this overload writes the flag. Route start, arrive and complete, stop
     * arrival and group creation clear it, while route and stop departures, undelivery, group
     * departure and stationary-point completion with an associated stop set it.
     */
    protected void isInTransit(DatabaseConnection connection, boolean isInProgress) {
        new ApplicationStateDataAccess(connection).setValueForName(APP_STATE_IN_TRANSIT, isInProgress);
    }

    private Bundle bundleCurrentManifestState(DatabaseConnection connection){
        ManifestProvider manifestProvider = new ManifestProvider(connection);
        return bundleManifestState(manifestProvider.getRouteState(), manifestProvider.getRoute());
    }

    /**
     * Bundle the given manifest state for passing as intent extra
     *
     * @param state
     * @param route
     * @return
     */
    private Bundle bundleManifestState(Route.State state, Route route) {

        // The state string is always present; region, route id and route date in epoch
        // milliseconds are added only when a route exists. A null state would fail at toString.
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ROUTE_STATE, state.toString());
        if (route != null) {
            bundle.putString(EXTRA_REGION_ID, route.getRegion());
            bundle.putString(EXTRA_ROUTE_ID, route.getId());
            bundle.putLong(EXTRA_ROUTE_DATE, route.getDate().getTime());
        }
        return bundle;
    }

    private void broadcastCurrentManifestState() {
        DatabaseConnection connection = null;
        try {
            // Uses a transaction connection only to read route state and route; nothing is written
            // or marked successful. The Intent goes through the application context, unlike
            // ACTION_MANIFEST_CHANGED.
            connection = DatabaseConnectionPool.getTransaction();
            ManifestProvider manifestProvider = new ManifestProvider(connection);
            Bundle bundle = bundleManifestState(manifestProvider.getRouteState(), manifestProvider.getRoute());
            ZenverixApplication.getInstance().sendBroadcast(new Intent(ACTION_MANIFEST_STATE_CHANGED)
                    .setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING)
                    .putExtra(EXTRA_MANIFEST_STATE, bundle));
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Depart the current group stop, if any, moving missed stops to next
     */
    public void departGroupStop(Date departureTime, DataQuality dataQuality) {
        // With no active group there is nothing to do. Otherwise all members are departed using
        // the group's actual arrival as start and the given time as end, with skipped stops moved
        // to next. Each member stop gets AutoCapturedGroup quality, while the given quality goes
        // to the group's own departure.
        ManifestProvider manifestProvider = new ManifestProvider();
        GroupStop groupStop = manifestProvider.getCurrentGroupStop();
        if (groupStop == null) {
            return;
        }

        departGroupStop(manifestProvider.getStopsInGroup(groupStop.getKey(), true), groupStop.getActualArrive(),
                departureTime, Options.ResequenceType.MoveToNext, DataQuality.AutoCapturedGroup, dataQuality);
    }

    /**
     * Depart group stop.  This does a few things:
     *
     * - Set the actual depart time of the active group stop
     * - Copy the group form responses back to the individual stops
     * - Distribute service times across the stops and arrive / depart each of them
     *
     * @param stops    The stops to depart
     * @param arriveDateTime
     * @param departureTime The date to be used for departure
     */
    @Override
    public void departGroupStop(List<Stop> stops, Date arriveDateTime, Date departureTime, Options.ResequenceType resequenceType,
                                DataQuality dataQuality, DataQuality currentQuality) {
        // Runs the whole group departure in one transaction and broadcasts with the StateMachine
        // source.
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            departGroupStop(stops, arriveDateTime, departureTime, resequenceType, dataQuality, currentQuality,
                    connection);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
        fireManifestChanged(ManifestChangeSource.StateMachine);
    }

    public void departGroupStop(List<Stop> stops, Date arriveDateTime, Date departureTime, Options.ResequenceType resequenceType,
                                DataQuality dataQuality, DataQuality currentQuality, DatabaseConnection connection) {
        _logger.debugFormat("departGroupStop arrival: %s departure: %s stops: %s", arriveDateTime, departureTime, stops);

        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        GroupStopDataAccess groupStopDataAccess = new GroupStopDataAccess(connection);
        // The group record receives the departure time and currentQuality. Without an active group
        // the form copying is skipped, but members are still timed and departed.
        GroupStop groupStop = groupStopDataAccess.getActiveGroupStop();
        if (groupStop != null) {
            groupStop.setActualDepart(departureTime);
            groupStop.setDepartureQuality(currentQuality);
            groupStopDataAccess.update(groupStop);
        }

        // Assign Group Survey assignments back to the individual stops
        if (stops.size() > 0 && groupStop != null) {
            FormControlInstanceReadDataAccess formControlInstanceReadDataAccess =
                    new FormControlInstanceReadDataAccess(connection);
            FormControlInstanceWriteDataAccess formControlInstanceWriteDataAccess =
                    new FormControlInstanceWriteDataAccess(connection);
            SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess =
                    new SurveyAssignmentReadDataAccess(connection);
            List<SurveyAssignment> groupAssignments = surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(
                    PerformedAt.StopOrGroup, null, null,
                    null, groupStop.getKey(), false, false);
            // Group responses are indexed by survey key. A stop assignment whose survey has no
            // group responses loses its own responses and gets nothing, with a warning.
            LongSparseArray<List<FormControlInstance>> responses =
                    new LongSparseArray<>(groupAssignments.size());

            for (SurveyAssignment groupAssignment : groupAssignments) {
                responses.put(groupAssignment.getSurveyKey().getValue(),
                        formControlInstanceReadDataAccess.retrieveResponsesFor(groupAssignment,
                                true));
            }

            for (Stop stop : stops) {
                // Undeliverable members keep their own responses untouched.
                if (stop.isUndeliverable()) {
                    continue;
                }

                List<SurveyAssignment> stopAssignments =
                        surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.StopOrGroup, stop, false);

                // The stop's old responses for an assignment are deleted before the group copy is
                // inserted, so the copy replaces them rather than adding to them.
                for (SurveyAssignment surveyAssignment : stopAssignments) {
                    // Delete any responses currently assigned
                    formControlInstanceWriteDataAccess.deleteResponsesForAssignment(surveyAssignment);

                    List<FormControlInstance> groupResponses = responses.get(surveyAssignment.getSurveyKey().getValue());
                    if (groupResponses == null) {
                        _logger.warn(String.format("Group form assignments are out of sync. Unable to find responses for survey assignment %s, for stop %s.", surveyAssignment, stop));
                        continue;
                    }

                    // Add the responses for each survey, replacing the assignment and clearing keys
                    for (FormControlInstance question : groupResponses) {
                        // The same response objects are re-keyed for every stop and inserted right
                        // away. Each insertAll must therefore happen before the next stop's pass
                        // changes the keys again.
                        question.getKey().setValue(-1);
                        question.getSurveyAssignmentKey().setValue(surveyAssignment.getKey().getValue());
                    }

                    formControlInstanceWriteDataAccess.insertAll(groupResponses);
                }
            }
        }

        // Signatures are processed before times are assigned. The assigned list holds copies with
        // computed times, while the originals in stops are the ones written.
        processGroupStopSignatures(connection, stops);
        List<Stop> assignedStops = assignGroupStopServiceTimes(stops, arriveDateTime, departureTime);
        Route route = new ManifestProvider().getRoute();
        // This remaining list is shared by every verifyRouteSequence call below, which edits it in
        // place. Each later member therefore sees the order left by earlier ones.
        List<Stop> remaining = stopDataAccess.retrieveRemainingStops(true, route.getServerRouteKey().getValue());

        // Start with assigned stops in order
        for (int i = 0; i < assignedStops.size(); i++) {
            Stop stop = assignedStops.get(i);
            Stop currentStop = null;
            // Matches each timed copy back to the caller's stop by internal stop id; a copy with
            // no match is skipped.
            for (Stop s : stops) {
                if (s.getInternalStopId() == stop.getInternalStopId()) {
                    currentStop = s;
                    break;
                }
            }
            if (currentStop != null) {
                // Break, delay and layover members have their actuals cleared, so they are arrived
                // and departed again with the times from their copies.
                if (currentStop.getType().isABreak() || currentStop.getType().isDelay() || currentStop.getType()
                        .isALayover()) {
                    currentStop.getArrive().setActual(null);
                    currentStop.getDepart().setActual(null);
                    currentStop.getServiceStart().setActual(null);
                    currentStop.getServiceEnd().setActual(null);
                }

                // Only members not yet arrived are arrived, after resequencing any stops they
                // skip. The original then takes the copy's times, so the departure step sees them.
                if (!currentStop.getArrive().isComplete()) {
                    verifyRouteSequence(connection, currentStop, remaining, resequenceType);

                    // Keep compliance system quality, otherwise use the given quality
                    DataQuality arrivalDataQuality =
                            stop.getArrive().getQuality() ==
                                    DataQuality.ComplianceSystem ?
                                    DataQuality.ComplianceSystem : dataQuality;

                    arriveStop(connection, currentStop, stop.getArrive().getActual(), arrivalDataQuality,
                            ManifestChangeSource.StateMachine);
                    currentStop.getArrive().setActual(stop.getArrive().getActual());
                    currentStop.getServiceStart().setActual(stop.getServiceStart().getActual());
                }

                if (!currentStop.getDepart().isComplete()) {
                    // Undeliverable members go through undeliverStop instead of departStop, which
                    // may add a redelivery stop to the route.
                    if (currentStop.isUndeliverable()) {
                        undeliverStop(connection, route, currentStop, currentStop.getUndeliverableCode(),
                                currentStop.isRedelivered(), stop.getDepart().getActual(), dataQuality);
                    } else {
                        // Keep compliance system quality, otherwise use the given quality
                        DataQuality departureDataQuality =
                                stop.getDepart().getQuality() ==
                                        DataQuality.ComplianceSystem ?
                                        DataQuality.ComplianceSystem : dataQuality;

                        departStop(connection, currentStop, stop.getDepart().getActual(), departureDataQuality,
                                ManifestChangeSource.StateMachine);
                    }

                    currentStop.getDepart().setActual(stop.getDepart().getActual());
                }
            }

        }

        // Finally, ensure that we're in transit
        isInTransit(connection, true);
    }

    /**
     * Distributes the time between the group arrival and departure, outside of completed
     * break / wait / layover periods, across the stops in proportion to their planned durations.
     *
     * @param localStops
     * @return Copies of the stops, with new service times, and the completed breaks in time order
     */
    private static List<Stop> assignGroupStopServiceTimes(List<Stop> localStops, Date startTime, Date endTime) {
        List<Stop> assignedStops = new ArrayList<>();

        ArrayList<Stop> sorted = new ArrayList<>(localStops);
        // Members are handled in actual-sequence order, so periods and stops are matched front to
        // back in time.
        Collections.sort(sorted, Stop.ACTUAL_SEQUENCE_ORDER);

        Date lastDepart = startTime;
        // The minimum service time is configured in seconds and is compared here in milliseconds.
        long minStop = Options.getInstance().getMinimumServiceTime() * 1000;

        ArrayList<Stop> stopsWithBreaks = new ArrayList<>();
        List<Pair<Date, Date>> breaks = new ArrayList<>();

        int count = 0;
        long totalTime = 0;
        boolean allStopsUndeliverable = true;
        long totalServiceTime = 0;

        // Determine how many stops need service durations and the time periods between the breaks
        // Periods no longer than the minimum service time are skipped, except the first one
        for (Stop stop : sorted) {
            // Example with a 60 s minimum: group from 10:00 to 11:00 with members A, a completed
            // isABWL stop (10:20 to 10:30), then B. A and B count. The pause yields period
            // 10:00–10:20, and the tail yields 10:30–11:00. totalTime is 50 min. An isABWL stop
            // without a departure counts as an ordinary member, and only deliverable members add
            // to totalServiceTime.
            if (!stop.getType().isABWL() || stop.getDepart().getActual() == null) {
                count++;
                if (!stop.isUndeliverable()) {
                    allStopsUndeliverable = false;
                    totalServiceTime += ManifestHelper.getPlannedStopDuration(stop);
                }
            } else {
                long currentBreak = stop.getArrive().getActual().getTime() - lastDepart.getTime();
                // A gap no longer than the minimum is not a period, yet lastDepart still moves to
                // the pause's departure. The first period is kept whatever its length.
                if (currentBreak > minStop || breaks.size() == 0) {
                    breaks.add(new Pair<>(lastDepart, stop.getArrive().getActual()));
                    totalTime += currentBreak;
                }
                lastDepart = stop.getDepart().getActual();
                stopsWithBreaks.add(stop);
            }
        }

        long finalToDestination = endTime.getTime() - lastDepart.getTime();
        // The tail after the last pause becomes a period when long enough or when no period exists
        // yet, so at least one period always exists.
        if (finalToDestination > minStop || breaks.size() == 0) {
            breaks.add(new Pair<>(lastDepart, endTime));
            totalTime += finalToDestination;
        }

        // The number of periods must not exceed the number of stops before we assign them
        // So, we remove the shortest periods (never the first) until this is the case
        while (breaks.size() > count && breaks.size() > 1) {
            // Example: one member and two pauses give three periods. With count 1, the shorter of
            // the second and third is removed, then the other, leaving only the first period.
            long minDuration = Long.MAX_VALUE;
            int index = 1;

            for (int i = 1; i < breaks.size(); i++) {
                Pair<Date, Date> pair = breaks.get(i);
                long duration = pair.second.getTime() - pair.first.getTime();

                if (duration < minDuration) {
                    index = i;
                    minDuration = duration;
                }
            }

            breaks.remove(index);
        }

        // Ratios start as each period's share of totalTime (0.4 and 0.6 in the example) and shrink
        // as stops are placed. A ratio at or below zero marks a full period.
        List<Double> ratios = new ArrayList<>();
        for (Pair<Date, Date> pair : breaks) {
            long duration = pair.second.getTime() - pair.first.getTime();
            ratios.add((double) duration / totalTime);
        }

        // Now we have ratios for periods and stops, matched up according to least difference
        // Stops are assigned as long as there are enough remaining to fill the periods
        SparseArray<List<Stop>> assignments = new SparseArray<>();

        // remainingStops counts members not yet placed. A period before the latest opened one is
        // never revisited, which keeps members in time order.
        int remainingStops = count;
        for (Stop stop : sorted) {
            if (stop.getType().isABWL() && stop.getDepart().getActual() != null) {
                continue;
            }

            // Dropped members get a share of 0, and with no planned service time each member gets
            // an equal share, 0.5 for two. Otherwise the share is planned duration over the total,
            // so 10 and 30 minutes give 0.25 and 0.75.
            double stopRatio;

            // Deal with dropped stops
            if (stop.isUndeliverable() && !allStopsUndeliverable) {
                stopRatio = 0;
            } else if (totalServiceTime == 0) {
                stopRatio = 1.0f / count;
            } else {
                stopRatio = (double) ManifestHelper.getPlannedStopDuration(stop) / totalServiceTime;
            }

            double before = 0;
            for (int i = 0; i < breaks.size(); i++) {
                double after = ratios.get(i);
                // Skips a full period unless it is the last, and any period before the latest
                // opened one; the skipped ratio is carried in before.
                if ((after <= 0 && i + 1 < breaks.size()) || i + 1 < assignments.size()) {
                    before += after;
                    continue;
                } else if (assignments.indexOfKey(i) < 0) {
                    assignments.put(i, new ArrayList<Stop>());
                    assignments.get(i).add(stop);
                    ratios.set(i, after - stopRatio);
                    break;
                } else if (breaks.size() - assignments.size() < remainingStops) {
                    double differenceAfter = Math.abs(after - stopRatio + before);
                    before += after;
                    double differenceBefore = Math.abs(before);

                    if (differenceAfter <= differenceBefore) {
                        assignments.get(i).add(stop);
                        ratios.set(i, after - stopRatio);
                        break;
                    }
                    continue;
                }
                before += after;
            }
            remainingStops--;
        }

        // Each period is split among its members by planned duration, back to back from the period
        // start. With a 60-minute period and members planned at 10 and 30 minutes, the first gets
        // 15 minutes (10/40 of 60, rounded to the nearest millisecond) and the second runs from
        // minute 15 to 60.
        for (int i = 0; i < breaks.size(); i++) {
            Pair<Date, Date> currentBreak = breaks.get(i);
            long duration = currentBreak.second.getTime() - currentBreak.first.getTime();

            List<Stop> stopsToAssign = assignments.get(i);
            double stopDuration = 0;
            for (Stop stop : stopsToAssign) {
                if (!allStopsUndeliverable && stop.isUndeliverable()) {
                    continue;
                }

                stopDuration += ManifestHelper.getPlannedStopDuration(stop);
            }

            long currentTime = currentBreak.first.getTime();
            int j = 0;
            for (Stop oldStop : stopsToAssign) {
                Stop newStop = new Stop(oldStop);
                long newDuration;
                // Dropped members get zero length, arriving and departing at the same instant.
                // Without planned durations the period is split evenly.
                if (oldStop.isUndeliverable() && !allStopsUndeliverable) {
                    newDuration = 0;
                } else if (stopDuration == 0) {
                    newDuration = duration / stopsToAssign.size();
                } else {
                    newDuration = (long) ((ManifestHelper.getPlannedStopDuration(oldStop) / stopDuration) * duration + 0.5);
                }

                newStop.getArrive().setActual(new Date(currentTime));
                newStop.getServiceStart().setActual(new Date(currentTime));
                newStop.getDepart().setActual(new Date(currentTime + newDuration));

                // Prevent offset errors to ensure the depart time exactly matches the end of the period
                if (++j == stopsToAssign.size()) {
                    newStop.getDepart().setActual(currentBreak.second);
                }

                assignedStops.add(newStop);
                currentTime = newStop.getDepart().getActual().getTime();
            }
        }

        // Now we have stops with service time and need to add back in the breaks
        loop:
        for (Stop pausingStop : stopsWithBreaks) {
            // Completed pauses are copied back in before the first timed member arriving at or
            // after their departure, or appended at the end. In the example the pause lands
            // between A and B.
            for (int i = 0; i < assignedStops.size(); i++) {
                if (pausingStop.getDepart().getActual().getTime() <=
                        assignedStops.get(i).getArrive().getActual().getTime()) {

                    assignedStops.add(i, new Stop(pausingStop));
                    continue loop;
                }
            }
            assignedStops.add(new Stop(pausingStop));
        }

        // Now assure that the final stop matches the depart time exactly
        // of the group stop, since sometimes offset rounding errors can occur.
        // Do not do this in cases where the last stop was a break.
        if (assignedStops.size() > 0) {
            Stop last = assignedStops.get(assignedStops.size() - 1);

            boolean isBreak = false;
            for (Stop lastBreak : stopsWithBreaks) {
                if (lastBreak.getInternalStopId() == last.getInternalStopId()) {
                    isBreak = true;
                }
            }

            if (!isBreak) {
                last.getDepart().setActual(endTime);
            }
        }

        return assignedStops;
    }

    @Override
    public void verifyRouteSequence(Stop stop, List<Stop> remainingStops,
                                    Options.ResequenceType resequenceType) {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getTransaction();
            // Writes made by resequencing are committed with this transaction.
            verifyRouteSequence(connection, stop, remainingStops, resequenceType);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Resequences or cancels the stops skipped when servicing the given stop out of order
     *
     * @param stop
     * @param remainingStops
     */
    protected void verifyRouteSequence(DatabaseConnection connection, Stop stop,
                                       List<Stop> remainingStops,
                                       Options.ResequenceType resequenceType) {

        // Acts only when the serviced stop is not the current or next one and has neither arrived
        // nor departed; remainingStops is edited in place. Example: A(1), B(2), C(3), D(4) with A
        // next and C serviced, so A and B are missed. MoveToNext gives C 1, A 2, B 3, ordering C,
        // A, B, D. MoveToLast gives A 5 and B 6, ordering C, D, A, B.
        Stop nextStop = ManifestHelper.currentOrNextStop(remainingStops, false);

        if (nextStop != null && !stop.equals(nextStop)) {

            // If we're already in the middle of arriving or have departed, don't resequence.
            if (stop.getArrive().isComplete() || stop.getDepart().isComplete()) {
                _logger.debugFormat("Attempting to resequence Stop %d when it has alreadybeen arrived at or departed from.", stop.getActualSequence());
                return;
            }

            List<Stop> missedStops = calculateMissedStops(stop, remainingStops);
            int currentStopIndex = remainingStops.indexOf(nextStop);
            int firstAvailableSequence = nextStop.getActualSequence();
            int nextSequence = 1;

            switch (resequenceType) {
                // MoveToLast sets the offset from the list size before removal and falls through
                // into the shared MoveToNext steps. MoveToNext keeps offset 1, so missed stops
                // directly follow the serviced one.
                case MoveToLast:
                    nextSequence = remainingStops.size() - currentStopIndex;
                case MoveToNext:
                    _logger.debug("verifyRouteSequence sequencing missed stops");
                    //remove stop and missed stops
                    remainingStops.remove(stop);
                    remainingStops.removeAll(missedStops);

                    // Sequence stop
                    stop.setActualSequence(firstAvailableSequence);

                    // Re-add it
                    CollectionUtil.insertSorted(remainingStops, stop, Stop.ACTUAL_SEQUENCE_ORDER);

                    // Now resequence the missed stops
                    for (int i = 0; i < missedStops.size(); i++) {

                        Stop missedStop = missedStops.get(i);
                        missedStop.setActualSequence(firstAvailableSequence + i + nextSequence);
                        CollectionUtil.insertSorted(remainingStops, missedStop,
                                Stop.ACTUAL_SEQUENCE_ORDER);
                    }

                    // Only ids from the next stop's index onward are passed, so stops before it
                    // are left alone. updateStopSequence then stores the order and writes its own
                    // sequence numbers.
                    List<Long> sequenceIds = new ArrayList<>();
                    for (int i = currentStopIndex; i < remainingStops.size(); i++) {
                        sequenceIds.add(remainingStops.get(i).getInternalStopId());
                    }

                    updateStopSequence(connection, sequenceIds, ManifestChangeSource.StateMachine);
                    break;
                // Cancel leaves the serviced stop's sequence unchanged. Each missed stop is
                // cancelled in the database and placed back into the list with sequence -1.
                case Cancel:
                    _logger.debug("verifyRouteSequence canceling missed stops");
                    for (Stop missedStop : missedStops) {
                        cancelStop(connection, missedStop, null, ManifestChangeSource.StateMachine);
                        missedStop.isCanceled(true);
                        missedStop.setActualSequence(-1);

                        remainingStops.remove(missedStop);
                        CollectionUtil.insertSorted(remainingStops, missedStop, Stop.ACTUAL_SEQUENCE_ORDER);
                    }
                    break;
            }
        }
    }

    /**
     * Only logs in this class. departGroupStop calls it before service times are assigned, and
     * since it is not final, an override runs at that point in the transaction.
     */
    protected void processGroupStopSignatures(DatabaseConnection connection, List<Stop> stopsInGroup) {
        _logger.debugFormat("processGroupStopSignatures for %d stops", stopsInGroup.size());
    }


    /**
     * Undeliver a stop
     *
     * @param deliveryStop
     * @param undelivereableCode
     * @param shouldRedeliver
     * @param undeliverDateTime
     * @param dataQuality
     * @return Redelivery stop if necessary
     */
    protected Stop undeliverStop(DatabaseConnection connection,
                                 Route route,
                                 Stop deliveryStop,
                                 String undelivereableCode,
                                 boolean shouldRedeliver,
                                 Date undeliverDateTime,
                                 DataQuality dataQuality) {

        // Abort if we're already redelivered, suspended or undeliverable,
        // unless the stop is part of the current group stop
        if (!deliveryStop.isCurrentGroupStop() && (deliveryStop.isRedelivered() || deliveryStop.isSuspended() || deliveryStop.isUndeliverable())) {
            _logger.errorFormat("redeliverStop on stop:%s attempted when stop is already undelivered", deliveryStop);
            return null;
        }

        // Undelivery counts as leaving the stop, so the in-transit flag is set; the stop's new
        // state is applied in memory and written near the end.
        isInTransit(connection, true);

        // Set undelivered state and depart time
        deliveryStop.setUnplanned(true);
        deliveryStop.isUndeliverable(true);
        deliveryStop.isRedelivered(shouldRedeliver);
        // A null time means now. Actual quantities on the stop itself are cleared in either
        // branch.
        deliveryStop.getDepart().setActual((undeliverDateTime != null) ? undeliverDateTime : new Date());
        deliveryStop.getDepart().setDataQuality(dataQuality);
        deliveryStop.getQuantity().clearActuals();

        // A null or empty code keeps the stop's existing undeliverable code.
        if (!TextUtils.isEmpty(undelivereableCode)) {
            deliveryStop.setUndeliverableCode(undelivereableCode);
        }

        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        AlertDataAccess alertDataAccess = new AlertDataAccess(connection);
        FormControlInstanceReadDataAccess formControlInstanceReadDataAccess =
                new FormControlInstanceReadDataAccess(connection);
        FormControlInstanceWriteDataAccess formControlInstanceWriteDataAccess =
                new FormControlInstanceWriteDataAccess(connection);
        OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
        LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
        SurveyAssignmentReadDataAccess surveyAssignmentRead =
                new SurveyAssignmentReadDataAccess(connection);
        SurveyAssignmentWriteDataAccess surveyAssignmentWrite =
                new SurveyAssignmentWriteDataAccess(connection);
        NotificationDataAccess notificationDataAccess = new NotificationDataAccess(connection);

        Stop reDeliveryStop = null;
        // With redelivery, a copy is added at the last available sequence and receives the alerts,
        // non-dynamic survey assignments, notifications, orders and line items. The original's
        // stop-level responses and its stop, order and line-item assignments are deleted. Without
        // redelivery, only actual quantities on orders and line items are cleared.
        if (shouldRedeliver) {
            _logger.debugFormat("undeliverStop redeliver stop %d", deliveryStop.getInternalStopId());

            // Copy the delivery stop
            reDeliveryStop = new Stop(deliveryStop);

            // Reset internalstopid, and mark the original internal stop id
            reDeliveryStop.setKey(new PrimaryKey()); //fresh stop in db
            // The copy's variable is replaced by what addStop returns. That object's internal stop
            // id is what the alerts, assignments and notifications below receive.
            reDeliveryStop.setInternalStopId(-1);
            reDeliveryStop.setOriginalInternalStopId(deliveryStop.getInternalStopId());

            // Reset signature id, consignee, undeliverable, group stop key, times
            reDeliveryStop.getSignatureKey().setValue(-1);
            reDeliveryStop.setConsignee(null);
            reDeliveryStop.isUndeliverable(false);
            reDeliveryStop.setGroupStopKey(new PrimaryKey());
            reDeliveryStop.isRedelivered(false);
            reDeliveryStop.getArrive().setActual(null);
            reDeliveryStop.getDepart().setActual(null);
            reDeliveryStop.getServiceStart().setActual(null);
            reDeliveryStop.undoEndService();

            // Set appropriate sequence and quantity
            reDeliveryStop.setActualSequence(stopDataAccess.retrieveLastAvailableSequence(deliveryStop.getServerRouteKey().getValue()));
            reDeliveryStop.setQuantity(new Quantity(deliveryStop.getQuantity()));
            // The quantity is copied before being cleared for redelivery under the
            // verify-by-exception rule, so the original keeps its own quantity object.
            reDeliveryStop.getQuantity().clearForRedeliver(RouteRules.isVerifyByExceptionEnabled());

            reDeliveryStop = stopDataAccess.addStop(route, reDeliveryStop);

            // Copy alerts from this stop to the redelivery stop
            // - get all the current alerts
            List<Alert> currentAlerts = alertDataAccess.getAlertsFor(deliveryStop);
            // - Assign them to the redelivery stop
            for (Alert alert : currentAlerts) {
                // Alerts get fresh keys, so insertAll adds them as new rows for the redelivery
                // stop.
                alert.setKey(new PrimaryKey());
                alert.setInternalStopId(reDeliveryStop.getInternalStopId());
            }
            // - Bulk insert the alerts for the redelivery stop
            alertDataAccess.insertAll(currentAlerts);

            // Reassign the surveys for custom forms / images
            List<SurveyAssignment> assignments =
                    surveyAssignmentRead.retrieveAllSurveyAssignmentsForStop(deliveryStop);
            for (SurveyAssignment assignment : assignments) {
                // Skip custom forms that are  assigned by the client dynamically
                if (assignment.isGeneratedDynamically()) {
                    continue;
                }

                SurveyAssignment copiedAssignment =
                        new SurveyAssignment(
                                assignment.getPerformedAt(),
                                reDeliveryStop,
                                assignment.getSurveyKey(),
                                assignment.getEquipmentKey(),
                                assignment.getOrderId(),
                                assignment.getLineItemId());

                surveyAssignmentWrite.insert(copiedAssignment);
            }

            // Reassign notifications
            List<Notification> currentNotifications = notificationDataAccess.retrieveAllForStop(deliveryStop);
            for (Notification notification : currentNotifications) {
                notification.setInternalStopId(reDeliveryStop.getInternalStopId());
            }

            notificationDataAccess.update(currentNotifications);

            // Now delete these custom form responses, assignments and the image assignments
            List<FormControlInstance> currentResponses =
                    formControlInstanceReadDataAccess.retrieveResponsesFor(PerformedAt.Stop, deliveryStop, false);
            // Deletion comes after the non-dynamic assignments were copied from the same rows. The
            // responses themselves are not carried over to the redelivery stop.
            for (FormControlInstance question : currentResponses) {
                formControlInstanceWriteDataAccess.delete(question.getKey());
            }

            surveyAssignmentWrite.deleteAllFor(PerformedAt.Stop, deliveryStop);
            surveyAssignmentWrite.deleteAllFor(PerformedAt.Order, deliveryStop);
            surveyAssignmentWrite.deleteAllFor(PerformedAt.LineItem, deliveryStop);

            // Move orders and line items to the redelivery stop
            orderDataAccess.moveOrders(deliveryStop, reDeliveryStop);
            lineItemDataAccess.moveLineItems(deliveryStop, reDeliveryStop);

            // Orders and line items are read back from the redelivery stop after the move. Their
            // quantities are then reset, along with order signatures and consignees.
            List<Order> newOrdersOnStop = orderDataAccess.retrieveForStop(reDeliveryStop);
            for (Order order : newOrdersOnStop) {
                order.getQuantity().clearForRedeliver(RouteRules.isVerifyByExceptionEnabled());
                orderDataAccess.updateQuantity(order, order.getQuantity());
                orderDataAccess.updateSignature(order, null);
                orderDataAccess.updateConsignee(order, null, false);
            }

            List<LineItem> newLineItemsOnStop = lineItemDataAccess.retrieveForStop(reDeliveryStop);
            for (LineItem lineItem : newLineItemsOnStop) {
                lineItem.getQuantity().clearForRedeliver(RouteRules.isVerifyByExceptionEnabled());
                lineItemDataAccess.updateQuantity(lineItem, lineItem.getQuantity());
            }
        } else {
            List<Order> orders = orderDataAccess.retrieveForStop(deliveryStop);
            for (Order order : orders) {
                order.getQuantity().clearActuals();
                orderDataAccess.updateQuantity(order, order.getQuantity());
            }

            List<LineItem> lineItems = lineItemDataAccess.retrieveForStop(deliveryStop);
            for (LineItem lineItem : lineItems) {
                lineItem.getQuantity().clearActuals();
                lineItemDataAccess.updateQuantity(lineItem, lineItem.getQuantity());
            }
        }

        // Both branches end by saving the stop's flags, depart time and cleared quantities.
        stopDataAccess.update(deliveryStop);
        stopDataAccess.updateQuantity(deliveryStop, deliveryStop.getQuantity());

        // A redelivery stop added at the end can become the route's last stop. The destination is
        // therefore recomputed when the route uses its last stop as destination.
        if (route.getLastStopIsDestination()) {
            updateLastStopAsDestination(connection, route);
        }

        return reDeliveryStop;
    }

    /**
     * Missed stops are those whose actual sequence lies from the next stop's sequence up to, but
     * not including, the serviced stop's. With next at 1 and serviced at 3, the stops at 1 and 2
     * are missed. Stops after the serviced one, or an empty list, give none.
     */
    private List<Stop> calculateMissedStops(Stop stop, List<Stop> remainingStops) {
        List<Stop> missedStops = new ArrayList<>();

        // get the next stop, this determines what stops have been missed if any
        Stop nextStop = ManifestHelper.currentOrNextStop(remainingStops, false);

        if (nextStop != null) {
            int firstAvailableSeq = nextStop.getActualSequence();
            int selectedSequence = stop.getActualSequence();

            for (Stop s : remainingStops) {
                if (s.getActualSequence() >= firstAvailableSeq && s.getActualSequence() < selectedSequence) {
                    missedStops.add(s);
                }
            }
        }

        return missedStops;
    }

    /**
     * Adds group assignments for surveys of the stops in the group, and deletes
     * group assignments whose survey is no longer assigned to any stop in the group
     *
     * @param connection
     * @param groupStopKey
     */
    protected void updateStopOrGroupSurveyAssignments(DatabaseConnection connection, PrimaryKey groupStopKey) {
        // surveysNew holds the group's own assignments by survey key, and surveysOld holds the
        // first stop-level assignment per survey among members. A survey only members have gets a
        // group copy with internal stop id 0 and the group key. A survey only the group has loses
        // its responses and assignment, while one on both is left alone.
        ManifestProvider manifestProvider = new ManifestProvider();
        List<Stop> groupStops = manifestProvider.getStopsInGroup(groupStopKey, false);
        LongSparseArray<SurveyAssignment> surveysOld = new LongSparseArray<>();
        LongSparseArray<SurveyAssignment> surveysNew = new LongSparseArray<>();
        List<SurveyAssignment> assignments = manifestProvider.getSurveyAssignmentsForGroup(groupStopKey);

        for (SurveyAssignment assignment : assignments) {
            surveysNew.append(assignment.getSurveyKey().getValue(), assignment);
        }

        for (Stop groupStop : groupStops) {
            List<SurveyAssignment> groupStopAssignments =
                    manifestProvider.getSurveyAssignmentsFor(PerformedAt.StopOrGroup, groupStop, false);

            for (SurveyAssignment assignment : groupStopAssignments) {
                // When several members share a survey, only the first assignment seen is kept as
                // the model for the group copy.
                if (surveysOld.indexOfKey(assignment.getSurveyKey().getValue()) < 0) {
                    surveysOld.append(assignment.getSurveyKey().getValue(), assignment);
                }
            }
        }

        SurveyAssignmentWriteDataAccess surveyAssignmentWriteDataAccess =
                new SurveyAssignmentWriteDataAccess(connection);
        for (int i = 0; i < surveysOld.size(); i++) {
            long key = surveysOld.keyAt(i);

            if (surveysNew.indexOfKey(key) < 0) {
                SurveyAssignment assignment = surveysOld.get(key);
                SurveyAssignment assignment1 = new SurveyAssignment(assignment);
                assignment1.setGroupStopKey(groupStopKey);
                assignment1.setInternalStopId(0);
                surveyAssignmentWriteDataAccess.insert(assignment1);
            }
        }

        FormControlInstanceWriteDataAccess formControlInstanceWriteDataAccess = new FormControlInstanceWriteDataAccess(connection);
        for (int i = 0; i < surveysNew.size(); i++) {
            long key = surveysNew.keyAt(i);

            if (surveysOld.indexOfKey(key) < 0) {
                SurveyAssignment assignment = surveysNew.get(key);
                formControlInstanceWriteDataAccess.deleteResponsesForAssignment(assignment);
                surveyAssignmentWriteDataAccess.delete(assignment.getKey());
            }
        }
    }

    /**
     * Moves the stop to the front of the stop sequence
     * and saves the new sequence if it is valid
     *
     * @param stop
     * @return
     */
    public StopSequenceResult moveStopNext(Stop stop, ManifestChangeSource source) {
        ManifestProvider manifestProvider = new ManifestProvider();

        List<Long> sequence = manifestProvider.getStopSequence(false, false, stop.getServerRouteKey().getValue());
        int indexOfSelectedStop = sequence.indexOf(stop.getInternalStopId());

        // Rotating the prefix up to the stop moves it to the front and shifts the others down: [3,
        // 5, 8, 9] with stop 8 becomes [8, 3, 5, 9]. A stop missing from the sequence gives index
        // -1 and an empty prefix, so the order is unchanged.
        Collections.rotate(sequence.subList(0, indexOfSelectedStop + 1), 1);

        boolean isValid = manifestProvider.isStopSequenceValid(sequence, stop.getServerRouteKey().getValue(), source);
        StopSequenceResult stopSequenceResult;

        try {
            // A valid proposal is reported as Updated whether or not the stored order changed. An
            // exception from the write becomes Invalid instead of propagating.
            if (isValid) {
                updateStopSequence(sequence, source);
                stopSequenceResult = StopSequenceResult.Updated;
            } else {
                stopSequenceResult = StopSequenceResult.InvalidChangeStopOrder;
            }
        } catch (Exception ex) {
            stopSequenceResult = StopSequenceResult.Invalid;
        }
        return stopSequenceResult;
    }

    /**
     * Gives every in-progress point the completion time. A point whose associated unknown stop key
     * is not -1 also departs that stop with GeoComputed quality and sets the in-transit flag, all
     * within the caller's transaction.
     */
    protected void completeIndeterminateStationaryPoint(DatabaseConnection connection, Date completionTime,
                                                        ManifestChangeSource source) {
        StationaryPointDataAccess dataAccess = new StationaryPointDataAccess(connection);
        List<StationaryPoint> stationaryPointList = dataAccess.retrieveInProgressStationaryPoints();
        for (StationaryPoint stationaryPoint : stationaryPointList) {
            stationaryPoint.setEndTime(completionTime);
            dataAccess.update(stationaryPoint);

            if (stationaryPoint.getAssociatedUnknownStopKey() != -1) {
                ManifestProvider manifestProvider = new ManifestProvider();
                Stop newStop = manifestProvider.getStop(stationaryPoint.getAssociatedUnknownStopKey());
                isInTransit(connection, true);
                departStop(connection, newStop, completionTime, DataQuality.GeoComputed, source);
            }
        }
    }

    /**
     * The body is empty in this class, so no request is made and nothing is thrown.
     */
    @Override
    public void requestServiceLocationsUpdate(Employee employee,
                                              String serviceLocationId, LocationsUpdateRequestMessage.LocationUpdateType locationUpdateType)
            throws MessagingClientException {
    }
}
