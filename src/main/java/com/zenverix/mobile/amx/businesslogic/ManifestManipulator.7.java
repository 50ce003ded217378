package com.zenverix.mobile.amx.businesslogic;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.data.access.ApplicationStateDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceWriteDataAccess;
import com.zenverix.mobile.amx.data.access.GroupStopDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.LocationCommentsDataAccess;
import com.zenverix.mobile.amx.data.access.MessageDataAccess;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceHistoryDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.access.SignatureDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.data.demo.DemoMessenger;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.services.NavigationService;
import com.zenverix.mobile.amx.util.Alarm;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DeliveryDetailItem;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopCancelCode;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.VerificationDetailItem;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.DeliveryDetailMessage;
import com.zenverix.mobile.base.messaging.entities.LogOffMessage;
import com.zenverix.mobile.base.messaging.entities.StopArriveMessage;
import com.zenverix.mobile.base.messaging.entities.StopCancelMessage;
import com.zenverix.mobile.base.messaging.entities.StopDepartMessage;
import com.zenverix.mobile.base.messaging.entities.StopStartServiceMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateLineItemMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateOrderMessage;
import com.zenverix.mobile.base.messaging.entities.VerificationDetailMessage;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.Clock;
import com.zenverix.mobile.base.util.UsageDetails;
import java.util.Date;
import java.util.List;

