/*
 * Decides whether a new Android location fix should be accepted and returns a LocationValidity
 * reason. Each fix is compared with the last location stored in the location database for age,
 * accuracy, reported and computed speed, an optional area around known coordinates, and a drop to
 * a lower-priority provider. Fixes rejected for reasons tied to the previous position go into a
 * short buffer. When several of those agree with each other, the new fix can be judged against
 * them instead, so one bad stored position does not block every later fix. The single shared
 * instance holds that buffer and the known-coordinates box.
 */
package com.zenverix.mobile.base.spatial;

import android.location.Location;
import android.location.LocationManager;

import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.compliance.ICompliance;
import com.zenverix.mobile.base.util.Clock;

import java.util.LinkedList;
import java.util.List;

public class LocationValidator {

    /**
     * Declaration order sets the rank: High first, Low last.
     */
    public enum ProviderPriority {
        High,
        Normal,
        Low;

        /**
         * A lower ordinal means higher priority, so reordering the constants changes every
         * comparison.
         */
        public boolean isHigherPriorityThan(ProviderPriority priority){
            return this.ordinal() < priority.ordinal();
        }
    }

    /**
     * Capacity of the rejected-fix buffer used for chain validation.
     */
    private static final int MAX_INVALIDS = 5;
    private static final ILog _logger = LogManager.getLogger("LocationValidator");

    /**
     * Accuracy limit once a previous location exists; Compliance fixes are exempt.
     */
    private static final long MAX_ACCURACY = 50; // meters
    private static final long MIN_GEOCODE_ACCURACY = 50; // meters
    private static final long MAX_FIRST_PING_ACCURACY = 100;  // meters
    private static final long MAX_FIRST_PING_AGE = 1000 * 60 * 2;  // 2 minutes
    private static final long MAX_AGE_FOR_SPEED_VALIDATION = MAX_FIRST_PING_AGE;
    private static final long MIN_CALCULATED_SPEED_FOR_SPEED_VALIDATION = 5; // meters/second
    private static final long MAX_GEOCODE_AGE = 1000 * 60; // 1 minute
    private static final long MAX_GEOCODE_SPEED = 2;  // meters/sec
    private static final float MAX_VALID_SPEED = 67.056f; // ~150mph
    /**
     * Within this many milliseconds of the previous fix, a switch to a lower-priority provider is
     * rejected.
     */
    private static final long MIN_TIME_FOR_PROVIDER_DOWNGRADE = 1000 * 60 * 3;

    /**
     * Most recent rejected fixes, oldest first; cleared whenever a fix is accepted.
     */
    private final LinkedList<Location> _invalids = new LinkedList<>();
    /**
     * An empty box means the known-coordinate check always passes.
     */
    private BoundingBox _boundingBox = new BoundingBox();

    private double _minDistanceToExpandKnownPositionsBoundingBoxInMiles;
    private double _maxDistanceToExpandKnownPositionsBoundingBoxInMiles;
    private boolean _useKnownPositionExtendedValidation;

    /**
     * The holder class delays creating the instance until first use, and class initialization
     * builds it once.
     */
    public static LocationValidator getInstance() {
        return Singleton.instance;
    }

    private static final class Singleton {
        static final LocationValidator instance = new LocationValidator();
    }

    /**
     * Opens data access on a pooled connection to read the last stored location. The call also
     * updates the rejected-fix buffer, so checking the same fix twice can give different results.
     */
    public LocationValidity validity(final Location location) {
        LocationDataAccess locationAccess = new LocationDataAccess(LocationDatabaseConnectionPool.getConnection());
        Location lastKnownLocation = locationAccess.getLastLocation();

        LocationValidity validity = validity(location, lastKnownLocation);

        // Check validity against valid-invalid-valid pattern
        if (!validity.isValid() && validity != LocationValidity.ProviderDowngrade) {
            // A ProviderDowngrade result is final and is never rescued by the chain.
            final LocationValidity validityByChain = validityInChain(location, _invalids);

            if (validityByChain.isValid()) {
                validity = validityByChain;
            }
        }

        // Only reasons that depend on the previous position are buffered; other failures neither
        // enter the buffer nor clear it.
        if (!validity.isValid() && validity.isValidityBasedOnPreviousPosition()) {
            addInvalid(location);
        } else if (validity.isValid()) {
            _invalids.clear();
        }

        return validity;
    }

