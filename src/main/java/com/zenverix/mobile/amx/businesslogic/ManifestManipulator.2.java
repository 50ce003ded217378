package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.services.NavigationService;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.StopSequenceResult;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderCancelReasonCode;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteTenderNotificationType;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.messaging.MessagingClientException;
import com.zenverix.mobile.base.messaging.entities.RouteTenderMessage;
import com.zenverix.mobile.base.messaging.entities.TextMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateManifestRequestMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateManifestResponseMessage;
import java.util.List;

/**
 * Adds order cancelling and server-driven manifest changes to the base manipulator. Each write
 * path takes one pooled connection, marks it successful only after every step finishes, and
 * returns it in a finally block, so an exception leaves the database changes uncommitted.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator {
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");

    private final MessageHelper _messageHelper = new MessageHelper();

    private final ConfigurationManager _config = ConfigurationManager.getInstance();

    /**
     * Cancels the order.
     *
     * @param orderKey the order key.
     * @param reasonCode the cancel reason code.
     */
    public void cancelOrder(QuantityItem orderKey, OrderCancelReasonCode reasonCode) {
        _logger.infoFormat("cancelOrder : %s reasonCode: %s", orderKey, reasonCode);
        Stop stop;
        // The stop is assigned inside the try and read after it. An exception escapes before that
        // read, so it is never used unassigned.
        DatabaseConnection transaction = DatabaseConnectionPool.getTransaction();
        try {
            OrderDataAccess orderAccess = new OrderDataAccess(transaction);
            Order order = orderAccess.retrieveByIdentity(orderKey);

            order.isCancelled(true);
            order.setCancelCode(reasonCode);
            stop = new ManifestProvider().getStop(order.getInternalStopId());

            // For a pickup stop with a chained stop, cancel all orders of the chained stop too.
            if (stop.hasChainedStop() && stop.getQuantity().getType() == QuantityType.Pickup) {
                Stop deliveryStop = new ManifestProvider().getStop(stop.getChainedInternalStopId());
                _logger.infoFormat("Marking all orders in stop %d as canceled.", deliveryStop.getInternalStopId());
                List<Order> deliveryOrders = new ManifestProvider().getOrdersFor(deliveryStop);
                for (Order deliveryOrder : deliveryOrders) {
                    deliveryOrder.isCancelled(true);
                    // Delivery orders are zeroed here, but their line items are not reset or
                    // marked unreconciled.
                    deliveryOrder.getQuantity().clear(false);
                    new OrderDataAccess(transaction).update(deliveryOrder);
                }
            }

            // Runs before the key flags and the order quantity change below, on the same
            // transaction as every later write.
            resetItemQuantities(transaction, orderKey, false, false, false);

            // mark all of the LineItems as not reconciled
            for (QuantityItem lineItemKey : orderKey.getChildren()) {
                lineItemKey.setIsReconciled(false);
                new LineItemDataAccess(transaction).updateQuantity(lineItemKey);
            }

            // Keeps the in-memory key in step with the stored order, so callers holding the key
            // see the cancel without reloading.
            orderKey.setIsCancelled(order.isCancelled());
            orderKey.setIsReconciled(false);

            order.getQuantity().clear(false);

            orderAccess.update(order);
            // The rollup runs after the order row is written, so it works from the cancelled,
            // zeroed order.
            rollupStop(transaction, orderAccess, stop);
            transaction.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        // Signature completion is recalculated only after the connection is returned, against the
        // stop read before the cancel.
        Task signatureTask = TaskHelper.getStopTask(ScreenComponentType.Signature, stop);
        if (signatureTask != null) {
            TaskHelper.recalculateTaskCompletion(signatureTask);
        }
    }

    /**
     * Un-cancels the order.
     *
     * @param orderKey the order key.
     */
    public void unCancelOrder(QuantityItem orderKey) {
        _logger.info("unCancelOrder for " + orderKey);
        Stop stop;
        DatabaseConnection transaction = DatabaseConnectionPool.getTransaction();
        try {
            Order order = new ManifestProvider().getOrder(orderKey);
            order.isCancelled(false);
            stop = new ManifestProvider().getStop(order.getInternalStopId());

            // For a pickup stop with a chained stop, un-cancel all orders of the chained stop too.
            if (stop.hasChainedStop() && stop.getQuantity().getType() == QuantityType.Pickup) {
                Stop deliveryStop = new ManifestProvider().getStop(stop.getChainedInternalStopId());
                _logger.infoFormat("Marking all orders in stop %d as NOT canceled.", deliveryStop.getInternalStopId());
                List<Order> deliveryOrders = new ManifestProvider().getOrdersFor(deliveryStop);
                for (Order deliveryOrder : deliveryOrders) {
                    deliveryOrder.isCancelled(false);
                    new OrderDataAccess(transaction).update(deliveryOrder);
                }
            }

            // Only under verify-by-exception are quantities reset and written back for the stop,
            // the order and every line item. Otherwise the stored quantities stay as cancelOrder
            // left them.
            if (RouteRules.isVerifyByExceptionEnabled()) {
                resetItemQuantities(transaction, orderKey, true, false, false);
                new StopDataAccess(transaction).updateQuantity(orderKey.getParent());
                new OrderDataAccess(transaction).updateQuantity(orderKey);
                for (QuantityItem lineItemKey : orderKey.getChildren()) {
                    new LineItemDataAccess(transaction).updateQuantity(lineItemKey);
                }
            }

            orderKey.setIsCancelled(order.isCancelled());
            new OrderDataAccess(transaction).update(order);
            transaction.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        Task signatureTask = TaskHelper.getStopTask(ScreenComponentType.Signature, stop);
        if (signatureTask != null) {
            TaskHelper.recalculateTaskCompletion(signatureTask);
        }
    }

    /**
     * Server update stop sequence.
     *
     * @param newSequence a List of Longs with the new encoded stop keys in the correct order.
     */
    public void serverUpdateStopSequence(List<Long> newSequence) {
        _logger.infoFormat("serverUpdateStopSequence sequenceList:%s", newSequence);

        // Starts as Invalid, so nothing after the finally block acts unless updateStopSequence
        // returned a result.
        StopSequenceResult result = StopSequenceResult.Invalid;
        DatabaseConnection transaction = null;
        try {
            transaction = DatabaseConnectionPool.getTransaction();
            result = updateStopSequence(transaction, newSequence, ManifestChangeSource.Server);
            // An Invalid sequence is never marked successful, so its changes are dropped when the
            // connection goes back to the pool.
            if (result != StopSequenceResult.Invalid) {
                transaction.setTransactionSuccessful();
            } else {
                _logger.debug("serverUpdateStopSequence ignored invalid stop sequence");
            }
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        // Only a real change refreshes the destination, fires the event and notifies the user.
        // Identical is only logged.
        if (result == StopSequenceResult.Updated) {
            _logger.debug("serverUpdateStopSequence sequence changed");
            Route route = new RouteDataAccess(transaction).retrieveFirst();
            if (route.getLastStopIsDestination()) {
                updateLastStopAsDestination(transaction, route);
            }

            fireManifestChanged(ManifestChangeSource.Server);

            // Notify the user that the dispatcher changed the sequence
            String message = ZenverixApplication.getInstance().getString(R.string.sequence_changed_by_dispatcher);
            addNotification(Notification.Type.Update, "SYSTEM", message);
        } else if (result == StopSequenceResult.Identical) {
            _logger.debug("serverUpdateStopSequence ignored identical stop sequence");
        }
    }

    /**
     * Notifies the user that the server has tendered or withdrawn a route.
     *
     * @param message RouteTenderMessage containing particulars.
     */
    public void serverProcessRouteTender(RouteTenderMessage message) {
        _logger.info("serverProcessRouteTender tendered route to driver");

        fireManifestChanged(ManifestChangeSource.Server);

        TextAliasHelper textAliasHelper = TextAliasHelper.getInstance();
        String text;

        fireRouteListChanged();

        ManifestProvider provider = new ManifestProvider();
        Employee coDriver = provider.getCoDriver();
        // Without a co-driver the text names nobody. With one, it names the co-driver when the
        // message targets the co-driver's id, and the signed-in employee otherwise.
        if (coDriver == null) {
            int resId;
            if (message.getTenderNotificationType() == RouteTenderNotificationType.Add) {
                resId = R.string.dispatcher_tendered_route;
            } else {
                resId = R.string.dispatcher_withdrawn_route;
            }

            text = textAliasHelper.getString(resId);
        } else {
            int resId;
            String driverName;
            if (message.getDriverId().equals(coDriver.getId())) {
                driverName = coDriver.getName();
            } else {
                driverName = provider.getEmployee().getName();
            }

            if (message.getTenderNotificationType() == RouteTenderNotificationType.Add) {
                resId = R.string.dispatcher_tendered_route_to_driver;
            } else {
                resId = R.string.dispatcher_withdrawn_route_to_driver;
            }

            text = textAliasHelper.getString(resId, driverName);
        }

        addNotification(Notification.Type.Update, "SYSTEM", text, true);
    }

    /**
     * Requests the server for an updated manifest.
     */
    public void requestManifestUpdate() throws MessagingClientException, ManifestRequestException {
        List<TextMessage> newMessages;
        Route ourRoute;
        Stop nextStop;
        Stop previousNextStop = null;
        boolean didUpdateManifest = false;
        boolean shouldNotifyNavService = false;
        boolean autoNavEnabled = false;

        DatabaseConnection connection = DatabaseConnectionPool.getConnection();
        try {
            RouteDataAccess routeAccess = new RouteDataAccess(connection);
            StopDataAccess stopAccess = new StopDataAccess(connection);
            OrderDataAccess orderAccess = new OrderDataAccess(connection);
            LineItemDataAccess lineItemAccess = new LineItemDataAccess(connection);

            ourRoute = routeAccess.retrieveFirst();

            // With no route there is nothing to update. The method returns before any message is
            // sent, and the finally block still returns the connection.
            if (ourRoute == null) {
                return;
            }

            MessagingClient client = MessageHelper.configureMessagingClient("requestManifestUpdate", _config, ourRoute.getServerRouteKey());

            // Send the local stop hashes and the last received text message id.
            long serverNotificationKey = new NotificationDataAccess(connection).getHighestServerKey();

            UpdateManifestRequestMessage manifestRequest = new UpdateManifestRequestMessage();
            manifestRequest.setStopWithOrdersHashes(stopAccess.retrieveStopHashData(ourRoute.getServerRouteKey().getValue()));
            manifestRequest.setLastTextMessageId(serverNotificationKey);

            UpdateManifestResponseMessage updateManifestResponse = _messageHelper.validateMessageType(client.sendAndReceiveMessage(manifestRequest), UpdateManifestResponseMessage.class, false);
            newMessages = updateManifestResponse.getNewTextMessages();

            ManifestWithDetails updatedManifest = updateManifestResponse.getUpdatedManifest();
            List<StopWithOrdersWithLineItems> updatedStops = updatedManifest.getStops();
            List<Long> canceledStopIds = updateManifestResponse.getCanceledStopIds();

            // The transaction starts only after the server reply, so it is not held open across
            // the network round trip.
            connection.beginTransaction();

            // Save away the nextStop prior to the manifest update so we can determine if the update occurred.
            nextStop = stopAccess.retrieveNextStop(true, ourRoute.getServerRouteKey().getValue());
            Route.State loadedState = ManifestHelper.currentLoadedState(ourRoute, nextStop, null);

            if (RouteRules.isAutoNavigationEnabled(ourRoute) && (loadedState == Route.State.InTransitToStop || loadedState == Route.State.InTransitToDepot)) {
                autoNavEnabled = true;
                previousNextStop = nextStop;
            }

            // Attach the local keys to the updated route data.
            Route updatedRoute = updatedManifest.getRoute();
            // The server copy lacks these local-only fields, so they are carried over from the
            // stored route before it overwrites that route.
            updatedRoute.setKey(ourRoute.getKey());
            updatedRoute.setLoaded(ourRoute.isLoaded());
            updatedRoute.setType(ourRoute.getType());
            updatedRoute.setDeadHeadMiles(ourRoute.getDeadHeadMiles());

            // Update the Route with the data from the Message
            routeAccess.update(updatedRoute);

            // Insert the new data into the database.
            if (updatedStops != null) {
                for (StopWithOrdersWithLineItems nextStopWithOrders : updatedStops) {
                    Stop nextUpdatedStop = nextStopWithOrders.getStop();
                    nextUpdatedStop.setServerStopHash(nextStopWithOrders.getStopHash());
                    boolean stopIsComplete = nextUpdatedStop.isCompleted();

                    // Set up initial quantities for stops not yet completed.
                    if (!stopIsComplete) {
                        setupInitialQuantity(nextUpdatedStop.getQuantity(), DetailLevel.Stop);
                    }

                    // Delete all Stops with this ID.
                    stopAccess.deleteByStopId(nextUpdatedStop);

                    List<OrderWithLineItems> orderWithLineItems = nextStopWithOrders.getOrdersWithLineItems();
                    // A non-zero details hash means there is order data to set.
                    if (nextStopWithOrders.getOrdersWithLineItemsHash() != 0) {
                        nextUpdatedStop.setServerDetailsHash(nextStopWithOrders.getOrdersWithLineItemsHash());

                        // Delete any associated Orders and Line Items
                        orderAccess.deleteByStopId(nextUpdatedStop);
                        lineItemAccess.deleteByStopId(nextUpdatedStop);

                        for (OrderWithLineItems nextOrderWithLineItems : orderWithLineItems) {
                            if (!stopIsComplete) {
                                setupInitialQuantity(nextOrderWithLineItems.getOrder().getQuantity(), DetailLevel.Order);
                            }

                            orderAccess.insert(nextOrderWithLineItems.getOrder());
                            for (LineItem nextLineItem : nextOrderWithLineItems.getLineItems()) {
                                if (!stopIsComplete) {
                                    setupInitialQuantity(nextLineItem.getQuantity(), DetailLevel.LineItem);
                                }
                                lineItemAccess.insert(nextLineItem);
                            }
                        }
                    }

                    // Insert the StopWithOrdersWithLineItems data.
                    stopAccess.insert(nextUpdatedStop);
                    didUpdateManifest = true;
                }
            }

            // If there are Stops to cancel mark them as canceled
            if (canceledStopIds != null && canceledStopIds.size() > 0) {
                for (Long nextLocalStopId : canceledStopIds) {
                    Stop canceledStop = stopAccess.retrieveByInternalStopId(nextLocalStopId.longValue());

                    // Only mark as cancelled if not already.
                    if (canceledStop != null && !canceledStop.isCanceled()) {
                        stopAccess.updateAsCancelled(canceledStop);
                        didUpdateManifest = true;
                    }
                }
            }

            // Retrieve the new nextStop after the manifest update.
            nextStop = stopAccess.retrieveNextStop(true, updatedRoute.getServerRouteKey().getValue());
            Route.State newLoadedState = ManifestHelper.currentLoadedState(updatedRoute, nextStop, null);

            // A changed loaded state counts as an update even when no stop data changed.
            if (newLoadedState != loadedState) {
                didUpdateManifest = true;
            }

            if (updatedRoute.getLastStopIsDestination()) {
                updateLastStopAsDestination(connection, updatedRoute);
            }

            if (RouteRules.isAutoNavigationEnabled(ourRoute)
                    && (newLoadedState == Route.State.InTransitToDepot || newLoadedState == Route.State.InTransitToStop)) {
                // -1 stands for no next stop, so two missing stops compare equal.
                long nextStopId = -1;
                if (nextStop != null) {
                    nextStopId = nextStop.getInternalStopId();
                }

                long previousNextStopId = -1;
                if (previousNextStop != null) {
                    previousNextStopId = previousNextStop.getInternalStopId();
                }

                // Notify unless auto navigation was already running to the same stop.
                shouldNotifyNavService = !(autoNavEnabled && previousNextStopId == nextStopId);
            } else {
                shouldNotifyNavService = false;
                // Outside transit there is no navigation target, so nextStop is cleared for the
                // block after the finally.
                nextStop = null;
            }

            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // Create all new notifications if available.
        if (newMessages != null) {
            for (TextMessage nextTextMessage : newMessages) {
                // Set up new notification object.
                Notification newNotification = new Notification();
                newNotification.setType(Notification.Type.Note);
                newNotification.setSender(nextTextMessage.getSenderName());
                newNotification.setText(nextTextMessage.getText());
                newNotification.setServerKey(nextTextMessage.getNotificationId());

                addNotification(newNotification);
            }
        }

        // Navigation is touched only when something in the manifest changed.
        if (didUpdateManifest) {
            fireManifestChanged(ManifestChangeSource.Server);

            Context context = ZenverixApplication.getInstance().getApplicationContext();

            if (shouldNotifyNavService) {
                if (nextStop != null) {
                    NavigationService.startNavigationToStop(context, new StopIdentity(nextStop.getInternalStopId()));
                } else if (!ourRoute.getLastStopIsDestination()) {
                    NavigationService.startNavigationToDestination(context);
                }
            } else if (autoNavEnabled) {
                NavigationService.stopNavigation(context);
            }
        }
    }
}
