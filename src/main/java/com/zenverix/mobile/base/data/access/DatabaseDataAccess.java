/*
 * Maps entities of type T to rows of one SQLite table through a shared DatabaseConnection, using
 * the "_id" column as the key. Subclasses supply the row conversion (prepareForInsert and getData
 * from DataAccess) and may narrow the columns read by overriding getRetrievalColumns. Inserts
 * write the generated row id back into the entity's key, and later updates and deletes select by
 * that key. The class also edits the SQLITE_SEQUENCE table to reset or set a table's autoincrement
 * counter, and reads large blob columns in chunks through SUBSTR queries. No transactions are
 * opened here, so the caller decides how operations are grouped.
 */
package com.zenverix.mobile.base.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.entities.IPrimaryKeyed;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Data access for a table within the database.
 */
public abstract class DatabaseDataAccess<T extends IPrimaryKeyed> extends DataAccess<T>
{
    private static final ILog _logger = LogManager.getLogger("DatabaseDataAccess");

    /** _id */
    public static final String KEY_ID = "_id";

    /** Selection where _id = ? */
    private static final String KEY_ID_SELECTION = KEY_ID + "=?";

    /**
     * String forms of the 1 and 0 that putBoolean stores, for use as selection arguments against
     * boolean columns.
     */
    protected static final String SQL_TRUE = "1";
    protected static final String SQL_FALSE = "0";

    /** Maximum number of bytes read from a blob per query */
    private static final int MAX_CHUNK_SIZE = 1945600;

    /** Connection used for database access */
    protected final DatabaseConnection _databaseConnection;

    /**
     * The connection is only held here, never closed or put in a transaction, so its lifetime
     * stays with the caller.
     */
    protected DatabaseDataAccess(DatabaseConnection databaseConnection, String table)
    {
        super(table);

        _databaseConnection = databaseConnection;
    }

    @Override
    public void insert(T data)
    {
        // insertOrThrow throws on failure, so result is always a new row id; storing it in the key
        // lets update and delete by key find this row afterwards.
        long result = _databaseConnection.insert(_table, prepareForInsert(data));
        data.getKey().setValue(result);
    }

    @Override
    public void insertAll(List<T> data)
    {
        // One insert statement per item with no transaction of its own, so an exception midway
        // leaves the earlier items inserted unless the caller wraps the call in a transaction.
        for(T d : data)
        {
            insert(d);
        }
    }

