/*
 * Builds the demo data set: route manifests with stops, orders, line items, locations and stop
 * alerts, plus demo credentials, employees, a tendered trip, equipment and a canned route
 * optimization. createManifest rounds the start up to a whole hour, createRoute fixes the
 * route-level times, and createStops chains each stop's planned times from the previous stop's
 * planned depart. calculatePlannedTimes then moves the route's arrive and complete past the last
 * stop. All state is static and shared across calls: rotating cursors into the DemoValueBuilder
 * arrays and the time-window tables, a SKU list built at class load, and the _useEmptyQuantities
 * flag that zeroes generated quantities. Several static fields read string resources through the
 * application instance during class initialization, whereas the per-call builders fall back to
 * built-in text when that instance is null.
 */
package com.zenverix.mobile.amx.data.demo;

import android.content.Context;
import android.net.Uri;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.ConsigneeHistory;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.RouteTender;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.Sku;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopAlertAssignment;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.TimeWindow;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.util.UnitOfTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Simulation provider that creates default data for testing and simulation purpose.
 */
public class DemoFactory {
    /**
     * Sender id stamped on every note built by createMessageFromDispatch.
     */
    private static final String DEMO_DISPATCHER_ID = "MIKE";
    private static final String DEMO_REGION = "BALTIMORE";
    private static final String DEMO_MOBILECAST_ID = "DEMOMOBILECAST";
    private static final String DEMO_ROUTE_ID = "Route123";
    private static final String DEMO_TRIP_ID = "Trip1";
    /**
     * Package-visible so other demo classes can recognise the tendered trip that
     * createTenderedRoute builds.
     */
    static final String TENDERED_TRIP_ID = "Trip2";
    private static final String DEMO_ONTRACK_ID = "DEMOONTRACK";
    private static final String DEMO_TRACKING_ID = "DEMOTRACKING";
    private static final String DEMO_LONG_HAUL_ID = "DEMOLONGHAUL";
    /**
     * When true, the line item, order and stop quantity generators write 0.0 instead of random
     * planned amounts. Changed only through setUseEmptyQuantities.
     */
    private static boolean _useEmptyQuantities;

    /**
     * Password that createDemoOnTrackCredentials uses when the passive flavour is requested.
     */
    private static final String DEMO_PW_ONTRACK_PASSIVE = "PASSIVE";

    /**
     * Morning windows handed out in turn by generateTimeWindow1. They are built once at class load
     * on that day's date, so a manifest made on a later day still gets the first day's windows.
     */
    private static TimeWindow[] _timeWindow1 = new TimeWindow[]{
            new TimeWindow(generateTimestampForSpecifiedTime(9, 0), generateTimestampForSpecifiedTime(10, 0)),
            new TimeWindow(generateTimestampForSpecifiedTime(9, 0), generateTimestampForSpecifiedTime(10, 30)),
            new TimeWindow(generateTimestampForSpecifiedTime(9, 30), generateTimestampForSpecifiedTime(11, 0))
    };

    /**
     * Afternoon windows, cycled by generateTimeWindow2 in the same way as the morning set.
     */
    private static TimeWindow[] _timeWindow2 = new TimeWindow[]{
            new TimeWindow(generateTimestampForSpecifiedTime(13, 0), generateTimestampForSpecifiedTime(14, 0)),
            new TimeWindow(generateTimestampForSpecifiedTime(13, 30), generateTimestampForSpecifiedTime(15, 30)),
            new TimeWindow(generateTimestampForSpecifiedTime(15, 0), generateTimestampForSpecifiedTime(16, 0))
    };

    /**
     * Opening-hours windows, cycled by generateHours for depots and regular stops.
     */
    private static TimeWindow[] _hours = new TimeWindow[]{
            new TimeWindow(generateTimestampForSpecifiedTime(7, 0), generateTimestampForSpecifiedTime(18, 0)),
            new TimeWindow(generateTimestampForSpecifiedTime(7, 30), generateTimestampForSpecifiedTime(18, 30)),
            new TimeWindow(generateTimestampForSpecifiedTime(8, 0), generateTimestampForSpecifiedTime(19, 0))
    };

    /**
     * Rotation cursors shared by every manifest built in the process and never reset. Each is
     * post-incremented and reduced modulo its array length, so consecutive calls walk the arrays
     * in order and wrap around.
     */
    private static int _udfIndex;
    private static int _instructionIndex;
    private static int _timeWindow1Index;
    private static int _timeWindow2Index;
    private static int _hoursIndex;
    private static int _phoneNumberIndex;
    private static int _messageFromDispatchIndex;
    /**
     * Built once from the DemoValueBuilder parallel arrays when the class loads; generateSku draws
     * from it at random.
     */
    private static List<Sku> _skus = createSkus();

    private static final String DEMO_URL_BASE = "http://example.com/";

    /**
     * Resolved during class initialization, so the application instance must already exist when
     * this class is first touched.
     */
    private static final String DEMO_ROUTE_DESCRIPTION = ZenverixApplication.getInstance().getString(R.string.demo_route_description);
    /**
     * 15 minutes = 900000 ms. It is used as the service time at a stop and as the step between the
     * route's start, depart, arrive and complete times.
     */
    private static final long DEFAULT_SERVICE_TIME_IN_MILLISECONDS = UnitOfTime.Minutes.toMilliseconds(15);
    /**
     * 30 minutes = 1800000 ms, the length of a generated paid break.
     */
    private static final long DEFAULT_BREAK_DURATION_IN_MILLISECONDS = UnitOfTime.Minutes.toMilliseconds(30);
    /**
     * 2 hours = 7200000 ms, the length of a generated overnight layover.
     */
    private static final long DEFAULT_LAYOVER_DURATION_IN_MILLISECONDS = UnitOfTime.Hours.toMilliseconds(2);
    /**
     * 10 minutes = 600000 ms, the travel gap added before each stop's arrival and before the
     * route's final arrival.
     */
    private static final long DEFAULT_TRAVEL_TIME_IN_MILLISECONDS = UnitOfTime.Minutes.toMilliseconds(10);
    private static final String TENDERED_TRIP_DESCRIPTION = ZenverixApplication.getInstance().getString(R.string.demo_trip_description_tendered);
    private static final String DEMO_TRIP_DESCRIPTION = ZenverixApplication.getInstance().getString(R.string.demo_trip_description);

