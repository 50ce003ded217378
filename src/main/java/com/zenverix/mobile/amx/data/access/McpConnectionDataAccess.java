/*
 * Keeps a per-address history of connection and network timestamps in the McpConnectionHistory
 * table. setTimeFieldForAddress upserts a single time column, and the TimeField enum limits it to
 * the five timestamp columns, whose names stay private. getRecentlyUsed and getByAddress read rows
 * back through getData, and cleanupHistory removes rows whose last use is older than a cutoff.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.McpConnectionInfo;

import java.util.List;

public class McpConnectionDataAccess extends DatabaseDataAccess<McpConnectionInfo>
{
    private static final String TABLE_NAME = "McpConnectionHistory";

    private static final String KEY_Address = "Address";
    private static final String KEY_LastUsed = "LastUsed";
    private static final String KEY_LastConnectionAttempt = "LastConnectionAttempt";
    private static final String KEY_LastConnectionSuccess = "LastConnectionSuccess";
    private static final String KEY_LastNetworkAttempt = "LastNetworkAttempt";
    private static final String KEY_LastNetworkSuccess = "LastNetworkSuccess";

    public McpConnectionDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }

    public List<McpConnectionInfo> getRecentlyUsed(int limit)
    {
        // Newest LastUsed first, with at most limit rows; the cursor is closed after getAll has
        // built the list.
        Cursor cursor = _databaseConnection.query(TABLE_NAME, null, null, null, null, null,
                KEY_LastUsed + " DESC", String.valueOf(limit));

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

    public McpConnectionInfo getByAddress(String address)
    {
        Cursor cursor = _databaseConnection.query(TABLE_NAME, null,
                KEY_Address + "=?", new String[] { address }, null, null, null);

        try
        {
            return getNext(cursor);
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
     * Null is rejected up front because the address is both the update key and the value inserted
     * for a new row.
     */
    public void setTimeFieldForAddress(String address, TimeField field, long timestamp)
    {
        if (address == null)
        {
            throw new IllegalArgumentException("address cannot be null");
        }

        ContentValues v = new ContentValues();
        v.put(field.getColumn(), timestamp);

        // Tries an update first and inserts only if no row matched. For an unknown address with
        // LastUsed at 5000, the update affects 0 rows, so a row is inserted with Address and
        // LastUsed set and the other time columns left unset.
        long rowCount = _databaseConnection.update(TABLE_NAME, v, KEY_Address + "=?", new String[] { address });
        if (rowCount <= 0)
        {
            v.put(KEY_Address, address);
            _databaseConnection.insert(TABLE_NAME, v);
        }
    }

    public void cleanupHistory(long threshold)
    {
        // Deletes rows whose LastUsed is below the threshold. In SQL a NULL LastUsed never
        // satisfies <, so rows that were never marked as used are kept.
        String where = KEY_LastUsed + " < ?";
        String[] args = new String[] { String.valueOf(threshold) };
        _databaseConnection.delete(TABLE_NAME, where, args);
    }

    @Override
    protected ContentValues prepareForInsert(McpConnectionInfo data)
    {
        ContentValues v = new ContentValues();
        v.put(KEY_Address, data.getAddress());
        putDate(v, KEY_LastUsed, data.getLastUsed());
        putDate(v, KEY_LastConnectionAttempt, data.getLastConnectionAttempt());
        putDate(v, KEY_LastConnectionSuccess, data.getLastConnectionSuccess());
        putDate(v, KEY_LastNetworkAttempt, data.getLastNetworkAttempt());
        putDate(v, KEY_LastNetworkSuccess, data.getLastNetworkSuccess());
        return v;
    }

    @Override
    protected McpConnectionInfo getData(Cursor cursor)
    {
        McpConnectionInfo data = new McpConnectionInfo();
        // The row id is written into the entity's existing key, and each time column is read back
        // with getDate.
        data.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        data.setAddress(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Address)));
        data.setLastUsed(getDate(cursor, KEY_LastUsed));
        data.setLastConnectionAttempt(getDate(cursor, KEY_LastConnectionAttempt));
        data.setLastConnectionSuccess(getDate(cursor, KEY_LastConnectionSuccess));
        data.setLastNetworkAttempt(getDate(cursor, KEY_LastNetworkAttempt));
        data.setLastNetworkSuccess(getDate(cursor, KEY_LastNetworkSuccess));
        return data;
    }

    /**
     * Enumeration of database columns containing timestamps.
     */
    public enum TimeField
    {
        LastUsed(KEY_LastUsed),
        LastConnectionAttempt(KEY_LastConnectionAttempt),
        LastConnectionSuccess(KEY_LastConnectionSuccess),
        LastNetworkAttempt(KEY_LastNetworkAttempt),
        LastNetworkSuccess(KEY_LastNetworkSuccess);

        /**
         * Column name that setTimeFieldForAddress writes; getColumn is package-private.
         */
        private final String _column;

        TimeField(String column)
        {
            _column = column;
        }

        String getColumn()
        {
            return _column;
        }
    }
}
