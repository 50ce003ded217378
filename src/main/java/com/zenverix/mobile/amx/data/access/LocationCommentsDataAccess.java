/*
 * Stores and reads comments attached to a service location, using a SQLite table that is keyed by
 * region, type and id. prepareForInsert and getLocationCommentFromCursor convert between
 * LocationComment objects and table rows. Reads skip rows whose Deleted flag is set. mergeComments
 * can first clear a location's server-backed and deleted rows. It then inserts each incoming
 * comment, unless a row with the same server key already exists or a row with the same timestamp
 * can be updated in its place. getLeastCommentID and getGreatestCommentID report the range of
 * non-negative server keys that a location currently holds.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.LocationComment;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationCommentsDataAccess extends DatabaseDataAccess<LocationComment>
{
    @SuppressWarnings("WeakerAccess")
    public final static String TABLE_NAME = "LocationComment";
    @SuppressWarnings("WeakerAccess")
    public final static String KEY_ServerKey = "ServerKey";
    public final static String KEY_CommentHash = "CommentHash";
    public final static String KEY_LocationRegionId = "LocationRegionId";
    public final static String KEY_LocationId = "LocationId";
    public final static String KEY_LocationType = "LocationType";
    public final static String KEY_Content = "Content";
    public final static String KEY_SenderName = "SenderName";
    public final static String KEY_Timestamp= "Timestamp";
    public final static String KEY_Deleted = "Deleted";
    /**
     * Sentinel that both getLocationCommentId overloads return when their query finds no row;
     * mergeComments compares against it with == to decide between skipping, updating and
     * inserting.
     */
    private static final long NON_EXISTING_ID = -1L;

    public LocationCommentsDataAccess(DatabaseConnection connection)
    {
        super(connection, TABLE_NAME);
    }

    @Override  // Returns ContentValues collection containing data for LocationComment table insertion of the provided LocationComment
    protected ContentValues prepareForInsert(LocationComment locationComment)
    {
        ContentValues values = new ContentValues();
        // The hash column stores the int from the entity's hashCode at insert time; nothing in
        // this class reads it back.
        values.put(KEY_CommentHash, locationComment.hashCode());
        values.put(KEY_ServerKey, locationComment.getServerKey().getValue());
        values.put(KEY_LocationRegionId, locationComment.getLocationIdentity().getRegion());
        values.put(KEY_LocationId, locationComment.getLocationIdentity().getId());
        values.put(KEY_LocationType, locationComment.getLocationIdentity().getType());
        values.put(KEY_Content, locationComment.getContent());
        values.put(KEY_SenderName, locationComment.getSenderName());
        // Stored as 1 or 0 so that queries can filter with the literal Deleted=0;
        // getLocationCommentFromCursor treats any non-zero value as deleted.
        values.put(KEY_Deleted, locationComment.isDeleted() ? 1 : 0);
        putDate(values, KEY_Timestamp, locationComment.getTimestamp());
        return values;
    }

    @Override  // Returns a LocationComment instance with data from the DB cursor
    protected LocationComment getData(Cursor cursor)
    {
        return getLocationCommentFromCursor(cursor);
    }

    /**
     * Returns a cursor over a list containing all LocationComments that match the specified location
     */
    public Cursor retrieveCommentsForLocation(ServiceLocationIdentity locationIdentity)
    {
        // The three ? placeholders are bound by position, so selectionArgs must list region, type
        // and id in the same order as the column names here; the Deleted=0 test is a literal and
        // takes no argument.
        String selection = String.format(Locale.US, "%s=? AND %s=? AND %s=? AND %s=0", KEY_LocationRegionId, KEY_LocationType, KEY_LocationId, KEY_Deleted);
        String[] selectionArgs = new String[] { locationIdentity.getRegion(), locationIdentity.getType(), locationIdentity.getId() };
        // Newest comments come first, as ordered by the stored Timestamp value.
        String sortOrder = String.format(Locale.US, "%s DESC", KEY_Timestamp);

        // The open cursor is returned to the caller, who must close it;
        // getLocationCommentFromCursor can map its rows because a null projection selects every
        // column.
        return _databaseConnection.query(TABLE_NAME, null, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Merges the given collection of LocationComments into the database
     *
     * @param locationComments LocationComments to add to the database
     */
    public void mergeComments(List<LocationComment> locationComments, ServiceLocationIdentity locationIdentity, boolean initializeDb)
    {
        // When initializing, rows for this location with a non-negative server key or a Deleted
        // flag are removed first. Rows with a negative server key that are not deleted survive the
        // reset and can still be matched below.
        if (initializeDb)
        {
            deleteCommentsForLocation(locationIdentity);
        }

        for (LocationComment lc : locationComments)
        {
            // A comment whose server key already has a row is skipped entirely, so its stored
            // content is left as it is. The server-key lookup covers rows of every location.
            if (NON_EXISTING_ID == getLocationCommentId(lc.getServerKey()))
            {
                // no match by server key; fall back to matching by timestamp
                long tempId = getLocationCommentId(lc.getTimestamp());
                // If an incoming comment with server key 57 is unknown but its timestamp equals
                // that of the row with _id 12, then the comment takes key 12 and update rewrites
                // that row. If neither lookup matches, a new row is inserted.
                if (NON_EXISTING_ID == tempId)
                {
                    insert(lc);
                }
                else
                {
                    // update
                    lc.setKey(new PrimaryKey(tempId));
                    update(lc);
                }
            }
        }
    }

    /**
     * Returns the smallest non-negative server key among the location's non-deleted comments, or
     * an unset PrimaryKey if the cursor has no row.
     */
    public PrimaryKey getLeastCommentID(ServiceLocationIdentity locationIdentity)
    {
        PrimaryKey leastCommentId = new PrimaryKey();

        // %1$s appears twice, so ServerKey is both aggregated and filtered to values >= 0.
        // Negative server keys never count toward the minimum.
        final String sql = String.format(Locale.US,
                                         "SELECT MIN(%1$s) FROM %2$s WHERE %3$s=? AND %4$s=? AND %5$s=? AND %1$s >= 0 AND %6$s=0",
                                         KEY_ServerKey, TABLE_NAME, KEY_LocationRegionId,
                                         KEY_LocationType, KEY_LocationId, KEY_Deleted);
        final String[] args = new String[] { locationIdentity.getRegion(), locationIdentity.getType(), locationIdentity.getId() };
        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.rawQuery(sql, args);
            // An aggregate query yields one row even when nothing matches, so in that case the
            // value read here comes from a NULL column.
            if (cursor.moveToFirst())
            {
                leastCommentId.setValue(cursor.getLong(0));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return leastCommentId;
    }

    /**
     * Mirrors getLeastCommentID with MAX: it returns the largest non-negative server key among the
     * location's non-deleted comments.
     */
    public PrimaryKey getGreatestCommentID(ServiceLocationIdentity locationIdentity)
    {
        PrimaryKey leastCommentId = new PrimaryKey();

        final String sql = String.format(Locale.US,
                                         "SELECT MAX(%1$s) FROM %2$s WHERE %3$s=? AND %4$s=? AND %5$s=? AND %1$s >= 0 AND %6$s=0",
                                         KEY_ServerKey, TABLE_NAME, KEY_LocationRegionId,
                                         KEY_LocationType, KEY_LocationId, KEY_Deleted);
        final String[] args = new String[] { locationIdentity.getRegion(), locationIdentity.getType(), locationIdentity.getId() };
        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.rawQuery(sql, args);
            // As with MIN, a MAX query returns a single row even for a location with no matching
            // comments.
            if (cursor.moveToFirst())
            {
                leastCommentId.setValue(cursor.getLong(0));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return leastCommentId;
    }

    /**
     * Returns the number of deleted rows; mergeComments ignores it.
     */
    @SuppressWarnings("UnusedReturnValue")
    private int deleteCommentsForLocation(ServiceLocationIdentity locationIdentity)
    {
        String[] args = { locationIdentity.getRegion(), locationIdentity.getType(), locationIdentity.getId() };
        // Parenthesised so that the OR applies only to the server-key and Deleted tests, and never
        // widens the match beyond this location's region, type and id.
        String where = String.format(Locale.US, "%s=? AND %s=? AND %s=? AND (%s>=0 OR %s=1)", KEY_LocationRegionId, KEY_LocationType, KEY_LocationId, KEY_ServerKey, KEY_Deleted);
        return _databaseConnection.delete(TABLE_NAME, where, args);
    }

    /**
     * Soft delete: the row stays in the table but drops out of retrieveCommentsForLocation and the
     * min/max queries. The next initializing merge for the location removes it.
     */
    public void markCommentDeleted(LocationComment comment)
    {
        comment.setDeleted(true);
        this.update(comment);
    }

    // The underlying cursor will be accessed but not altered or closed by this method.
    public static LocationComment getLocationCommentFromCursor(Cursor source)
    {
        // Columns are looked up by name, so any cursor with the needed columns works in any order.
        // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
        LocationComment locationComment = new LocationComment();

        ServiceLocationIdentity locationIdentity = new ServiceLocationIdentity();
        locationIdentity.setRegion(source.getString(source.getColumnIndexOrThrow(KEY_LocationRegionId)));
        locationIdentity.setId(source.getString(source.getColumnIndexOrThrow(KEY_LocationId)));
        locationIdentity.setType(source.getString(source.getColumnIndexOrThrow(KEY_LocationType)));
        locationComment.setLocationIdentity(locationIdentity);

        // The database row id is written into the entity's existing key rather than a new
        // PrimaryKey, which is the id update later uses.
        locationComment.getKey().setValue(source.getInt(source.getColumnIndexOrThrow("_id")));
        locationComment.setServerKey(new PrimaryKey(source.getLong(source.getColumnIndexOrThrow(KEY_ServerKey))));

        locationComment.setContent(source.getString(source.getColumnIndexOrThrow(KEY_Content)));
        locationComment.setSenderName(source.getString(source.getColumnIndexOrThrow(KEY_SenderName)));
        locationComment.setTimestamp(getDate(source, KEY_Timestamp));
        locationComment.setDeleted(source.getInt(source.getColumnIndexOrThrow(KEY_Deleted)) != 0);

        return locationComment;
    }

    /**
     * Returns the database id of the LocationComment with the given server key.
     *
     */
    private long getLocationCommentId(PrimaryKey serverKey)
    {
        String[] columnsToSelect = new String[] { "_id" };
        // The key value is written into the clause as a decimal literal, so no selection arguments
        // are passed. Only the first matching _id is returned.
        String clause = String.format(Locale.US, "%s=%d", KEY_ServerKey, serverKey.getValue());

        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, columnsToSelect, clause, null, null, null, null);

            if (cursor.moveToFirst())
            {
                // Returning from inside try still runs the finally block, so the cursor is closed
                // on every path.
                return cursor.getLong(0);
            }
            else
            {
                return NON_EXISTING_ID;
            }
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
     * Returns the database id of the LocationComment with the given timestamp.
     *
     */
    private long getLocationCommentId(Date timestamp)
    {
        String[] columnsToSelect = new String[] { "_id" };
        // Compares the Timestamp column with Date.getTime() in milliseconds, so a match requires
        // the stored value to be in those same units. The first matching _id wins when several
        // comments share a timestamp.
        String clause = String.format(Locale.US, "%s=%d", KEY_Timestamp, timestamp.getTime());

        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, columnsToSelect, clause, null, null, null, null);

            if (cursor.moveToFirst())
            {
                return cursor.getLong(0);
            }
            else
            {
                return NON_EXISTING_ID;
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
