/*
 * Records when routes served a location and finds those records again. Each row stores the route's
 * region, identifier, date and internal stop number, the served location's region, type and
 * identifier, the actual arrival time and a delivery-route flag. A single record can be looked up
 * by its route stop, and all records for a location can be fetched as a raw cursor or deleted by
 * the same location identity. getFromCursor is the shared row mapper for all of these.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.LocationServiceHistory;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;

import java.util.Locale;

public class ServiceHistoryDataAccess extends DatabaseDataAccess<LocationServiceHistory> {

	public ServiceHistoryDataAccess(DatabaseConnection databaseConnection) {
		super(databaseConnection, TABLE_NAME);
	}

	public static final String TABLE_NAME = "ServiceHistory";
	public static final String KEY_RegionId = "RegionId";
	public static final String KEY_RouteId = "RouteId";
	public static final String KEY_RouteDate = "RouteDate";
	public static final String KEY_InternalStopId = "InternalStopId";
	public static final String KEY_LocationRegionId = "LocationRegionId";
	public static final String KEY_LocationType = "LocationType";
	public static final String KEY_LocationId = "LocationId";
	/**
	 * The constant name and its column text differ, and the table column is the text ActualArrive
	 * held here.
	 */
	public static final String KEY_ActualArrival = "ActualArrive";
	public static final String KEY_IsDeliveryRoute = "IsDeliveryRoute";

	@Override
	protected ContentValues prepareForInsert(LocationServiceHistory data) {
		ContentValues values = new ContentValues();
		values.put(KEY_RegionId, data.getRegion().getId());
		values.put(KEY_RouteId, data.getRouteId());
		values.put(KEY_InternalStopId, data.getInternalStopId());
		values.put(KEY_LocationRegionId, data.getLocationIdentity().getRegion());
		values.put(KEY_LocationType, data.getLocationIdentity().getType());
		values.put(KEY_LocationId, data.getLocationIdentity().getId());
		// Both dates go through the base class helper. The lookup in
		// retrieveServiceHistoryWithIdentity binds the route date as epoch milliseconds, so it
		// matches only rows whose RouteDate holds that same number.
		putDate(values, KEY_RouteDate, data.getRouteDate());
		putDate(values, KEY_ActualArrival, data.getActualArrival());
		putBoolean(values, KEY_IsDeliveryRoute, data.isDeliveryRoute());
		return values;
	}

	@Override
	protected LocationServiceHistory getData(Cursor cursor) {
		return getFromCursor(cursor);
	}
	
	/**
	 * Public and static, so any cursor over this table, such as the one
	 * retrieveAllForServiceLocation returns, can be mapped without an instance. The row _id is not
	 * read.
	 */
	public static LocationServiceHistory getFromCursor(Cursor cursor) {
		LocationServiceHistory serviceHistory = new LocationServiceHistory();
		
		serviceHistory.setActualArrival(getDate(cursor, KEY_ActualArrival));
		serviceHistory.setIsDeliveryRoute(getBoolean(cursor, KEY_IsDeliveryRoute));
		serviceHistory.setRegion(new Region(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId))));
		serviceHistory.setRouteDate(getDate(cursor, KEY_RouteDate));
		serviceHistory.setRouteId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RouteId)));
		// The stop id is read as text and parsed, so a stored "42" gives the Integer 42. An empty,
		// null or non-numeric value throws NumberFormatException.
		serviceHistory.setInternalStopId(Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_InternalStopId))));
		
		ServiceLocationIdentity identity = new ServiceLocationIdentity();
		identity.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationId)));
		identity.setRegion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationRegionId)));
		identity.setType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationType)));
		
		serviceHistory.setLocationIdentity(identity);
		
		return serviceHistory;
	}

	/**
	 * Finds the stored record with the same region, route date, route and stop number as the given
	 * entity, and returns a new object read from that row, or null when none exists. The region
	 * and route date must be non-null, because both are dereferenced to build the arguments.
	 */
	public LocationServiceHistory retrieveServiceHistoryWithIdentity(LocationServiceHistory serviceHistory) {
		LocationServiceHistory data = null;
		Cursor cursor = null;
		
		try {
			// The trailing "1" limits the result to one row, so when several rows match, only the
			// first one returned is used.
			cursor = _databaseConnection.query(
                TABLE_NAME,
                null,
				String.format(Locale.US, "%s=? AND %s=? AND %s=? AND %s=?", KEY_RegionId, KEY_RouteDate, KEY_RouteId, KEY_InternalStopId),
				new String[]{serviceHistory.getRegion().getId(),
						String.valueOf(serviceHistory.getRouteDate().getTime()),
						serviceHistory.getRouteId(),
						String.valueOf(serviceHistory.getInternalStopId())},
                null,
				null,
				null,
				"1");
			
			if(cursor.moveToFirst())
			{
				data = getFromCursor(cursor);
			}
			
		} finally {
			if(cursor != null)
			{
				cursor.close();
			}
		}
		
		return data;
	}

    /**
     * Returns the open cursor unread, so the caller owns it and must close it; its rows can be
     * mapped with getFromCursor.
     */
    public Cursor retrieveAllForServiceLocation(ServiceLocationIdentity serviceLocationIdentity){
        return _databaseConnection.query(
                TABLE_NAME,
                null,
				String.format(Locale.US, "%s=? AND %s=? AND %s=?", KEY_LocationRegionId, KEY_LocationType, KEY_LocationId),
				new String[]{serviceLocationIdentity.getRegion(),
                    serviceLocationIdentity.getType(),
						serviceLocationIdentity.getId()},
                null,
				null,
                null
        );
    }

    /**
     * Removes every history row for the location's region, type and identifier, whatever the route
     * or date.
     */
    public void deleteHistoryForLocation(ServiceLocationIdentity serviceLocationIdentity)
    {
        _databaseConnection.delete(
                TABLE_NAME,
                String.format(Locale.US,"%s=? AND %s=? AND %s=?", KEY_LocationRegionId, KEY_LocationType, KEY_LocationId),
                new String[]{serviceLocationIdentity.getRegion(),
                        serviceLocationIdentity.getType(),
                        serviceLocationIdentity.getId()}
        );
    }
}
