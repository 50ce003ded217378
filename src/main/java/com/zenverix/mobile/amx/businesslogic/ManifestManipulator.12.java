package com.zenverix.mobile.amx.businesslogic;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceWriteDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.TaskDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.IManifestManipulator;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.DeviceStatusMessage;
import com.zenverix.mobile.base.messaging.entities.EndBreakMessage;
import com.zenverix.mobile.base.messaging.entities.EndDayMessage;
import com.zenverix.mobile.base.messaging.entities.EndTrackingMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.StartBreakMessage;
import com.zenverix.mobile.base.messaging.entities.StartTrackingRequestMessage;
import com.zenverix.mobile.base.messaging.entities.StartTrackingResponseMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateLineItemMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateOrderMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateStopMessage;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.BatteryInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

/**
 * Extends the base manifest manipulator with survey, task, tracking, break, device-status and
 * server-driven order changes. Each public write takes its own transaction from
 * DatabaseConnectionPool and returns it in a finally block. A transaction counts only if
 * setTransactionSuccessful is reached, so any early return or exception leaves nothing written.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper _messageHelper = new MessageHelper();
    private final ConfigurationManager _config = ConfigurationManager.getInstance();

    /**
     * Saves a survey response into the database
     * @param surveyResponse The survey response to save
     */
    public void saveSurveyResponse(SurveyResponse surveyResponse)
    {
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            FormControlInstanceWriteDataAccess dataAccess = new FormControlInstanceWriteDataAccess(connection);
            FormControlInstanceReadDataAccess readDataAccess = new FormControlInstanceReadDataAccess(connection);

            // the previously saved responses are replaced by the new ones
            List<FormControlInstance> problemSurveys =
                    readDataAccess.retrieveResponsesFor(surveyResponse.getSurveyAssignment(), false);

            List<FormControlInstance> activeSurveys =
                    readDataAccess.retrieveResponsesFor(surveyResponse.getSurveyAssignment(), true);

            // When no flagged-true responses exist yet, this save is the first for the assignment.
            // It is marked as started during the route only if a route is loaded.
            if (activeSurveys.size() == 0)
            {
                ManifestProvider manifestProvider = new ManifestProvider(connection);
                if (manifestProvider.hasLoadedRoute())
                {
                    SurveyAssignmentWriteDataAccess surveyAssignmentWriteDataAccess
                            = new SurveyAssignmentWriteDataAccess(connection);
                    surveyAssignmentWriteDataAccess.markStartedDuringRoute(surveyResponse.getSurveyAssignment());
                }
            }

            // The earlier flagged-false responses are removed in the same transaction as the
            // insert below, so a failed insert leaves them in place.
            for (FormControlInstance fci : problemSurveys)
            {
                dataAccess.delete(fci.getKey());
            }

            // Log the about to be persisted responses
            for (FormControlInstance instance : surveyResponse.getFormControlInstances())
            {
                _logger.debugFormat("Saving survey: Desc: " + instance.getFormControl().getDescriptor()
                        + ", RespType: " + instance.getResponseType().toString()
                        + ", FilePrefix: " + instance.getFilePrefix());
            }

            // now save the current set of responses to the database
            dataAccess.insertAll(surveyResponse.getFormControlInstances());

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // This runs only after the transaction ended without an exception, so the task is
        // recalculated against the responses just stored.
        final Task surveyTask =
                TaskHelper.getOrCreateSurveyTask(surveyResponse.getSurveyAssignment());
        TaskHelper.recalculateTask(surveyTask);
    }

    /**
     * Saves a task into the database.
     * @param task The task to save.
     */
    public void saveTask(Task task)
    {
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();
            TaskDataAccess access = new TaskDataAccess(connection);
            access.insert(task);
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Creates the pre-route and post-route survey tasks, the scan-on and scan-off tasks when
     * enabled, and the tasks for the remaining stops. The getOrCreate calls make a repeat run
     * reuse existing tasks.
     */
    private void createAllTasksForRoute()
    {
        final ManifestProvider provider = new ManifestProvider();

        final List<SurveyAssignment> dohSurveyAssignments =
                provider.getSurveyAssignmentsFor(PerformedAt.PreRoute, null, false);

        final List<SurveyAssignment> dehSurveyAssignments =
                provider.getSurveyAssignmentsFor(PerformedAt.PostRoute, null, false);

        for (SurveyAssignment surveyAssignment : dohSurveyAssignments)
        {
            TaskHelper.getOrCreateSurveyTask(
                    surveyAssignment, PerformedAt.PreRoute, null);
        }

        for (SurveyAssignment surveyAssignment : dehSurveyAssignments)
        {
            TaskHelper.getOrCreateSurveyTask(
                    surveyAssignment, PerformedAt.PostRoute, null);
        }

        if (RouteRules.isScanOnEnabled())
        {
            TaskHelper.getOrCreateRouteTask(PerformedAt.PreRoute, ScreenComponentType.ScanOn);
        }

        if (RouteRules.isScanOffEnabled())
        {
            TaskHelper.getOrCreateRouteTask(PerformedAt.PostRoute, ScreenComponentType.ScanOff);
        }

        final List<Stop> remainingStops = provider.getRemainingStops(true);

        for (Stop stop : remainingStops)
        {
            // only normal stops get tasks
            if (stop.getType().isANormalStop())
            {
                TaskHelper.recalculateStopTasks(stop);
            }
        }
    }

    @Override
    protected Stop addStop(DatabaseConnection connection, ServiceLocation location,
            IManifestManipulator.NewStopPlacement placement,
            ManifestChangeSource source, QuantityItemSource quantityItemSource)
    {
        // The base class creates the stop first, so the assignments below can be bound to it.
        Stop stop = super.addStop(connection, location, placement, source, quantityItemSource);

        final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess
                = new SurveyAssignmentReadDataAccess(connection);

        final List<SurveyAssignment> stopAssignments =
                surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.Stop, stop, false);

        // copy the default assignments into ones specific to the new stop
        final List<SurveyAssignment> assignments = new ArrayList<>();
        // Each matching assignment is recreated for the new stop, keeping its survey and equipment
        // keys. The copies travel only in the message and are not written here.
        for (SurveyAssignment dehAssignment : stopAssignments)
        {
            final SurveyAssignment assignment = new SurveyAssignment(PerformedAt.Stop, stop, dehAssignment.getSurveyKey(), dehAssignment.getEquipmentKey());
            assignments.add(assignment);
        }

        UpdateStopMessage updateStopMessage = new UpdateStopMessage(new StopWithOrdersWithLineItems(stop));
        updateStopMessage.setSurveyAssignments(assignments);
        // The stop update is queued before the location update. Both go on the caller's connection
        // and commit with the caller's transaction.
        _messageHelper.queueMessage(connection, updateStopMessage);

        final ManifestProvider manifestProvider = new ManifestProvider(connection);

        LocationWithDetails currentLocation = manifestProvider.getLastKnownLocation();
        if (currentLocation != null)
        {
            queueLocationUpdate(currentLocation, connection);
        }

        Analytics.getInstance().logEvent("addStop");

        return stop;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void endDay(DatabaseConnection connection, Route route, Date arrivalTime,
            ServiceLocationIdentity destinationIdentity, DataQuality dataQuality, ManifestChangeSource source)
    {
        // The base class runs with the destination as given. The fallback below affects only the
        // outgoing message.
        super.endDay(connection, route, arrivalTime, destinationIdentity, dataQuality, source);

        // without passive or single-mode tracking, a missing route-end location falls back
        // to the route's destination
        if (!RouteRules.isPassiveModeOnTrackEnabled()
                && !_config.getProductFamily().getConfiguration().isSingleModeTrackingSupported()
                && destinationIdentity == null)
        {
            destinationIdentity = route.getDestination();
        }

        EndDayMessage endDayMessage = new EndDayMessage();
        endDayMessage.setArrivalTime(arrivalTime);
        endDayMessage.setDataQuality(dataQuality);
        endDayMessage.setDestinationIdentity(destinationIdentity);

        // If no location is found for the event, no location update is queued. When one is found,
        // it is queued ahead of the end-day message.
        final LocationWithDetails location = getLocationForEvent(arrivalTime, source);
        if (location != null)
        {
            queueLocationUpdate(location, connection);
        }

        _messageHelper.queueMessage(connection, endDayMessage);

        Analytics.getInstance().logEvent("endDay");
    }

    public void requestStartTracking(Employee employee, Date invokedTime, DataQuality dataQuality) throws MessagingClientException, ManifestRequestException
    {
        _logger.infoFormat("\u200brequestStartTracking employee=%s, invokedTime=%s", employee, invokedTime);
        StartTrackingResponseMessage responseMessage;
        StartTrackingRequestMessage requestMessage = new StartTrackingRequestMessage();
        requestMessage.setUserId(employee.getId());
        requestMessage.setStartTime(invokedTime);
        requestMessage.setDataQuality(dataQuality);
        
        Message message;
        // Demo credentials get a locally built response, and no request reaches the server.
        if (DemoFactory.isDemoUserCredentials(employee.getCredentials()))
        {
            message = DemoMessenger.createStartTrackingResponse(employee);
        }
        else
        {
            message = MessageHelper.configureSimpleMessagingClient("requestStartTracking", _config)
                    .sendAndReceiveMessage(requestMessage);
        }
        // The settings and employee status change only after a valid response arrives. A messaging
        // failure leaves both untouched.
        responseMessage = _messageHelper.validateMessageType(message, StartTrackingResponseMessage.class, false);

        // updates global settings in memory here
        _config.updateUserSettings(responseMessage.getRegionOptions().getSettings());

        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            // The status is set on the caller's object before the write, so it stays OnDuty in
            // memory even if the transaction fails.
            employee.setStatus(Employee.EmployeeStatus.OnDuty);
            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(connection);
            employeeDataAccess.update(employee);
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void endTracking(Employee employee, Date endTime, DataQuality dataQuality)
    {
        _logger.infoFormat("endTracking at %s for %s", endTime, employee);
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(connection);
            // The status change and the queued message share one transaction, so both are stored
            // or neither is.
            employee.setStatus(Employee.EmployeeStatus.OffDuty);
            employeeDataAccess.update(employee);

            EndTrackingMessage endTrackingMessage = new EndTrackingMessage();
            endTrackingMessage.setUserId(employee.getId());
            endTrackingMessage.setEndTime(endTime);
            endTrackingMessage.setDataQuality(dataQuality);

            _messageHelper.queueMessage(connection, endTrackingMessage);

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void startBreak(Employee employee, Date startTime, DataQuality dataQuality)
    {
        _logger.info("startBreak for " + startTime);
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(connection);
            // This follows the same pattern as endTracking: the OnBreak status and the start-break
            // message commit together.
            employee.setStatus(Employee.EmployeeStatus.OnBreak);
            employeeDataAccess.update(employee);

            StartBreakMessage startBreakMessage = new StartBreakMessage();
            startBreakMessage.setUserId(employee.getId());
            startBreakMessage.setStartTime(startTime);
            startBreakMessage.setDataQuality(dataQuality);

            _messageHelper.queueMessage(connection, startBreakMessage);

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void endBreak(Employee employee, Date endTime, DataQuality dataQuality)
    {
        _logger.infoFormat("endBreak at %s for %s", endTime, employee);
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(connection);
            // Ending a break returns the employee to OnDuty, the same status tracking start sets.
            // The status and the message commit together.
            employee.setStatus(Employee.EmployeeStatus.OnDuty);
            employeeDataAccess.update(employee);

            EndBreakMessage endBreakMessage = new EndBreakMessage();
            endBreakMessage.setUserId(employee.getId());
            endBreakMessage.setResumeTime(endTime);
            endBreakMessage.setDataQuality(dataQuality);

            _messageHelper.queueMessage(connection, endBreakMessage);

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void updateDeviceStatus(BatteryInfo batteryInfo)
    {
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            ManifestProvider provider = new ManifestProvider(connection);
            // Without a loaded route, the transaction is never marked successful and no status
            // message is queued.
            if (provider.hasLoadedRoute())
            {
                DeviceStatusMessage message = new DeviceStatusMessage();

                // Only the battery fields of the device status are filled in here.
                message.getCurrentBattery().setCharge(batteryInfo.getCharge());
                message.getCurrentBattery().setChargeSource(batteryInfo.getChargingSource());
                message.getCurrentBattery().setChargeStatus(batteryInfo.getChargingStatus());
                message.getCurrentBattery().setCurrentHealth(batteryInfo.getHealth());

                _messageHelper.queueMessage(connection, message);
                connection.setTransactionSuccessful();
            }
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public void serverUpdateOrder(UpdateOrderMessage message)
    {
        final Order order = message.getOrderWithDetails().getOrder();
        final DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        String notificationMessage;

        try
        {
            final StopDataAccess stopDataAccess = new StopDataAccess(connection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(connection);

            // Server changes are dropped when the stop is missing, arrived or current. The early
            // return skips both the manifest-changed event and the notification.
            final Stop stop = stopDataAccess.retrieveByInternalStopId(order.getInternalStopId());
            if(stop == null)
            {
                _logger.debugFormat("unable to update order %s because it's associated stop no longer exists", order.getOrderId());
                return;
            }

            if(stop.isArrived() || stop.isCurrent())
            {
                _logger.debugFormat("unable to update order %s because it's stop is in progress or complete", order.getOrderId());
                return;
            }

            // Quantities are prepared before storage: the stop-level values from the message and
            // the order's own quantity.
            setupInitialQuantity(message.getStopModifiedValues(), DetailLevel.Stop);
            setupInitialQuantity(order.getQuantity(), DetailLevel.Order);

            final Order existingOrder = orderDataAccess.retrieveByIdentity(order);

            if(existingOrder == null)
            {
                _logger.debug("adding new order");
                // A new order is marked as dispatcher-added.
                order.setSource(QuantityItemSource.DISPATCHER_ADDED);
                orderDataAccess.insert(order);
            }
            else
            {
                _logger.debug("updating existing order");
                // An existing order keeps its stored key, so the update replaces that row instead
                // of adding a duplicate.
                order.getKey().setValue(existingOrder.getKey().getValue());
                orderDataAccess.update(order);
            }

            // The stop's quantity is replaced by the modified values sent with the message.
            stop.setQuantity(message.getStopModifiedValues());
            stopDataAccess.update(stop);

            connection.setTransactionSuccessful();

            // The text is built while the stop is in hand, but it is shown only after the
            // connection is returned.
            notificationMessage = ZenverixApplication.getInstance().getString((existingOrder == null) ?
                    R.string.order_added_message_format : R.string.order_updated_message_format,
                    order.getOrderId(), new StopPresenter(stop).getLongName());
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // The change event and notification follow the transaction, so listeners read committed
        // data.
        fireManifestChanged(ManifestChangeSource.Server);

        if(RouteRules.areVerboseStopUpdatesEnabled())
        {
            addNotification(Notification.Type.Update, "SYSTEM", notificationMessage);
        }
    }

    public void serverUpdateLineItem(UpdateLineItemMessage message)
    {
        final LineItem lineItem = message.getLineItem();
        final DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        String notificationMessage = null;

        try
        {
            final StopDataAccess stopDataAccess = new StopDataAccess(connection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
            final Stop stop = stopDataAccess.retrieveByInternalStopId(lineItem.getInternalStopId());

            if(stop == null)
            {
                _logger.debugFormat("unable to update line item because the specified stop (%d) does not exist.", lineItem.getInternalStopId());
                return;
            }

            if(stop.isArrived() || stop.isCurrent())
            {
                _logger.debugFormat("unable to update line item because on the current stop (%d)", stop.getInternalStopId());
                return;
            }

            // Unlike an order, a line item needs its order to exist already. Otherwise the update
            // is dropped.
            final Order order = orderDataAccess.retrieveByIdentity(lineItem);
            if(order == null)
            {
                _logger.debugFormat("unable to update the line item because the specified order (%s) does not exist on the stop (%d).",
                        lineItem.getOrderId(), lineItem.getInternalStopId());
                return;
            }

            // The stop, order and line item quantities are prepared at their own detail levels
            // before anything is stored.
            setupInitialQuantity(message.getStopModifiedValues(), DetailLevel.Stop);
            setupInitialQuantity(message.getOrderModifiedValues(), DetailLevel.Order);
            setupInitialQuantity(lineItem.getQuantity(), DetailLevel.LineItem);

            final LineItem existingLineItem = lineItemDataAccess.retrieveByIdentity(lineItem);

            if(existingLineItem == null)
            {
                _logger.debug("adding new line item");
                // A new line item is stored with the dispatcher-added source.
                lineItemDataAccess.insert(lineItem, QuantityItemSource.DISPATCHER_ADDED);
            }
            else
            {
                _logger.debug("updating existing line item");
                // Reusing the stored key makes this an update of the existing row.
                lineItem.getKey().setValue(existingLineItem.getKey().getValue());
                lineItemDataAccess.update(lineItem);
            }

            // The order and stop totals are replaced by the values sent with the message, not
            // recomputed here.
            order.setQuantity(message.getOrderModifiedValues());
            orderDataAccess.update(order);

            stop.setQuantity(message.getStopModifiedValues());
            stopDataAccess.update(stop);

            notificationMessage = ZenverixApplication.getInstance().getString(
                    (existingLineItem == null) ? R.string.line_item_added_message_format :
                            R.string.line_item_updated_message_format,
                    lineItem.getLineItemId(), new StopPresenter(stop).getLongName(), order.getOrderId());

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // This runs only if the transaction completed without an early return or exception.
        fireManifestChanged(ManifestChangeSource.Server);

        if(RouteRules.areVerboseStopUpdatesEnabled())
        {
            addNotification(Notification.Type.Update, "SYSTEM", notificationMessage);
        }
    }

    /**
     * Marks alerts of a specific proximity level for the specified stop as acknowledged.
     * @param stop  The stop the alerts belong to.
     * @param triggerProximity  The proximity to filter the alerts by.
     */
    public void acknowledgeAlertsForStop(IStopIdentity stop, Alert.TriggerProximity triggerProximity)
    {
        final DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            final AlertDataAccess alertDataAccess = new AlertDataAccess(connection);
            // Alerts at other proximity levels for the same stop are left as they are.
            alertDataAccess.acknowledgeAlerts(stop, triggerProximity);

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    private static void fireNotificationCountChanged(int correspondenceCount, int noteCount,
            int alertCount, int priorityCount)
    {
        // The priority count is not part of the unread total. For example, correspondence 3, notes
        // 1, alerts 2 and priority 4 give a total of 6, and the 4 is sent only as its own extra.
        int unreadTotal = alertCount + correspondenceCount + noteCount;

        Intent intent = new Intent("com.zenverix.mobile.amx.NotificationCountChanged")
            .putExtra("com.zenverix.mobile.amx.NotificationCount", unreadTotal)
            .putExtra("com.zenverix.mobile.amx.AlertCount", alertCount)
            .putExtra("com.zenverix.mobile.amx.CorrespondenceCount", correspondenceCount)
            .putExtra("com.zenverix.mobile.amx.NoteCount", noteCount)
            .putExtra("com.zenverix.mobile.amx.PriorityNotificationCount", priorityCount);

        // This is a local broadcast, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(intent);
    }

    public static void fireNotificationCountChanged(EnumMap<Notification.Type, Integer> notificationCounts)
    {
        fireNotificationCountChanged(
                notificationCounts.get(Notification.Type.Correspondence).intValue(),
                notificationCounts.get(Notification.Type.Note).intValue(),
                notificationCounts.get(Notification.Type.Alert).intValue(),
                notificationCounts.get(Notification.Type.PriorityCorrespondence).intValue());
    }
}
