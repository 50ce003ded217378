package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Date;

/**
 * A destination at which a driver performs a service.  A Stop is associated with a {@link Route}.
 */
public class Stop extends StopIdentity implements IPrimaryKeyed, IItemDetail {
	/**
	 * Sentinel for an unset internal stop id; hasChainedStop and hasAnAssociatedWait compare the
	 * chained and wait ids against it.
	 */
	public static final int NULL_INTERNAL_STOP_ID = -1;
	/**
	 * Internal stop id value zero, kept as a long so it compares directly with internal stop ids.
	 */
	public static final long ROUTE_INTERNAL_STOP_ID = 0;
	/**
	 * Sentinel for planned and actual sequence when no position is known; the no-arg constructor
	 * starts both at this value.
	 */
	public static final int UNKNOWN_SEQUENCE_ID = -1;

	/**
	 * Orders stops by actual sequence, smallest first. The int subtraction can overflow only for
	 * sequences far apart in magnitude.
	 */
	public static final Comparator<Stop> ACTUAL_SEQUENCE_ORDER = new Comparator<Stop>() {
		@Override
		public int compare(Stop stop1, Stop stop2) {
			return stop1.getActualSequence() - stop2.getActualSequence();
		}
    };

	public static final Comparator<Stop> ARRIVAL_TIME_ORDER = new Comparator<Stop>() {
		@Override
		public int compare(Stop stop1, Stop stop2) {
			// The millisecond difference is cast to int, so times more than about 24.8 days apart
			// can wrap and flip the order. Both stops need a non-null best arrive time or this
			// throws.
			return (int) (stop1.getArrive().getBest().getTime() - stop2.getArrive().getBest().getTime());
		}
	};
	public static final Comparator<Stop> INTERNAL_STOP_ID_ORDER = new Comparator<Stop>() {
		@Override
		public int compare(Stop stop1, Stop stop2) {
			// Compares by sign instead of casting the long difference to int, so large id gaps
			// cannot wrap and give the wrong order.
			long diff = stop1.getInternalStopId() - stop2.getInternalStopId();
			if (diff > 0) {
				return 1;
			}
			if (diff < 0) {
				return -1;
			}
			return 0;
		}
	};

	// Stops cannot be recreated from a parcel.
	public static final Parcelable.Creator<Stop> CREATOR = new Parcelable.Creator<Stop>() {
		@Override
		public Stop createFromParcel(Parcel parcel) {
			// Stop is Parcelable only through StopIdentity; unparceling a full Stop always throws,
			// so pass a StopIdentity across a parcel instead.
			throw new UnsupportedOperationException();
		}

		@Override
		public Stop[] newArray(int size) {
			return new Stop[size];
		}
	};

	private PrimaryKey _key;
	private StopType _type;
	private PrimaryKey _serverRouteKey;
	private DateTimeSet _arrive;
	private DateTimeSet _serviceStart;
	private DateTimeSet _depart;
	private int _plannedSequence;
	private int _actualSequence;
	private boolean _isCanceled;
	private boolean _isConsigneeHelperCaptured;
	private String _cancelCode;
	private Date _cancelTime;
	private boolean _isUndeliverable;
	private String _undeliverableCode;
	private long _waitInternalStopId;
	private long _chainedInternalStopId;
	private ServiceLocation _location;
	private TimeWindow _window1;
	private TimeWindow _window2;
	private TimeWindow _hours;
	private String _instructions;
	private UserDefined _userDefined;
	private Quantity _quantity;
	private String _consignee;
	private boolean _isGeocoded;
	private Boolean _addedByDriver = null;
	private boolean _isUnplanned = false;
	private double _plannedDistance;
	private double _actualDistance;
	private boolean _isRedelivered;
	private boolean _isSignatureRequired;
	private boolean _isConsigneeRequired;
	private long _originalInternalStopId;
	private PrimaryKey _signatureKey;
	private int _serverStopHash;
	private int _serverDetailsHash;
	private String _stopReasonCode;
	private DateTimeSet _serviceEnd;
	private PrimaryKey _groupStopKey;
	private boolean _isSuspended;
	private QuantityItemSource _source;
	private boolean _isMidStopBreak;
	private boolean _hideSignatureTask;
    private boolean _hasContactlessSignature;

