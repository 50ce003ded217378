package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.DeliveryDetailItem;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.DeliveryDetailMessage;
import com.zenverix.mobile.base.messaging.entities.DriverResetRouteRequestMessage;
import com.zenverix.mobile.base.messaging.entities.DriverResetRouteResponseMessage;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.RouteStartMessage;
import com.zenverix.mobile.base.messaging.entities.TextMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateLineItemMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateOrderMessage;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.UsageDetails;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

/**
 * The ManifestManipulator class applies changes to the manifest that result from
 * driver actions or server messages.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    private final IModuleProvider<IComplianceModule> _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
    
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");

    private final MessageHelper _messageHelper = new MessageHelper();
    private final ConfigurationManager _config = ConfigurationManager.getInstance();


    
    /**
     * Performs the local reset route manipulation and then the server reset route messaging.
     *
     * @return Whether or not the dispatcher has allowed a route reset
     * @throws MessagingClientException
     */
    public boolean driverResetRoute() throws MessagingClientException, ManifestRequestException
    {
        // The local reset happens before the server is asked. The route stays reset even when the
        // server refuses, returns an error, or sends an unexpected reply.
        resetRoute();

        DriverResetRouteRequestMessage requestMessage = new DriverResetRouteRequestMessage();

        PrimaryKey serverRouteKey = new ManifestProvider().getServerRouteKey();

        Message responseMessage;
        if (DemoFactory.isDemo())
        {
            // Demo mode builds a granting response locally and never contacts the server.
            responseMessage = new DriverResetRouteResponseMessage();
            DriverResetRouteResponseMessage typedResponseMessage = (DriverResetRouteResponseMessage) responseMessage;

            // Add message type options here if needed for testing
            typedResponseMessage.setIsReset(true);
        }
        else
        {
            // Demo Mode will not get past this point as it goes to the server
            try
            {
                // The background messenger is stopped while this method drains the queue itself.
                MessengerService.stop();

                // Drain the queue
                MessagingClient messagingClient = MessageHelper.configureMessagingClient("driverResetRoute", _config, serverRouteKey);
                int queueMessageCount = messagingClient.getQueueCount();
                _logger.infoFormat("DriverResetRoute. Sending %d queued messages before resetting route.", queueMessageCount);

                boolean messagesSucceeded;
                // Repeats until sendQueuedMessages reports false. It runs at least once, and
                // whatever is still queued at that point stays queued while the reset request is
                // sent anyway.
                do
                {
                    messagesSucceeded = messagingClient.sendQueuedMessages();
                    if (messagesSucceeded)
                        _logger.debugFormat("DriverResetRoute. Remaining: %d", messagingClient.getQueueCount());

                } while (messagesSucceeded);

                int finalQueueMessageCount = messagingClient.getQueueCount();
                _logger.infoFormat("DriverResetRoute. Finish sending messages. Remaining: %d, Total: %d", finalQueueMessageCount, queueMessageCount);
            }
            catch (Exception ex)
            {
                // Draining failures are only logged. The reset request below is still sent, and
                // the local reset has already happened.
                _logger.error("DriverResetRoute. Caught an exception when trying to reset route: " + ex.getMessage(), ex);
            }

            // Runs outside the try, so the background messenger is restarted even when draining
            // threw.
            MessengerService.start();

            // Create and use new messaging client for sending driverResetRoute message
            MessagingClient messagingClient = MessageHelper.configureSimpleMessagingClient("driverResetRoute", _config, serverRouteKey);
            _logger.info("DriverResetRoute. Using new messaging client for sending driver reset route message.");
            // Send and wait for response
            responseMessage = messagingClient.sendAndReceiveMessage(requestMessage);
        }

        // There are three outcomes. The server's isReset value is returned, an ErrorMessage
        // becomes a ManifestRequestException, and any other reply type returns false.
        if (MessageType.DriverResetRouteResponse == responseMessage.getType())
        {
            DriverResetRouteResponseMessage typedResponseMessage = (DriverResetRouteResponseMessage) responseMessage;
            _logger.infoFormat("Driver reset route response is %b", typedResponseMessage.isReset());
            return typedResponseMessage.isReset();
        }
        else if (MessageType.ErrorMessage == responseMessage.getType())
        {
            ErrorMessage typedResponseMessage = (ErrorMessage) responseMessage;
            _logger.errorFormat("Error returned by driver reset route request: %s", typedResponseMessage.getMessage());
            throw new ManifestRequestException(typedResponseMessage);
        }
        else
        {
            _logger.errorFormat("Response to DriverResetRouteRequest was not DriverResetRouteResponse or Error. Type: %s", responseMessage.getType().toString());
            return false;
        }
    }
    
    /**
     * No route info (route id) passed in the message, local reset only.
     * Reset the route and tell the UI.
     *
     * The reset is passed to RouteActivity both as an activity launch with extras
     * and as a local broadcast.
     */
    public void serverRouteReset(boolean isForcedComplianceLogOff, String errorMessage)
    {
        _logger.info("serverRouteReset");

        // With no route loaded nothing is reset, launched, broadcast or recorded as a
        // notification.
        if (new ManifestProvider().getRouteState() == Route.State.NoRouteLoaded)
        {
                _logger.info("Ignoring serverRouteReset because no route is loaded");
            return;
        }

        resetRoute();

        boolean isComplianceModuleInstalled = _complianceModuleProvider.isModuleInstalled(ZenverixApplication.getInstance().getApplicationContext());
        boolean isAutoLogOffEnabled = RouteRules.isAutoLogOffEnabled(isComplianceModuleInstalled);
        
        final String eventName = "com.zenverix.mobile.amx.ServerRouteReset";
        final String forceLogOffKey = eventName + "ForceLogOff";
        final String errorMessageKey = eventName + "ErrorMessage";
        
        // If explicit logoff requested from the server or logoff is required due to compliance
        boolean isForceLogOff = isForcedComplianceLogOff || isAutoLogOffEnabled;
        
        // The broadcast and the activity launch carry the same two extras under the same keys, so
        // either receiver reads eventName + "ForceLogOff" and eventName + "ErrorMessage".
        Intent intent = new Intent(eventName)
            .putExtra(forceLogOffKey, isForceLogOff)
            .putExtra(errorMessageKey, errorMessage);

        Context context = ZenverixApplication.getInstance();
        
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an Activity.
        Intent appIntent = new Intent(context, RouteActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(forceLogOffKey, isForceLogOff)
            .putExtra(errorMessageKey, errorMessage);  
        
        context.startActivity(appIntent);
        
        // Broadcast intent to notify listening activities
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        addNotification(Notification.Type.Note, context.getString(R.string.system),
                getString(R.string.route_reset_by_dispatcher), true);
    }
    
    /**
     * Update the database to mark the stop as canceled without adding a notification.
     * 
     * @param stopId the internal stop id of the stop that should be canceled.
     * @param plannedDepartureTime
     * @param plannedArrivalTime
     * @param plannedCompletionTime
     */
    private void serverCancelStop(long stopId, Date plannedArrivalTime, Date plannedDepartureTime, Date plannedCompletionTime)
    {
        // Passes -1 and false, so no notification is added. The manifest change event then fires
        // only if planned route times were modified.
        serverCancelStop(-1, stopId, false, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime);
    }
    
    /**
     * Update the database to mark the stop as canceled and alert the UI.
     * 
     * @param notificationId the id of the notification that caused this stop to be
     * cancelled. -1 if one should be generated locally
     * @param stopId the internal stop id of the stop that should be canceled.
     * @param plannedDepartureTime
     * @param plannedArrivalTime
     * @param plannedCompletionTime
     */
    public void serverCancelStop(int notificationId, long stopId, Date plannedArrivalTime, Date plannedDepartureTime, Date plannedCompletionTime)
    {
        serverCancelStop(notificationId, stopId, true, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime);
    }
    
    // All canceled stop logic goes through this. It may or may not add a notification or 
    // fire the manifest changed event. 
    private void serverCancelStop(int notificationId, long stopId, boolean isAddNotification, Date plannedArrivalTime, Date plannedDepartureTime, Date plannedCompletionTime)
    {
        _logger.infoFormat(
            "serverCancelStop NotificationId: %d, StopId: %d, PlannedArrivalTime: %s, PlannedDepartureTime: %s, PlannedCompletionTime: %s",
            notificationId,
            stopId, 
            plannedArrivalTime, 
            plannedDepartureTime, 
            plannedCompletionTime);
        
        boolean modified = false;
        DatabaseConnection transaction = null;
        String stopCanceledString = null;
        try
        {
            transaction = DatabaseConnectionPool.getTransaction();
            // Without an active route nothing is written, marked successful or fired.
            Route activeRoute = new RouteDataAccess(transaction).retrieveFirst();
            if (activeRoute != null)
            {
                StopDataAccess stopDao = new StopDataAccess(transaction);
                Stop stop = stopDao.retrieveByInternalStopId(stopId);
                if (stop != null)
                {
                    // Stops that are already canceled, current or arrived are not canceled again.
                    // Only the planned route times are applied, and the transaction is marked
                    // successful only when they changed.
                    if (stop.isCanceled() || stop.isCurrent() || stop.isArrived())
                    {
                        _logger.infoFormat("serverCancelStop stop with internal id %d was already canceled or arrived", stopId);
                        
                        // It's possible this will want to store times that are the same as the db set?
                        if (updateRoutePlannedTimesIfSet(transaction, activeRoute, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime))
                        {
                            modified = true;
                            transaction.setTransactionSuccessful();
                        }
                    }
                    else
                    {
                        stopDao.updateAsCancelled(stop);
                        // Keeps the in-memory entity in step with the row for the survey, actuals,
                        // destination and presenter steps that follow.
                        stop.isCanceled(true);

                        // Delete all persisted survey answers (if any)
                        new SurveyAssignmentWriteDataAccess(transaction).deleteAllFor(com.zenverix.mobile.base.entities.PerformedAt.Stop, stop);

                        // Clear actuals data if any
                        clearStopActuals(transaction, stop);
                        
                        // update last stop as destination if needed
                        if (activeRoute.getLastStopIsDestination())
                        {
                            // Runs after the stop is marked canceled in the same transaction, so
                            // it works from the updated stop set.
                            updateLastStopAsDestination(transaction, activeRoute);
                        }                      

                        modified = updateRoutePlannedTimesIfSet(transaction, activeRoute, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime);
                        // The text is built while the connection is still held. Its being non-null
                        // later decides whether a notification is added.
                        stopCanceledString = transaction.getContext().getString(R.string.stop_canceled_format, new StopPresenter(stop).getLongName());
                        transaction.setTransactionSuccessful();
                    }
                }
                else
                {
                    // check if it's a stop and wait with that id.
                    Stop stopWait = stopDao.retrieveByWaitInternalStopId(stopId);
                    if (stopWait != null)
                    {
                        if (stopWait.isCurrent())
                        {
                            _logger.infoFormat("serverCancelStop stop with wait internal stop id %d was already arrived", stopId);
                            
                            // It's possible this will want to store times that are the same as the db set?
                            if (updateRoutePlannedTimesIfSet(transaction, activeRoute, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime))
                            {
                                modified = true;
                                transaction.setTransactionSuccessful();
                            }
                        }
                        else
                        {
                            // Setting the wait id to -1 cancels only the wait. The stop itself
                            // stays on the route.
                            stopDao.updateWaitInternalStopId(stopWait, -1);
                            stopCanceledString = transaction.getContext().getString(R.string.wait_canceled_format, new StopPresenter(stopWait).getLongName());
                         
                            _logger.info("StopAndWait: checking to see if arrival times need to be updated");                            
                            modified = updateRoutePlannedTimesIfSet(transaction, activeRoute, plannedArrivalTime, plannedDepartureTime, plannedCompletionTime);
                            
                            transaction.setTransactionSuccessful();
                        }
                    }
                    else
                    {
                        // An unknown id is only logged. Nothing is marked successful and no event
                        // fires.
                        _logger.warnFormat("serverCancelStop stop with internal id %d was not found", stopId);
                    }
                }
            }
        }
        finally
        {
            // The connection is returned on every path, including exceptions.
            DatabaseConnectionPool.returnConnection(transaction);
        }
     
        // Runs after the connection is returned. When a notification is added, the manifest change
        // event fires even if no planned times changed.
        if (stopCanceledString != null && isAddNotification)
        {
            // Fire a notification. 
                       
            addNotification(Notification.Type.Update, "SYSTEM", stopCanceledString);
            fireManifestChanged(ManifestChangeSource.Server);
        }
        else if (modified)
        {
            fireManifestChanged(ManifestChangeSource.Server);
        }
    }
    
       
    public void acknowledgeNotification(Notification notification)
    {
        // An already acknowledged notification causes no database work and no events.
        if (!notification.isAcknowledged())
        {
            EnumMap<Notification.Type, Integer> notificationCounts = null;
            
            DatabaseConnection transaction = null;
            try
            {
                transaction = DatabaseConnectionPool.getTransaction();
                NotificationDataAccess dao = new NotificationDataAccess(transaction);
                dao.acknowledge(notification);
                notificationCounts = ManifestProvider.getNotificationCount(transaction);
                transaction.setTransactionSuccessful();
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(transaction);
            }
        
            // Events fire only after the connection has been returned.
            fireNotificationCountChanged(notificationCounts);
            notifyNotificationContentChanged();
        }
    }
    
    public void acknowledgeAllNotificationsByType(List<Notification.Type> notificationType)
    {
        EnumMap<Notification.Type, Integer> notificationCounts = null;
        
        DatabaseConnection transaction = null;
        try
        {
            transaction = DatabaseConnectionPool.getTransaction();
            NotificationDataAccess dao = new NotificationDataAccess(transaction);  
            int numAck = dao.acknowledgeAllByType(notificationType);   
            // Counts are read only when at least one row was acknowledged. Null counts suppress
            // both events below, so an empty type list or fully acknowledged types fire nothing.
            if(numAck > 0)
            {
                notificationCounts = ManifestProvider.getNotificationCount(transaction);           
            }
            // Marked successful even when nothing was acknowledged.
            transaction.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(transaction);
        }
        
        if (notificationCounts != null)
        {
            fireNotificationCountChanged(notificationCounts);
            notifyNotificationContentChanged();
        }
    }
    
    /**
     * SendNote
     * 
     * Stores the note as a notification and, when a route is active, queues a text message for it.
     * Without an active route the notification is stored as an inbound error notice instead.
     * 
     * // TODO What if they hit send twice before the first is sent?  It may want to set a flag to NOT clear the text box...
     * // TODO ... disable the SEND button until the message is sent?
     * 
     * @param text
     * @param internalStopId
     * @param orderNumber
     * @param lineItemId
     * @param picturePath
     */
    public void sendNote(String text, long internalStopId, String orderNumber, String lineItemId, String picturePath)
    {
        Analytics.getInstance().logUsage(UsageDetails.UsageType.SendNote);
        DatabaseConnection transaction = null;
        try
        {
            transaction = DatabaseConnectionPool.getTransaction();
            Context context = transaction.getContext();
            
            Date notificationTime = new Date(); // This is the time that is displayed, so... make sure they are about the same time by using this.

            // Need to get the sender's name for the back-sent message, or the system name if that cannot be found.
            EmployeeDataAccess eda = new EmployeeDataAccess(transaction);
            Employee primaryDriver = eda.retrievePrimaryDriver();

            // The sender is the primary driver's id, or the localized system string when no
            // primary driver exists.
            String senderName = primaryDriver != null ? primaryDriver.getId() : context.getString(R.string.system);
            
            // If there is no stop, then don't save the order and lineItem.
            if (-1 == internalStopId)
            {
                orderNumber = null;
            }
            
            // If there is no orderNumber, then don't save the lineItem.
            if (null == orderNumber)
            {
                lineItemId = null;
            }
            
            Notification notification = new Notification(new PrimaryKey(), text, true, false, senderName, notificationTime,
                    Notification.Direction.Outbound, Notification.Type.Note, internalStopId, orderNumber, lineItemId, picturePath);
            
            RouteDataAccess rda = new RouteDataAccess(transaction);
            if (rda.hasActiveRoute())
            {
                TextMessage textMessage = new TextMessage();
                textMessage.setText(text);
                textMessage.setPicturePath(picturePath);
                textMessage.setSenderName(senderName);
                // Ids are read back from the notification so the message carries the same cleared
                // values.
                textMessage.setInternalStopId(notification.getInternalStopId());
                textMessage.setOrderNumber(notification.getOrderNumber());
                textMessage.setLineItemId(notification.getLineItemId());
                // enteredTime is a separate Date and can differ slightly from the displayed
                // notificationTime.
                textMessage.setEnteredTime(new Date());
                _messageHelper.queueMessage(transaction, textMessage);
            }
            else
            {
                // Mark as unacknowledged, since the note was not sent.
                notification.isAcknowledged(false);

                // TODO split these up into two notifications? - so each stands on its own.
                notification.setDirection(Notification.Direction.Inbound);
                notification.setSender(context.getString(R.string.system));
                // Uses the platform line separator between the error text and the note.
                notification.setText(getString(R.string.error_message_not_sent) + System.getProperty("line.separator") + text);
            }
            
            NotificationDataAccess nda = new NotificationDataAccess(transaction);
            // Inserted in both branches, in the same transaction as any queued message, so the
            // note and its message are committed together.
            nda.insert(notification);
            transaction.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(transaction);
        }
        // Only the content event fires here. Notification counts are not refreshed by this method.
        notifyNotificationContentChanged();
    }
    
    public void endService(Stop stop, Date endServiceTime)
    {
        DatabaseConnection transaction = null;
        try
        {
            transaction = DatabaseConnectionPool.getTransaction();
            // The private overload does not commit, so the queued messages and the service end are
            // marked successful together here.
            endService(transaction, stop, endServiceTime);
            transaction.setTransactionSuccessful();
        }
        finally
        {
            DatabaseConnectionPool.returnConnection(transaction);
        }
    }

    /**
     * Detects modified details, queues them for the server, 
     * Updates the stop's service end. 
     * Does NOT commit transaction. 
     *
     * @param transaction
     * @param stop
     * @param endServiceTime
     */
    private void endService(DatabaseConnection transaction, Stop stop, Date endServiceTime)
    {
        // Compare the database values with currently set values and create a message 
        // to upload the changes to the server.
        ManifestProvider manifestProvider = new ManifestProvider();
        
        // The detail level is read again for each step below. At Order level modified orders are
        // queued, at LineItem level modified line items are queued, and at any other level only
        // delivery details are sent.
        List<DeliveryDetailItem> deliveryDetailItems = manifestProvider.getModifiedDeliveryDetails(stop,
                RouteRules.getCurrentDetailLevel());

        // If any delivery detail was changed, pack up the changed information and send.
        if (deliveryDetailItems.size() > 0)
        {
            DeliveryDetailMessage deliveryDetailMessage = new DeliveryDetailMessage(com.zenverix.mobile.base.entities.PerformedAt.Stop, stop, RouteRules.getCurrentDetailLevel(),
                    deliveryDetailItems);
            _messageHelper.queueMessage(transaction, deliveryDetailMessage);
        }

        // Send any modified order or line item messages to the server. Since they 
        // may not have confirmed them individually. 
        if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order)
        {
            OrderDataAccess odl = new OrderDataAccess(transaction);
            List<Order> orders = odl.retrieveModifiedForStop(stop);
            for (Order order : orders)
            {
                UpdateOrderMessage updateOrderMessage = new UpdateOrderMessage();
                // Order updates are sent without their line items.
                updateOrderMessage.setOrderWithDetails(new OrderWithLineItems(order, null)); // passing null LineItems, even though there are LineItems for the order.
                _messageHelper.queueMessage(transaction, updateOrderMessage);
            }
        }
        else if (RouteRules.getCurrentDetailLevel() == DetailLevel.LineItem)
        {                        
            LineItemDataAccess ldal = new LineItemDataAccess(transaction);
            List<LineItem> modifiedLineItems = ldal.retrieveModifiedForStop(stop);
            for (LineItem lineItem : modifiedLineItems)
            {
                UpdateLineItemMessage msg = new UpdateLineItemMessage();
                msg.setLineItem(lineItem);
                _messageHelper.queueMessage(transaction, msg);
            }
        }

        // TODO If the stop level survey submit failed, should I really update the stop end time?
        // TODO If I did not update the stop end time, then when I try again, this is called 
        // TODO again, but the details still the same, so no message is sent... ?
        StopDataAccess sda = new StopDataAccess(transaction);
        // The service end is written even when no message was queued, in the same transaction as
        // those messages.
        sda.updateServiceEnd(stop, new DateTimeSet(null, endServiceTime));
    }
    
    /**
     * Creates a RouteStart message to report to the server
     * the time the route was started
     */
    @Override
    protected void startRoute(DatabaseConnection connection, Route startedRoute, Date routeStartTime,
            DataQuality routeStartTimeDataQuality, ManifestChangeSource source)
    {
        // The base start runs first, and the RouteStart message is then queued on the same
        // connection.
        super.startRoute(connection, startedRoute, routeStartTime, routeStartTimeDataQuality, source);

        RouteStartMessage routeStartMessage = new RouteStartMessage();
        routeStartMessage.setStart(routeStartTime);
        routeStartMessage.setStartTimeDataQuality(routeStartTimeDataQuality);
        _messageHelper.queueMessage(connection, routeStartMessage);

        // A location update is queued only when a location is available for the start event.
        LocationWithDetails loc = getLocationForEvent(routeStartTime, source);
        if (loc != null)
        {
            queueLocationUpdate(loc, connection);
        }
        
        if (DemoFactory.isDemo())
        {
            // The no-argument Handler binds to the calling thread's Looper, so demo mode needs a
            // thread that has one.
            Handler handler = new Handler();
            // Math.random() times 10, truncated to int, gives 0 to 9 seconds. For example, 0.73
            // becomes 7 and a 7000 ms delay.
            int timeSeconds = (int) (Math.random() * 10.0);

            // after timeSeconds seconds, add a demo message from dispatch.
            handler.postDelayed(() ->
            {
                Notification notification = DemoFactory.createMessageFromDispatch();
                addNotification(notification);
            }, timeSeconds * 1000);
        }
    }
    
}
