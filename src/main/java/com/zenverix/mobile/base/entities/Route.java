package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.Clock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a route.
 */
public class Route extends RouteIdentity implements IPrimaryKeyed, IItemDetail {
    /** The default service location. */
    private static final ServiceLocation DefaultServiceLocation = new ServiceLocation();

    /** Holds the assigned drivers, if any, for a route. */
    private List<Employee> _assignedDrivers;

    /** Indicates if a second driver is assigned to a route. */
    private boolean _hasCodriver;

    /** The quantity. */
    private final Quantity _quantity = new Quantity();

    /** The key. */
    private PrimaryKey _key;

    /** The time the route was loaded on the device. */
    private Date _deviceLoadTime;

    /** The start date/time and differences. */
    private DateTimeSet _start;

    /** The depart date/time and differences. */
    private DateTimeSet _depart;

    /** The arrive date/time and differences. */
    private DateTimeSet _arrive;

    /** The complete date/time and differences. */
    private DateTimeSet _complete;

    /** The description. */
    private String _description;

    /** The destination. */
    private ServiceLocation _destination;

    /** The origin. */
    private ServiceLocation _origin;

    /** The user defined fields. */
    private UserDefined _userDefinedFields;

    /** The loaded flag. */
    private boolean _loaded;

    /** The unloaded flag. */
    private boolean _unloaded;

    /** The route type. */
    private Type _type;

    /** The number of dead head miles. */
    private double _deadHeadMiles;

    /** is the route active. */
    private boolean _isActive;

    private List<RouteTender> _routeTenders;

    /** Is driver tender route suspended*/
    private boolean _isSuspended;

    /** Planned distance for the route. */
    private double _plannedDistance;

    /** Last stop is destination. */
    private boolean _lastStopIsDestination;

    /** The last message ID of this route. */
    private long _lastMessageId;

    /**
     * Both the route date and the device load time start at the current GMT time. Origin and
     * destination share the single DefaultServiceLocation instance, which getFirstStopIsOrigin
     * compares against.
     */
    public Route() {
        // The defaults give the Invalid type and zero dead head miles, and mark the route loaded,
        // not unloaded and active.
        this(new PrimaryKey(), "", "", Clock.currentGMT(), Clock.currentGMT(),
                new DateTimeSet(), new DateTimeSet(), new DateTimeSet(), new DateTimeSet(),
                "", DefaultServiceLocation, DefaultServiceLocation,
                new PrimaryKey(), new UserDefined(), true,
                false, Type.Invalid, 0, true);
    }

    /** Initializes a new instance of the Route class. */
    public Route(
            PrimaryKey key,
            String region,
            String id,
            Date date,
            Date deviceLoadTime,
            DateTimeSet start,
            DateTimeSet depart,
            DateTimeSet arrive,
            DateTimeSet complete,
            String description,
            ServiceLocation originAddress,
            ServiceLocation destinationAddress,
            PrimaryKey serverRouteKey,
            UserDefined userDefinedFields,
            boolean loaded,
            boolean unloaded,
            Type type,
            double deadHeadMiles,
            boolean isActive) {
        _key = key;
        setRegion(region);
        setId(id);
        setDate(date);
        _deviceLoadTime = deviceLoadTime;
        _start = start;
        _depart = depart;
        _arrive = arrive;
        _complete = complete;

        _description = description;

        _destination = destinationAddress;
        setServerRouteKey(serverRouteKey);
        _origin = originAddress;
        _userDefinedFields = userDefinedFields;
        _loaded = loaded;
        _unloaded = unloaded;
        _type = type;
        _deadHeadMiles = deadHeadMiles;
        _isActive = isActive;
        // Every route starts with its own empty tender list, so getRouteTenders never returns null
        // for an instance built here.
        _routeTenders = new ArrayList<RouteTender>();
        // -1 is the starting value for the last message ID; setLastMessageId replaces it.
        _lastMessageId = -1;
    }

    /**
     * The key, date/time sets, locations and user defined fields are shared with the source route,
     * not copied. Tenders are added to a new list, so the two lists change independently, while
     * the RouteTender objects in them are shared.
     */
    public Route(Route route) {
        this(route._key, route.getRegion(), route.getId(), route.getDate(), route._deviceLoadTime, route._start, route._depart, route._arrive, route._complete,
                route._description,  route._origin, route._destination, route.getServerRouteKey(),
                route._userDefinedFields, route._loaded, route._unloaded, route._type, route._deadHeadMiles, route._isActive);
        // This runs after the chained constructor has created the empty list, so the source's
        // tenders are appended to it, not replaced.
        getRouteTenders().addAll(route._routeTenders);
    }

