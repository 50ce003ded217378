package com.zenverix.mobile.base.businesslogic;

import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.ApplicationStateDataAccess;
import com.zenverix.mobile.amx.data.access.BreakReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.CannedTextMessageDataAccess;
import com.zenverix.mobile.amx.data.access.ConsigneeHistoryDataAccess;
import com.zenverix.mobile.amx.data.access.CopilotEquipmentTypeDataAccess;
import com.zenverix.mobile.amx.data.access.CorrespondenceDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.DelayReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.DriverStatsDataAccess;
import com.zenverix.mobile.amx.data.access.EmployeeDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentDataAccess;
import com.zenverix.mobile.amx.data.access.EquipmentTypeDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.GroupStopDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.NotificationDataAccess;
import com.zenverix.mobile.amx.data.access.OrderCancelReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.PrintTemplateDataAccess;
import com.zenverix.mobile.amx.data.access.QuantityReasonCodeAccess;
import com.zenverix.mobile.amx.data.access.RegionDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.RouteOptimizationDataAccess;
import com.zenverix.mobile.amx.data.access.RouteOptimizationRejectionReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.RouteTenderReasonCodeDataAccess;
import com.zenverix.mobile.amx.data.access.ScreenComponentDataAccess;
import com.zenverix.mobile.amx.data.access.ServiceLocationDataAccess;
import com.zenverix.mobile.amx.data.access.SignatureDataAccess;
import com.zenverix.mobile.amx.data.access.StationaryPointDataAccess;
import com.zenverix.mobile.amx.data.access.StopCancelCodeDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentRuleDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.amx.data.access.TaskDataAccess;
import com.zenverix.mobile.amx.data.access.TextAliasDataAccess;
import com.zenverix.mobile.amx.data.access.UndeliverableStopCodeDataAccess;
import com.zenverix.mobile.amx.data.access.UserDefinedFieldMetadataDataAccess;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.BreakReasonCode;
import com.zenverix.mobile.base.entities.BreakReasonCodeList;
import com.zenverix.mobile.base.entities.CannedTextMessageList;
import com.zenverix.mobile.base.entities.CopilotEquipmentType;
import com.zenverix.mobile.base.entities.DelayReasonCode;
import com.zenverix.mobile.base.entities.DelayReasonCodeList;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.DriverStats;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.GroupStop;
import com.zenverix.mobile.base.entities.ILineItemIdentity;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderCancelReasonCode;
import com.zenverix.mobile.base.entities.OrderCancelReasonCodeList;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.PrintTemplateList;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.QuantityReasonCodeList;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;
import com.zenverix.mobile.base.entities.RouteTenderReasonCodeList;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentList;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopCancelCode;
import com.zenverix.mobile.base.entities.StopCancelCodeList;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyAssignmentRule;
import com.zenverix.mobile.base.entities.SurveyList;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.entities.TextAlias;
import com.zenverix.mobile.base.entities.TextAliasList;
import com.zenverix.mobile.base.entities.UndeliverableStopCode;
import com.zenverix.mobile.base.entities.UndeliverableStopCodeList;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadataSettings;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Read-side facade over the local route database: each call wraps one or more data-access objects
 * around a connection from getDatabaseConnection. When a connection was injected, every call
 * shares it; otherwise each call borrows one from DatabaseConnectionPool.
 */
public class ManifestProvider implements IManifestProvider
{
   private static final ILog _logger = LogManager.getLogger("ManifestProvider");
   private static final String APP_STATE_STOPS_IN_RANGE = "StopsInRange";
   private DatabaseConnection _dbConnection;
   private final IProductFamilyConfiguration _productFamilyConfig;

   /**
    * Passing a connection pins all reads to it, so they share whatever transaction or state that
    * connection carries; passing null makes every call borrow from the pool.
    */
   public ManifestProvider(DatabaseConnection dbConnection)
   {
      _dbConnection = dbConnection;
      // The product-family configuration is read once here, so later changes to it are not seen by
      // this instance; isSurveyRequired depends on it.
      _productFamilyConfig = ConfigurationManager.getInstance().getProductFamily().getConfiguration();
   }

   /**
    * Uses the pool for every call, because _dbConnection stays null.
    */
   public ManifestProvider()
   {
      this(null);
   }