	public Stop() {
		// Every id starts at the unset sentinel, every sequence at the unknown value, and all
		// times and windows start empty. The location starts null, so getContactName and
		// getAlternateContactName throw until one is set.
		this(
				new PrimaryKey(),
				StopType.None,
				new PrimaryKey(),
				NULL_INTERNAL_STOP_ID,
				NULL_INTERNAL_STOP_ID,
				NULL_INTERNAL_STOP_ID,
				UNKNOWN_SEQUENCE_ID,
				UNKNOWN_SEQUENCE_ID,
				null,
				new DateTimeSet(),
				new DateTimeSet(),
				new DateTimeSet(),
				false,
				null,
				false,
				null,
				null,
				new TimeWindow(),
				new TimeWindow(),
				new TimeWindow(),
				"",
				new UserDefined(),
				new Quantity(),
				null,
				0.0,
				false,
				false,
				false,
				false,
				NULL_INTERNAL_STOP_ID,
				new DateTimeSet(),
				new PrimaryKey(),
				false,
                false,
                false);
	}

	/**
	 * Route key, group stop key, times, windows and location are copied. Key, user-defined,
	 * quantity and serviceEnd are kept by reference and are shared with the caller. The signature
	 * key always starts empty and the source always starts at NONE.
	 */
	public Stop(PrimaryKey key, StopType type, PrimaryKey serverRouteKey, long internalStopId, long waitInternalStopId, long chainedInternalStopId, int plannedSequence, int actualSequence, ServiceLocation location, DateTimeSet arrive, DateTimeSet serviceStart, DateTimeSet depart, boolean isCanceled, String cancelCode, boolean isUndeliverable, String undeliverableCode, String stopReasonCode, TimeWindow window1, TimeWindow window2, TimeWindow hours, String instructions, UserDefined userDefined, Quantity quantity, String consignee, double plannedDistance, boolean addedByDriver, boolean isRedelivered, boolean isSignatureRequired, boolean isConsigneeRequired, long originalInternalStopId, DateTimeSet serviceEnd, PrimaryKey groupStopKey, boolean isSuspended, boolean hideSignatureTask, boolean hasContactlessSignature) {
		super(internalStopId);
		_key = key;
		_type = type;
		// This copy and the ones below need non-null arguments; only location accepts null.
		_serverRouteKey = new PrimaryKey(serverRouteKey);
		_arrive = new DateTimeSet(arrive);
		_serviceStart = new DateTimeSet(serviceStart);
		_depart = new DateTimeSet(depart);
		_plannedSequence = plannedSequence;
		_actualSequence = actualSequence;
		_isCanceled = isCanceled;
		_cancelCode = cancelCode;
		_isUndeliverable = isUndeliverable;
		_undeliverableCode = undeliverableCode;

		_waitInternalStopId = waitInternalStopId;
		_chainedInternalStopId = chainedInternalStopId;

		// Null location is kept as null; getIdentifier and getDescriptor then return an empty
		// string.
		_location = (location == null) ? null : new ServiceLocation(location);
		_window1 = new TimeWindow(window1);
		_window2 = new TimeWindow(window2);
		_hours = new TimeWindow(hours);
		_instructions = instructions;
		_userDefined = userDefined;
		_quantity = quantity;
		_consignee = consignee;
		_plannedDistance = plannedDistance;
		// The primitive argument is boxed, so a constructed stop never has a null added-by-driver
		// flag, though setAddedByDriver can still store null.
		_addedByDriver = addedByDriver;
		_isRedelivered = isRedelivered;
		_isSignatureRequired = isSignatureRequired;
		_isConsigneeRequired = isConsigneeRequired;
		_originalInternalStopId = originalInternalStopId;
	    _stopReasonCode = stopReasonCode;
	    // Unlike the other time sets, serviceEnd is not copied, so the caller's DateTimeSet stays
	    // shared with this stop.
	    _serviceEnd = serviceEnd;
	    _groupStopKey = new PrimaryKey(groupStopKey);
		_signatureKey = new PrimaryKey();
	    _isSuspended = isSuspended;
	    _source = QuantityItemSource.NONE;
		_hideSignatureTask = hideSignatureTask;
        _hasContactlessSignature = hasContactlessSignature;
	}

