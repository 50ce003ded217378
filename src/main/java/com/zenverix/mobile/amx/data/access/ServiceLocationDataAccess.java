/*
 * Stores service locations in a database table and copies their name, id and address text into a
 * full-text search table, where each search row's docid is the main row's _id. Writes go through
 * prepareForInsert and getCoordinateValues, which store the coordinate in millionths of a degree
 * together with radian and half-latitude sine and cosine columns; reads build entities through
 * getFromCursor. The proximity queries add getProximityExpression, a SQL expression over those
 * stored columns that gives a squared angular distance named Proximity, and getDistanceFromCursor
 * turns that back into miles. Insert, delete, deleteAll and syncLocations keep both tables in
 * step, and syncLocations picks full or differential replacement from the product family
 * configuration read in the constructor.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.Polygon;
import com.zenverix.mobile.base.spatial.SpatialConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Data access for the ServiceLocation table. The base class handles the main table, and the
 * overrides add the upkeep of the matching search table.
 */
public class ServiceLocationDataAccess extends DatabaseDataAccess<ServiceLocation>
{
    //region Constants

    public static final String TABLE_NAME = "ServiceLocation";

    public static final String KEY_ServerKey = "ServerKey";
    public static final String KEY_RegionId = "RegionId";
    public static final String KEY_LocationType = "LocationType";
    public static final String KEY_LocationId = "LocationId";
    public static final String KEY_Description = "Description";
    public static final String KEY_AddressLine1 = "AddressLine1";
    public static final String KEY_AddressLine2 = "AddressLine2";
    public static final String KEY_Region1 = "Region1";
    public static final String KEY_Region2 = "Region2";
    public static final String KEY_Region3 = "Region3";
    public static final String KEY_PostalCode = "PostalCode";
    public static final String KEY_Country = "Country";
    public static final String KEY_Latitude = "Latitude";
    public static final String KEY_Longitude = "Longitude";
    /**
     * Precomputed by getCoordinateValues so that the proximity SQL can use plain arithmetic on
     * stored values instead of per-row trigonometry.
     */
    public static final String KEY_LatitudeRadians = "LatitudeRadians";
    public static final String KEY_LongitudeRadians = "LongitudeRadians";
    /**
     * The half-latitude cosine and sine are stored so the SQL can form cos(rowHalfLat +
     * queryHalfLat) by the sum formula, which is the cosine of the mean latitude of the two
     * points.
     */
    public static final String KEY_CosHalfLatitude = "CosHalfLatitude";
    public static final String KEY_SinHalfLatitude = "SinHalfLatitude";
    public static final String KEY_PhoneNumber = "PhoneNumber";
    public static final String KEY_AlternatePhoneNumber = "AlternatePhoneNumber";
    public static final String KEY_DeliveryRadius = "DeliveryRadius";
    public static final String KEY_Url = "Url";
    public static final String KEY_UserField1 = "UserField1";
    public static final String KEY_UserField2 = "UserField2";
    public static final String KEY_UserField3 = "UserField3";
    public static final String KEY_UserField4 = "UserField4";
    public static final String KEY_UserField5 = "UserField5";
    public static final String KEY_UserField6 = "UserField6";
    public static final String KEY_LastOrderDate = "LastOrderDate";
	public static final String KEY_ServiceArea = "ServiceArea";
	
	/**
     * This is a pseudo column used to store the distance between a provided geo-coordinate and the service location.
     */
    public static final String KEY_Proximity = "Proximity";

    /**
     * Full-text search companion table. Its docid must equal the ServiceLocation _id, because the
     * deletes and the MATCH join pair rows on that equality.
     */
    public static final String SEARCH_TABLE_NAME = "ServiceLocationSearch";
    public static final String SEARCH_TABLE_KEY = "docid";

    /**
     * Read once per instance; syncLocations branches on it.
     */
    private final IProductFamilyConfiguration _productFamilyConfig;

    //endregion Constants


