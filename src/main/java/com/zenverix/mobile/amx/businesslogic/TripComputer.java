package com.zenverix.mobile.amx.businesslogic;

import com.zenverix.mobile.amx.data.access.ApplicationStateDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.SpatialConstants;

/**
 * Calculates distance travelled using location updates.
 */
public class TripComputer {
    /**
     * Moves shorter than this many meters are ignored and the last location is kept, so small
     * jitter between fixes is not summed into the distance.
     */
    private static final float MIN_DISTANCE_FOR_ACCUMULATION = 50f;
    private static final String TotalDistanceApplicationStateName = "TotalDistance";
    private static final String LegDistanceApplicationStateName = "LegDistance";
    private static final ILog _logger = LogManager.getLogger("TripComputer");
    /**
     * The last location is static, so it is shared by every instance, and all reads and writes go
     * through this lock.
     */
    private final static Object _lastLocationSyncObject = new Object();
    private static LocationWithDetails _lastLocation;

    /**
     * The enabled flag is per instance, unlike the shared last location.
     */
    private boolean _enabled = true;

    /**
     * Allows the computer to run.
     */
    public void enable() {
        _enabled = true;
    }

    /**
     * Prevents the computer from running.
     */
    public void disable() {
        _enabled = false;
    }

    /**
     * Retrieves the total distance traveled.
     *
     * @return Total distance, in meters.
     */
    public double getTotalDistance(DatabaseConnection connection) {
        // Returns 0 when no total has been stored yet.
        return new ApplicationStateDataAccess(connection).getValueForName(TotalDistanceApplicationStateName, 0.0d);
    }

    /**
     * Retrieves the distance traveled since the last leg change
     *
     * @return Leg distance, in meters.
     */
    public double getLegDistance(DatabaseConnection connection) {
        return new ApplicationStateDataAccess(connection).getValueForName(LegDistanceApplicationStateName, 0.0d);
    }

    /**
     * Retrieves the distance traveled since the last leg change
     *
     * @return Leg distance, in miles
     */
    public double getLegDistanceMiles(DatabaseConnection connection) {
        double legDistance = getLegDistance(connection);
        // For example, 3218.688 meters gives exactly 2.0 miles.
        return (legDistance / SpatialConstants.MetersPerMile);
    }

    /**
     * Sets the total and leg distance values to 0.
     */
    public void reset(DatabaseConnection connection) {
        resetTotalDistance(connection);
        resetLegDistance(connection);
    }

    /**
     * Sets the total distance value to 0.
     */
    public void resetTotalDistance(DatabaseConnection connection) {
        ApplicationStateDataAccess dal = new ApplicationStateDataAccess(connection);
        dal.setValueForName(TotalDistanceApplicationStateName, 0.0d);

        // Clearing the cached location makes the next update reload it from the database rather
        // than measure from a stale point.
        setLastLocation(null);
    }

    /**
     * Sets the leg distance value to 0.
     */
    public void resetLegDistance(DatabaseConnection connection) {
        ApplicationStateDataAccess dal = new ApplicationStateDataAccess(connection);
        dal.setValueForName(LegDistanceApplicationStateName, 0.0d);

        setLastLocation(null);
    }

    /**
     * Adds the distance between the last location and the one passed in.
     *
     * @param current The current location.
     */
    public void addDistance(DatabaseConnection connection, LocationWithDetails current) {
        if (!_enabled) {
            return;
        }

        if (current == null) {
            return;
        }

        LocationWithDetails lastLocation = getLastLocation();
        // With no known previous point, or a fix older than the last one, nothing is added; out of
        // order fixes are dropped rather than counted backwards.
        if (lastLocation == null || lastLocation.getTime() > current.getTime()) {
            return;
        }

        float distance = lastLocation.distanceTo(current);
        if (distance < MIN_DISTANCE_FOR_ACCUMULATION) {
            return;
        }

        // The distance is stored before the cache moves forward, so if storing throws, the same
        // segment is measured again on the next fix.
        addDistance(connection, distance);
        setLastLocation(current);

        // Both points are flagged in one transaction so getLastDistanceLocation can find the
        // latest used point after the cache is cleared.
        DatabaseConnection transConn = LocationDatabaseConnectionPool.getTransaction();
        try {
            LocationDataAccess locationDataAccess = new LocationDataAccess(transConn);
            lastLocation.setWasUsedForDistance(true);
            current.setWasUsedForDistance(true);
            locationDataAccess.update(lastLocation);
            locationDataAccess.update(current);

            transConn.setTransactionSuccessful();
        } finally {
            LocationDatabaseConnectionPool.returnConnection(transConn);
        }
    }

    /**
     * Adds the specified distance to the total and leg distance.
     *
     * @param metersToAdd The distance, in meters, to add.
     */
    public void addDistance(DatabaseConnection connection, double metersToAdd) {
        if (!_enabled) {
            return;
        }

        // Negative values are rejected so the stored totals can only grow until reset.
        if (metersToAdd < 0) {
            throw new UnsupportedOperationException(String.format(
                    "addDistance does not support adding negative values. Distance: %s",
                    metersToAdd));
        }

        _logger.info("addDistance " + metersToAdd);

        ApplicationStateDataAccess applicationStateDataAccess = new ApplicationStateDataAccess(connection);
        double existingDistance = applicationStateDataAccess
                .getValueForName(LegDistanceApplicationStateName, 0.0d);
        // Leg and total are read and written separately, with no transaction here, so they are
        // each increased by the same amount.
        double newDistance = existingDistance + metersToAdd;
        applicationStateDataAccess.setValueForName(LegDistanceApplicationStateName,
                newDistance);

        existingDistance = applicationStateDataAccess.getValueForName(
                TotalDistanceApplicationStateName,
                0.0d);
        newDistance = existingDistance + metersToAdd;
        applicationStateDataAccess.setValueForName(TotalDistanceApplicationStateName,
                newDistance);
    }

    /**
     * Get the last location used to calculate distance traveled.
     */
    private LocationWithDetails getLastLocation() {
        synchronized (_lastLocationSyncObject) {
            // The cache is filled lazily, preferring the last point used for distance and falling
            // back to the newest stored location.
            if (_lastLocation == null) {
                DatabaseConnection connection = LocationDatabaseConnectionPool.getConnection();
                try {
                    LocationDataAccess locationDBAccess = new LocationDataAccess(connection);

                    _lastLocation = locationDBAccess.getLastDistanceLocation();
                    if (_lastLocation == null) {
                        _lastLocation = locationDBAccess.getLastLocation();
                    }
                } finally {
                    LocationDatabaseConnectionPool.returnConnection(connection);
                }
            }
            return _lastLocation;
        }
    }

    /**
     * Sets the last location used to calculate distance traveled.
     *
     * @param location The location to used.
     */
    private void setLastLocation(LocationWithDetails location) {
        synchronized (_lastLocationSyncObject) {
            _lastLocation = location;
        }
    }
}