	/**
	 * Copies through the main constructor, so it shares the same reference fields (key,
	 * user-defined, quantity, serviceEnd) with the source stop. Geocoded, unplanned, cancel time,
	 * actual distance, server hashes, source and mid-stop-break are not carried over and stay at
	 * their defaults.
	 */
	public Stop(Stop stop) {
		this(
				stop._key,
				stop._type,
				stop._serverRouteKey,
				stop.getInternalStopId(),
				stop._waitInternalStopId,
				stop._chainedInternalStopId,
				stop._plannedSequence,
				stop._actualSequence,
				stop._location,
				stop._arrive,
				stop._serviceStart,
				stop._depart,
				stop._isCanceled,
				stop._cancelCode,
				stop._isUndeliverable,
				stop._undeliverableCode,
				stop._stopReasonCode,
				stop._window1,
				stop._window2,
				stop._hours,
				stop._instructions,
				stop._userDefined,
				stop._quantity,
				stop._consignee,
				stop._plannedDistance,
				stop._addedByDriver,
				stop._isRedelivered,
				stop._isSignatureRequired,
				stop._isConsigneeRequired,
				stop._originalInternalStopId,
				stop._serviceEnd,
				stop._groupStopKey,
				stop._isSuspended,
				stop._hideSignatureTask,
                stop._hasContactlessSignature);
		// The main constructor always resets the signature key, so it has to be copied again after
		// that call.
		_signatureKey = new PrimaryKey(stop._signatureKey);
	}

	/* (non-Javadoc)
     * @see com.zenverix.mobile.base.entities.IPrimaryKeyed#getKey()
     */
	@Override
	public PrimaryKey getKey() {
		return _key;
	}

	/**
	 * Sets the primary key.
	 * @param key the stop's primary key
	 */
	public void setKey(PrimaryKey key) {
		_key = key;
	}

	/**
	 * @return the primary key of the associated Route
	 */
	public PrimaryKey getServerRouteKey() {
		return _serverRouteKey;
	}

	/**
	 * Sets the key of the associated Route.
	 * @param key the route's primary key
	 */
	public void setServerRouteKey(PrimaryKey key) {
		_serverRouteKey = key;
	}

	/**
	 * @return the stop's type
	 */
	public StopType getType() {
		return _type;
	}

	/**
	 * Sets the stop's type.
	 * @param type the new type
	 */
	public void setType(StopType type) {
		_type = type;
	}

	/**
	 * @return the stop's planned sequence
	 */
	public int getPlannedSequence() {
		return _plannedSequence;
	}

	/**
	 * Sets the stop's planned sequence.
	 * @param plannedSequence the new planned sequence
	 */
	public void setPlannedSequence(int plannedSequence) {
		_plannedSequence = plannedSequence;
	}

	/**
	 * @return the stop's actual sequence
	 */
	public int getActualSequence() {
		return _actualSequence;
	}

	/**
	 * Sets the stop's actual sequence.
	 * @param actualSequence the new actual sequence
	 */
	public void setActualSequence(int actualSequence) {
		_actualSequence = actualSequence;
	}

	/**
	 * Returns <code>true</code> if this stop was canceled, <code>false</code> otherwise.
	 * @return <code>true</code> if this stop was canceled, <code>false</code> otherwise.
	 */
	public boolean isCanceled() {
		return _isCanceled;
	}

	public boolean isSignatureRequired() {
		return _isSignatureRequired;
	}

	public void isSignatureRequired(boolean isSignatureRequired) {
		_isSignatureRequired = isSignatureRequired;
	}

	public boolean isConsigneeRequired() {
		return _isConsigneeRequired;
	}

	public void isConsigneeRequired(boolean isConsigneeRequired) {
		_isConsigneeRequired = isConsigneeRequired;
	}

	/**
	 * Toggles the stop's canceled status.
	 * @param isCanceled <code>true</code> if the stop is to be canceled, <code>false</code> otherwise
	 */
	public void isCanceled(boolean isCanceled) {
		_isCanceled = isCanceled;
	}

	/**
	 * @return the stop's cancel reason code
	 */
	public String getCancelCode() {
		return _cancelCode;
	}
    
    /**
     * @return stop cancel time
     */
	public Date getCancelTime() {
		return _cancelTime;
	}

