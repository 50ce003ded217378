/*
 * Holds planned, projected and actual times for one event plus a quality tag for those values.
 * getBest picks the most advanced time available, and isComplete reports whether the actual time
 * has been recorded.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;

/**
 * Contains a set of DateTimes:
 *  planned: the planned time
 *  projected: the projected time
 *  actual: the actual time
 */
public class DateTimeSet {
    private Date _planned;
    private Date _projected;
    private Date _actual;
    private DataQuality _dataQuality;
    
    public static final int NULL_DURATION = -1;
    
    public DateTimeSet() {
    	// Defaults the planned time to the epoch rather than null, so getBest on a default set
    	// returns a Date instead of null.
    	this(new Date(0), null, null, DataQuality.Unknown);
    }
    
    public DateTimeSet(Date planned, Date actual) {
    	this(planned, null, actual, DataQuality.Unknown);
    }
    
    public DateTimeSet(Date planned, Date actual, DataQuality quality) {
    	this(planned, null, actual, quality);
    }
    
    public DateTimeSet(Date planned, Date projected, Date actual, DataQuality dataQuality) {
        this._planned = planned;
        this._projected = projected;
        this._actual = actual;
        this._dataQuality = dataQuality;
    }
    
    public DateTimeSet(DateTimeSet dateTimeSet) {
    	// The new set refers to the same Date objects as the source, so mutating one of those
    	// Dates through either set affects both.
    	this(dateTimeSet._planned, dateTimeSet._projected, dateTimeSet._actual, dateTimeSet._dataQuality);
    }
    
    @Override
    public String toString() {
    	return "DateTimeSet [_planned=" + _planned + ", _projected=" + _projected + ", _actual=" + _actual + "]";
    }

    /**
	 * Planned Date/Time
	 */
	public Date getPlanned() {
		return _planned;
	}
	
	public void setPlanned(Date _planned) {
		this._planned = _planned;
	}
	
	/**
	 * Projected Date/Time
	 */
	public Date getProjected() {
		return _projected;
	}
	
	public void setProjected(Date _projected) {
		this._projected = _projected;
	}
	
    /**
	 * Actual Date/Time
	 */
	public Date getActual() {
		return _actual;
	}
	
	public void setActual(Date _actual) {
		this._actual = _actual;
	}
	
	/**
	 * Returns actual if set, else projected if set, else planned
	 */
	public Date getBest() {
		// Precedence is actual, then projected, then planned: with only planned and projected set,
		// projected is returned; planned is reached only when both others are null.
		if(_actual != null)    return _actual;
		if(_projected != null) return _projected;
		else                   return _planned;
	}
	
	public boolean isComplete() {
		return _actual != null;
	}
	
	public DataQuality getQuality() {
		return _dataQuality;
	}
	
	public void setDataQuality(DataQuality quality){
		_dataQuality = quality;
	}
}