   @Override
   public Route.State getRouteState()
   {
      Route.State routeState = Route.State.Unknown;
      DatabaseConnection databaseConnection = null;
      try
      {
         // The connection is taken inside the try, so if acquisition throws, the finally returns
         // null. returnDatabaseConnection only skips the hand-back when null equals the injected
         // connection.
         databaseConnection = getDatabaseConnection();
         RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
         Route route = routeDataAccess.retrieveFirst();

         StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
         // The true flag matches getCurrentOrNextStop, so both paths agree on which stop counts as
         // current or next.
         Stop stop = route != null ? stopDataAccess.retrieveNextStop(true, route.getServerRouteKey().getValue()) : null;

         StationaryPointDataAccess stationaryPointDataAccess = new StationaryPointDataAccess(databaseConnection);
         List<StationaryPoint> stationaryPoints = stationaryPointDataAccess.retrieveInProgressStationaryPoints();
         StationaryPoint stationaryPoint = ManifestHelper.currentStationaryPoint(stationaryPoints);

         routeState = ManifestHelper.currentState(route, stop, stationaryPoint);
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
      return routeState;
   }

   @Override
   public Employee getEmployee()
   {
      Employee employee = null;
      DatabaseConnection databaseConnection = null;
      try
      {
         databaseConnection = getDatabaseConnection();
         EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(databaseConnection);
         employee = employeeDataAccess.retrievePrimaryDriver();
         if (employee != null)
            _logger.debug("getEmployee " + employee);
         else
            _logger.debug("getEmployee No employee");
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
      return employee;
   }

   public Employee getCoDriver()
   {
      Employee employee = null;
      DatabaseConnection databaseConnection = null;
      try
      {
         databaseConnection = getDatabaseConnection();
         EmployeeDataAccess dataAccess = new EmployeeDataAccess(databaseConnection);
         employee = dataAccess.retrieveCoDriver();
         if (employee != null)
            _logger.debug("getCoDriver " + employee);
         else
            _logger.debug("getCoDrivers No co-drivers");
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
      return employee;
   }

   public List<Region> getRegions()
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         RegionDataAccess regionDataAccess = new RegionDataAccess(databaseConnection);
         return regionDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public boolean isVisibleInMultipleRegions()
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();

      try
      {
         final RegionDataAccess regionDataAccess = new RegionDataAccess(databaseConnection);

         return regionDataAccess.queryNumEntries() > 1;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public List<Equipment> getEquipment()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         return new EquipmentDataAccess(connection).retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<Equipment> getAssignedEquipment()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         return new EquipmentDataAccess(connection).retrieveByIsAssigned(true);
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<Equipment> getTrailers()
   {
      // Copied into a fresh list, so callers get a mutable list they own, whatever
      // retrieveTrailers returns.
      final List<Equipment> trailers = new ArrayList<>();
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         final EquipmentDataAccess equipmentDataAccess = new EquipmentDataAccess(connection);
         trailers.addAll(equipmentDataAccess.retrieveTrailers());
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
      return trailers;
   }

   public List<EquipmentType> getEquipmentTypes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         return new EquipmentTypeDataAccess(connection).retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<CopilotEquipmentType> getCopilotEquipmentTypes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         return new CopilotEquipmentTypeDataAccess(connection).retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<EquipmentType> getTrailerEquipmentTypes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         return new EquipmentTypeDataAccess(connection).getTrailerTypes();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   @Override
   public Manifest getManifest(Stop.Status statusFilter)
   {
      return getManifest(statusFilter, null);
   }

   /**
    * A null routeKey means the first stored route, the same one getRoute returns.
    */
   public Manifest getManifest(Stop.Status statusFilter, PrimaryKey routeKey)
   {
      DatabaseConnection connection = null;
      Route route;
      List<Stop> stops;
      List<StationaryPoint> stationaryPoints;

      try
      {
         connection = getDatabaseConnection();
         RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
         route = null == routeKey ? routeDataAccess.retrieveFirst() : routeDataAccess.retrieve(routeKey);
         // With no route, an empty manifest with a null route is returned. No stops or stationary
         // points are read, so callers must handle a null route inside Manifest.
         if (null == route)
         {
            return new Manifest(null, new ArrayList<>(), new ArrayList<>());
         }

         StopDataAccess sda = new StopDataAccess(connection);

         StationaryPointDataAccess spda = new StationaryPointDataAccess(connection);
         // Stationary points are read in full whatever the status filter; only stops are filtered.
         stationaryPoints = spda.retrieveAll();

         switch (statusFilter)
         {
            case Current:
            {
               stops = sda.retrieveCurrentStops(true, route.getServerRouteKey().getValue());
               break;
            }
            case Pending:
            {
               // Pending and Remaining use the same query and differ only in the ordering flag
               // (false here, true for Remaining). See getRemainingStops for what the flag
               // selects.
               stops = sda.retrieveRemainingStops(false, route.getServerRouteKey().getValue());
               break;
            }
            case Remaining:
            {
               stops = sda.retrieveRemainingStops(true, route.getServerRouteKey().getValue());
               break;
            }
            case Completed:
            {
               // Completed and Canceled are not limited to the route's server key, unlike the
               // other cases.
               stops = sda.retrieveCompletedStops();
               break;
            }
            case Canceled:
            {
               stops = sda.retrieveCanceledStops();
               break;
            }
            default:
            {
               // Any status not listed above returns every stop on the route.
               stops = sda.retrieveAllForRoute(route.getServerRouteKey().getValue());
            }
         }

         return new Manifest(route, stops, stationaryPoints);

      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   /**
    * Get the stop with all details (orders and line items) associated with stopIdentity
    *
    * @param databaseConnection Database connection to use for retrieval
    * @param stopIdentity An object that identifies a particular stop
    * @return The stop that matches the identity and all details (with order details also
    *         populated)
    */
   public StopWithOrdersWithLineItems getStopWithDetails(DatabaseConnection databaseConnection, IStopIdentity stopIdentity)
   {
      Stop stop = new StopDataAccess(databaseConnection).retrieveByInternalStopId(stopIdentity.getInternalStopId());
      // An unknown stop id gives null rather than an empty result.
      if (stop == null)
         return null;

      ArrayList<OrderWithLineItems> ordersWithLineItems = new ArrayList<OrderWithLineItems>();

      OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
      LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
      // Both lists must come back in matching order for the merge below. Line items have to be
      // contiguous per order, in the same order as the orders.
      List<Order> orders = orderDataAccess.retrieveForStop(stop);
      List<LineItem> lineItems = lineItemDataAccess.retrieveForStop(stop);

      // Line items are grouped by order in the same order as the orders
      int orderStartIndex = 0;
      // Single pass merge. Each order takes the run of line items at the cursor whose order id
      // matches, and stops at the first mismatch. Example: orders A,B with items A1,A2,B1 gives
      // A->[A1,A2], B->[B1]. An order with no items at the cursor gets an empty list, and the
      // cursor does not move.
      for (Order order : orders)
      {
         ArrayList<LineItem> lineItemsByOrder = new ArrayList<LineItem>();
         while (orderStartIndex < lineItems.size())
         {
            LineItem lineItem = lineItems.get(orderStartIndex);
            // equals is called on the line item's order id, so a null order id on a line item
            // throws here.
            if (lineItem.getOrderId().equals(order.getOrderId()))
            {
               lineItemsByOrder.add(lineItem);
            }
            else
            {
               break;
            }
            orderStartIndex++;
         }
         ordersWithLineItems.add(new OrderWithLineItems(order, lineItemsByOrder));
      }

      return new StopWithOrdersWithLineItems(stop, ordersWithLineItems);
   }

   /**
    * Get the stop with all details (orders and line items) associated with stopIdentity
    *
    * @param stopIdentity An object that identifies a particular stop
    * @return The stop that matches the identity and all details (with order details also
    *         populated)
    */
   public StopWithOrdersWithLineItems getStopWithDetails(IStopIdentity stopIdentity)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         return getStopWithDetails(databaseConnection, stopIdentity);
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Retrieves the currently loaded route.
    *
    * @return the currently loaded route
    */
   @Override
   public Route getRoute()
   {
      DatabaseConnection databaseConnection = null;
      try
      {
         databaseConnection = getDatabaseConnection();
         RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
         return routeDataAccess.retrieveFirst();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Gets the tendered route that is offered to the driver for
    * acceptance or declination.
    *
    * @return Route that is currently offered for tender or
    *         null if no route is current being offered
    */
   public Route getTenderedRoute()
   {
      DatabaseConnection databaseConnection = null;
      try
      {
         databaseConnection = getDatabaseConnection();
         RouteDataAccess routeDataAccess = new RouteDataAccess(databaseConnection);
         return routeDataAccess.retrieveTenderedRoute();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Gets the key for the server route record from which the currently loaded route came.  Note:
    * you should call {@link #hasLoadedRoute()} first. This method will return null if a route
    * has not been loaded.
    *
    * @return the route's key or null if one has not been loaded
    */
   public PrimaryKey getServerRouteKey()
   {
      // Only valid for a loaded route.
      PrimaryKey key = null;
      DatabaseConnection databaseConnection = getDatabaseConnection();

      try
      {
         Route route = new RouteDataAccess(databaseConnection).retrieveFirst();
         if (null != route)
         {
            key = route.getServerRouteKey();
         }
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }

      return key;
   }

   /**
    * Retrieves the list of stops that have not been completed or canceled
    *
    * @param orderForSequence If true, returns the list ordered by its  planned sequence. If false, returns the list ordered by its stop time;
    * @param route Route whose stops ware being looked for.
    * @return List of pending stops. May be an empty list if no stops are pending.
    */
   public List<Stop> getRemainingStops(boolean orderForSequence, Route route)
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         StopDataAccess sda = new StopDataAccess(connection);
         return sda.retrieveRemainingStops(orderForSequence, route.getServerRouteKey().getValue());
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   /**
    * Retrieves the list of stops that have not been completed or canceled
    *
    * @param orderForSequence If true, returns the list ordered by its  planned sequence. If false, returns the list ordered by its stop time;
    * @return List of pending stops. May be an empty list if no stops are pending.
    */
   public List<Stop> getRemainingStops(boolean orderForSequence)
   {
      return getRemainingStops(orderForSequence, getRoute());
   }

   /**
    * Retrieves the list of all stops that have been completed
    *
    * @return List of completed stops
    */
   public List<Stop> getCompletedStops()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         StopDataAccess sda = new StopDataAccess(connection);
         return sda.retrieveCompletedStops();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   /**
    * Retrieves the list of all stops that have been canceled
    *
    * @return List of canceled stops
    */
   public List<Stop> getCanceledStops()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         StopDataAccess sda = new StopDataAccess(connection);
         return sda.retrieveCanceledStops();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   /**
    * Retrieves the current or next stop (in transit or not started).
    *
    * @param route The route that current or next stop is being looked up for.
    * @return Next stop, or the current stop, if the driver is currently at a stop. Returns
    *         null, if there are no pending stops.
    */
   public Stop getCurrentOrNextStop(Route route)
   {
      // A null route short-circuits to null without touching the database.
      if (null == route)
         return null;
      Stop currentOrNextStop = null;
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         StopDataAccess sda = new StopDataAccess(connection);
         currentOrNextStop = sda.retrieveNextStop(true, route.getServerRouteKey().getValue());
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
      return currentOrNextStop;
   }

   /**
    * Retrieves the current or next stop (in transit or not started).
    *
    * @return Next stop, or the current stop, if the driver is currently at a stop. Returns
    *         null, if there are no pending stops.
    */
   public Stop getCurrentOrNextStop()
   {
      return getCurrentOrNextStop(getRoute());
   }


   /**
    * Returns the current stop (if the driver is currently at a stop).
    *
    * @return Current stop or null, if the driver is not currently at a stop.
    */
   public Stop getCurrentStop()
   {
      final Stop currentOrNextStop = getCurrentOrNextStop(getRoute());
      // The next stop is only treated as current when the stop itself says so. A stop the driver
      // is heading to but has not reached gives null.
      if (currentOrNextStop != null && currentOrNextStop.isCurrent())
      {
         return currentOrNextStop;
      }
      return null;
   }

   /**
    * Returns the current stop (if the driver is currently at a stop).
    *
    * @return Current stop or null, if the driver is not currently at a stop.
    */
   public Stop getCurrentStop(Route route)
   {
      final Stop currentOrNextStop = getCurrentOrNextStop(route);

      if (currentOrNextStop != null && currentOrNextStop.isCurrent())
      {
         return currentOrNextStop;
      }

      return null;
   }

   /**
    * Retrieves the previous stop (completed or canceled).
    *
    * @return Previous stop.
    */
   public Stop getPreviousStop()
   {
      Stop previousStop = null;
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         StopDataAccess sda = new StopDataAccess(connection);
         previousStop = sda.retrievePreviousStop();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
      return previousStop;
   }

   /**
    * Retrieves the last (completed, canceled, or pending) stop for the route, ordered by sequence.
    *
    * @return Last stop.
    */
   public Stop getLastStop(Route route)
   {
      _logger.debug("getLastStop");
      Stop lastStop = null;
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         StopDataAccess sda = new StopDataAccess(connection);
         lastStop = sda.retrieveLastStopFromEntireRoute(route.getServerRouteKey().getValue());
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
      return lastStop;
   }

   /**
    * Retrieves the last (completed, canceled, or pending) stop for the route, ordered by sequence.
    *
    * @return Last stop.
    */
   public Stop getLastStop()
   {
      return getLastStop(getRoute());
   }

   /**
    * Gets the stop number for the given stop.
    *
    * @param stopIdentity Identifier of the stop for which the number is being looked up.
    * @return Stop number of the passed in stop.
    */
   public int getStopNumber(IStopIdentity stopIdentity)
   {
      _logger.debugFormat("getStopNumber internalStopId:%d", stopIdentity.getInternalStopId());
      // The connection borrowed here is handed back through returnDatabaseConnection.
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         StopDataAccess stopDataAccess = new  StopDataAccess(databaseConnection);
         return stopDataAccess.retrieveStopNumber(stopIdentity.getInternalStopId());
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Gets a stop without details.
    *
    * @param internalStopId ID of the stop to retrieve
    * @return The matching stop, if any, with details like order and
    *         line items not retrieved
    */
   @Override
   public Stop getStop(long internalStopId)
   {
      _logger.debugFormat("getStop internalStopId:%d", internalStopId);
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         StopDataAccess stopDataAccess = new  StopDataAccess(databaseConnection);
         Stop stop = stopDataAccess.retrieveByInternalStopId(internalStopId);
         if (stop == null)
         {
            return null;
         }

         // Add consignee history for this stop's service location
         ConsigneeHistoryDataAccess historyDataAccess = new ConsigneeHistoryDataAccess(databaseConnection);
         stop.getLocation().setConsigneeHistory(historyDataAccess.retrieveAllForServiceLocation(stop.getLocation()));

         return stop;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Gets a set of stops without details.
    *
    * @param internalStopIdList The list of stop IDs that need to be retreived
    * @return A list of all stops matching the given list of IDs,
    *         with details like order and line items not retrieved
    */
   public List<Stop> getStops(List<Long> internalStopIdList)
   {
      // Every stop returned has its location's consignee history filled in with one query per
      // stop. An empty id list gives an empty result and no history queries.
      DatabaseConnection databaseConnection = getDatabaseConnection();
      ConsigneeHistoryDataAccess historyDataAccess = new ConsigneeHistoryDataAccess(databaseConnection);

      StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
      List<Stop> stops = stopDataAccess.retrieveByInternalStopId(internalStopIdList);

      // Add consignee history for stops' service locations
      for (Stop stop : stops)
      {
         stop.getLocation().setConsigneeHistory(historyDataAccess.retrieveAllForServiceLocation(stop.getLocation()));
      }

      // Returned only after the loop completes; an exception inside the loop skips this.
      returnDatabaseConnection(databaseConnection);
      return stops;
   }

   /**
    * Gets a stop without details.
    *
    * @param stopIdentity Identifies the stop to retrieve
    * @return The matching stop, if any
    */
   public Stop getStop(IStopIdentity stopIdentity)
   {
      return getStop(stopIdentity.getInternalStopId());
   }

   /**
    * Retrieves signature for a stop
    *
    * @param internalStopId ID of the stop for which the signature is being retrieved
    * @return Signature for the stop.
    */
   public Signature getSignature(long internalStopId)
   {
      _logger.debugFormat("retrieveSignature internalStopId:%d", internalStopId);
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         // A missing stop makes stop null, and getSignatureKey then throws NullPointerException.
         Stop stop = new StopDataAccess(databaseConnection).retrieveByInternalStopId(internalStopId);
         SignatureDataAccess signatureDataAccess = new SignatureDataAccess(databaseConnection);
         return signatureDataAccess.retrieve(stop.getSignatureKey());
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Retrieves signature based on its primary key
    *
    * @param pkey Primary key for the signature
    * @return Signature with the specified primary key
    */
   public Signature getSignature(PrimaryKey pkey)
   {
      _logger.debugFormat("retrieveSignature pkey:%d", pkey.getValue());
      DatabaseConnection databaseConnection = getDatabaseConnection();

      SignatureDataAccess signatureDataAccess = new SignatureDataAccess(databaseConnection);
      return signatureDataAccess.retrieve(pkey);
   }

   /**
    * Retrieves signature for a specific stop or order
    * <p/>
    * Other detail levels are not supported and throw an IllegalArgumentException.
    *
    * @param quantityItemIdentity Identifies level that signature is being retrieved for
    * @return Signature for the stop or order, or null if none was found.
    */
   public Signature getSignature(QuantityItemIdentity quantityItemIdentity)
   {
      _logger.debugFormat("retrieveSignature:%s", quantityItemIdentity);

      DatabaseConnection databaseConnection = getDatabaseConnection();

      PrimaryKey signaturePkey = null;

      switch (quantityItemIdentity.getDetailLevel())
      {
         case Stop:
         {
            StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
            Stop stop = stopDataAccess.retrieveByInternalStopId(quantityItemIdentity.getInternalStopId());
            // A stop or order that is not found makes this dereference throw, rather than
            // returning null.
            signaturePkey = stop.getSignatureKey();
            break;
         }
         case Order:
         {
            OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
            Order order = orderDataAccess.retrieveByIdentity(quantityItemIdentity);
            signaturePkey = order.getSignatureKey();
            break;
         }
         default:
         {
            throw new IllegalArgumentException(quantityItemIdentity.getDetailLevel() +" signatures aren't supported.");
         }
      }

      SignatureDataAccess signatureDataAccess = new SignatureDataAccess(databaseConnection);
      return signatureDataAccess.retrieve(signaturePkey);
   }

   /**
    * Retrieves a signature by filename prefix
    *
    * @param signatureFilenamePrefix Prefix of the signature's file name
    * @return The first signature found with given prefix, or null if none match
    */
   public Signature getSignature(String signatureFilenamePrefix)
   {
      _logger.debug("retrieveSignature filenamePrefix: " + signatureFilenamePrefix);
      DatabaseConnection databaseConnection = getDatabaseConnection();

      SignatureDataAccess signatureDataAccess = new SignatureDataAccess(databaseConnection);
      return signatureDataAccess.retrieve(signatureFilenamePrefix);

   }

   /**
    * Gets the order details for the stop specified.
    * Returns a list of Orders or empty list of orders if none were found
    *
    * @param stopIdentity Identifier for the stop whose orders are being retrieved
    * @return A list of orders for the stop or empty if no orders are found for the stop
    */
   public ArrayList<Order> getOrdersFor(IStopIdentity stopIdentity)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
         return new ArrayList<>(orderDataAccess.retrieveForStop(stopIdentity));
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }

   }

   /**
    * Gets a specific order from a stop
    *
    * @param orderIdentity the order to be retrieved
    * @return the order asked for or null if the order was not found
    */
   public Order getOrder(IOrderIdentity orderIdentity)
   {
      // A null identity or a null order id gives null without a query. isSurveyRequired relies on
      // this for assignments with no order.
      if (orderIdentity == null || orderIdentity.getOrderId() == null)
      {
         return null;
      }

      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         OrderDataAccess orderDataAccess = new OrderDataAccess(databaseConnection);
         return orderDataAccess.retrieveByIdentity(orderIdentity);
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public LineItem getLineItem(ILineItemIdentity lineItemIdentity)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(databaseConnection);
      return lineItemDataAccess.retrieveByIdentity(lineItemIdentity);
   }

   /**
    * Gets a count of notifications that haven't been acknowledged
    *
    * @param notificationTypes List of types of notifications to include in count
    * @return count of notifications that aren't marked as acknowledged
    */
   public int getUnacknowledgeNotificationCount(List<Notification.Type> notificationTypes)
   {
      _logger.debug("getUnacknowledgeNotificationCount");
      DatabaseConnection databaseConnection = getDatabaseConnection();
      NotificationDataAccess notificationDataAccess = new NotificationDataAccess(databaseConnection);
      return notificationDataAccess.getUnacknowledgedCount(notificationTypes);
   }

   /**
    * Gets a count of correspondence records that haven't been acknowledged
    *
    * @return count of correspondence records that aren't marked as acknowledged
    */
   public int getUnreadCorrespondenceCount()
   {
      _logger.debug("getUnreadCorrespondenceCount");
      DatabaseConnection databaseConnection = null;
      try
      {
         databaseConnection = getDatabaseConnection();
         CorrespondenceDataAccess correspondenceDataAccess = new CorrespondenceDataAccess(databaseConnection);
         return correspondenceDataAccess.unreadCorrespondenceCount();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public int getUnreadPriorityCorrespondenceCount()
   {
      _logger.debug("getPriorityCorrespondenceCount");
      DatabaseConnection databaseConnection = null;
      try
      {
         databaseConnection = getDatabaseConnection();
         CorrespondenceDataAccess correspondenceDataAccess = new CorrespondenceDataAccess(databaseConnection);
         return correspondenceDataAccess.unreadPriorityCorrespondenceCount();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Static, and it takes the connection from the caller, so it neither borrows nor returns one.
    */
   public static EnumMap<Notification.Type, Integer> getNotificationCount(DatabaseConnection dbConnection)
   {
      final EnumMap<Notification.Type, Integer> countMap = new EnumMap<>(Notification.Type.class);

      final CorrespondenceDataAccess correspondenceDataAccess = new CorrespondenceDataAccess(dbConnection);
      final NotificationDataAccess notificationDataAccess = new NotificationDataAccess(dbConnection);

      // The Alert slot counts both Alert and Update notifications together. Update gets no slot of
      // its own.
      countMap.put(Notification.Type.Alert, notificationDataAccess.getUnacknowledgedCount(
         Arrays.asList(Notification.Type.Alert, Notification.Type.Update)));
      countMap.put(Notification.Type.Note, notificationDataAccess.getUnacknowledgedCount(
         Collections.singletonList(Notification.Type.Note)));
      // The correspondence counts come from CorrespondenceDataAccess, not from the notification
      // table.
      countMap.put(Notification.Type.Correspondence, correspondenceDataAccess.unreadCorrespondenceCount());
      countMap.put(Notification.Type.PriorityCorrespondence, correspondenceDataAccess.unreadPriorityCorrespondenceCount());

      return countMap;
   }

   public Notification getNotification(PrimaryKey key)
   {
      final NotificationDataAccess notificationDataAccess = new NotificationDataAccess(getDatabaseConnection());

      return notificationDataAccess.retrieve(key);
   }

   /**
    * Retrieves list of notifications that have not yet been acknowledged by the driver.
    *
    * @param notificationTypes Enum type to specify which types of notifications to include in results
    * @return List of notifications. Will be empty if there are no unacknowledged
    *         notifications.
    */
   public List<Notification> getUnacknowledgedNotifications(EnumSet<Notification.Type> notificationTypes)
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         final NotificationDataAccess notificationDataAccess = new NotificationDataAccess(databaseConnection);

         return notificationDataAccess.getUnacknowledged(notificationTypes);
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public List<Alert> getAlertsFor(Stop stop)
   {
      AlertDataAccess alertDataAccess = new AlertDataAccess(getDatabaseConnection());
      return alertDataAccess.getAlertsFor(stop);
   }

   /**
    * Returns unacknowledged proximity alerts for stop specified.
    *
    * @param stopIdentity Stop identifier.
    * @param direction Proximity direction between stop and the driver (e.g. "Approaching" or "Leaving")
    * @param includeAcknowledged Indicator of whether the alert should be returned even if it's been acknowledged
    * @return List of proximity alerts.
    */
   public List<Alert> getProximityAlertsFor(IStopIdentity stopIdentity, Alert.TriggerProximity direction, boolean includeAcknowledged)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         AlertDataAccess alertDataAccess = new AlertDataAccess(databaseConnection);
         return alertDataAccess.getProximityAlertsForStop(stopIdentity, direction, includeAcknowledged);
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Returns all unacknowledged proximity alerts for all stops.
    *
    * @return A list of proximity alerts.
    */
   public List<Alert> getProximityAlerts()
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         AlertDataAccess alertDataAccess = new AlertDataAccess(databaseConnection);
         return alertDataAccess.getProximityAlerts();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Return all of the survey assignments associated with the entity specified that haven't been completed
    *
    * @param performedAt Indicates the entity type of the survey assignment
    * @param stopIdentity Identity of the stop that the survey assignment is associated with. Can
    *                     be null for PA type of None
    * @return List of survey assignments. Will return an empty list if no
    *         assignments are found for the entity specified
    */
   public List<SurveyAssignment> getSurveyAssignmentsFor(PerformedAt performedAt, IStopIdentity stopIdentity, boolean includeIncompletedAssignments)
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
      return surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(performedAt, stopIdentity, includeIncompletedAssignments);
   }

   public List<SurveyAssignment> getSentSurveyAssignmentsFor(PerformedAt... performedAt)
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
      return surveyAssignmentReadDataAccess.retrieveSentSurveyAssignmentsFor(performedAt);
   }

   /**
    * Returns all surveyAssignments for a stop whether or not they
    * have been completed and whether or not they are cancelled
    *
    * @param performedAt Indicates the entity type of the survey assignment
    * @param stopIdentity Identity of the stop that the survey assignment is associated with
    * @param includeIncompletedAssignments Whether incomplete assignments are included
    * @param includeCanceledSurveyAssignments Whether canceled assignments are included
    * @return List of survey assignments
    */
   public List<SurveyAssignment> getSurveyAssignmentsFor(PerformedAt performedAt, IStopIdentity stopIdentity, boolean includeIncompletedAssignments, boolean includeCanceledSurveyAssignments)
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
      return surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(performedAt, stopIdentity, includeIncompletedAssignments, includeCanceledSurveyAssignments);
   }

   /**
    * Return all of the survey assignments associated with the order specified
    *
    * @param stopIdentity Identifies stop associated with the order
    * @param orderId Identifier of order  whose survey assignments are being retrieved
    * @return List of survey assignments. Will return an empty list if no
    *         assignments are found for the order specified
    */
   public List<SurveyAssignment> getSurveyAssignmentsForOrder(IStopIdentity stopIdentity, String orderId)
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
      return surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.Order, stopIdentity, orderId, false);
   }

   /**
    * Return all of the survey assignments associated with the line item specified
    *
    * @param stopIdentity Identifies stop associated with the line item
    * @param orderId Idenifier of order associated with the line item
    * @param lineItemId Identifier of line item whose survey assignments are being retrieved
    * @return List of survey assignments. Will return an empty list if no
    *         assignments are found for the line item specified
    */
   public List<SurveyAssignment> getSurveyAssignmentsForLineItem(IStopIdentity stopIdentity, String orderId, String lineItemId)
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
      return surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.LineItem, stopIdentity, orderId, lineItemId, false);
   }

/**
    * Gets all of the survey assignments associated with the group stop specified
    *
    * @param groupKey Key of the group stop whose survey assignments are being retrieved
    * @return List of survey assignments associated either with the group stop
    *         directly or with any stops in the group. Will return an empty list if
    *         no assignments are found for the group stop specified
    */
   public List<SurveyAssignment> getSurveyAssignmentsForGroup(PrimaryKey groupKey)
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
      return surveyAssignmentReadDataAccess.retrieveSurveyAssignmentsFor(PerformedAt.StopOrGroup, null, null, null, groupKey, false, false);
   }

   /**
    * Retrieves the specified survey assignment by its primary key
    *
    * @param surveyAssignmentKey Primary key of the assignment
    * @return the survey assignment with the primary key specified
    */
   public SurveyAssignment getSurveyAssignmentByPkey(PrimaryKey surveyAssignmentKey)
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
         return surveyAssignmentReadDataAccess.retrieve(surveyAssignmentKey);
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Gets any survey response for the survey assignment specified
    *
    * @param surveyAssignment Represents the survey whose response is being retrieved
    * @return SurveyResponse representing the survey. If the survey hasn't been started
    *         then a SurveyResponse built from the survey's form controls is returned.
    */
   public SurveyResponse getSurveyResponseFor(SurveyAssignment surveyAssignment)
   {
      // A response is always returned, never null. For a null assignment or PerformedAt.None it is
      // blank and has no assignment set.
      final SurveyResponse surveyResponse = new SurveyResponse();

      if (surveyAssignment == null ||
         surveyAssignment.getPerformedAt() == PerformedAt.None)
      {
         return surveyResponse;
      }

      surveyResponse.setSurveyAssignment(surveyAssignment);

      final DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         final FormControlInstanceReadDataAccess formControlInstanceDataAccess = new FormControlInstanceReadDataAccess(databaseConnection);
         surveyResponse.getFormControlInstances().addAll(formControlInstanceDataAccess.retrieveResponsesFor(surveyAssignment, false));

         // No stored instances means the survey has not been answered yet. A fresh response is then
         // built from the survey's form controls instead of returning the empty one. A survey key
         // that finds no survey makes survey null, and survey.getCode() throws.
         if (surveyResponse.getFormControlInstances().size() == 0)
         {
            final SurveyDataAccess surveyDataAccess = new SurveyDataAccess(databaseConnection);
            final Survey survey = surveyDataAccess.retrieveSurvey(surveyAssignment.getSurveyKey());
            final FormControlDataAccess formControlDataAccess = new FormControlDataAccess(databaseConnection);
            final List<FormControl> formControlList = formControlDataAccess.retrieveFormControlsFor(survey.getCode());
            return new SurveyResponse(surveyAssignment, formControlList);
         }

         return surveyResponse;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Determines whether the survey assignment requires completion.
    *
    * @param surveyAssignment Assignment representing the required survey
    * @return True if the survey assignment requires completion
    */
   public boolean isSurveyRequired(SurveyAssignment surveyAssignment)
   {
      final Survey survey = getSurvey(surveyAssignment.getSurveyKey());
      return isSurveyRequired(surveyAssignment, survey);
   }

   /**
    * Determines whether the survey assignment requires completion.
    *
    * @param surveyAssignment Assignment representing the required survey
    * @param survey The survey that is required to complete.
    * @return True if the survey assignment requires completion
    */
   public boolean isSurveyRequired(SurveyAssignment surveyAssignment, Survey survey)
   {
      // An assignment without an order id makes getOrder return null, so the cancellation check is
      // skipped for stop-level assignments.
      final Order order = getOrder(new OrderIdentity(surveyAssignment.getInternalStopId(), surveyAssignment.getOrderId()));

      if (order != null && order.isCancelled())
      {
         return false;
      }

      // The assignment is read again by key, so the decision uses the stored state and not a
      // possibly stale copy held by the caller.
      final SurveyAssignment freshAssignment = getSurveyAssignmentByPkey(surveyAssignment.getKey());
      if (freshAssignment == null) //assignment is deleted
      {
         return false;
      }
      final SurveyResponse surveyResponse = getSurveyResponseFor(freshAssignment);

      if (!surveyResponse.hasActiveRequiredQuestions()) //the assignment is required only on applicable questions
      {
         return false;
      }

      if (!_productFamilyConfig.isOptionalFormsSupported())
      {
         return true;
      }
      else
      {
         // survey is only dereferenced on this branch, so a null survey only matters when optional
         // forms are supported.
         return survey.isRequired() || surveyResponse.isStarted();
      }
   }

   /**
    * Determines whether or not the survey response is complete
    *
    * @param surveyAssignment Assignment representing the survey
    * @return True if the survey response has been started and is complete
    */
   public boolean isSurveyComplete(SurveyAssignment surveyAssignment)
   {
      SurveyResponse surveyResponse = getSurveyResponseFor(surveyAssignment);
      // Both are required. A response that was built from blank form controls is never reported
      // complete, even if it has no questions.
      return surveyResponse.isStarted() && surveyResponse.isComplete();
   }

   public Survey getSurvey(PrimaryKey surveyKey)
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         final SurveyDataAccess surveyDataAccess = new SurveyDataAccess(databaseConnection);
         return surveyDataAccess.retrieveSurvey(surveyKey);
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public List<Survey> getSurveys()
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      final SurveyDataAccess surveyDataAccess = new SurveyDataAccess(databaseConnection);
      return surveyDataAccess.retrieveAllSurveys();
   }

   public List<SurveyAssignment> getSurveyAssignments()
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      final SurveyAssignmentReadDataAccess surveyAssignmentReadDataAccess = new SurveyAssignmentReadDataAccess(databaseConnection);
      return surveyAssignmentReadDataAccess.retrieveAll();
   }

   public List<SurveyAssignmentRule> getSurveyAssignmentRules()
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         SurveyAssignmentRuleDataAccess surveyAssignmentRuleDataAccess = new SurveyAssignmentRuleDataAccess(databaseConnection);
         return surveyAssignmentRuleDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Gets completion state of route tasks which may block an action
    *
    * @param performedAt Activity that task must be blocking to be retrieved
    * @return True if there are no pending tasks that block the specified activity
    */
   @Override
   public boolean getRouteTasksComplete(PerformedAt performedAt)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         TaskDataAccess taskDataAccess = new TaskDataAccess(databaseConnection);
         List<Task> tasks = taskDataAccess.retrieveRouteTasks(performedAt);
         boolean tasksComplete = true;
         for (Task task : tasks)
         {
            if (task.isRequired())
            {
               if (!tasksComplete || !task.isComplete())
                  tasksComplete = false;
            }
         }
         return tasksComplete;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Gets completion state of stop tasks which may block an action
    *
    * @param stop Stop whose tasks are being checked
    * @return True if there are no pending tasks that block the specified stop action
    */
   @Override
   public boolean getStopTasksComplete(Stop stop)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         TaskDataAccess taskDataAccess = new TaskDataAccess(databaseConnection);
         List<Task> tasks = taskDataAccess.retrieveTasksForStop(stop);
         boolean tasksComplete = true;
         for (Task task : tasks)
         {
            if (task.isRequired())
            {
               if (!tasksComplete || !task.isComplete())
                  tasksComplete = false;
            }
         }
         return tasksComplete;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public boolean getTaskIsComplete(PrimaryKey taskKey)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      TaskDataAccess taskDataAccess = new TaskDataAccess(databaseConnection);
      Task task = taskDataAccess.retrieve(taskKey);

      // A key with no task makes task null, and this throws.
      return task.isComplete();
   }

   /**
    * Determines whether or not a route has been started (that is,
    * whether the driver has left the depot).
    *
    * @return true if the route has been started; false, otherwise
    */
   public boolean hasActiveRoute()
   {
      final RouteDataAccess dataAccess = new RouteDataAccess(getDatabaseConnection());
      return dataAccess.hasActiveRoute();
   }

   /**
    * Determines whether there is currently a route loaded on the
    * device. There may be a route loaded, but not started.
    *
    * @return true if a route has been loaded; false otherwise
    */
   public boolean hasLoadedRoute()
   {
      final DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         final RouteDataAccess dataAccess = new RouteDataAccess(databaseConnection);
         return dataAccess.hasLoadedRoute();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public Employee.EmployeeStatus getEmployeeStatus()
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();

      try
      {
         EmployeeDataAccess employeeDataAccess = new EmployeeDataAccess(databaseConnection);

         return employeeDataAccess.retrieveEmployeeStatus();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Gets all of the line items associated with the order specified
    *
    * @param orderIdentity Identifies the order whose line items are being retrieved
    * @return List of line items for the order specified
    */
   public List<LineItem> getLineItemsFor(IOrderIdentity orderIdentity)
   {
      LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(getDatabaseConnection());
      return lineItemDataAccess.retrieveForOrder(orderIdentity);
   }

   /**
    * Gets all of line items associated with the stop
    *
    * @param stopIdentity Identifies stop whose line items are being retrieved
    * @return List of line items for all orders associated with the given stop
    */
   public List<LineItem> getLineItemsFor(IStopIdentity stopIdentity)
   {
      LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(getDatabaseConnection());
      return lineItemDataAccess.retrieveForStop(stopIdentity);
   }

   /**
    * Retrieves all maintenance entity lists including surveys, text aliases, and code tables
    *
    * @return MaintenanceItems which contains lists of all supported maintenance entities
    */
   public MaintenanceItems getMaintenanceItems()
   {
      DatabaseConnection databaseConnection = null;
      MaintenanceItems maintenanceItems = new MaintenanceItems();

      try
      {
         databaseConnection = getDatabaseConnection();

         SurveyDataAccess surveyDataAccess = new SurveyDataAccess(databaseConnection);

         List<Survey> surveys;
         surveys = surveyDataAccess.retrieveAllSurveys();

         final FormControlDataAccess formControlDataAccess = new FormControlDataAccess(databaseConnection);
         List<FormControl> formControls = formControlDataAccess.retrieveAllFormControls();
         List<SurveyWithQuestions> questionSurveys = new ArrayList<>();
         // Form controls are grouped by survey in the same order as the surveys
         int lastSearchIndex = 0;
         int lastStopIndex = 0;
         for (Survey tempSurvey : surveys)
         {
            SurveyWithQuestions tempSurveyWithQuestions = new SurveyWithQuestions();
            tempSurveyWithQuestions.setSurvey(tempSurvey);
            // lastSearchIndex advances past the run of controls whose code matches this survey,
            // and stops at the first mismatch. lastStopIndex marks where the run began. Example:
            // surveys S1,S2 with controls S1a,S1b,S2a gives S1->[0,2) and S2->[2,3). A survey with
            // no controls at the cursor gets an empty range.
            for (; lastSearchIndex < formControls.size(); lastSearchIndex++)
            {
               if (!formControls.get(lastSearchIndex).getSurveyCode().equalsIgnoreCase(tempSurvey.getCode()))
               {
                  break;
               }
            }
            // subList is a view backed by formControls, not a copy. Each survey's controls share
            // that one backing list.
            tempSurveyWithQuestions.setFormControls(formControls.subList(lastStopIndex, lastSearchIndex));
            questionSurveys.add(tempSurveyWithQuestions);
            lastStopIndex = lastSearchIndex;
         }

         SurveyList surveyList = new SurveyList(questionSurveys, false);
         maintenanceItems.setSurveys(surveyList);

         final CannedTextMessageDataAccess cannedTextMessageDataAccess = new CannedTextMessageDataAccess(databaseConnection);
         final CannedTextMessageList cannedTextMessageList = new CannedTextMessageList(cannedTextMessageDataAccess.retrieveAll(), false);
         maintenanceItems.setCannedTextMessages(cannedTextMessageList);

         final QuantityReasonCodeAccess quantityReasonCodeDataAccess =
            new QuantityReasonCodeAccess(databaseConnection);
         final QuantityReasonCodeList quantityReasonCodeList =
            new QuantityReasonCodeList(quantityReasonCodeDataAccess.retrieveAll(), false);
         maintenanceItems.setQuantityReasonCodes(quantityReasonCodeList);

         final StopCancelCodeDataAccess stopCancelCodeDataAccess = new StopCancelCodeDataAccess(databaseConnection);
         final StopCancelCodeList stopCancelCodeList = new StopCancelCodeList(stopCancelCodeDataAccess.retrieveAll(), false);
         maintenanceItems.setStopCancelCodes(stopCancelCodeList);

         final UndeliverableStopCodeDataAccess undeliverableStopCodeDataAccess = new UndeliverableStopCodeDataAccess(databaseConnection);
         final UndeliverableStopCodeList undeliverableStopCodeList = new UndeliverableStopCodeList(undeliverableStopCodeDataAccess.retrieveAll(), false);
         maintenanceItems.setUndeliverableStopCodes(undeliverableStopCodeList);

         final BreakReasonCodeDataAccess breakReasonCodeDataAccess = new BreakReasonCodeDataAccess(databaseConnection);
         final BreakReasonCodeList breakReasonCodeList = new BreakReasonCodeList(breakReasonCodeDataAccess.retrieveAll(), false);
         maintenanceItems.setBreakReasonCodes(breakReasonCodeList);

         final DelayReasonCodeDataAccess delayReasonCodeDataAccess = new DelayReasonCodeDataAccess(databaseConnection);
         final DelayReasonCodeList delayReasonCodeList = new DelayReasonCodeList(delayReasonCodeDataAccess.retrieveAll(), false);
         maintenanceItems.setDelayReasonCodes(delayReasonCodeList);

         final RouteTenderReasonCodeDataAccess routeTenderReasonCodeDataAccess = new RouteTenderReasonCodeDataAccess(databaseConnection);
         final RouteTenderReasonCodeList routeTenderReasonCodeList =
            new RouteTenderReasonCodeList(routeTenderReasonCodeDataAccess.retrieveAll(), false);
         maintenanceItems.setRouteTenderReasonCodes(routeTenderReasonCodeList);

         final OrderCancelReasonCodeDataAccess orderCancelReasonCodeDataAccess =
            new OrderCancelReasonCodeDataAccess(databaseConnection);
         final OrderCancelReasonCodeList orderCancelReasonCodeList =
            new OrderCancelReasonCodeList(orderCancelReasonCodeDataAccess.retrieveAll(), false);
         maintenanceItems.setOrderCancelReasonCodes(orderCancelReasonCodeList);

         final PrintTemplateDataAccess printTemplateDataAccess =
            new PrintTemplateDataAccess(databaseConnection);
         final List<PrintTemplate> printTemplateList = printTemplateDataAccess.retrieveAll();
         maintenanceItems.setPrintTemplateList(new PrintTemplateList(printTemplateList, false));

         // getScreenComponents() and getTextAliases() each borrow and return their own connection,
         // unless one was injected.
         final ScreenComponentList screenComponentList = new ScreenComponentList(getScreenComponents(), false);
         maintenanceItems.setScreenComponentList(screenComponentList);

         final TextAliasList textAliasList = new TextAliasList(getTextAliases(), false);
         maintenanceItems.setTextAliasList(textAliasList);
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
      return maintenanceItems;
   }

   /**
    * Gets the stop's quantities, rolled up by quantity type. The rolled up quantity
    * level depends on the current detail level.
    *
    * @param stopInternalId Internal ID of the stop whose quantities are being rolled up
    * @return A map - QuantityType is the key while value is the rolled up Quantity
    */
   public Map<QuantityType, Quantity> getRolledUpQuantitiesByTypeForStop(IStopIdentity stopInternalId)
   {
      DatabaseConnection databaseConnection = null;
      Map<QuantityType, Quantity> result = null;
      try
      {
         databaseConnection = getDatabaseConnection();

         // Which table the quantities are rolled up from depends on the route's current detail
         // level. A level not handled below gives an empty map, never null.
         DetailLevel currentDetailLevel = RouteRules.getCurrentDetailLevel();

         switch (currentDetailLevel)
         {
            case Stop:
            {
               StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
               Stop stop = stopDataAccess.retrieveByInternalStopId(stopInternalId.getInternalStopId());
               result = new HashMap<>();
               // At stop level there is one entry, keyed by the stop's own quantity type. A
               // missing stop makes stop null and this throws.
               result.put(stop.getQuantity().getType(), stop.getQuantity());
               break;
            }
            case Order:
            {
               OrderDataAccess orderDataAccess =
                  new OrderDataAccess(databaseConnection);
               result = orderDataAccess.retrieveRolledUpQuantitiesByTypeForStop(stopInternalId);
               break;
            }
            case LineItem:
            {
               LineItemDataAccess itemDataAccess = new LineItemDataAccess(databaseConnection);
               result = itemDataAccess.retrieveRolledUpQuantitiesByTypeForStop(stopInternalId);
               break;
            }
            default:
               result = new HashMap<>();
         }

      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
      return result;
   }

   public List<ServiceLocation> getServiceLocations()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         ServiceLocationDataAccess serviceLocationDataAccess = new ServiceLocationDataAccess(connection);
         return serviceLocationDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   /**
    * Retrieves all ServiceLocations in range of the specified center coordinate.
    *
    * @param center the center coordinate
    * @return a List of all ServiceLocations in range of the specified center coordinate
    */
   @Override
   public List<ServiceLocation> getServiceLocationsInRange(Coordinate center)
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         ServiceLocationDataAccess serviceLocationDataAccess = new ServiceLocationDataAccess(connection);
         return serviceLocationDataAccess.retrieveLocationsInRange(center);
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   @Override
   public List<ServiceLocation> getClosestServiceLocations(final Coordinate center, final int maxCount)
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         final ServiceLocationDataAccess serviceLocationDataAccess = new ServiceLocationDataAccess(connection);
         // Passes a fixed one-element string array along with the count to the closest-locations
         // query.
         return serviceLocationDataAccess.retrieveClosestLocations(center, maxCount, new String[]{"DPT"});
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<StopCancelCode> getStopCancelCodes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         StopCancelCodeDataAccess stopCancelCodeDataAccess = new StopCancelCodeDataAccess(connection);
         return stopCancelCodeDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<QuantityReasonCode> getQuantityReasonCodes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         QuantityReasonCodeAccess quantityReasonCodeDataAccess = new QuantityReasonCodeAccess(connection);
         return quantityReasonCodeDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<UndeliverableStopCode> getUndeliverableStopCodes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         UndeliverableStopCodeDataAccess undeliverableStopCodeDataAccess = new UndeliverableStopCodeDataAccess(connection);
         return undeliverableStopCodeDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<DelayReasonCode> getDelayReasonCodes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         DelayReasonCodeDataAccess delayReasonCodeDataAccess = new DelayReasonCodeDataAccess(connection);
         return delayReasonCodeDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<BreakReasonCode> getBreakReasonCodes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         BreakReasonCodeDataAccess breakReasonCodeDataAccess = new BreakReasonCodeDataAccess(connection);
         return breakReasonCodeDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<RouteTenderReasonCode> getRouteTenderReasonCodes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         RouteTenderReasonCodeDataAccess routeTenderReasonCodeDataAccess = new RouteTenderReasonCodeDataAccess(connection);
         return routeTenderReasonCodeDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<RouteOptimizationRejectionReasonCode> getRouteOptimizationRejectionReasonCodes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         RouteOptimizationRejectionReasonCodeDataAccess routeOptimizationRejectionReasonCodeDataAccess = new RouteOptimizationRejectionReasonCodeDataAccess(connection);
         return routeOptimizationRejectionReasonCodeDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   public List<OrderCancelReasonCode> getOrderCancelReasonCodes()
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         OrderCancelReasonCodeDataAccess orderCancelReasonCodeDataAccess = new OrderCancelReasonCodeDataAccess(connection);
         return orderCancelReasonCodeDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   /**
    * Determines whether any surveys at all are available
    *
    * @param performedAt Perform At condition of surveys to look for
    * @return True if one or more surveys match the specified PerformedAt
    */
   public boolean areSurveysAvailable(PerformedAt performedAt)
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         SurveyDataAccess surveyDataAccess = new SurveyDataAccess(connection);
         return surveyDataAccess.areSurveysAvailable(performedAt);
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   /**
    * Determines whether any surveys at all are available
    *
    * @param performedAtArray Perform At condition(s) of surveys to look for
    * @return True if one or more surveys match the specified list of PerformedAt values
    */
   public boolean areSurveysAvailable(PerformedAt... performedAtArray)
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         SurveyDataAccess surveyDataAccess = new SurveyDataAccess(connection);
         return surveyDataAccess.areSurveysAvailable(performedAtArray);
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   /**
    * Finds a service location by its identifier
    *
    * @param locationIdentity Identifies which location to retrieve
    * @return A matching location or null
    */
   public ServiceLocation getLocation(ServiceLocationIdentity locationIdentity)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         ConsigneeHistoryDataAccess historyDataAccess = new ConsigneeHistoryDataAccess(databaseConnection);
         ServiceLocationDataAccess locationDataAccess = new ServiceLocationDataAccess(databaseConnection);
         ServiceLocation location = locationDataAccess.retrieveForIdentity(locationIdentity);

         if (location != null)
         {
            // Add consignee history for this service location
            location.setConsigneeHistory(historyDataAccess.retrieveAllForServiceLocation(location));
         }
         return location;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Gets a snapshot of various statistics about the progress of the current route
    *
    * @return Current statistics for the current route
    */
   public DriverStats getDriverStats()
   {
      DatabaseConnection databaseConnection = null;
      DriverStats driverStats = new DriverStats();
      try
      {
         databaseConnection = getDatabaseConnection();
         DriverStatsDataAccess driverStatsDataAccess = new DriverStatsDataAccess(databaseConnection);

         // Every field is read in the same call on one connection, and stamped with the wall-clock
         // time at which collection started.
         Long currentTime = new Date().getTime();
         driverStats.setLastUpdateTime(currentTime);
         driverStats.setTimeSinceRouteStart(driverStatsDataAccess.getTimeSinceRouteStart());
         driverStats.setMissedTimeWindowsCount(driverStatsDataAccess.getMissedTimeWindowsCount());
         driverStats.setLateArrivalsCount(driverStatsDataAccess.getLateArrivalsCount());
         driverStats.setStopsCompleted(driverStatsDataAccess.getCompletedStopCount());
         driverStats.setPlannedStopsCompleted(driverStatsDataAccess.getPlannedCompletedStopCount());
         driverStats.setStopsRemaining(driverStatsDataAccess.getRemainingStopCount());
         driverStats.setBreaksTaken(driverStatsDataAccess.getCompletedBreakCount());
         driverStats.setBreaksRemaining(driverStatsDataAccess.getRemainingBreakCount());
         driverStats.setProjectedRouteCompleteDelta(driverStatsDataAccess.getProjectedRouteCompleteDelta());
         driverStats.setPlannedServiceTime(driverStatsDataAccess.getPlannedServiceTime());
         driverStats.setActualServiceTime(driverStatsDataAccess.getActualServiceTime());
         driverStats.setPlannedDistance(driverStatsDataAccess.getPlannedDistance());
         driverStats.setActualDistance(driverStatsDataAccess.getActualDistance());

         // Delivered and picked-up totals follow the current detail level, so they change meaning
         // when the level changes.
         DetailLevel currentDetailLevel = RouteRules.getCurrentDetailLevel();
         driverStats.setTotalDeliveredQuantities(driverStatsDataAccess.getDeliveredQuantities(currentDetailLevel));
         driverStats.setTotalPickedUpQuantities(driverStatsDataAccess.getPickedUpQuantities(currentDetailLevel));
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
      return driverStats;
   }

   /**
    * Provides the list of components to be displayed/hidden for a given type and display qualifier
    * IE
    * StopList, All
    * StopList, Survey Assignment
    * RouteDetailScreen, All
    *
    * @param configurationType configuration type
    * @param display display qualifier of the components
    * @param surveyAssignmentsForRoute survey assignments of the current route
    * @return the list of components mapped to configure a particular screen
    */
   public List<ScreenComponent> getScreenComponents(ScreenConfigurationType configurationType, ScreenComponentDisplay display, final List<SurveyAssignment> surveyAssignmentsForRoute)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         final ScreenComponentDataAccess screenComponentDataAccess =
            new ScreenComponentDataAccess(databaseConnection);
         final List<ScreenComponent> results = screenComponentDataAccess.retrieveComponents(configurationType, display);
         final List<ScreenComponent> expandedResults = new ArrayList<>(results.size());

         // A Survey component whose display is anything other than Default marks that survey as
         // disabled. Disabled surveys are skipped when a Surveys placeholder is expanded below.
         final List<ScreenComponent> surveyComponents = screenComponentDataAccess.retrieveComponents(configurationType, ScreenComponentType.Survey);
         final Set<Long> disabledSurveys = new HashSet<>();
         for (ScreenComponent component : surveyComponents)
         {
            if (component.getDisplay() != ScreenComponentDisplay.Default)
            {
               disabledSurveys.add(component.getRelatedServerEntityKey());
            }
         }

         // Indexed by survey key; when several assignments share a key, the last one read wins.
         // Assignments without a key value are left out.
         final Hashtable<Long, SurveyAssignment> matchesBySurveyKey = new Hashtable<>();
         for (final SurveyAssignment assignmentForRoute : surveyAssignmentsForRoute)
         {
            if (assignmentForRoute.getSurveyKey().hasValue())
            {
               matchesBySurveyKey.put(assignmentForRoute.getSurveyKey().getValue(), assignmentForRoute);
            }
         }

         for (int x = 0; x < results.size(); x++)
         {
            ScreenComponent result = results.get(x);
            if (result.getType() == ScreenComponentType.Survey)
            {
               // Survey components without a matching assignment on the route are skipped
               if (!matchesBySurveyKey.containsKey(result.getRelatedServerEntityKey()))
               {
                  continue;
               }

               final SurveyAssignment surveyAssignment = matchesBySurveyKey.get(result.getRelatedServerEntityKey());
               result.setRelatedServerEntityKey(surveyAssignment.getSurveyKey().getValue());
            }

            // A Surveys placeholder is not copied. Instead one Survey component is inserted at
            // the current end of the expanded list for every assignment whose survey is not
            // disabled, carrying the caller's display value and a new empty key.
            if (result.getType() == ScreenComponentType.Surveys)
            {
               final int insertIndex = expandedResults.size();
               // expand this screen component and replace Surveys with their matching Survey entries for the current route
               for (final SurveyAssignment surveyAssignmentForRoute : surveyAssignmentsForRoute)
               {
                  if (disabledSurveys.contains(surveyAssignmentForRoute.getSurveyKey().getValue()))
                  {
                     continue;
                  }
                  // Each insertion at the same index puts the new component ahead of the ones
                  // inserted before it, so the inserted entries end up in reverse order of the
                  // assignment list.
                  expandedResults.add(insertIndex, new ScreenComponent(new PrimaryKey(), configurationType, ScreenComponentType.Survey, display, null, surveyAssignmentForRoute.getSurveyKey().getValue()));
               }
            }
            else
            {
               expandedResults.add(result);
            }
         }
         return expandedResults;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Determines if the selected assignment is currently valid based on matching
    * answers in feeder fields.
    *
    * @param surveyAssignment The assignment that should be set as the current
    *                         assignment.
    * @return True if the configuration is a valid configuration to be set as the
    *         current assignment.
    */
   public boolean isAssignmentValid(SurveyAssignment surveyAssignment)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         SurveyDataAccess surveyDataAcces = new SurveyDataAccess(databaseConnection);
         Survey survey = surveyDataAcces.retrieveSurvey(surveyAssignment.getSurveyKey());
         // A survey key with no survey makes the assignment invalid before any form control is
         // read.
         if (survey == null)
         {
            return false;
         }
         FormControlDataAccess formControlDataAccess = new FormControlDataAccess(databaseConnection);
         List<FormControl> formControlList = formControlDataAccess.retrieveFormControlsFor(survey.getCode());
         StopDataAccess stopDataAccess = new StopDataAccess(databaseConnection);
         Stop stop = stopDataAccess.retrieveByInternalStopId(surveyAssignment.getInternalStopId());
         for (FormControl formControl : formControlList)
         {
            if (formControl instanceof Question)
            {
               Question question = (Question)formControl;
               if (question.getResponseType() == Question.ResponseType.DynamicPickList)
               {
                  switch (question.getSourceEntity())
                  {
                     case None:
                        return false;
                     case StopServiceLocation:
                        if (stop == null || stop.getLocation() == null || question.getPropertyIndex() < 0 || stop.getLocation().getUserDefined().getFields().length <= question.getPropertyIndex())
                        {
                           return false;
                        }

                        String fieldValue = stop.getLocation().getUserDefined().getFields()[question.getPropertyIndex()];
                        if (fieldValue == null || fieldValue.isEmpty())
                        {
                           return false;
                        }
                        break;
                  }
               }
            }
         }
         return true;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public List<ScreenComponent> getScreenComponents()
   {
      List<ScreenComponent> results = new ArrayList<ScreenComponent>();
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         final ScreenComponentDataAccess screenComponentDataAccess =
            new ScreenComponentDataAccess(databaseConnection);
         results = screenComponentDataAccess.retrieveAll();
         return results;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public ScreenComponent getScreenComponent(ScreenConfigurationType configurationType, ScreenComponentType componentType)
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         final ScreenComponentDataAccess screenComponentDataAccess =
            new ScreenComponentDataAccess(databaseConnection);
         List<ScreenComponent> results = screenComponentDataAccess.retrieveComponents(configurationType, componentType);
         // Returns the first match in the order the query gives, or null for a null or empty
         // result.
         return results != null && !results.isEmpty() ? results.get(0) : null;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Retrieves all text aliases.
    *
    * @return The list of text aliases
    */
   public List<TextAlias> getTextAliases()
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         TextAliasDataAccess textAliasDataAccess =
            new TextAliasDataAccess(databaseConnection);
         return textAliasDataAccess.retrieveAll();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Instantiates the User Defined Fields Metadata settings.
    *
    * @return Settings initialized with all user defined field metadata
    */
   public UserDefinedFieldsMetadataSettings getUserDefinedFieldsMetadata()
   {
      UserDefinedFieldsMetadataSettings generalSettings = new UserDefinedFieldsMetadataSettings();
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         UserDefinedFieldMetadataDataAccess userDefinedFieldMetadataDataAccess =
            new UserDefinedFieldMetadataDataAccess(databaseConnection);
         generalSettings.setMetadataFromList(userDefinedFieldMetadataDataAccess.retrieveAll());
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
      return generalSettings;
   }

   /**
    * Retrieves the stationary points that are not assigned.
    *
    * @return The list of unassigned stationary points
    */
   public List<StationaryPoint> getStationaryPoints()
   {
      List<StationaryPoint> results = new ArrayList<StationaryPoint>();
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         StationaryPointDataAccess stationaryPointDataAccess =
            new StationaryPointDataAccess(databaseConnection);
         results = stationaryPointDataAccess.retrieveUnassignedStationaryPoints();
         return results;
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   public StationaryPoint getCurrentStationaryPoint()
   {
      List<StationaryPoint> inProgressStationaryPoints;
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         StationaryPointDataAccess stationaryPointDataAccess =
            new StationaryPointDataAccess(databaseConnection);
         inProgressStationaryPoints = stationaryPointDataAccess.retrieveInProgressStationaryPoints();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }

      // When several stationary points are in progress, only the first one returned by the query
      // is treated as current.
      if (inProgressStationaryPoints.size() > 0)
      {
         return inProgressStationaryPoints.get(0);
      }
      else
      {
         return null;
      }
   }

   public StationaryPoint getMostRecentCompletedStationaryPoint()
   {
      DatabaseConnection databaseConnection = getDatabaseConnection();
      try
      {
         StationaryPointDataAccess stationaryPointDataAccess =
            new StationaryPointDataAccess(databaseConnection);
         return stationaryPointDataAccess.retrieveMostRecentCompletedStationaryPoint();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }
   }

   /**
    * Retrieve the list of in range stops
    *
    * @return List of in range stops
    */
   public List<Stop> getStopsInRange()
   {
      DatabaseConnection dbConnection = null;
      List<Stop> stopsInRange;
      try
      {
         // Always goes to the pool directly, so even an instance built with an injected connection
         // reads this on a pooled connection.
         dbConnection = DatabaseConnectionPool.getConnection();
         final ApplicationStateDataAccess applicationStateDataAccess = new ApplicationStateDataAccess(dbConnection);
         final StopDataAccess stopDataAccess = new StopDataAccess(dbConnection);

         stopsInRange = new ArrayList<Stop>();

         final String stopsInRangeValue = applicationStateDataAccess.getValueForName(APP_STATE_STOPS_IN_RANGE, null);

         // A missing or empty state value gives an empty list without splitting.
         if (TextUtils.isEmpty(stopsInRangeValue))
         {
            return stopsInRange;
         }

         final String delims = ",";
         final String[] stopIds = stopsInRangeValue.split(delims);

         for (String stopIdentityValue : stopIds)
         {
            // Blank entries, such as those from a trailing comma, are skipped. A non-numeric entry
            // makes Long.valueOf throw NumberFormatException.
            if (!TextUtils.isEmpty(stopIdentityValue))
            {
               Long stopIdentity = Long.valueOf(stopIdentityValue);
               final Stop stop = stopDataAccess.retrieveByInternalStopId(stopIdentity);
               // Ids that no longer match a stop are dropped silently, so the result can be
               // shorter than the stored list.
               if (stop != null)
               {
                  stopsInRange.add(stop);
               }
            }
         }
      }
      finally
      {
         DatabaseConnectionPool.returnConnection(dbConnection);
      }

      return stopsInRange;
   }

   public List<Stop> getStopsInGroup(PrimaryKey serverGroupKey, boolean onlyIncomplete)
   {
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         StopDataAccess sda = new StopDataAccess(connection);
         return sda.retrieveStopsInGroup(serverGroupKey, onlyIncomplete);
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }

   /**
    * Retrieves the list of stops that have not been completed or canceled but are
    * current.
    *
    * @param route the route for which current stops are to be retrieved
    * @return List of current stops. Will return an empty list if there are no
    *         current stops.
    */
   public List<Stop> getCurrentStops(Route route)
   {
      // Both overloads exclude completed stops. Use getCurrentStops(true, route) to include them.
      return getCurrentStops(false, route);
   }

   /**
    * Retrieves the list of stops that have not been completed or canceled but are
    * current.
    *
    * @return List of current stops. Will return an empty list if there are no
    *         current stops.
    */
   public List<Stop> getCurrentStops()
   {
      return getCurrentStops(false, getRoute());
   }

   public GroupStop getCurrentGroupStop()
   {
      DatabaseConnection connection = null;

      try
      {
         connection = getDatabaseConnection();
         final GroupStopDataAccess groupStopDA = new GroupStopDataAccess(connection);

         return groupStopDA.getActiveGroupStop();
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
   }


   /**
    * Retrieves the current stops for a remaining route
    *
    * @param includeCompleted include completed stops in the results, when true.
    * @param route            the route for which current stops are to be retrieved
    * @return List of current stops. Will return an empty list if there are no
    *         current stops.
    */
   public List<Stop> getCurrentStops(Boolean includeCompleted, Route route)
   {
      // A null route gives an empty list rather than null.
      if (null == route)
         return new ArrayList<Stop>();

      List<Stop> currentStops;
      DatabaseConnection connection = null;
      try
      {
         connection = getDatabaseConnection();
         StopDataAccess sda = new StopDataAccess(connection);
         // includeCompleted is a boxed Boolean, so passing null throws when it is unboxed for the
         // call.
         currentStops = sda.retrieveCurrentStops(includeCompleted, route.getServerRouteKey().getValue());
      }
      finally
      {
         returnDatabaseConnection(connection);
      }
      return currentStops;
   }

   /**
    * Retrieves the current stops for a remaining route
    *
    * @param includeCompleted include completed stops in the results, when true.
    * @return List of current stops. Will return an empty list if there are no
    *         current stops.
    */
   public List<Stop> getCurrentStops(Boolean includeCompleted)
   {
      return getCurrentStops(includeCompleted, getRoute());
   }

   /**
    * Retrieves the stop sequence for the stops on a given route.
    *
    * @param includeCompletedStops - true to include completed stops; false to exclude completed stops
    * @param includeCancelledStops - true to include cancelled stops; false to exclude cancelled stops
    * @param routeKey              - the key of the route whose stops are to be retrieved
    * @return List of Long, where each Long is a stop ID, ordered by stop sequence.
    */
   public List<Long> getStopSequence(final boolean includeCompletedStops, final boolean includeCancelledStops, final long routeKey)
   {
      List<Long> currentStopSequence = new ArrayList<Long>();
      DatabaseConnection connection = null;

      try
      {
         connection = getDatabaseConnection();
         StopDataAccess sda = new StopDataAccess(connection);
         currentStopSequence = sda.retrieveStopSequence(includeCompletedStops, includeCancelledStops, routeKey);
      }
      finally
      {
         returnDatabaseConnection(connection);
      }

      return currentStopSequence;
   }

   /**
    * Checks to see if a potential stop sequence is valid or not.
    *
    * @param sequence The list of stops ordered by the potential sequence
    * @return True if the suggested sequence is valid. False if pending stops are missing or
    *         chained stops would be reversed.
    */
   public boolean isStopSequenceValid(List<Long> sequence, ManifestChangeSource changeSource)
   {
      // getServerRouteKey() is null with no loaded route, and getValue() then throws.
      return isStopSequenceValid(sequence, getServerRouteKey().getValue(), changeSource);
   }

   /**
    * Checks to see if a potential stop sequence is valid or not.
    *
    * @return True if the suggested sequence is valid. False if stops are missing or
    *         the current stop has changed.
    */
   public boolean isStopSequenceValidForOptimization(List<Long> newSequence)
   {
      return isStopSequenceValidForOptimization(newSequence, getServerRouteKey().getValue());
   }

   /**
    * Checks to see if a potential stop sequence is valid or not.
    *
    * @return True if the suggested sequence is valid. False if stops are missing or
    *         the current stop has changed.
    */
   public boolean isStopSequenceValidForOptimization(List<Long> newSequence, long serverRouteKey)
   {
      final List<Long> potentialNewSequence = new ArrayList<Long>();

      // Cancelled stops are excluded from both reference lists. A cancelled id in newSequence is
      // treated like a completed one and must match the full sequence at its position.
      final List<Long> currentPendingStopSequence = getStopSequence(false, false, serverRouteKey);
      final List<Long> currentFullStopSequence = getStopSequence(true, false, serverRouteKey);
      int index = 0;

      for (long stopId : newSequence)
      {
         if (currentPendingStopSequence.contains(stopId))
         {
            potentialNewSequence.add(stopId);
         }
         else
         {
            /*
             * The stop is not a pending stop; therefore, we require that it
             *  remain in the same position in the sequence.
             */

            long fullSequenceStopId = currentFullStopSequence.get(index);

            if (fullSequenceStopId != stopId)
            {
               _logger.info(String.format(Locale.US, "Stop sequence is invalid because it contains an out-of-sequence completed stop with ID %d", stopId));
               return false;
            }
         }

         index++;
      }

      // Comparing sizes catches both missing pending stops and pending stops listed more than
      // once. contains does not check for duplicates.
      if (!(currentPendingStopSequence.size() == potentialNewSequence.size()))
      {
         _logger.infoFormat("Stop sequence is invalid because it does not have a matching list of pending stops. Current: (%s) New: {%s)", currentPendingStopSequence, potentialNewSequence);
         return false;
      }

      if (getRouteState() == Route.State.InTransitToStop)
      {
         Stop oldFirstStop = getCurrentOrNextStop();
         // When the driver is in transit, pending stops are assumed to exist. An empty pending
         // list would make get(0) throw.
         long newFirstStopId = potentialNewSequence.get(0);

         if (newFirstStopId != oldFirstStop.getInternalStopId())
         {
            _logger.infoFormat("Stop sequence is invalid because the first stop's sequence has changed and the driver is in transit to it");
            return false;
         }
      }
      return true;
   }

   /**
    * Checks to see if a potential stop sequence is valid or not.
    *
    * @param sequence       The list of stops ordered by the potential sequence
    * @param serverRouteKey The route key to use when looking up stops
    * @return True if the suggested sequence is valid. False if pending stops are missing or
    *         chained stops would be reversed.
    */
   public boolean isStopSequenceValid(final List<Long> sequence, final long serverRouteKey, ManifestChangeSource changeSource)
   {
      final List<Long> potentialNewSequence = new ArrayList<Long>();

      final List<Long> currentPendingStopSequence = getStopSequence(false, false, serverRouteKey);

      // Unlike the optimization check, ids that are not pending are dropped with a log line
      // instead of failing. Only the pending stops then have to match in number.
      for (final long stopId : sequence)
      {
         if (currentPendingStopSequence.contains(stopId))
         {
            potentialNewSequence.add(stopId);
         }
         else
         {
            _logger.info(String.format(Locale.US, "Ignoring attempt to sequence stop %d. Stop is not in the list of pending stops.", stopId));
         }
      }

      if (!(currentPendingStopSequence.size() == potentialNewSequence.size()))
      {
         _logger.infoFormat("Stop sequence is invalid because it does not have a matching list of pending stops. Current: (%s) New: {%s)", currentPendingStopSequence, potentialNewSequence);
         return false;
      }

      // Server-sourced sequences skip the chained-stop check; every other source must keep chained
      // pickups ahead of their partners.
      return changeSource == ManifestChangeSource.Server || isChainedStopSequenceValid(potentialNewSequence);
   }

   /**
    * Gets the pending route optimization, if it exists.
    *
    * @return Pending route optimization or null
    */
   public RouteOptimization getPendingRouteOptimization()
   {
      RouteOptimization pendingRouteOptimization = null;

      DatabaseConnection databaseConnection = null;
      try
      {
         databaseConnection = getDatabaseConnection();
         RouteOptimizationDataAccess routeOptimizationDataAccess = new RouteOptimizationDataAccess(databaseConnection);
         pendingRouteOptimization = routeOptimizationDataAccess.retrieveFirst();
      }
      finally
      {
         returnDatabaseConnection(databaseConnection);
      }

      return pendingRouteOptimization;
   }

   /**
    * An injected connection takes priority over the pool. Callers must pair this with
    * returnDatabaseConnection, which never hands the injected one back.
    */
   protected DatabaseConnection getDatabaseConnection()
   {
      return _dbConnection == null ? DatabaseConnectionPool.getConnection() : _dbConnection;
   }

   protected void returnDatabaseConnection(DatabaseConnection databaseConnection)
   {
      // Identity comparison: only connections that differ from the injected one go back to the
      // pool. When _dbConnection is null, any non-null borrowed connection is returned.
      if (_dbConnection != databaseConnection)
      {
         DatabaseConnectionPool.returnConnection(databaseConnection);
      }
   }

   /**
    * Fails when a pickup stop with a chained stop appears after that chained stop in the new
    * order. Only earlier positions are searched. Example: pickup P chained to D; [D,P] fails,
    * [P,D] passes. The rule is bypassed entirely when RouteRules allows reversing chains.
    */
   private boolean isChainedStopSequenceValid(List<Long> potentialNewSequence)
   {
      if (RouteRules.isReversingChainedStopsAllowed())
      {
         return true;
      }

      for (int i = 0; i < potentialNewSequence.size(); i++)
      {
         // One stop lookup per pending stop, each with its own connection handling, so cost grows
         // with the length of the sequence.
         final Stop pendingStop = getStop(potentialNewSequence.get(i));

         if (pendingStop.hasChainedStop() && pendingStop.getQuantity().getType() == QuantityType.Pickup)
         {
            // search the other stops in the new sequence for the same chain, we only need to care if they are earlier in the new sequence.
            for (int j = 0; j < i; j++)
            {
               if (potentialNewSequence.get(j) == pendingStop.getChainedInternalStopId())
               {
                  //Would have to reverse chained stops, not valid
                  return false;
               }
            }
         }
      }
      return true;
   }
}