    /**
     * Applies the first-fix rules without a previous location, then stricter geocoding limits: at
     * most 50 m accuracy unless from Compliance, at most one minute old, and at most 2 m/s. It
     * never reads or changes the rejected-fix buffer.
     */
    public LocationValidity validityForGeocoding(final Location location) {
        LocationValidity validity = validity(location, null);

        if (!validity.isValid()) {
            _logger.debug("validityForGeocoding invalid position Validity: " + validity.toString());
            return validity;
        }

        final long age = Clock.currentGMT().getTime() - location.getTime();

        if (location.getAccuracy() > MIN_GEOCODE_ACCURACY && requireAccuracy(location.getProvider())){
            _logger.debug("validityForGeocoding invalid accuracy Accuracy: " + location.getAccuracy() + " Min Accuracy: " + MIN_GEOCODE_ACCURACY);
            return LocationValidity.InvalidAccuracy;
        }

        if (age > MAX_GEOCODE_AGE) {
            _logger.debug("validityForGeocoding invalid age Age: " + age + " Max Age: " + MAX_GEOCODE_AGE);
            return LocationValidity.InvalidPositionTime;
        }

        // A fix without a speed reports 0 and passes.
        if (location.getSpeed() > MAX_GEOCODE_SPEED) {
            _logger.debug("validityForGeocoding invalid speed Speed: " + location.getSpeed() + " Max Speed: " + MAX_GEOCODE_SPEED);
            return LocationValidity.InvalidSpeed;
        }
        return validity;
    }

    /**
     * With the known-position option on, builds a box around the coordinates and pads it by the
     * distance from its center to its upper-left corner, clamped to the configured miles; e.g. 3
     * miles pads by 10 and 80 pads by 50. With the option off, the box is emptied, which turns the
     * check off.
     */
    public void setKnownCoordinatesForValidation(List<Coordinate> knownCoordinates) {

        if (_useKnownPositionExtendedValidation) {
            _boundingBox = new BoundingBox(knownCoordinates);

            if (!_boundingBox.isEmpty()) {
                double distance = CoordinateUtil.distanceBetween(_boundingBox.center(), _boundingBox.getUpperLeft());

                if (distance > _maxDistanceToExpandKnownPositionsBoundingBoxInMiles) {
                    distance = _maxDistanceToExpandKnownPositionsBoundingBoxInMiles;
                } else if (distance < _minDistanceToExpandKnownPositionsBoundingBoxInMiles) {
                    distance = _minDistanceToExpandKnownPositionsBoundingBoxInMiles;
                }

                _boundingBox.expandByMiles(distance);
            }
        } else {
            _boundingBox = new BoundingBox();
        }
    }

    private boolean isValidAgainstKnownCoordinates(Location location) {
        Coordinate locationCoordinate = CoordinateUtil.convertFromLocation(location);

        if (!_boundingBox.isEmpty()) {
            return _boundingBox.contains(locationCoordinate);
        }

        return true;
    }

    private void refreshConfiguration() {

        _useKnownPositionExtendedValidation = false;
        _minDistanceToExpandKnownPositionsBoundingBoxInMiles = 10; // miles
        _maxDistanceToExpandKnownPositionsBoundingBoxInMiles = 50; //miles
    }

    /**
     * Keeps at most MAX_INVALIDS fixes by dropping the oldest before adding.
     */
    private void addInvalid(Location location) {
        if (location == null)
            return;

        if (_invalids.size() >= MAX_INVALIDS) {
            _invalids.removeFirst();
        }

        _invalids.addLast(location);
    }

