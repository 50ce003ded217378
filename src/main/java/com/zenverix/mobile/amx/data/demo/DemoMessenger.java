/*
 * Fabricates the server's replies in demo mode, so the client can log on, load routes, transfer
 * stops and read messages without a back end. Each public method builds one response message from
 * DemoFactory, DemoValueBuilder, DemoRegionOptionBuilder and DemoSurveyBuilder data. Demo state is
 * shared between calls: a static child-route counter raised by stop transfers and read back when
 * child routes are retrieved, a static route-optimization flag, and the route tender state kept in
 * ConfigurationManager. createRouteLoad assembles the fullest payload, adding the manifest, then
 * region options, then every maintenance list.
 */
package com.zenverix.mobile.amx.data.demo;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.BreakReasonCode;
import com.zenverix.mobile.base.entities.BreakReasonCodeList;
import com.zenverix.mobile.base.entities.CannedTextMessage;
import com.zenverix.mobile.base.entities.Correspondence;
import com.zenverix.mobile.base.entities.DelayReasonCode;
import com.zenverix.mobile.base.entities.DelayReasonCodeList;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.EquipmentType;
import com.zenverix.mobile.base.entities.EquipmentTypeList;
import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.RegionOptions;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.entities.RouteTenderNotificationType;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentList;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.SkuList;
import com.zenverix.mobile.base.entities.StopCancelCode;
import com.zenverix.mobile.base.entities.UndeliverableStopCode;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.entities.UserDefinedFieldMetadata;
import com.zenverix.mobile.base.entities.UserDefinedFieldsMetadataSettings;
import com.zenverix.mobile.base.messaging.entities.CorrespondenceListMessage;
import com.zenverix.mobile.base.messaging.entities.EquipmentIdentityListResponseMessage;
import com.zenverix.mobile.base.messaging.entities.LocationCommentsMessage;
import com.zenverix.mobile.base.messaging.entities.LocationCommentsRequestMessage;
import com.zenverix.mobile.base.messaging.entities.LocationServiceHistoryMessage;
import com.zenverix.mobile.base.messaging.entities.LocationServiceHistoryRequestMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateMessage;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.messaging.entities.LogonResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesRequestMessage;
import com.zenverix.mobile.base.messaging.entities.RetrieveRoutesResponseMessage;
import com.zenverix.mobile.base.messaging.entities.RouteLoadMessage;
import com.zenverix.mobile.base.messaging.entities.RouteTenderMessage;
import com.zenverix.mobile.base.messaging.entities.StartDayMessage;
import com.zenverix.mobile.base.messaging.entities.StartTrackingResponseMessage;
import com.zenverix.mobile.base.messaging.entities.StopTransferResponseMessage;
import com.zenverix.mobile.base.util.DateUtil;
import com.zenverix.mobile.base.util.UnitOfTime;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class DemoMessenger
{
    /**
     * Region name given to every reason code, cancel code and canned message built here, so all
     * demo lookup data shares one region.
     */
    private static final String DEMO_REGION = "BALTIMORE";
    /**
     * Static flag with get and set methods; resetDemoState clears it back to false.
     */
    private static boolean _hasRouteOptimizationBeenShown = false;

    /**
     * Count of child routes made so far. createStopTransferResponseMessage raises it when no
     * destination is given, and the ChildRoutes branch of createRetrieveRoutesResponseMessage
     * makes one route per count. resetDemoState does not touch it.
     */
    private static int _numChildRoutes = 0;

    /**
     * Creates a fake LogonResponseMessage to send back to the client app
     */
    public static LogonResponseMessage createLogonResponseMessage(
        final UserCredentials c)
    {
        // The user id, driver flag and names come from the demo employee built from the
        // credentials, and the region options are merged into the message's own option map.
        LogonResponseMessage r = new LogonResponseMessage();

        Employee e = DemoFactory.createEmployee(c);
        r.setUserId(e.getId());
        r.setDriver(e.isDriver());
        r.setFirstName(e.getFirstName());
        r.setLastName(e.getLastName());

        setupEquipmentTypes(r.getEquipmentTypes());

        UserDefinedFieldsMetadataSettings metadataSettings = new UserDefinedFieldsMetadataSettings();
        r.setUdfMetadata(metadataSettings);

        // Only route UDF 1 gets metadata: a text field labelled with the first trip UDF alias.
        UserDefinedFieldMetadata udfMetadata = new UserDefinedFieldMetadata();
        udfMetadata.setDataType(UserDefinedFieldMetadata.DataType.Text);
        udfMetadata.setField(UserDefined.Type.RouteUDF1);
        udfMetadata.setAlias(DemoValueBuilder.getTripUdfAliases()[0]);
        metadataSettings.getRouteUdfMetadata().setField1Metadata(udfMetadata);

        RegionOptions demoOptionBuilder = DemoRegionOptionBuilder.createRegionOptions(e);
        r.getOptions().putAll(demoOptionBuilder.getSettings());

        return r;
    }

    /**
     * Picks the routes by retrieve type. A retrieve type not matched below adds nothing, so the
     * response carries an empty route list.
     */
    public static RetrieveRoutesResponseMessage createRetrieveRoutesResponseMessage(
        RetrieveRoutesRequestMessage request)
    {
        RetrieveRoutesResponseMessage r = new RetrieveRoutesResponseMessage();

        List<Route> routes = new ArrayList<>();

        switch (request.getRetrieveType())
        {
            case LoadableRoutes:
                // Loadable routes always include the standard demo route.
                routes.add(DemoFactory.createRoute());

                // Include the tendered route when a demo tender state is set
                if (getRouteTenderState() != RouteTenderState.None)
                {
                    Route duplicateRoute = DemoFactory.createTenderedRoute(getRouteTenderState());
                    routes.add(duplicateRoute);
                }
                break;

            case ChildRoutes:
                // One child route per transfer made so far; with _numChildRoutes at 2 and a parent
                // id "R1", this yields "R1_1" and "R1_2", matching the ids
                // createStopTransferResponseMessage handed out.
                for (int i = 1; i <= _numChildRoutes; i++)
                {
                    Route parentRoute = new ManifestProvider().getRoute();
                    // Each child starts at the parent's origin, with a timestamp built for 12:00.
                    Route childRoute = DemoFactory.createRoute(parentRoute.getOrigin(), 0, DemoFactory.generateTimestampForSpecifiedTime(12, 0));
                    String childRouteId = parentRoute.getId() + "_" + i;
                    childRoute.setId(childRouteId);
                    routes.add(childRoute);
                }
                break;

            case TenderedRoutes:
                RouteTenderState tenderedRouteState = getRouteTenderState();
                // Only the Tendered and Declined states list a tendered route here; any other
                // state, None included, returns an empty list.
                if (tenderedRouteState == RouteTenderState.Tendered ||
                    tenderedRouteState == RouteTenderState.Declined)
                {
                    Route duplicateTenderedRoute = DemoFactory.createTenderedRoute(getRouteTenderState());
                    routes.add(duplicateTenderedRoute);
                }
                break;
        }

        r.setRoutes(routes);

        return r;
    }

    /**
     * The start-day manifest carries region options for this employee plus the route and UDF
     * metadata of manifest 0 from the given origin; the stops of that manifest are not copied.
     */
    public static StartDayMessage createStartDay(
        Employee employee,
        ServiceLocationIdentity originIdentity)
    {
        StartDayMessage startDay = new StartDayMessage();

        RegionOptions demoOptionBuilder = DemoRegionOptionBuilder.createRegionOptions(employee);
        startDay.getManifest().setRegionOptions(demoOptionBuilder);

        // Include the first manifest so the client can build a Trip to work on
        ManifestWithDetails manifest = DemoFactory.createManifest(0, originIdentity);

        startDay.getManifest().setRoute(manifest.getRoute());

        // Needed for setting up metadata for the UDFs
        startDay.getManifest().setUdfMetadata(manifest.getUdfMetadata());

        // Include a few of the maintenance items so the client has data to work with
        startDay.getMaintenanceItems().getSurveys().getList().add(DemoSurveyBuilder.createOTStopSurvey());
        // Only the survey list gets an entry; the other lists are flagged as updated while still
        // holding whatever their defaults contain.
        startDay.getMaintenanceItems().getSurveys().setIsUpdated(true);
        startDay.getMaintenanceItems().getCannedTextMessages().setIsUpdated(true);
        startDay.getMaintenanceItems().getPrintTemplateList().setIsUpdated(true);
        startDay.getMaintenanceItems().getQuantityReasonCodes().setUpdate(true);
        startDay.getMaintenanceItems().getStopCancelCodes().setUpdate(true);
        startDay.getMaintenanceItems().getUndeliverableStopCodes().setUpdate(true);

        return startDay;
    }

    public static RouteLoadMessage createRouteLoad()
    {
        // Uses the demo credentials, so the manifest number follows from that employee's password
        // in the overload below.
        Employee demoEmployee = DemoFactory.createEmployee(DemoFactory.createDemoMobileCastCredentials());
        return createRouteLoad(demoEmployee);
    }

    public static RouteLoadMessage createRouteLoad(Employee demoEmployee)
    {
        return createRouteLoad(demoEmployee, null);
    }

    /**
     * The identity only matters when its id is "Trip2", compared case-insensitively; null or any
     * other id loads the normal demo manifest.
     */
    public static RouteLoadMessage createRouteLoad(Employee demoEmployee, RouteIdentity identity)
    {
        int manifestId;
        try
        {
            // The long-haul demo always uses manifest 4; otherwise the password is read as the
            // manifest number, so a password of "2" loads manifest 2.
            manifestId = DemoFactory.isLongHaulDemo(demoEmployee) ? 4 : Integer.valueOf(demoEmployee.getPassword()).intValue();
        }
        catch (NumberFormatException ignored)
        {
            // A password that is not a whole number, such as "demo", falls back to manifest 9.
            manifestId = 9;
        }
        RouteLoadMessage s = new RouteLoadMessage();

        if (identity != null && identity.getId().equalsIgnoreCase("Trip2"))
        {
            // Load a tendered route
            s.setManifest(DemoFactory.createTenderedRouteManifest(getRouteTenderState()));
        }
        else
        {
            s.setManifest(DemoFactory.createManifest(manifestId, DemoFactory.createOriginIdentity()));
        }


        // Clears DemoFactory's empty-quantities flag, after the manifest above has been built.
        DemoFactory.setUseEmptyQuantities(false);

        // Build the mock region options directly into the message that comes with the route
        s.getManifest().setRegionOptions(DemoRegionOptionBuilder.createRegionOptions(demoEmployee));

        // A fresh MaintenanceItems must be in place before the survey setup below, which fills its
        // survey list and reads the manifest's stops to assign surveys.
        s.setMaintenanceItems(new MaintenanceItems());

        s.getManifest().setSurveyAssignments(DemoSurveyBuilder.setupSurveys(
            s.getMaintenanceItems().getSurveys().getList(), s.getManifest().getStops()));
        s.getMaintenanceItems().getSurveys().setIsUpdated(true);
        // Each helper fills one maintenance list and flags it as updated.
        setupCannedTextMessages(s);
        setupSkus(s);
        setupStopCancelCodes(s);
        setupUndeliverableStopCodes(s);
        setupRouteTenderReasonCodes(s);
        setupQuantityCodes(s);
        setupPrintTemplates(s);
        setupDelayReasonCodes(s.getMaintenanceItems().getDelayReasonCodes());
        setupScreenComponents(s);
        setupEquipmentTypes(s.getMaintenanceItems().getEquipmentTypeList());
        setupBreakReasonCodes(s.getMaintenanceItems().getBreakReasonCodes());

        return s;
    }

    public static StartTrackingResponseMessage createStartTrackingResponse(Employee demoEmployee)
    {
        // Carries region options for the employee and the current device time.
        StartTrackingResponseMessage m = new StartTrackingResponseMessage();

        RegionOptions demoOptionBuilder = DemoRegionOptionBuilder.createRegionOptions(demoEmployee);
        m.setRegionOptions(demoOptionBuilder);

        m.setTime(new Date());

        return m;
    }

    public static LocationsUpdateMessage createLocationUpdateResponse(LocationsUpdateRequestMessage s)
    {
        LocationsUpdateMessage m = new LocationsUpdateMessage();

        // Every location the client reports as known is listed as deleted, then the full demo set
        // is added again.
        if (s.getKnownLocationIdentities() != null)
        {
            m.getDeleted().addAll(s.getKnownLocationIdentities());
        }

        // One identity object is reused and changed in place for every location added below.
        ServiceLocationIdentity slid = new ServiceLocationIdentity();
        slid.setType("DPT");
        slid.setId("DEPOT");
        // Index 0 is the depot and index 1 the default depot.
        m.getAdded().add(DemoFactory.createLocation(0, slid));

        slid.setType("DPD");
        slid.setId("DEFAULT_ DEPOT");
        m.getAdded().add(DemoFactory.createLocation(1, slid));

        // Create some fake cached locations
        slid.setType("SIT");
        // Adds 98 sites, indexes 2 to 99, with ids zero-padded to five digits: index 2 gets
        // "00002" and index 42 gets "00042". With the two depots this makes 100 added locations.
        for (int i = 2; i < 100; i++)
        {
            slid.setId(String.format(Locale.getDefault(), "%05d", i));
            m.getAdded().add(DemoFactory.createLocation(i, slid));
        }

        return m;
    }

    public static LocationServiceHistoryMessage createLocationServiceHistoryResponse(LocationServiceHistoryRequestMessage s)
    {
        LocationServiceHistoryMessage m = new LocationServiceHistoryMessage();

        // Builds one row per requested entry, so a limit of 0 returns no history.
        for (int i = 0; i < s.getLimit(); i++)
        {
            Map<String, String> row = new HashMap<>();

            row.put("actualArrival", DateUtil.formatDate(new Date()));
            // Ids are fixed prefixes with the index appended as text; for i = 3, regionId is
            // "11113" and routeId and internalStopId are "123453".
            row.put("regionId", "1111" + i);
            // Even rows are delivery routes and odd rows are not.
            row.put("isDeliveryRoute", i % 2 == 0 ? "true" : "false");
            row.put("routeDate", DateUtil.formatDate(new Date()));
            row.put("routeId", "12345" + i);
            row.put("internalStopId", "12345" + i);

            m.getServiceHistory().add(row);
        }

        return m;
    }

    public static LocationCommentsMessage createLocationCommentsResponse(final LocationCommentsRequestMessage s)
    {
        // The maximum primary key value the demo will generate for data
        long locationKey = (long) Math.abs(s.getLocationIdentity().hashCode());
        // The default lower bound is the location key rounded down to a multiple of 100; a key of
        // 12345 gives keys 12300 to 12345, at most 46 comments.
        long minimumPrimaryKey = locationKey - (locationKey % 100);

        // If the search specifies keys to start from, honor them, even if they're not "available" in demo mode
        if (s.getMinimumPrimaryKey().hasValue())
        {
            minimumPrimaryKey = s.getMinimumPrimaryKey().getValue();
        }

        long maximumPrimaryKey;
        if (s.getMaximumPrimaryKey().hasValue())
        {
            maximumPrimaryKey = s.getMaximumPrimaryKey().getValue();
        }
        else
        {
            // Without a caller maximum the newest key is the location key itself, so its comment
            // gets no time offset below.
            maximumPrimaryKey = locationKey;
        }

        // A null limit becomes 0, and the loop then produces no comments.
        long limit = s.getLimit() == null ? 0 : s.getLimit().intValue();

        // Seeding with the location key makes the same location produce the same sequence of
        // random values on every request.
        Random rand = new Random(locationKey);

        // Use a random point during the current day as the timestamp of the latest message
        long maximumMessageTimestamp = System.currentTimeMillis();
        // Drops the current time to the start of its day by removing the remainder of one day's
        // milliseconds, then adds a seeded random offset under a day, so the newest comment lands
        // somewhere in the current day.
        maximumMessageTimestamp = maximumMessageTimestamp - (maximumMessageTimestamp % UnitOfTime.Days.toMilliseconds(1)) +
            (Math.abs(rand.nextLong()) % UnitOfTime.Days.toMilliseconds(1));

        List<LocationComment> comments = new ArrayList<>();

        // Walks keys downward from the maximum and stops at the minimum or when the limit is
        // reached; for keys 12345 to 12300 and a limit of 10, keys 12345 to 12336 are returned.
        for (long primaryKey = maximumPrimaryKey; primaryKey >= minimumPrimaryKey && comments.size() < limit; primaryKey--)
        {
            LocationComment comment = new LocationComment();
            comment.setServerKey(new PrimaryKey(primaryKey));
            comment.setLocationIdentity(s.getLocationIdentity());
            // Message text and sender are picked by the key modulo each array's length, so
            // neighbouring keys cycle through the demo values.
            comment.setContent(DemoValueBuilder.getLocationCommentMessages()[(int) (primaryKey % DemoValueBuilder.getLocationCommentMessages().length)]);
            comment.setSenderName(DemoValueBuilder.getLocationCommentSenders()[(int) (primaryKey % DemoValueBuilder.getLocationCommentSenders().length)]);

            // Go back from the latest timestamp by a random amount of minutes, scaled by the key's distance from the location key
            comment.setTimestamp(new Date(maximumMessageTimestamp
                - UnitOfTime.Minutes.toMilliseconds((locationKey - primaryKey) * rand.nextInt(100))));

            comments.add(comment);
        }

        LocationCommentsMessage m = new LocationCommentsMessage();
        m.setComments(comments);
        return m;
    }

    public static StopTransferResponseMessage createStopTransferResponseMessage(String destinationRouteId)
    {
        // Every stop counts as transferred, since the untransferred list is always empty.
        StopTransferResponseMessage m = new StopTransferResponseMessage();

        m.setUntransferredStopInfo(new ArrayList<>());

        if (destinationRouteId == null)
        {
            // generate a new child route
            _numChildRoutes++;
            Route parentRoute = new ManifestProvider().getRoute();
            // The new id is the current route's id plus the raised counter; the first transfer
            // from route "R1" yields "R1_1".
            destinationRouteId = parentRoute.getId() + "_" + _numChildRoutes;
        }
        m.setDestinationRouteId(destinationRouteId);

        return m;
    }

    public static CorrespondenceListMessage createCorrespondenceListMessage(Date lastCorrespondenceListTimestamp)
    {
        CorrespondenceListMessage correspondenceListMessage = new CorrespondenceListMessage();

        // The calendar moves step by step from now: minus 10 minutes, then plus 2 for now minus 8
        // minutes, then minus a day plus 75 minutes and plus 3 more for the two day-old values,
        // then minus 6 days plus 62 minutes for the oldest.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -10);
        Date eightMinutesAgoTimestamp = calendar.getTime();
        calendar.add(Calendar.MINUTE, 2);
        Date twoMinutesAgoTimestamp = calendar.getTime();
        calendar.add(Calendar.DATE, -1);
        calendar.add(Calendar.MINUTE, 75);
        Date yesterdayTimestamp = calendar.getTime();
        calendar.add(Calendar.MINUTE, 3);
        Date oneDayAgoTimestamp = calendar.getTime();
        calendar.add(Calendar.DATE, -6);
        calendar.add(Calendar.MINUTE, 62);
        Date sixDaysAgoTimestamp = calendar.getTime();

        // Without an application context the English fallback texts are used, so this also runs
        // where no Android resources are available.
        Context context = ZenverixApplication.getInstance();

        String correspondenceMessage1 = context != null ? context.getString(R.string.demo_correspondence_message_1) : "Attention Drivers: There is a weather advisory in effect for the Eastern Shore. Please exercise necessary caution";
        String correspondenceMessage2 = context != null ? context.getString(R.string.demo_correspondence_message_2) : "Sorry to bother you. What time is tomorrow's meeting?";
        String correspondenceMessage3 = context != null ? context.getString(R.string.demo_correspondence_message_3) : "8 AM sharp";
        String correspondenceMessage4 = context != null ? context.getString(R.string.demo_correspondence_message_4) : "Don't forget to have all of your paperwork filled out";
        String correspondenceMessage5 = context != null ? context.getString(R.string.demo_correspondence_message_5) : "Thanks";

        try
        {
            List<Correspondence> correspondences = null;

            // The entries with a null sender and a true flag are laid out as the user's own
            // replies among the received messages, numbered 1 to 5 from the oldest topic.
            List<Correspondence> allTimeCorrespondences = Arrays.asList(
                new Correspondence("Smith, John", correspondenceMessage1, sixDaysAgoTimestamp, false, 1, Correspondence.Priority.High),
                new Correspondence(null, correspondenceMessage2, yesterdayTimestamp, true, 2, Correspondence.Priority.High),
                new Correspondence("Thompson, Angelina", correspondenceMessage3, oneDayAgoTimestamp, false, 3, Correspondence.Priority.Normal),
                new Correspondence("Thompson, Angelina", correspondenceMessage4, eightMinutesAgoTimestamp, false, 4, Correspondence.Priority.Normal),
                new Correspondence(null, correspondenceMessage5, twoMinutesAgoTimestamp, true, 5, Correspondence.Priority.Normal));

            // Any earlier timestamp means a refresh, which returns no correspondence; only a first
            // request with no timestamp gets all five entries.
            if (lastCorrespondenceListTimestamp != null)
            {
                correspondences = new ArrayList<>();
            }
            else
            {
                correspondences = allTimeCorrespondences;
            }

            correspondenceListMessage.setCorrespondences(correspondences);
            // The last update time is a fixed parsed value; if parsing fails, the trace is printed
            // and the message is returned with its correspondence set but no update time.
            correspondenceListMessage.setLastUpdateTime(DateUtil.parseDate("2019-08-06T17:47:52"));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return correspondenceListMessage;
    }

    public static EquipmentIdentityListResponseMessage createMatchingEquipmentResponseMessage()
    {
        EquipmentIdentityListResponseMessage r = new EquipmentIdentityListResponseMessage();
        r.setEquipment(DemoFactory.createEquipmentIdentityList());

        return r;
    }

    private static void setupPrintTemplates(
        RouteLoadMessage s)
    {
        PrintTemplate printTemplate = new PrintTemplate();
        // The template uses key -1 and the name "RECEIPT".
        printTemplate.setKey(new PrimaryKey(-1));
        printTemplate.setName("RECEIPT");

        InputStream printTemplateInputStream = ZenverixApplication.getInstance().getResources().openRawResource(R.raw.delivery_receipt_report_xslt);
        StringBuilder sb = new StringBuilder();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(printTemplateInputStream));

            String line;
            while ((line = in.readLine()) != null)
            {
                // Lines are appended with no separator, so the line breaks of the raw resource are
                // not kept in the template contents.
                sb.append(line);
            }
        }
        catch(Exception e)
        {
            // A read failure leaves the template contents empty instead of partial.
            sb = new StringBuilder();
        }
        finally
        {
            try
            {
                // The stream is closed whether or not reading succeeded; a failure while closing
                // is ignored.
                printTemplateInputStream.close();
            }
            catch (Exception ignored)
            {
            }
        }

        printTemplate.setContents(sb.toString());

        s.getMaintenanceItems().getPrintTemplateList().getList().add(printTemplate);
        s.getMaintenanceItems().getPrintTemplateList().setIsUpdated(true);
    }

    private static void setupDelayReasonCodes(DelayReasonCodeList delayReasonCodeList)
    {
        // A single traffic code, "T1", in the demo region; the text is localized when a context
        // exists.
        delayReasonCodeList.setUpdate(true);

        Context context = ZenverixApplication.getInstance();
        String reasonText = context != null ? context.getString(R.string.demo_setup_delay_reason_traffic) : "Traffic";

        delayReasonCodeList.getList().add(new DelayReasonCode(new Region(DEMO_REGION), "T1", reasonText));
    }

    private static void setupScreenComponents(RouteLoadMessage routeLoadMessage)
    {
        ScreenComponentList screenComponentList = routeLoadMessage.getMaintenanceItems().getScreenComponentList();
        // The list is flagged as updated even outside the long-haul demo, where it stays without
        // added components.
        screenComponentList.setIsUpdated(true);
        if (DemoFactory.isLongHaulDemo())
        {
            // The long-haul demo adds five quick actions: trailer drop/hook, break and delay at a
            // stop, and delay and layover while in transit.
            List<ScreenComponent> cList = screenComponentList.getList();
            ScreenComponent component = new ScreenComponent();
            component.setConfigurationType(ScreenConfigurationType.AtStop);
            component.setDisplay(ScreenComponentDisplay.QuickAction);
            component.setType(ScreenComponentType.TrailerDropHook);
            cList.add(component);

            component = new ScreenComponent();
            component.setConfigurationType(ScreenConfigurationType.AtStop);
            component.setDisplay(ScreenComponentDisplay.QuickAction);
            component.setType(ScreenComponentType.AddBreak);
            cList.add(component);

            component = new ScreenComponent();
            component.setConfigurationType(ScreenConfigurationType.AtStop);
            component.setDisplay(ScreenComponentDisplay.QuickAction);
            component.setType(ScreenComponentType.AddDelay);
            cList.add(component);

            component = new ScreenComponent();
            component.setConfigurationType(ScreenConfigurationType.InTransit);
            component.setDisplay(ScreenComponentDisplay.QuickAction);
            component.setType(ScreenComponentType.AddDelay);
            cList.add(component);

            component = new ScreenComponent();
            component.setConfigurationType(ScreenConfigurationType.InTransit);
            component.setDisplay(ScreenComponentDisplay.QuickAction);
            component.setType(ScreenComponentType.AddLayover);
            cList.add(component);
        }
    }

    private static void setupBreakReasonCodes(BreakReasonCodeList breakReasonCodeList)
    {
        // One break code, "B1", whose text comes from the lunch resource or the "Lunch" fallback.
        breakReasonCodeList.setUpdate(true);

        Context context = ZenverixApplication.getInstance();
        String reasonText = context != null ? context.getString(R.string.demo_setup_delay_reason_lunch) : "Lunch";

        breakReasonCodeList.getList().add(new BreakReasonCode(new Region(DEMO_REGION), "B1", reasonText));
    }

    /**
     * Public because logon fills the logon response's equipment types with it and route load fills
     * the maintenance list; each call adds the same two types, keys 1 and 2, with codes "EQ_TYPE1"
     * and "EQ_TYPE2".
     */
    public static void setupEquipmentTypes(EquipmentTypeList equipmentTypeList)
    {
        Context context = ZenverixApplication.getInstance();
        // Display names are the localized label with "1" or "2" appended, or "TYPE1" and "TYPE2"
        // without a context.
        String eq1Name = context != null ? context.getString(R.string.demo_equipment_type) + "1" : "TYPE1";
        String eq2Name = context != null ? context.getString(R.string.demo_equipment_type) + "2" : "TYPE2";
        equipmentTypeList.getList().add(new EquipmentType(new PrimaryKey(1), "EQ_TYPE1", eq1Name, 1L));
        equipmentTypeList.getList().add(new EquipmentType(new PrimaryKey(2), "EQ_TYPE2", eq2Name, 2L));
        equipmentTypeList.setIsUpdated(true);
    }

    private static void setupCannedTextMessages(RouteLoadMessage s)
    {
        // Adds nine canned messages from indexes 0 to 8 of the demo texts, each with a new
        // PrimaryKey and the value 1, all in the demo region.
        s.getMaintenanceItems().getCannedTextMessages().getList()
            .add(new CannedTextMessage(new PrimaryKey(), 1, DEMO_REGION, DemoValueBuilder.getTextMessages()[0]));
        s.getMaintenanceItems().getCannedTextMessages().getList()
            .add(new CannedTextMessage(new PrimaryKey(), 1, DEMO_REGION, DemoValueBuilder.getTextMessages()[1]));
        s.getMaintenanceItems().getCannedTextMessages().getList()
            .add(new CannedTextMessage(new PrimaryKey(), 1, DEMO_REGION, DemoValueBuilder.getTextMessages()[2]));
        s.getMaintenanceItems().getCannedTextMessages().getList()
            .add(new CannedTextMessage(new PrimaryKey(), 1, DEMO_REGION, DemoValueBuilder.getTextMessages()[3]));
        s.getMaintenanceItems().getCannedTextMessages().getList()
            .add(new CannedTextMessage(new PrimaryKey(), 1, DEMO_REGION, DemoValueBuilder.getTextMessages()[4]));
        s.getMaintenanceItems().getCannedTextMessages().getList()
            .add(new CannedTextMessage(new PrimaryKey(), 1, DEMO_REGION, DemoValueBuilder.getTextMessages()[5]));
        s.getMaintenanceItems().getCannedTextMessages().getList()
            .add(new CannedTextMessage(new PrimaryKey(), 1, DEMO_REGION, DemoValueBuilder.getTextMessages()[6]));
        s.getMaintenanceItems().getCannedTextMessages().getList()
            .add(new CannedTextMessage(new PrimaryKey(), 1, DEMO_REGION, DemoValueBuilder.getTextMessages()[7]));
        s.getMaintenanceItems().getCannedTextMessages().getList()
            .add(new CannedTextMessage(new PrimaryKey(), 1, DEMO_REGION, DemoValueBuilder.getTextMessages()[8]));

        s.getMaintenanceItems().getCannedTextMessages().setIsUpdated(true);
    }

    private static void setupStopCancelCodes(RouteLoadMessage s)
    {
        // Two cancel codes, "RC1" and "RC2", from the first two demo cancel texts.
        s.getMaintenanceItems().getStopCancelCodes().getList()
            .add(new StopCancelCode(new Region(DEMO_REGION), "RC1", DemoValueBuilder.getCancelCodes()[0]));
        s.getMaintenanceItems().getStopCancelCodes().getList()
            .add(new StopCancelCode(new Region(DEMO_REGION), "RC2", DemoValueBuilder.getCancelCodes()[1]));

        s.getMaintenanceItems().getStopCancelCodes().setUpdate(true);
    }

    private static void setupUndeliverableStopCodes(RouteLoadMessage s)
    {
        // Codes "RC1" and "RC2" are also used by the cancel, tender and quantity lists; each list
        // holds its own texts.
        s.getMaintenanceItems().getUndeliverableStopCodes().getList()
            .add(new UndeliverableStopCode(new Region(DEMO_REGION), "RC1", DemoValueBuilder.getUndeliverableCodes()[0]));
        s.getMaintenanceItems().getUndeliverableStopCodes().getList()
            .add(new UndeliverableStopCode(new Region(DEMO_REGION), "RC2", DemoValueBuilder.getUndeliverableCodes()[1]));

        s.getMaintenanceItems().getUndeliverableStopCodes().setUpdate(true);
    }

    private static void setupRouteTenderReasonCodes(RouteLoadMessage s)
    {
        // Two tender reason codes from the first two demo tender reason texts, used by the route
        // tender screens.
        s.getMaintenanceItems().getRouteTenderReasonCodes().getList()
            .add(new RouteTenderReasonCode(new Region(DEMO_REGION), "RC1", DemoValueBuilder.getRouteTenderReasonCodes()[0]));
        s.getMaintenanceItems().getRouteTenderReasonCodes().getList()
            .add(new RouteTenderReasonCode(new Region(DEMO_REGION), "RC2", DemoValueBuilder.getRouteTenderReasonCodes()[1]));

        s.getMaintenanceItems().getRouteTenderReasonCodes().setUpdate(true);
    }

    private static void setupQuantityCodes(RouteLoadMessage s)
    {
        // All four quantity codes share this one set, so each code is offered for delivery, over,
        // short, damaged and pickup.
        EnumSet<QuantityReasonCode.CodeType> allTypes =
            EnumSet.of(QuantityReasonCode.CodeType.Delivery, QuantityReasonCode.CodeType.Over,
                QuantityReasonCode.CodeType.Short, QuantityReasonCode.CodeType.Damaged,
                QuantityReasonCode.CodeType.Pickup);

        // Codes "RC1" to "RC4" take indexes 0 to 3 of the demo quantity texts.
        s.getMaintenanceItems().getQuantityReasonCodes().getList()
            .add(new QuantityReasonCode(new Region(DEMO_REGION), "RC1", DemoValueBuilder.getQuantityCodes()[0], allTypes));
        s.getMaintenanceItems().getQuantityReasonCodes().getList()
            .add(new QuantityReasonCode(new Region(DEMO_REGION), "RC2", DemoValueBuilder.getQuantityCodes()[1], allTypes));
        s.getMaintenanceItems().getQuantityReasonCodes().getList()
            .add(new QuantityReasonCode(new Region(DEMO_REGION), "RC3", DemoValueBuilder.getQuantityCodes()[2], allTypes));
        s.getMaintenanceItems().getQuantityReasonCodes().getList()
            .add(new QuantityReasonCode(new Region(DEMO_REGION), "RC4", DemoValueBuilder.getQuantityCodes()[3], allTypes));

        s.getMaintenanceItems().getQuantityReasonCodes().setUpdate(true);
    }

    private static void setupSkus(RouteLoadMessage s)
    {
        // A new SKU list replaces the one in the maintenance items, with the updated flag set.
        SkuList skuList = new SkuList();
        skuList.setList(DemoFactory.createSkus());
        skuList.setIsUpdated(true);

        s.getMaintenanceItems().setSkuList(skuList);
    }

    public static void setRouteTenderState(RouteTenderState state)
    {
        // Unlike the static flags here, the tender state is kept in ConfigurationManager, and
        // route retrieval and the "Trip2" route load read it from there.
        ConfigurationManager.getInstance().setDemoRouteTenderState(state);
    }

    private static RouteTenderState getRouteTenderState()
    {
        return ConfigurationManager.getInstance().getDemoRouteTenderState();
    }

    public static boolean hasRouteOptimizationBeenShown()
    {
        return _hasRouteOptimizationBeenShown;
    }

    public static void setHasRouteOptimizationBeenShown(boolean hasRouteOptimizationBeenShown)
    {
        _hasRouteOptimizationBeenShown = hasRouteOptimizationBeenShown;
    }

    public static void resetDemoState()
    {
        // Only the route-optimization flag is reset; the child-route counter and the tender state
        // keep their values.
        setHasRouteOptimizationBeenShown(false);
    }

    public static RouteTenderMessage createRouteTenderMessage()
    {
        RouteTenderMessage m = new RouteTenderMessage();
        // An Add tender notification addressed to the employee that ManifestProvider currently
        // holds.
        m.setTenderNotificationType(RouteTenderNotificationType.Add);

        Employee employee = new ManifestProvider().getEmployee();
        m.setDriverId(employee.getId());

        return m;
    }

}
