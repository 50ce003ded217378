/*
 * Stores stationary points (coordinate, start and end time, description, ignored flag and
 * unknown-stop key) in one table. Their links to stops go in a cross-reference table, with one row
 * per stop id and point id pair. getData runs a second query for each point to load its linked
 * stop ids. insert and update replace a point's links by deleting all of them and inserting one
 * per entry in the entity's list. Query helpers select points with no links, points with no stored
 * end time, and the completed point with the latest end time.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StationaryPointDataAccess extends DatabaseDataAccess<StationaryPoint>
{
    public static final String TABLE_NAME = "StationaryPoint";
    public static final String XREF_TABLE_NAME = "StationaryPointStopAssociation";

    private static final String KEY_Latitude = "Latitude";
    private static final String KEY_Longitude = "Longitude";
    private static final String KEY_Description = "Description";
    private static final String KEY_StartTime = "StartTime";
    private static final String KEY_EndTime = "EndTime";
    private static final String KEY_AssociatedUnknownStopKey = "UnknownStopKey";

    private static final String KEY_InternalStopId = "InternalStopId";
    /**
     * Column name in the cross-reference table that holds the point's _id; it matches TABLE_NAME,
     * so queries qualify it with the table name.
     */
    private static final String KEY_StationaryPoint = "StationaryPoint";
    private static final String KEY_Ignored = "Ignored";
    /**
     * The same connection the constructor passes to the base class. Most methods here use it,
     * while areStationaryPointsAvailable uses the base _databaseConnection.
     */
    private DatabaseConnection _connection;

    public StationaryPointDataAccess(final DatabaseConnection connection)
    {
        super(connection, TABLE_NAME);

        _connection = connection;
    }

    /**
     * COUNT() counts every row. It returns true only for a count above zero, so an empty table
     * gives false.
     */
    public boolean areStationaryPointsAvailable()
    {
        final String sql = String.format(Locale.US, "SELECT COUNT() FROM %s", TABLE_NAME);
        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.rawQuery(sql, new String[0]);

            if (cursor.moveToFirst())
            {
                if (cursor.getInt(0) > 0)
                {
                    return true;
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

        return false;
    }

    /**
     * Expands to "SELECT * FROM StationaryPoint WHERE NOT EXISTS (SELECT 1 FROM
     * StationaryPointStopAssociation WHERE StationaryPoint._id =
     * StationaryPointStopAssociation.StationaryPoint)", which selects points with no link rows at
     * all.
     */
    public List<StationaryPoint> retrieveUnassignedStationaryPoints()
    {
        final String query = String.format(
                Locale.US,
                "SELECT * FROM %1$s " +
                        "WHERE NOT EXISTS (SELECT 1 FROM %2$s WHERE %1$s.%3$s = %2$s.%4$s)",
                TABLE_NAME,
                XREF_TABLE_NAME, "_id", KEY_StationaryPoint
                                          );
        Cursor cursor = _connection.rawQuery(query, null);
        try
        {
            return getAll(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

    }

    /**
     * Selects points whose EndTime column is NULL, meaning no end time was stored for them.
     */
    public List<StationaryPoint> retrieveInProgressStationaryPoints()
    {
        final String query = String.format(
                Locale.US,
                "SELECT * FROM %1$s WHERE %2$s IS NULL",
                TABLE_NAME, KEY_EndTime
                                          );
        Cursor cursor = _connection.rawQuery(query, null);
        try
        {
            return getAll(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Rows are sorted by the stored EndTime value with the largest first, and getFirst receives
     * that cursor. Rows with no EndTime are excluded by the filter.
     */
    public StationaryPoint retrieveMostRecentCompletedStationaryPoint()
    {
        final String query = String.format(
                Locale.US,
                "SELECT * FROM %1$s WHERE %2$s IS NOT NULL ORDER BY %2$s DESC",
                TABLE_NAME, KEY_EndTime
                                          );
        Cursor cursor = _connection.rawQuery(query, null);
        try
        {
            return getFirst(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Latitude and longitude are read with getInt. Each call also runs a query on the
     * cross-reference table, so loading N points costs N + 1 queries.
     */
    @Override
    public StationaryPoint getData(Cursor cursor)
    {

        final StationaryPoint stationaryPoint = new StationaryPoint();
        stationaryPoint.getKey().setValue(
                cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                                "_id"
                                                    )
                              )
                                         );
        final Coordinate coordinate = new Coordinate();
        coordinate.setLatitude(
                cursor.getInt(
                        cursor.getColumnIndexOrThrow(
                                KEY_Latitude
                                                    )
                             )
                              );
        coordinate.setLongitude(
                cursor.getInt(
                        cursor.getColumnIndexOrThrow(
                                KEY_Longitude
                                                    )
                             )
                               );
        stationaryPoint.setCoordinate(coordinate);
        stationaryPoint.setStartTime(
                getDate(cursor, KEY_StartTime)
        );
        stationaryPoint.setEndTime(
                getDate(cursor, KEY_EndTime)
        );

        stationaryPoint.setDescription(
                cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                KEY_Description
                                                    )
                                )
                                      );
        stationaryPoint.setIgnored(
                getBoolean(cursor, KEY_Ignored));

        stationaryPoint.setAssociatedUnknownStopKey(
                cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                                KEY_AssociatedUnknownStopKey
                                                    )
                              )
        );
        // Runs while the caller's cursor is still open, on the same connection.
        stationaryPoint.setAssociatedStops(retrieveAssociatedStops(stationaryPoint));
        return stationaryPoint;
    }

    /**
     * Bypasses the base insert: the row is written through _connection and the returned id becomes
     * the key. Links are then written under that id. They are cleared first so that no rows left
     * under the same id survive alongside the new ones.
     */
    @Override
    public void insert(StationaryPoint item)
    {
        final long id = _connection.insert(TABLE_NAME, prepareForInsert(item));
        item.getKey().setValue(id);

        clearAssociatedStops(item);
        insertAssociatedStops(item);
    }

    /**
     * Links are rewritten even when the base update returns 0, and the base result is passed back
     * unchanged.
     */
    @Override
    public int update(StationaryPoint item)
    {
        final int result = super.update(item);
        clearAssociatedStops(item);
        insertAssociatedStops(item);
        return result;
    }


    /**
     * Times go through the base putDate helper, while Ignored is put as a plain boolean and read
     * back in getData through getBoolean.
     */
    @Override
    public ContentValues prepareForInsert(StationaryPoint item)
    {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(
                KEY_Latitude,
                item.getCoordinate().getLatitude()
                         );
        contentValues.put(
                KEY_Longitude,
                item.getCoordinate().getLongitude()
                         );
        contentValues.put(
                KEY_Description,
                item.getDescription()
                         );

        putDate(contentValues, KEY_StartTime, item.getStartTime());
        putDate(contentValues, KEY_EndTime, item.getEndTime());

        contentValues.put(
                KEY_Ignored,
                item.isIgnored()
                         );
        contentValues.put(
                KEY_AssociatedUnknownStopKey,
                item.getAssociatedUnknownStopKey()
                         );
        return contentValues;
    }

    /**
     * Collects the InternalStopId of every link row for this point, in the order the query returns
     * them, and returns an empty list when there are none.
     */
    private List<Long> retrieveAssociatedStops(final StationaryPoint stationaryPoint)
    {
        final List<Long> result = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            cursor = _connection.query(
                    XREF_TABLE_NAME,
                    null,
                    KEY_StationaryPoint + "=?",
                    new String[]{String.valueOf(stationaryPoint.getKey().getValue())},
                    null,
                    null,
                    null
                                      );
            while (cursor.moveToNext())
            {
                result.add(
                        cursor.getLong(
                                cursor.getColumnIndexOrThrow(
                                        KEY_InternalStopId
                                                            )
                                      )
                          );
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
     * Deletes every link row carrying this point's id; it must run before insertAssociatedStops so
     * links are replaced rather than added to.
     */
    private void clearAssociatedStops(final StationaryPoint stationaryPoint)
    {
        _connection.delete(
                XREF_TABLE_NAME,
                KEY_StationaryPoint + "=?",
                new String[]{String.valueOf(stationaryPoint.getKey().getValue())}
                          );
    }

    /**
     * Inserts one row per entry in getAssociatedStops(), including repeated entries. It uses the
     * point's current key, so the key must already be set.
     */
    private void insertAssociatedStops(final StationaryPoint stationaryPoint)
    {
        for (Long stopKey : stationaryPoint.getAssociatedStops())
        {
            final ContentValues values = new ContentValues();
            values.put(KEY_InternalStopId, stopKey);
            values.put(KEY_StationaryPoint, stationaryPoint.getKey().getValue());
            _connection.insert(XREF_TABLE_NAME, values);
        }
    }
}