    /**
     * Replays the buffer from oldest to newest, checking each fix against the last one accepted in
     * the replay. The first fix has no predecessor, so it must pass the first-fix rules, including
     * being at most two minutes old by the current clock. At least three fixes must pass before
     * the new fix is judged against the last of them; otherwise None means no verdict. E.g. with
     * A, B and C each consistent with the one before, the new fix is checked against C.
     */
    private LocationValidity validityInChain(final Location location, List<Location> invalids) {
        if (invalids.size() < 2)
            return LocationValidity.None;

        _logger.debugFormat("checking validity against past %d locations", invalids.size());

        // Check validity against each location in the chain, each time
        // with the last valid one as the "last position".
        int validInChain = 0;
        Location lastValid = null;

        for (final Location chained : invalids) {
            final LocationValidity chainValidity = validity(chained, lastValid);

            if (chainValidity.isValid()) {
                lastValid = chained;
                validInChain++;
            }
        }

        return (validInChain <= 2)
                ? LocationValidity.None
                : validity(location, lastValid);
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so a fix failing several
     * checks reports only the earliest.
     */
    public LocationValidity validity(Location location, Location lastKnownLocation) {
        if (location == null) {
            return LocationValidity.NullPosition;
        }

        long age;

        // With no previous fix, accepts a fix at most two minutes old by the clock and, unless it
        // comes from Compliance, accurate to 100 m.
        if (lastKnownLocation == null) {
            age = Clock.currentGMT().getTime() - location.getTime();
            float accuracy = location.getAccuracy();
            if (age > MAX_FIRST_PING_AGE) {
                _logger.debugFormat("invalid age for first ping %d", age);
                return LocationValidity.InvalidPositionTime;
            }
            if (accuracy > MAX_FIRST_PING_ACCURACY && requireAccuracy(location.getProvider())) {
                _logger.debugFormat("invalid accuracy for first ping %f", accuracy);
                return LocationValidity.InvalidAccuracy;
            }
            // Always allow first good ping.
            _logger.debugFormat("first Ping");
            return LocationValidity.Valid;
        }

        // Age is measured from the previous fix; an equal or earlier timestamp, such as a
        // duplicate, is rejected.
        age = location.getTime() - lastKnownLocation.getTime();

        if (age <= 0) {
            _logger.debugFormat("invalid age %d", age);
            return LocationValidity.InvalidPositionTime;
        }

        // A fix without accuracy counts as infinitely inaccurate, so it fails unless its provider
        // is Compliance.
        float accuracy = location.hasAccuracy()
                ? location.getAccuracy()
                : Float.MAX_VALUE;
        if (accuracy > MAX_ACCURACY && requireAccuracy(location.getProvider())) {
            _logger.debug("invalid accuracy " + accuracy);
            return LocationValidity.InvalidAccuracy;
        }

        // calculate speed with distance/time, as speed provided by
        // provider can be inaccurate
        float calculatedSpeed = location.distanceTo(lastKnownLocation) / age * 1000;
        // The computed speed is in meters per second because distanceTo gives meters and age is in
        // milliseconds, e.g. 300 m over 10,000 ms is 30 m/s. With a reported speed, a fix over the
        // maximum is rejected, and within two minutes a computed speed above 5 m/s and over twice
        // the reported one is rejected, e.g. reported 10 with computed 30.
        if (location.hasSpeed()) {
            float speed = location.getSpeed();

            if (speed > MAX_VALID_SPEED) {
                _logger.debug("invalid speed (too fast) " + speed);
                return LocationValidity.InvalidSpeed;
            }

            if (age < MAX_AGE_FOR_SPEED_VALIDATION &&
                    calculatedSpeed > MIN_CALCULATED_SPEED_FOR_SPEED_VALIDATION &&
                    calculatedSpeed > 2 * speed) {
                _logger.debugFormat("invalid speed, high calculated speed (calculated=%f speed=%f)",
                        calculatedSpeed,
                        speed);
                return LocationValidity.InvalidCalculatedSpeed;
            }
        } else if (age < MAX_AGE_FOR_SPEED_VALIDATION && calculatedSpeed > MAX_VALID_SPEED) {
            _logger.debugFormat("No reported speed, high calculated speed (calculated=%f)", calculatedSpeed);
            return LocationValidity.InvalidCalculatedSpeed;
        }

        // Runs only after the speed checks and passes whenever no known-coordinate box is set.
        if (!isValidAgainstKnownCoordinates(location)) {
            _logger.debug("Position is outside the bounding box for known coordinates.");
            return LocationValidity.OutsideBoundingBoxForKnownCoordinates;
        }

        ProviderPriority newProviderPriority = getProviderPriority(location.getProvider());
        ProviderPriority lastKnownProviderPriority = getProviderPriority(lastKnownLocation.getProvider());

        // Within three minutes of a higher-priority fix, a lower-priority provider is refused;
        // e.g. a GPS fix 60 s after a Compliance fix gives ProviderDowngrade, while one 4 minutes
        // later passes.
        if(age < MIN_TIME_FOR_PROVIDER_DOWNGRADE && lastKnownProviderPriority.isHigherPriorityThan(newProviderPriority)){
            _logger.debug("location provider is less accurate than the previous provider");
            return LocationValidity.ProviderDowngrade;
        }

        // Low-priority providers get the computed-speed limit at any age, not only within two
        // minutes.
        if (newProviderPriority == ProviderPriority.Low && calculatedSpeed > MAX_VALID_SPEED){
            _logger.debug("Calculated speed is above threshold for a low-quality location.");
            return LocationValidity.InvalidCalculatedSpeed;
        }

        return LocationValidity.Valid;
    }

    private LocationValidator() {
        refreshConfiguration();
    }

    /**
     * Compliance fixes skip every accuracy limit.
     */
    private boolean requireAccuracy (String provider){
        return !provider.equals(ICompliance.LOCATION_PROVIDER_ID);
    }

    /**
     * Compliance ranks High, GPS ranks Normal, and any other provider, including null, ranks Low.
     */
    public static ProviderPriority getProviderPriority(String provider){
        if (provider != null) {
            if (provider.equals(ICompliance.LOCATION_PROVIDER_ID)) {
                return ProviderPriority.High;
            }

            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                return ProviderPriority.Normal;
            }
        }

        return ProviderPriority.Low;
    }
}