	/**
	 * Sets the stop's cancel reason code.
	 * @param cancelCode the new cancel reason code
	 */
	public void setCancelCode(String cancelCode) {
		_cancelCode = cancelCode;
	}

	/**
	 * Returns <code>true</code> if this stop is undeliverable, <code>false</code> otherwise.
	 * @return <code>true</code> if this stop is undeliverable, <code>false</code> otherwise.
	 */
	public boolean isUndeliverable() {
		return _isUndeliverable;
	}

	/**
	 * Toggles the stop's undeliverable status.
	 * @param isUndeliverable <code>true</code> if the stop is to be marked undeliverable, <code>false</code> otherwise
	 */
	public void isUndeliverable(boolean isUndeliverable) {
		_isUndeliverable = isUndeliverable;
	}

	/**
	 * @return the stop's undeliverable reason code
	 */
	public String getUndeliverableCode() {
		return _undeliverableCode;
	}

	/**
	 * Sets the stop's undeliverable reason code.
	 * @param undeliverableCode the new undeliverable reason code
	 */
	public void setUndeliverableCode(String undeliverableCode) {
		_undeliverableCode = undeliverableCode;
	}

	/**
	 * @return the stop's location
	 */
	public ServiceLocation getLocation() {
		return _location;
	}

	/**
	 * Sets the stop's location.
	 * @param location the new service location
	 */
	public void setLocation(ServiceLocation location) {
		_location = location;
	}

	/**
	 * @return the dates/times associated with when driver departed stop
	 */
	public DateTimeSet getDepart() {
		return _depart;
	}

	/**
	 * Sets the dates/times associated with when driver departed stop.
	 * @param depart the new departure date/time
	 */
	public void setDepart(DateTimeSet depart) {
		_depart = depart;
	}

	/**
	 * @return the dates/times associated with when driver arrived to stop
	 */
	public DateTimeSet getArrive() {
		return _arrive;
	}

	/**
	 * Sets the dates/times associated with when driver arrived to stop.
	 * @param arrive the new arrival date/time
	 */
	public void setArrive(DateTimeSet arrive) {
		_arrive = arrive;
	}

	/**
	 * @return the dates/times associated with when driver completed all orders on stop
	 */
	public DateTimeSet getServiceEnd() {
		return _serviceEnd;
	}

	/**
	 * Sets the dates/times associated with when driver completed all orders on stop.
	 * @param serviceEnd the new service end date/time
	 */
	public void setServiceEnd(DateTimeSet serviceEnd) {
		_serviceEnd = serviceEnd;
	}

	/**
	 * @return the dates/times associated with when driver started doing all orders on stop
	 */
	public DateTimeSet getServiceStart() {
		return _serviceStart;
	}

	/**
	 * Sets the dates/times associated with when driver started doing all orders on stop.
	 * @param serviceStart the new service start date/time
	 */
	public void setServiceStart(DateTimeSet serviceStart) {
		_serviceStart = serviceStart;
	}

	/**
	 * @return the first time window associated with the stop
	 */
	public TimeWindow getWindow1() {
		return _window1;
	}

	/**
	 * Sets the first time window associated with the stop.
	 * @param window1 the new time window
	 */
	public void setWindow1(TimeWindow window1) {
		_window1 = window1;
	}

	/**
	 * @return the second time window associated with the stop
	 */
	public TimeWindow getWindow2() {
		return _window2;
	}

	/**
	 * Sets the second time window associated with the stop.
	 * @param window2 the new time window
	 */
	public void setWindow2(TimeWindow window2) {
		_window2 = window2;
	}

	/**
	 * @return the specified hours of operation
	 */
	public TimeWindow getHours() {
		return _hours;
	}

	/**
	 * Sets the stop's hours of operation.
	 * @param hours the new time window
	 */
	public void setHours(TimeWindow hours) {
		_hours = hours;
	}

	@Override
	public String getInstructions() {
		return _instructions;
	}

	/**
	 * Sets the stop's instructions.
	 * @param instructions the new stop instructions
	 */
	public void setInstructions(String instructions) {
		_instructions = instructions;
	}

	@Override
	public UserDefined getUserDefined() {
		return _userDefined;
	}

