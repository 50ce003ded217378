package com.zenverix.mobile.amx.businesslogic;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.zenverix.mobile.amx.data.access.DrivingDirectionDataAccess;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.GroupStopDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.PrintTemplateDataAccess;
import com.zenverix.mobile.amx.data.access.QuantityReasonCodeAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.SignatureDataAccess;
import com.zenverix.mobile.amx.data.access.SkuDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.amx.navigation.providers.copilot.CopilotOT1NavigatorOptions;
import com.zenverix.mobile.amx.services.LocationService;
import com.zenverix.mobile.amx.util.CallbackAwaiter;
import com.zenverix.mobile.amx.util.SignatureHelper;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.CompletionStatus;
import com.zenverix.mobile.base.entities.CustomItemDetail;
import com.zenverix.mobile.base.entities.DeliveryDetailItem;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityInputQuality;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopReportData;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.VerificationDetailItem;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides utilities for dealing with manifest data.
 */
public class ManifestProvider extends com.zenverix.mobile.base.businesslogic.ManifestProvider
{
    private final ILog _logger = LogManager.getLogger("ManifestProvider");

    public ManifestProvider()
    {
    }

    public ManifestProvider(DatabaseConnection databaseConnection)
    {
        super(databaseConnection);
    }

    /**
     * Builds a list of modified delivery details within the given stop.
     *
     * @param stop  Stop to report against.
     * @param level Detail level to use for reporting.
     * @return The list of modified delivery details.
     */
    @NonNull
    public List<DeliveryDetailItem> getModifiedDeliveryDetails(@NonNull Stop stop, @NonNull DetailLevel level)
    {
        return getModifiedDeliveryDetails(stop, level, false, false);
    }

    /**
     * Builds a list of modified delivery details within the given stop.
     *
     * Has an option for excluding planned or actual quantities.
     *
     * @param stop Stop to report against.
     * @param level Detail level to use for reporting.
     * @param excludePlanned {@code true} to exclude planned from the included fields.
     * @param excludeActual {@code true} to exclude actual from the included fields.
     * @return The list of modified delivery details
     */
    @NonNull
    public List<DeliveryDetailItem> getModifiedDeliveryDetails(@NonNull Stop stop, @NonNull DetailLevel level, boolean excludePlanned, boolean excludeActual)
    {
        List<DeliveryDetailItem> deliveryDetails = new ArrayList<DeliveryDetailItem>();

        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final QuantityReasonCodeAccess quantityReasonCodeAccess = new QuantityReasonCodeAccess(databaseConnection);
            final List<QuantityReasonCode> reasonCodes = quantityReasonCodeAccess.retrieveAll();

            // Stops that are not normal stops produce an empty list.
            if(stop.getType().isANormalStop())
            {
                if(DetailLevel.LineItem == level)
                {
                    final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
                    final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
                    final List<LineItem> lineItems = lineItemDataAccess.retrieveForStop(stop);
                    for(LineItem lineItem : lineItems)
                    {
                        final Order order = orderDataAccess.retrieveByIdentity(lineItem);
                        // A line item whose order cannot be read is logged and left out of the
                        // report.
                        if(order == null)
                        {
                            // Log error and skip
                            _logger.errorFormat("Error retrieving the Order associated with LineItemID:%s (OrderID:%s/StopID:%d). " +
                                            "Quantity will not be updated",
                                    lineItem.getLineItemId(), lineItem.getOrderId(), lineItem.getInternalStopId());
                        }
                        else if(order.isCancelled() || QuantityHelper.isModified(lineItem.getQuantity(), !excludePlanned, !excludeActual))
                        {
                            fillReasonCode(lineItem.getQuantity(), reasonCodes);
                            deliveryDetails.add(DeliveryDetailItem.createForLineItem(lineItem, order.isCancelled(), order.getCancelCode()));
                        }
                    }
                }
                else if(DetailLevel.Order == level)
                {
                    final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
                    final List<Order> orders = orderDataAccess.retrieveForStop(stop);
                    for(Order order : orders)
                    {
                        if(order.isCancelled() || QuantityHelper.isModified(order.getQuantity(), !excludePlanned, !excludeActual))
                        {
                            fillReasonCode(order.getQuantity(), reasonCodes);
                            deliveryDetails.add(DeliveryDetailItem.createForOrder(order));
                        }
                    }
                }
                else if(QuantityHelper.isModified(stop.getQuantity(), !excludePlanned, !excludeActual))
                {
                    fillReasonCode(stop.getQuantity(), reasonCodes);
                    deliveryDetails.add(DeliveryDetailItem.createForStop(stop));
                }
            }
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }

