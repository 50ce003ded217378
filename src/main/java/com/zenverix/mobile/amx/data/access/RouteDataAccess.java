/*
 * Maps Route entities to and from single rows of the Route table, flattening the origin and
 * destination service locations, four milestone date sets, user fields and up to two route tenders
 * into prefixed columns. prepareForInsert turns a Route into ContentValues and getData rebuilds it
 * from a cursor row, so the two must change together column by column. The other methods do narrow
 * work: rewriting one milestone for a route found by its local key, handing out stop ids from a
 * per-route counter, writing or clearing projections on every row, and fetching the first active
 * or inactive route. The product family configuration, captured in the constructor, picks how new
 * stop ids are produced.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteTender;
import com.zenverix.mobile.base.entities.RouteTenderState;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Polygon;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Relies on the base class for the connection, the table name and the helpers used below
 * (putDate/getDate, putDateTimeSet/getDateTimeSet, getBoolean, getString, update,
 * queryNumEntries). Its column names are package-visible so other data-access code in the package
 * can refer to them.
 */
public class RouteDataAccess extends DatabaseDataAccess<Route>
{
	/**
	 * Given to the base constructor, which exposes it as _table, and also used directly in the raw
	 * queries and updates below.
	 */
	static final String        TABLE_NAME          = "Route";

	static final String        KEY_RegionId        = "RegionId";
	static final String        KEY_RouteId         = "RouteId";
	static final String        KEY_RouteDate       = "RouteDate";
	static final String        KEY_InternalRouteId = "InternalRouteId";
	static final String        KEY_Description     = "Description";

	// Origin
	static final String        KEY_OriginLocationId      = "OriginLocationId";
	/**
	 * Holds the location's name: insert writes getName() here and getData passes it to setName(),
	 * so no separate description field exists on ServiceLocation.
	 */
	static final String        KEY_OriginDescription     = "OriginDescription";
	static final String        KEY_OriginLocationType    = "OriginLocationType";
	static final String        KEY_OriginAddressLine1    = "OriginAddressLine1";
	static final String        KEY_OriginAddressLine2    = "OriginAddressLine2";
	static final String        KEY_OriginRegion1         = "OriginRegion1";
	static final String        KEY_OriginRegion2         = "OriginRegion2";
	static final String        KEY_OriginRegion3         = "OriginRegion3";
	static final String        KEY_OriginPostalCode      = "OriginPostalCode";
	static final String        KEY_OriginCountry         = "OriginCountry";
	static final String        KEY_OriginLatitude        = "OriginLatitude";
	static final String        KEY_OriginLongitude       = "OriginLongitude";
	static final String        KEY_OriginDeliveryRadius  = "OriginDeliveryRadius";
	/**
	 * Holds the service area polygon as the text produced by Polygon.toString; getData parses it
	 * back with Polygon.fromString.
	 */
	static final String        KEY_OriginServiceArea     = "OriginServiceArea";
	/**
	 * Stores the phone number's toString text; getData rebuilds the value by passing that text to
	 * the PhoneNumber constructor.
	 */
	static final String        KEY_OriginPhoneNumber     = "OriginPhoneNumber";
	static final String        KEY_OriginLastOrderDate   = "OriginLastOrderDate";
	static final String        KEY_OriginUrl             = "OriginUrl";
	static final String        KEY_OriginUserField1      = "OriginUserField1";
	static final String        KEY_OriginUserField2      = "OriginUserField2";
	static final String        KEY_OriginUserField3      = "OriginUserField3";
	static final String        KEY_OriginUserField4      = "OriginUserField4";
	static final String        KEY_OriginUserField5      = "OriginUserField5";
	static final String        KEY_OriginUserField6      = "OriginUserField6";