    @Override
    public String toString() {
        return "Route [_serverKey=" + this.getServerRouteKey() + "_key=" + _key + ", _region=" + getRegion() + ", _id=" + getId() + ", _date=" + getDate() + ", _deviceLoadTime=" + _deviceLoadTime + ", _start=" + _start + ", _depart=" + _depart
                + ", _arrive=" + _arrive + ", _complete=" + _complete + ", _description=" + _description + ", _destination=" + _destination
                + ", _origin=" + _origin + ", _userDefinedFields=" + _userDefinedFields + ", _loaded=" + _loaded + ", _unloaded=" + _unloaded + ", _type=" + _type
                + "_deadHeadMiles=" + _deadHeadMiles + "]";
    }

    /**
     * Gets the key.
     *
     * @return The key.
     */
    @Override
    public PrimaryKey getKey() {
        return _key;
    }

    /**
     * The key also feeds toString and getKey, but it is separate from the server route key kept in
     * RouteIdentity.
     */
    public void setKey(PrimaryKey key) {
        _key = key;
    }

    /**
     * Gets the start date/time and differences.
     *
     * @return The start date/time and differences.
     */
    public DateTimeSet getStart() {
        return _start;
    }

    public void setStart(final DateTimeSet start) {
        _start = start;
    }

    /**
     * Gets the depart date/time and differences.
     *
     * @return The depart date/time and differences.
     */
    public DateTimeSet getDepart() {
        return _depart;
    }

    public void setDepart(final DateTimeSet depart) {
        _depart = depart;
    }

    /**
     * Gets the arrive date/time and differences.
     *
     * @return The arrive date/time and differences.
     */
    public DateTimeSet getArrive() {
        return _arrive;
    }

    public void setArrive(final DateTimeSet arrive) {
        _arrive = arrive;
    }

    /**
     * Gets the complete date/time and differences.
     *
     * @return The complete date/time and differences.
     */
    public DateTimeSet getComplete() {
        return _complete;
    }

    public void setComplete(final DateTimeSet complete) {
        _complete = complete;
    }

    /**
     * Gets the description.
     *
     * @return The description.
     */
    public String getDescription() {
        return _description;
    }

    public void setDescription(final String description) {
        _description = description;
    }

    /**
     * Gets the destination.
     *
     * @return The destination.
     */
    public ServiceLocation getDestination() {
        return _destination;
    }

    public void setDestination(final ServiceLocation destination) {
        _destination = destination;
    }

    /**
     * Gets the origin.
     *
     * @return The origin.
     */
    public ServiceLocation getOrigin() {
        return _origin;
    }

    public void setOrigin(final ServiceLocation origin) {
        _origin = origin;
    }

    /**
     * Gets the user defined fields.
     *
     * @return The user defined fields.
     */
    @Override
    public UserDefined getUserDefined() {
        return _userDefinedFields;
    }

    public void setUserDefined(final UserDefined userDefinedFields) {
        _userDefinedFields = userDefinedFields;
    }

    /**
     * Gets the loaded flag.
     *
     * @return The loaded flag.
     */
    public boolean isLoaded() {
        return _loaded;
    }

    public void setLoaded(final boolean loaded) {
        _loaded = loaded;
    }

    /**
     * Gets the unloaded flag.
     *
     * @return The unloaded flag.
     */
    public boolean isUnloaded() {
        return _unloaded;
    }

    public void setAsUnloaded(final boolean unloaded) {
        _unloaded = unloaded;
    }

    /**
     * Get the suspended flag
     * @return the suspended flag
     */
    public boolean isSuspended() {
        return _isSuspended;
    }

    /**
     * Set the suspended flag
     * @param suspended the new suspended flag value
     */
    public void setSuspended(final boolean suspended) {
        _isSuspended = suspended;
    }

    /**
     * A route counts as tendered only if it has no assigned drivers, none of its tenders is
     * Accepted, and at least one is Tendered or Declined. Tenders in the None state alone give
     * false.
     */
    public boolean isTendered() {
        // Any assigned driver overrides tender state, so an assigned route is never reported as
        // tendered.
        if ((_assignedDrivers != null) && !_assignedDrivers.isEmpty()) {
            return false;
        }
        if (_routeTenders.isEmpty()) {
            return false;
        }
        boolean hasTenders = false;
        for (RouteTender tender : _routeTenders) {
            // One accepted tender ends the check at once, whatever order the tenders are in.
            if (tender.getState() == RouteTenderState.Accepted) {
                return false;
            }
            if (tender.getState() == RouteTenderState.Tendered || tender.getState() == RouteTenderState.Declined) {
                hasTenders = true;
            }
        }
        return hasTenders;
    }

