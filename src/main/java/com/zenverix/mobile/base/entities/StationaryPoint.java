/*
 * Holds a coordinate with a start time and an optional end time, plus the keys of associated
 * stops, a description, an ignored flag and one more stop key. A point counts as complete once its
 * end time is set, and its content hash covers only the coordinate and the two times.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StationaryPoint implements IPrimaryKeyed, IHashable {

	private PrimaryKey _key;
	private Coordinate _coordinate;
	private Date _startTime;
	private Date _endTime;
    private List<Long> _associatedStops;
	private String _description;
	
	private boolean _ignored;
    /**
     * Starts at -1 from the constructor; the other fields the constructor leaves alone begin as
     * null or false.
     */
    private long _associatedUnknownStopKey;
	
	public StationaryPoint() {
		_key = new PrimaryKey();
		_coordinate = new Coordinate();
	    _associatedStops = new ArrayList<Long>();
	    _associatedUnknownStopKey = -1;
	}

	@Override
	public PrimaryKey getKey() {
		return _key;
	}

	public void setKey(PrimaryKey key) {
		_key = key;
	}

	public Date getEndTime() {
		return _endTime;
	}

	public void setEndTime(Date endTime) {
		_endTime = endTime;
	}

	public Coordinate getCoordinate() {
		return _coordinate;
	}

	public void setCoordinate(Coordinate coordinate) {
		_coordinate = coordinate;
	}

	public Date getStartTime() {
		return _startTime;
	}

	public void setStartTime(Date startTime) {
		_startTime = startTime;
	}

	public List<Long> getAssociatedStops() {
		return _associatedStops;
	}

	public void setAssociatedStops(List<Long> associatedStops) {
		_associatedStops = associatedStops;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}
	
	/**
	 * Only the end time is checked, so a point with no start time can still count as complete.
	 */
	public boolean isComplete(){
	    return _endTime != null;
	}

	public void setIgnored(boolean ignored) {
		_ignored = ignored;
	}

	public boolean isIgnored() {
		return _ignored;
	}
	
	public long getAssociatedUnknownStopKey() {
        return _associatedUnknownStopKey;
    }

    public void setAssociatedUnknownStopKey(long associatedUnknownStopKey) {
        _associatedUnknownStopKey = associatedUnknownStopKey;
    }

    @Override
	public String toString() {
		return "StationaryPoint [_coordinate=(" + _coordinate.getLatitude() + "," + _coordinate.getLongitude()
				+ "), _startTime=" + _startTime + ", _endTime=" + _endTime + "]";
	}
	
	@Override
	public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// The start time must be set before hashing, since its getTime() is called with no null
		// check; a missing end time hashes as 0. The key, description, stops and ignored flag do
		// not affect the hash.
		return PlatformIndependentHash.create(String.format(Locale.ENGLISH, "%s/%d/%d/%d/%d",
				"Zenverix.WMX.Data.Entities.Common.StationaryPoint", _coordinate.getLatitude(),
				_coordinate.getLongitude(), _startTime.getTime(), _endTime != null ? _endTime.getTime() : 0L));
	}
}