    @Override
    public T retrieve(PrimaryKey key)
    {
        String[] columns = getRetrievalColumns();
        String[] idSelectionArgs = new String[] { String.valueOf(key.getValue()) };
        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.query(_table, columns, KEY_ID_SELECTION, idSelectionArgs, null, null, null);
            // getFirst returns null when no row has this _id; the cursor is closed in finally only
            // after getData has read the row.
            return getFirst(cursor);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public T retrieveFirst()
    {
        Cursor cursor = null;
        T data = null;
        try
        {
            String[] columns = getRetrievalColumns();
            // Limit "1" with no ORDER BY, so which row counts as first is whatever SQLite returns
            // first.
            cursor = _databaseConnection.query(_table, columns, null, null, null, null, null, String.valueOf(1));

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

    @Override
    public List<T> retrieveAll()
    {
        Cursor cursor = null;
        try
        {
            String[] columns = getRetrievalColumns();
            cursor = _databaseConnection.query(_table, columns, null, null, null, null, null);
            // getAll starts from the cursor's before-first position, so an empty table yields an
            // empty list.
            return getAll(cursor);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public void delete(PrimaryKey key)
    {
        String[] idSelectionArgs = new String[] { String.valueOf(key.getValue()) };
        _databaseConnection.delete(_table, KEY_ID_SELECTION, idSelectionArgs);
    }

    /**
     * Issues one delete per entity by its key; entities whose rows are already gone are simply not
     * matched.
     */
    public void deleteAll(Collection<T> data)
    {
        for(T t : data)
        {
            delete(t.getKey());
        }
    }

    @Override
    public void deleteAll()
    {
        // Pass in null as the "where clause" parameter, to delete all rows.
        _databaseConnection.delete(_table, null, null);
    }

    private static final String AUTOINCREMENT_SEQUENCE_TABLE = "SQLITE_SEQUENCE";
    private static final String AUTOINCREMENT_SEQUENCE_NAME  = "NAME";
    private static final String AUTOINCREMENT_SEQUENCE_VALUE = "SEQ";

    /**
     * Deletes every row, then drops this table's SQLITE_SEQUENCE entry so the next AUTOINCREMENT
     * id starts again from 1; for a table without AUTOINCREMENT the sequence delete matches 0
     * rows.
     */
    public void deleteAllAndResetSequence()
    {
        deleteAll();

        // Remove the table's row from the auto increment sequence table
        String selection = String.format("%s = ?", AUTOINCREMENT_SEQUENCE_NAME);
        String[] selectionArgs = new String[] { _table };
        int rowsAffected = _databaseConnection.delete(AUTOINCREMENT_SEQUENCE_TABLE, selection, selectionArgs);


        _logger.debugFormat("Deleted %d rows in the auto increment sequence table for table %s.",
                rowsAffected,
                _table);
    }

    /**
     * Reuses prepareForInsert, so every column that conversion writes is overwritten; returns 0 if
     * no row has the entity's key.
     */
    public int update(T data)
    {
        ContentValues contentValues = prepareForInsert(data);
        return update(data.getKey(), contentValues);
    }

    /**
     * Sums the per-entity row counts, e.g. three entities of which two still exist in the table
     * gives 2.
     */
    public int update(Iterable<T> data)
    {
        int total = 0;
        for(T t : data)
        {
            ContentValues contentValues = prepareForInsert(t);
            total += update(t.getKey(), contentValues);
        }

        return total;
    }

    @Override
    public int update(PrimaryKey key, ContentValues data)
    {
        String[] idSelectionArgs = new String[] { String.valueOf(key.getValue()) };
        return _databaseConnection.update(_table, data, KEY_ID_SELECTION, idSelectionArgs);
    }

    /**
     * null asks the query for all columns; subclasses override this to read fewer.
     */
    protected String[] getRetrievalColumns()
    {
        return null;
    }

    /**
     * The number of rows in the table
     * @return Number of rows
     */
    public long queryNumEntries()
    {
        return _databaseConnection.queryNumEntries(_table);
    }

    /**
     * The selection is a WHERE clause without the WHERE keyword, with ?s bound from selectionArgs.
     */
    public long queryNumEntries(String selection, String[] selectionArgs)
    {
        return _databaseConnection.queryNumEntries(_table, selection, selectionArgs);
    }

    /////////////////
    // Sequence Stuff
    /////////////////
    public void setSequence(long sequence)
    {
        // SQLITE_SEQUENCE stores the last id used, so setSequence(100) makes the next
        // AUTOINCREMENT insert get 101, provided no existing row has a larger id.
        _logger.infoFormat("Setting _id sequence to %d for %s", sequence, _table);

        // Check to see if we have a row for the given _table
        String selection = String.format("%s = ?", AUTOINCREMENT_SEQUENCE_NAME);
        String[] selectionArgs = new String[] { _table };

        long numRows = _databaseConnection.queryNumEntries(AUTOINCREMENT_SEQUENCE_TABLE,
                selection,
                selectionArgs);

        ContentValues sequenceUpdateValue = new ContentValues();
        sequenceUpdateValue.put(AUTOINCREMENT_SEQUENCE_VALUE, sequence);

        _logger.debugFormat("Number of rows was: %d in the auto sequence increment table " +
                        "matching row name %s",
                numRows,
                _table);

        // A table gets a SQLITE_SEQUENCE row only after its first AUTOINCREMENT insert, so the row
        // may need to be created rather than updated.
        if(numRows == 0)
        {
            // It does not exist so we need to insert a new row into the auto sequence increment table
            ContentValues initialValues = new ContentValues();
            initialValues.put(AUTOINCREMENT_SEQUENCE_NAME, _table);
            initialValues.put(AUTOINCREMENT_SEQUENCE_VALUE, sequence);

            long rowId = _databaseConnection.insert(AUTOINCREMENT_SEQUENCE_TABLE, initialValues);

            _logger.debugFormat("Created row at row id %d in the auto sequence increment table " +
                            "for Table %s",
                    rowId,
                    _table);
            return;
        }

        // Otherwise, just do an update to make sure it has the correct value
        int rowsUpdated = _databaseConnection.update(AUTOINCREMENT_SEQUENCE_TABLE,
                sequenceUpdateValue,
                selection,
                selectionArgs);

        _logger.debugFormat("Updated %d rows in the auto sequence increment table for Table %s",
                rowsUpdated,
                _table);
    }

    ///////////////
    // Table Stuff
    ///////////////

    /**
     * Retrieves the length of the column data from the database
     * @param row Row to retrieve column data length
     * @param column Name of the column
     * @return Length of the data in the column, or 0
     */
    protected int getColumnDataLength(int row, final String column)
    {
        // Locale.US keeps the row number in ASCII digits; column and table names are placed
        // directly into the SQL text, not bound.
        String sql = String.format(Locale.US,
                "SELECT LENGTH(%s) FROM %s WHERE %s=%d",
                column,
                _table,
                KEY_ID,
                row);

        Cursor cursor = _databaseConnection.rawQuery(sql, null);
        if(cursor != null)
        {
            int result = 0;
            // _id is unique, so at most one row comes back; a NULL column reads as 0, and a
            // missing row leaves result at 0.
            while (cursor.moveToNext())
            {
                result = cursor.getInt(0);
            }

            cursor.close();

            return result;
        }

        else return 0;
    }

    /**
     * Reads the blob data of a column in chunks
     * @param row Row to retrieve column data
     * @param column Name of the column
     * @return Data from the column
     */
    protected byte[] getBlob(int row, final String column) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // LENGTH of a blob is its size in bytes, which drives the chunk loop below.
        int dataLengthTotal = getColumnDataLength(row, column);

        int parts = 0;
        while(dataLengthTotal > 0)
        {
            // Example: 4,000,000 bytes is read as chunks of 1,945,600, 1,945,600 and 108,800,
            // starting at 1-based SUBSTR offsets 1, 1,945,601 and 3,891,201.
            int currentMaxChunkSize = dataLengthTotal > MAX_CHUNK_SIZE ? MAX_CHUNK_SIZE : dataLengthTotal;

            String sql = String.format(Locale.US,
                    "SELECT SUBSTR(%s, %d, %d) FROM %s WHERE %s=%d",
                    column,
                    ((MAX_CHUNK_SIZE * parts)+1),
                    currentMaxChunkSize,
                    _table,
                    KEY_ID,
                    row);

            Cursor cursor = _databaseConnection.rawQuery(sql, null);

            if(cursor != null)
            {
                // Expects exactly one row, since the length query above already found data for
                // this _id.
                cursor.moveToFirst();
                byte[] data = cursor.getBlob(0);
                outputStream.write(data);

                cursor.close();
            }

            // The loop ends when the remaining length reaches 0; a zero length or missing row
            // returns an empty array without querying.
            dataLengthTotal -= currentMaxChunkSize;
            parts++;
        }

        return outputStream.toByteArray();

    }

}