	//region Constructor
	public ServiceLocationDataAccess(DatabaseConnection databaseConnection)
	{
		super(databaseConnection, TABLE_NAME);

		_productFamilyConfig = ConfigurationManager.getInstance().getProductFamily().getConfiguration();
	}

	//endregion Constructor


	//region DatabaseDataAccess<ServiceLocation> Overrides

    @Override
    public ServiceLocation getData(Cursor cursor)
    {
        return getFromCursor(cursor);
    }

    @Override
    public ContentValues prepareForInsert(ServiceLocation obj)
    {
        ContentValues cv = new ContentValues();

        // A missing server key is stored as SQL NULL, and setIdentityValues then leaves the
        // identity's server key unset when it reads the row back.
        if (obj.getServerKey().hasValue())
            cv.put(KEY_ServerKey, obj.getServerKey().getValue());
        else
            cv.putNull(KEY_ServerKey);

        cv.put(KEY_RegionId, obj.getRegion());
        cv.put(KEY_LocationType, obj.getType());
        cv.put(KEY_LocationId, obj.getId());
        cv.put(KEY_Description, obj.getName());
        cv.put(KEY_LocationType, obj.getType());
        
        cv.put(KEY_AddressLine1, obj.getAddress().getLine1());
        cv.put(KEY_AddressLine2, obj.getAddress().getLine2());
        cv.put(KEY_Region1, obj.getAddress().getRegion1());
        cv.put(KEY_Region2, obj.getAddress().getRegion2());
        cv.put(KEY_Region3, obj.getAddress().getRegion3());
        cv.put(KEY_PostalCode, obj.getAddress().getPostalCode());
        cv.put(KEY_Country, obj.getAddress().getCountry());

        cv.put(KEY_PhoneNumber, obj.getPhoneNumber().toString());
        cv.put(KEY_AlternatePhoneNumber, obj.getAlternatePhoneNumber().toString());
        cv.put(KEY_Url, obj.getUrl());

        // Adds the integer coordinate plus the four derived radian and trig columns. If these are
        // skipped, the row's Proximity cannot be computed correctly.
        cv.putAll(getCoordinateValues(obj.getCoordinate()));
        cv.put(KEY_DeliveryRadius, obj.getDeliveryRadius());

        cv.put(KEY_UserField1, obj.getUserDefined().getField1());
        cv.put(KEY_UserField2, obj.getUserDefined().getField2());
        cv.put(KEY_UserField3, obj.getUserDefined().getField3());
        cv.put(KEY_UserField4, obj.getUserDefined().getField4());
        cv.put(KEY_UserField5, obj.getUserDefined().getField5());
        cv.put(KEY_UserField6, obj.getUserDefined().getField6());

		// Stored as text through Polygon.toString, and read back in getFromCursor through
		// Polygon.fromString, so the two must stay symmetric.
		cv.put(KEY_ServiceArea, Polygon.toString(obj.getServiceArea()));
		
        putDate(cv, KEY_LastOrderDate, obj.getLastOrderDate());

        return cv;
    }

    @Override
    public void insert(ServiceLocation obj)
    {
        // The base insert runs first. The search row's docid is taken from obj.getKey(), so that
        // key must hold the new row's _id by the time the base insert returns.
        super.insert(obj);

        ContentValues searchValues = new ContentValues();
        searchValues.put(SEARCH_TABLE_KEY, obj.getKey().getValue());
        searchValues.put(KEY_Description, obj.getName());
        searchValues.put(KEY_LocationId, obj.getId());
        searchValues.put(KEY_AddressLine1, obj.getAddress().getLine1());
        searchValues.put(KEY_AddressLine2, obj.getAddress().getLine2());
        searchValues.put(KEY_Region1, obj.getAddress().getRegion1());
        // Only these address parts are searchable. Region2, Region3, Country and the user fields
        // are not copied into the search table.
        searchValues.put(KEY_PostalCode, obj.getAddress().getPostalCode());

        _databaseConnection.insert(SEARCH_TABLE_NAME, searchValues);
    }

