package com.zenverix.mobile.base.data.access;

/**
 * A contract for classes that execute a sequence of database operations.
 */
public interface DatabaseTransaction
{
    /**
     * Performs a sequence of database retrieve, insert, update or delete operations.
     * 
     * @param databaseConnection The database connection to perform the work on.
     */
    void doWork(DatabaseConnection databaseConnection);
}
