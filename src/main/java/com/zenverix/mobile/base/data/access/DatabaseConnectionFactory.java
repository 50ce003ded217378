package com.zenverix.mobile.base.data.access;

import android.content.Context;

/**
 * Creates database connection instances and cleans up resources upon destruction
 */
class DatabaseConnectionFactory
{
    /** Helper used for obtaining connections */
    private final DatabaseHelper _helper;
    /**
     * Creates a DatabaseConnectionFactory instance.
     * @param context        Application context
     * @param databaseName   Name of the database to create a connection to
     * @param databaseVersion Version number of the database schema
     * @param terminalType   Passed through to the database helper
     */
    DatabaseConnectionFactory(Context context, String databaseName, int databaseVersion, int terminalType)
    {
        _helper = new DatabaseHelper(context, databaseName, databaseVersion, terminalType);
    }

    /**
     * Creates a read-only database connection for the database created from the Context and database name provided during construction.
     * @return DatabaseConnection instance
     */
    DatabaseConnection createReadable()
    {
        // getReadableDatabase may still return a writable database; the readable and writable
        // connections can share the same handle.
        return new DatabaseConnection(_helper, _helper.getReadableDatabase());
    }

    /**
     * Creates a writable database connection for the database created from the Context and database name provided during construction.
     * @return DatabaseConnection instance
     */
    DatabaseConnection createWritable()
    {
        return new DatabaseConnection(_helper, _helper.getWritableDatabase());
    }

    /**
     * The helper, and so its open databases, is closed only when this factory is garbage
     * collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        //Close the helper
        _helper.close();
        super.finalize();
    }
}