    /**
     * Builds a complete demo manifest of totalStops stops starting at the next whole hour, then
     * attaches randomly chosen arrival alerts to each normal stop. The steps run in a fixed order:
     * the route must exist before createStops reads its planned depart, and the stops must exist
     * before calculatePlannedTimes can read the last one.
     */
    public static ManifestWithDetails createManifest(final int totalStops, final ServiceLocationIdentity origin) {
        final long now = System.currentTimeMillis();
        // Rounds the epoch time down to a whole hour and adds one hour. For example, 10:23:45
        // becomes 11:00:00, and 10:00:00 exactly becomes 11:00:00.
        final long delta = UnitOfTime.Hours.toMilliseconds(1) + now - now % UnitOfTime.Hours.toMilliseconds(1);
        final Date start = new Date(delta);
        final Route route = createRoute(origin, totalStops, start);
        final List<StopWithOrdersWithLineItems> stopWithOrdersWithLineItemsList = createStops(route, totalStops);
        calculatePlannedTimes(route, stopWithOrdersWithLineItemsList);
        final ManifestWithDetails manifest = new ManifestWithDetails(route, stopWithOrdersWithLineItemsList);

        // Create fake alert data for demo mode
        final HashMap<Long, List<StopAlertAssignment>> alertAssignments = new HashMap<Long, List<StopAlertAssignment>>();
        // Seeded from the clock, so alert choices differ on every run, unlike the deterministic
        // order and line item data.
        Random rand = new Random(new Date().getTime());
        for (StopWithOrdersWithLineItems item : stopWithOrdersWithLineItemsList) {
            // Stops whose type does not report isANormalStop, such as breaks and layovers, get no
            // alerts.
            if (item.getStop().getType().isANormalStop()) {
                List<StopAlertAssignment> stopAlertAssignments = new ArrayList<StopAlertAssignment>();
                List<Integer> uniqueAlerts = new ArrayList<Integer>();

                // Picks one or two alerts per stop.
                Integer numAlerts = rand.nextInt(2) + 1;
                // Redraws until numAlerts distinct indices are collected. The loop therefore ends
                // only when getAllAlerts holds at least that many entries, and nextInt throws if
                // the alert list is empty.
                while (stopAlertAssignments.size() < numAlerts) {
                    Integer alertNum = rand.nextInt(DemoValueBuilder.getAllAlerts().size());

                    if (!uniqueAlerts.contains(alertNum)) {
                        uniqueAlerts.add(alertNum);
                        // The alert's index in getAllAlerts is stored as its identifier, and every
                        // assignment fires on arrival.
                        stopAlertAssignments.add(new StopAlertAssignment(alertNum, Alert.TriggerProximity.Arrived));
                    }
                }

                if (stopAlertAssignments.size() > 0) {
                    // Keyed by internal stop id, which is the key setStopAlerts receives.
                    alertAssignments.put(item.getStop().getInternalStopId(), stopAlertAssignments);
                }
            }
        }

        // The manifest carries the full alert list so that the indices stored in the assignments
        // resolve against it.
        manifest.setAlerts(DemoValueBuilder.getAllAlerts());
        manifest.setStopAlerts(alertAssignments);

        return manifest;
    }

    /**
     * Create a manifest for demo tendered route.
     *
     * @param tendered Status of the tendered route. {@link RouteTenderState}
     * @return {@link ManifestWithDetails} A demo tendered manifest.
     */
    public static ManifestWithDetails createTenderedRouteManifest(final RouteTenderState tendered) {
        final Route route = createTenderedRoute(tendered);
        // Makes three stops with ids 5, 6 and 7. Id 5 becomes a wait stop whose wait id is 3+5+5/6
        // = 8. Id 6 becomes a depot, or a detailed stop in the long-haul demo. Id 7 becomes a
        // regular detailed stop.
        final List<StopWithOrdersWithLineItems> stopWithOrdersWithLineItemsList = createStops(route, 3, 5);
        calculatePlannedTimes(route, stopWithOrdersWithLineItemsList);
        return new ManifestWithDetails(route, stopWithOrdersWithLineItemsList);
    }

    /**
     * Helper method to calculate arrive and depart planned times for the route based on generated stops.
     * Since stops are generated with generated planned times we need to calculate them before we can get a valid time.
     *
     * @param route                    {@link Route}
     * @param stopWithOrdersWithLineItemsList List of {@link StopWithOrdersWithLineItems}
     */
    private static void calculatePlannedTimes(final Route route, final List<StopWithOrdersWithLineItems> stopWithOrdersWithLineItemsList) {
        // With no stops, the arrive and complete times that createRoute set are left as they are.
        if (stopWithOrdersWithLineItemsList.size() > 0) {
            // Overwrites the route's planned arrive and complete. For example, a last-stop depart
            // of 14:00 gives arrive 14:10 (after the 10-minute travel time) and complete 14:25
            // (after the 15-minute service time).
            final Date lastStopDepart = stopWithOrdersWithLineItemsList.get(stopWithOrdersWithLineItemsList.size() - 1).getStop().getDepart().getPlanned();
            final Date arrive = new Date(lastStopDepart.getTime() + DEFAULT_TRAVEL_TIME_IN_MILLISECONDS);
            final Date depart = new Date(arrive.getTime() + DEFAULT_SERVICE_TIME_IN_MILLISECONDS);
            route.getArrive().setPlanned(arrive);
            route.getComplete().setPlanned(depart);
        }
    }

    /**
     * Determine is the {@link UserCredentials} supplied is for a demo account or a valid logged in user
     *
     * @param userCredentials the {@link UserCredentials}
     * @return True if the {@link UserCredentials}  matches one of the demo user credential.
     */
    public static boolean isDemoUserCredentials(final UserCredentials userCredentials) {
        if (userCredentials == null) {
            return false;
        }

        // Only the id is compared, ignoring case; the password plays no part. Any of the four demo
        // ids counts.
        return DEMO_MOBILECAST_ID.equalsIgnoreCase(userCredentials.getId())
                || DEMO_ONTRACK_ID.equalsIgnoreCase(userCredentials.getId())
                || DEMO_TRACKING_ID.equalsIgnoreCase(userCredentials.getId())
                || DEMO_LONG_HAUL_ID.equalsIgnoreCase(userCredentials.getId());
    }

    /**
     * Create a {@link UserCredentials} for the default demo MobileCast user.
     */
    public static UserCredentials createDemoMobileCastCredentials() {
        return createDemoMobileCastCredentials(0);
    }

