/*
 * Saves location fixes to the LocationHistory table and reads back only rows whose Validity column
 * holds the Valid name. prepareForInsert writes the validity as text, and getData rebuilds the
 * enum from it with valueOf. Readers either walk rows by ascending _id, take the newest by _id
 * descending with a row limit, or select a Time range in chronological order. Every reader closes
 * its cursor in a finally block and returns detached entity objects.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.spatial.LocationValidity;

import java.util.ArrayList;
import java.util.Date;

public class LocationDataAccess extends DatabaseDataAccess<LocationWithDetails>
{
    public final static String TABLE_NAME = "LocationHistory";
    public final static String KEY_PROVIDER = "Provider";
    public final static String KEY_RECEIVED = "Received";
    public final static String KEY_TIME = "Time";
    public final static String KEY_LATITUDE = "Latitude";
    public final static String KEY_LONGITUDE = "Longitude";
    public final static String KEY_ALTITUDE = "Altitude";
    public final static String KEY_SPEED = "Speed";
    public final static String KEY_BEARING = "Bearing";
    public final static String KEY_ACCURACY = "Accuracy";
    public final static String KEY_SATELLITES = "Satellites";
    public final static String KEY_VALIDITY = "Validity";
    public final static String KEY_WAS_USED_FOR_DISTANCE = "WasUsedForDistance";
    public final static String KEY_WAS_QUEUED = "WasQueued";

    public LocationDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }

    public LocationWithDetails getNextValidLocation(long after)
    {
        LocationWithDetails data = null;
        Cursor cursor = null;
        try
        {
            // Finds the first valid fix with an _id strictly greater than the given one, ordered
            // by _id with a limit of 1. With after = 10, where row 11 is invalid and row 12 is
            // valid, row 12 is returned; null means there is no later valid row.
            cursor = _databaseConnection.query(TABLE_NAME, null,
                                               String.format("%1$s > ? AND %2$s = ?", "_id", KEY_VALIDITY),
                                               new String[] { String.valueOf(after), String.valueOf(LocationValidity.Valid) },
                                               null, null, "_id", "1");

            // On a fresh cursor, moveToNext moves to the first row, so this reads the single
            // limited result if there is one.
            if (cursor.moveToNext())
            {
                data = getData(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return data;
    }

    /***
     * Returns list of "K" or fewer locations starting with the location with the greatest ID
     */
    public ArrayList<LocationWithDetails> getLastLocations(int k)
    {
        // Returns an empty list when no valid rows exist. With k = 3 and valid rows 1 to 5, the
        // list holds rows 5, 4 and 3 in that order.
        ArrayList<LocationWithDetails> latestLocations = new ArrayList<>();

        // The query runs before try, so if it throws there is no cursor to close; the limit is
        // passed as the text form of k.
        Cursor cursor = _databaseConnection.query(TABLE_NAME, null, KEY_VALIDITY +" =?",  new String[]{String.valueOf(LocationValidity.Valid)},
                                                  null, null, "_id DESC", String.valueOf(k));

        try
        {
            while (cursor.moveToNext())
            {
                LocationWithDetails loc = getData(cursor);
                latestLocations.add(loc);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return latestLocations;
    }

    /***
     * This function returns the 1 location with the greatest ID
     */
    public LocationWithDetails getLastLocation()
    {
        // Same query as getLastLocations with a limit of 1, but it returns null instead of an
        // empty list when nothing is valid.
        LocationWithDetails loc = null;
        Cursor cursor = _databaseConnection.query(TABLE_NAME, null, KEY_VALIDITY +" =?",  new String[]{String.valueOf(LocationValidity.Valid)},
                                                  null, null, "_id DESC", "1");

        try
        {
            if (cursor.moveToNext())
            {
                loc = getData(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return loc;
    }

    public LocationWithDetails getLastDistanceLocation()
    {
        LocationWithDetails location = null;
        // Selects the newest valid fix whose WasUsedForDistance value is not 0, that is, one that
        // was flagged when stored.
        Cursor cursor = _databaseConnection.query(TABLE_NAME, null,
                String.format("%s=? AND %s<>?", KEY_VALIDITY, KEY_WAS_USED_FOR_DISTANCE),
                new String[]{String.valueOf(LocationValidity.Valid), String.valueOf(0)},
                null, null, "_id DESC", "1");

        try
        {
            if (cursor.moveToNext())
            {
                location = getData(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return location;
    }

    public ArrayList<LocationWithDetails> getLocationsForInterval(Date startTime, Date endTime)
    {
        ArrayList<LocationWithDetails> locations = new ArrayList<>();

        // The clause starts with the validity test, and each optional bound appends both its text
        // and its argument. This keeps placeholders and selectionArgs aligned whichever of the two
        // dates is null.
        StringBuilder sbClause = new StringBuilder(KEY_VALIDITY + "= ?");
        ArrayList<String> alSelectionArgs = new ArrayList<>();

        alSelectionArgs.add(String.valueOf(LocationValidity.Valid));
        if (startTime != null)
        {
            // The start bound is exclusive: a fix whose Time equals startTime is left out.
            sbClause.append(" AND ").append(KEY_TIME).append("> ?");
            alSelectionArgs.add(Long.toString(startTime.getTime()));
        }
        if (endTime != null)
        {
            // The end bound is inclusive. With start 1000 and end 2000, fixes at 2000 are returned
            // and fixes at 1000 are not; null for both gives every valid fix.
            sbClause.append(" AND ").append(KEY_TIME).append("<= ?");
            alSelectionArgs.add(Long.toString(endTime.getTime()));
        }

        // The results are ordered by Time ascending rather than by _id, so they follow the
        // recorded fix time.
        Cursor cursor = _databaseConnection.query(TABLE_NAME, null, sbClause.toString(), alSelectionArgs.toArray(new String[0]),
                null, null, KEY_TIME);

        try
        {
            while (cursor.moveToNext())
            {
                LocationWithDetails loc = getData(cursor);
                locations.add(loc);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return locations;
    }

    @Override
    protected ContentValues prepareForInsert(LocationWithDetails data)
    {
        ContentValues v = new ContentValues();
        v.put(KEY_PROVIDER, data.getProvider());
        v.put(KEY_RECEIVED, data.getReceived());
        v.put(KEY_TIME, data.getTime());
        v.put(KEY_LATITUDE, data.getLatitude());
        v.put(KEY_LONGITUDE, data.getLongitude());
        v.put(KEY_ALTITUDE, data.getAltitude());
        v.put(KEY_SPEED, data.getSpeed());
        v.put(KEY_BEARING, data.getBearing());
        v.put(KEY_ACCURACY, data.getAccuracy());
        v.put(KEY_SATELLITES, data.getSatellites());
        // getData restores this with LocationValidity.valueOf, so the stored text must be the
        // constant's name. A value not matching any constant makes that read throw.
        v.put(KEY_VALIDITY, data.getValidity().toString());
        // The two flags are written as booleans and read back in getData as integers compared with
        // 0.
        v.put(KEY_WAS_USED_FOR_DISTANCE, data.wasUsedForDistance());
        v.put(KEY_WAS_QUEUED, data.wasQueued());
        return v;
    }

    @Override
    protected LocationWithDetails getData(Cursor cursor)
    {
        LocationWithDetails location = new LocationWithDetails(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PROVIDER)));
        // _id is read with getInt, so the entity id holds the row id as an int.
        location.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        location.setReceived(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_RECEIVED)));
        location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_TIME)));
        location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_LATITUDE)));
        location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_LONGITUDE)));
        location.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_ALTITUDE)));
        location.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow(KEY_SPEED)));
        location.setBearing(cursor.getFloat(cursor.getColumnIndexOrThrow(KEY_BEARING)));
        location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow(KEY_ACCURACY)));
        location.setSatellites(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SATELLITES)));
        String validityName = cursor.getString(cursor.getColumnIndexOrThrow(KEY_VALIDITY));
        // The same text is compared against String.valueOf(LocationValidity.Valid) in every query
        // filter.
        location.setValidity(LocationValidity.valueOf(validityName));

        location.setWasUsedForDistance(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_WAS_USED_FOR_DISTANCE)) != 0);
        location.setWasQueued(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_WAS_QUEUED)) != 0);

        return location;
    }
}