    /**
     * Driver IDs match case-insensitively and the first match wins. Returns null when no tender
     * matches, and throws if a tender has a null driver ID.
     */
    public RouteTender getRouteTender(final String driverId) {
        for (RouteTender tender : _routeTenders) {
            if (tender.getDriverId().equalsIgnoreCase(driverId)) {
                return tender;
            }
        }
        return null;
    }

    /**
     * This is the live list, so callers that change it change this route's tenders.
     */
    public List<RouteTender> getRouteTenders() {
        return _routeTenders;
    }

    public boolean isDeliveryRoute() {
        return _type == Type.Delivery;
    }

    public boolean isOnTrackRoute() {
        return _type == Type.OnTrack;
    }

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        _type = type;
    }

    /**
     * Both durations are in milliseconds and need the planned times to be set. For example, a
     * planned start at 08:00 and a planned depart at 08:30 give 1800000.
     */
    public long getPlannedPreRouteTime() {
        return _depart.getPlanned().getTime() - _start.getPlanned().getTime();
    }

    /**
     * This can be negative if the planned complete time comes before the planned arrive time.
     */
    public long getPlannedPostRouteTime() {
        return _complete.getPlanned().getTime() - _arrive.getPlanned().getTime();
    }

    /**
     * Gets a value indicating whether this route has started.
     * @return True if route has started, false otherwise.
     */
    public boolean isStarted() {
        // A null date/time set counts as not reached. The same rule applies to the depart, arrive
        // and complete checks below.
        return (_start != null) && _start.isComplete();
    }

    /**
     * Gets a value indicating whether this route has departed.
     * @return True if route has departed, false otherwise.
     */
    public boolean isDeparted() {
        return (_depart != null) && _depart.isComplete();
    }

    /**
     * Gets a value indicating whether this route has arrived.
     * @return True if route has arrived, false otherwise.
     */
    public boolean isArrived() {
        return (_arrive != null) && _arrive.isComplete();
    }

    /**
     * Gets a value indicating whether this route has completed.
     * @return True if route has completed, false otherwise.
     */
    public boolean isComplete() {
        return (_complete != null) && _complete.isComplete();
    }

    /**
     * Gets the time when the route was loaded on the device.
     * @return The time when the route was loaded on the device.
     */
    public Date getDeviceLoadTime() {
        return _deviceLoadTime;
    }

    public void setDeviceLoadTime(final Date deviceLoadTime) {
        _deviceLoadTime = deviceLoadTime;
    }

    /**
     * Gets the planned distance for the route.
     * @return The planned distance for the route.
     */
    public double getPlannedDistance() {
        return _plannedDistance;
    }

    public void setPlannedDistance(final double plannedDistance) {
        _plannedDistance = plannedDistance;
    }

    /**
     * Gets whether the last stop on the route is the destination.
     * @return Whether the last stop on the route is the destination.
     */
    public boolean getLastStopIsDestination() {
        return _lastStopIsDestination;
    }

    public void setLastStopIsDestination(final boolean value) {
        _lastStopIsDestination = value;
    }

    /**
     * Gets the list of assigned drivers.
     * @return The list of assigned drivers.
     */
    public List<Employee> getAssignedDrivers() {
        // This may be null when drivers were never set, which the assignment checks treat the same
        // as an empty list.
        return _assignedDrivers;
    }

    /**
     * Sets the list of assigned drivers.
     * @param assignedDrivers The list of assigned drivers.
     */
    public void setAssignedDrivers(final List<Employee> assignedDrivers) {
        // Keep this setter as the only path that sets the list, so the codriver flag stays in step
        // with it. Two or more drivers mean a codriver.
        _assignedDrivers = assignedDrivers;
        setHasCodriver(assignedDrivers != null && assignedDrivers.size() > 1);
    }

    /**
     * Determines whether this object is assigned to the specified employee.
     * @param employee The employee.
     * @return True if it is assigned to the employee, false otherwise.
     */
    public boolean isAssignedTo(Employee employee) {
        return (_assignedDrivers != null) && _assignedDrivers.contains(employee);
    }

    /**
     * Determines whether this object is assigned.
     * @return True if it is assigned, false otherwise.
     */
    public boolean isAssigned() {
        return (_assignedDrivers != null) && (_assignedDrivers.size() > 0);
    }

    /**
     * Gets a value indicating whether this route has codriver.
     * @return True if this route has a codriver, false otherwise.
     */
    public boolean hasCodriver() {
        return _hasCodriver;
    }

    /**
     * Setting this directly can leave the flag out of step with the assigned driver list.
     */
    public void setHasCodriver(final boolean hasCodriver) {
        _hasCodriver = hasCodriver;
    }

    /**
     * Gets the quantity.
     *
     * @return The quantity.
     */
    @Override
    public Quantity getQuantity() {
        return _quantity;
    }

    @Override
    public String getIdentifier() {
        return getId();
    }

    @Override
    public String getDescriptor() {
        return getDescription();
    }

    /**
     * A route has no SKU, package type, instructions or consignee, so these item detail fields
     * return null.
     */
    @Override
    public String getSkuId() {
        return null;
    }

    @Override
    public String getSkuDescription() {
        return null;
    }

    @Override
    public String getPackageTypeId() {
        return null;
    }

    @Override
    public String getInstructions() {
        return null;
    }

    @Override
    public String getConsignee() {
        return null;
    }

    @Override
    public PrimaryKey getSignatureKey() {
        // A new empty key on each call means a route never holds a real signature key.
        return new PrimaryKey();
    }

    /**
     * Gets a value indicating whether this route's first stop is its origin.
     * @return True if this route's first stop is its origin, false otherwise.
     */
    public boolean getFirstStopIsOrigin() {
        // With no origin, or one whose identity equals the default location, the route starts at
        // its first stop.
        if (_origin == null) {
            return true;
        }
        return _origin.equalsIdentity(DefaultServiceLocation);
    }

    public double getDeadHeadMiles() {
        return _deadHeadMiles;
    }

    public void setDeadHeadMiles(double deadHeadMiles) {
        this._deadHeadMiles = deadHeadMiles;
    }

    public boolean isActive() {
        return _isActive;
    }

    public void setIsActive(boolean isActive) {
        _isActive = isActive;
    }

    public long getLastMessageId() {
        return _lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        _lastMessageId = lastMessageId;
    }

    /**
     * Invalid is the type given by the no-argument constructor.
     */
    public enum Type {
        Invalid,
        Delivery,
        OnTrack
    }

    public enum State {
        /**
         * This state indicates that no route is loaded.
         */
        NoRouteLoaded,

        /**
         * This state indicates that a preview route is loaded.
         */
        PreviewRouteLoaded,

        /**
         * This state indicates that a route is loaded.
         */
        RouteLoaded,

        /**
         * This state indicates that a route has been started.
         */
        RouteStarted,

        /**
         * This state indicates that a route has tentatively departed from depot.
         */
        TentativelyDepartedFromDepot,

        /**
         * This state indicates that a route is in transit to stop.
         */
        InTransitToStop,

        /**
         * This state indicates that a stop has tentatively arrived.
         */
        TentativelyArrived,

        /**
         * This state indicates that a stop is waiting to be serviced.
         */
        WaitingToServiceStop,

        /**
         * This state indicates that a stop is currently being serviced.
         */
        AtStop,

        /**
         * This state indicates that a route is at an unknown stop.
         */
        AtUnknownStop,

        /**
         * This state indicates that a stop has tentatively departed.
         */
        TentativelyDeparted,

        /**
         * This state indicates that a route is in transit to depot.
         */
        InTransitToDepot,

        /**
         * This state indicates that a route is tentatively arrived at the destination.
         */
        TentativelyArrivedAtDestination,

        /**
         * This state indicates that a route has arrived at the depot
         */
        RouteArrivedAtDepot,

        /**
         * This state indicates that a route has completed at the depot.
         */
        RouteCompleted,

        /**
         * This state indicates that a route is unloaded
         */
        Unloaded,

        /**
         * This state indicates that all driver's service ended
         */
        ServiceEnded,

        /**
         * This state indicates that the route state is unknown
         */
        Unknown,

        /**
         * This state indicates that this Route is currently at a Group Stop
         */
        AtGroupStop;

        /**
         * Only the loaded, preview, completed, unloaded, no route and unknown states count as not
         * in progress. ServiceEnded and every stop state count as in progress, so a new state is
         * in progress unless it is added here.
         */
        public boolean isInProgress() {
            return ((this != NoRouteLoaded) &&
                    (this != PreviewRouteLoaded) &&
                    (this != RouteLoaded) &&
                    (this != RouteCompleted) &&
                    (this != Unloaded) &&
                    (this != Unknown));
        }
    }
}