    /**
     * Same as {@link #createDemoMobileCastCredentials()} but uses the given number as password when it is positive.
     */
    public static UserCredentials createDemoMobileCastCredentials(int suffixNumber) {
        // Zero or a negative number yields an empty password; 3 yields the password "3".
        String suffix = (suffixNumber > 0) ? String.valueOf(suffixNumber) : "";
        return new UserCredentials(DEMO_MOBILECAST_ID, suffix);
    }

    /**
     * Create a {@link UserCredentials} for the demo OnTrack user, optionally in passive mode.
     */
    public static UserCredentials createDemoOnTrackCredentials(final boolean isPassive) {
        return new UserCredentials(DEMO_ONTRACK_ID, isPassive ? DEMO_PW_ONTRACK_PASSIVE : "");
    }

    public static UserCredentials createDemoTrackingCredentials() {
        return new UserCredentials(DEMO_TRACKING_ID, "");
    }

    public static UserCredentials createDemoLongHaulCredentials() {
        return new UserCredentials(DEMO_LONG_HAUL_ID, "");
    }

    public static void setIsDemo(final boolean isDemo) {
        ConfigurationManager.getInstance().setIsDemo(isDemo);
    }

    public static boolean isDemo() {
        return ConfigurationManager.getInstance().isDemo();
    }

    public static Employee createEmployee(final UserCredentials userCredentials) {
        Employee employee = new Employee();
        // Every demo account except OnTrack is marked as a driver.
        employee.setDriver(!userCredentials.getId().equalsIgnoreCase(DEMO_ONTRACK_ID));
        employee.setId(userCredentials.getId());
        employee.setPassword(userCredentials.getPassword());
        employee.setRegion(DEMO_REGION);
        employee.setFirstName(DemoValueBuilder.getFirstName());
        employee.setLastName(DemoValueBuilder.getLastName());
        return employee;
    }

    public static Route createRoute() {
        // Noon today, with the seconds and milliseconds of the moment of the call, laid out for
        // ten stops from the default depot.
        final Date start = generateTimestampForSpecifiedTime(12, 0);
        return createRoute(createOriginIdentity(), 10, start);
    }

    static Route createRoute(final ServiceLocationIdentity origin, final int totalStops, final Date start) {
        final Route route = new Route();
        // The route location always uses location number 0, so it takes entry 0 of the name,
        // address and coordinate tables.
        final ServiceLocation location = createLocation(0, origin);
        route.setRegion(DEMO_REGION);
        route.setDate(start);
        route.setDeadHeadMiles(DemoValueBuilder.getDeadHeadMiles());

        // Whether this is a long-haul demo depends on the currently stored employee, so the same
        // call builds a route or a trip depending on who is logged in.
        if (!isLongHaulDemo()) {
            route.setId(DEMO_ROUTE_ID);
            route.setDescription(DEMO_ROUTE_DESCRIPTION);
            // In the last-mile case the route starts and ends at the same depot location object.
            route.setOrigin(location);
            route.setDestination(location);
            route.setUserDefined(new UserDefined(DemoValueBuilder.getRouteUdfs()[0], "", ""));
        } else {
            route.setId(DEMO_TRIP_ID);
            route.setDescription(DEMO_TRIP_DESCRIPTION);
            route.setUserDefined(new UserDefined(DemoValueBuilder.getTripUdfs()[0], "", ""));

            // for a trip, the current driver is assigned to the route as well
            route.setAssignedDrivers(Collections.singletonList(new ManifestProvider().getEmployee()));
        }

        // The local named arrive becomes the route's planned depart, and the local named depart
        // becomes its planned arrive. For start 12:00 and 10 stops: depart 12:15, arrive 12:15 +
        // 150 min = 14:45, complete 15:00. calculatePlannedTimes later replaces arrive and
        // complete once stops exist.
        final Date arrive = new Date(start.getTime() + DEFAULT_SERVICE_TIME_IN_MILLISECONDS);
        final Date depart = new Date(arrive.getTime() + totalStops * DEFAULT_SERVICE_TIME_IN_MILLISECONDS);
        final Date complete = new Date(depart.getTime() + DEFAULT_SERVICE_TIME_IN_MILLISECONDS);
        route.setStart(new DateTimeSet(start, null));
        route.setDepart(new DateTimeSet(arrive, null));
        route.setArrive(new DateTimeSet(depart, null));
        route.setComplete(new DateTimeSet(complete, null));
        return route;
    }

    /*
        Similar to createStop but also creates orders and line items.
     */
    public static StopWithOrdersWithLineItems createDetailedStop(final IStopIdentity stopIdentity, final Date promisedDepart) {

        // The base stop carries location, times and a random quantity. That quantity is replaced
        // below by the sum of its orders.
        final Stop stop = createStop(stopIdentity, promisedDepart);

        // Two orders, each with five line items.
        final List<OrderWithLineItems> orders = createOrdersWithLineItems(stop, 2);
        final Quantity quantity = new Quantity();
        // Merges every order's quantity into a fresh Quantity so the stop total matches its
        // orders.
        for (OrderWithLineItems owli : orders) {
            quantity.combine(owli.getOrder().getQuantity(), true);
        }
        stop.setQuantity(quantity);

        final StopWithOrdersWithLineItems swowli = new StopWithOrdersWithLineItems();
        swowli.setStop(stop);
        swowli.setOrdersWithLineItems(orders);

        return swowli;
    }

