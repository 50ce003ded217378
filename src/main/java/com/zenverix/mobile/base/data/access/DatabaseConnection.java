package com.zenverix.mobile.base.data.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.Closeable;

/**
 * Database connection
 */
public class DatabaseConnection implements Closeable
{
    /** Database */
    private final SQLiteDatabase _database;

    /** Database helper which opens or creates the database */
    private final DatabaseHelper _helper;

    /** Whether the client is actively part of a transaction */
    private boolean _inTransaction = false;

    /**
     * Creates an instance of a DatabaseConnection
     * @param database Database to institute the connection
     */
    public DatabaseConnection(SQLiteDatabase database)
    {
        this(null, database);
    }
    
    /**
     * Creates an instance of a DatabaseConnection
     * @param helper Database helper used for instantiate the database 
     * @param database Database to institute the connection
     */
    public DatabaseConnection(DatabaseHelper helper, SQLiteDatabase database)
    {
        _helper = helper;
        _database = database;
    }
    
    /**
     * Runs the provided SQL and returns a Cursor over the result set.
     * @param table The table name to compile the query against.
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in Whereclause, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (Excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param order How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return A Cursor object
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String order)
    {
        return query(table, columns, selection, selectionArgs, groupBy, having, order, null);
    }
    /**
     * Runs the provided SQL and returns a Cursor over the result set.
     * @param table The table name to compile the query against.
     * @param columns A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from storage that isn't going to be used.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs You may include ?s in Whereclause, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped.
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (Excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used.
     * @param order How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @param limit Limits the number of rows returned by the query, formatted as LIMIT clause. Passing null denotes no LIMIT clause.
     * @return A Cursor object
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String order, String limit)
    {
        return _database.query(table, columns, selection, selectionArgs, groupBy, having, order, limit);
    }

    /**
     * Runs the provided SQL and returns a Cursor over the result set.
     * @param query SQL query statement
     * @param selectionArgs You may include ?s in Whereclause, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @return A Cursor object, which is positioned before the first entry. Note that Cursors are not synchronized, see the documentation for more details.
     */
    public Cursor rawQuery(String query, String[] selectionArgs)
    {
        return _database.rawQuery(query, selectionArgs);
    }

    /**
     * Executes any statement that is a single, valid SQL statement (.i.e. a DDL statement that does not return data)
     * @param sql SQL statement to execute
     * @param bindingArgs only byte\[\], String, Long, and Double are supported in bindArgs.
     */
    public void execRaw(String sql, Object[] bindingArgs)
    {
        _database.execSQL(sql, bindingArgs);
    }

    /**
     * Returns the number of rows in the specified table.
     * This method may trigger a full table scan depending on the query execution plan, use with caution.
     * @param table table name
     * @return the number of rows in the table
     */
    public long queryNumEntries(String table)
    {
        return DatabaseUtils.queryNumEntries(_database, table);
    }

    /**
     * Returns the number of rows in the specified table matching the selection.
     * This method may trigger a full table scan depending on the query execution plan, use with caution.
     * @param table table name
     * @param selection Optional WHERE clause (excluding the WHERE itself)
     * @param selectionArgs Values bound to the ?s in the selection
     * @return the number of matching rows in the table
     */
    public long queryNumEntries(String table, String selection, String[] selectionArgs)
    {
        // The selection is concatenated into the SQL, and only the ? arguments are bound. An empty
        // or null selection counts every row.
        String s = (!TextUtils.isEmpty(selection)) ? " where " + selection : "";
        // The table name is concatenated into the SQL as given.
        return DatabaseUtils.longForQuery(_database, "select count(*) from " + table + s, selectionArgs);
    }

    /**
     * Insert a row into the database.
     * @param table table name
     * @param initialValues this map contains the initial column values for the row. The keys should be the column names and the values the column values.
     * @return the row ID of the newly inserted row
     */
    public long insert(String table, ContentValues initialValues)
    {
        // insertOrThrow throws SQLException on failure instead of returning -1. The empty
        // null-column hack is used only when the values are empty.
        return _database.insertOrThrow(table, "", initialValues);
    }

    /**
     * Update a row in the database.
     *
     * @param table The table to update in.
     * @param values A map from column names to new column values.
     *               null is a valid value that will be translated to NULL.
     * @param whereClause The optional WHERE clause to apply when updating.
     *                    Passing null will update all rows.
     * @param whereArgs You may include ?s in the where clause, which will be
     *                  replaced by the values from whereArgs. The values will be bound as
     *                  Strings.
     * @return the number of rows affected
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        return _database.update(table, values, whereClause, whereArgs);
    }

    /**
     * Deletes a row in the database.
     *
     * @param table The table to delete from
     * @param whereClause The optional WHERE clause to apply when deleting.
     *                    Passing null will delete all rows.
     * @param whereArgs You may include ?s in the where clause, which will be
     *                  replaced by the values from whereArgs.
     * @return the number of rows affected
     */
    public int delete(String table, String whereClause, String[] whereArgs)
    {
        return _database.delete(table, whereClause, whereArgs);
    }

    /**
     * Begins a transaction.
     */
    public void beginTransaction()
    {
        // Non-exclusive mode starts an immediate transaction, so other connections can still read
        // during writes.
        _database.beginTransactionNonExclusive();
        // The flag lets endTransaction and setTransactionSuccessful become no-ops when no
        // transaction was begun.
        _inTransaction = true;
    }

    /**
     * End a transaction. See beginTransaction for notes about how to use this and when transactions are committed and rolled back.
     */
    public void endTransaction()
    {
        // The guard makes repeated end or close calls harmless. A transaction that was never
        // marked successful is rolled back here.
        if (_inTransaction)
        {
            _database.endTransaction();
            _inTransaction = _database.inTransaction();
        }
    }

    @Override
    public void close()
    {
        // Closing only ends any open transaction; the SQLiteDatabase itself is left open.
        endTransaction();
    }

    /**
     * Marks the current transaction as successful. Do not do any more database work between calling this and calling endTransaction
     */
    public void setTransactionSuccessful()
    {
        // Outside a transaction this does nothing, rather than letting the database throw
        // IllegalStateException.
        if (_inTransaction)
        {
            _database.setTransactionSuccessful();
        }
    }
    
    /**
     * Gets the context
     * @return Context for this connection
     */
    public Context getContext()
    {
        // Connections built without a helper have no context, so this returns null.
        return _helper == null ? null : _helper.getContext();
    }

    /**
     * Create a pre-compiled statement for executing SQL
     * @param sql - SQL statement to be compiled
     * @return a pre-compiled statement.
     */
    public SQLiteStatement compileStatement(String sql)
    {
        return _database.compileStatement(sql);
    }
}