        return deliveryDetails;
    }

    /**
     * Retrieve a delivery details from quantity items for the entire route.
     * @param databaseConnection Connection used to read the reason codes.
     * @param level Detail level of the items to report when the loaded quantity differs from the plan.
     * @return The delivery details keyed by internal stop ID.
     */
    @NonNull
    public HashMap<Long, List<DeliveryDetailItem>> getModifiedPreRouteDeliveryDetails(DatabaseConnection databaseConnection, DetailLevel level)
    {
        HashMap<Long, List<DeliveryDetailItem>> deliveryDetails = new HashMap<>();

        List<QuantityReasonCode> reasonCodes = new QuantityReasonCodeAccess(databaseConnection).retrieveAll();
        // Completed stops are included. A null tree, when there is no route, is not handled here.
        QuantityItem quantityItem = getScanningQuantityItemTree(true);

        for (QuantityItem item : quantityItem.getDescendants())
        {
            QuantityItem itemWithQuantity = item;
            long stopId = itemWithQuantity.getInternalStopId();
            // An item counts as reported once its Loaded part has any input quality.
            boolean isUnreported = itemWithQuantity.getQuantity().get(Quantity.ComponentPart.Loaded).getInputQuality().equals(QuantityInputQuality.None);
            // Reported items are always included. Unreported items are included only at the given
            // level when Loaded differs from plan.
            if (!isUnreported || (itemWithQuantity.getDetailLevel() == level && !QuantityHelper.partMatchesPlan(itemWithQuantity.getQuantity(), Quantity.ComponentPart.Loaded)))
            {
                List<DeliveryDetailItem> deliveryDetailsByStop;
                fillReasonCode(itemWithQuantity.getQuantity(), reasonCodes);
                // Items are grouped by internal stop ID, with each list created on first use.
                if (deliveryDetails.containsKey(stopId))
                {
                    deliveryDetailsByStop = deliveryDetails.get(stopId);
                }
                else
                {
                    deliveryDetailsByStop = new ArrayList<>();
                    deliveryDetails.put(stopId, deliveryDetailsByStop);
                }
                deliveryDetailsByStop.add(DeliveryDetailItem.createForQuantityItem(itemWithQuantity));
            }
        }
        return deliveryDetails;
    }

    /**
     * Builds the modified verficaiton details for each stop on the route.
     *
     * @param part Quantity part to include only modifications for.
     * @param includeCompleted Whether completed orders should be included or not.
     * @return The modified verification details keyed by internal stop ID.
     */
    @NonNull
    public LongSparseArray<List<VerificationDetailItem>> getModifiedVerificationDetailsForRoute(Quantity.ComponentPart part, boolean includeCompleted)
    {
        List<Stop> stops;

        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
            Route route = routeDataAccess.retrieveFirst();
            final StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
            // The route must exist, because its server key is read without a null check.
            stops = stopDataAccess.retrieveForScanning(RouteRules.isOrderSourcingEnabled(), includeCompleted, route.getServerRouteKey().getValue());
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }

        LongSparseArray<List<VerificationDetailItem>> verificationDetailsByStopId = new LongSparseArray<>();
        // Every scanned stop gets an entry, even when its list is empty.
        for(Stop stop : stops)
        {
            verificationDetailsByStopId.append(stop.getInternalStopId(), getModifiedVerificationDetails(stop, part));
        }

        return verificationDetailsByStopId;
    }

    /**
     * Builds a list of modified verficaiton details within the given stop.
     *
     * @param stop Stop to report against.
     * @param part Quantity part to include only modifications for.
     * @return The list of modified delivery details.
     */
    @NonNull
    public List<VerificationDetailItem> getModifiedVerificationDetails(@NonNull Stop stop, Quantity.ComponentPart part)
    {
        List<VerificationDetailItem> verificationDetails = new ArrayList<VerificationDetailItem>();
        // The route's current detail level decides whether line items or orders are read. Any
        // other level yields an empty list.
        DetailLevel level = RouteRules.getCurrentDetailLevel();

        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final QuantityReasonCodeAccess quantityReasonCodeAccess = new QuantityReasonCodeAccess(databaseConnection);
            final List<QuantityReasonCode> reasonCodes = quantityReasonCodeAccess.retrieveAll();

            if(stop.getType().isANormalStop())
            {
                if(DetailLevel.LineItem == level)
                {
                    final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
                    final List<LineItem> lineItems = lineItemDataAccess.retrieveForStop(stop);
                    for(LineItem lineItem : lineItems)
                    {
                        // A line is reported when its part has a reason code, a value, or any
                        // input quality, so an explicitly entered zero is still reported.
                        if(QuantityHelper.hasCodeForPart(lineItem.getQuantity(), part)
                            || QuantityHelper.has(lineItem.getQuantity().get(part))
                            || lineItem.getQuantity().get(part).getInputQuality() != QuantityInputQuality.None)
                        {
                            fillReasonCode(lineItem.getQuantity(), reasonCodes);
                            verificationDetails.add(new VerificationDetailItem(lineItem.getQuantity().get(part), lineItem.getOrderId(), lineItem.getLineItemId()));
                        }
                    }
                }
                else if(DetailLevel.Order == level)
                {
                    final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
                    final List<Order> orders = orderDataAccess.retrieveForStop(stop);
                    for(Order order : orders)
                    {
                        if(QuantityHelper.hasCodeForPart(order.getQuantity(), part)
                            || QuantityHelper.has(order.getQuantity().get(part))
                            || order.getQuantity().get(part).getInputQuality() != QuantityInputQuality.None)
                        {
                            fillReasonCode(order.getQuantity(), reasonCodes);
                            verificationDetails.add(new VerificationDetailItem(order.getQuantity().get(part), order.getOrderId(), null));
                        }
                    }
                }
            }
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }

        return verificationDetails;
    }

    /**
     * Returns the driving directions from the current position to the service location, or null if they are not available.
     *
     * @param destination Destination for the directions.
     * @return The driving directions, if available.
     */
    @Nullable
    public DrivingDirection getDrivingDirections(ServiceLocation destination)
    {
        DrivingDirection drivingDirection;

        boolean isPreNavigationEnabled = CopilotOT1NavigatorOptions.isRouteSyncEnabled();

        // Directions are offered when either the setting or route sync is enabled. Both must be
        // off to return null.
        if ((!ConfigurationManager.getInstance().getValue("PROVIDEDRIVINGDIRECTIONS", false)) && !isPreNavigationEnabled)
        {
            // Driving directions are disabled
            return null;
        }

        ManifestManipulator manipulator = new ManifestManipulator();

        // A request needs a destination coordinate, a type and an ID. Missing any of them means no
        // directions.
        if (!destination.getCoordinate().hasValue() ||
             TextUtils.isEmpty(destination.getType()) ||
             TextUtils.isEmpty(destination.getId()))
        {
            // Do not have meta data or a position needed to request driving directions
            return null;
        }

        drivingDirection = null;
        Coordinate destinationCoordinate = destination.getCoordinate();
        Coordinate currentCoordinate = null;

        LocationWithDetails currentLocation = getLastKnownLocation();
        if (currentLocation != null)
        {
            currentCoordinate = CoordinateUtil.convertFromLocation(currentLocation);
        }

        double originTolerance = ConfigurationManager.getInstance().getValue("DRIVINGDIRECTIONSORIGINTOLERANCE", 0.25);
        double destinationTolerance = ConfigurationManager.getInstance().getValue("DRIVINGDIRECTIONSDESTINATIONTOLERANCE", 0.25);

        if (currentCoordinate == null)
        {
            _logger.debugFormat("RequestDrivingDirection Current position is unknown. Unable to obtain directions to %s (%s/%s)",
                    destination.getName(), destination.getType(), destination.getId());
            return null;
        }

        double directDistance = CoordinateUtil.distanceBetween(currentCoordinate, destinationCoordinate);
        double toleranceSum = originTolerance + destinationTolerance;
        // Origin and destination tolerances are added together. With the 0.25 defaults the
        // threshold is 0.5, so a destination 0.4 away gets no directions.
        if (directDistance < toleranceSum)
        {
            // The distance between the two positions are so short that additional directions would not be helpful.
            _logger.debugFormat("RequestDrivingDirection Unable to provide directions from %s to %s (%s/%s) (%s) because the distance is too small (%f miles) for the given tolerances (%f miles).",
                    CoordinateUtil.toShortString(currentCoordinate), destination.getName(), destination.getType(), destination.getId(), CoordinateUtil.toShortString(destinationCoordinate),
                    CoordinateUtil.distanceBetween(currentCoordinate, destinationCoordinate), toleranceSum);
            return null;
        }

        _logger.debugFormat("RequestDrivingDirection Getting stored directions from %s to %s ((%s/%s) (%s))",
            CoordinateUtil.toShortString(currentCoordinate), destination.getName(), destination.getType(), destination.getId(), CoordinateUtil.toShortString(destinationCoordinate));

        DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            DrivingDirectionDataAccess drivingDirectionDataAccess = new DrivingDirectionDataAccess(databaseConnection);
            // Stored directions are matched within these tolerances before the server is asked.
            drivingDirection = drivingDirectionDataAccess.readForPointToPoint(currentCoordinate, destinationCoordinate, originTolerance, destinationTolerance);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }

        if (drivingDirection == null)
        {
            _logger.debugFormat("RequestDrivingDirection Requesting server provided directions from %s to %s (%s/%s) because there were no matching stored directions.",
                CoordinateUtil.toShortString(currentCoordinate), destination.getName(), destination.getType(), destination.getId());
            // The server is only asked when no stored directions match, and a null result is
            // passed on to the caller.
            drivingDirection = manipulator.requestDrivingDirections(currentCoordinate, destinationCoordinate);
            if (drivingDirection != null)
            {
                _logger.debug("RequestDrivingDirection received directions from the server.");
            }
            else
            {
                _logger.debug("RequestDrivingDirection Server unable to calculate directions.");
            }
        }

        if (drivingDirection == null)
        {
            _logger.debugFormat("No directions are available.");
        }

        return drivingDirection;
    }

    /**
     * Returns a {@link QuantityItem} grouping that represents a tree of {@link QuantityItem} starting with the route
     * and with all child stops, orders, and line items.
     * The route quantity will be combined with the route quantities, and the Stops will have their quantities cleared.
     * The Orders will be combined with the Stop quantities. The line items will be combined with the order quantities.
     * Note that if the detail level of this order is order or stop based, you will only get the combined quantity.
     *
     * @param includeCompleted Whether or not to include completed stops.
     * @return Item tree.
     */
    @Nullable
    public QuantityItem getScanningQuantityItemTree(boolean includeCompleted)
    {
        return getScanningQuantityItemTree(includeCompleted, null);
    }

    /**
     * Returns a {@link QuantityItem} tree for the stops of the active group stop.
     *
     * @param includeCompleted Whether or not to include completed orders and line items.
     * @return Item tree, or {@code null} if there is no route or no active group stop.
     */
    @Nullable
    public QuantityItem getScanningQuantityItemTreeForGroup(boolean includeCompleted)
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            boolean orderSourcingEnabled = RouteRules.isOrderSourcingEnabled();
            final RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
            final StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
            final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
            final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);

            Route route = routeDataAccess.retrieveFirst();
            if (route == null)
            {
                return null;
            }

            GroupStopDataAccess groupStopDataAccess = new GroupStopDataAccess(databaseConnection);
            GroupStop groupStop = groupStopDataAccess.getActiveGroupStop();
            if (groupStop == null)
            {
                return null;
            }

            return buildQuantityItemTree(route,
                    stopDataAccess.retrieveStopsInGroup(groupStop.getKey(), false),
                    orderDataAccess.retrieveForScanning(orderSourcingEnabled, includeCompleted),
                    lineItemDataAccess.retrieveForScanning(orderSourcingEnabled, includeCompleted),
                    surveyAssignmentReadDataAccess,
                    true);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Returns a {@link QuantityItem} grouping that represents a tree of {@link QuantityItem} starting with the route
     * and with all child stops, orders, and line items.
     * The route quantity will be combined with the route quantities, and the Stops will have their quantities cleared.
     * The Orders will be combined with the Stop quantities. The line items will be combined with the order quantities.
     * Note that if the detail level of this order is order or stop based, you will only get the combined quantity.
     *
     * @param includeCompleted Whether or not to include completed stops.
     * @param identity         If provided this will only return the item tree for this stop.
     * @return Item tree.
     */
    @Nullable
    public QuantityItem getScanningQuantityItemTree(boolean includeCompleted, IStopIdentity identity)
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            boolean orderSourcingEnabled = RouteRules.isOrderSourcingEnabled();
            final RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
            final StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
            final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
            final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);

            Route route = routeDataAccess.retrieveFirst();
            if (route == null)
            {
                return null;
            }


            List<Stop> stops;
            if (identity == null)
            {
                stops = stopDataAccess.retrieveForScanning(orderSourcingEnabled, includeCompleted, route.getServerRouteKey().getValue());
            }
            else
            {
                // A single-stop tree still reads all scanning orders and line items. Entries from
                // other stops are dropped when the tree is built.
                stops = Collections.singletonList(stopDataAccess.retrieveByInternalStopId(identity.getInternalStopId()));
            }

            return buildQuantityItemTree(route,
                stops,
                orderDataAccess.retrieveForScanning(orderSourcingEnabled, includeCompleted),
                lineItemDataAccess.retrieveForScanning(orderSourcingEnabled, includeCompleted),
                surveyAssignmentReadDataAccess,
                true);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Returns a {@link QuantityItem} grouping that represents a tree of {@link QuantityItem} starting with the route
     * and with all child stops, orders, and line items.
     * The route quantity will be combined with the route quantities, and the Stops will have their quantities cleared.
     * The Orders will be combined with the Stop quantities. The line items will be combined with the order quantities.
     * Note that if the detail level of this order is order or stop based, you will only get the combined quantity.
     *
     * Only includes remaining stops, regardless if the whole route has been completed.
     *
     * @return Item tree for remaining stops on the route.
     */
    @Nullable
    public QuantityItem getRemainingScanningQuantityItemTree()
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
            final StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
            final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
            final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);

            Route route = routeDataAccess.retrieveFirst();
            if (route == null)
            {
                return null;
            }

            boolean isCurrentRouteOnly = true;
            List<Stop> stops = stopDataAccess.retrieveRemainingStops(isCurrentRouteOnly, route.getServerRouteKey().getValue());

            return buildQuantityItemTree(route,
                    stops,
                    orderDataAccess.retrieveForStops(stops),
                    lineItemDataAccess.retrieveForStops(stops),
                    surveyAssignmentReadDataAccess,
                    true);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Returns a {@link QuantityItem} grouping that represents a tree of {@link QuantityItem} starting with the route
     * Has all child stops, orders, and line items as well as the quantities at the ORIGINAL detail level.
     * This is different from getScanningQuantityItemTree in that it does NOT combine quantities together and has all
     * quantities at the original detail level.
     *
     * @return Item tree.
     */
    @Nullable
    public QuantityItem getQuantityItemTree()
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
            final StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
            final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
            final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);

            Route route = routeDataAccess.retrieveFirst();
            if (route == null)
            {
                return null;
            }

            return buildQuantityItemTree(route,
                    stopDataAccess.retrieveAll(),
                    orderDataAccess.retrieveAll(),
                    lineItemDataAccess.retrieveAll(),
                    surveyAssignmentReadDataAccess,
                    false);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Returns a {@link QuantityItem} for a given identity.
     * Only contains IQuantityReportEntry (line item, order, stop, route) with Quantities matching the detail level of the route for the given identity.
     *
     * @param identity Identity for which to retrieve the scanning quantity item tree.
     * @return Item tree.
     */
    @Nullable
    public QuantityItem getQuantityItemTree(IStopIdentity identity)
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
            final StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
            final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
            final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);

            Route route = routeDataAccess.retrieveFirst();
            if (route == null)
            {
                return null;
            }

            QuantityItem stopQuantityItem = buildQuantityItemTree(route,
                    Collections.singletonList(stopDataAccess.retrieveByInternalStopId(identity.getInternalStopId())),
                    orderDataAccess.retrieveForStop(identity),
                    lineItemDataAccess.retrieveForStop(identity),
                    surveyAssignmentReadDataAccess,
                    false);

            // The tree root is the route, and its only child is the requested stop, so that child
            // is returned. Null means the stop was missing or not a normal stop.
            if (stopQuantityItem != null && stopQuantityItem.getChildren() != null && !stopQuantityItem.getChildren().isEmpty())
            {
                return stopQuantityItem.getChildren().get(0);
            }
            else
            {
                _logger.info("Unable to build quantity item tree for stop: " + identity + ", returning null");
            }
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
        return null;
    }

    @Nullable
    public QuantityItem getQuantityItemTree(QuantityItemIdentity identity, EnumSet<DetailLevel> detailLevels, boolean includeCancelledOrders)
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            return getQuantityItemTree(new RouteDataAccess(databaseConnection),
                    new StopDataAccess(databaseConnection),
                    new OrderDataAccess(databaseConnection),
                    new LineItemDataAccess(databaseConnection),
                    identity,
                    detailLevels,
                    includeCancelledOrders);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Generates a QuantityItem tree for a group stop.
     * <p>
     * Combines the stops beneath the GroupStop, and puts them under a new {@link CustomItemDetail}.
     * Returns a {@link QuantityItem} grouping that represents a tree of {@link QuantityItem} starting with the GroupStop
     * and with all child stops, orders, and line items.
     * The GroupStop quantity will be combined with the route quantities, and the Stops will have their quantities cleared.
     * The Orders will be combined with the Stop quantities. The line items will be combined with the order quantities.
     * Note that if the detail level of this order is order or stop based, you will only get the combined quantity.
     *
     * @param groupStopName        Name of the group stop to build the item tree for.
     * @param groupStopDescription Description of the group stop to build the item tree for.
     * @return Updated quantity item tree.
     */
    @Nullable
    public QuantityItem getQuantityItemTreeForGroupStop(String groupStopName, String groupStopDescription)
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
            final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
            final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
            final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);

            GroupStopDataAccess groupStopDataAccess = new GroupStopDataAccess(databaseConnection);
            GroupStop groupStop = groupStopDataAccess.getActiveGroupStop();
            // The tree holds only the stops of the active group stop. getActiveGroupStop is not
            // checked for null here.
            List<Stop> stops = stopDataAccess.retrieveStopsInGroup(groupStop.getKey(), false);
            List<Stop> stopsAsStops = new ArrayList<>();
            for (Stop stop : stops)
            {
                stopsAsStops.add(stop);
            }

            return buildQuantityItemTree(groupStopName,
                    groupStopDescription,
                    stops,
                    orderDataAccess.retrieveForStops(stopsAsStops),
                    lineItemDataAccess.retrieveForStops(stopsAsStops),
                    surveyAssignmentReadDataAccess,
                    true);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Checks if any of the route manifest has a non-zero quantity.
     *
     * @param manifestPart How the planned quantities are represented for the manifest
     * @param includeCompletedStops Whether to include completed stops
     * @param carryOverRemainingItems Whether to include remaining items
     * @return True if any element is greater than 0, otherwise false
     */
    public boolean isAnyManifestItemNonzero(Quantity.ComponentPart manifestPart, boolean includeCompletedStops, boolean carryOverRemainingItems)
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);

            // The manifest totals cover the route's stops, filtered by completion and carry-over.
            Route route = getRoute();
            Quantity manifestQuantity = stopDataAccess.retrieveManifestQuantity(includeCompletedStops, carryOverRemainingItems, route.getServerRouteKey().getValue());
            // The result is true when the chosen part holds any value.
            return !manifestQuantity.get(manifestPart).isEmpty();
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Determines if the given part of the route's manifest quantity matches the plan.
     *
     * @param manifestPart How the planned quantities are represented for the manifest
     * @param includeCompletedStops Whether to include completed stops
     * @param carryOverRemainingItems Whether to include remaining items
     * @return True if all items are fully planned, otherwise false
     */
    public boolean areAllManifestItemsEqualToPlan(Quantity.ComponentPart manifestPart, boolean includeCompletedStops, boolean carryOverRemainingItems)
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);

            Route route = getRoute();
            Quantity manifestQuantity = stopDataAccess.retrieveManifestQuantity(includeCompletedStops, carryOverRemainingItems, route.getServerRouteKey().getValue());
            return QuantityHelper.partMatchesPlan(manifestQuantity, manifestPart);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Checks if scanning should be considered complete. This method only checks against the manifest quantity buckets.
     * @return true if scanning is complete, otherwise false
     */
    public boolean isScanOnComplete()
    {
        if (!RouteRules.isScanOnAllItemsRequired())
        {
            // To be complete, at least one real scan is required
            if (isAnyManifestItemNonzero(Quantity.ComponentPart.Loaded, true, true))
            {
                return true;
            }

            // Otherwise accept a manifest with no planned quantities
            return !isAnyManifestItemNonzero(Quantity.ComponentPart.Planned, true, true);
        }
        else
        {
            // With the scan-all rule, Loaded must match the plan exactly.
            return areAllManifestItemsEqualToPlan(Quantity.ComponentPart.Loaded, true, true);
        }
    }

    /**
     * Checks to see if there are any print templates available to use.
     *
     * @return {@code true} if there are one or more print template available, otherwise false.
     */
    public boolean arePrintTemplatesAvailable()
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final PrintTemplateDataAccess printTemplateDataAccess = new PrintTemplateDataAccess(databaseConnection);
            return printTemplateDataAccess.queryNumEntries() > 0;
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Retrieves all downloaded print templates available to use.
     *
     * @return The list of print templates.
     */
    @NonNull
    public List<PrintTemplate> getPrintTemplates()
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final PrintTemplateDataAccess printTemplateDataAccess = new PrintTemplateDataAccess(databaseConnection);
            return printTemplateDataAccess.retrieveAll();
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Gets a stream for reading from the given print template.
     *
     * @param printTemplate    Template to be opened.
     * @return The input stream for the template.
     * @throws FileNotFoundException If the data for the print template does not exist.
     */
    public InputStream openPrintTemplate(PrintTemplate printTemplate) throws FileNotFoundException
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final PrintTemplateDataAccess printTemplateDataAccess = new PrintTemplateDataAccess(databaseConnection);
            return printTemplateDataAccess.openDataFile(printTemplate.getKey().getValue());
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Builds {@link StopReportData} for the given stop.
     *
     * @param stopIdentity    Stop to get data for.
     * @return The data.
     */
    public StopReportData getReportDataForStop(IStopIdentity stopIdentity)
    {
        StopReportData stopReportData = new StopReportData();

        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            final RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
            stopReportData.setRoute(routeDataAccess.retrieveFirst());
            stopReportData.setStopDetails(getStopWithDetails(databaseConnection, stopIdentity));
            final EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(databaseConnection);
            stopReportData.setEmployee(employeeDataAccess.retrieveFirst());
            final FormControlInstanceReadDataAccess formControlInstanceReadDataAccess = new FormControlInstanceReadDataAccess(databaseConnection);
            List<FormControlInstance> formControlInstances = formControlInstanceReadDataAccess.retrieveResponsesFor(PerformedAt.Stop, stopIdentity, false);
            formControlInstances.addAll(formControlInstanceReadDataAccess.retrieveResponsesFor(PerformedAt.Order, stopIdentity, false));
            formControlInstances.addAll(formControlInstanceReadDataAccess.retrieveResponsesFor(PerformedAt.LineItem, stopIdentity, false));
            stopReportData.setSurveyResponses(formControlInstances);
            final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
            stopReportData.setSurveyAssignments(surveyAssignmentReadDataAccess.retrieveAllSurveyAssignmentsForStop(stopIdentity));
            final SignatureDataAccess signatureDataAccess = new SignatureDataAccess(databaseConnection);
            final StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
            Stop stop = stopDataAccess.retrieveByInternalStopId(stopIdentity.getInternalStopId());
            // The stop's signature is converted to a vector image. Order signatures are only
            // attached when the order has a key.
            stopReportData.setSignature(SignatureHelper.toVectorImage(signatureDataAccess.retrieve(stop.getSignatureKey())));

            for(OrderWithLineItems orderWithLineItem : stopReportData.getStopDetails().getOrdersWithLineItems())
            {
                if(orderWithLineItem.getOrder().getSignatureKey().hasValue())
                {
                    orderWithLineItem.setSignature(SignatureHelper.toVectorImage(signatureDataAccess.retrieve(orderWithLineItem.getOrder().getSignatureKey())));
                }
            }

            final SurveyDataAccess surveyDataAccess = new SurveyDataAccess(databaseConnection);
            List<Survey> surveys = surveyDataAccess.retrieveSurveysFor(PerformedAt.Stop, stop);
            surveys.addAll(surveyDataAccess.retrieveSurveysFor(PerformedAt.Order, stop));
            surveys.addAll(surveyDataAccess.retrieveSurveysFor(PerformedAt.LineItem, stop));
            stopReportData.setSurveys(surveys);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
        return stopReportData;
    }

    /**
     * Gets a QuantityItem tree for the remaining quantities on the truck.
     *
     * @param deliveryDescription Description text to use for the deliveries group.
     * @param pickupDescription Description text to use for the pickups group.
     * @param combineItems Whether to combine entries by their identifiers.
     * @return The tree of all items grouped by type. All entries are non-null. May be empty but never {@code null}.
     */
    public QuantityItem getTruckInventoryQuantityItemTree(String deliveryDescription, String pickupDescription, boolean combineItems)
    {
        QuantityItem treeRoot;
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            treeRoot = new QuantityItem(getRoute());
            Map<String, QuantityItem> pickupEntries = new HashMap<>();
            Map<String, QuantityItem> deliveryEntries = new HashMap<>();
            List<QuantityItem> allItems = new ArrayList<>();
            // Each group gets its own getRoute() result, with its own description and quantity
            // type set.
            Route deliveryRoute = getRoute();
            deliveryRoute.setDescription(deliveryDescription);
            deliveryRoute.getQuantity().setType(QuantityType.Delivery);
            QuantityItem deliveryQuantityItem = new QuantityItem(deliveryRoute);
            Route pickupRoute = getRoute();
            pickupRoute.setDescription(pickupDescription);
            pickupRoute.getQuantity().setType(QuantityType.Pickup);
            QuantityItem pickupQuantityItem = new QuantityItem(pickupRoute);
            // The root and both group quantities start empty. They are rebuilt only from the items
            // added below, so the route's own totals are never counted.
            treeRoot.getQuantity().clear(true);
            deliveryQuantityItem.getQuantity().clear(true);
            pickupQuantityItem.getQuantity().clear(true);
            final StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);

            // The stop lookup is only built for order and line item levels, because those cases
            // must find each entry's stop. The Stop case reads its stops directly.
            LongSparseArray<Stop> quantityItemIdToStopIdMap = new LongSparseArray<>();
            if (RouteRules.getCurrentDetailLevel() != DetailLevel.Stop)
            {
                for (Stop item : stopDataAccess.retrieveAll())
                {
                    quantityItemIdToStopIdMap.put(item.getInternalStopId(), item);
                }
            }

            switch (RouteRules.getCurrentDetailLevel())
            {
                case Route:
                    // Skip the stops/orders/lines
                    break;

                case Stop:
                    List<Stop> stops = stopDataAccess.retrieveForInventory(deliveryRoute.getServerRouteKey().getValue());
                    for (Stop stop : stops)
                    {
                        QuantityItem quantityItem = new QuantityItem(stop);
                        if (!stop.isCompleted())
                        {
                            // For a stop that is not completed, Actual is cleared so that
                            // in-progress counts do not reduce what is shown as remaining.
                            // Completed stops keep their actuals.
                            stop.getQuantity().get(Quantity.ComponentPart.Actual).clear(false);
                        }
                        allItems.add(quantityItem);
                    }
                    break;

                case Order:
                    OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
                    List<Order> orders = orderDataAccess.retrieveForInventory();
                    for (Order order : orders)
                    {
                        QuantityItem quantityItem = new QuantityItem(order);
                        Stop stop = quantityItemIdToStopIdMap.get(order.getInternalStopId());
                        // Entries whose stop is not in the lookup are dropped from the inventory.
                        if (stop == null)
                        {
                            // Lost the tie to the truck
                            continue;
                        }
                        if (!stop.isCompleted())
                        {
                            // Same rule as the stop level: actuals of orders on uncompleted stops
                            // are cleared.
                            order.getQuantity().get(Quantity.ComponentPart.Actual).clear(false);
                        }
                        allItems.add(quantityItem);
                    }
                    break;

                case LineItem:
                    LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
                    List<LineItem> lineItems = lineItemDataAccess.retrieveForInventory();
                    for (LineItem lineItem : lineItems)
                    {
                        QuantityItem quantityItem = new QuantityItem(lineItem);
                        Stop stop = quantityItemIdToStopIdMap.get(lineItem.getInternalStopId());
                        if (stop == null)
                        {
                            // Lost the tie to the truck
                            continue;
                        }
                        if (!stop.isCompleted())
                        {
                            // Same rule as the stop level: actuals of line items on uncompleted
                            // stops are cleared.
                            lineItem.getQuantity().get(Quantity.ComponentPart.Actual).clear(false);
                        }
                        allItems.add(quantityItem);
                    }
                    break;
            }

            // We have all of the entries. Group them...
            for (QuantityItem item : allItems)
            {
                // Items with nothing remaining have left the truck and are skipped before
                // grouping.
                if (item.getRemaining().isEmpty())
                {
                    // Only interested in items that are still on the truck
                    continue;
                }

                // When combining, an item whose type and identifier were already seen is merged
                // into the first entry and not added again. The first entry's quantity therefore
                // grows to cover every duplicate, for example two lines of the same identifier
                // with 3 and 2 remaining become one entry of 5.
                if (combineItems)
                {
                    // Combine them by type/identifier; merged items are not added again
                    switch (item.getQuantity().getType())
                    {
                        case Pickup:
                            if (pickupEntries.containsKey(item.getIdentifier()))
                            {
                                QuantityItem existingItem = pickupEntries.get(item.getIdentifier());
                                existingItem.getQuantity().combine(item.getQuantity(), true);
                                continue;
                            }
                            else
                            {
                                pickupEntries.put(item.getIdentifier(), item);
                            }
                            break;
                        case Delivery:
                            if (deliveryEntries.containsKey(item.getIdentifier()))
                            {
                                QuantityItem existingItem = deliveryEntries.get(item.getIdentifier());
                                existingItem.getQuantity().combine(item.getQuantity(), true);
                                continue;
                            }
                            else
                            {
                                deliveryEntries.put(item.getIdentifier(), item);
                            }
                            break;
                        // Types other than Pickup and Delivery are left out of the tree entirely
                        // when combining.
                        default:
                            continue;
                    }
                }

                // Add the item under its group
                if (item.getQuantity().getType() == QuantityType.Delivery)
                {
                    deliveryQuantityItem.addChild(item);
                }
                else
                {
                    pickupQuantityItem.addChild(item);
                }

            }

            // Add all of the entries into the tree we're building
            treeRoot.addChild(pickupQuantityItem);
            treeRoot.addChild(deliveryQuantityItem);
            treeRoot.getQuantity().combine(pickupQuantityItem.getQuantity(), true);
            treeRoot.getQuantity().combine(deliveryQuantityItem.getQuantity(), true);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
        return treeRoot;
    }

    public boolean isOrderVerificationRequired(StopIdentity stopIdentity)
    {
        // Quantity validation with reason codes forces verification, and the survey checks are
        // skipped.
        if (RouteRules.isValidateQuantitiesEnabled(getQuantityReasonCodes()))
        {
            return true;
        }
        else
        {
            Stop stop = getStop(stopIdentity);
            List<SurveyAssignment> allSurveyAssignments = new ArrayList<>();
            // Stop-level surveys are only gathered for the current group stop. Order and line item
            // surveys depend on the route detail level.
            if (stop.isCurrentGroupStop())
            {
                // Include stop level assignments
                allSurveyAssignments.addAll(getSurveyAssignmentsFor(PerformedAt.Stop, stopIdentity, false));
            }
            if (RouteRules.getCurrentDetailLevel().isOrderLevelDetailAvailable())
            {
                // Include order level assignments
                allSurveyAssignments.addAll(getSurveyAssignmentsFor(PerformedAt.Order, stopIdentity, false));
            }
            if (RouteRules.getCurrentDetailLevel().isLineItemDetailAvailable())
            {
                // Include line item level assignments
                allSurveyAssignments.addAll(getSurveyAssignmentsFor(PerformedAt.LineItem, stopIdentity, false));
            }

            // Verification is required if any of the assigned surveys is required
            for (SurveyAssignment surveyAssignment : allSurveyAssignments)
            {
                // A single required survey is enough, so the loop stops at the first one.
                if (isSurveyRequired(surveyAssignment))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isOrderVerificationComplete(StopIdentity stopIdentity)
    {
        return isOrderVerificationComplete(getQuantityItemTree(stopIdentity));
    }

    public boolean isOrderVerificationComplete(QuantityItem root)
    {
        DetailLevel currentLevel = RouteRules.getCurrentDetailLevel();
        Quantity deliveryCountsToProcess = root.getQuantity();

        // Surveys are evaluated before the reason codes are loaded. Both results feed the single
        // condition below.
        boolean surveys = root.areItemBasedSurveysComplete(this);
        List<QuantityReasonCode> reasonCodes = getQuantityReasonCodes();

        boolean isComplete = false;
        boolean containsReasonCodes = false;
        // Reason codes count only on descendants at the current detail level, so codes on
        // rolled-up parent levels are ignored.
        for (QuantityItem child : root.getDescendants())
        {
            if (child.getDetailLevel() == currentLevel && QuantityHelper.hasReasonCodes(child.getQuantity()))
            {
                containsReasonCodes = true;
            }
        }

        // Complete needs three things: quantities reconciled on Actual (or validation turned off),
        // item surveys complete, and evidence the stop was handled. Evidence is any actual
        // quantity, a reason code at the current detail level, nothing planned, or verification
        // being required.
        if ((!RouteRules.isValidateQuantitiesEnabled(reasonCodes) || QuantityHelper.isReconciled(root, reasonCodes, Quantity.ComponentPart.Actual)) &&
                surveys && ((QuantityHelper.hasAnyActual(deliveryCountsToProcess)) || containsReasonCodes ||
                !QuantityHelper.has(deliveryCountsToProcess.get(Quantity.ComponentPart.Planned)) ||
                isOrderVerificationRequired(new StopIdentity(root.getInternalStopId()))))
        {
            isComplete = true;
        }

        return isComplete;
    }

    /**
     * Determines if the given stop is complete for pre-delivery scanning.
     *
     * @param stopIdentity    Identity of the stop to check.
     * @return Whether or not the given stop is complete.
     */
    public boolean isPreDeliveryScanComplete(IStopIdentity stopIdentity)
    {
        DetailLevel currentLevel = RouteRules.getCurrentDetailLevel();
        // The tree is built for this one stop, including completed ones. A null tree, from a
        // missing route, is not handled here.
        QuantityItem root = getScanningQuantityItemTree(true, stopIdentity);
        Quantity deliveryReportedCounts = root.getQuantity();
        List<QuantityReasonCode> reasonCodes = getQuantityReasonCodes();

        boolean containsReasonCodes = false;
        for (QuantityItem child : root.getDescendants())
        {
            if (child.getDetailLevel() == currentLevel && QuantityHelper.hasReasonCodes(child.getQuantity()))
            {
                containsReasonCodes = true;
            }
        }

        // Same shape as the delivery check, using UnloadedForDelivery in place of Actual. A stop
        // with nothing planned passes once its quantities are reconciled.
        return (QuantityHelper.isReconciled(root, reasonCodes, Quantity.ComponentPart.UnloadedForDelivery) &&
                (QuantityHelper.hasAnyUnloadedForDelivery(deliveryReportedCounts) || containsReasonCodes
                        || !QuantityHelper.has(deliveryReportedCounts.get(Quantity.ComponentPart.Planned))));
    }

    public CompletionStatus isStopSignatureComplete(IStopIdentity stopIdentity)
    {
        QuantityItemIdentity quantityItemIdentity = new QuantityItemIdentity();
        QuantityItemIdentity stopQuantityIdentity = new QuantityItemIdentity(stopIdentity);

        if (RouteRules.isOrderSignaturesEnabled())
        {
            for (Order order : getOrdersFor(stopIdentity))
            {
                stopQuantityIdentity.addChildIdentity(new QuantityItemIdentity(order));
            }
        }

        quantityItemIdentity.addChildIdentity(stopQuantityIdentity);

        return isSignatureComplete(quantityItemIdentity);
    }

    /**
     * Checks if all items denoted by the given quantity item identities have accepted signatures attached.
     * Quantity item identity accepts stops (stopped by orders, if the stops have orders) and orders.
     * @param identityRoot Tree of quantity item identities. Should represent a desired tree of things to check
     *                             for signatures.
     * @return Whether none, some or all of the quantity items represented in the root have signatures attached.
     */
    public CompletionStatus isSignatureComplete(QuantityItemIdentity identityRoot)
    {
        // This predicate marks an identity as satisfied. Only stop and order identities can match.
        // The code treats a null result as "no identity matched".
        QuantityItemIdentity anySatisfiedIdentity = identityRoot.find((identity) -> {

            if (identity.getDetailLevel() == DetailLevel.Stop)
            {
                Stop stop = getStop(identity.getInternalStopId());
                // When order signatures are off and every order is cancelled, the stop needs no
                // signature at all. A stop without orders also passes this check.
                if (!RouteRules.isOrderSignaturesEnabled() && areAllOrdersCancelled(stop))
                {
                    return true;
                }

                Signature signature = getSignature(identity.getInternalStopId());
                // A contactless signature replaces the normal signature and consignee checks. It
                // still needs a delivery image when the route requires one with contactless
                // signatures.
                if (RouteRules.isContactlessSignatureAllowed() && stop.hasContactlessSignature())
                {
                    return !RouteRules.isDeliveryImageRequiredWithContactlessSignature() ||
                            (signature != null && signature.hasDeliveryImage());
                }

                String consignee = stop.getConsignee();
                boolean isAcceptedSignature = isSignatureValid(signature);
                boolean hasConsignee = isConsigneeValid(consignee, signature);

                // Even when neither a signature nor a consignee is required, at least one of them
                // must be present for the stop to count as satisfied.
                return ((!RouteRules.isSignatureRequired(stop) || isAcceptedSignature)
                        && (!RouteRules.isConsigneeRequired(stop) || hasConsignee)
                        && (isAcceptedSignature || hasConsignee));
            }
            else if (identity.getDetailLevel() == DetailLevel.Order)
            {
                Order order = getOrder(identity);
                Signature signature = null;

                // getSignature is only called for a key that holds a value. Otherwise the
                // signature stays null, and only a cancellation or a consignee can satisfy the
                // order.
                if (order.getSignatureKey() != null && order.getSignatureKey().hasValue())
                {
                    signature = getSignature(order.getSignatureKey());
                }

                String consignee = order.getConsignee();
                // A cancelled order counts as signed, so it never holds back completion.
                boolean isAcceptedSignature = isSignatureValid(signature) || order.isCancelled();
                boolean hasConsignee = isConsigneeValid(consignee, signature);

                return (isAcceptedSignature || hasConsignee);
            }
            else
            {
                // Containers, line items, etc. are not an item that we require signature on
                return false;
            }
        });

        // This predicate marks a stop as unsatisfied. Orders are judged only through their stop
        // here, so order identities never match.
        QuantityItemIdentity allUnsatisfiedIdentity = identityRoot.find((identity) -> {

            if (identity.getDetailLevel() == DetailLevel.Stop)
            {
                Stop stop = getStop(identity.getInternalStopId());
                Signature signature = getSignature(identity.getInternalStopId());

                String consignee = stop.getConsignee();
                boolean isSignatureRequired = RouteRules.isSignatureRequired(stop);
                boolean isConsigneeRequired = RouteRules.isConsigneeRequired(stop);

                // If neither consignee or signature is required, it doesn't matter if it's satisfied or not
                if (!isConsigneeRequired && !isSignatureRequired)
                {
                    return false;
                }

                // After that, we know that signature/consignee is required

                if (RouteRules.isContactlessSignatureAllowed() && stop.hasContactlessSignature())
                {
                    // Under a contactless signature, the only way to be unsatisfied is a required
                    // delivery image that is missing.
                    return RouteRules.isDeliveryImageRequiredWithContactlessSignature() &&
                            (signature == null || !signature.hasDeliveryImage());
                }

                // With order signatures enabled, this flag ends up true only when every order
                // passes both checks below. Cancelled orders pass automatically, and so does a
                // stop with no orders.
                boolean areAllOrdersCancelled = true;
                if (RouteRules.isOrderSignaturesEnabled())
                {
                    for (Order order : getOrdersFor(stop))
                    {
                        Signature orderSignature = null;
                        // When an order shares the stop's signature key, the signature already
                        // read is reused instead of being read a second time. Keys are compared by
                        // value with ==, so getValue() must return a primitive for this match to
                        // hold.
                        if (order.getSignatureKey() != null && signature != null && order.getSignatureKey().getValue() == signature.getKey().getValue())
                        {
                            orderSignature = signature;
                        }
                        else if (order.getSignatureKey() != null && order.getSignatureKey().hasValue())
                        {
                            orderSignature = getSignature(order.getSignatureKey());
                        }

                        // A cancelled order needs neither a signature nor a consignee. A
                        // requirement that is switched off is treated as met.
                        boolean acceptedSignature = !isSignatureRequired || order.isCancelled() || isSignatureValid(orderSignature);
                        // A skipped signature on the order also satisfies a required consignee.
                        boolean acceptedConsignee = !isConsigneeRequired || !TextUtils.isEmpty(order.getConsignee()) || order.isCancelled()
                            || (orderSignature != null && orderSignature.getSkipSignature());

                        // One failing order is enough to decide the per-order path, so the loop
                        // stops at the first failure.
                        if (!acceptedSignature || !acceptedConsignee)
                        {
                            // Order is missing either acceptable signature or consignee
                            areAllOrdersCancelled = false;
                            break;
                        }
                    }
                }
                else
                {
                    // Without order signatures, the per-order path only passes when every order on
                    // the stop is cancelled.
                    areAllOrdersCancelled = areAllOrdersCancelled(stop);
                }

                // If all the order signatures are acceptable or if the stop's is then do not consider it incomplete
                boolean isAcceptedSignature = isSignatureValid(signature);
                boolean hasConsignee = isConsigneeValid(consignee, signature);

                // && binds tighter than ||, so this reads "not (all orders acceptable, or
                // (signature requirement met and consignee requirement met))". The stop counts as
                // unsatisfied only when neither the per-order check nor the stop's own signature
                // and consignee pass.
                return !(areAllOrdersCancelled
                        || (!isSignatureRequired || isAcceptedSignature)
                        && (!isConsigneeRequired || hasConsignee));
            }
            else
            {
                // Orders, containers, line items, etc. are only checked through their stop
                return false;
            }
        });

        // Both searches are over the same identity tree. No satisfied identity means Incomplete,
        // no unsatisfied identity means Complete, and anything else is a mix.
        if (anySatisfiedIdentity == null)
        {
            return CompletionStatus.Incomplete;
        }
        else if (allUnsatisfiedIdentity == null)
        {
            return CompletionStatus.Complete;
        }
        else
        {
            return CompletionStatus.PartiallyComplete;
        }
    }

    /**
     * Gets a list of all available SKUs.
     * @return The available SKUs.
     */
    public List<Sku> getSkuList()
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            return new SkuDataAccess(databaseConnection).retrieveAll();
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    /**
     * Gets SKU information for the given SKU ID.
     * @param skuId ID of the SKU.
     * @return The SKU. May be {@code null}.
     */
    public Sku getSkuById(String skuId)
    {
        final DatabaseConnection databaseConnection = getDatabaseConnection();
        try
        {
            return new SkuDataAccess(databaseConnection).getById(skuId);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }
    }

    public Map<QuantityType, Quantity> getRolledUpQuantitiesByType(QuantityItemIdentity quantityItemIdentity)
    {
        Map<QuantityType, Quantity> quantityMap = new HashMap<>();
        // All detail levels are requested and cancelled orders are included, so the leaves come
        // from the deepest level.
        QuantityItem rolledUpItem = getQuantityItemTree(quantityItemIdentity, EnumSet.allOf(DetailLevel.class), true);
        // One quantity per type, indexed by position. fromInteger(i) at this index must agree with
        // ordinal() used during accumulation.
        Quantity[] typeSpecificQuantities = new Quantity[QuantityType.values().length];

        for (int quantityType = 0; quantityType < typeSpecificQuantities.length; quantityType++)
        {
            typeSpecificQuantities[quantityType] = new Quantity(QuantityType.fromInteger(quantityType));
        }

        accumulateRolledUpQuantities(typeSpecificQuantities, rolledUpItem);

        for (int type = 0; type < typeSpecificQuantities.length; type++)
        {
            Quantity quantity = typeSpecificQuantities[type];
            // Types with no quantity are left out of the map, so an empty map means nothing was
            // found.
            if (!quantity.isEmpty())
            {
                quantityMap.put(QuantityType.fromInteger(type), typeSpecificQuantities[type]);
            }
        }

        return quantityMap;
    }

    public LocationWithDetails getLastKnownLocation()
    {
        ManifestProvider manifestProvider = new ManifestProvider();
        // With a route loaded, the truck position is used. Otherwise the device's last known fix
        // is used.
        Route route = manifestProvider.getRoute();
        if (route != null)
        {
            // If we have route, return the current truck position
            return LocationService.getCurrentLocation();
        }

        // At this point, we don't have a route
        // Return the last known location of the device
        LocationWithDetails location = null;
        Location deviceLocation = LocationService.getLastKnownDeviceLocation();

        if (deviceLocation != null)
        {
            location = new LocationWithDetails(deviceLocation);
        }

        return location;
    }

    public Coordinate getCurrentCoordinate(int maxAgeSeconds)
    {
        Coordinate coordinate = null;

        // The location is read before the UI-thread check, so this lookup still runs when the
        // method then returns null.
        LocationWithDetails location = getLastKnownLocation();

        // The wait below can block for up to 15000 ms, so calling from the main thread returns
        // null without requesting a location.
        if(Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            _logger.error("Cannot request single location from UI thread");
            return null;
        }

        // A stored location older than maxAgeSeconds, or a missing one, triggers a fresh GPS
        // request. For example, with maxAgeSeconds 30, a fix 45 s old is replaced.
        if(location == null || LocationService.getLocationAge(location) > maxAgeSeconds)
        {
            try
            {
                Location loc = CallbackAwaiter.awaitCallback(LocationService::requestSingleUpdate, LocationManager.GPS_PROVIDER, 15000);

                if (loc != null)
                {
                    coordinate = CoordinateUtil.convertFromLocation(loc);
                }
            }
            catch (Exception e)
            {
                _logger.error("Error while waiting for location");
            }
        }
        else
        {
            coordinate = CoordinateUtil.convertFromLocation(location);
        }

        return coordinate;
    }

    /**
     * Retrieves a list of all possible hazmat types from the current load.
     * @return A list of all hazmat types.
     */
    @NonNull
    public EnumSet<HazmatType> getAllHazmatTypes()
    {
        EnumSet<HazmatType> allTypes = EnumSet.noneOf(HazmatType.class);
        final DatabaseConnection databaseConnection = getDatabaseConnection();

        try
        {
            // Line item hazmat types are used when line detail exists, otherwise order hazmat
            // types.
            if (RouteRules.isLineItemDetailAvailable())
            {
                final LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
                List<LineItem> lineItems = lineItemDataAccess.retrieveAllHazmatLineItems();

                for(LineItem lineItem : lineItems)
                {
                    for(HazmatType hazmatType : lineItem.getHazmatTypes())
                    {
                        // EnumSet ignores duplicates, so the result holds each hazmat type once.
                        if(!allTypes.contains(hazmatType))
                        {
                            allTypes.add(hazmatType);
                        }
                    }
                }
            }
            else
            {
                final OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
                List<Order> orders = orderDataAccess.retrieveAllHazmatOrders();

                for(Order order : orders)
                {
                    for(HazmatType hazmatType : order.getHazmatTypes())
                    {
                        if(!allTypes.contains(hazmatType))
                        {
                            allTypes.add(hazmatType);
                        }
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // A failed read is logged, and whatever types were found so far are returned.
            _logger.error(String.format("Caught an exception when trying to retrieve all hazmat types: %s", exception.getMessage()), exception);
        }
        finally
        {
            returnDatabaseConnection(databaseConnection);
        }

        return allTypes;
    }

    private QuantityItem buildQuantityItemTree(String rootName, String rootDescription, List<Stop> stops, List<Order> orders, List<LineItem> lineItems, SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess, boolean combineQuantities)
    {
        // The group root is a custom detail holding no stored quantity, so its totals come only
        // from combining.
        CustomItemDetail customItemDetail = new CustomItemDetail(rootName, rootDescription);
        QuantityItem rootItem = new QuantityItem(customItemDetail);
        return buildQuantityItemTree(rootItem, stops, orders, lineItems, surveyAssignmentReadDataAccess, combineQuantities);
    }

    private QuantityItem buildQuantityItemTree(Route route, List<Stop> stops, List<Order> orders, List<LineItem> lineItems, SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess, boolean combineQuantities)
    {
        // The route's stored totals are discarded, so the root holds only what is combined from
        // the stops. When not combining, the root quantity stays empty.
        QuantityItem rootItem = new QuantityItem(route);
        // Cleared here; rebuilt from the stop quantities below when combining
        rootItem.getQuantity().clear(true);
        return buildQuantityItemTree(rootItem, stops, orders, lineItems, surveyAssignmentReadDataAccess, combineQuantities);
    }

    private QuantityItem buildQuantityItemTree(QuantityItem rootItem, List<Stop> stops, List<Order> orders, List<LineItem> lineItems, SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess, boolean combineQuantities)
    {
        HashMap<Long, QuantityItem> stopIdToItemMap = new HashMap<>();
        HashMap<Long, HashMap<String, QuantityItem>> stopQuantityItemMapToOrderIdToQuantityItemMaps = new HashMap<>();

        for(Stop stop : stops)
        {
            // Null stops, for example from a lookup of an unknown stop ID, are skipped along with
            // stops that are not normal stops.
            if((stop != null) && stop.getType().isANormalStop())
            {
                QuantityItem stopItem = new QuantityItem(stop);
                rootItem.addChild(stopItem);
                stopIdToItemMap.put(stop.getInternalStopId(), stopItem);
                HashMap<String, QuantityItem> orderIdToItemMap = new HashMap<>();
                stopQuantityItemMapToOrderIdToQuantityItemMaps.put(stop.getInternalStopId(), orderIdToItemMap);

                // When combining, a stop's quantity is cleared if orders carry the detail, because
                // it is rebuilt from its orders further down. Without this, the stop's own totals
                // would be counted twice.
                if(combineQuantities && RouteRules.getCurrentDetailLevel().isOrderLevelDetailAvailable())
                {
                    stop.getQuantity().clear(true);
                }

                if (stop.isCurrentGroupStop())
                {
                    stopItem.addSurveyAssignments(surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.Stop, stop, false));
                }
            }
        }

        for(Order order : orders)
        {
            QuantityItem stopQuantity = stopIdToItemMap.get(order.getInternalStopId());

            // Check for null stops before looking up orders because we want to make sure that the stop was created
            if(stopQuantity == null)
            {
                continue;
            }

            QuantityItem orderItem = new QuantityItem(order);
            stopQuantity.addChild(orderItem);
            orderItem.addSurveyAssignments(surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.Order, stopQuantity, order.getOrderId(), false));

            // The per-stop order map always exists here, because it was created together with the
            // stop item that was just found.
            stopQuantityItemMapToOrderIdToQuantityItemMaps.get(stopQuantity.getInternalStopId()).put(order.getOrderId(), orderItem);

            // An order's quantity is cleared only when line item detail exists, because it is
            // rebuilt from its line items below.
            if(combineQuantities && RouteRules.getCurrentDetailLevel().isLineItemDetailAvailable())
            {
                order.getQuantity().clear(true);
            }
        }

        for(LineItem lineItem : lineItems)
        {
            HashMap<String, QuantityItem> stopOrderIdToOrderMap = stopQuantityItemMapToOrderIdToQuantityItemMaps.get(lineItem.getInternalStopId());

            // If we can't find the stop, it must not exist in this group
            if(stopOrderIdToOrderMap == null)
            {
                continue;
            }

            // A line item whose order is not in the tree is dropped.
            QuantityItem orderQuantity = stopOrderIdToOrderMap.get(lineItem.getOrderId());

            if(orderQuantity == null)
            {
                continue;
            }

            List<SurveyAssignment> surveys = surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.LineItem, new StopIdentity(orderQuantity.getInternalStopId()), orderQuantity.getOrderId(), lineItem.getLineItemId(), false);

            QuantityItem itemItem = new QuantityItem(lineItem);
            itemItem.addSurveyAssignments(surveys);
            orderQuantity.addChild(itemItem);

            // Rollup order matters: line items go into orders first, then orders into stops, then
            // stops into the root. Each level therefore holds the complete sum of the level below.
            if(combineQuantities)
            {
                orderQuantity.getQuantity().combine(lineItem.getQuantity(), true);
            }
        }

        // Rollup for the root reads stop.getQuantity() straight from the entities, so null or
        // non-normal stops are left out of it.
        if(combineQuantities)
        {
            for(Order order : orders)
            {
                QuantityItem stopQuantity = stopIdToItemMap.get(order.getInternalStopId());

                if(stopQuantity == null)
                {
                    // If we can't find the stop, it must not exist in this group
                    continue;
                }

                stopQuantity.getQuantity().combine(order.getQuantity(), true);
            }

            for(Stop stop : stops)
            {
                if((stop != null) && stop.getType().isANormalStop())
                {
                    rootItem.getQuantity().combine(stop.getQuantity(), true);
                }
            }
        }
        return rootItem;
    }

    private void fillReasonCode(Quantity quantity, List<QuantityReasonCode> quantityReasonCodes)
    {
        // Only parts other than Planned carry reason codes, so planned values are left untouched.
        for(Quantity.ComponentPart componentPart : Quantity.ComponentPart.getNonPlannedSet())
        {
            QuantityPart part = quantity.get(componentPart);
            QuantityReasonCode reasonCode = getReasonCodeForQuantity(part, quantityReasonCodes);
            part.setReasonCode(reasonCode);
        }
    }

    private QuantityReasonCode getReasonCodeForQuantity(QuantityPart quantityPart, List<QuantityReasonCode> quantityReasonCodes)
    {
        // A null or blank code is returned unchanged. A code not found in the list keeps the
        // original object, and a match is replaced with the full catalog entry.
        QuantityReasonCode reasonCode = quantityPart.getReasonCode();
        if(reasonCode == null || TextUtils.isEmpty(reasonCode.getCode()))
        {
            return reasonCode;
        }

        for(QuantityReasonCode candidateReasonCode : quantityReasonCodes)
        {
            if(reasonCode.getCode().equals(candidateReasonCode.getCode()))
            {
                return candidateReasonCode;
            }
        }

        return reasonCode;
    }

    /**
     * Builds a tree from an identity tree, down to the requested detail levels, rolling each built
     * child up into its parent.
     */
    private QuantityItem getQuantityItemTree(RouteDataAccess routeDataAccess, StopDataAccess stopDataAccess, OrderDataAccess orderDataAccess, LineItemDataAccess lineItemDataAccess, QuantityItemIdentity identity, EnumSet<DetailLevel> detailLevels, boolean includeCanceled)
    {
        QuantityItem item;
        final List<QuantityItem> sourcedChildQuantity = new ArrayList<QuantityItem>();

        switch(identity.getDetailLevel())
        {
            case LineItem:
                LineItem lineItem = lineItemDataAccess.retrieveByIdentity(identity);
                item = new QuantityItem(lineItem);
                break;
            case Order:
                Order order = orderDataAccess.retrieveByIdentity(identity);
                // A cancelled order is left out by returning null, and callers must skip null
                // children.
                if(order.isCancelled() && !includeCanceled)
                {
                    return null;
                }

                item = new QuantityItem(order);

                if(detailLevels.contains(DetailLevel.LineItem))
                {
                    List<LineItem> lineItems = lineItemDataAccess.retrieveForOrder(item);
                    for(LineItem child : lineItems)
                    {
                        sourcedChildQuantity.add(new QuantityItem(child));
                    }
                }
                break;
            case Stop:
                Stop stop = stopDataAccess.retrieveByInternalStopId(identity.getInternalStopId());
                item = new QuantityItem(stop);

                if(detailLevels.contains(DetailLevel.Order))
                {
                    List<Order> orders = orderDataAccess.retrieveForStop(stop, includeCanceled);
                    for(Order child : orders)
                    {
                        sourcedChildQuantity.add(new QuantityItem(child));
                    }
                }
                break;
            case Route:
                Route route = routeDataAccess.retrieveFirst();
                item = new QuantityItem(route);
                break;
            default:
                item = new QuantityItem(new CustomItemDetail());
                break;
        }

        // Children read from the database take priority, and the identity's own children are then
        // ignored. These sourced children are added without being combined into the parent's
        // quantity.
        if(sourcedChildQuantity.size() > 0)
        {
            for(QuantityItem child : sourcedChildQuantity)
            {
                // A null result from a cancelled sourced child would be added here as a child.
                item.addChild(getQuantityItemTree(routeDataAccess, stopDataAccess, orderDataAccess, lineItemDataAccess, child, detailLevels, includeCanceled));
            }
        }
        else
        {
            for(QuantityItemIdentity childIdentity : identity.getChildrenIdentities())
            {
                QuantityItem builtItem = getQuantityItemTree(routeDataAccess, stopDataAccess, orderDataAccess, lineItemDataAccess, childIdentity, detailLevels, includeCanceled);

                if(builtItem != null)
                {
                    item.addChild(builtItem);
                    // Rollup quantities
                    item.getQuantity().combine(builtItem.getQuantity(), true);
                }
            }
        }

        return item;
    }

    private void accumulateRolledUpQuantities(Quantity[] typeSpecificQuantities, QuantityItem quantityItem)
    {
        // Only leaves are accumulated. Parents already hold rolled-up sums, so adding them too
        // would count each amount twice.
        if(quantityItem.getChildren().size() > 0)
        {
            for(QuantityItem child : quantityItem.getChildren())
            {
                accumulateRolledUpQuantities(typeSpecificQuantities, child);
            }
        }
        else
        {
            Quantity quantity = typeSpecificQuantities[quantityItem.getQuantity().getType().ordinal()];
            quantity.combine(quantityItem.getQuantity(), true);
        }
    }

    /**
     * Checks if the given signature is considered valid.
     *
     * To be valid, a signature must exist and either be signed or set to skip signature.
     * Additionally, any requirements for delivery images are followed.
     *
     * @param signature Signature to be validated.
     * @return {@code true} if the signature is valid, otherwise {@code false}.
     */
    private boolean isSignatureValid(Signature signature)
    {
        // A signature must exist and be signed or skipped. When the route requires a delivery
        // image for that signed or skipped case, the image must also be present.
        return signature != null &&
                (signature.hasSignature() || signature.getSkipSignature()) &&
                (!RouteRules.isDeliveryImageRequired(signature.getSkipSignature()) || signature.hasDeliveryImage());
    }

    /**
     * Checks if all of the stop's orders are cancelled.
     *
     * @param stopIdentity The identity of the stop to check.
     * @return {@code true} if all orders are cancelled.
     */
    private boolean areAllOrdersCancelled(IStopIdentity stopIdentity)
    {
        // An empty order list returns true, so a stop with no orders counts as all cancelled.
        for(Order order : getOrdersFor(stopIdentity))
        {
            if(!order.isCancelled())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if consignee is acceptable.
     *
     * To be acceptable, consignee must not be empty or signature is set to skip signature.
     *
     * @param consignee String denoting the consignee. May be {@code null} or empty.
     * @param signature Instance of {@link Signature}.
     * @return {@code true} if consignee is considered valid.
     */
    private boolean isConsigneeValid(String consignee, Signature signature)
    {
        // Only a non-empty consignee is trimmed, so null is passed to isEmpty as is and a
        // whitespace-only consignee becomes "" and counts as missing. A skipped signature accepts
        // the consignee on its own, even when the consignee is empty.
        return !TextUtils.isEmpty(!TextUtils.isEmpty(consignee) ? consignee.trim() : consignee) || (signature != null && signature.getSkipSignature());
    }
}