    /**
     * itemNum is the 0-based position within the order, and lineItemNum is the owning order's
     * 0-based number. Results depend only on the stop id and item position, apart from the
     * randomly chosen SKU.
     */
    public static LineItem createLineItem(final IOrderIdentity parentIdentity, final int lineItemNum, final int itemNum) {
        int i = itemNum + 1;
        // The deterministic seed is stopId*itemNum - stopId%(itemNum+1). For stop 3, item 2 it is
        // 6-0 = 6. For item 0 it is always 0, so every first line item gets the same type and
        // amounts. The order number is not part of the seed, so both orders of a stop get matching
        // item quantities.
        final Random rand = new Random(
                parentIdentity.getInternalStopId() * itemNum
                        - (parentIdentity.getInternalStopId() % i));

        // Fall back to built-in templates when no application instance is available
        String fmtLineItemId;
        String fmtDescriptor;

        // A null application instance, as outside a running app, selects the literal templates
        // below.
        final Context ctx = ZenverixApplication.getInstance();
        if (ctx != null) {
            fmtLineItemId = ctx.getString(R.string.demo_line_item_id_template);
            fmtDescriptor = ctx.getString(R.string.demo_line_item_id_for_order_template);
        } else {
            fmtLineItemId = "Line Item %d";
            fmtDescriptor = "Line item #%d for order #%s";
        }

        final LineItem lineItem = new LineItem();
        // Unseeded, so the SKU changes from call to call even though quantities do not.
        final Sku sku = generateSku();
        lineItem.setInternalStopId(parentIdentity.getInternalStopId());
        lineItem.setOrderId(parentIdentity.getOrderId());
        // Labels are 1-based, so item 2 is formatted as "Line Item 3" with the fallback template.
        lineItem.setLineItemId(String.format(Locale.getDefault(), fmtLineItemId, i));
        lineItem.setDescriptor(String.format(Locale.getDefault(), fmtDescriptor, i, parentIdentity.getOrderId()));
        lineItem.setSkuId(sku.getId());
        lineItem.setSkuDescription(sku.getDescription());

        final Quantity qty = new Quantity();
        // fromInteger receives 1, 2 or 3.
        qty.setType(QuantityType.fromInteger(rand.nextInt(3) + 1));
        // nextInt(900)+100 lies in 100..999, so each planned size is 10.0 to 99.9 in steps of 0.1.
        // The third size tests the flag negated but yields the same result.
        qty.set(Quantity.ComponentPart.Planned, QuantityPart.Size.One, _useEmptyQuantities ? 0.0 : (rand.nextInt(900) + 100) / 10.0);
        qty.set(Quantity.ComponentPart.Planned, QuantityPart.Size.Two, _useEmptyQuantities ? 0.0 : (rand.nextInt(900) + 100) / 10.0);
        qty.set(Quantity.ComponentPart.Planned, QuantityPart.Size.Three, !_useEmptyQuantities ? (rand.nextInt(900) + 100) / 10.0 : 0.0);
        lineItem.setQuantity(qty);

        // All five items of the first order (lineItemNum 0) become deliveries carrying barcodes 0
        // to 4, so getBarcodes must hold at least five entries.
        if (lineItemNum == 0 && itemNum < 5) {
            lineItem.getQuantity().setType(QuantityType.Delivery);
            lineItem.setUserDefined(new UserDefined(DemoValueBuilder.getLineItemUdfs()[0], DemoValueBuilder.getBarcodes()[itemNum], ""));
        } else {
            lineItem.setUserDefined(new UserDefined(DemoValueBuilder.getLineItemUdfs()[0], "", ""));
        }
        return lineItem;
    }

    /**
     * Seeding follows the same formula as createLineItem, so an order's type, amounts and whether
     * it has instructions are fixed by its stop id and order number.
     */
    public static Order createOrder(final IStopIdentity internalStopId, final int orderNumber) {
        // Fall back to built-in templates when no application instance is available
        String fmtOrderId;
        String fmtDescriptor;

        final Context ctx = ZenverixApplication.getInstance();
        if (ctx != null) {
            fmtOrderId = ctx.getString(R.string.demo_order_id_template);
            fmtDescriptor = ctx.getString(R.string.demo_order_for_stop_template);
        } else {
            fmtOrderId = "Order%d";
            fmtDescriptor = "Order #%d for stop #%d";
        }

        int i = orderNumber + 1;
        final Random rand = new Random(
                internalStopId.getInternalStopId() * orderNumber
                        - (internalStopId.getInternalStopId() % i));

        final Order order = new Order();

        order.setInternalStopId(internalStopId.getInternalStopId());
        order.setOrderId(String.format(Locale.getDefault(), fmtOrderId, i));
        // The stop number shown is internal id + 1. Order 0 of stop 2 reads "Order #1 for stop #3"
        // with the fallback template.
        order.setDescriptor(String.format(Locale.getDefault(), fmtDescriptor, i, internalStopId.getInternalStopId() + 1));
        // On average about one order in four gets instructions.
        if (rand.nextInt(4) == 0) {
            order.setInstructions(DemoValueBuilder.getOrderInstructions());
        }
        // Even-numbered orders default their line items to delivery, odd-numbered ones to pickup.
        order.setLineItemPreference(orderNumber % 2 == 0 ? Order.LineItemTypeDefault.Delivery : Order.LineItemTypeDefault.Pickup);
        // This quantity is replaced by the line-item sum when the order is built through
        // createOrdersWithLineItems.
        order.setQuantity(new Quantity());
        order.getQuantity().setType(QuantityType.fromInteger(rand.nextInt(3) + 1));
        order.getQuantity().set(Quantity.ComponentPart.Planned, QuantityPart.Size.One, _useEmptyQuantities ? 0.0 : (rand.nextInt(900) + 100) / 10.0);
        order.getQuantity().set(Quantity.ComponentPart.Planned, QuantityPart.Size.Two, _useEmptyQuantities ? 0.0 : (rand.nextInt(900) + 100) / 10.0);
        order.getQuantity().set(Quantity.ComponentPart.Planned, QuantityPart.Size.Three, !_useEmptyQuantities ? (rand.nextInt(900) + 100) / 10.0 : 0.0);
        order.setUserDefined(new UserDefined(DemoValueBuilder.getOrderUdfs()[0], "", ""));
        return order;
    }

    public static Notification createMessageFromDispatch() {
        final Notification message = new Notification();
        // Successive calls walk the dispatch messages in order, wrapping at the end.
        message.setText(DemoValueBuilder.getMessageFromDispatch()[_messageFromDispatchIndex++ % DemoValueBuilder.getMessageFromDispatch().length]);
        message.setSender(DEMO_DISPATCHER_ID);
        message.setType(Notification.Type.Note);

        return message;
    }

    public static ServiceLocationIdentity createOriginIdentity() {
        final PrimaryKey pk = new PrimaryKey();
        // The default depot identity, used by createRoute() and createTenderedRoute.
        return new ServiceLocationIdentity(pk, DEMO_REGION, "DPT", "DEPOT");
    }

