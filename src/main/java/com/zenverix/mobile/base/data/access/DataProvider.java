package com.zenverix.mobile.base.data.access;

import android.content.ContentProvider;

import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;

/**
 * ContentProvider abstraction for a single database.
 */
public abstract class DataProvider extends ContentProvider
{
    /** Database name */
    private final String _databaseName;
    /** Database version */
    private final int _databaseVersion;
    /** DatabaseConnection to perform querying */
    private DatabaseConnection _databaseConnection;
/**
     * Create a DataProvider instance
     * @param databaseName Name of the database
     * @param databaseVersion Version of the database
     */
    public DataProvider(String databaseName, int databaseVersion)
    {
        _databaseName = databaseName;
        _databaseVersion = databaseVersion;
    }
    
    /**
     * Initializes the provider by obtaining the database connection
     * @return true indicating success or false if no connection was obtained
     */
    @Override
    public boolean onCreate()
    {
        // The connection comes from a shared static pool, not from this provider's name and
        // version.
        _databaseConnection = DatabaseConnectionPool.getConnection();
        
        // Returning false tells the platform the provider failed to initialize.
        return _databaseConnection != null;
    }
    
    /**
     * Database name this data provider is associated with
     * @return String value of database name
     */
    protected String getDatabaseName()
    {
        return _databaseName;
    }
    
    /**
     * Database version this data provider is associated with
     * @return int value of the database version
     */
    protected int getDatabaseVersion()
    {
        return _databaseVersion;
    }
    
/**
     * DatabaseConnection used to perform query operations
     * @return DatabaseConnection instance
     */
    protected DatabaseConnection getDatabaseConnection()
    {
        return _databaseConnection;
    }
}