public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    private final ILog _logger = LogManager.getLogger(ManifestManipulator.class.getSimpleName());

    private final MessageHelper _messageHelper = new MessageHelper();

    private final ConfigurationManager _config = ConfigurationManager.getInstance();

    @Override
    protected void departStop(DatabaseConnection connection, Stop stop, Date localDepartTime, DataQuality departTimeDataQuality, ManifestChangeSource source)
    {
        // The base class records the depart first. Everything below builds on that, and the leg
        // distance read next is reset only at the end of this method.
        super.departStop(connection, stop, localDepartTime, departTimeDataQuality, source);

        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        double legDistance = _tripComputer.getLegDistance(connection);
        // Converts the leg distance from meters to miles (1609.344 meters per mile) for the depart
        // message only; the stop keeps the raw value. For example, 3218.688 gives 2.0 miles.
        double distanceAsMiles  = legDistance / 1609.344;

        stop.setActualDistance(legDistance);
        stopDataAccess.updateActualDistance(stop, legDistance);

        sendStopSurveyResponseMessages(connection, stop);

        // Ends service at the depart time when the stop was departed without ending service, so
        // the messages below never describe a stop still in service.
        if (!stop.isServiceEnded())
        {
            endService(connection, stop, localDepartTime);
        }

        ManifestProvider manifestProvider = new ManifestProvider(connection);
        // Reloads the stop so the flags and sequence used below reflect what the base depart and
        // endService wrote.
        stop = manifestProvider.getStop(stop);

        if(_config.getProductFamily().getConfiguration().isVerificationHistorySupported())
        {
            List<VerificationDetailItem> verificationItems = manifestProvider.getModifiedVerificationDetails(stop, Quantity.ComponentPart.UnloadedForDelivery);
            if(verificationItems.size() > 0)
            {
                VerificationDetailMessage stopScans = new VerificationDetailMessage(VerificationDetailMessage.VerificationType.ScanOff,
                        VerificationDetailMessage.VerificationLocationType.Stop,
                        stop.getInternalStopId(), verificationItems);
                _messageHelper.queueMessage(connection, stopScans);
            }
        }

        StopDepartMessage departMessage = new StopDepartMessage();
        departMessage.setInternalStopId(stop.getInternalStopId());
        departMessage.setDepart(localDepartTime);
        departMessage.setDepartTimeDataQuality(departTimeDataQuality);
        departMessage.setConsignee(stop.getConsignee());
        departMessage.setSuspended(stop.isSuspended());

        // A group stop key of -1 means the stop belongs to no group, so no group stop id is sent.
        if(stop.getGroupStopKey() != null && stop.getGroupStopKey().getValue() != -1L)
        {
            departMessage.setGroupStopId(new GroupStopDataAccess(connection).retrieve(stop.getGroupStopKey())
                    .getGroupStopId());
        }

        if (stop.getType() == StopType.Delay)
        {
            // Delay stops force the depart message to be sent.
            departMessage.setForceSend(true);
        }

        departMessage.setDistance(distanceAsMiles);
        departMessage.setDistanceDataQuality(DataQuality.GeoComputed);

        // Signatures are queued only for stops that are not group stops, and before the depart
        // message, so they reach the queue ahead of it.
        if(!stop.isGroupStop())
        {
            queueStopSignatures(connection, stop);
        }

        _messageHelper.queueMessage(connection, departMessage);

        // queue a GPS location update for the depart event when a location is known
        LocationWithDetails location = getLocationForEvent(localDepartTime, source);
        if (location != null)
        {
            queueLocationUpdate(location, connection);
        }

        if (stop.getType().isABWL())
        {
            // turn off the alarm for the ABWL stop being departed
            Alarm alarm = new Alarm();
            // Leaving an ABWL stop cancels alarm 1.
            alarm.cancel(1);
        }

        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
        // Assumes a route exists. A missing route fails here on the next line.
        Route route = routeDataAccess.retrieveFirst();

        Stop nextStop = stopDataAccess.retrieveNextStop(false, route.getServerRouteKey().getValue());
        Stop referenceStopForNextStopToNavigate = null;

        if (nextStop != null)
        {
            referenceStopForNextStopToNavigate = stopDataAccess.retrieveByInternalStopId(nextStop.getOriginalInternalStopId());
        }

        // Auto-arrive applies only on delivery routes when this stop is a mid-stop break and the
        // next stop's original stop is suspended and sits directly before the break. For example,
        // a break at actual sequence 5 needs the suspended stop at 4.
        if ((route.getType() == Route.Type.Delivery) && stop.isMidStopBreak() && referenceStopForNextStopToNavigate != null &&
            referenceStopForNextStopToNavigate.isSuspended() && referenceStopForNextStopToNavigate.getActualSequence() == stop.getActualSequence() - 1)
        {
            // After a mid-stop break, automatically arrive at the continuation of the suspended stop
            // that came right before the break
            arriveStop(connection, nextStop, localDepartTime, departTimeDataQuality, source);
        }
        // otherwise start navigation to the next stop or the destination when auto navigation is enabled
        else if (!stop.getType().isUnknown() && RouteRules.isAutoNavigationEnabled(route))
        {
            ZenverixApplication application = ZenverixApplication.getInstance();
            if (nextStop != null)
            {
                NavigationService.startNavigationToStop(application, new StopIdentity(nextStop.getInternalStopId()));
            }
            else
            {
                // When the last stop is the destination, there is nothing further to navigate to.
                if(!route.getLastStopIsDestination())
                {
                    // no next stop: navigate to the route destination
                    NavigationService.startNavigationToDestination(application);
                }
            }
        }

        // remove signatures that are not attached to anything
        new SignatureDataAccess(connection).deleteAllUnusedSignatures();

        // Resetting after the depart message is built means the next leg starts at zero. Moving
        // this earlier would send a distance of 0.
        _tripComputer.resetLegDistance(connection);
    }

    /**
     * Departs a past stop, queuing modified delivery details, order or line item updates and the depart message.
     */
    private void departPastStop(DatabaseConnection connection, Stop stop, Date localDepartTime, DataQuality departTimeDataQuality, ManifestChangeSource source)
    {
        _logger.infoFormat("departStop Departing past stop %s, departTime: %s, source: %s", stop, localDepartTime, source);
        // A past stop carries no tracked leg distance, so 0 is stored and sent as driver entered
        // instead of geo computed.
        super.departStop(connection, stop, localDepartTime, departTimeDataQuality, source);
        StopDataAccess stopDataAccess = new StopDataAccess(connection);

        stop.setActualDistance(0);
        stopDataAccess.updateActualDistance(stop, 0);

        ManifestProvider manifestProvider = new ManifestProvider();

        if(RouteRules.areQuantitiesEnabled())
        {
            List<DeliveryDetailItem> deliveryItems = manifestProvider.getModifiedDeliveryDetails(stop, RouteRules.getCurrentDetailLevel());
            if (deliveryItems.size() > 0)
            {
                // Modified delivery details are queued before the order or line item updates and
                // the depart message.
                DeliveryDetailMessage deliveries = new DeliveryDetailMessage(PerformedAt.Stop, stop, RouteRules.getCurrentDetailLevel(), deliveryItems);
                _messageHelper.queueMessage(connection, deliveries);
            }
        }

        // Only one of order updates or line item updates is sent, chosen by the current detail
        // level. Any other level sends neither.
        if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order)
        {
            List<Order> modifiedOrders = new OrderDataAccess(connection).retrieveModifiedForStop(stop);
            for (Order order : modifiedOrders)
            {
                UpdateOrderMessage message = new UpdateOrderMessage();
                message.setOrderWithDetails(new OrderWithLineItems(order, null));
                _messageHelper.queueMessage(connection, message);
            }
        }
        else if (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem)
        {
            List<LineItem> modifiedLineItems = new LineItemDataAccess(connection).retrieveModifiedForStop(stop);
            for (LineItem item : modifiedLineItems)
            {
                UpdateLineItemMessage message = new UpdateLineItemMessage();
                message.setLineItem(item);
                _messageHelper.queueMessage(connection, message);
            }
        }

        StopDepartMessage departMessage = new StopDepartMessage();
        departMessage.setInternalStopId(stop.getInternalStopId());
        departMessage.setDepart(localDepartTime);
        departMessage.setDepartTimeDataQuality(departTimeDataQuality);
        departMessage.setConsignee(stop.getConsignee());
        departMessage.setDistance(0);
        departMessage.setDistanceDataQuality(DataQuality.DriverEntered);

        // Unlike a live depart, signatures are queued even for group stops.
        queueStopSignatures(connection, stop);

        // place depart message at end of queue
        _messageHelper.queueMessage(connection, departMessage);
    }

    private void arrivePastStop(DatabaseConnection connection, Stop stop, Date localArriveTime, DataQuality arriveTimeDataQuality, ManifestChangeSource source)
    {
        _logger.infoFormat("arriveStop Arriving at past stop %s", stop.getInternalStopId());

        // A past arrive queues its own arrive message here, after the base class records the
        // arrival.
        super.arriveStop(connection, stop, localArriveTime, arriveTimeDataQuality, source);

        StopArriveMessage stopArrive = new StopArriveMessage(stop.getInternalStopId(), localArriveTime, arriveTimeDataQuality);
        _messageHelper.queueMessage(connection, stopArrive);

        // For serviceable stops, service starts at the arrive time with the same data quality.
        if (stop.getType().isServiceable())
        {
            StopStartServiceMessage stopStartService = new StopStartServiceMessage(stop.getInternalStopId(), localArriveTime, -1L, arriveTimeDataQuality);
            _messageHelper.queueMessage(connection, stopStartService);
        }
    }

    @Override
    protected void cancelStop(DatabaseConnection connection, Stop stop, StopCancelCode cancelCode, ManifestChangeSource source)
    {
        Analytics.getInstance().logUsage(UsageDetails.UsageType.StopCancel);
        
        // Actuals are cleared before the base cancel runs.
        clearStopActuals(connection, stop);

        super.cancelStop(connection, stop, cancelCode, source);
        new SurveyAssignmentWriteDataAccess(connection).deleteAllFor(PerformedAt.Stop, stop);

        // Clear route and stop projections
        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
        // Cancelling changes the remaining sequence, so all route and stop projections are
        // dropped. Rebuilding them is left to later processing.
        routeDataAccess.clearProjections();
        Route route = routeDataAccess.retrieveFirst();

        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        stopDataAccess.clearAllProjections();

        // Update the last stop as the route destination
        if(route.getLastStopIsDestination())
        {
            // The new last stop is re-marked as the destination, after projections are cleared.
            updateLastStopAsDestination(connection, route);
        }

        StopCancelMessage stopCancelMessage = new StopCancelMessage();
        stopCancelMessage.setInternalStopId(stop.getInternalStopId());
        // With no cancel code, the message is sent without a code.
        if (cancelCode != null)
        {
            stopCancelMessage.setCode(cancelCode.getCode());
        }
        // The cancel time is read from the stop after the base cancel has run.
        stopCancelMessage.setCancelTime(stop.getCancelTime());
        _messageHelper.queueMessage(connection, stopCancelMessage);
    }

    @Override
    protected void updateLocation(DatabaseConnection connection, LocationWithDetails location)
    {
        super.updateLocation(connection, location);

        long locationTime = location.getReceived();

        ApplicationStateDataAccess applicationStateDataAccess = new ApplicationStateDataAccess(connection);
        // Defaults to 0, so the first fix after a reset is always sent.
        long LastUpdateTime = applicationStateDataAccess.getValueForName("LastGPSMessageSent", 0L);
        long consideredTime = (locationTime - LastUpdateTime);
        // Throttles GPS messages. The frequency is multiplied by 1000 to compare in the same units
        // as the received times. With a frequency of 30, a fix 29999 after the last sent one is
        // stored but not queued. If the clock goes backwards, the difference is negative, so
        // nothing is sent until it catches up.
        if (consideredTime >= RouteRules.getGpsFrequency() * 1000)
        {
            queueLocationUpdate(location, connection);
            applicationStateDataAccess.setValueForName("LastGPSMessageSent", locationTime);
        }
    }


    public void logOff(boolean ignoreMessagingExceptions) throws MessagingClientException 
    {
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();

            if(!DemoFactory.isDemo() && _config.getProductFamily().getConfiguration().isDriverLogoutActionSupported())
            {
                // The log-off message is queued only when a driver id is set.
                if(!_config.getDriverId().isEmpty())
                {
                    LogOffMessage logOffMessage = new LogOffMessage();
                    logOffMessage.setDriverId(_config.getDriverId());
                    logOffMessage.setEventTime(Clock.currentGMT());
                    _messageHelper.queueMessage(connection, logOffMessage);
                }
            }

            if(!DemoFactory.isDemo())
            {
                try
                {
                    // The background messenger is stopped while the queue is drained here, and
                    // restarted at the end of this block.
                    MessengerService.stop();
                    // Send any message currently in the pending queue or outbox before logging off
                    MessagingClient messagingClient = MessageHelper.configureMessagingClient("logOff", _config, null);
                    int totalMessages = messagingClient.getQueueCount();
                    _logger.infoFormat("LogOff. Sending %d queued messages before logging off route.", totalMessages);
                    boolean sentAll;
                    // Keeps sending batches while sendQueuedMessages reports true. The first false
                    // ends the drain, whatever is left.
                    do
                    {
                        sentAll = messagingClient.sendQueuedMessages();

                        if(sentAll)
                        {
                            _logger.debugFormat("LogOff. Remaining messages: %d", messagingClient.getQueueCount());
                        }
                    } while (sentAll);

                    _logger.infoFormat("LogOff. Finish sending messages. Remaining: %d, Total: %d",
                        messagingClient.getQueueCount(), totalMessages);
                }
                catch (MessagingClientException e)
                {
                    _logger.error("LogOff. Caught an messaging client exception when trying to log off: " + e.getMessage() + " Ignore: " + ignoreMessagingExceptions, e);
                    if (!ignoreMessagingExceptions)
                    {
                        // A rethrown exception is caught by the outer handler below. That skips
                        // MessengerService.start, the local cleanup and setTransactionSuccessful.
                        throw e;
                    }
                }
                catch (Exception e)
                {
                    _logger.error("LogOff. Caught an exception when trying to log off: " + e.getMessage(), e);
                }
                MessengerService.start();
            }

            // Pre-logout survey responses are queued before the survey tables are cleared.
            sendSurveyResponseMessages(connection, PerformedAt.PreLogout);
            new EmployeeDataAccess(connection).deleteAllAndResetSequence();
            new NotificationDataAccess(connection).deleteAllAndResetSequence();
            new ServiceLocationDataAccess(connection).deleteAllAndResetSequence();
            new LocationCommentsDataAccess(connection).deleteAllAndResetSequence();
            new ServiceHistoryDataAccess(connection).deleteAllAndResetSequence();
            new SurveyDataAccess(connection).deleteAllAndResetSequence();
            new FormControlDataAccess(connection).deleteAllAndResetSequence();
            new SurveyAssignmentWriteDataAccess(connection).deleteAllAndResetSequence();
            new FormControlInstanceWriteDataAccess(connection).deleteAllAndResetSequence();

            setLastLocationSync(connection, null);

            NotificationHelper.getInstance().cancelNotification();

            // The demo flag is cleared only after the demo checks above have used it.
            DemoFactory.setIsDemo(false);
            DemoMessenger.setRouteTenderState(RouteTenderState.None);

            // Reached only if every step above succeeds. Any exception leaves the transaction
            // unmarked.
            connection.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            _logger.error("LogOff. Caught an exception when logging off driver: " + e.getMessage(), e);
        }

        // Runs on success and failure. The connection is null if getTransaction threw.
        DatabaseConnectionPool.returnConnection(connection);

        // The logout broadcast and notification reset always happen, even when log-off failed.
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(new Intent("com.zenverix.mobile.amx.Logout"));
        fireNotificationCountChanged(0, 0, 0, 0);
        notifyNotificationContentChanged();
        clearImageFiles();
    }

    /**
     * Clears the route and all session data stored on the device, then broadcasts the logout.
     */
    public void terminateSession()
    {
        _logger.info("terminateSession called");
        // The route is reset before the transaction opens, so it stays reset even if the deletes
        // below fail.
        resetRoute();
        DatabaseConnection connection = null;
        try
        {
            connection = DatabaseConnectionPool.getTransaction();

            // Unlike logOff, this also deletes queued messages and equipment, and no messages are
            // sent first.
            new MessageDataAccess(connection).deleteAllAndResetSequence();
            new EmployeeDataAccess(connection).deleteAllAndResetSequence();
            new NotificationDataAccess(connection).deleteAllAndResetSequence();
            new ServiceLocationDataAccess(connection).deleteAllAndResetSequence();
            new LocationCommentsDataAccess(connection).deleteAllAndResetSequence();
            new ServiceHistoryDataAccess(connection).deleteAllAndResetSequence();
            new SurveyDataAccess(connection).deleteAllAndResetSequence();
            new FormControlDataAccess(connection).deleteAllAndResetSequence();
            new SurveyAssignmentWriteDataAccess(connection).deleteAllAndResetSequence();
            new FormControlInstanceWriteDataAccess(connection).deleteAllAndResetSequence();
            new EquipmentDataAccess(connection).deleteAllAndResetSequence();

            setLastLocationSync(connection, null);

            NotificationHelper.getInstance().cancelNotification();

            DemoFactory.setIsDemo(false);
            DemoMessenger.setRouteTenderState(RouteTenderState.None);

            // Exceptions are not caught here. The finally still returns the connection, but the
            // broadcast below is then skipped.
            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }

        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(new Intent("com.zenverix.mobile.amx.Logout"));
        fireNotificationCountChanged(0, 0, 0, 0);
        notifyNotificationContentChanged();
        clearImageFiles();
    }

    // Deletes the tendered route together with its stops, orders and line items
    public void clearTenderedRoute()
    {
        _logger.info("clearing tendered route.");
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();
        try
        {
            ManifestProvider manifestProvider = new ManifestProvider(connection);
            Route tenderedRoute = manifestProvider.getTenderedRoute();
            // Returning here still returns the connection through finally, without marking the
            // transaction successful.
            if (tenderedRoute == null)
            {
                return;
            }

            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);

            // Stops are found by the server route key, while the route itself is deleted by its
            // local key.
            List<Stop> stops = stopDataAccess.retrieveAllForRoute(tenderedRoute.getServerRouteKey().getValue());
            List<Order> orders = orderDataAccess.retrieveForStops(stops);
            List<LineItem> lineItems = lineItemDataAccess.retrieveForStops(stops);

            // Deletes children before parents: line items, then orders, then stops, then the
            // route.
            lineItemDataAccess.deleteAll(lineItems);
            orderDataAccess.deleteAll(orders);
            stopDataAccess.deleteAll(stops);
            new RouteDataAccess(connection).delete(tenderedRoute.getKey());

            connection.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }
}