    /**
     * The number selects the name, address, coordinates and contact through fixIndex, so any int,
     * even a negative one, wraps into the tables. It also yields the server key number+100.
     */
    static ServiceLocation createLocation(final int number, final ServiceLocationIdentity serviceLocationIdentity) {
        // Fall back to built-in texts when no application instance is available
        String depotDesc;
        String depotShort;

        final Context ctx = ZenverixApplication.getInstance();
        if (ctx != null) {
            depotShort = ctx.getString(R.string.demo_origin_depot_abbreviation);
            depotDesc = ctx.getString(R.string.demo_origin_depot_full);
        } else {
            depotShort = "DPT";
            depotDesc = "DEPOT";
        }

        final ServiceLocation serviceLocation = new ServiceLocation();
        serviceLocation.setRegion(DEMO_REGION);
        // A supplied identity supplies the type and id. Only a null identity falls back to the
        // depot abbreviation (type) and full depot text (id).
        serviceLocation.setType(serviceLocationIdentity != null ? serviceLocationIdentity.getType() : depotShort);
        serviceLocation.setId(serviceLocationIdentity != null ? serviceLocationIdentity.getId() : depotDesc);
        serviceLocation.setName(generateLocationName(number));
        serviceLocation.setServerKey(new PrimaryKey(number + 100));
        serviceLocation.setAddress(generateAddress(number));
        serviceLocation.setUserDefined(createUserDefined());
        serviceLocation.setPhoneNumber(generatePhoneNumber());
        serviceLocation.setAlternatePhoneNumber(generatePhoneNumber());
        serviceLocation.setUrl(generateUrl(serviceLocation.getName()));
        serviceLocation.setCoordinate(generateCoordinates(number));
        // The cast applies before the multiplication, so the last order date lies a whole number
        // of days (0 to 99) before now. For example, 0.537 gives 53 days, or 53*86400000 ms.
        serviceLocation.setLastOrderDate(new Date(System.currentTimeMillis() - (long)(Math.random() * 100) * 24 * 3600 * 1000));
        serviceLocation.setUserDefined(new UserDefined(DemoValueBuilder.getLocationUdfs()[0], "", ""));

        serviceLocation.setConsigneeHistory(new ArrayList<ConsigneeHistory>());

        serviceLocation.setContactName(DemoValueBuilder.getContacts()[fixIndex(number, DemoValueBuilder.getContacts().length)]);
        // Adds one history entry per demo consignee, each pointing back at this location.
        for (String consignee : DemoValueBuilder.getConsignees()) {
            final ConsigneeHistory h = new ConsigneeHistory();
            h.setLocationIdentity(serviceLocation);
            h.setConsignee(consignee);
            serviceLocation.getConsigneeHistory().add(h);
        }

        return serviceLocation;
    }

    static UserDefined createUserDefined() {
        final UserDefined userDefined = new UserDefined();
        userDefined.setField1(generateUDF());
        userDefined.setField2(generateUDF());
        userDefined.setField3(generateUDF());
        return userDefined;
    }

    /**
     * A paid break that starts at stopTime with no travel gap and lasts 30 minutes. Arrival and
     * service start coincide.
     */
    static Stop createBreak(final IStopIdentity stopIdentity, final Date stopTime) {
        final Stop stop = new Stop();
        final Date depart = new Date(stopTime.getTime() + DEFAULT_BREAK_DURATION_IN_MILLISECONDS);
        stop.setArrive(new DateTimeSet(stopTime, null));
        stop.setServiceStart(new DateTimeSet(stopTime, null));
        stop.setDepart(new DateTimeSet(depart, null));
        stop.setInternalStopId(stopIdentity.getInternalStopId());
        stop.setServerRouteKey(new PrimaryKey());
        stop.setInternalStopId(stopIdentity.getInternalStopId());
        // Sequences are 1-based internal ids, so the stop with id 4 is shown as 4+1 = 5.
        stop.setPlannedSequence((int) stopIdentity.getInternalStopId() + 1);
        stop.setActualSequence((int) stopIdentity.getInternalStopId() + 1);
        stop.setType(StopType.PaidBreak);
        // Breaks and layovers get an empty location rather than a generated one.
        stop.setLocation(new ServiceLocation());
        return stop;
    }

    /**
     * Same shape as createBreak, but it lasts two hours and is typed as a paid overnight stop.
     */
    static Stop createLayover(final IStopIdentity stopIdentity, final Date stopTime) {
        final Stop stop = new Stop();
        final Date depart = new Date(stopTime.getTime() + DEFAULT_LAYOVER_DURATION_IN_MILLISECONDS);
        stop.setArrive(new DateTimeSet(stopTime, null));
        stop.setServiceStart(new DateTimeSet(stopTime, null));
        stop.setDepart(new DateTimeSet(depart, null));
        stop.setInternalStopId(stopIdentity.getInternalStopId());
        stop.setServerRouteKey(new PrimaryKey());
        stop.setPlannedSequence((int) stopIdentity.getInternalStopId() + 1);
        stop.setActualSequence((int) stopIdentity.getInternalStopId() + 1);
        stop.setType(StopType.PaidOvernight);
        stop.setLocation(new ServiceLocation());
        return stop;
    }

    /**
     * Builds a detailed stop only to obtain its orders and summed quantity. It then replaces that
     * stop with a plain one for the same id and time that waits before service. For promised
     * depart 10:00: arrive 10:10, service start 10:25, depart 10:40.
     */
    static StopWithOrdersWithLineItems createWait(final IStopIdentity stopIdentity, final long waitStopInternalId, final Date stopTime) {
        final StopWithOrdersWithLineItems swowli = createDetailedStop(stopIdentity, stopTime);
        final Quantity qty = swowli.getStop().getQuantity();

        // The same stopTime seed as the detailed stop gives the same actual arrival deviation.
        final Stop stop = createStop(stopIdentity, stopTime);
        final Date arrive = new Date(stop.getServiceStart().getPlanned().getTime() + DEFAULT_SERVICE_TIME_IN_MILLISECONDS);
        final Date depart = new Date(arrive.getTime() + DEFAULT_SERVICE_TIME_IN_MILLISECONDS);

        stop.setServiceStart(new DateTimeSet(arrive, null));
        stop.setDepart(new DateTimeSet(depart, null));
        // Links this stop to the wait id chosen by createStops, which lies beyond the ids of the
        // generated stops.
        stop.setWaitInternalStopId(waitStopInternalId);
        // Reuses the detailed stop's order total, so the stop quantity still matches the attached
        // orders.
        stop.setQuantity(qty);

        swowli.setStop(stop);
        return swowli;
    }

