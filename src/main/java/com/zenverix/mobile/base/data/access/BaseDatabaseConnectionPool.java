package com.zenverix.mobile.base.data.access;

import android.content.Context;

/**
 * Abstract class that maintains an instance for database access.  Allows DatabaseConnections to be created within this class.
 */
public abstract class BaseDatabaseConnectionPool
{
    /** Database factory for connection creation */
    private final DatabaseConnectionFactory _databaseConnectionFactory;

    /**
     * Create a BaseDatabaseConnectionPool instance
     * @param context Application context
     * @param databaseName Name of the database to create a connection to
     * @param databaseVersion Version number of the database schema
     */
    protected BaseDatabaseConnectionPool(Context context, String databaseName, int databaseVersion, int terminalType)
    {
        // Each pool owns one factory, and so one helper; every connection this pool creates shares
        // that helper and its database.
        _databaseConnectionFactory = new DatabaseConnectionFactory(context, databaseName, databaseVersion, terminalType);
    }

    /**
     * Creates a read-only database connection
     * @return DatabaseConnection instance
     */
    protected DatabaseConnection createReadableConnection()
    {
        return _databaseConnectionFactory.createReadable();
    }

    /**
     * Creates a writable database connection
     * @return DatabaseConnection instance
     */
    protected DatabaseConnection createWritableConnection()
    {
        return _databaseConnectionFactory.createWritable();
    }

    /**
     * Cleans up the specified connection
     * @param databaseConnection Connection to clean up
     */
    protected void returnAndCloseConnection(DatabaseConnection databaseConnection)
    {
        if (databaseConnection != null)
        {
            // Only ends an open transaction; it does not close the underlying database, which
            // stays shared through the factory's helper.
            databaseConnection.endTransaction();
        }
    }
}
