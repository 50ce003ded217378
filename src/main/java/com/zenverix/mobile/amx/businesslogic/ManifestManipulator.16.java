package com.zenverix.mobile.amx.businesslogic;

import android.database.Cursor;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.GroupStopDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteOptimizationDataAccess;
import com.zenverix.mobile.amx.data.access.StationaryPointDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentRuleDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.messaging.RouteOptimizationNotificationHelper;
import com.zenverix.mobile.base.autoarrivedepart.Options;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.StopSequenceResult;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyAssignmentRule;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.LogonMessage;
import com.zenverix.mobile.base.messaging.entities.RouteOptimizationResponseMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Provides functionality to manipulate the manifest into a desired state (adding/removing
 * stops, for example).
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper _messageHelper = new MessageHelper();
    private final ConfigurationManager _config = ConfigurationManager.getInstance();

    /**
     * Logs in a co-driver for the current route.  If there is already a co-driver
     * it will be removed.  Passing in null for newCoDriver will log out the current
     * co-driver.
     *
     * @param newCoDriver New co-driver to replace any existing co-driver.  Pass in null
     *                    to remove the existing co-driver.
     */
    protected void logonCoDriver(Employee newCoDriver)
    {
        // Set only after the transaction is marked successful, so the change events after the
        // finally block fire only for a change that was written. Exceptions are logged and
        // swallowed and leave this false.
        boolean changed = false;

        DatabaseConnection conn = null;

        try
        {
            conn = DatabaseConnectionPool.getTransaction();
            EmployeeDataAccess access = new EmployeeDataAccess(conn);

            // Get the current co driver
            Employee currentCoDriver = access.retrieveCoDriver();

            // Check to see if the current co driver is the same as the new one
            if ((newCoDriver == null && currentCoDriver != null) ||
                    (newCoDriver != null && !newCoDriver.equals(currentCoDriver)))
            {
                // On the else branch the outer condition guarantees currentCoDriver is non-null,
                // so the delete is safe.
                if (newCoDriver != null)
                {
                    // A newly logged-on co-driver is always stored off duty and as non-primary.
                    newCoDriver.setStatus(Employee.EmployeeStatus.OffDuty);
                    newCoDriver.setIsPrimary(false);
                    access.insert(newCoDriver);
                    _config.setCoDriverId(newCoDriver.getId());
                    // Queued on the same connection, so the logon message belongs to the same
                    // transaction as the insert.
                    LogonMessage message = createLogonMessage(newCoDriver.getCredentials(), true);
                    _messageHelper.queueMessage(conn, message);
                }
                else
                {
                    access.delete(currentCoDriver.getKey());
                    _config.setCoDriverId(null);
                }

                // Marked successful only when a change was made. When the co-driver is unchanged,
                // nothing is written and no events fire.
                conn.setTransactionSuccessful();

                changed = true;
            }
        }
        catch (Exception ex)
        {
            _logger.error("Failed to login co-driver", ex);
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }

        if (changed)
        {
            fireManifestChanged(ManifestChangeSource.External);
            fireRouteListChanged();
        }
    }

    /**
     * Logs out the co-driver from the current route.
     *
     * @param id The Id of the co-driver to logout
     */
    public void logoutCoDriver(String id)
    {
        DatabaseConnection conn = null;

        try
        {
            conn = DatabaseConnectionPool.getTransaction();
            EmployeeDataAccess access = new EmployeeDataAccess(conn);

            // Get the current co driver
            Employee currentCoDriver = access.retrieveById(id);

            if (currentCoDriver != null)
            {
                access.delete(currentCoDriver.getKey());
            }

            // Committed even when no employee matches the id. The events below still fire in that
            // case.
            conn.setTransactionSuccessful();

            // Fired before the connection is returned. The manifest event after the finally block
            // runs only when no exception propagates.
            fireRouteListChanged();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }

        fireManifestChanged(ManifestChangeSource.External);
    }

    /**
     * Stores a route optimization received from the server, auto-rejecting any pending one
     * and auto-rejecting the new one if it does not fit the current stop sequence.
     */
    public void processRouteOptimization(RouteOptimization routeOptimization)
    {
        // cancel any existing route optimization notification so that any new or existing route optimization is
        // processed and a new route optimization notification will be posted.
        RouteOptimizationNotificationHelper.getInstance().cancelCurrentNotification();

        DatabaseConnection conn = null;

        try
        {
            conn = DatabaseConnectionPool.getTransaction();

            ManifestProvider prov = new ManifestProvider(conn);
            RouteOptimizationDataAccess roda = new RouteOptimizationDataAccess(conn);

            RouteOptimization existingOptimization = prov.getPendingRouteOptimization();

            // Only one optimization is kept pending. Any earlier one is reported to the server as
            // AutoRejected and deleted before the new one is considered.
            if (existingOptimization != null)
            {
                RouteOptimizationResponseMessage message = new RouteOptimizationResponseMessage();
                message.setServerOptimizationKey(existingOptimization.getServerKey());
                message.setResponseStatus(RouteOptimization.Status.AutoRejected);
                _messageHelper.queueMessage(conn, message);
                roda.delete(existingOptimization.getKey());
            }

            // The new optimization is stored and announced only if its sequence fits the current
            // stops. Otherwise it is reported as AutoRejected straight away.
            if (prov.isStopSequenceValidForOptimization(routeOptimization.getSequenceList()))
            {
                roda.insert(routeOptimization);
                // showing notification to get driver's attention
                RouteOptimizationNotificationHelper.getInstance().showNotification();
            }
            else
            {
                RouteOptimizationResponseMessage message = new RouteOptimizationResponseMessage();
                message.setServerOptimizationKey(routeOptimization.getServerKey());
                message.setResponseStatus(RouteOptimization.Status.AutoRejected);
                _messageHelper.queueMessage(conn, message);
                roda.delete(routeOptimization.getKey());
            }

            conn.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }
    }

    /**
     * Accepts the proposed stop sequence.
     */
    public boolean acceptRouteOptimization(RouteOptimization optimization)
    {
        _logger.info("acceptRouteOptimization");

        // cancel the pending route optimization notification
        RouteOptimizationNotificationHelper.getInstance().cancelCurrentNotification();

        DatabaseConnection conn = null;
        boolean optionWasAccepted = false;

        try
        {
            conn = DatabaseConnectionPool.getTransaction();

            List<Long> sequence = optimization.getSequenceList();

            // Any result other than Updated is reported as AutoRejected, and the method returns
            // false.
            StopSequenceResult result = updateStopSequence(conn, sequence, ManifestChangeSource.Server);

            RouteOptimizationResponseMessage message = new RouteOptimizationResponseMessage();
            message.setServerOptimizationKey(optimization.getServerKey());
            if (result == StopSequenceResult.Updated)
            {
                message.setResponseStatus(RouteOptimization.Status.DriverAccepted);
                optionWasAccepted = true;
            }
            else
            {
                message.setResponseStatus(RouteOptimization.Status.AutoRejected);
            }
            _messageHelper.queueMessage(conn, message);

            // Deleted whether it was accepted or rejected, so the same optimization is never
            // offered again.
            RouteOptimizationDataAccess roda = new RouteOptimizationDataAccess(conn);
            roda.delete(optimization.getKey());

            conn.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }
        return optionWasAccepted;
    }

    /**
     * Marks the route optimization as declined or ignored.
     *
     * @param rejectionCode	If declined, a reason code could be entered for rejection.  Null if not applicable.
     */
    public void declineRouteOptimization(RouteOptimization optimization, RouteOptimization.Status rejectionStatus, RouteOptimizationRejectionReasonCode rejectionCode)
    {
        // cancel the pending route optimization notification
        RouteOptimizationNotificationHelper.getInstance().cancelCurrentNotification();

        DatabaseConnection conn = null;
        try
        {
            conn = DatabaseConnectionPool.getTransaction();

            RouteOptimizationResponseMessage message = new RouteOptimizationResponseMessage();

            // The status is passed through unchanged. The reason code may be null when it does not
            // apply.
            message.setResponseStatus(rejectionStatus);
            message.setServerOptimizationKey(optimization.getServerKey());
            message.setRejectionReasonCode(rejectionCode);
            _messageHelper.queueMessage(conn, message);

            RouteOptimizationDataAccess roda = new RouteOptimizationDataAccess(conn);
            roda.delete(optimization.getKey());

            conn.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }
    }

    /**
     * Processes the group stop signatures and queues the stop signature messages.
     */
    @Override
    protected void processGroupStopSignatures(DatabaseConnection connection, List<Stop> stops)
    {
        // Base processing runs first, then the stop signature messages are queued on the same
        // connection.
        super.processGroupStopSignatures(connection, stops);
        queueStopSignatures(connection, stops);
    }

    /**
     * Applies any modifications to manifest changes which require processing based on a change in
     * duty status (i.e. departing a stop for on-duty, or arriving at an unplanned break for off-duty)
     */
    private void dutyStatusChanged(DutyStatus previousStatus, DutyStatus newStatus,
                                   Date eventDateTimeUtc) {
        final ManifestChangeSource source = ManifestChangeSource.External;
        final DataQuality dataQuality = DataQuality.ComplianceSystem;

        _logger.info("Received duty status change. Duty status: " + newStatus + " previous duty status: " + previousStatus);

        // Ignore if we don't have a route
        ManifestProvider prov = new ManifestProvider();
        Route currentRoute = prov.getRoute();
        // A route counts as active only between its departure and its arrival.
        if (currentRoute == null || !currentRoute.isDeparted() || currentRoute.isArrived()) {
            _logger.debug("Ignoring duty status change because no route is active.");
            return;
        }

        // Get a list of stops we might be dealing with
        List<Stop> stopsToCheck = prov.getRemainingStops(true, currentRoute);
        // Stays null unless the first remaining stop has been arrived. Inside a group stop, an
        // arrived current off-duty stop later in the list may take its place.
        Stop currentStop = null;
        if (!stopsToCheck.isEmpty()) {
            // The first stop is the current one once it has been arrived
            final Stop firstStop = stopsToCheck.get(0);
            if (firstStop.isArrived()) {
                currentStop = firstStop;
            }

            if (firstStop.isCurrentGroupStop()) {
                // Starts at 1 because index 0 is the group stop itself. The first matching break
                // wins.
                for (int stopIndex = 1; stopIndex < stopsToCheck.size(); stopIndex++) {
                    final Stop stop = stopsToCheck.get(stopIndex);

                    if (stop.getType().isOffDutyType() && stop.isCurrent() && stop.isArrived()) {
                        currentStop = stop;
                        break;
                    }
                }
            }
        }
        final boolean isCurrentOffDutyStop = currentStop != null && currentStop.getType().isOffDutyType();

        switch (newStatus) {
            case DRIVE:
            case ON:
                // Going from one on-duty status to another is ignored. Otherwise only an arrived
                // off-duty stop is departed, and group-stop breaks use their own depart path.
                if (previousStatus.isOnDuty()) {
                    _logger.debug("Ignoring duty status change because previous and new status are both ON types (on/drive)");
                } else if (isCurrentOffDutyStop) {
                    if (currentStop.isCurrentGroupStop()) {
                        departGroupStopBreakDelay(currentStop, eventDateTimeUtc, dataQuality, source);
                    } else {
                        departStop(currentStop, eventDateTimeUtc, dataQuality, source);
                    }
                }
                break;

            case OFF:
            case SLEEP: // Off or sleep both place the driver at a break or overnight stop
                // Going off duty while already at a break or overnight stop is ignored, to avoid
                // stacking another break.
                if (isCurrentOffDutyStop) {
                    _logger.debug("Ignoring duty status change because current stop is an off duty stop.");
                } else {
                    // Remains Unspecified unless the current stop is suspended below.
                    NonServiceableStopPlacementMethod placementMethod = NonServiceableStopPlacementMethod.Unspecified;

                    // Only a normal, non-group current stop is departed or suspended before the
                    // break is arrived.
                    if (currentStop != null && !(currentStop.getType().isOffDutyType() || currentStop.isCurrentGroupStop())) {  // But lets see if we have a current stop and can use it
                        // Check to see if we should auto depart
                        if (!Options.getInstance().isAutoDepartStopsEnabled()) {
                            _logger.debug("Ignoring duty status change while at stop because auto departing stops is not enabled.");
                            // Returns without recording anything, so the duty change is not
                            // reflected on the manifest.
                            return;
                        }

                        // Check to see if tasks are completed
                        boolean tasksComplete = prov.getStopTasksComplete(currentStop);
                        _logger.debug("Departing or suspending current stop due to duty status change");

                        // First see if tasks aren't completed and we can suspend the stop
                        if (!tasksComplete && RouteRules.isSuspendStopAllowed(currentRoute, currentStop)) {
                            // Suspend the stop
                            placementMethod = NonServiceableStopPlacementMethod.SuspendCurrentStop;

                            // Suspend it
                            redeliverStop(currentRoute, currentStop, true);
                        } else {
                            // If tasks aren't complete
                            if (Options.getInstance().shouldRequireTaskCompletionBeforeAutoDepart() && !tasksComplete) {
                                // Suspend is not allowed or not configured, so we can't change the duty status
                                _logger.debug("Ignoring duty status change while at stop required tasks are not completed.");
                                // Departing with open tasks is refused when task completion is
                                // required, and nothing is recorded.
                                return;
                            }

                            // Tasks are complete so depart
                            departStop(currentStop, eventDateTimeUtc, dataQuality, source);
                        }
                    }

                    // We need to find the first un-arrived stop to mark as arrived
                    Stop nextStop = null;
                    // Reuses the first unarrived planned break, or a layover, as the place to
                    // arrive. Layovers with a usable coordinate are left for normal arrival.
                    for (Stop stop : stopsToCheck) {
                        // Layovers only qualify when they have no usable location
                        if (!stop.isArrived() && (stop.getType().isABreak() ||
                                (stop.getType().isALayover() &&
                                        (stop.getLocation() == null || !stop.getLocation().getCoordinate().hasValue())))) {
                            nextStop = stop;
                            break;
                        }
                    }

                    if (nextStop == null) {
                        // No placeholder found, so create a new non-serviceable stop
                        final boolean isPaid = RouteRules.designateUnplannedStopsAsPaid();
                        final StopType newStopType = isPaid ? StopType.PaidBreak : StopType.UnpaidBreak;
                        final StopType newOvernightType = isPaid ? StopType.PaidOvernight : StopType.UnpaidOvernight;

                        // OFF creates a break and SLEEP creates an overnight stop. Paid or unpaid
                        // follows the route rules.
                        nextStop = addNonServiceableStop(0L, newStatus == DutyStatus.OFF ? newStopType : newOvernightType, null, placementMethod, null, source);
                    }

                    // Inside a group stop, the break is added to the group stop instead of being
                    // moved in the route sequence.
                    if (currentStop != null && currentStop.isCurrentGroupStop()) {
                        updateGroupStop(
                                Collections.singletonList(
                                        Long.valueOf(nextStop.getInternalStopId())
                                ),
                                dataQuality,
                                new ArrayList<Stop>()
                        );

                        arriveGroupStopBreakDelay(nextStop, eventDateTimeUtc, dataQuality, source);
                    } else {
                        // Uses a plain connection separate from any transaction to read the
                        // current sequence.
                        StopDataAccess access = new StopDataAccess(DatabaseConnectionPool.getConnection());
                        List<Long> guids = access.retrieveStopSequence(false, false, currentRoute.getServerRouteKey().getValue());

                        // Move the new stop to the front of the sequence
                        Collections.rotate(guids.subList(0, (guids.indexOf(nextStop.getInternalStopId()) + 1)), 1);

                        // Update the sequence
                        updateStopSequence(guids, source);

                        arriveStop(nextStop, eventDateTimeUtc, dataQuality, source);
                    }
                }
                break;
            // Statuses other than DRIVE, ON, OFF and SLEEP are only logged.
            default:
                _logger.info("Ignoring unsupported duty status change. Duty status: " + newStatus);
                break;
        }
    }

    /**
     * Associates the stationary point with a physical location in the database.
     * @param point The location to register
     */
    public void updateStationaryPoint(StationaryPoint point)
    {

        DatabaseConnection conn = null;
        try
        {
            // A single update, so a plain connection is used rather than a transaction.
            conn = DatabaseConnectionPool.getConnection();

            StationaryPointDataAccess access = new StationaryPointDataAccess(conn);
            access.update(point);
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(conn);
        }
    }

    /**
     * Evaluate a set of dynamic survey rules that find location based data and
     * instantiates SurveyAssignments for them if they don't already exist
     * @return true if changes were made to the SurveyAssignments table
     */
    public boolean evaluateDynamicSurveyAssignmentRules()
    {
        List<Long> affectedStops = new ArrayList<Long>();
        boolean changeMade = false;

        DatabaseConnection conn = null;
        Cursor cursor = null;
        try
        {
            conn = DatabaseConnectionPool.getTransaction();

            // If we have no rules, no work to be done
            List<SurveyAssignmentRule> rules = (new SurveyAssignmentRuleDataAccess(conn)).retrieveAll();
            if (rules.size() == 0)
            {
                // Returns before setTransactionSuccessful. The finally block still hands the
                // connection back, and no change events fire.
                return false;
            }

            SurveyAssignmentReadDataAccess assignmentAccess = new SurveyAssignmentReadDataAccess(conn);
            SurveyAssignmentWriteDataAccess writeAssignmentAccess = new SurveyAssignmentWriteDataAccess(conn);
            LineItemDataAccess lineItemAccess = new LineItemDataAccess(conn);
            OrderDataAccess orderAccess = new OrderDataAccess(conn);
            StopDataAccess stopAccess = new StopDataAccess(conn);

            List<SurveyAssignment> existingDynamicAssignments = assignmentAccess.retrieveDynamicAssignments();
            List<SurveyAssignment> newDynamicAssignments = new ArrayList<SurveyAssignment>();

            // Each rule may have 0-n secondary keys it applies to
            for (SurveyAssignmentRule rule : rules)
            {
                List<Long> secondaryKeysAppliable = new ArrayList<Long>();

                try
                {
                    // The first column of each row is read as a long key. A rule whose query fails
                    // is logged and yields no keys, and the remaining rules are still evaluated.
                    cursor = conn.rawQuery(rule.getAssignmentQuery(), null);
                    while (cursor.moveToNext())
                    {
                        secondaryKeysAppliable.add(cursor.getLong(0));
                    }
                }
                catch (Exception ex)
                {
                    _logger.error("Caught an exception when evaluating survey rule: " + rule, ex);
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                        // Reset so the next rule's finally block never closes an already-closed
                        // cursor.
                        cursor = null;
                    }
                }

                // Take the list of appliable secondary keys and look up stop info on each one
                for (Long secondaryKey : secondaryKeysAppliable)
                {
                    // Stays 0, with no order or line item, when performedAt matches none of the
                    // branches below.
                    long stopGuid = 0L;
                    String orderId = null;
                    String lineItemId = null;
                    // Existing system converts the matching results to the correct stop guid
                    if (rule.getPerformedAt() == PerformedAt.LineItem)
                    {
                        LineItem lineItem = lineItemAccess.retrieve(new PrimaryKey(secondaryKey));
                        stopGuid = lineItem.getInternalStopId();
                        orderId = lineItem.getOrderId();
                        lineItemId = lineItem.getLineItemId();
                    }
                    else if (rule.getPerformedAt() == PerformedAt.Order)
                    {
                        Order order = orderAccess.retrieve(new PrimaryKey(secondaryKey));
                        stopGuid = order.getInternalStopId();
                        orderId = order.getOrderId();
                    }
                    else if (rule.getPerformedAt() == PerformedAt.Stop
                            || rule.getPerformedAt() == PerformedAt.StopOrGroup)
                    {
                        Stop stop = stopAccess.retrieve(new PrimaryKey(secondaryKey));

                        // Only allow it to run on normal stops
                        if (!stop.getType().isANormalStop())
                        {
                            // Keys that resolve to non-normal stops produce no assignment.
                            continue;
                        }

                        stopGuid = stop.getInternalStopId();
                    }

                    SurveyAssignment newAssignment = new SurveyAssignment(rule.getPerformedAt(), new StopIdentity(stopGuid), rule.getSurveyKey(), new PrimaryKey(), orderId, lineItemId);
                    newAssignment.setGeneratedDynamically(true);

                    // Duplicates across and within rules are dropped using SurveyAssignment
                    // equality.
                    if (!newDynamicAssignments.contains(newAssignment))
                    {
                        newDynamicAssignments.add(newAssignment);
                    }
                }
            }

            /*
                Add any assignments that did not exist before
             */
            com.zenverix.mobile.base.businesslogic.ManifestProvider provider = new com.zenverix.mobile.base.businesslogic.ManifestProvider(conn);
            for (SurveyAssignment newAssignment : newDynamicAssignments)
            {
                // Only assignments not already stored are written. Invalid ones are logged,
                // skipped and do not count as a change.
                if (!existingDynamicAssignments.contains(newAssignment))
                {
                    // If the new assignment isn't valid, don't save it
                    if (!provider.isAssignmentValid(newAssignment))
                    {
                        _logger.warnFormat("Invalid dynamic form assignment %s", newAssignment);
                        continue;
                    }

                    _logger.infoFormat("Adding survey assignment %s", newAssignment.toString());
                    writeAssignmentAccess.insert(newAssignment);

                    // Stop ids -1 and 0 are not tracked for task recalculation, and each stop is
                    // listed at most once.
                    if (newAssignment.getInternalStopId() != -1L && newAssignment.getInternalStopId() != 0L && !affectedStops.contains(newAssignment.getInternalStopId()))
                    {
                        affectedStops.add(newAssignment.getInternalStopId());
                    }

                    changeMade = true;
                }
            }

            // See if any of our existing assignments are no longer valid in the new list
            for (SurveyAssignment existingAssignment : existingDynamicAssignments)
            {
                // Any existing dynamic assignment not produced by this evaluation is deleted. This
                // includes assignments from a rule whose query threw, because that rule
                // contributed no keys.
                if (!newDynamicAssignments.contains(existingAssignment))
                {
                    _logger.infoFormat("Removing survey assignment %s", existingAssignment.toString());
                    writeAssignmentAccess.delete(existingAssignment.getKey());
                    changeMade = true;
                }
            }

            // If we made a change, we need to re-save the stop/group stop tasks
            if (changeMade)
            {
                // Only the active group stop's assignments are refreshed here. Individual stops
                // are recalculated after the commit.
                GroupStopDataAccess groupStopAccess = new GroupStopDataAccess(conn);
                GroupStop activeGroupStop = groupStopAccess.getActiveGroupStop();
                if (activeGroupStop != null)
                {
                    this.updateStopOrGroupSurveyAssignments(conn, activeGroupStop.getKey());
                }
            }

            conn.setTransactionSuccessful();
        }
        finally
        {
            // The connection can be null if getTransaction threw.
            if (conn != null)
            {
                DatabaseConnectionPool.returnConnection(conn);
            }
        }

        // If we made a change, notify it!
        if (changeMade)
        {
            // Runs after the connection is returned, using a separate provider.
            ManifestProvider manProv = new ManifestProvider();
            for (Long guid : affectedStops)
            {
                Stop stop = manProv.getStop(guid);
                if (stop != null)
                {
                    // This is an easy way to clean up the tasks and set the correct edit flag for updating the host
                    TaskHelper.recalculateStopTasks(stop);
                }
            }

            // Fired once, after all affected stops are recalculated.
            fireSurveyAssignmentsChanged();
        }

        return changeMade;
    }
}