    /**
     * A depot visit on the route's origin. It arrives 10 minutes after stopTime, starts service on
     * arrival and leaves 15 minutes later.
     */
    static Stop createDepot(final IStopIdentity stopIdentity, final ServiceLocation origin, final Date stopTime) {
        final Stop stop = new Stop();
        stop.setLocation(origin);
        final Date arrive = new Date(stopTime.getTime() + DEFAULT_TRAVEL_TIME_IN_MILLISECONDS);
        final Date serviceStart = new Date(arrive.getTime());
        final Date depart = new Date(arrive.getTime() + DEFAULT_SERVICE_TIME_IN_MILLISECONDS);

        stop.setArrive(new DateTimeSet(arrive, null));
        stop.setDepart(new DateTimeSet(depart, null));
        stop.setServiceStart(new DateTimeSet(serviceStart, null));
        stop.setWindow1(generateTimeWindow1());
        stop.setWindow2(generateTimeWindow2());
        stop.setHours(generateHours());
        stop.setInstructions(generateInstructions());
        stop.setServerRouteKey(new PrimaryKey());
        stop.setInternalStopId(stopIdentity.getInternalStopId());
        stop.setPlannedSequence((int) stopIdentity.getInternalStopId() + 1);
        stop.setActualSequence((int) stopIdentity.getInternalStopId() + 1);
        stop.setType(StopType.Depot);
        stop.isCanceled(false);
        // Takes the first three demo UDF values in fixed order, not the rotating cursor.
        stop.setUserDefined(new UserDefined(
                DemoValueBuilder.getUDFs()[0], DemoValueBuilder.getUDFs()[1],
                DemoValueBuilder.getUDFs()[2]));

        return stop;
    }

