package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;
import android.text.TextUtils;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.SignatureDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.amx.services.NavigationService;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.StopSequenceResult;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.MassSequenceMessage;
import com.zenverix.mobile.base.messaging.entities.StopDepartMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateLineItemMessage;
import com.zenverix.mobile.base.messaging.entities.UpdateOrderMessage;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;
import com.zenverix.mobile.base.util.Analytics;
import com.zenverix.mobile.base.util.UsageDetails;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds transaction-wrapping entry points to the base manipulator. Each one opens a transaction,
 * does the work, marks success, returns the connection and only then fires a change event. Because
 * the event sits after the finally block, it fires only when no exception was thrown, and
 * listeners see committed data.
 */
public class ManifestManipulator
        extends com.zenverix.mobile.base.businesslogic.ManifestManipulator {
    /**
     * Action and extra names are matched by exact string, so renaming one breaks every receiver or
     * sender using the old value.
     */
    public static final String ACTION_ALERT_NOTIFICATION_RECEIVED =
            "com.zenverix.mobile.amx.AlertNotificationReceived";
    public static final String ACTION_PROJECTIONS_UPDATED =
            "com.zenverix.mobile.amx.ProjectionsUpdated";
    public static final String ACTION_STATIONARY_POINTS_UPDATED =
            "com.zenverix.mobile.amx.StationaryPointsUpdated";
    public static final String ACTION_QUANTITY_ITEM_UPDATED =
            "com.zenverix.mobile.amx.QuantityItemUpdated";
    public static final String ACTION_NOTIFICATION_COUNT_CHANGED =
            "com.zenverix.mobile.amx.NotificationCountChanged";
    public static final String ACTION_ROUTE_LOADED = "com.zenverix.mobile.amx.RouteLoaded";
    public static final String ACTION_ROUTE_LIST_CHANGED =
            "com.zenverix.mobile.amx.RouteListChanged";
    public static final String ACTION_ROUTE_RESET = "com.zenverix.mobile.amx.RouteReset";
    public static final String ACTION_LOGIN = "com.zenverix.mobile.amx.Login";
    public static final String ACTION_LOGOUT = "com.zenverix.mobile.amx.Logout";
    public static final String ACTION_SERVER_ROUTE_RESET =
            "com.zenverix.mobile.amx.ServerRouteReset";
    public static final String ACTION_SOFTWARE_VERSION_ERROR =
            "com.zenverix.mobile.amx.SoftwareVersionError";

    // Extras
    public static final String EXTRA_NOTIFICATION_COUNT =
            "com.zenverix.mobile.amx.NotificationCount";
    public static final String EXTRA_PRIORITY_NOTIFICATION_COUNT =
            "com.zenverix.mobile.amx.PriorityNotificationCount";
    public static final String EXTRA_NOTIFICATION_KEY =
            "com.zenverix.mobile.amx.NotificationKey";
    public static final String EXTRA_ALERT_COUNT =
            "com.zenverix.mobile.amx.AlertCount";
    public static final String EXTRA_NOTE_COUNT =
            "com.zenverix.mobile.amx.NoteCount";
    public static final String EXTRA_CORRESPONDENCE_COUNT =
            "com.zenverix.mobile.amx.CorrespondenceCount";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.zenverix.mobile.amx.ServerRouteResetErrorMessage";
    public static final String EXTRA_FORCE_LOGOFF =
            "com.zenverix.mobile.amx.ServerRouteResetForceLogOff";
    public static final String EXTRA_SERVER_SOFTWARE_VERSION =
            "com.zenverix.mobile.amx.ServerSoftwareVersion";
    public static final String EXTRA_MOBILE_SOFTWARE_VERSION =
            "com.zenverix.mobile.amx.MobileSoftwareVersion";

    private static final String APP_STATE_LAST_GPS_SENT = "LastGPSMessageSent";
    private static final String APP_STATE_LAST_LOCATION_SYNC = "LastLocationSync";
    private static final int BWL_END_ALARM_REQUEST_CODE = 1;
    private static final int DEFAULT_UDF_LENGTH = 30;
    private static final long MAX_BYTES_PER_MESSAGE = 20000000L;

    private final IModuleProvider<IComplianceModule> _complianceModuleProvider =
            ModuleProvider.getComplianceModuleProvider();
    private final ILog _logger = LogManager.getLogger("ManifestManipulator");
    private final MessageHelper _messageHelper = new MessageHelper();
    private final ConfigurationManager _config = ConfigurationManager.getInstance();
    private final IProductFamilyConfiguration _productFamilyConfig =
            _config.getProductFamily().getConfiguration();

    public void saveConsignee(QuantityItemIdentity quantityItemIdentity,
                              String consignee) {
        _logger.infoFormat("saveConsignee item:%s consignee:%s", quantityItemIdentity, consignee);
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            saveConsignee(connection, quantityItemIdentity, consignee);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireManifestChanged(ManifestChangeSource.User);
    }

    public void saveSignature(final long internalStopId, Signature signature) {
        // A null signature logs 0 points instead of reading stroke data.
        _logger.infoFormat("saveSignature internalStopId:%d points:%d", internalStopId,
                         signature == null ? 0 : signature.getSignatureStrokeData().getPoints().size());
        // The order and line item parts are null, so this saves the signature at stop level.
        saveSignature(new QuantityItemIdentity(internalStopId, null, null), signature);
    }

    public void saveSignature(QuantityItemIdentity itemIdentity,
                              Signature signature) {
        DatabaseConnection transaction = null;

        try {
            transaction = DatabaseConnectionPool.getTransaction();

            SignatureDataAccess signatureDataAccess = new SignatureDataAccess(transaction);

            // When the signature has not changed, the transaction is never marked successful, so
            // returning it discards the work and nothing is written. The manifest-changed event
            // below still fires either way.
            if (hasSignatureChanged(transaction, itemIdentity, signature)) {
                // A null signature skips the insert but is still passed on to be saved against the
                // item.
                if (signature != null) {
                    signature.setHelperCaptured(_config.isSharedRoute());
                    signatureDataAccess.insert(signature);
                }
                saveSignature(transaction, itemIdentity, signature);

                transaction.setTransactionSuccessful();
            }
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        fireManifestChanged(ManifestChangeSource.User);
    }

    public String saveSignature(String filenamePrefix, Signature signature) {
        _logger.infoFormat("saveSignature filenamePrefix:%s points:%d", filenamePrefix,
                         signature == null ? 0 : signature.getSignatureStrokeData().getPoints().size());
        DatabaseConnection transaction = null;

        try {
            transaction = DatabaseConnectionPool.getTransaction();

            SignatureDataAccess signatureDataAccess = new SignatureDataAccess(transaction);

            // A null or empty signature deletes whatever is stored under the prefix and returns an
            // empty string.
            if (signature != null && signature.hasSignature()) {
                signature.setHelperCaptured(_config.isSharedRoute());
                return signatureDataAccess.insert(filenamePrefix, signature);
            }

            signatureDataAccess.delete(filenamePrefix);
            transaction.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(transaction);
        }

        return "";
    }

    public Stop undeliverStop(Route route, Stop stop,
                              String undeliverableCode, boolean redeliver, Date undeliverDate,
                              DataQuality departTimeDataQuality) {
        _logger.infoFormat("undeliverStop stop:%s redeliver:%s", stop, redeliver);

        Analytics.getInstance().logUsage(UsageDetails.UsageType.Undeliver);

        DatabaseConnection connection = null;
        Stop redeliveryStop;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            redeliveryStop = undeliverStop(connection, route, stop, undeliverableCode, redeliver,
                                           undeliverDate, departTimeDataQuality);
            if(RouteRules.sendFormResultsOnUndeliver()){
                sendStopSurveyResponseMessages(connection, stop);
            }
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireManifestChanged(ManifestChangeSource.User);

        // Auto navigation starts only after commit and the change event, and never for group
        // stops. With no next stop, it heads to the destination unless the last stop already is
        // it.
        if (!stop.isGroupStop() && RouteRules.isAutoNavigationEnabled(route)) {
            final Context context = ZenverixApplication.getInstance().getApplicationContext();
            StopDataAccess stopDataAccess = new StopDataAccess(connection);
            Stop nextStop = stopDataAccess.retrieveNextStop(false,
                                                            route.getServerRouteKey().getValue());

            // If there's another stop then navigate to it
            if (nextStop != null) {
                NavigationService.startNavigationToStop(context, new StopIdentity(nextStop.getInternalStopId()));
            } else if (!route.getLastStopIsDestination()) {
                // Otherwise navigate to the destination, unless the last stop already is the destination
                NavigationService.startNavigationToDestination(context);
            }
        }

        return redeliveryStop;
    }

    @Override
    public Stop undeliverStop(DatabaseConnection connection, Route route,
                              Stop stop, String undeliverableCode,
                              boolean redeliver, Date undeliverDate,
                              DataQuality departTimeDataQuality) {
        _logger.infoFormat("undeliverStop stop:%s redeliver:%s", stop, redeliver);

        Analytics.getInstance().logUsage(UsageDetails.UsageType.Undeliver);

        Stop redeliveryStop = super.undeliverStop(connection, route, stop, undeliverableCode,
                                                  redeliver, undeliverDate, departTimeDataQuality);

        // A requested redelivery that produced no stop returns null before anything else happens.
        // No in-transit flag is set, no depart message is queued and the leg distance is kept.
        if (redeliver && redeliveryStop == null) {
            // Redelivery stop was needed but not created.
            return null;
        }

        // Undelivering a stop puts the route back in transit.
        isInTransit(connection, true);

        StopDepartMessage message = new StopDepartMessage();
        message.setInternalStopId(stop.getInternalStopId());
        message.setDepart(undeliverDate);
        message.setDepartTimeDataQuality(departTimeDataQuality);
        // Force send is set so the depart is sent even though the stop was not delivered.
        message.setForceSend(true);
        // Interleg distance is in miles
        message.setDistance(_tripComputer.getLegDistanceMiles(connection));
        message.setDistanceDataQuality(DataQuality.GeoComputed);
        message.setUndeliverable(true);

        if(redeliveryStop != null) {
            message.setRedeliveryId(redeliveryStop.getInternalStopId());
        }

        // The code is only set when non-empty. A null or blank code leaves the message field
        // unset.
        if(!TextUtils.isEmpty(undeliverableCode)) {
            message.setUndeliverableCode(undeliverableCode);
        }

        _messageHelper.queueMessage(connection, message);

        // A location update is queued only when a location can be found for the undeliver time.
        LocationWithDetails locationWithDetails = getLocationForEvent(undeliverDate, ManifestChangeSource.User);
        if (locationWithDetails != null) {
            queueLocationUpdate(locationWithDetails, connection);
        }

        // This must stay after the distance is read into the message above. Resetting first would
        // report a zero leg for this undeliver.
        _tripComputer.resetLegDistance(connection);

        return redeliveryStop;
    }

    @Override
    protected StopSequenceResult
    updateStopSequence(DatabaseConnection connection, List<Long> stopSequenceList,
                       ManifestChangeSource source) {

        _logger.infoFormat("updateStopSequence sequenceList:%s source:%s", stopSequenceList, source);

        Analytics.getInstance().logUsage(UsageDetails.UsageType.StopListManipulation);

        RouteDataAccess routeDataAccess = new RouteDataAccess(connection);

        // The base class decides whether the sequence changed. Projections, destination handling
        // and the outgoing message only apply when it reports Updated.
        StopSequenceResult result = super.updateStopSequence(connection, stopSequenceList, source);

        if (result == StopSequenceResult.Updated) {
            StopDataAccess stopDataAccess = new StopDataAccess(connection);

            // Clear all projections for the route and its stops
            routeDataAccess.clearProjections();
            stopDataAccess.clearAllProjections();

            Route route = routeDataAccess.retrieveFirst();

            // This is read back after the base update so the message carries the stored order of
            // the whole route, not the list the caller passed in.
            List<Long> sequenceList = stopDataAccess.retrieveStopSequence(false, true,
                                                                          route.getServerRouteKey().getValue());

            // If the last stop is the destination, update it as such
            if (route.getLastStopIsDestination()) {
                // This runs before the message is queued so the destination change happens in the
                // same transaction as the resequence.
                updateLastStopAsDestination(connection, route);
            }

            MassSequenceMessage message = new MassSequenceMessage();
            message.getSequenceList().addAll(sequenceList);
            _messageHelper.queueMessage(connection, message);
        }

        return result;
    }

    public void updateQuantityItemQuantity(QuantityItem quantityItem) {
        // The transaction is taken outside the try here. If getting it throws, there is nothing to
        // return and no event fires.
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            updateQuantityItemQuantity(connection, quantityItem, true, true);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void updateStopQuantity(Stop stop,
                                   Quantity quantity) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            updateStopQuantity(connection, stop, quantity);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    private void updateStopQuantity(DatabaseConnection connection,
                                    Stop stop,
                                    Quantity quantity) {
        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        stopDataAccess.updateQuantity(stop, quantity);
    }


    public void updateOrderQuantity(Order order,
                                    Quantity quantity) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            updateOrderQuantity(connection, order, quantity);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void updateOrderUserDefined(Order order,
                                       UserDefined userDefined) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            orderDataAccess.updateUserDefined(order, userDefined);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        // User-defined and descriptor edits raise the quantity-item event rather than
        // manifest-changed.
        fireQuantityItemChanged();
    }

    public void updateOrderDescriptor(Order order,
                                       String descriptor) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
            orderDataAccess.updateDescriptor(order, descriptor);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void updateLineItemUserDefined(LineItem item,
                                          UserDefined userDefined) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
            lineItemDataAccess.updateUserDefined(item, userDefined);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void updateLineItemDescriptor(LineItem item, String descriptor) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
            lineItemDataAccess.updateDescriptor(item, descriptor);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    /**
     * An order change rolls up only to its stop. A stop quantity update below it does no rollup.
     */
    private void updateOrderQuantity(DatabaseConnection connection, Order order,
                                     Quantity quantity) {
        // Updates the quantity on the order and then does rollups based on the quantity.
        OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
        orderDataAccess.updateQuantity(order, quantity);
        rollupStop(connection, orderDataAccess, order);
    }

    public void updateLineItemQuantity(LineItem item,
                                       Quantity quantity) {
        DatabaseConnection connection = null;

        try {
            connection = DatabaseConnectionPool.getTransaction();
            updateLineItemQuantity(connection, item, quantity);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    /**
     * A line item change rolls up to its order, and that order rolls up to its stop.
     */
    private void updateLineItemQuantity(DatabaseConnection connection, LineItem item, Quantity quantity) {
        LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
        lineItemDataAccess.updateQuantity(item, quantity);
        rollupOrder(connection, lineItemDataAccess, item);
    }

    private void
    resetItemQuantities(DatabaseConnection connection, QuantityItem item, boolean applyReasonCodes,
                        boolean resetLoaded, boolean resetUnloaded) {
        OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
        LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);

        // resetLoaded wins over resetUnloaded, and either one replaces the per-level reset below.
        if (resetLoaded) {
            updateQuantityItemLoadedQuantity(connection, item, true, true);
        } else if (resetUnloaded) {
            updateQuantityItemUnloadedQuantity(connection, item, true, true);
        } else {
            // Reset the order and line item quantities beneath the item
            switch (item.getDetailLevel()) {
                case Route:
                    for (QuantityItem stopItem : item.getChildren()) {
                        orderDataAccess.resetQuantities(stopItem, applyReasonCodes);

                        for (QuantityItem orderItem : stopItem.getChildren()) {
                            lineItemDataAccess.resetQuantities(orderItem, applyReasonCodes);
                        }
                    }
                    break;

                case Stop:
                    // Reset any orders under this node
                    orderDataAccess.resetQuantities(item, applyReasonCodes);

                    // Reset any line items under this node
                    lineItemDataAccess.resetQuantities(item, applyReasonCodes);
                    break;

                case Order:
                    // Reset any line items under this node
                    lineItemDataAccess.resetQuantities(item, applyReasonCodes);
                    break;

                default:
                    break;
            }
        }

        // This runs on every path, including the loaded, unloaded and default cases.
        updateQuantityItemQuantity(connection, item, true, true);
    }

    /**
     * The stop is looked up by the order's internal stop id before its quantity is recomputed from
     * all its orders.
     */
    private void rollupStop(DatabaseConnection connection, OrderDataAccess orderDataAccess, Order order) {
        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        Stop stop = stopDataAccess.retrieveByInternalStopId(order.getInternalStopId());
        rollupStop(connection, orderDataAccess, stop);
    }

    private void rollupStop(DatabaseConnection connection, OrderDataAccess orderDataAccess, Stop stop) {
        StopDataAccess stopDataAccess = new StopDataAccess(connection);
        Quantity quantity = orderDataAccess.retrieveRolledUpQuantityForStop(stop);
        stopDataAccess.updateQuantity(stop, quantity);
    }

    /**
     * A LineItem can be passed here as the order identity. The order is re-read so the rolled-up
     * quantity is written onto the stored row.
     */
    private void rollupOrder(DatabaseConnection connection, LineItemDataAccess lineItemDataAccess, IOrderIdentity orderIdentity) {
        OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
        Order order = orderDataAccess.retrieveByIdentity(orderIdentity);
        Quantity quantity = lineItemDataAccess.retrieveRolledUpQuantityForOrder(order);
        orderDataAccess.updateQuantity(order, quantity);
        rollupStop(connection, orderDataAccess, order);
    }

    /**
     * The caller owns the connection and must commit it and fire the change event.
     */
    void insertNewOrder(Order order, QuantityItemSource source, DatabaseConnection connection){
        OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
        // With every size hidden at order detail level, the planned count is forced to 1 before
        // insert. The stop rollup then counts each order once.
        if (RouteRules.hideAllSizes()){
            if (RouteRules.getCurrentDetailLevel() == DetailLevel.Order){
                order.getQuantity().set(Quantity.ComponentPart.Planned,
                                        QuantityPart.Size.Count, 1d);
            }
        }
        // The insert has to come before the rollup, or the new order would be left out of the stop
        // total.
        orderDataAccess.insert(order,source);
        rollupStop(connection,orderDataAccess,order);
        UpdateOrderMessage updateOrderMessage = new UpdateOrderMessage();
        // The add message carries the order with no line items.
        updateOrderMessage.setOrderWithDetails(new OrderWithLineItems(order, null));
        updateOrderMessage.setIsAdd(true);
        updateOrderMessage.setOrderType(order.getQuantity().getType());
        _messageHelper.queueMessage(connection,updateOrderMessage);
    }

    public void insertNewOrder(Order order, QuantityItemSource source){
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            insertNewOrder(order,source,connection);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void insertNewOrders(Collection<Order> orders, QuantityItemSource source){
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            // All orders share one transaction, so an exception on any of them rolls back the
            // whole batch. An empty collection still commits and fires the event.
            for (Order order : orders) {
                insertNewOrder(order, source, connection);
            }
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void insertNewLineItem(LineItem lineItem, QuantityItemSource source){
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            insertNewLineItem(lineItem, source, connection);
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

    public void insertNewLineItems(Collection<LineItem> lineItems, QuantityItemSource source){
        DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

        try {
            LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
            Set<OrderIdentity> orderIdentities = new HashSet<>();
            for (LineItem item : lineItems) {
                lineItemDataAccess.insert(item, source);
                // Identities go into a set, so an order shared by several items is rolled up once.
                // That happens only after every item in the batch has been inserted, so the order
                // totals include all of them.
                orderIdentities.add(new OrderIdentity(item.getInternalStopId(), item.getOrderId()));

                UpdateLineItemMessage updateLineItemMessage= new UpdateLineItemMessage();
                updateLineItemMessage.setLineItem(item);
                _messageHelper.queueMessage(connection, updateLineItemMessage);
            }

            // Each order rollup also rolls its stop up, keeping line item, order and stop totals
            // in step.
            for (OrderIdentity orderIdentity : orderIdentities) {
                rollupOrder(connection, lineItemDataAccess, orderIdentity);
            }
            connection.setTransactionSuccessful();
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        fireQuantityItemChanged();
    }

}