	// Destination
	static final String        KEY_DestinationLocationId     = "DestinationLocationId";
	/**
	 * Like the origin column, this holds the destination's name, written from getName() and read
	 * into setName().
	 */
	static final String        KEY_DestinationDescription    = "DestinationDescription";
	static final String        KEY_DestinationLocationType   = "DestinationLocationType";
	static final String        KEY_DestinationAddressLine1   = "DestinationAddressLine1";
	static final String        KEY_DestinationAddressLine2   = "DestinationAddressLine2";
	static final String        KEY_DestinationRegion1        = "DestinationRegion1";
	static final String        KEY_DestinationRegion2        = "DestinationRegion2";
	static final String        KEY_DestinationRegion3        = "DestinationRegion3";
	static final String        KEY_DestinationPostalCode     = "DestinationPostalCode";
	static final String        KEY_DestinationCountry        = "DestinationCountry";
	static final String        KEY_DestinationLatitude       = "DestinationLatitude";
	static final String        KEY_DestinationLongitude      = "DestinationLongitude";
	static final String        KEY_DestinationDeliveryRadius = "DestinationDeliveryRadius";
	static final String        KEY_DestinationServiceArea    = "DestinationServiceArea";
	static final String        KEY_DestinationPhoneNumber    = "DestinationPhoneNumber";
	static final String        KEY_DestinationLastOrderDate  = "DestinationLastOrderDate";
	static final String        KEY_DestinationUrl            = "DestinationUrl";
	static final String        KEY_DestinationUserField1     = "DestinationUserField1";
	static final String        KEY_DestinationUserField2     = "DestinationUserField2";
	static final String        KEY_DestinationUserField3     = "DestinationUserField3";
	static final String        KEY_DestinationUserField4     = "DestinationUserField4";
	static final String        KEY_DestinationUserField5     = "DestinationUserField5";
	static final String        KEY_DestinationUserField6     = "DestinationUserField6";

	// Start
	static final String KEY_PlannedStart             = "PlannedStart";
	static final String KEY_ActualStart              = "ActualStart";
	/**
	 * Each milestone has a planned column, an actual column and this quality column, written and
	 * read as one group by the date-time-set helpers.
	 */
	static final String KEY_StartQuality             = "StartQuality";
	// Depart
	static final String KEY_PlannedDepart            = "PlannedDepart";
	static final String KEY_ActualDepart             = "ActualDepart";
	static final String KEY_DepartureQuality         = "DepartureQuality";
	//Arrive
	static final String KEY_PlannedArrive             = "PlannedArrive";
	/**
	 * Only arrive and complete have projected columns; insert fills them from the route's date
	 * sets, and updateProjections and clearProjections later rewrite them on every row.
	 */
	static final String KEY_ProjectedArrive           = "ProjectedArrive";
	static final String KEY_ActualArrive              = "ActualArrive";
	static final String KEY_ArrivalQuality            = "ArrivalQuality";
	//Complete
	static final String KEY_PlannedComplete             = "PlannedComplete";
	static final String KEY_ProjectedComplete           = "ProjectedComplete";
	static final String KEY_ActualComplete              = "ActualComplete";
	static final String KEY_CompletionQuality           = "CompletionQuality";

	// User-Defined
	static final String        KEY_UserField1      = "UserField1";
	static final String        KEY_UserField2      = "UserField2";
	static final String        KEY_UserField3      = "UserField3";
	static final String        KEY_UserField4      = "UserField4";
	static final String        KEY_UserField5      = "UserField5";
	static final String        KEY_UserField6      = "UserField6";

	// Unique to Route
	static final String        KEY_IsLoaded        = "IsLoaded";
	static final String        KEY_IsUnloaded      = "IsUnloaded";
	static final String        KEY_Type            = "Type";
	static final String        KEY_HasCoDriver     = "HasCoDriver";
	static final String        KEY_DeadHeadMiles   = "DeadHeadMiles";
	static final String        KEY_IsActive        = "IsActive";

	/**
	 * Per-route counter for ids of stops added on the device: seeded at insert for routes not yet
	 * started and read then incremented by readInternalStopIdForNewStopOnRoute.
	 */
	static final String KEY_NextInternalStopId = "NextInternalStopId";
	static final String KEY_DeviceLoadTime     = "DeviceLoadTime";

	static final String KEY_PlannedDistance = "PlannedDistance";

	/**
	 * Written straight from the route's flag and read back with getInt, where nonzero means true.
	 */
	static final String KEY_LastStopIsDestination = "LastStopIsDestination";

    /**
     * Only two tender slots exist. A slot counts as used only when its driver id is non-empty, and
     * its state column must then hold a RouteTenderState constant name.
     */
    static final String KEY_RouteTender1_DriverId = "RouteTender1_DriverId";
    static final String KEY_RouteTender1_TenderState = "RouteTender1_TenderState";
    static final String KEY_RouteTender2_DriverId = "RouteTender2_DriverId";
    static final String KEY_RouteTender2_TenderState = "RouteTender2_TenderState";