    @Override
    public void delete(PrimaryKey key)
    {
        super.delete(key);

        // Removes the search row whose docid equals the deleted _id, so full-text matches do not
        // point at missing locations.
        _databaseConnection.delete(SEARCH_TABLE_NAME, SEARCH_TABLE_KEY + "=?", new String[] { String.valueOf(key.getValue()) });
    }

    @Override
    public void deleteAll()
    {
        super.deleteAll();

        // With a null where clause, every search row is removed, matching the full clear of the
        // main table.
        _databaseConnection.delete(SEARCH_TABLE_NAME, null, null);
    }

    //endregion DatabaseDataAccess<ServiceLocation> Overrides


	//region Public Methods

    public static ServiceLocation getFromCursor(Cursor cursor)
    {
        // Static so that callers holding any cursor over this table can build entities. Every
        // column read below must be present, since getColumnIndexOrThrow throws
        // IllegalArgumentException for a missing name.
        ServiceLocation obj = new ServiceLocation();

        obj.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
        setIdentityValues(cursor, obj);

        obj.getAddress().setLine1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AddressLine1)));
        obj.getAddress().setLine2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AddressLine2)));
        obj.getAddress().setRegion1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Region1)));
        obj.getAddress().setRegion2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Region2)));
        obj.getAddress().setRegion3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Region3)));
        obj.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PostalCode)));
        obj.getAddress().setCountry(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Country)));

        // Latitude and longitude come back as integers in millionths of a degree. The derived
        // radian and trig columns are not read, because they exist only for SQL.
        obj.getCoordinate().setLatitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Latitude)));
        obj.getCoordinate().setLongitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Longitude)));

        obj.setPhoneNumber(new PhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PhoneNumber))));
        obj.setAlternatePhoneNumber(new PhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AlternatePhoneNumber))));

        obj.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Url)));
        obj.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

        obj.getUserDefined().setField1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField1)));
        obj.getUserDefined().setField2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField2)));
        obj.getUserDefined().setField3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField3)));
        obj.getUserDefined().setField4(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField4)));
        obj.getUserDefined().setField5(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField5)));
        obj.getUserDefined().setField6(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField6)));

        obj.setDeliveryRadius(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_DeliveryRadius)));
		obj.setServiceArea(Polygon.fromString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ServiceArea))));
		
        obj.setLastOrderDate(getDate(cursor, KEY_LastOrderDate));

        return obj;
    }

    /**
     * Retrieves the distance (in miles) from a given geo-coordinate to a given service location.
     *
     * @param cursor Cursor that contains a ServiceLocation and results from getProximityExpression.
     * @return Distance between geo-coordinates, in miles. Can be null if no distance could be computed.
     * @see #getProximityExpression(com.zenverix.mobile.base.spatial.Coordinate) 
     */
    public static Double getDistanceFromCursor(Cursor cursor)
    {
        int proximityIndex = cursor.getColumnIndex(KEY_Proximity);
        if (proximityIndex > -1)
            return Math.sqrt(cursor.getDouble(proximityIndex)) * SpatialConstants.MilesPerRadian;
        
        return null;
    }

    public ServiceLocation retrieveForIdentity(ServiceLocationIdentity identity)
    {
        ServiceLocation location = null;
        Cursor cursor = null;
        try
        {
            // Matching prefers the server key. Without one, the region, type and id triple must
            // match all three columns.
            if (identity.getServerKey().hasValue())
            {
                String criteria = String.format(Locale.US, "%s = ?", KEY_ServerKey);
                cursor = _databaseConnection.query(TABLE_NAME, null, criteria,
                        new String[]{String.valueOf(identity.getServerKey().getValue())}, null, null,
                        null);
            }
            else
            {
                String criteria = String.format(Locale.US, "%s = ? AND %s = ? AND %s = ?", KEY_RegionId, KEY_LocationType, KEY_LocationId);
                cursor = _databaseConnection.query(TABLE_NAME, null, criteria, new String[] { identity.getRegion(), identity.getType(), identity.getId() }, null, null, null);
            }

            // Only the first matching row is used. If no row matches, null is returned.
            if (cursor.moveToFirst())
                location = getData(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return location;
    }

	public void updateCoordinate(ServiceLocation location, Coordinate coordinate)
	{
		// getIdentityCriteria and getIdentityArgs choose the same key, so the placeholders and
		// arguments line up. Only the six coordinate columns are changed.
		_databaseConnection.update(TABLE_NAME, getCoordinateValues(coordinate), getIdentityCriteria(location), getIdentityArgs(location));

        // The same location and coordinate are then passed to StopDataAccess.updateCoordinate.
        new StopDataAccess(_databaseConnection).updateCoordinate(location, coordinate);
	}

	public ArrayList<String> getLocationTypes()
	{
		ArrayList<String> locationTypes = new ArrayList<String>();

		Cursor cursor = null;
		try
        {
			// Grouping and ordering on LocationType give each type once, in ascending order.
			cursor = _databaseConnection.query(TABLE_NAME, new String[] { KEY_LocationType }, null, null, KEY_LocationType, null, KEY_LocationType);

			while (cursor.moveToNext())
            {
				// Rows with a NULL type are skipped, so the list holds only real type strings.
				if (!cursor.isNull(0))
					locationTypes.add(cursor.getString(0));
			}
		}
		finally
		{
			if (cursor != null)
                cursor.close();
		}

		return locationTypes;
	}

    public List<ServiceLocationIdentity> getKnownIdentities()
    {
        List<ServiceLocationIdentity> identities = new ArrayList<ServiceLocationIdentity>();

        Cursor cursor = null;
        try
        {
            // Only the identity columns are fetched, which are exactly those setIdentityValues
            // reads.
            cursor = _databaseConnection.query(TABLE_NAME,
                    new String[] {KEY_ServerKey, KEY_RegionId, KEY_LocationType, KEY_LocationId}, null,
                    null, null, null, null);

            while (cursor.moveToNext())
            {
                ServiceLocationIdentity identity = new ServiceLocationIdentity();
                setIdentityValues(cursor, identity);

                identities.add(identity);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return identities;
    }

    public void syncLocations(List<ServiceLocation> allLocations, List<ServiceLocation> changedLocations, List<ServiceLocationIdentity> removedLocations)
    {
        // Both statements take the same three arguments, so one whereArgs array is refilled and
        // bound for each pair of calls.
        String deleteStatement = String.format(Locale.US,"DELETE FROM %1$s WHERE %2$s = ? AND %3$s = ? AND %4$s = ?", TABLE_NAME, KEY_RegionId,
                KEY_LocationType, KEY_LocationId);
        // The search-table delete finds docids through a subquery on the main table, so it must
        // run before the main-table delete. Reversed, the subquery would find nothing and the
        // search rows would remain.
        String searchDeleteStatement = String.format(Locale.US, "DELETE FROM %1$s WHERE %2$s IN (SELECT _id FROM %3$s WHERE %4$s = ? AND %5$s = ? AND %6$s = ?)",
                SEARCH_TABLE_NAME, SEARCH_TABLE_KEY, TABLE_NAME, KEY_RegionId, KEY_LocationType, KEY_LocationId);
        Object[] whereArgs = new Object[3];

        // Differential mode removes the listed removed locations, then deletes and reinserts each
        // changed location by its region, type and id triple.
        if (_productFamilyConfig.isDifferentialServiceLocationUpdateSupported())
        {
            for (ServiceLocationIdentity location : removedLocations)
            {
                whereArgs[0] = location.getRegion();
                whereArgs[1] = location.getType();
                whereArgs[2] = location.getId();
                _databaseConnection.execRaw(searchDeleteStatement, whereArgs);
                _databaseConnection.execRaw(deleteStatement, whereArgs);
            }

            for (ServiceLocation location : changedLocations)
            {
                whereArgs[0] = location.getRegion();
                whereArgs[1] = location.getType();
                whereArgs[2] = location.getId();
                _databaseConnection.execRaw(searchDeleteStatement, whereArgs);
                _databaseConnection.execRaw(deleteStatement, whereArgs);

                insert(location);
            }
        }
        else
        {
            // Delete every known service location that shares a server key with an incoming location,
            // then do a regular batch insert.
            List<ServiceLocationIdentity> existingIdentities = getKnownIdentities();
            // Each incoming location is compared with every existing identity (n×m comparisons).
            // Matches are deleted by the existing row's triple, so a location whose triple changed
            // under the same server key is still cleared.
            for (ServiceLocation location : allLocations)
            {
                for (ServiceLocationIdentity identity : existingIdentities)
                {
                    if (location.getServerKey().getValue() == identity.getServerKey().getValue())
                    {
                        whereArgs[0] = identity.getRegion();
                        whereArgs[1] = identity.getType();
                        whereArgs[2] = identity.getId();
                        _databaseConnection.execRaw(searchDeleteStatement, whereArgs);
                        _databaseConnection.execRaw(deleteStatement, whereArgs);
                    }
                }
            }
        }

        // Runs after either branch, passing every location in allLocations to insertAll.
        insertAll(allLocations);
    }

    public Cursor selectAllForList(String typeForSearch, List<String> typesToExclude, Location currentLocation, String searchText, LocationSortOption locationSort)
    {
        List<String> whereArgs = new ArrayList<String>();

        String whereClause = null;

        // Each excluded type adds one "LocationType<>?" joined by AND. For example, exclusions [A,
        // B] plus typeForSearch C give "LocationType<>? AND LocationType<>? AND LocationType=?"
        // with arguments [A, B, C].
        if (typesToExclude != null && typesToExclude.size() > 0)
        {
            StringBuilder typeExclusion = new StringBuilder();
            for (int i = 0; i < typesToExclude.size(); i++)
            {
                if (i != 0)
                    typeExclusion.append(" AND ");
                typeExclusion.append(KEY_LocationType);
                typeExclusion.append("<>?");
            }

            whereClause = typeExclusion.toString();
            whereArgs.addAll(typesToExclude);
        }

        if (typeForSearch != null)
        {
            whereClause = ((whereClause != null) ? whereClause + " AND " : "") + KEY_LocationType + "=?";
            whereArgs.add(typeForSearch);
        }

        String tableSources;
        // Text search joins the search table as alias s on docid = _id. MATCH against the table
        // name is the SQLite full-text form that searches all of its columns.
        if (searchText != null)
        {
            whereClause = ((whereClause != null) ? whereClause + " AND " : "") +
                    String.format(Locale.US, "s.%1$s MATCH ? AND s.%2$s = %3$s", SEARCH_TABLE_NAME, SEARCH_TABLE_KEY, "_id");
            whereArgs.add(searchText);
            tableSources = TABLE_NAME + "," + SEARCH_TABLE_NAME + " s";
        }
        else
            tableSources = TABLE_NAME;

        String[] columns;
        String sortOrder;

        switch (locationSort)
        {
            case Alphabetically:
                columns = null;
                // Qualified with the table name because, when the search table is joined,
                // Description also exists there and an unqualified name would be ambiguous.
                sortOrder = TABLE_NAME + "." + KEY_Description;
                break;

            case LastOrderDate:
                columns = null;
                sortOrder = KEY_LastOrderDate + " DESC";
                break;

            case Proximity:
                // Proximity sorting needs a current location. When it is null, control falls
                // through to the default case and the results are unsorted.
                if (currentLocation != null)
                {
                    columns = new String[] { "*", getProximityExpression(currentLocation.getLatitude(), currentLocation.getLongitude()) };
                    sortOrder = KEY_Proximity;
                    break;
                }
            default:
                columns = null;
                sortOrder = null;
                break;
        }

        // The returned cursor is left open. The caller must close it.
        return _databaseConnection.query(tableSources, columns, whereClause, whereArgs.toArray(new String[0]), null, null, sortOrder);
    }

    public enum LocationSortOption
    {
        Alphabetically,
        Proximity,
        LastOrderDate
    }

    /**
     * Returns null, not an empty cursor, when the coordinate is null or maxPins is 0. Otherwise
     * maxPins becomes the SQL LIMIT, and the caller owns and must close the cursor.
     */
    public Cursor selectClosestLocations(Coordinate coordinate, int maxPins, String[] typesToSkip)
    {
        Cursor cursor = null;

        if (coordinate != null && maxPins != 0)
        {
            String whereQuery = null;
            String[] typeParams = null;

            if (typesToSkip != null && typesToSkip.length > 0)
            {
                StringBuilder typeExclusion = new StringBuilder();
                for (int n = 0; n < typesToSkip.length; n++)
                {
                    if (n != 0)
                        typeExclusion.append(" AND ");

                    typeExclusion.append(KEY_LocationType);
                    typeExclusion.append("<>?");
                }

                whereQuery = typeExclusion.toString();
                typeParams = typesToSkip;
            }

            // The Proximity alias lets the query sort by distance, and it lets
            // getDistanceFromCursor read the value from the same cursor.
            cursor = _databaseConnection.query(TABLE_NAME, new String[]{"*", getProximityExpression(coordinate)}, whereQuery, typeParams, null, null, KEY_Proximity, String.valueOf(maxPins));
        }

        return cursor;
    }

    /**
     * Same query as selectClosestLocations, but the rows are built into entities and the cursor is
     * closed here. Returns null when the coordinate is null or maxPins is 0.
     */
    public List<ServiceLocation> retrieveClosestLocations(Coordinate coordinate, int maxPins, String[] typesToSkip)
    {
		List<ServiceLocation> items = null;
		
		if (coordinate != null && maxPins != 0)
		{
			String whereQuery = null;
			String[] typeParams = null;

			if (typesToSkip != null && typesToSkip.length > 0)
			{
				StringBuilder typeExclusion = new StringBuilder();
				for (int n = 0; n < typesToSkip.length; n++)
				{
					if (n != 0)
						typeExclusion.append(" AND ");

					typeExclusion.append(KEY_LocationType);
					typeExclusion.append("<>?");
				}

				whereQuery = typeExclusion.toString();
				typeParams = typesToSkip;
			}

            Cursor cursor = _databaseConnection.query(TABLE_NAME, new String[] { "*", getProximityExpression(coordinate) }, whereQuery, typeParams, null, null, KEY_Proximity, String.valueOf(maxPins));
            try
            {
                items = getAll(cursor);
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
		}

		return items;
	}

	//Retrieves a list of service locations that the supplied coordinate is inside the DeliveryRadius of.
	public List<ServiceLocation> retrieveLocationsInRange(Coordinate coordinate)
	{
		List<ServiceLocation> locationList = null;
		
		if(coordinate != null)
		{
			double scale = 1.5651254958188891E07;
			// Keeps rows whose squared angular distance is below the squared DeliveryRadius
			// divided by a fixed scale. Both sides stay squared, so no square root is needed in
			// SQL.
			String whereQuery = String.format(Locale.US, "%1$s < (%2$s * %2$s / %3$f)", KEY_Proximity, KEY_DeliveryRadius, scale);
	 
	        // The same proximity expression also orders the matches from nearest to farthest.
	        Cursor cursor = _databaseConnection.query(TABLE_NAME, new String[] { "*", getProximityExpression(coordinate) }, whereQuery, null, null, null, KEY_Proximity);
	        
	        try
	        {
	        	locationList = getAll(cursor);
	        }
	        finally
	        {
	        	if (cursor != null)
	        		cursor.close();
	        }
		}
		
		return locationList;
	}

    //endregion Public Methods


    //region Private Methods

    private static String getProximityExpression(Coordinate coordinate)
    {
        // Turns the stored integer units into decimal degrees for the double overload. The
        // overload takes degrees and converts them itself.
        return getProximityExpression((double)coordinate.getLatitude() / SpatialConstants.MillionthsToDecimalDegreesFactor, (double)coordinate.getLongitude() / SpatialConstants.MillionthsToDecimalDegreesFactor);
    }

    /**
     * Builds the squared equirectangular distance dLat² + (dLon·cos meanLat)², where the cosine
     * comes from the stored half-latitude columns and this point's cx and sx. For a query at (0,
     * 0), cx=1 and sx=0, so the expression becomes LatitudeRadians² +
     * (LongitudeRadians·CosHalfLatitude)².
     */
    private static String getProximityExpression(double latitude, double longitude)
    {
        double x = Math.toRadians(latitude);
        double y = Math.toRadians(longitude);

        double cx = Math.cos(x / 2);
        double sx = Math.sin(x / 2);

        // The point's values are embedded as literal numbers formatted with Locale.US, so the
        // decimal separator is always a dot. The bracketed alias names the result column
        // Proximity.
        return String.format(Locale.US, "("
                + "(%2$s - %3$s) * (%2$s - %3$s)"
                + " +"
                + "((%4$s - %5$s) * (%6$s * %7$s - %8$s * %9$s))*((%4$s - %5$s) * (%6$s * %7$s - %8$s * %9$s))) [" + KEY_Proximity + "]",
                TABLE_NAME, String.valueOf(x), KEY_LatitudeRadians, String.valueOf(y), KEY_LongitudeRadians, KEY_CosHalfLatitude, String.valueOf(cx), KEY_SinHalfLatitude, String.valueOf(sx));
    }

	private static ContentValues getCoordinateValues(Coordinate coordinate)
	{
		ContentValues cv = new ContentValues();
		
		// The raw integers are stored unchanged in the Latitude and Longitude columns for
		// getFromCursor to read back.
		int lat = coordinate.getLatitude();
		int lng = coordinate.getLongitude();
		
		// Coordinates are stored in millionths of a degree
		double x = coordinate.getLatitude() / 5.7295779513082325E07;
		double y = coordinate.getLongitude() / 5.7295779513082325E07;
        double cx = Math.cos(x / 2);
        double sx = Math.sin(x / 2);

		cv.put(KEY_Latitude, lat);
		cv.put(KEY_Longitude, lng);
		cv.put(KEY_LatitudeRadians, x);
		cv.put(KEY_LongitudeRadians, y);
		cv.put(KEY_CosHalfLatitude, cx);
		cv.put(KEY_SinHalfLatitude, sx);
		
		return cv;
	}

    private static void setIdentityValues(Cursor cursor, ServiceLocationIdentity identity)
    {
        // Shared by getFromCursor and getKnownIdentities. The cursor must contain the server key,
        // region, type and id columns.
        if (cursor == null || identity == null)
            throw new IllegalArgumentException("cursor and identity arguments must both be non-null");

        if (!cursor.isNull(cursor.getColumnIndexOrThrow(KEY_ServerKey)))
            identity.setServerKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ServerKey))));

        identity.setRegion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
        identity.setType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationType)));
        identity.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationId)));
    }

    private static String getIdentityCriteria(ServiceLocationIdentity identity)
    {
        // The order of preference is local _id, then server key, then the triple. getIdentityArgs
        // must follow the same order so that the number of placeholders equals the number of
        // arguments.
        if (identity instanceof ServiceLocation && ((ServiceLocation)identity).getKey().hasValue())
            return "_id=?";
        else if (identity.getServerKey().hasValue())
            return KEY_ServerKey + "=?";
        else
            return KEY_RegionId + "=? AND " + KEY_LocationType + "=? AND " + KEY_LocationId + "=?";
    }

    private static String[] getIdentityArgs(ServiceLocationIdentity identity)
    {
        // For example, a ServiceLocation with key 7 gives ["7"] for "_id=?". An identity with no
        // key and no server key gives [region, type, id] for the three-placeholder form.
        if (identity instanceof ServiceLocation)
        {
            ServiceLocation location = (ServiceLocation)identity;
            if (location.getKey().hasValue())
                return new String[] { String.valueOf(location.getKey().getValue()) };
        }

        if (identity.getServerKey().hasValue())
            return new String[] { String.valueOf(identity.getServerKey().getValue()) };
        else
            return new String[] { identity.getRegion(), identity.getType(), identity.getId() };
    }

    //endregion Private Methods
}