	/**
	 * Sets the user-defined fields for the stop.
	 * @param userDefined the new set of arbitrary user-defined properties
	 */
	public void setUserDefined(UserDefined userDefined) {
		_userDefined = userDefined;
	}

	@Override
	public Quantity getQuantity() {
		return _quantity;
	}

	/**
	 * Sets the load quantities required for the stop.
	 * @param quantity the new quantity requirements
	 */
	public void setQuantity(Quantity quantity) {
		_quantity = quantity;
	}

	/**
	 * @return the internal stop id of the wait stop when this stop is chained
	 * to another
	 */
	 public long getWaitInternalStopId() {
	    return _waitInternalStopId;
	 }

	 /**
	  * Sets the wait stop to use with this stop when it is chained with
	  * multiple stops.
	  * @param waitInternalStopId if this stop is chained with multiple stops,
	  * this id should reference the wait stop in the chain.
	  */
	 public void setWaitInternalStopId(long waitInternalStopId) {
	    _waitInternalStopId = waitInternalStopId;
	 }

	 /**
	 * @return the internal stop id of the next chained stop in a multiple stop
	 * chain
	 */
	 public long getChainedInternalStopId() {
	    return _chainedInternalStopId;
	 }

	 /**
	  * Sets the next stop in the chain for chained stops.
	  * @param chainedInternalStopId the next chained stop for a multiple stop
	  * chain
	  */
	 public void setChainedInternalStopId(long chainedInternalStopId) {
	    _chainedInternalStopId = chainedInternalStopId;
	 }

	 /**
	 * @return whether this stop is chained to one or more stops
	 */
	 public boolean hasChainedStop() {
	    // A stop counts as chained whenever the chained id differs from the sentinel, including an
	    // id of zero.
	    return _chainedInternalStopId != NULL_INTERNAL_STOP_ID;
	 }

	 /**
	 * @return whether this stop has an associated wait time, either by reference
	 * to another wait stop, or if the arrival and service start times differ
	 */
	 public boolean hasAnAssociatedWait() {
	    if (_waitInternalStopId != NULL_INTERNAL_STOP_ID) {
            return true;
        }
	    // With no wait stop, a planned arrival that differs from the planned service start counts
	    // as a wait. A missing planned arrival counts as a wait only if a planned service start is set.
	    if (_arrive.getPlanned() == null) {
	        return _serviceStart.getPlanned() != null;
	    }
	    return !_arrive.getPlanned().equals(_serviceStart.getPlanned());
	 }

	/**
	 * Returns whether service has started at the stop but the stop is not yet completed.
	 */
	public boolean isServicing() {
		// Started but not departed. Completion comes from the departure time, not from the service
		// end time.
		return !isCompleted() && getServiceStart().isComplete();
	}

	/**
	 * @return whether this stop has been marked as completed
	 */
	public boolean isCompleted() {
		return getDepart().isComplete();
	}

	/**
	 * @return the planned service time, in milliseconds, for the stop
	 */
	public long getPlannedServiceTime() {
		if(getDepart().getPlanned() == null) {
			// Returns -1 when no planned departure exists. A planned departure with no planned
			// service start throws instead.
			return -1;
		}
		// Example: planned service start at 10:00 and planned depart at 10:15 gives 900000 ms.
		return getDepart().getPlanned().getTime() - getServiceStart().getPlanned().getTime();
	}
	
	/**
	 * Returns the elapsed service time in milliseconds: the time from the actual service start until the
	 * actual departure, or until the given time if the stop has not been departed yet.
	 * 
	 * @param serviceFinishTime Time used in place of the departure when the stop has not been departed (e.g. current time).
	 * @return the elapsed service time, or 0 if service has not started.
	 */
	public long getActualServiceTime(final Date serviceFinishTime) {
		final DateTimeSet serviceTimes = getServiceStart();
		final DateTimeSet endTimes = getDepart();

		if (serviceTimes.isComplete()) {
			final long serviceEndTime;
			final long serviceStartTime;

			// Not yet departed: measure up to the given time, so serviceFinishTime must be
			// non-null on this path.
			if (!endTimes.isComplete()) {
				serviceEndTime = serviceFinishTime.getTime();
				serviceStartTime = serviceTimes.getActual().getTime();
			}
			else {
				serviceEndTime = endTimes.getActual().getTime();
				serviceStartTime = serviceTimes.getActual().getTime();
			}

			// Example: actual start at 10:00 with a finish time of 10:05 gives 300000 ms. The
			// result is negative if the finish time is earlier than the start.
			return serviceEndTime - serviceStartTime;
		}
		else {
			return 0;
		}
	}
	

