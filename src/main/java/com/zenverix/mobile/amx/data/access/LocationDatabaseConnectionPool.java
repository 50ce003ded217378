/*
 * Gives the whole process shared access to the LocationHistory database through one pool instance
 * that is created on first use. The pool is built from the application instance, the database
 * name, the value 3 and a raw schema resource. Callers take a readable connection, or a writable
 * one with a transaction already begun, and hand either one back through returnConnection.
 */
package com.zenverix.mobile.amx.data.access;

import com.zenverix.mobile.base.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.data.access.BaseDatabaseConnectionPool;
import com.zenverix.mobile.base.data.access.DatabaseConnection;

public class LocationDatabaseConnectionPool extends BaseDatabaseConnectionPool
{
    private LocationDatabaseConnectionPool()
    {
        super(ZenverixApplication.getInstance(),
                "LocationHistory",
                3,
                R.raw.location_history_schema);
    }

    public static DatabaseConnection getConnection()
    {
        return Singleton.instance.createReadableConnection();
    }

    public static DatabaseConnection getTransaction()
    {
        // The transaction is begun before the connection is handed out, so the caller receives it
        // already inside a transaction.
        DatabaseConnection connection = Singleton.instance.createWritableConnection();
        connection.beginTransaction();
        return connection;
    }

    public static void returnConnection(DatabaseConnection connection)
    {
        // Connections from both getConnection and getTransaction come back through here.
        Singleton.instance.returnAndCloseConnection(connection);
    }

    /**
     * Singleton class reference to the instance of this class.
     */
    private static final class Singleton
    {
        /**
         * Holder idiom: the instance is built when Singleton is first touched, and JVM class
         * initialization guarantees that this happens only once across threads.
         */
        private static final LocationDatabaseConnectionPool instance = new LocationDatabaseConnectionPool();
    }
}