	/**
	 * Used only by hasActiveRoute, the one method here that catches exceptions instead of letting
	 * them reach the caller.
	 */
	private static final ILog _logger = LogManager.getLogger("RouteDataAccess");

    /**
     * Taken from the ConfigurationManager singleton once in the constructor and consulted only
     * when a new internal stop id is requested.
     */
    private IProductFamilyConfiguration _productFamilyConfig;

    public RouteDataAccess(final DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
        _productFamilyConfig = ConfigurationManager.getInstance().getProductFamily().getConfiguration();
    }

	/**
	 * Builds the values for a new row. No _id is put, so the database assigns the local key that
	 * getData later reads back. Origin, destination and their address, coordinate, phone number
	 * and user-defined parts are dereferenced without null checks, so the route must have all of
	 * them set or this throws NullPointerException.
	 */
	@Override
	public ContentValues prepareForInsert(final Route route)
	{
		ContentValues values = new ContentValues();

		values.put(KEY_RegionId, route.getRegion());
		values.put(KEY_RouteId, route.getId());
		putDate(values, KEY_RouteDate, route.getDate());
		// The server's route key goes into its own column; getData restores it as a PrimaryKey
		// separate from the local row key held in _id.
		values.put(KEY_InternalRouteId, route.getServerRouteKey().getValue());
		values.put(KEY_Description, route.getDescription());

		// Origin
		final ServiceLocation origin = route.getOrigin();
		values.put(KEY_OriginLocationId, origin.getId());
		values.put(KEY_OriginDescription, origin.getName());
		values.put(KEY_OriginLocationType, origin.getType());
		values.put(KEY_OriginAddressLine1, origin.getAddress().getLine1());
		values.put(KEY_OriginAddressLine2, origin.getAddress().getLine2());
		values.put(KEY_OriginRegion1, origin.getAddress().getRegion1());
		values.put(KEY_OriginRegion2, origin.getAddress().getRegion2());
		values.put(KEY_OriginRegion3, origin.getAddress().getRegion3());
		values.put(KEY_OriginPostalCode, origin.getAddress().getPostalCode());
		values.put(KEY_OriginCountry, origin.getAddress().getCountry());
		values.put(KEY_OriginLatitude, origin.getCoordinate().getLatitude());
		values.put(KEY_OriginLongitude, origin.getCoordinate().getLongitude());
		values.put(KEY_OriginDeliveryRadius, origin.getDeliveryRadius());
		values.put(KEY_OriginServiceArea, Polygon.toString(origin.getServiceArea()));
		values.put(KEY_OriginPhoneNumber, origin.getPhoneNumber().toString());
		putDate(values, KEY_OriginLastOrderDate, origin.getLastOrderDate());
		values.put(KEY_OriginUrl, origin.getUrl());
		values.put(KEY_OriginUserField1, origin.getUserDefined().getField1());
		values.put(KEY_OriginUserField2, origin.getUserDefined().getField2());
		values.put(KEY_OriginUserField3, origin.getUserDefined().getField3());
		values.put(KEY_OriginUserField4, origin.getUserDefined().getField4());
		values.put(KEY_OriginUserField5, origin.getUserDefined().getField5());
		values.put(KEY_OriginUserField6, origin.getUserDefined().getField6());

		// Destination
		final ServiceLocation destination = route.getDestination();
		values.put(KEY_DestinationLocationId, destination.getId());
		values.put(KEY_DestinationDescription, destination.getName());
		values.put(KEY_DestinationLocationType, destination.getType());
		values.put(KEY_DestinationAddressLine1, destination.getAddress().getLine1());
		values.put(KEY_DestinationAddressLine2, destination.getAddress().getLine2());
		values.put(KEY_DestinationRegion1, destination.getAddress().getRegion1());
		values.put(KEY_DestinationRegion2, destination.getAddress().getRegion2());
		values.put(KEY_DestinationRegion3, destination.getAddress().getRegion3());
		values.put(KEY_DestinationPostalCode, destination.getAddress().getPostalCode());
		values.put(KEY_DestinationCountry, destination.getAddress().getCountry());
		values.put(KEY_DestinationLatitude, destination.getCoordinate().getLatitude());
		values.put(KEY_DestinationLongitude, destination.getCoordinate().getLongitude());
		values.put(KEY_DestinationDeliveryRadius, destination.getDeliveryRadius());
		values.put(KEY_DestinationServiceArea, Polygon.toString(destination.getServiceArea()));
		values.put(KEY_DestinationPhoneNumber, destination.getPhoneNumber().toString());
		putDate(values, KEY_DestinationLastOrderDate, destination.getLastOrderDate());
		values.put(KEY_DestinationUrl, destination.getUrl());
		values.put(KEY_DestinationUserField1, destination.getUserDefined().getField1());
		values.put(KEY_DestinationUserField2, destination.getUserDefined().getField2());
		values.put(KEY_DestinationUserField3, destination.getUserDefined().getField3());
		values.put(KEY_DestinationUserField4, destination.getUserDefined().getField4());
		values.put(KEY_DestinationUserField5, destination.getUserDefined().getField5());
		values.put(KEY_DestinationUserField6, destination.getUserDefined().getField6());

		// Start, Depart, Arrive, Complete
		putDateTimeSet(values, KEY_PlannedStart, KEY_ActualStart, KEY_StartQuality, route.getStart());
		putDateTimeSet(values, KEY_PlannedDepart, KEY_ActualDepart, KEY_DepartureQuality, route.getDepart());
		putDateTimeSet(values, KEY_PlannedArrive, KEY_ProjectedArrive, KEY_ActualArrive, KEY_ArrivalQuality, route.getArrive());
		putDateTimeSet(values, KEY_PlannedComplete, KEY_ProjectedComplete, KEY_ActualComplete, KEY_CompletionQuality, route.getComplete());

		// User-Defined
		values.put(KEY_UserField1, route.getUserDefined().getField1());
		values.put(KEY_UserField2, route.getUserDefined().getField2());
		values.put(KEY_UserField3, route.getUserDefined().getField3());
		values.put(KEY_UserField4, route.getUserDefined().getField4());
		values.put(KEY_UserField5, route.getUserDefined().getField5());
		values.put(KEY_UserField6, route.getUserDefined().getField6());

		// Unique to Route
		values.put(KEY_IsLoaded, route.isLoaded());
		values.put(KEY_IsUnloaded, route.isUnloaded());
		// getData reads this back with Route.Type.valueOf, which accepts only the constant's exact
		// name, so the stored text must be that name.
		values.put(KEY_Type, route.getType().toString());
		values.put(KEY_HasCoDriver, route.hasCodriver());
		values.put(KEY_DeadHeadMiles, route.getDeadHeadMiles());
		values.put(KEY_IsActive, route.isActive());

		// The counter is seeded only for a route that has not started; for a started route the
		// column is left out, so the row gets the table's default and the stop-id reader returns
		// -1 when that is NULL. With the seed, the first request returns 5001 and stores 5002.
		if(!route.isStarted())
		{
			values.put(KEY_NextInternalStopId, 5001);
		}

		putDate(values, KEY_DeviceLoadTime, route.getDeviceLoadTime());
		values.put(KEY_PlannedDistance, route.getPlannedDistance());

		values.put(KEY_LastStopIsDestination, route.getLastStopIsDestination());

        final List<RouteTender> tenders = route.getRouteTenders();

        // The first tender always fills slot 1. Slot 2 is filled only when the list holds exactly
        // two tenders; with three or more, only the first is stored.
        if (!tenders.isEmpty())
        {
            RouteTender tender = tenders.get(0);
            values.put(KEY_RouteTender1_DriverId, tender.getDriverId());
            // Stored as the state's text so getData can rebuild it with RouteTenderState.valueOf.
            values.put(KEY_RouteTender1_TenderState, tender.getState().toString());

            if (tenders.size() == 2)
            {
                RouteTender tender2 = tenders.get(1);
                values.put(KEY_RouteTender2_DriverId, tender2.getDriverId());
                values.put(KEY_RouteTender2_TenderState, tender2.getState().toString());
            }
        }

		return values;
	}

