/*
 * Drives automatic arrival and departure for a route from a stream of GPS positions.
 * processPosition dispatches on the engine state (at origin, in transit, at stop, at unknown stop,
 * at destination) and dispatches again while a handler keeps changing that state, so one position
 * can cascade through several transitions. While in transit, positions collect in a time-ordered
 * list until ServiceCluster forms a dwell cluster. Manifest stops near it are then arrived, or
 * nearby service locations become new stops, or an unknown-stop stationary point is recorded, and
 * all of it is departed when the cluster stops accepting positions. Every change goes through
 * IManifestManipulator, is copied into the cached Manifest and is followed by a local broadcast of
 * the stops in range. Handlers dereference _manifest directly, so refreshManifestState, which also
 * runs from the Unknown state and from restoreState, must load it before they run.
 */
package com.zenverix.mobile.base.autoarrivedepart;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.IManifestManipulator;
import com.zenverix.mobile.base.businesslogic.IManifestProvider;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.SpatialConstants;
import com.zenverix.mobile.base.util.CollectionUtil;
import com.zenverix.mobile.base.util.ServiceLocationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class StopPointAutoArriveDepart implements IAutoArriveDepartEngine {
    /**
     * Key of the Intent extra that carries the stops-in-range list in the broadcast sent by
     * fireStopsInRangeUpdate.
     */
    public static final String EXTRA_STOPS_IN_RANGE = "com.zenverix.mobile.amx.StopsInRange";
    /**
     * Local broadcast action that fireStopsInRangeUpdate sends, together with the stops-in-range
     * extra, when a handler finishes updating the range list.
     */
    public static final String ACTION_STOPS_IN_RANGE_UPDATE = "com.zenverix.mobile.amx.StopsInRangeChanged";
    /**
     * Upper bound passed to getClosestServiceLocations; the candidates are then filtered by
     * radius, so fewer may remain.
     */
    private static final int MAX_LOCATIONS_TO_RETRIEVE = 15;
    /**
     * 15 minutes, 900000 ms: a nearby-location request is sent once more than this has passed
     * since the last request position, even if the vehicle has not moved.
     */
    private static final long MIN_MILLISECONDS_TO_REFRESH = TimeUnit.MINUTES.toMillis(15);
    /**
     * Distance, in the units returned by RoutePosition.getDistanceTo, beyond which moving away
     * from the last request position triggers a new location request.
     */
    private static final float MIN_LOCATION_REFRESH_DISTANCE = 1;


    /**
     * Position at the time of the last successful service-location request. It is replaced only
     * when the request does not throw, so a failed request is tried again on the next call that
     * qualifies.
     */
    private RoutePosition _lastLocationRequestPosition;
    private final ILog _logger;

    /**
     * setState replaces this whole object with a new one that holds the state and a sorted copy of
     * the stops in range. A reference returned earlier by getState therefore stays a snapshot that
     * later changes do not touch.
     */
    private AutoArriveDepartState _state = new AutoArriveDepartState();
    private final Options _options;

    /**
     * Positions seen while in transit, kept in position-time order. ServiceCluster tries to build
     * a cluster from them, and they are cleared once it does or once speed shows the vehicle is
     * moving.
     */
    private final List<RoutePosition> _transitPoints;
    /**
     * Stops considered to be at the vehicle's location; the first entry is the one
     * evaluateStopArrival arrives. Typed as ArrayList, and this same object is put into the
     * broadcast Intent as an extra.
     */
    private final ArrayList<Stop> _stopsInRange;
    /**
     * Service locations near the vehicle. It is filled only when new-stop generation is enabled
     * and no stop is in range, and entry 0 is the one turned into a new stop.
     */
    private final List<ServiceLocation> _locationsInRange;
    private final IManifestProvider _provider;
    private final IManifestManipulator _manipulator;

    /**
     * Cached manifest, reloaded by refreshManifestState and set to null when the route is missing.
     * Handlers also write actual times into it, so later checks in the same pass see them before
     * any reload.
     */
    private Manifest _manifest;
    /**
     * Latest position. It starts as the null position, so refreshManifestState skips the range
     * lookup until a real fix has arrived.
     */
    private RoutePosition _currentPosition;
    /**
     * Cluster of positions describing where the vehicle is dwelling; null while in transit. Its
     * arrival and departure times become the stop and stationary-point times.
     */
    private ServiceCluster _serviceCluster;
    /**
     * Set when a required task blocks an automatic depart or completion. It is reset at the start
     * of each processPosition, so it reflects only the latest position.
     */
    private boolean _areTasksIncomplete;

    /**
     * Starts with empty range lists and null positions; the manifest stays unloaded until
     * refreshManifestState runs.
     */
    public StopPointAutoArriveDepart(IManifestManipulator manipulator, IManifestProvider provider) {
        _currentPosition = RoutePosition.getNullPosition();
        _lastLocationRequestPosition = RoutePosition.getNullPosition();
        _transitPoints = new ArrayList<>();
        _stopsInRange = new ArrayList<>();
        _locationsInRange = new ArrayList<>();
        _logger = LogManager.getLogger("StopPointAutoArriveDepart");
        _options = Options.getInstance();

        _manipulator = manipulator;
        _provider = provider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void processPosition(IRoutePosition position) {
        // With the feature disabled nothing is recorded, not even the current position.
        if (!_options.isEnabled()) return;

        // Builds a new RoutePosition from the argument unless that very object is already held;
        // this is a reference comparison, not equals.
        if (_currentPosition != position) {
            _currentPosition = new RoutePosition(position);
        }

        // Cleared for each position; any handler in the loop below that meets incomplete required
        // tasks sets it again.
        _areTasksIncomplete = false;

        AutoArriveDepartState.State lastState;
        // Dispatches again while a handler changes the state. A position that moves AtOrigin to
        // InTransitToStop is therefore also checked for a stop cluster in the same call. The loop
        // ends once a handler returns without changing the state.
        do {
            lastState = _state.getState();
            switch (lastState) {
                case AtOrigin:
                    processAtOrigin();
                    break;

                // Both transit states share one handler; only the state value differs.
                case InTransitToStop:
                case InTransitToDepot:
                    processInTransit();
                    break;

                case AtDestination:
                    processAtDestination();
                    break;

                case AtStop:
                    processAtStop();
                    break;

                case AtUnknownStop:
                    processAtUnknownStop();
                    break;
                // Rebuilds the state from the manifest but keeps the current position. If the
                // route is still missing, the state stays Unknown and the loop ends.
                case Unknown:
                    _logger.info("unknown AAD state. rebuilding...");
                    refreshManifestState(true);
                    _logger.infoFormat("rebuilt new state as %s", _state.getState());
                    break;
            }
        } while (_state.getState() != lastState);
    }

    /**
     * Recalculates the state of the ad engine given its current position.
     *
     * @param keepCurrentLocation if set true will process the new manifest data from the current location,
     *                            if set false will reset the ad engine state using the manifest data alone.
     */
    @Override
    public void refreshManifestState(boolean keepCurrentLocation) {
        // A full reset forgets the range list, the cluster and the position. With
        // keepCurrentLocation, the previous range stops are carried over below, matched by
        // internal id.
        if (!keepCurrentLocation) {
            _stopsInRange.clear();
            _serviceCluster = null;
            _currentPosition = RoutePosition.getNullPosition();
        }

        // Fetches stops of every status; the list obtained is sorted by actual sequence before any
        // scan.
        _manifest = _provider.getManifest(Stop.Status.All);
        List<Stop> allStops = _manifest.getStops();
        Collections.sort(allStops, Stop.ACTUAL_SEQUENCE_ORDER);

        // Without a route nothing can be evaluated: the manifest is dropped and the engine parks
        // in Unknown, which retries this refresh on the next position.
        if (_manifest.getRoute() == null) {
            _manifest = null;
            _transitPoints.clear();
            setState(AutoArriveDepartState.State.Unknown);
            return;
        }

        // Resync the stops in range collection
        ArrayList<Stop> savedStops = new ArrayList<>(_stopsInRange);
        // Old entries are replaced by the freshly loaded Stop objects with the same internal id,
        // so the list does not keep stale instances. Stops no longer in the manifest drop out.
        _stopsInRange.clear();
        _locationsInRange.clear();

        for (Stop rangeStop : savedStops) {
            for (Stop stop : allStops) {
                if (stop.getInternalStopId() == rangeStop.getInternalStopId()) {
                    _stopsInRange.add(stop);
                    break;
                }
            }
        }

        // Only the first arrived-but-not-completed stop is handled, because the loop breaks after
        // it. That stop is put in range and treated as the stop the driver is at.
        for (Stop stop : _manifest.getStops()) {
            if (stop.isArrived() && !stop.isCompleted()) {
                if (!_stopsInRange.contains(stop)) {
                    _stopsInRange.add(stop);
                }

                // With a known position, other stops around that position are added as well, so
                // co-located stops rejoin the range list after a reload.
                if (!_currentPosition.equals(RoutePosition.getNullPosition()) && _options.isAutoArriveStopsEnabled()) {
                    appendStopsInRange(_currentPosition, _provider.getEmployee().getDutyStatus());
                }

                // If the driver was at an active stop, all previous stationary points should have their end times linked
                // to the stop arrival time
                for (StationaryPoint point : _manifest.getStationaryPoints()) {
                    // completeIndeterminateStationaryPoint is called once for each incomplete
                    // point in the list, each time with that point's new end time.
                    if (!point.isComplete()) {
                        point.setEndTime(stop.getArrive().getBest());
                        _manipulator.completeIndeterminateStationaryPoint(point.getEndTime(), ManifestChangeSource.StateMachine);
                    }
                }
                // Transit history is discarded because the vehicle is at a stop, not between
                // stops.
                _transitPoints.clear();
                break;
            }
        }

        // Broadcasts whether or not an active stop was found, so listeners see the resynced list.
        fireStopsInRangeUpdate();

        // The engine state follows the route state from ManifestHelper; see toAADState for the
        // mapping.
        Route.State routeState = ManifestHelper.currentState(_manifest);
        setState(toAADState(routeState));
    }

    @Override
    /**
     * Saves the state of the Auto Arrive/Depart engine.  NOTE: State saved to one runtime version of the StopPointAutoArriveDepart class
     * may not be suitable for restoring in other versions.
     */
    public void saveState(OutputStream output) throws IOException {
        // Captures the positions, the cluster and the transit history, but not the range lists or
        // the manifest; restoreState rebuilds those through refreshManifestState.
        StopPointState state = new StopPointState();
        state.currentPosition = _currentPosition;
        state.serviceCluster = _serviceCluster;
        // Stores the live list reference, which writeObject below writes out before this method
        // returns.
        state.transitPoints = _transitPoints;
        state.lastLocationRequestPosition = _lastLocationRequestPosition;

        ObjectOutputStream objectOutput = new ObjectOutputStream(output);
        try {
            objectOutput.writeObject(state);
        } finally {
            // Closing the ObjectOutputStream also closes the caller's stream.
            objectOutput.close();
        }
    }

    @Override
    public void restoreState(InputStream input) throws IOException {
        try {
            // If the stream header cannot be read, this constructor throws before the inner try,
            // so the refresh in the finally block does not run. A StreamCorruptedException thrown
            // here is still caught and logged below.
            ObjectInputStream objectInput = new ObjectInputStream(input);
            try {
                // The inner finally refreshes the manifest state even when reading or casting
                // fails, keeping whatever fields were restored up to that point.
                StopPointState state = (StopPointState) objectInput.readObject();
                _logger.debug("successfully read StopPointState");

                _currentPosition = state.currentPosition;
                _lastLocationRequestPosition = state.lastLocationRequestPosition;
                setServiceCluster(state.serviceCluster);
                // Appends to any transit points already held instead of replacing them.
                _transitPoints.addAll(state.transitPoints);
            } finally {
                // Runs with keepCurrentLocation true, so the restored position and cluster are
                // kept and used to rebuild the range stops and the state.
                refreshManifestState(true);
            }

        } catch (ClassNotFoundException e) {
            // Class and stream-format errors are logged and swallowed; any other IOException
            // reaches the caller after the refresh has run.
            _logger.error("restoreState", e);
        } catch (StreamCorruptedException e) {
            _logger.error("restoreState", e);
        }
    }

    @Override
    /**
     * Identifies the date of the last event reported on the current manifest/route by the route or any of the
     * scheduled stops.  Will return null if there is no event data on the route or stops.
     * Uses this order of precedence:  Route Complete, Destination Arrive, then for each non-canceled stop from last
     * to first: Depart, Service Start, Arrive; then Origin Depart, Route Start
     */
    public Date getLastEventTime() {
        // Without a loaded manifest there is nothing to read.
        if (_manifest == null) {
            _logger.debug("getLastEventTime no manifest");
            return null;
        }

        // Check to see if the route is complete
        Date routeComplete = _manifest.getRoute().getComplete().getActual();
        if (routeComplete != null) {
            _logger.debug("getLastEventTime route complete @ " + routeComplete);
            return routeComplete;
        }

        // Check to see if the destination was arrived
        Date destinationArrival = _manifest.getRoute().getArrive().getActual();
        if (destinationArrival != null) {
            _logger.debug("getLastEventTime destination arrive @ " + destinationArrival);
            return destinationArrival;
        }

        // The iterator starts past the last element, so previous() yields the last stop first, in
        // whatever order the manifest's stop list currently holds.
        ListIterator<Stop> stops = _manifest.getStops().listIterator(_manifest.getStops().size());
        while (stops.hasPrevious()) {
            Stop stop = stops.previous();
            // Loop through the stops from last to first until we find one that has an event time
            if (stop.isCanceled()) {
                continue;
            }

            Date stopDepart = stop.getDepart().getActual();
            if (stopDepart != null) {
                _logger.debug("getLastEventTime " + stop.getInternalStopId() + " depart @ " + stopDepart);
                return stopDepart;
            }

            Date stopServiceStart = stop.getServiceStart().getActual();
            if (stopServiceStart != null) {
                _logger.debug("getLastEventTime " + stop.getInternalStopId() + " service start @ " + stopServiceStart);
                return stopServiceStart;
            }

            Date stopArrive = stop.getArrive().getActual();
            if (stopArrive != null) {
                _logger.debug("getLastEventTime " + stop.getInternalStopId() + " arrive @ " + stopArrive);
                return stopArrive;
            }
        }

        // Check to see if the origin was departed
        Date originDepart = _manifest.getRoute().getDepart().getActual();
        if (originDepart != null) {
            _logger.debug("getLastEventTime origin depart @ " + originDepart);
            return originDepart;
        }

        // Check to see if the route was started
        Date routeStart = _manifest.getRoute().getStart().getActual();
        if (routeStart != null) {
            _logger.debug("getLastEventTime route start @ " + routeStart);
            return routeStart;
        }

        return null;
    }

    @Override
    public AutoArriveDepartState getState() {
        return _state;
    }

    @Override
    public List<Stop> getStopsInRange() {
        // Returns the live list, not a copy; later handler calls change it.
        return _stopsInRange;
    }

    @Override
    public boolean areTasksIncomplete() {
        // Reflects only the most recent processPosition call, including any refresh it triggered.
        return _areTasksIncomplete;
    }

    @Override
    public boolean refreshNearbyServiceLocations(RoutePosition position, boolean force) {
        // A request is sent when forced, when the position is more than
        // MIN_LOCATION_REFRESH_DISTANCE from the last request position, or when over 15 minutes
        // have passed since it. For example, same spot, last request at 10:00, now 10:16: 960000
        // ms exceeds 900000 ms, so a request goes out.
        if (_lastLocationRequestPosition == null || force ||
                position.getDistanceTo(_lastLocationRequestPosition) > MIN_LOCATION_REFRESH_DISTANCE ||
                (position.getPositionTime().getTime() - _lastLocationRequestPosition.getPositionTime().getTime())
                        > MIN_MILLISECONDS_TO_REFRESH) {
            try {
                // Only sends the request, with the employee and the ServiceLocation update type;
                // no result is read here.
                _manipulator.requestServiceLocationsUpdate(_provider.getEmployee(), null, LocationsUpdateRequestMessage.LocationUpdateType.ServiceLocation);
            } catch (MessagingClientException e) {
                _logger.error("Error retrieving nearby locations: " + e.getLocalizedMessage());
                // A failed request leaves the last request position unchanged and reports false.
                return false;
            }

            _lastLocationRequestPosition = new RoutePosition(position);
        }

        // Also true when no request was needed.
        return true;
    }

    private void processAtOrigin() {
        // With origin auto-depart off, the engine stays AtOrigin on every position.
        if (!_options.shouldAutoDepartOrigin()) {
            _logger.debugFormat("Route %s is leaving the origin, but will not depart due to regional settings.",
                    _manifest.getRoute().getId());
            return;
        }

        ServiceLocation originLocation = _manifest.getRoute().getOrigin();
        // Nothing happens while the vehicle is within the origin radius; the route is started and
        // departed only once it leaves.
        if (!_currentPosition.isInRadiusOf(originLocation)) {
                if (!_manifest.getRoute().getStart().isComplete()) {
                    Date deviceLoadTime = _manifest.getRoute().getDeviceLoadTime();
                    // Positions stamped before the manifest was loaded onto the device are
                    // ignored, and the state stays AtOrigin.
                    if (_currentPosition.getPositionTime().before(deviceLoadTime)) {
                        _logger.debugFormat("Received a position with time (%s) before route load time (%s). Not using for starting the route.",
                                _currentPosition.getPositionTime(), deviceLoadTime);
                        return;
                    }

                    _logger.debugFormat("Route %s is outside the origin delivery radius and will be started.",
                            _manifest.getRoute().getId());
                    // Back-dates the start by the planned pre-route time, clamped to the device
                    // load time. Example: a position at 07:30 with 45 minutes of pre-route gives
                    // 06:45, and a load time of 07:00 raises it to 07:00.
                    Date predictedStartTime = new Date(_currentPosition.getPositionTime().getTime() -
                            _manifest.getRoute().getPlannedPreRouteTime());
                    if (predictedStartTime.before(_manifest.getRoute().getDeviceLoadTime())) {
                        predictedStartTime = _manifest.getRoute().getDeviceLoadTime();
                    }
                    //Make sure start time is after the device load time
                    if (predictedStartTime.getTime() < deviceLoadTime.getTime()){
                        predictedStartTime = deviceLoadTime;
                    }

                    // A non-zero pre-route offset makes the start time a projection; a zero offset
                    // means the start is the GPS time itself.
                    DataQuality quality = _manifest.getRoute().getPlannedPreRouteTime() != 0
                            ? DataQuality.AssumedFromProjection
                            : DataQuality.GeoComputed;

                    _manipulator.startRoute(_manifest.getRoute(), predictedStartTime, quality, ManifestChangeSource.StateMachine);
                    // Copies the start into the cached manifest so the depart check below reads it
                    // without a reload.
                    _manifest.getRoute().getStart().setActual(predictedStartTime);
                } else {
                    _logger.debugFormat("Route %s is outside the origin delivery radius and already started.",
                            _manifest.getRoute().getId());
                }

                if (!_manifest.getRoute().getDepart().isComplete()) {
                    Date routeStartTime = _manifest.getRoute().getStart().getActual();
                    // A position older than the start time is not used to depart; the state stays
                    // AtOrigin.
                    if (_currentPosition.getPositionTime().before(routeStartTime)) {
                        _logger.debugFormat("Received a position with time (%s) before route start time (%s). Not using for departing the route.",
                                _currentPosition.getPositionTime(), routeStartTime);
                        return;
                    }

                    // When required pre-route tasks are incomplete, the depart is held, the tasks
                    // flag is raised and the state stays AtOrigin, so the next position tries
                    // again.
                    if (_options.shouldRequireTaskCompletionBeforeAutoDepart() && !_provider.getRouteTasksComplete(PerformedAt.PreRoute)) {
                        _areTasksIncomplete = true;
                        _logger.debugFormat("Route %s is outside the origin delivery radius but required tasks are not complete. Not departing ",
                                _manifest.getRoute().getId());
                        return;
                    } else {
                        _logger.debugFormat("Route %s is outside the origin delivery radius and will be departed.",
                                _manifest.getRoute().getId());

                        // Departs at the current position's time with GeoComputed quality and
                        // copies that time into the cached manifest.
                        _manipulator.departRoute(_manifest.getRoute(), _currentPosition.getPositionTime(), DataQuality.GeoComputed, ManifestChangeSource.StateMachine);
                        _manifest.getRoute().getDepart().setActual(_currentPosition.getPositionTime());
                    }

                } else {
                    _logger.debugFormat("Route %s is outside the origin delivery radius and already departed.",
                            _manifest.getRoute().getId());
                }


            // Reached whenever the vehicle is outside the origin radius and no early return fired,
            // including when the route was already started and departed.
            setState(AutoArriveDepartState.State.InTransitToStop);
        }
    }

    /**
     * The destination shortcut below applies only when destination arrival does not require the
     * minimum stop time, and the cluster it builds may still be null if too few points exist.
     * After that, each position either grows the transit list or yields a cluster that is matched
     * against stops, new locations, the destination or an unknown stop.
     */
    private void processInTransit() {
        // Check for the destination first, so that a service cluster is created right away instead of
        // waiting for several points in transit to accumulate.
        if (!_options.shouldUseMinStopTimeForDestinationArrival() && isAtDestination()) {
            _logger.infoFormat("Route %s is at the destination", _manifest.getRoute().getId());
            tryAddTransitPoint(_currentPosition);
            setServiceCluster(ServiceCluster.tryCreateServiceCluster(_transitPoints));
            setState(AutoArriveDepartState.State.AtDestination);
            return;
        }

        // Either a fast-moving point reset the transit list or the points do not yet form a
        // cluster; in both cases the handler waits for more positions. setServiceCluster returns
        // its argument, so the null test sees the new cluster.
        if (!tryAddTransitPoint(_currentPosition) ||
                setServiceCluster(ServiceCluster.tryCreateServiceCluster(_transitPoints)) == null) {
            return;
        }

        _logger.infoFormat("Created service point at %f, %f. Arrival Time: %s",
                _serviceCluster.getCurrentServicePoint().getLatitude(),
                _serviceCluster.getCurrentServicePoint().getLongitude(),
                _serviceCluster.getArrivalTime());

        // The transit points are set aside so they can be put back if the dwell turns out too
        // short for an unknown stop.
        List<RoutePosition> tempTransitPoints = new ArrayList<>(_transitPoints.size());
        tempTransitPoints.addAll(_transitPoints);
        _transitPoints.clear();
        _stopsInRange.clear();
        _locationsInRange.clear();

        // The range lists were just cleared, so they are rebuilt from the new cluster's current
        // service point: either its centroid alone or each of its positions, depending on the
        // options.
        if (_options.isAutoArriveStopsEnabled()) {
            ServicePoint servicePoint = _serviceCluster.getCurrentServicePoint();

            if (_options.shouldUseCentroidArrivalDetection()) {
                appendStopsInRange(servicePoint, _provider.getEmployee().getDutyStatus());
            }
            else {
                for (RoutePosition position : _serviceCluster.getCurrentServicePoint().getPositions())
                    appendStopsInRange(position, _provider.getEmployee().getDutyStatus());
            }

            // If we can't come up with any stops in range, maybe there's a service location we can make a new stop
            // out of.
            if (_options.shouldGenerateNewStops() &&
                    _stopsInRange.size() == 0 &&
                    _locationsInRange.size() == 0 &&
                    ConfigurationManager.getInstance().getProductFamily().getConfiguration().isLocationSmartSearchSupported()) {
                // Last resort when nothing is in range: request fresh nearby locations, subject to
                // the distance and time throttle, and search around the raw current position.
                refreshNearbyServiceLocations(_currentPosition, false);
                appendLocationsInRange(_currentPosition);
            }

            // Turns the first nearby location into a new stop. It does nothing when generation is
            // off, a stop is already in range, or no location was found.
            createStopForLocationInRange(0);
        }

        // With no stop to arrive at, the outcome is the destination, then an unknown stop, then
        // Unknown, in that order of precedence.
        if (_stopsInRange.size() == 0) {
            if (isAtDestination()) {
                _logger.info("route has reached the destination, with no stops in range.");
                setState(AutoArriveDepartState.State.AtDestination);
            } else if (RouteRules.isUnknownStopAssociationAllowed(_manifest.getRoute())) {
                // Total service time is in milliseconds and the minimum is in seconds. For
                // example, 240000 ms gives 240 s, which meets a 180 s minimum, so a stationary
                // point is recorded.
                if (_serviceCluster.getTotalServiceTime() / 1000L >= _options.getMinimumUnknownStopTime()) {
                    _logger.debugFormat("Route %s at stationary point", _manifest.getRoute().getId());
                    addStationaryPoint();
                    setState(AutoArriveDepartState.State.AtUnknownStop);
                } else {
                    // Too short a dwell: the saved points go back into the transit list so later
                    // positions extend the same window, and the state stays in transit.
                    _transitPoints.addAll(tempTransitPoints);
                }
            } else {
                _logger.info("route has no stops in range, and not at destination, setting state to unknown");
                // Unknown makes the next iteration of processPosition's loop rebuild the state
                // from the manifest.
                setState(AutoArriveDepartState.State.Unknown);
            }
        } else {
            evaluateStopArrival();
        }

        fireStopsInRangeUpdate();
    }

    private void evaluateStopArrival() {
        // Both callers check for a non-empty list before calling, so this guard only covers other
        // callers.
        if (_stopsInRange.size() == 0) {
            return;
        }

        _logger.infoFormat("Route %s in range of stops " + _stopsInRange, _manifest.getRoute().getId());

        // Only the first stop in range is arrived here. The others stay in range and are arrived
        // and departed together through departGroupStop when the cluster ends.
        Stop activeStop = _stopsInRange.get(0);

        // A delivery chained to a pickup is not auto-arrived while chained stops may not be
        // reversed and the pickup is not yet completed.
        if (!RouteRules.isReversingChainedStopsAllowed() && activeStop.hasChainedStop() && activeStop.getQuantity().getType() == QuantityType.Delivery) {
            // A delivery chained to an incomplete pickup is not arrived here.
            Stop chainedStop = _provider.getStop(activeStop.getChainedInternalStopId());
            // Returning here leaves the state unchanged, so the stop is considered again on later
            // positions, once the pickup is completed.
            if (!chainedStop.isCompleted()) {
                _logger.debugFormat("Not arriving at stop %s as chained pickup is not completed", activeStop.getIdentifier());
                return;
            }
        }

        // More than one stop in range marks the arrival as a cluster arrival in its data quality.
        boolean coarrivedStops = _stopsInRange.size() > 1;

        // The arrival time comes from the cluster, not from the current position, so it reflects
        // when the dwell began.
        Date arrivalTime = _serviceCluster.getArrivalTime();
        DataQuality dataQuality = coarrivedStops ? DataQuality.GeoComputedCluster : DataQuality.GeoComputed;
        _manipulator.arriveStop(activeStop, arrivalTime, dataQuality, ManifestChangeSource.StateMachine);

        // Arrive and service start are copied into the cached stop so isAtDestination and later
        // handlers see them without a reload.
        activeStop.getArrive().setActual(arrivalTime);
        activeStop.getServiceStart().setActual(arrivalTime);
        activeStop.getArrive().setDataQuality(dataQuality);

        // A stop at the destination moves straight to AtDestination; isAtDestination may read this
        // stop's new arrival time to project the cluster's departure.
        AutoArriveDepartState.State targetState = isAtDestination() ?
                AutoArriveDepartState.State.AtDestination : AutoArriveDepartState.State.AtStop;
        setState(targetState);
    }

    private void processAtStop() {
        // Unless breaks end by GPS, an arrived break, delay or layover is left to the external
        // trigger, and no cluster work is done for this position.
        Options.BreakDepartureType breakDepartureMethod = _options.getBreakDepartureMethod();
        if (breakDepartureMethod != Options.BreakDepartureType.ByGps) {
            // If the break departure action is set to some external event, we don't want to do anything
            // here.
            Stop activeBreak = ManifestHelper.currentOrNextStop(_manifest.getStops(), true);
            if (activeBreak != null && activeBreak.isArrived() &&
                    (activeBreak.getType().isABreak() ||
                            activeBreak.getType().isDelay() ||
                            activeBreak.getType().isALayover()) ) {
                return;
            }
        }

        // After a restore or reload the cluster may be missing, so it is rebuilt from the arrived
        // stop. A failure, or a reset to transit inside that method, ends this pass.
        if (_serviceCluster == null && !tryRecreateServiceCluster(_currentPosition)) {
            return;
        }

        // appendRoutePosition returning false is treated as the end of the dwell.
        if (!_serviceCluster.appendRoutePosition(_currentPosition)) {
            // The service area has expired. Depart the stops in range unless auto depart is disabled or the
            // current position is still within the radius of a stop or location in range.

            boolean stillInRange = !_options.isAutoDepartStopsEnabled();
            // stillInRange starts true when auto-depart is off, so the stops are never departed
            // automatically. Otherwise, staying inside the radius of any range stop or nearby
            // location keeps them.
            for (Stop stop : _stopsInRange) {
                if (_currentPosition.isInRadiusOf(stop)) {
                    stillInRange = true;
                    break;
                }
            }

            if (!stillInRange) {
                for (ServiceLocation location : _locationsInRange) {
                    if (_currentPosition.isInRadiusOf(location)) {
                        stillInRange = true;
                        break;
                    }
                }
            }

            if (!stillInRange) {
                // departStops may still decline, on a group stop or incomplete tasks; the state
                // then stays AtStop and the check repeats on the next position.
                departStops();
            }

        } else {
            // While the vehicle dwells, more stops around the cluster may join the range list.
            // They are not arrived one by one but are included when the group departs.
            if (_options.isAutoArriveStopsEnabled()) {
                if (_options.shouldUseCentroidArrivalDetection()) {
                    appendStopsInRange(_serviceCluster.getCurrentServicePoint(), _provider.getEmployee().getDutyStatus());
                }
                else {
                    for (RoutePosition position : _serviceCluster.getCurrentServicePoint().getPositions())
                        appendStopsInRange(position, _provider.getEmployee().getDutyStatus());
                }
            }

            // Moves to AtDestination only when the destination check passes and the required tasks
            // of every range stop are done; the task check can raise the tasks flag.
            if (isAtDestination() && areAllStopTasksComplete()) {
                setState(AutoArriveDepartState.State.AtDestination);
            }
        }

        fireStopsInRangeUpdate();
    }

    private void processAtUnknownStop() {
        // The current stationary point comes from the cached manifest, which addStationaryPoint
        // appends to.
        StationaryPoint unknownStop = ManifestHelper.currentStationaryPoint(_manifest.getStationaryPoints());
        // No open point means the unknown stop is gone, so range data is cleared and the vehicle
        // is treated as in transit.
        if (unknownStop == null) {
            _logger.debugFormat("Route %s is at Unknown Stop but no current stationary point exists. Resetting to InTransit",
                    _manifest.getRoute().getId());
            _stopsInRange.clear();
            _locationsInRange.clear();
            setState(AutoArriveDepartState.State.InTransitToStop);
            return;
        }

        // Rebuilds a missing cluster from the stationary point's start time and coordinate.
        if (_serviceCluster == null && !tryRecreateServiceClusterFromStationaryPoint(unknownStop)) {
            return;
        }

        // End of the dwell: the stationary point is closed at the cluster's departure time before
        // the cluster is discarded, since completeStationaryPoint reads that cluster.
        if (!_serviceCluster.appendRoutePosition(_currentPosition)) {
            completeStationaryPoint();
            setServiceCluster(null);
            _stopsInRange.clear();
            _locationsInRange.clear();
            setState(AutoArriveDepartState.State.InTransitToStop);
        } else {
            if (_options.isAutoArriveStopsEnabled()) {
                if (_options.shouldUseCentroidArrivalDetection()) {
                    appendStopsInRange(_serviceCluster.getCurrentServicePoint(), _provider.getEmployee().getDutyStatus());
                }
                else {
                    for (RoutePosition position : _serviceCluster.getCurrentServicePoint().getPositions())
                        appendStopsInRange(position, _provider.getEmployee().getDutyStatus());
                }

                // A nearby service location may become a new stop, turning the unknown stop into a
                // known one.
                createStopForLocationInRange(0);
            }

            // The stationary point is closed right after evaluateStopArrival, whether or not that
            // call changed the state.
            if (_stopsInRange.size() > 0) {
                evaluateStopArrival();
                completeStationaryPoint();
            } else if (isAtDestination()) {
                _logger.infoFormat("Route %s is at the destination with no stops in range, setting state to at destination",
                        _manifest.getRoute().getId());

                setState(AutoArriveDepartState.State.AtDestination);
                completeStationaryPoint();
            }
        }

        fireStopsInRangeUpdate();
    }

    private void processAtDestination() {
        // Leaving the destination radius before the route is arrived sends the engine back to
        // transit, toward the depot.
        if (!isAtDestination()) {
            _logger.debugFormat("Route %s was at the destination, but has since departed without arriving the route.",
                    _manifest.getRoute().getId());

            setState(AutoArriveDepartState.State.InTransitToDepot);
            return;
        }

        // With destination auto-arrive off, the state stays AtDestination and each position
        // repeats the check.
        if (_options.shouldAutoArriveDestination() == false) {
            _logger.debugFormat("Route %s is at the destination, but will not arrive due to regional settings.",
                    _manifest.getRoute().getId());
            return;
        }

        // The destination arrival is stamped with the current position's time.
        Date destinationArrivalTime = _currentPosition.getPositionTime();
        boolean projectedArrival = false;
        // Stops still in range at the destination are departed first, and their cluster also
        // decides whether the arrival counts as a projection.
        boolean proceedWithDeparture = _stopsInRange.size() > 0;

        if (proceedWithDeparture) {
            // The first range stop's actual arrival plus the planned service time of the range
            // stops is compared with the earliest acceptable route arrival. For example, departed
            // 08:00 with a 10-hour plan and an 80% minimum gives 08:00 plus 8 h, which is 16:00; a
            // cluster ending at 15:30 makes the arrival projected.
            long serviceTime = ManifestHelper.getTotalPlannedClusterDuration(_stopsInRange);

            long routeClusterDepartureProjected = _stopsInRange.get(0).getArrive().getActual().getTime() +
                    serviceTime;
            long timeRoutePlannedToTake = _manifest.getRoute().getArrive().getPlanned().getTime() -
                    _manifest.getRoute().getDepart().getPlanned().getTime();
            long minRouteArrival = _manifest.getRoute().getDepart().getActual().getTime() +
                    ((timeRoutePlannedToTake * _options.getMinimumRouteDurationPercent()) / 100);

            projectedArrival = routeClusterDepartureProjected < minRouteArrival;
            _logger.infoFormat("Route %s is at the destination, with projected cluster departure: %d, and minRouteArrivalTime: %d. Planned arrival time is: %s",
                    _manifest.getRoute().getId(), routeClusterDepartureProjected, minRouteArrival, _manifest.getRoute().getArrive().getPlanned());

            // departStops can decline on a group stop or incomplete tasks; the route arrival below
            // goes ahead either way.
            departStops();
        }

        // Any stop that is still current or upcoming blocks arrival unless auto-cancel is on.
        Stop currentOrNextStop = ManifestHelper.currentOrNextStop(_manifest.getStops(), false);
        if (currentOrNextStop != null) {
            if (_options.shouldAutoCancelStops()) {
                List<Stop> stops = _manifest.getStops();
                _logger.infoFormat("Route %s is at the destination, and will now cancel %d stops remaining on the route.",
                        _manifest.getRoute().getId(), stops.size());

                // Each stop whose arrive is not complete is cancelled, marked cancelled locally
                // and given actual sequence -1; the list is then sorted again by actual sequence.
                for (Stop stop : stops) {
                    if (!stop.getArrive().isComplete()) {
                        _logger.infoFormat("Cancelling incomplete stop:%d, source:%s", stop.getInternalStopId(), ManifestChangeSource.StateMachine);
                        _manipulator.cancelStop(stop, null, ManifestChangeSource.StateMachine);
                        stop.isCanceled(true);
                        stop.setActualSequence(-1);
                    }
                }

                Collections.sort(stops, Stop.ACTUAL_SEQUENCE_ORDER);
            } else {
                _logger.debugFormat("Route %s is at the destination, but will not arrive because there are stops remaining on the route.",
                        _manifest.getRoute().getId());

                // Without auto-cancel the route is not arrived, and this pass ends without a
                // broadcast.
                return;
            }
        }

        // Arrival happens once; after that, each position only broadcasts the range list again.
        if (!_manifest.getRoute().getArrive().isComplete()) {
            DataQuality dataQuality = DataQuality.GeoComputed;
            // Quality precedence: a projected arrival first, then a cluster arrival when stops
            // were in range, otherwise GeoComputed.
            if (projectedArrival) {
                dataQuality = DataQuality.AssumedFromProjection;
            }
            else if (proceedWithDeparture) {
                dataQuality = DataQuality.GeoComputedCluster;
            }

            // Delivery routes are arrived; any other route ends the day instead, with null as its
            // third argument.
            if (_manifest.getRoute().isDeliveryRoute()) {
                _manipulator.arriveRoute(_manifest.getRoute(), destinationArrivalTime, dataQuality, ManifestChangeSource.StateMachine);
            } else {
                _manipulator.endDay(_manifest.getRoute(), destinationArrivalTime, null, dataQuality, ManifestChangeSource.StateMachine);
            }

            _manifest.getRoute().getArrive().setActual(destinationArrivalTime);

            // Check to see if early route completion is allowed
            long postRouteTime = _manifest.getRoute().getPlannedPostRouteTime();
            // With no planned post-route time, the route is completed at the arrival time too,
            // unless required post-route tasks are incomplete. With a post-route time, it stays
            // arrived but not completed.
            if (postRouteTime == 0) {
                if (_options.shouldRequireTaskCompletionBeforeAutoDepart() && !_provider.getRouteTasksComplete(PerformedAt.PostRoute)) {
                    _areTasksIncomplete = true;
                    _logger.debugFormat("Route %s has no planned post route time but required tasks are not complete. Not completing at this time ",
                            _manifest.getRoute().getId());
                } else {
                    _logger.debugFormat("Route %s has no planned post route time, it will be completed at this time.",
                            _manifest.getRoute().getId());

                    _manipulator.completeRoute(_manifest.getRoute(), destinationArrivalTime, dataQuality, ManifestChangeSource.StateMachine);
                    // The cluster is discarded once the route is complete.
                    setServiceCluster(null);
                    _manifest.getRoute().getComplete().setActual(destinationArrivalTime);
                }
            } else {
                _logger.debugFormat("Route %s has a planned post route time of %d milliseconds, it will not be completed at this time.",
                        _manifest.getRoute().getId(), postRouteTime);
            }
        }

        fireStopsInRangeUpdate();
    }

    /**
     * Only delivery routes can return true here; for any other route the result is false.
     */
    private boolean isAtDestination() {
        Route route = _manifest.getRoute();

        if (route.isDeliveryRoute()) {
            ServiceLocation destination = route.getDestination();

            // An already arrived route counts as at the destination regardless of position.
            if (route.isArrived()) {
                return true;
            }

            if (destination != null && _currentPosition.isInRadiusOf(destination)) {
                if (route.getDepart().isComplete()) {

                    // Share of the planned route duration that has elapsed since the actual
                    // depart. For example, departed 08:00, planned 08:00 to 16:00, now 12:00 gives
                    // 4 h of 8 h, which is 50%; that is below an 80% minimum, so the route is not
                    // yet at the destination.
                    double percentElapsed = ((_currentPosition.getPositionTime().getTime() - route.getDepart().getActual().getTime()) * 100.0) /
                            (route.getArrive().getPlanned().getTime() - route.getDepart().getPlanned().getTime());

                    if (percentElapsed >= _options.getMinimumRouteDurationPercent()) {
                        // With stops in range, the vehicle must also have stayed past the first
                        // stop's arrival plus the planned service time of the range stops.
                        if (_stopsInRange.size() > 0) {
                            long serviceTime = ManifestHelper.getTotalPlannedClusterDuration(_stopsInRange);

                            long routeClusterDepartureProjected = _stopsInRange.get(0).getArrive().getActual().getTime() +
                                    serviceTime;
                            if (_currentPosition.getPositionTime().getTime() < routeClusterDepartureProjected) {
                                _logger.debugFormat("Route %s is at the destination location but the total planned service time for stop cluster has not elapsed. The route will not arrive at the destination at this time.",
                                        route.getId());

                                return false;
                            }
                        }

                        _logger.infoFormat("Route %s is at the destination location, and has elapsed %.2f%% of the planned route duration. The route will arrive at the destination at this time. Planned arrival time was: %s",
                                route.getId(), percentElapsed, route.getArrive().getPlanned());
                        return true;
                    } else {
                        _logger.debugFormat("Route %s is at the destination location, but has only elapsed %.2f%% of the planned route duration. The route " +
                                "will not arrive at the destination at this time. Planned arrival time is: %s, Projected is: %s",
                                route.getId(), percentElapsed, route.getArrive().getPlanned(), route.getArrive().getProjected());
                    }
                }
            }
        }

        // Also reached when the vehicle is outside the radius, the route is not departed, or the
        // destination is null.
        return false;
    }

    /**
     * The first point always goes in; each later point is compared with the point that has the
     * latest time.
     */
    private boolean tryAddTransitPoint(RoutePosition point) {
        if (_transitPoints.size() == 0) {
            _transitPoints.add(point);
            return true;
        }

        // A magnitude above the minimum transit speed means the vehicle is moving. The history is
        // reset to this point alone, and false tells the caller not to attempt a cluster.
        if (_transitPoints.get(_transitPoints.size() - 1).getMagnitudeTo(point) > _options.getMinimumTransitSpeed()) {
            // If the speed is above in transit speeds, we clear all existing transit points besides the current one.
            _transitPoints.clear();
            _transitPoints.add(point);
            return false;
        }

        // Inserted by position time, so a late fix lands in time order rather than at the end.
        CollectionUtil.insertSorted(_transitPoints, point, IRoutePosition.POSITION_TIME_ORDER);
        return true;
    }

    /**
     * Adds preview stops not already present, matched by internal id, then searches for locations,
     * which only happens while the stop list is empty. Returns whether any stop was added.
     */
    private boolean appendStopsInRange(IRoutePosition position, DutyStatus currentStatus) {
        int count = _stopsInRange.size();

        for (Stop stop : previewStopsInRange(position, currentStatus)) {
            boolean stopFound = false;
            for (Stop rangeStops : _stopsInRange) {
                if (rangeStops.getInternalStopId() == stop.getInternalStopId()) {
                    stopFound = true;
                }

                if (stopFound) {
                    break;
                }
            }

            if (!stopFound) {
                _stopsInRange.add(stop);
            }
        }

        // Runs even when stops were just added, but then returns at once because the stop list is
        // not empty.
        appendLocationsInRange(position);

        return _stopsInRange.size() != count;
    }

    private boolean appendLocationsInRange(IRoutePosition position) {
        // Locations are tracked only when the engine may create stops from them.
        if (!_options.shouldGenerateNewStops()) {
            return false;
        }

        // We won't search for nearby service locations if there's an applicable stop
        if (_stopsInRange.size() > 0) {
            return false;
        }

        int count = _locationsInRange.size();

        for (ServiceLocation location : previewLocationsInRange(position)) {
            boolean locationFound = false;
            for (ServiceLocation rangeLocation : _locationsInRange) {
                // Duplicates are detected with equalsIdentity rather than equals.
                locationFound = rangeLocation.equalsIdentity(location);
                if (locationFound) {
                    break;
                }
            }

            if (!locationFound) {
                _locationsInRange.add(location);
            }
        }

        return count != _locationsInRange.size();
    }

    /**
     * The index picks the location. The first three checks make this a no-op when generation is
     * off, a stop is already in range, or the index is out of bounds.
     */
    private boolean createStopForLocationInRange(int serviceLocationIndex) {
        if (!_options.shouldGenerateNewStops()) {
            return false;
        }

        // We won't create a stop if there's an applicable stop
        if (_stopsInRange.size() > 0) {
            return false;
        }

        if (_locationsInRange.size() <= serviceLocationIndex) {
            return false;
        }

        ServiceLocation location = _locationsInRange.get(serviceLocationIndex);
        // The manipulator creates the stop, placed next; that same object is then added to the
        // range list and to the cached manifest.
        Stop newStop = _manipulator.addStop(location, IManifestManipulator.NewStopPlacement.Next, ManifestChangeSource.StateMachine, QuantityItemSource.DRIVER_ADDED);
        CollectionUtil.insertSorted(_stopsInRange, newStop, Stop.ACTUAL_SEQUENCE_ORDER);

        // Shifts actual sequences at or after the new stop's and inserts the stop where the equal
        // one sat. New sequence 3 with stops 1,2,3,4 renumbers the last two to 4 and 5 and inserts
        // at index 2. If no equal sequence is found, the stop is inserted at index 0.
        int insertAt = 0;
        for (int i = 0; i < _manifest.getStops().size(); i++) {
            Stop stop = _manifest.getStops().get(i);

            if (stop.getActualSequence() >= newStop.getActualSequence()) {
                if (stop.getActualSequence() == newStop.getActualSequence()) {
                    insertAt = i;
                }

                stop.setActualSequence(stop.getActualSequence() + 1);
            }
        }

        _manifest.getStops().add(insertAt, newStop);
        return true;
    }

    /**
     * Not used for delivery routes. Walks the locations from last to first and calls
     * createStopForLocationInRange for each one that no range stop sits at; that method skips the
     * work once the range list holds any stop.
     */
    private boolean createStopsForAllLocationsInRange() {
        if (!_options.shouldGenerateNewStops()) {
            return false;
        }

        if (_manifest.getRoute().isDeliveryRoute()) {
            return false;
        }

        if (_locationsInRange.size() == 0) {
            return false;
        }

        int count = _stopsInRange.size();

        for (int i = _locationsInRange.size() - 1; i >= 0; i--) {
            ServiceLocation location = _locationsInRange.get(i);
            boolean stopExistsInRange = false;

            for (Stop rangeStop : _stopsInRange) {
                stopExistsInRange = rangeStop.getLocation().equalsIdentity(location);

                if (stopExistsInRange) {
                    break;
                }
            }

            if (!stopExistsInRange) {
                createStopForLocationInRange(i);
            }
        }

        return _stopsInRange.size() != count;
    }

    private List<ServiceLocation> previewLocationsInRange(IRoutePosition position) {
        RoutePosition refinedPosition;
        // Wraps any other IRoutePosition in a RoutePosition to get the radius test.
        if (position instanceof RoutePosition) {
            refinedPosition = (RoutePosition) position;
        } else {
            refinedPosition = new RoutePosition(position);
        }

        List<ServiceLocation> locationsInRange = new ArrayList<ServiceLocation>();

        // Candidates are the 15 closest locations to the coordinate; a null result yields an empty
        // list.
        List<ServiceLocation> possibleLocations = _provider.getClosestServiceLocations(refinedPosition.getCoordinate(), MAX_LOCATIONS_TO_RETRIEVE);
        if( possibleLocations != null) {
            for( ServiceLocation location : possibleLocations ) {
                if (refinedPosition.isInRadiusOf(location)) {
                    locationsInRange.add(location);
                }
            }
        }

        return locationsInRange;
    }

    private List<Stop> previewStopsInRange(IRoutePosition position, DutyStatus currentStatus) {
        RoutePosition refinedPosition;
        if (position instanceof RoutePosition) {
            refinedPosition = (RoutePosition) position;
        } else {
            refinedPosition = new RoutePosition(position);
        }

        List<Stop> stopsInRange = new ArrayList<Stop>();
        // The location tested starts at the route origin and moves to each stop's own location
        // when it has a coordinate. A stop without one is therefore tested against the last
        // located stop before it, or against the origin.
        ServiceLocation activeLocation = _manifest.getRoute().getOrigin();

        for (Stop stop : _manifest.getStops()) {
            if (stop.getDepart().isComplete()) {
                // If this stop is completely already, we don't have to worry about it.
                continue;
            }

            // Cancelled stops and unknown-type stops never count.
            if (stop.isCanceled()){
                continue;
            }

            if(stop.getType().isUnknown())
                continue;

            ServiceLocation stopLocation = stop.getLocation();
            if (stopLocation.getCoordinate().hasValue()) {
                // If this current stops has a valid coordinate, set it as the currently active stop and
                // test against it.
                activeLocation = stopLocation;
            }

            // When breaks arrive on a duty status change, off-duty stops are skipped while the
            // driver is off duty.
            if (_options.getBreakArrivalMethod() == Options.BreakArrivalType.OnDutyStatusChange &&
                (stop.getType().isOffDutyType() && currentStatus.isOnDuty() == false)) {
                continue;

            } else if (_options.shouldPushBreaksAndLayovers() &&
                (stop.getType().isABreak() ||
                    (stop.getType().isALayover() == true && stop.getLocation().getCoordinate().hasValue() == false) ||
                    stop.getType().isDelay())) {
                // When breaks and layovers are pushed, an unarrived break, an unarrived delay, or
                // an unarrived layover without a coordinate is skipped; arrived ones are still
                // tested against the radius.
                if (stop.getArrive().isComplete() == false) {
                    continue;
                }
            }

            // In-range stops are collected, and the scan goes on to later stops.
            if (refinedPosition.isInRadiusOf(activeLocation)) {
                stopsInRange.add(stop);
                continue;

            } else if (!_options.canAutoSequenceStops()) {
                // Without auto-sequencing, the first out-of-range stop ends the scan unless its
                // type passes isABWL and it is not a layover with a coordinate; such stops are
                // passed over and the scan continues.
                if (!stop.getType().isABWL() || (stop.getType().isALayover() == true && stopLocation.getCoordinate().hasValue())) {
                    break;
                }

            } else if (_options.shouldUsePlannedCoarrivalSeq() && stopsInRange.size() > 0) {
                // With planned co-arrival sequencing the same cut-off applies, but only after at
                // least one stop has been found.
                if (!stop.getType().isABWL() || (stop.getType().isALayover() == true && stopLocation.getCoordinate().hasValue())) {
                    break;
                }
            }
        }

        return stopsInRange;
    }

    private boolean tryRecreateServiceClusterFromStationaryPoint(StationaryPoint stationaryPoint) {
        // Builds two positions at the stationary point's coordinate: one at its start time and one
        // at that time plus the larger of the minimum unknown-stop and minimum service times, in
        // seconds. With 120 and 300, the second is 300000 ms later.
        RoutePosition firstPoint = new RoutePosition(stationaryPoint.getStartTime(),
                stationaryPoint.getCoordinate().getLatitudeRadians(),
                stationaryPoint.getCoordinate().getLongitudeRadians(),
                0);

        int minimumStopTime = Math.max(Options.getInstance().getMinimumUnknownStopTime(),
                Options.getInstance().getMinimumServiceTime());

        RoutePosition secondPoint = new RoutePosition(new Date(stationaryPoint.getStartTime().getTime() + minimumStopTime*1000),
                stationaryPoint.getCoordinate().getLatitudeRadians(),
                stationaryPoint.getCoordinate().getLongitudeRadians(),
                0);

        ArrayList<RoutePosition> positions = new ArrayList<>();
        positions.add(firstPoint);
        positions.add(secondPoint);

        _logger.debugFormat("Route %s has an unknown stop with no service cluster.  Forcibly creating service cluster based on stationary position.",
                _manifest.getRoute().getId());

        setServiceCluster(ServiceCluster.tryCreateServiceCluster(positions));
        return _serviceCluster != null;
    }

    private boolean tryRecreateServiceCluster(RoutePosition startingPosition) {
        Stop stop = null;
        // Sorted so that the arrived stop with the earliest sequence is chosen.
        Collections.sort(_stopsInRange, Stop.ACTUAL_SEQUENCE_ORDER);

        for (Stop actionStop : _stopsInRange) {
            // First, look to see if any job stop we will depart from has been arrived.
            if (actionStop.getArrive().isComplete()) {
                stop = actionStop;
                break;
            }
        }

        if (stop == null) {
            // We are in a completely odd state. The route is at service location but there aren't any
            // stops in range, or all of the stops in range have not been arrived. Behave as if the driver just
            // started leaving the area.

            _logger.debugFormat("Route %s is AtServiceLocation but there are no stops in range or none of the stops in range have been arrived at.  Resetting state to 'In Transit'.",
                    _manifest.getRoute().getId());

            // The state change makes processPosition dispatch to processInTransit for this same
            // position.
            _stopsInRange.clear();
            _locationsInRange.clear();
            setState(AutoArriveDepartState.State.InTransitToStop);
            return false;
        }

        // Outside the stop's service area, the dwell is rebuilt from the arrival time to now at
        // the current coordinates, with its length given explicitly: arrival 10:00 and position
        // 10:20 give 1200000 ms.
        if (!ServiceLocationUtil.isInServiceArea(stop.getLocation(), startingPosition.getCoordinate())) {
            // We have left the stop where we were arrived at.
            RoutePosition arrivePosition = new RoutePosition(stop.getArrive().getActual(),
                    startingPosition.getLatitude(),
                    startingPosition.getLongitude(),
                    0);

            ArrayList<RoutePosition> positions = new ArrayList<RoutePosition>();
            CollectionUtil.insertSorted(positions, arrivePosition, IRoutePosition.POSITION_TIME_ORDER);
            CollectionUtil.insertSorted(positions, startingPosition, IRoutePosition.POSITION_TIME_ORDER);

            _logger.debugFormat("Route %s has a stop arrive with no service cluster.  Forcibly creating service cluster based on service location.",
                    _manifest.getRoute().getId());

            setServiceCluster(ServiceCluster.tryCreateServiceCluster(positions,
                    startingPosition.getPositionTime().getTime() - stop.getArrive().getActual().getTime()));


        } else {
            // This stop location is still valid. Attempt to create a service cluster based on just this
            // stop arrival.
            Date minServiceEnd = new Date(stop.getArrive().getActual().getTime() + _options.getMinimumServiceTime() * 1000);

            // Inside the area: arrival 10:00 with a 300 s minimum gives 10:05. A position at 10:03
            // fails; one at 10:07 yields points at 10:00 and 10:05 at the stop's coordinate, plus
            // the current position at 10:07.
            if (minServiceEnd.compareTo(startingPosition.getPositionTime()) > 0) {
                _logger.debugFormat("Route %s has a stop arrive with no service cluster.  Failed attempting to create service cluster based on service location and minimum stop time because minimum service time has not been met.",
                        _manifest.getRoute().getId());
                // We haven't met the minimum service time yet.
                return false;

            } else {
                ArrayList<RoutePosition> inRange = new ArrayList<RoutePosition>();
                inRange.add(new RoutePosition(stop.getArrive().getActual(),
                        stop.getLocation().getCoordinate().getLatitudeRadians(),
                        stop.getLocation().getCoordinate().getLongitudeRadians(),
                        0));

                inRange.add(new RoutePosition(minServiceEnd,
                        stop.getLocation().getCoordinate().getLatitudeRadians(),
                        stop.getLocation().getCoordinate().getLongitudeRadians(),
                        0));

                CollectionUtil.insertSorted(inRange, startingPosition, IRoutePosition.POSITION_TIME_ORDER);

                _logger.debugFormat("Route %s has a stop arrive with no service cluster.  Creating service cluster based on service location and minimum stop time.",
                        _manifest.getRoute().getId());

                setServiceCluster(ServiceCluster.tryCreateServiceCluster(inRange));
            }
        }

        return _serviceCluster != null;
    }

    private void departStops() {
        // Departing is refused while any range stop is the current group stop; the state stays
        // AtStop.
        for (Stop stop : _stopsInRange) {
            if (stop.isCurrentGroupStop()) {
                _logger.warn("Cannot auto depart stop(s) as there is a current group stop");
                return;
            }
        }

        // Incomplete tasks also leave everything in place and raise the tasks flag.
        if (!areAllStopTasksComplete()) return;

        // New stops for nearby locations are created before the group depart so they are departed
        // with the cluster.
        createStopsForAllLocationsInRange();
        // Must run before the cluster is cleared, since it reads the cluster's arrival and
        // departure times.
        arriveAndDepartClusteredStops();

        setServiceCluster(null);
        _stopsInRange.clear();
        _locationsInRange.clear();
        setState(AutoArriveDepartState.State.InTransitToStop);
    }

    private void arriveAndDepartClusteredStops() {
        // Quality is chosen before the list is cleared; several stops count as a cluster.
        DataQuality dataQuality = (_stopsInRange.size() > 1) ? DataQuality.GeoComputedCluster : DataQuality.GeoComputed;

        Date arrival = _serviceCluster.getArrivalTime();
        Date departure = _serviceCluster.getDepartureTime();
        Options.ResequenceType resequenceType = Options.getInstance().getStopResequenceMethod();

        // All range stops are arrived and departed in one call with the cluster times; GeoComputed
        // is passed as the second quality.
        _manipulator.departGroupStop(_stopsInRange, arrival, departure, resequenceType, dataQuality, DataQuality.GeoComputed);

        _stopsInRange.clear();
        _locationsInRange.clear();

        // When distance is only accumulated in transit, post the locations recorded from the departure time on.
        if( ConfigurationManager.getInstance().getValue("ACCUMULTEDISTANCEONLYINTRANSIT", false) ) {
            // The start bound is one millisecond before the departure, so a location stamped
            // exactly at the departure is included; null is passed as the end bound.
            LocationDataAccess locDao = new LocationDataAccess(LocationDatabaseConnectionPool.getConnection());
            List<LocationWithDetails> locationsToPost =
                    locDao.getLocationsForInterval(new Date(_serviceCluster.getDepartureTime().getTime() - 1), null);

            for (LocationWithDetails location : locationsToPost) {
                _manipulator.updateLocation(location);
            }
        }
    }

    /**
     * Route states map onto the coarser engine states. The depot-transit route state becomes
     * InTransitToStop, and anything not listed becomes Unknown, which makes processPosition
     * rebuild the state.
     */
    private AutoArriveDepartState.State toAADState(Route.State state) {
        switch (state) {
            case RouteLoaded:
            case RouteStarted:
                return AutoArriveDepartState.State.AtOrigin;
            case InTransitToStop:
            case InTransitToDepot:
                return AutoArriveDepartState.State.InTransitToStop;

            case WaitingToServiceStop:
            case AtStop:
            case ServiceEnded:
            case AtGroupStop:
                return AutoArriveDepartState.State.AtStop;
            case RouteArrivedAtDepot:
            case RouteCompleted:
                return AutoArriveDepartState.State.AtDestination;
            case AtUnknownStop:
                return AutoArriveDepartState.State.AtUnknownStop;

            default:
                return AutoArriveDepartState.State.Unknown;
        }
    }

    /**
     * Each call builds a new state object even when the value is unchanged, so it also refreshes
     * the snapshot of range stops, sorted by actual sequence.
     */
    private void setState(AutoArriveDepartState.State newState) {
        if (_state.getState() != newState) {
            _logger.debugFormat("State is changing from %s to %s", _state.getState(), newState);
        }

        AutoArriveDepartState replacement = new AutoArriveDepartState();
        replacement.setState(newState);

        ArrayList<Stop> stopList = new ArrayList<Stop>();
        CollectionUtil.insertRangeSorted(stopList, _stopsInRange, Stop.ACTUAL_SEQUENCE_ORDER);
        replacement.setStopList(stopList);

        _state = replacement;
    }

    /**
     * Logs each service point of the outgoing cluster (time span in seconds, centroid and radius)
     * before replacing it, and returns the new cluster so callers can test it inline.
     */
    private ServiceCluster setServiceCluster(ServiceCluster cluster) {
        if (_serviceCluster != null) {
            _logger.debugFormat("ServiceCluster %d", _serviceCluster.hashCode());
            for (ServicePoint point : _serviceCluster.getServicePoints()) {
                RoutePosition initialPosition = point.getPositions().get(0);
                RoutePosition finalPosition = point.getPositions().get(point.getPositions().size() - 1);
                long pointTimeSpan = (finalPosition.getPositionTime().getTime() - initialPosition.getPositionTime().getTime()) / 1000;

                _logger.debugFormat("\tServicePoint %1$d spans %2$d..%3$d (%4$d seconds). Centroid: <%5$.6f,%6$.6f>; Radius: %7$.3f miles",
                        point.hashCode(),
                        initialPosition.getPositionTime().getTime(),
                        finalPosition.getPositionTime().getTime(),
                        pointTimeSpan,
                        point.getLatitude(),
                        point.getLongitude(),
                        point.getServiceRadius());
            }
        }

        _serviceCluster = cluster;
        return cluster;
    }

    /**
     * Records an open stationary point at the cluster's centroid, starting at the cluster's
     * arrival; does nothing without a cluster.
     */
    private boolean addStationaryPoint() {
        if (_serviceCluster == null) {
            return false;
        }

        StationaryPoint closedUnknownStop = new StationaryPoint();

        Coordinate coordinate = new Coordinate();
        // Centroid degrees are scaled by SpatialConstants.MillionthsToDecimalDegreesFactor and
        // truncated to int for Coordinate.
        coordinate.setLatitude((int) (_serviceCluster.getCurrentServicePoint().getLatitude() * SpatialConstants.MillionthsToDecimalDegreesFactor));
        coordinate.setLongitude((int) (_serviceCluster.getCurrentServicePoint().getLongitude() * SpatialConstants.MillionthsToDecimalDegreesFactor));
        closedUnknownStop.setCoordinate(coordinate);

        closedUnknownStop.setStartTime(_serviceCluster.getArrivalTime());

        _logger.infoFormat("Inserting stationary point %s", closedUnknownStop);
        _manipulator.addIndeterminateStationaryPoint(coordinate, _serviceCluster.getArrivalTime(), ManifestChangeSource.StateMachine);
        // Also added to the cached manifest so processAtUnknownStop finds it as the current
        // stationary point without a reload.
        _manifest.getStationaryPoints().add(closedUnknownStop);
        return true;
    }

    /**
     * Closes the open stationary point at the cluster's departure time, so callers must call it
     * before discarding the cluster.
     */
    private boolean completeStationaryPoint() {
        if (_serviceCluster == null) {
            return false;
        }
        _logger.debugFormat("Completing stationary point (start %s) (end %s)", _serviceCluster.getArrivalTime().getTime(),
                _serviceCluster.getDepartureTime().getTime());

        _manipulator.completeIndeterminateStationaryPoint(_serviceCluster.getDepartureTime(), ManifestChangeSource.StateMachine);
        return true;
    }

    /**
     * Always true when the task requirement is off. Otherwise, the first range stop with
     * incomplete tasks raises the tasks flag and makes it return false; an empty range list
     * passes.
     */
    private boolean areAllStopTasksComplete() {
        if (_options.shouldRequireTaskCompletionBeforeAutoDepart()) {
            for (Stop stop : _stopsInRange) {
                if (!_provider.getStopTasksComplete(stop)) {
                    _areTasksIncomplete = true;
                    _logger.debugFormat("Required tasks for stops in range have not been completed for Route %s. Auto Depart will not trigger",
                            _manifest.getRoute().getId());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Publishes the live range list both as the extra of a local broadcast and to the manipulator.
     */
    protected final void fireStopsInRangeUpdate() {
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).
                sendBroadcast(new Intent(ACTION_STOPS_IN_RANGE_UPDATE).putExtra(EXTRA_STOPS_IN_RANGE, _stopsInRange));

        _manipulator.setStopsInRange(_stopsInRange);
    }

    /**
     * Fields that saveState writes and restoreState reads back through Java serialization; every
     * type referenced must be Serializable for writeObject to succeed.
     */
    private static class StopPointState implements Serializable {
        private static final long serialVersionUID = -5899177123096144455L;

        RoutePosition currentPosition;
        RoutePosition lastLocationRequestPosition;
        ServiceCluster serviceCluster;
        List<RoutePosition> transitPoints;
    }
}
