package com.zenverix.mobile.amx.businesslogic;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.ApplicationStateDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;
import com.zenverix.mobile.base.messaging.entities.GpsMessage;
import com.zenverix.mobile.base.messaging.entities.Message;
import com.zenverix.mobile.base.messaging.entities.MessageType;
import com.zenverix.mobile.base.messaging.entities.RedeliverStopMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSuspendRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RouteSuspendResponseMessage;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.UsageDetails;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Allow manipulation of the route maintained 
 * in the local database.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
    private final ILog			     	_logger         = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper		    _messageHelper	= new MessageHelper();
    private final ConfigurationManager  _config         = ConfigurationManager.getInstance();


    /**
     * Deletes the files in the images directory.
     */
    void clearImageFiles()
    {
        // listFiles returns null when the path is not a readable directory. Iterating in that case
        // would throw.
        if(ZenverixApplication.getInstance().getImagesDirectory().exists() && ZenverixApplication.getInstance().getImagesDirectory().listFiles() != null)
        {
            for(File file : ZenverixApplication.getInstance().getImagesDirectory().listFiles())
            {
                if(file.exists())
                {
                    if(!file.delete())
                    {
                        // A file that cannot be deleted now is scheduled for deletion when the JVM
                        // exits.
                        file.deleteOnExit();
                    }
                }
            }
        }
    }


    /**
     * Notifies listeners that an alert notification was received.
     */
    private static void fireAlertNotificationAdded(PrimaryKey notificationKey)
    {
        Intent messageIntent = new Intent("com.zenverix.mobile.amx.AlertNotificationReceived");
        // The broadcast is local, so only receivers registered in this app's process see it.
        messageIntent.putExtra("com.zenverix.mobile.amx.NotificationKey", notificationKey.getValue());

        // Broadcast using the local broadcast manager
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(messageIntent);
    }

    /**
     * Force set action to always update any view a quantity item is being displayed in.
     */
    private static void fireQuantityItemChanged()
    {
        Intent messageIntent = new Intent("com.zenverix.mobile.amx.QuantityItemUpdated");
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(messageIntent);
    }



    /**
     * Notifies listeners that the route list has changed.
     */
    protected static void fireRouteListChanged()
    {
        Intent messageIntent = new Intent("com.zenverix.mobile.amx.RouteListChanged");
        LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(messageIntent);
    }








    /**
     * Places a GPS location on the message queue to be sent
     * to the server.
     * @param location
     * @param transactionConnection
     */
    private void queueLocationUpdate(LocationWithDetails location, DatabaseConnection transactionConnection)
    {
        if (location.wasQueued())
        {
            // Location was already sent..do nothing
            return;
        }

        _logger.infoFormat("queueLocationUpdate for location at %f, %f", location.getLatitude(), location.getLongitude());

        DatabaseConnection transaction = LocationDatabaseConnectionPool.getTransaction();
        try
        {
            LocationDataAccess locationDataAccess = new LocationDataAccess(transaction);
            // Lookup the updated copy of the location
            LocationWithDetails current = locationDataAccess.retrieve(location.getKey());
            // The caller's copy may be stale, so the row is re-read from the location database.
            // Returning here without setTransactionSuccessful leaves the location transaction
            // uncommitted, so nothing is written.
            if (null == current || current.wasQueued())
            {
                return;
            }

            GpsMessage message = new GpsMessage();
            message.setPosition(CoordinateUtil.convertFromLocation(current));
            message.setPositionDate(new Date(current.getTime()));
            message.setSpeed((int) current.getSpeedInMph());
            message.setInformation(current.toString());

            // The GPS message joins the caller's transaction, but the queued flag below commits on
            // the location database's own transaction. The two commit independently of each other.
            _messageHelper.queueMessage(transactionConnection, message);
            // Update the queued status on the location!
            current.setWasQueued(true);
            locationDataAccess.update(current);

            transaction.setTransactionSuccessful();
        }
        finally
        {
            LocationDatabaseConnectionPool.returnConnection(transaction);
        }
    }

    /**
     * Retrieves the last time a location was queue on a GPS message
     * @return The time since the last location was queued
     */
    private Date getLastLocationSync(DatabaseConnection connection)
    {
        ApplicationStateDataAccess state = new ApplicationStateDataAccess(connection);
        // If no value has been stored, this returns the epoch, because the default is 0.
        return new Date(state.getValueForName("LastGPSMessageSent", 0L));
    }

    /**
     * Updates the last location sync time in the database.
     * @param syncTime
     */
    private void setLastLocationSync(DatabaseConnection connection, Date syncTime)
    {
        ApplicationStateDataAccess state = new ApplicationStateDataAccess(connection);
        // A null sync time is stored as 0.
        state.setValueForName("LastLocationSync", null != syncTime ? syncTime.getTime() : 0L);
    }

    /**
     * Locates the device location for the specified date
     * @param date
     * @param source
     * @return
     */
    private LocationWithDetails getLocationForEvent(Date date, ManifestChangeSource source)
    {
        int radius = source == ManifestChangeSource.StateMachine ? 0 : 60 * 1000; //set to 1 min

        LocationWithDetails location = null;

        // The window is centred on the event time. For a 12:00:00.000 event from a
        // non-StateMachine source it runs from 11:59:29.999 to 12:00:30.000. For StateMachine
        // events the radius is 0, so it runs from one millisecond before the event to the event
        // time.
        Date startDate = new Date(date.getTime() - (radius / 2) - 1);
        Date endDate = new Date(date.getTime() + (radius / 2));

        LocationDataAccess locationAccess = new LocationDataAccess(LocationDatabaseConnectionPool.getConnection());

        ArrayList<LocationWithDetails> locations = locationAccess.getLocationsForInterval(startDate, endDate);
        if (locations.size() > 0)
        {
            // This picks the middle of the list as returned. With four locations it takes index 2,
            // the upper middle. An empty interval leaves the result null, so callers must handle
            // null.
            location = locations.get(locations.size() / 2);
        }

        return location;
    }

    /**
     * Set up any initial values for a quantity.
     * @param quantity               you are setting up
     * @param currentEnforcedDetail  current value enforced detail to reference
     */
    protected void setupInitialQuantity(Quantity quantity, DetailLevel currentEnforcedDetail)
    {
        // If this hide sizes
        if (RouteRules.hideAllSizes() && RouteRules.getCurrentDetailLevel() == currentEnforcedDetail)
        {
            // Set the counts from sizes to this...
            quantity.set(Quantity.ComponentPart.Planned, QuantityPart.Size.Count, 1.0);
        }

        // Setup planned based on vbe
        if (RouteRules.isVerifyByExceptionEnabled())
        {
            quantity.setAsPlanned();
            //verify by exception and verify after scanner should start with unloaded = planned
            if(RouteRules.isPreDeliveryScanEnabled())
                quantity.resetUnloadedForDelivery(true);
        }
        else
        {
            quantity.clearActuals();
            //if vbe is not enabled, clear unloaded
            quantity.resetUnloadedForDelivery(false);
        }

        // Because loaded is reset after actuals and unloaded, this step sets the final loaded
        // state whichever branch ran above.
        if (quantity.getType() != QuantityType.Pickup && (RouteRules.isVerifyByExceptionEnabled() || (!RouteRules.isScanOnEnabled() && !RouteRules.isMidRouteDepotScanOnEnabled())))
        {
            // Non-pickups start loaded under verify by exception or when no scanner loads the items
            quantity.resetLoaded(true);
        }
        else
        {
            // Pickups, and items loaded by a scanner, start with loaded = 0
            quantity.resetLoaded(false);
        }
    }



    private void geocodeServiceLocation(DatabaseConnection connection, ServiceLocation serviceLocation, Coordinate coordinate)
    {
        LocationWithDetails lastKnownLocation = new ManifestProvider(connection).getLastKnownLocation();
        if (lastKnownLocation != null)
        {
            // The last known position is queued before the service location coordinate changes.
            // queueLocationUpdate skips it if it was already queued. A null location leaves only
            // the coordinate update.
            queueLocationUpdate(lastKnownLocation, connection);
        }

        // Set the planned coordinate to the geocoded location
        ServiceLocationDataAccess serviceLocations = new ServiceLocationDataAccess(connection);
        serviceLocations.updateCoordinate(serviceLocation, coordinate);
    }

    /**
     * sendSurveyResponseMessage
     * Uses its own database connection.
     */
    public void sendSurveyResponseMessage(SurveyAssignment assignment) {
        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        try {
            sendSurveyResponseMessage(connection, assignment);
            // The connection is marked successful only if the send returns without throwing. It is
            // returned to the pool either way.
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    public boolean requestSuspendRoute() throws ManifestRequestException, MessagingClientException
    {
        Message message;
        RouteSuspendRequestMessage request = new RouteSuspendRequestMessage();

        MessagingClient messagingClient;

        // The server route key is read before the demo check, even though only the non-demo path
        // uses it.
        PrimaryKey serverRouteKey = new ManifestProvider().getServerRouteKey();
        
        if (DemoFactory.isDemo())
        {
            // In demo mode no server is contacted. The canned response always reports not
            // suspended, so this method returns false.
            message = new RouteSuspendResponseMessage();
            RouteSuspendResponseMessage rsm = (RouteSuspendResponseMessage)message;
            rsm.setIsSuspended(false);
        }
        else
        {
            try
            {
                // The background sender is stopped while the queue is drained here, so only this
                // client sends queued messages until the service restarts below.
                MessengerService.stop();

                messagingClient = MessageHelper.configureMessagingClient("requestSuspendRoute", _config, serverRouteKey);

                int messageCount = messagingClient.getQueueCount();
                _logger.infoFormat("RequestSuspendRoute. Sending %d queued messages before suspending route.", messageCount);
                boolean success;

                // The loop repeats until sendQueuedMessages reports false, so everything still
                // queued is sent before the suspend request.
                do
                {
                    success = messagingClient.sendQueuedMessages();
                    if(success) {
                        _logger.debugFormat("RequestSuspendedRoute. Remaining: %d ", messagingClient.getQueueCount());
                    }
                } while(success);

                _logger.infoFormat("RequestSuspendedRoute. Finish sending messages. Remaining: %d, Total: %d", messagingClient.getQueueCount(), messageCount);
            }
            catch (Exception e)
            {
                // Drain failures are only logged. The service restart and the suspend request
                // below still run, even if messages remain queued.
                _logger.error("RequestSuspendedRoute. Caught an exception when trying tp suspend route: " + e.getMessage(), e);
            }

            MessengerService.start();


            messagingClient = MessageHelper.configureSimpleMessagingClient("requestSuspendRoute",_config, serverRouteKey);
            // Send the message to suspend a route
            _logger.debug("Queued cleared. Sending suspend route request.");

            // The suspend request goes through a separate simple client and waits synchronously
            // for the server's reply.
            message = messagingClient.sendAndReceiveMessage(request);
        }

        // Only a RouteSuspendResponse can yield true. An ErrorMessage reply is turned into a
        // ManifestRequestException, and any other reply type returns false.
        if(MessageType.RouteSuspendResponse == message.getType())
        {
            RouteSuspendResponseMessage response = (RouteSuspendResponseMessage)message;
            _logger.infoFormat("Suspend route response is %b", response.isSuspended());
            return response.isSuspended();
        }
        else if (MessageType.ErrorMessage == message.getType())
        {
            ErrorMessage response = (ErrorMessage)message;
            _logger.errorFormat("Error returned by suspend route request: %s", response.getMessage());
            throw new ManifestRequestException(response);
        }
        else
        {
            _logger.errorFormat("Response to SuspendRouteRequest was not SuspendRouteResponse or Error. Type: %s", message.getType().toString());
        }
        return false;
    }



    public Stop redeliverStop(Route route ,Stop stop, boolean isNewSequence)
    {
        _logger.infoFormat("redeliverStop stop:%s, redeliverNext:%s, route:%s, stop's Route key:%s", stop, isNewSequence, route, stop.getServerRouteKey());
        Analytics.getInstance().logUsage(UsageDetails.UsageType.Redeliver);

		// Can not redeliver a stop that is already redelivered
        if (!stop.isRedelivered() && !stop.isSuspended() && !stop.isUndeliverable())
        {
            // An incomplete stop is suspended and departed now, before the transaction below
            // opens. If the transaction later fails, that departure is not undone here.
            if (!stop.isCompleted())
            {
                stop.setSuspended(true);
                departStop(stop, new Date(), DataQuality.AutoCaptured, ManifestChangeSource.User);
            }

            // Make a copy of the stop
            Stop newStop = new Stop(stop);
            newStop.setOriginalInternalStopId(stop.getInternalStopId());
            DatabaseConnection transactionConnection = null;
            try
            {
                // Every write from here to setTransactionSuccessful shares one transaction. This
                // covers the new stop, the copies, the quantities, the alerts, the queued message
                // and the undeliverable mark. If an exception escapes, the connection is returned
                // without being marked successful.
                transactionConnection = DatabaseConnectionPool.getTransaction();

                StopDataAccess stopDataAccess = new StopDataAccess(transactionConnection);

                AlertDataAccess alertDataAccess = new AlertDataAccess(transactionConnection);

                OrderDataAccess orderDataAccess = new OrderDataAccess(transactionConnection);

                LineItemDataAccess itemDataAccess = new LineItemDataAccess(transactionConnection);

                SurveyAssignmentWriteDataAccess assignmentDataAccess = new SurveyAssignmentWriteDataAccess(transactionConnection);

                // reset the new stop key to be a new value
                newStop.setKey(new PrimaryKey());

                //ensure the stop is added to the route db
                newStop.setInternalStopId(-1L);
                // The copy constructor carries the original's flags over. These flags are cleared
                // so the new stop is not caught by the redelivery guard.
                newStop.isUndeliverable(false);
                newStop.isRedelivered(false);

                // Make sure the redelivered stop isn't set to suspended
                newStop.setSuspended(false);

                // Set the actuals to null
                newStop.getArrive().setActual(null);
                newStop.getDepart().setActual(null);

                newStop.getServiceStart().setActual(null);

                // A new sequence takes the next free sequence on the stop's server route.
                // Otherwise the stop takes the last available one.
                int sequence = isNewSequence
                        ? stopDataAccess.retrieveNextAvailableSequence(stop.getServerRouteKey().getValue())
                        : stopDataAccess.retrieveLastAvailableSequence(stop.getServerRouteKey().getValue());

                newStop.setActualSequence(sequence);

                // The redelivered stop starts with the original quantity (exceptions will change this)
                newStop.setQuantity(new Quantity(stop.getQuantity()));

                newStop.setUnplanned(true);
                newStop.setGroupStopKey(new PrimaryKey());

                // Clear out the signature
                newStop.getSignatureKey().setValue(-1L);
                newStop.setConsignee(null);
                newStop.setWaitInternalStopId(-1L);

                // Add the stop to the data source
                newStop = stopDataAccess.addStop(route, newStop);

                // Copy the orders and items over
                orderDataAccess.copyOrders(stop, newStop, false);
                // Orders and line items must be copied before the quantity branches below, because
                // those branches read them back for newStop.
                itemDataAccess.copyLineItems(stop, newStop);
                // Survey assignments are moved rather than copied, so the original stop keeps
                // none.
                assignmentDataAccess.moveAssignments(stop, newStop);

                // Distribute the quantity
                if(RouteRules.getCurrentDetailLevel().isLineItemDetailAvailable ())
                {
                    // The redelivered stop starts with the original quantity

                    
                    List<LineItem> items = itemDataAccess.retrieveForStop(newStop);
                    // The update order matters: line items first, then orders rolled up from
                    // items, then the stop rolled up from orders. Each rollup reads the values
                    // stored by the step before it.
                    for (LineItem item : items)
                    {
                        // Update this quantity
                        item.getQuantity().updateForRedeliver(RouteRules.isVerifyByExceptionEnabled(), RouteRules.isRatioModeEnabled());
                        itemDataAccess.updateQuantity(item, item.getQuantity());
                    }

                    List<Order> orders = orderDataAccess.retrieveForStop(newStop);
                    for (Order order : orders)
                    {
                        order.setQuantity(itemDataAccess.retrieveRolledUpQuantityForOrder(order));
                        orderDataAccess.updateQuantity(order, order.getQuantity());

                        // Clear out the signature and the consignee
                        orderDataAccess.updateConsignee(order, null, false);
                        orderDataAccess.updateSignature(order, null);
                    }

                    newStop.setQuantity(orderDataAccess.retrieveRolledUpQuantityForStop(newStop));
                    stopDataAccess.updateQuantity(newStop, newStop.getQuantity());

                    // Adjust the loaded quantity on the original stop
                    items = itemDataAccess.retrieveForStop(stop);
                    for (LineItem item : items)
                    {
                        // Adjust the loaded on the item
                        item.getQuantity().adjustLoadedForRedelivery(RouteRules.isRatioModeEnabled());
                        itemDataAccess.updateQuantity(item, item.getQuantity());
                    }

                    orders = orderDataAccess.retrieveForStop(stop);
                    for (Order order : orders)
                    {
                        order.setQuantity(itemDataAccess.retrieveRolledUpQuantityForOrder(order));
                        orderDataAccess.updateQuantity(order, order.getQuantity());
                    }

                    stop.setQuantity(orderDataAccess.retrieveRolledUpQuantityForStop(stop));
                    stopDataAccess.updateQuantity(stop, stop.getQuantity());
                    // All copy operations have completed
                }
                else if(RouteRules.getCurrentDetailLevel().isOrderLevelDetailAvailable())
                {
                    List<Order> orders = orderDataAccess.retrieveForStop(newStop);
                    for (Order order : orders)
                    {
                        // Update this quantity
                        order.getQuantity().updateForRedeliver(RouteRules.isVerifyByExceptionEnabled(), RouteRules.isRatioModeEnabled());
                        orderDataAccess.updateQuantity(order, order.getQuantity());

                        // Clear out the signature and the consignee
                        orderDataAccess.updateConsignee(order, null, false);
                        orderDataAccess.updateSignature(order, null);
                    }

                    newStop.setQuantity(orderDataAccess.retrieveRolledUpQuantityForStop(newStop));
                    stopDataAccess.updateQuantity(newStop, newStop.getQuantity());

                    // Adjust the loaded quantity on the original stop
                    orders = orderDataAccess.retrieveForStop(stop);
                    for (Order order : orders)
                    {
                        // Adjust the loaded on the order
                        order.getQuantity().adjustLoadedForRedelivery(RouteRules.isRatioModeEnabled());
                        orderDataAccess.updateQuantity(order, order.getQuantity());
                    }

                    stop.setQuantity(orderDataAccess.retrieveRolledUpQuantityForStop(stop));
                    stopDataAccess.updateQuantity(stop, stop.getQuantity());
                    // All copy operations have completed

                }
                else	// ONLY_STOP_LEVEL_AVAILABLE:
                {

                    newStop.getQuantity().updateForRedeliver(RouteRules.isVerifyByExceptionEnabled(), RouteRules.isRatioModeEnabled());
                    stopDataAccess.updateQuantity(newStop, newStop.getQuantity());

                    // Adjust the loaded quantity on the original stop
                    stop.getQuantity().adjustLoadedForRedelivery(RouteRules.isRatioModeEnabled());
                    stopDataAccess.updateQuantity(stop, stop.getQuantity());
                }

                // Copy all of the alerts to the new stop
                List<Alert> newAlerts = alertDataAccess.getAlertsFor(stop);
                Iterator<Alert> result = newAlerts.iterator();

                // Associate all of the alerts returned with the newly added stop
                while (result.hasNext())
                {
                    Alert alert = result.next();
                    // Each alert gets a fresh key and the new stop's internal id so the inserted
                    // copies do not collide with the originals.
                    alert.setKey(new PrimaryKey());
                    alert.setInternalStopId(newStop.getInternalStopId());
                }
                // Insert all of the new alerts for the redelivered stop
                alertDataAccess.insertAll(newAlerts);

                // Place the deliver message on the queue
                RedeliverStopMessage redeliverStopMessage = new RedeliverStopMessage();
                // This must come after addStop, whose returned stop carries the internal id
                // assigned on insert.
                redeliverStopMessage.setRedeliveredStopId(newStop.getInternalStopId());
                redeliverStopMessage.setOriginalStopId(stop.getInternalStopId());

                redeliverStopMessage.setForceSend(true);
                redeliverStopMessage.setStopSequence(newStop.getActualSequence());


                _logger.infoFormat("Queuing RedeliverStopMessage newStop:%s, sequence:%s, redeliveredStopId:%s", newStop, newStop.getActualSequence(), newStop.getInternalStopId());
                _messageHelper.queueMessage(transactionConnection, redeliverStopMessage);

                // With both flags set, any later redeliverStop call on this stop fails the guard
                // and returns null.
                stop.isUndeliverable(true);
                stop.isRedelivered(true);

                // Mark the original stop as undeliverable
                stopDataAccess.updateStopAsUndeliverable(stop);

                transactionConnection.setTransactionSuccessful();
            }
            finally
            {
                DatabaseConnectionPool.returnConnection(transactionConnection);
            }
            // Tasks are recalculated only after the transaction's connection has been returned.
            TaskHelper.recalculateStopTasks(newStop);

            // Notify on completion
            fireManifestChanged(ManifestChangeSource.User);

            return newStop;
        }

        // This is also reached for stops that are suspended or undeliverable, not only for
        // redelivered ones.
        _logger.errorFormat("redeliverStop on stop:%s attempted when stop is already redelivered", stop);
        // Redelivery is not allowed
        return null;
    }
}