	/**
	 * @return whether the stop is neither canceled nor completed, and the driver has arrived or it is a current group stop
	 */
	public boolean isCurrent() {
		// Canceled takes priority, so a canceled stop is never current, even after arrival.
		return (!isCanceled() && !isCompleted() && (isArrived() || isCurrentGroupStop()));
	}

	/**
	 * @return whether the driver has reported arriving to the stop
	 */
	public boolean isArrived() {
		return getArrive().isComplete();
	}

	/**
	 * @return whether the driver has marked service ended at stop
	 */
	public boolean isServiceEnded() {
		return getServiceEnd().isComplete();
	}

	/**
	 * Undo a service ending on a stop
	 */
	public void undoEndService() {
		// Replaces serviceEnd with an empty set, so isServiceEnded becomes false.
		setServiceEnd(new DateTimeSet());
	}

	/**
	 * Returns the stop's consignee.
	 * @return the consignee, or <code>null</code> if no consignee was assigned to the stop.
	 */
	@Override
	public String getConsignee() {
		return _consignee;
	}

	/**
	 * Sets the stop's consignee.
	 * @param consignee the new consignee, or <code>null</code> if no consignee is assigned to the stop.
	 */
	public void setConsignee(String consignee) {
		_consignee = consignee;
	}

	/**
	 * Returns whether the stop has been geocoded.
	 * @return <code>true</code> if the stop has been geocoded, <code>false</code> otherwise.
	 */
	public boolean isGeocoded() {
		return _isGeocoded;
	}

	/**
	 * Sets whether the stop has been geocoded.
	 * @param isGeocoded <code>true</code> if the stop has been geocoded, <code>false</code> otherwise.
	 */
	public void isGeocoded(boolean isGeocoded) {
		_isGeocoded = isGeocoded;
	}

	/**
	 * @return the state of the stop, based on its complete, current, and canceled state
	 */
	public Status getStatus() {
		Status status;

		// The order of these checks sets precedence: canceled wins over completed, and completed
		// wins over arrived. Remaining and All are never returned here.
		if (_isCanceled) {
			status = Status.Canceled;
		} else if (_depart.isComplete()) {
			status = Status.Completed;
		} else if (_arrive.isComplete() || isCurrentGroupStop()) {
			status = Status.Current;
		} else {
			status = Status.Pending;
		}

		return status;
	}

	/**
	 * Indicates whether the stop was added by the driver.
	 * @return <code>true</code> if the stop was added by the driver, <code>false</code> otherwise.
	 */
	public Boolean isAddedByDriver() {
		// May return null after setAddedByDriver(null); unboxing the result without a check can
		// throw.
		return _addedByDriver;
	}

	/**
	 * Sets whether the stop was added by a driver.
	 * @param addedByDriver whether the stop was added by a driver.
	 */
	public void setAddedByDriver(Boolean addedByDriver) {
		_addedByDriver = addedByDriver;
	}

	/**
	 * Indicates whether the stop is unplanned.
	 */
	public boolean isUnplanned() {
		return _isUnplanned;
	}

	/**
	 * Sets whether the stop is unplanned.
	 * @param unplanned whether the stop is unplanned
	 */
	public void setUnplanned(Boolean unplanned) {
		// Auto-unboxing throws if null is passed.
		_isUnplanned = unplanned;
	}

	@Override
	public String getIdentifier() {
		if(_location == null) {
			return "";
		}
		// Formats as "type/id", for example "Customer/123" when the location type is Customer and
		// the id is 123.
		return String.format("%s/%s", _location.getType(), _location.getId());
	}

	@Override
	public String getDescriptor() {
		if(_location == null) {
			return "";
		}
		return _location.getName();
	}

	/**
     * @return the distance planned for travel to this Stop
     */
	public double getPlannedDistance() {
        return _plannedDistance;
    }

