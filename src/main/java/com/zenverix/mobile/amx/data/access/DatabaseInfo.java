/*
 * Holds database names and schema versions; the MobileCast pair is the one DatabaseConnectionPool
 * opens.
 */
package com.zenverix.mobile.amx.data.access;

/**
 * Constants for database information.
 */
public class DatabaseInfo {
    public static final String MOBILECAST_NAME = "MobileCast";
    public static final int MOBILECAST_VERSION = 184;

    public static final String LOCATIONHISTORY_NAME = "LocationHistory";
    public static final int LOCATIONHISTORY_VERSION = 3;

}