	/**
	 * Reads the cursor's current row. Every getColumnIndexOrThrow call throws
	 * IllegalArgumentException when its column is absent, so the cursor must be queried with all
	 * columns, as retrieveFirst and retrieveTenderedRoute do by passing a null projection.
	 */
	@Override
	public Route getData(final Cursor cursor)
	{
		Route route = new Route();
		// The SQLite row id becomes the route's local key; updates and the stop-id counter later
		// find the row by this value.
		route.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
		route.setRegion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
		route.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RouteId)));
		route.setDate(getDate(cursor, KEY_RouteDate));
		route.setServerRouteKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_InternalRouteId))));
		route.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

		// Origin
		ServiceLocation origin = new ServiceLocation();
		origin.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginLocationId)));
		origin.setType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginLocationType)));
		origin.getAddress().setLine1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginAddressLine1)));
		origin.getAddress().setLine2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginAddressLine2)));
		origin.getAddress().setRegion1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginRegion1)));
		origin.getAddress().setRegion2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginRegion2)));
		origin.getAddress().setRegion3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginRegion3)));
		origin.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginPostalCode)));
		origin.getAddress().setCountry(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginCountry)));
		origin.getCoordinate().setLatitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_OriginLatitude)));
		origin.getCoordinate().setLongitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_OriginLongitude)));
		origin.setDeliveryRadius(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_OriginDeliveryRadius)));
		// Polygon.fromString reverses the Polygon.toString done at insert.
		origin.setServiceArea(Polygon.fromString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginServiceArea))));
		origin.setPhoneNumber(new PhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginPhoneNumber))));
		origin.setLastOrderDate(getDate(cursor, KEY_OriginLastOrderDate));
		origin.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginUrl)));
		origin.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginDescription)));
		origin.getUserDefined().setField1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginUserField1)));
		origin.getUserDefined().setField2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginUserField2)));
		origin.getUserDefined().setField3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginUserField3)));
		origin.getUserDefined().setField4(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginUserField4)));
		origin.getUserDefined().setField5(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginUserField5)));
		origin.getUserDefined().setField6(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OriginUserField6)));
		route.setOrigin(origin);

		// Destination
		ServiceLocation destination = new ServiceLocation();
		destination.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationLocationId)));
		destination.setType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationLocationType)));
		destination.getAddress().setLine1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationAddressLine1)));
		destination.getAddress().setLine2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationAddressLine2)));
		destination.getAddress().setRegion1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationRegion1)));
		destination.getAddress().setRegion2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationRegion2)));
		destination.getAddress().setRegion3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationRegion3)));
		destination.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationPostalCode)));
		destination.getAddress().setCountry(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationCountry)));
		destination.getCoordinate().setLatitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DestinationLatitude)));
		destination.getCoordinate().setLongitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DestinationLongitude)));
		destination.setDeliveryRadius(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_DestinationDeliveryRadius)));
		destination.setServiceArea(Polygon.fromString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationServiceArea))));
		destination.setPhoneNumber(new PhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationPhoneNumber))));
		destination.setLastOrderDate(getDate(cursor, KEY_DestinationLastOrderDate));
		destination.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationUrl)));
		destination.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationDescription)));
		destination.getUserDefined().setField1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationUserField1)));
		destination.getUserDefined().setField2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationUserField2)));
		destination.getUserDefined().setField3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationUserField3)));
		destination.getUserDefined().setField4(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationUserField4)));
		destination.getUserDefined().setField5(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationUserField5)));
		destination.getUserDefined().setField6(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DestinationUserField6)));
		route.setDestination(destination);

		// Start/Depart/Arrive/Complete
		route.setStart(getDateTimeSet(cursor, KEY_PlannedStart, KEY_ActualStart, KEY_StartQuality));
		route.setDepart(getDateTimeSet(cursor, KEY_PlannedDepart, KEY_ActualDepart, KEY_DepartureQuality));
		route.setArrive(getDateTimeSet(cursor, KEY_PlannedArrive, KEY_ProjectedArrive, KEY_ActualArrive, KEY_ArrivalQuality));
		route.setComplete(getDateTimeSet(cursor, KEY_PlannedComplete, KEY_ProjectedComplete, KEY_ActualComplete, KEY_CompletionQuality));

		// User-Defined
		route.getUserDefined().setField1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField1)));
		route.getUserDefined().setField2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField2)));
		route.getUserDefined().setField3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField3)));
		route.getUserDefined().setField4(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField4)));
		route.getUserDefined().setField5(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField5)));
		route.getUserDefined().setField6(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField6)));

		// Unique to Route
		route.setLoaded(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IsLoaded)) != 0);
		route.setAsUnloaded(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IsUnloaded)) != 0);
		// Enum.valueOf throws IllegalArgumentException for text that is not a constant name and
		// NullPointerException for a NULL column, so a row written with a bad Type cannot be
		// loaded.
		route.setType(Route.Type.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Type))));

		route.setDeviceLoadTime(getDate(cursor, KEY_DeviceLoadTime));

		route.setPlannedDistance(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_PlannedDistance)));

		route.setLastStopIsDestination(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_LastStopIsDestination)) != 0);

		// Unlike the IsLoaded and IsUnloaded reads above, these flags go through the base class
		// getBoolean helper.
		route.setHasCodriver(getBoolean(cursor, KEY_HasCoDriver));
		route.setDeadHeadMiles(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_DeadHeadMiles)));
		route.setIsActive(getBoolean(cursor, KEY_IsActive));

        // A tender is rebuilt only when its driver id is neither null nor empty, as
        // TextUtils.isEmpty checks. Slots are read in order and appended to the route's list, so
        // the list order matches the order prepareForInsert wrote.
        String driverId1 = getString(cursor, KEY_RouteTender1_DriverId);

        if (!TextUtils.isEmpty(driverId1))
        {
            // When a driver id is present, the state column must hold a valid RouteTenderState
            // name, or valueOf throws and the whole route fails to load.
            final RouteTenderState state = RouteTenderState.valueOf(getString(cursor, KEY_RouteTender1_TenderState));
            route.getRouteTenders().add(new RouteTender(driverId1, state));
        }

        String driverId2 = getString(cursor, KEY_RouteTender2_DriverId);

        if (!TextUtils.isEmpty(driverId2))
        {
            final RouteTenderState state = RouteTenderState.valueOf(getString(cursor, KEY_RouteTender2_TenderState));
            route.getRouteTenders().add(new RouteTender(driverId2, state));
        }

        return route;
	}

	/**
	 * Rewrites only the three start columns of the row matching the route's local key. The Route
	 * object itself is not changed, so the caller must keep it in step.
	 */
	public void updateStart(Route route, DateTimeSet set)
	{
		final ContentValues values = new ContentValues();
		putDateTimeSet(values, KEY_PlannedStart, KEY_ActualStart, KEY_StartQuality, set);
		update(route.getKey(), values);
	}

	public void updateDepart(Route route, DateTimeSet set)
	{
		final ContentValues values = new ContentValues();
		putDateTimeSet(values, KEY_PlannedDepart, KEY_ActualDepart, KEY_DepartureQuality, set);
		update(route.getKey(), values);
	}
	
	/**
	 * Passes only the planned, actual and quality keys, so the projected arrival column is not
	 * among these values; projections change only through updateProjections and clearProjections.
	 */
	public void updateArrive(Route route, DateTimeSet set)
	{
		final ContentValues values = new ContentValues();
		putDateTimeSet(values, KEY_PlannedArrive, KEY_ActualArrive, KEY_ArrivalQuality, set);
		update(route.getKey(), values);
	}
	
	/**
	 * Like updateArrive, this passes only the planned, actual and quality keys, so the projected
	 * completion column is not among these values.
	 */
	public void updateComplete(Route route, DateTimeSet set)
	{
		final ContentValues values = new ContentValues();
		putDateTimeSet(values, KEY_PlannedComplete, KEY_ActualComplete, KEY_CompletionQuality, set);
		update(route.getKey(), values);
	}

	/**
	 * Here "active" means any row whose actual completion time is NULL, not the IsActive flag used
	 * by retrieveFirst. Any exception is logged and reported as false, and the finally block
	 * closes the cursor on every path, including the early return in the catch.
	 */
	public boolean hasActiveRoute()
	{
		boolean result = false;

		Cursor cursor = null;
		try
		{
			String whereClause = KEY_ActualComplete + " IS NULL";
			cursor = _databaseConnection.query(TABLE_NAME, new String[]{"_id"}, whereClause, null, null, null, null);
			// moveToFirst returns false on an empty cursor, so the result becomes true only when
			// at least one uncompleted row exists.
			if (cursor.moveToFirst() && cursor.getCount() > 0)
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			_logger.error("Caught an exception when determining if there was an active route, returning false", e);
			return false;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Counts rows whose IsLoaded flag is nonzero through the base queryNumEntries and reports
	 * whether there is at least one.
	 */
	public boolean hasLoadedRoute()
	{
		return queryNumEntries(KEY_IsLoaded + " <> 0", null) > 0;
	}

	/**
	 * Has two modes. In negative mode it returns the current epoch milliseconds negated, for
	 * example 1,700,000,000,000 becomes -1,700,000,000,000, without touching the database.
	 * Otherwise it returns the route's stored counter and writes back the counter plus one. It
	 * returns -1 when the row is missing or the counter is NULL. Exceptions are not caught here,
	 * but the cursor is still closed.
	 */
	public long readInternalStopIdForNewStopOnRoute(Route route)
	{
        if (_productFamilyConfig.useNegativeNumbersForDriverAddedStops()) {
            return (new Date().getTime() * -1);
        }

		long result = -1;
		Cursor cursor = null;
		try
		{
			// The same selection and arguments are reused for the update below, so the increment
			// goes to the same row that was read. The route's key value is bound as a string
			// argument.
			final String selection = String.format(Locale.US, "%s = ?", "_id");
			String[] selectionArgs = {String.valueOf(route.getKey().getValue())};

			cursor = _databaseConnection.query(TABLE_NAME, new String[]{KEY_NextInternalStopId}, selection, selectionArgs, null, null, null);
			if (cursor.moveToFirst())
			{
				if (!cursor.isNull(cursor.getColumnIndexOrThrow(KEY_NextInternalStopId)))
				{
					result = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_NextInternalStopId));

					final ContentValues values = new ContentValues();
					// With a stored value of 5001, this call returns 5001 and leaves 5002 for the
					// next stop.
					values.put(KEY_NextInternalStopId, result + 1);
					_databaseConnection.update(TABLE_NAME, values, selection, selectionArgs);
				}
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The update has no where clause, so both projected dates are written to every row in the
	 * table, not to a single route.
	 */
	public void updateProjections(Date arrive, Date complete)
	{
		final ContentValues values = new ContentValues();
		putDate(values, KEY_ProjectedComplete, complete);
		putDate(values, KEY_ProjectedArrive, arrive);
		_databaseConnection.update(TABLE_NAME, values, null, null);
	}
	
	/**
	 * Sets both projected columns to NULL on every row, again with no where clause.
	 */
	public void clearProjections()
	{
		final ContentValues values = new ContentValues();
		values.putNull(KEY_ProjectedComplete);
		values.putNull(KEY_ProjectedArrive);
		_databaseConnection.update(TABLE_NAME, values, null, null);
	}

	/**
	 * Returns the first row whose IsActive column equals the bound argument 1, with the limit set
	 * to one row, or null when none match. With no ORDER BY, the database picks the row when
	 * several match. The null projection fetches every column, as getData requires.
	 */
	@Override
	public Route retrieveFirst()
	{
		Route route = null;
		String[] selectionArgs = new String[] {"1"};
		Cursor cursor = null;
		try
		{
			cursor = _databaseConnection.query(_table, null, KEY_IsActive + " = ?", selectionArgs, null, null, null, String.valueOf(1));
			if (cursor.moveToNext())
			{
				route = getData(cursor);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return route;
	}

	/**
	 * Mirrors retrieveFirst but binds 0, so it returns the first row whose IsActive column equals
	 * 0, or null when none exists.
	 */
	public Route retrieveTenderedRoute()
	{
		Route route = null;
		String[] selectionArgs = new String[] {"0"};
		Cursor cursor = null;
		try
		{
			cursor = _databaseConnection.query(_table, null, KEY_IsActive + " = ?", selectionArgs, null, null, null, String.valueOf(1));
			if (cursor.moveToNext())
			{
				route = getData(cursor);
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return route;
	}
}