    /**
     * @param plannedDistance the new planned distance
     */
	public void setPlannedDistance(double plannedDistance) {
        this._plannedDistance = plannedDistance;
    }

    /**
     * @return actual travel distance to this stop
     */
	public double getActualDistance() {
        return _actualDistance;
    }

    /**
     * @param actualDistance the new actual distance
     */
	public void setActualDistance(double actualDistance) {
        this._actualDistance = actualDistance;
    }

    public boolean isRedelivered() {
        return _isRedelivered;
    }

    public void isRedelivered (boolean isRedelivered) {
        this._isRedelivered = isRedelivered;
    }

    public long getOriginalInternalStopId() {
        return _originalInternalStopId;
    }

    public void setOriginalInternalStopId(long originalInternalStopId) {
        this._originalInternalStopId = originalInternalStopId;
    }

    public int getServerStopHash() {
        return _serverStopHash;
    }

    public void setServerStopHash(int serverStopHash) {
        this._serverStopHash = serverStopHash;
    }
    
    public int getServerDetailsHash() {
    	return _serverDetailsHash;
    }
    
    public void setServerDetailsHash(int serverDetailsHash) {
    	this._serverDetailsHash = serverDetailsHash;
    }

    /**
     * @return the stop reason code
     */
    public String getStopReasonCode() {
        return _stopReasonCode;
    }

    /**
     * Sets the stop reason code.
     * @param stopReasonCode the new stop reason code
     */
    public void setStopReasonCode(String stopReasonCode) {
        _stopReasonCode = stopReasonCode;
    }

	public PrimaryKey getGroupStopKey() { return _groupStopKey; }
	public void setGroupStopKey(PrimaryKey groupStopKey) { _groupStopKey = groupStopKey; }
	public boolean isGroupStop() { return getGroupStopKey().hasValue(); }
	/**
	 * A group stop stays current, even before arrival, until it is departed.
	 */
	public boolean isCurrentGroupStop() { return getGroupStopKey().hasValue() && !isCompleted(); }

	public boolean isSuspended() { return _isSuspended; }
	public void setSuspended(boolean suspended) { _isSuspended = suspended; }

	public boolean isConsigneeHelperCaptured() { return _isConsigneeHelperCaptured;  }
	public void setConsigneeHelperCaptured(boolean captured)  { _isConsigneeHelperCaptured = captured;  }

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Always throws, even though StopIdentity can be written to a parcel; a Stop must not be
		// passed where it would be parceled.
		throw new UnsupportedOperationException();
	}

	@Override
	public PrimaryKey  getSignatureKey()
	{
		return _signatureKey;
	}

	public String getContactName() {
		// Throws when no location is set.
		return _location.getContactName();
	}

	public String getAlternateContactName() {
		return _location.getAlternateContactName();
	}
	
	public QuantityItemSource getSource() {
		return _source;
	}

	public void setSource(QuantityItemSource itemSource) {
		_source = itemSource;
	}

	public  void setCancelTime(Date dateTime) {
		_cancelTime = dateTime;
	} 

	public boolean isMidStopBreak() {
		return _isMidStopBreak;
	}

	public void setIsMidStopBreak(boolean isMidStopBreak) {
		_isMidStopBreak = isMidStopBreak;
	}

	/**
	 * @return whether the signature task should be hidden for this stop
	 */
	public boolean shouldHideSignatureTask() {
		return _hideSignatureTask;
	}

	public void setHideSignatureTask(boolean hideSignatureTask) {
		_hideSignatureTask = hideSignatureTask;
	}

	public boolean hasContactlessSignature() {
		return _hasContactlessSignature;
	}

	public void setHasContactlessSignature(boolean hasContactlessSignature) {
		_hasContactlessSignature = hasContactlessSignature;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Stop{_key=" + _key + ", _internalStopId=" + getInternalStopId() + ", _type=" + _type + "}";
	}
	
	@Override
	public String getPackageTypeId() {
		return null;
	}

	@Override
	public String getSkuId() {
		return null;
	}

	@Override
	public String getSkuDescription() {
		return null;
	}

	/**
	 * Represents the status of a {@link Stop}, e.g. whether it is pending, current (in process), or completed.
	 */
	public enum Status {
		Pending,
		Current,
		Completed,
		Canceled,
		Remaining,
		All
	}
}
