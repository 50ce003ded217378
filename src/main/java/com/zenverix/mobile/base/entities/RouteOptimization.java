/*
 * Holds one route optimization result: a proposed stop sequence plus previous and new totals for
 * time, distance, missed time windows and cost, so the two can be compared. The sequence is kept
 * as a list of longs and can be set or read as a comma-separated string; every other field is a
 * plain getter and setter with no validation.
 */
package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RouteOptimization implements IPrimaryKeyed {

    /**
     * Used both to join in getSequenceListAsString and to split in setSequenceList(String), so the
     * string form round-trips.
     */
    private static String SEQUENCE_LIST_SEPARATOR = ",";

    private PrimaryKey _key;
    private List<Long> _sequenceList;
    /**
     * A plain long kept apart from the PrimaryKey returned by getKey.
     */
    private long _serverKey;
    /**
     * Each metric is stored as a previous/new pair; times and missed-window durations are in
     * milliseconds, distance in miles.
     */
    private long _previousTotalTimeMilliseconds;
    private long _newTotalTimeMilliseconds;
    private double _previousTotalDistanceMiles;
    private double _newTotalDistanceMiles;
    private int _previousMissedTimeWindowCount;
    private int _newMissedTimeWindowCount;
    private long _previousTotalMissedTimeWindowDurationMilliseconds;
    private long _newTotalMissedTimeWindowDurationMilliseconds;
    private double _previousTotalCost;
    private double _newTotalCost;
    /**
     * Stays null until setGeneratedTime is called.
     */
    private Date _generatedTime;

    /**
     * Starts with a fresh key and an empty mutable sequence list; all totals default to zero.
     */
    public RouteOptimization() {
        _key = new PrimaryKey();
        _sequenceList = new ArrayList<Long>();
    }

    @Override
    public PrimaryKey getKey() {
        return _key;
    }

    public void setKey(PrimaryKey key) {
        _key = key;
    }

    /**
     * Returns the live list, so caller changes alter this object.
     */
    public List<Long> getSequenceList() {
        return _sequenceList;
    }

    /**
     * Joins with no spaces, so [3, 1, 2] gives "3,1,2"; an empty list gives an empty string.
     */
    public String getSequenceListAsString() {
        return TextUtils.join(SEQUENCE_LIST_SEPARATOR, _sequenceList);
    }

    /**
     * Keeps the given list itself; a later setSequenceList(String) clears and refills that same
     * list.
     */
    public void setSequenceList(List<Long> sequenceList) {
        _sequenceList = sequenceList;
    }

    /**
     * Trims each token, so " 3, 1,2" gives [3, 1, 2]; null or empty input leaves the list empty.
     * Trailing empty tokens are dropped by split, but a leading or inner empty token, or any
     * non-numeric one, makes Long.valueOf throw NumberFormatException after earlier entries were
     * already added.
     */
    public void setSequenceList(String sequence) {
        _sequenceList.clear();
        if(!TextUtils.isEmpty(sequence)) {
            String[] rawSequenceList = sequence.split(SEQUENCE_LIST_SEPARATOR);
            for (String rawSequence : rawSequenceList) {
                long longSequence = Long.valueOf(rawSequence.trim());
                _sequenceList.add(longSequence);
            }
        }
    }

    public long getServerKey() {
        return _serverKey;
    }

    public void setServerKey(long serverKey) {
        _serverKey = serverKey;
    }

    public long getPreviousTotalTimeMilliseconds() {
        return _previousTotalTimeMilliseconds;
    }

    public void setPreviousTotalTimeMilliseconds(long previousTotalTimeMilliseconds) {
        _previousTotalTimeMilliseconds = previousTotalTimeMilliseconds;
    }

    public long getNewTotalTimeMilliseconds() {
        return _newTotalTimeMilliseconds;
    }

    public void setNewTotalTimeMilliseconds(long newTotalTimeMilliseconds) {
        _newTotalTimeMilliseconds = newTotalTimeMilliseconds;
    }

    public double getPreviousTotalDistanceMiles() {
        return _previousTotalDistanceMiles;
    }

    public void setPreviousTotalDistanceMiles(double previousTotalDistanceMiles) {
        _previousTotalDistanceMiles = previousTotalDistanceMiles;
    }

    public double getNewTotalDistanceMiles() {
        return _newTotalDistanceMiles;
    }

    public void setNewTotalDistanceMiles(double newTotalDistanceMiles) {
        _newTotalDistanceMiles = newTotalDistanceMiles;
    }

    public int getPreviousMissedTimeWindowCount() {
        return _previousMissedTimeWindowCount;
    }

    public void setPreviousMissedTimeWindowCount(int previousMissedTimeWindowCount) {
        this._previousMissedTimeWindowCount = previousMissedTimeWindowCount;
    }

    public int getNewMissedTimeWindowCount() {
        return _newMissedTimeWindowCount;
    }

    public void setNewMissedTimeWindowCount(int newMissedTimeWindowCount) {
        _newMissedTimeWindowCount = newMissedTimeWindowCount;
    }

    public long getPreviousTotalMissedTimeWindowDurationMilliseconds() {
        return _previousTotalMissedTimeWindowDurationMilliseconds;
    }

    public void setPreviousTotalMissedTimeWindowDurationMilliseconds(long previousTotalMissedTimeWindowDurationMilliseconds) {
        _previousTotalMissedTimeWindowDurationMilliseconds = previousTotalMissedTimeWindowDurationMilliseconds;
    }

    public long getNewTotalMissedTimeWindowDurationMilliseconds() {
        return _newTotalMissedTimeWindowDurationMilliseconds;
    }

    public void setNewTotalMissedTimeWindowDurationMilliseconds(long newTotalMissedTimeWindowDurationMilliseconds) {
        _newTotalMissedTimeWindowDurationMilliseconds = newTotalMissedTimeWindowDurationMilliseconds;
    }

    public double getPreviousTotalCost() {
        return _previousTotalCost;
    }

    public void setPreviousTotalCost(double previousTotalCost) {
        _previousTotalCost = previousTotalCost;
    }

    public double getNewTotalCost() {
        return _newTotalCost;
    }

    public void setNewTotalCost(double newTotalCost) {
        _newTotalCost = newTotalCost;
    }

    public Date getGeneratedTime() {
        return _generatedTime;
    }

    public void setGeneratedTime(Date generatedTime) {
        _generatedTime = generatedTime;
    }

    /**
     * Outcome values for a suggested optimization; this class stores no Status field.
     */
    public enum Status {
        Pending,
        DriverAccepted,
        DriverRejected,
        AutoRejected,
        RejectedForRoute,
        UnableToApplySuggestion
    }
}
