/*
 * Gives the app static access to one shared connection pool for the MobileCast database. Callers
 * borrow either a readable connection with getConnection or a writable one already inside a
 * transaction with getTransaction, and must hand it back with returnConnection. executeTransaction
 * wraps that whole sequence around one unit of work.
 */
package com.zenverix.mobile.amx.data.access;

import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.BaseDatabaseConnectionPool;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseTransaction;

public class DatabaseConnectionPool extends BaseDatabaseConnectionPool {
    /**
     * Holder class: the pool is built once, on first access to Singleton, by the JVM's class
     * initialization.
     */
    private static final class Singleton {
        private static final DatabaseConnectionPool instance = new DatabaseConnectionPool();
    }

    private DatabaseConnectionPool() {
        super(ZenverixApplication.getInstance(), DatabaseInfo.MOBILECAST_NAME, DatabaseInfo.MOBILECAST_VERSION, R.raw.mobilecast_schema);
    }

    public static DatabaseConnection getConnection() {
        return Singleton.instance.createReadableConnection();
    }

    public static DatabaseConnection getTransaction() {
        DatabaseConnection connection = Singleton.instance.createWritableConnection();
        // The caller owns the open transaction and must end it before calling returnConnection.
        connection.beginTransaction();

        return connection;
    }

    public static void returnConnection(DatabaseConnection connection) {
        Singleton.instance.returnAndCloseConnection(connection);
    }

    public static void executeTransaction(DatabaseTransaction databaseTransaction) {
        DatabaseConnection connection = null;
        try {
            connection = Singleton.instance.createWritableConnection();
            connection.beginTransaction();
            databaseTransaction.doWork(connection);
        } finally {
            if (connection != null) {
                // endTransaction runs even when doWork throws, and the inner finally still returns
                // the connection if endTransaction itself throws.
                try {
                    connection.endTransaction();
                } finally {
                    returnConnection(connection);
                }
            }
        }
    }
}
