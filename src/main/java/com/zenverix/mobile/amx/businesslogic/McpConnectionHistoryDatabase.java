/*
 * Keeps per-address connection timestamps in a local database and serves recent entries and
 * lookups by address. Every read opens a readable connection from a shared pool and closes it in
 * finally. Every write takes a connection with a transaction already begun and marks it successful
 * only after the data access call returns. It then closes the connection in finally, so an
 * exception skips the success mark. Cleanup passes a cutoff a fixed number of days before now to
 * the data access layer.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;

import com.zenverix.mobile.amx.data.access.McpConnectionDataAccess;
import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.data.access.BaseDatabaseConnectionPool;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.McpConnectionInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class McpConnectionHistoryDatabase
{
    /**
     * Age limit for cleanupHistory; 30 days is 2,592,000,000 ms.
     */
    private static final long MAX_HISTORY_DAYS = 30;

    /**
     * Shared across all instances through the pool's singleton, so every instance uses the same
     * database.
     */
    private final ConnectionPool _connectionPool;

    public McpConnectionHistoryDatabase(final Context context)
    {
        _connectionPool = ConnectionPool.getInstance(context);
    }

    /**
     * limitResults is passed straight to the data access query.
     */
    public List<McpConnectionInfo> getRecent(int limitResults)
    {
        DatabaseConnection connection = _connectionPool.getConnection();

        try
        {
            return new McpConnectionDataAccess(connection).getRecentlyUsed(limitResults);
        }
        finally
        {
            connection.close();
        }
    }

    public void cleanupHistory()
    {
        DatabaseConnection transaction = _connectionPool.getTransaction();

        try
        {
            // The cutoff is the current time minus 30 days in milliseconds.
            final long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(MAX_HISTORY_DAYS);

            new McpConnectionDataAccess(transaction).cleanupHistory(oldest);

            // Reached only when the cleanup call returns without throwing.
            transaction.setTransactionSuccessful();
        }
        finally
        {
            transaction.close();
        }
    }

    /**
     * Returns whatever the data access layer finds for the address; the connection is closed
     * before returning.
     */
    public McpConnectionInfo getByAddress(final String url)
    {
        McpConnectionInfo retVal = null;

        DatabaseConnection connection = _connectionPool.getConnection();
        try
        {
            retVal = new McpConnectionDataAccess(connection).getByAddress(url);
        }
        finally
        {
            connection.close();
        }

        return retVal;
    }

    /**
     * Each log method stamps the current time into one field for the address through the shared
     * write path.
     */
    public void logUsage(final String url)
    {
        logTimeFieldForAddress(url, McpConnectionDataAccess.TimeField.LastUsed);
    }

    public void logConnectionAttempt(final String url)
    {
        logTimeFieldForAddress(url, McpConnectionDataAccess.TimeField.LastConnectionAttempt);
    }

    public void logConnectionSuccess(final String url)
    {
        logTimeFieldForAddress(url, McpConnectionDataAccess.TimeField.LastConnectionSuccess);
    }

    public void logNetworkAttempt(final String url)
    {
        logTimeFieldForAddress(url, McpConnectionDataAccess.TimeField.LastNetworkAttempt);
    }

    public void logNetworkSuccess(final String url)
    {
        logTimeFieldForAddress(url, McpConnectionDataAccess.TimeField.LastNetworkSuccess);
    }

    /**
     * The time is read before the transaction opens, so waiting for a write connection doesn't
     * shift the stamped time.
     */
    private void logTimeFieldForAddress(final String url, final McpConnectionDataAccess.TimeField field)
    {
        final long currentTime = System.currentTimeMillis();
        final DatabaseConnection transaction = _connectionPool.getTransaction();

        try
        {
            final McpConnectionDataAccess mcpHistory = new McpConnectionDataAccess(transaction);

            if(McpConnectionDataAccess.TimeField.LastUsed == field)
            {
                mcpHistory.setTimeFieldForAddress(url, McpConnectionDataAccess.TimeField.LastUsed, currentTime);
            }

            mcpHistory.setTimeFieldForAddress(url, field, currentTime);

            transaction.setTransactionSuccessful();
        }
        finally
        {
            transaction.close();
        }
    }

    /**
     * Process-wide pool that passes the database name, schema resource and version to the base
     * class.
     */
    private static final class ConnectionPool extends BaseDatabaseConnectionPool
    {
        /**
         * volatile so a thread reading it outside the lock sees a fully built instance.
         */
        private static volatile ConnectionPool _instance;
        private static final Object _instanceLock = new Object();

        private static final String DATABASE_NAME = "McpConnectionHistory";
        private static final int DATABASE_SCHEMA = R.raw.mcp_history_schema;
        private static final int DATABASE_VERSION = 1;

        /**
         * Double-checked locking: once the pool is built, the fast path returns without locking,
         * and the lock stops two threads from both building one.
         */
        public static ConnectionPool getInstance(final Context context)
        {
            if(_instance != null)
            {
                return _instance;
            }
            else
            {
                synchronized (_instanceLock)
                {
                    if(_instance == null)
                    {
                        // Holds the application context so the singleton doesn't keep the caller's
                        // context alive.
                        _instance = new ConnectionPool(context.getApplicationContext());
                    }

                    return _instance;
                }
            }
        }

        protected ConnectionPool(Context context)
        {
            super(context, DATABASE_NAME, DATABASE_VERSION, DATABASE_SCHEMA);
        }

        public DatabaseConnection getConnection()
        {
            return createReadableConnection();
        }

        /**
         * Returns a writable connection with a transaction already begun; callers must close it,
         * as every write in this class does in finally.
         */
        public DatabaseConnection getTransaction()
        {
            DatabaseConnection transaction = createWritableConnection();
            transaction.beginTransaction();

            return transaction;
        }

    }
}