    /**
     * Today's date in the default time zone with only the hour and minute replaced. Called at
     * 08:17:42.5 with (9, 0), it returns 09:00:42.5.
     */
    static Date generateTimestampForSpecifiedTime(final int hour, final int minute) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }

    static List<Sku> createSkus() {
        List<Sku> skus = new ArrayList<Sku>();
        // Treats the SKU id array as the master length, so the other three parallel arrays must be
        // at least as long.
        for (int i = 0; i < DemoValueBuilder.getSkuIds().length; i++) {
            Sku sku = new Sku(new PrimaryKey(), DemoValueBuilder.getPackageTypeDescriptions()[i], DemoValueBuilder.getPackageTypeIds()[i], DemoValueBuilder.getSkuDescriptions()[i], DemoValueBuilder.getSkuIds()[i], 0);
            skus.add(sku);
        }
        return skus;
    }

    /**
     * Create a demo tendered route.
     *
     * @param tendered Status of the tendered route. {@link RouteTenderState}
     * @return {@link Route} a demo tendered route
     */
    public static Route createTenderedRoute(final RouteTenderState tendered) {
        // Starts from the noon, ten-stop route built on the default depot. It drops any assigned
        // drivers, so the trip is unassigned, and records a tender to the long-haul demo user in
        // the given state.
        final Route route = createRoute();
        route.setAssignedDrivers(null);
        route.setId(TENDERED_TRIP_ID);
        route.setDescription(TENDERED_TRIP_DESCRIPTION);
        route.getRouteTenders().add(new RouteTender(DEMO_LONG_HAUL_ID, tendered));
        route.setLastStopIsDestination(true);
        return route;
    }

    private static List<StopWithOrdersWithLineItems> createStops(final Route route, final int totalStops) {
        return createStops(route, totalStops, 0);
    }

    private static List<StopWithOrdersWithLineItems> createStops(final Route route, final int totalStops, int startCount) {
        Date promisedDepart;
        final List<StopWithOrdersWithLineItems> stopList = new ArrayList<>();
        final List<OrderWithLineItems> orders = new ArrayList<>();

        // Timing starts from the route's planned depart, and each stop then chains from the
        // previous stop's planned depart.
        promisedDepart = route.getDepart().getPlanned();


        // Internal ids run from startCount to startCount+totalStops-1.
        for (int i = startCount; i < totalStops + startCount; i++) {
            StopWithOrdersWithLineItems stopWithOrdersWithLineItems = new StopWithOrdersWithLineItems();
            StopIdentity stopIdentity = new StopIdentity(i);

            // The last digit of the id picks the kind of stop. With 10 stops from 0: ids 0 to 3
            // are detailed, 4 a break, 5 a wait, 6 a depot (detailed in long haul), 7 and 8
            // detailed, and 9 a layover.
            switch ((int) stopIdentity.getInternalStopId() % 10) {
                case 6:
                    if (!isLongHaulDemo()) {
                        stopWithOrdersWithLineItems.setStop(createDepot(stopIdentity, route.getOrigin(), promisedDepart));
                        // Every break, depot and layover in one call receives this same empty list
                        // instance, so adding to one of them adds to all.
                        stopWithOrdersWithLineItems.setOrdersWithLineItems(orders);
                    } else stopWithOrdersWithLineItems = createDetailedStop(stopIdentity, promisedDepart);
                    break;
                case 4:
                    stopWithOrdersWithLineItems.setStop(createBreak(stopIdentity, promisedDepart));
                    stopWithOrdersWithLineItems.setOrdersWithLineItems(orders);
                    break;
                case 9:
                    stopWithOrdersWithLineItems.setStop(createLayover(stopIdentity, promisedDepart));
                    stopWithOrdersWithLineItems.setOrdersWithLineItems(orders);
                    break;
                case 5:
                    // The wait id is totalStops+startCount+i/6. With 10 stops from 0 and i=5 it is
                    // 10; with 20 stops and i=15 it is 20+2 = 22.
                    stopWithOrdersWithLineItems = createWait(stopIdentity, totalStops + startCount + (i / 6), promisedDepart);
                    break;
                default:
                    stopWithOrdersWithLineItems = createDetailedStop(stopIdentity, promisedDepart);
                    break;
            }

            // The next stop's times are derived from this planned depart, so each stop's duration
            // pushes back every later one.
            promisedDepart = stopWithOrdersWithLineItems.getStop().getDepart().getPlanned();
            stopList.add(stopWithOrdersWithLineItems);
        }
        return stopList;
    }

    public static StopWithOrdersWithLineItems createServerAddedStop() {
        final ManifestProvider manifestProvider = new ManifestProvider();

        // The new stop's id is the current stop count, and it is timed after the current last
        // stop's planned depart.
        final int newStopCount = manifestProvider.getManifest(Stop.Status.All).getStops().size();
        final Date promisedDepart = manifestProvider.getLastStop().getDepart().getPlanned();

        final IStopIdentity stopIdentity = new StopIdentity(newStopCount);

        return createDetailedStop(stopIdentity, promisedDepart);
    }

    private static List<OrderWithLineItems> createOrdersWithLineItems(final IStopIdentity stopIdentity, final int countOrders) {
        // Five items per order. The SKU override below relies on there being at least five.
        final int countLineItems = 5;
        final List<OrderWithLineItems> ordersWithLineItems = new ArrayList<>();
        for (int i = 0; i < countOrders; i++) {
            final Order order = createOrder(stopIdentity, i);
            final List<LineItem> lineItems = createLineItems(order, i, countLineItems);
            // On even-numbered stops, the fifth item of the first order has its barcode replaced
            // by "SKU001".
            if (stopIdentity.getInternalStopId() % 2 == 0 && i == 0)
                lineItems.get(4).setUserDefined(new UserDefined(DemoValueBuilder.getLineItemUdfs()[0], "SKU001", ""));
            // Replaces the quantity that createOrder generated with the sum of the line items, so
            // order and item totals agree.
            final Quantity qty = new Quantity();
            for (LineItem li : lineItems) {
                qty.combine(li.getQuantity(), true);
            }
            order.setQuantity(qty);

            final OrderWithLineItems owli = new OrderWithLineItems();
            owli.setOrder(order);
            owli.setLineItems(lineItems);
            ordersWithLineItems.add(owli);
        }
        return ordersWithLineItems;
    }

    private static List<LineItem> createLineItems(final IOrderIdentity parentIdentity, final int orderNumber, final int countLineItems) {
        final List<LineItem> lineItemList = new ArrayList<>();
        for (int i = 0; i < countLineItems; i++) {
            // The order number is passed as lineItemNum, so only order 0 receives delivery
            // barcodes.
            lineItemList.add(createLineItem(parentIdentity, orderNumber, i));
        }
        return lineItemList;
    }

    private static Stop createStop(final IStopIdentity stopIdentity, final Date promisedDeparture) {
        final Stop stop = new Stop();
        final long seed = promisedDeparture.getTime();  // Seed random number based on the promisedDeparture so that it is consistent.
        final Random random = new Random(seed);

        final long serviceTimeInMs = DEFAULT_SERVICE_TIME_IN_MILLISECONDS;
        // Half the service time, negated: -(900000/2) = -450000 ms, or 7.5 minutes early.
        final double unsignedEarlierLaterRandomRange = -1.0 * (serviceTimeInMs / 2);
        final double earlierLaterRandomPercent = random.nextDouble();
        final long earlierAndLaterTimeWindowInMillis = DEFAULT_TRAVEL_TIME_IN_MILLISECONDS;
        // Planned arrival is the promised departure plus the 10-minute travel time.
        final long arriveTimeInMillis = promisedDeparture.getTime() + earlierAndLaterTimeWindowInMillis;

        final PrimaryKey pk = new PrimaryKey();
        // Zero-padded site id, so id 7 becomes "LOC00007".
        final String siteName = String.format(Locale.ENGLISH, "LOC%05d", stopIdentity.getInternalStopId());
        ServiceLocationIdentity serviceLocationIdentity = new ServiceLocationIdentity(pk, DEMO_REGION, "SIT", siteName);
        // Uses location number id+1, so stop 0 takes table entry 1 and entry 0 stays with the
        // route origin.
        stop.setLocation(createLocation((int) stopIdentity.getInternalStopId() + 1, serviceLocationIdentity));

        // Actual arrival varies from half the service time early up to the rest of the travel time late
        Date arrive = new Date(arriveTimeInMillis);
        // Actual arrival = planned arrival - 450000 + p*600000 ms with p in [0,1), that is from
        // 7.5 minutes early to 2.5 minutes late. For p = 0.5 it is 2.5 minutes early.
        DateTimeSet arriveTimeSet = new DateTimeSet(arrive, new Date(arrive.getTime() + (long) (unsignedEarlierLaterRandomRange + earlierLaterRandomPercent * earlierAndLaterTimeWindowInMillis)), null, DataQuality.Unknown);
        Date serviceStart = new Date(arrive.getTime());  // Service starts on arrival
        // Planned depart is a fixed 15 minutes after planned arrival, whatever the actual arrival.
        Date depart = new Date(arrive.getTime() + serviceTimeInMs);

        stop.setArrive(arriveTimeSet);
        stop.setDepart(new DateTimeSet(depart, null));
        stop.setServiceStart(new DateTimeSet(serviceStart, null));
        stop.setWindow1(generateTimeWindow1());
        stop.setWindow2(generateTimeWindow2());
        stop.setHours(generateHours());
        stop.setInstructions(generateInstructions());
        stop.setServerRouteKey(new PrimaryKey());
        stop.setInternalStopId(stopIdentity.getInternalStopId());
        stop.setPlannedSequence((int)stopIdentity.getInternalStopId() + 1);
        stop.setActualSequence((int)stopIdentity.getInternalStopId() + 1);
        stop.setType(StopType.Stop);
        stop.isCanceled(false);
        stop.setQuantity(generateQuantity());
        return stop;
    }

    private static String generateLocationName(final int registerNumber) {
        // fixIndex wraps any location number into the store name table.
        return DemoValueBuilder.getStore()[fixIndex(registerNumber, DemoValueBuilder.getStore().length)];
    }

    private static Coordinate generateCoordinates(final int storeIndex) {
        return DemoValueBuilder.getCoordinate()[fixIndex(storeIndex, DemoValueBuilder.getCoordinate().length)];
    }

    private static Address generateAddress(final int storeIndex) {
        final Address address = new Address();
        address.setLine1(DemoValueBuilder.getStoreLine1()[fixIndex(storeIndex, DemoValueBuilder.getStoreLine1().length)]);
        address.setRegion1(DemoValueBuilder.getStoreRegion1()[fixIndex(storeIndex, DemoValueBuilder.getStoreRegion1().length)]);
        address.setRegion3(DemoValueBuilder.getRegion3());
        address.setPostalCode(DemoValueBuilder.getStorePostalCode()[fixIndex(storeIndex, DemoValueBuilder.getStorePostalCode().length)]);
        return address;
    }

    private static String generateUDF() {
        // Each call consumes the next UDF value across all locations and manifests.
        return DemoValueBuilder.getUdf()[_udfIndex++ % DemoValueBuilder.getUdf().length];
    }

    private static String generateInstructions() {
        return DemoValueBuilder.getInstructions()[_instructionIndex++ % DemoValueBuilder.getInstructions().length];
    }

    private static TimeWindow generateTimeWindow1() {
        return _timeWindow1[_timeWindow1Index++ % _timeWindow1.length];
    }

    private static TimeWindow generateTimeWindow2() {
        return _timeWindow2[_timeWindow2Index++ % _timeWindow2.length];
    }

    private static Quantity generateQuantity() {
        final Quantity qty = new Quantity();
        final QuantityPart part = new QuantityPart();
        // Size One lies in [10,20).
        part.set(QuantityPart.Size.One, _useEmptyQuantities ? 0 : (Math.random() + 1) * 10);
        // Size Two is [10,20) times [15,30), so it lies in [150,600). It is 0 when empty
        // quantities are on.
        part.set(QuantityPart.Size.Two, (_useEmptyQuantities ? 0 : (Math.random() + 1) * 10) * ((Math.random() + 1) * 15));
        // Size Three is [10,20) times [30,60), so it lies in [300,1200). It is 0 when empty
        // quantities are on.
        part.set(QuantityPart.Size.Three, (!_useEmptyQuantities ? (Math.random() + 1) * 10 : 0) * ((Math.random() + 1) * 30));
        qty.set(Quantity.ComponentPart.Planned, part);
        qty.setAsPlanned();

        QuantityType[] enums = QuantityType.values();
        // Picks from every QuantityType value, unlike the fromInteger(1..3) choice used for orders
        // and line items.
        qty.setType(enums[(int) (Math.random() * enums.length)]);

        return qty;
    }

    private static TimeWindow generateHours() {
        return _hours[_hoursIndex++ % _hours.length];
    }

    private static PhoneNumber generatePhoneNumber() {
        return DemoValueBuilder.getPhoneNumbers()[_phoneNumberIndex++ % DemoValueBuilder.getPhoneNumbers().length];
    }

    private static String generateUrl(final String text) {
        // Uri.encode escapes the name into a URL path segment, so a space becomes %20.
        return DEMO_URL_BASE + Uri.encode(text);
    }

    private static Sku generateSku() {
        // A fresh unseeded Random on each call, so SKU choice is not reproducible.
        Random random = new Random();
        return _skus.get(random.nextInt(_skus.size()));
    }

    /**
     * Fix an index into a positive array position of range 0 to length-1
     *
     * @param index  Potential index
     * @param length Length of the array to be used as an index into
     * @return integer mapped into the array position
     */
    private static int fixIndex(final int index, final int length) {
        // Wraps negative and oversized indexes. Index -3 with length 5 gives -3 % 5 = -3, +5 = 2,
        // % 5 = 2; index 7 also gives 2. A length of 0 throws ArithmeticException.
        return ((index % length) + length) % length;
    }

    static void setUseEmptyQuantities(final Boolean useEmptyQuantities) {
        // The Boolean is unboxed, so null throws NullPointerException.
        _useEmptyQuantities = useEmptyQuantities;
    }

    public static List<EquipmentIdentity> createEquipmentIdentityList() {
        // Fall back to built-in names when no application instance is available
        String equipmentFID_1;
        String equipmentFID_2;
        String equipmentTypeName_1;
        String equipmentTypeName_2;

        final Context ctx = ZenverixApplication.getInstance();
        if (ctx != null) {
            equipmentFID_1 = ctx.getString(R.string.demo_equipment_trailer) + "1";
            equipmentFID_2 = ctx.getString(R.string.demo_equipment_trailer) + "2";
            equipmentTypeName_1 = ctx.getString(R.string.demo_equipment_type) + "1";
            equipmentTypeName_2 = ctx.getString(R.string.demo_equipment_type) + "2";
        } else {
            equipmentFID_1 = "TRAILER1";
            equipmentFID_2 = "TRAILER2";
            equipmentTypeName_1 = "TYPE1";
            equipmentTypeName_2 = "TYPE2";
        }
        // Three identities: trailer 1 with type 1, trailer 1 with type 2, and trailer 2 with type
        // 1, numbered 1 to 3. Arrays.asList returns a fixed-size list.
        return Arrays.asList(new EquipmentIdentity(equipmentFID_1, equipmentTypeName_1, 1), new EquipmentIdentity(equipmentFID_1, equipmentTypeName_2, 2), new EquipmentIdentity(equipmentFID_2, equipmentTypeName_1, 3));
    }

    public static boolean isLongHaulDemo() {
        final Employee employee = new ManifestProvider().getEmployee();
        // False when no employee is stored, so it can be called before login.
        return employee != null && isLongHaulDemo(employee);
    }

    public static boolean isLongHaulDemo(final Employee employee) {
        // Requires an employee whose credentials are present. The id is compared ignoring case.
        return employee.getCredentials().getId().equalsIgnoreCase(DEMO_LONG_HAUL_ID);
    }

    public static boolean isLastMileDemo() {
        final Employee employee = new ManifestProvider().getEmployee();
        // Matches the MobileCast demo id; false when no employee is stored.
        return employee != null && employee.getCredentials().getId().equalsIgnoreCase(DEMO_MOBILECAST_ID);
    }

    public static RouteOptimization getRouteOptimization(final Route currentRoute, final List<Long> optimizedSequence){
        // An empty sequence yields null instead of an optimization.
        if(!optimizedSequence.isEmpty()) {
            final long x = optimizedSequence.get(0);
            // Swaps the first and last ids in the caller's own list, which is then wrapped, so the
            // caller sees the change. A single-element list is unchanged.
            optimizedSequence.set(0, optimizedSequence.get(optimizedSequence.size() - 1));
            optimizedSequence.set(optimizedSequence.size() - 1, x);

            final RouteOptimization routeOptimization = new RouteOptimization();
            routeOptimization.setSequenceList(optimizedSequence);

            routeOptimization.setGeneratedTime(new Date());
            routeOptimization.setPreviousTotalCost(543.21);
            routeOptimization.setNewTotalCost(432.1);
            routeOptimization.setPreviousMissedTimeWindowCount(3);
            routeOptimization.setNewMissedTimeWindowCount(2);
            // Fixed sample figures: 3300000 ms is 55 minutes of missed windows before and 2400000
            // ms is 40 minutes after, while 28800000 ms is 8 hours of total time in both cases.
            routeOptimization.setPreviousTotalMissedTimeWindowDurationMilliseconds(3300000L);
            routeOptimization.setNewTotalMissedTimeWindowDurationMilliseconds(2400000L);
            routeOptimization.setPreviousTotalTimeMilliseconds(28800000L);
            routeOptimization.setNewTotalTimeMilliseconds(28800000L);
            routeOptimization.setPreviousTotalDistanceMiles(135.2);
            routeOptimization.setNewTotalDistanceMiles(144.6);
            routeOptimization.setServerKey(10000L);
            return routeOptimization;
        }
        return null;
    }
}
