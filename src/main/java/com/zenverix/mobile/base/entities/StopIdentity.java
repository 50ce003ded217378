/*
 * Gives a stop its identity as a single internal stop id, used for equality, hashing and
 * parcelling. Subclasses inherit id-only equality unless they override it.
 */
package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defines the basic implementation that makes a stop unique. Allows derived
 * classes the ability to override equality if necessary.
 *
 */
public class StopIdentity implements IStopIdentity, Parcelable {
    private long _internalStopId;

    public StopIdentity(long internalStopId) {
        super();
        _internalStopId = internalStopId;
    }

    @Override
    public long getInternalStopId() {
        return _internalStopId;
    }

    public void setInternalStopId(long internalStopId) {
        _internalStopId = internalStopId;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, matching equals,
        // which also compares only the id.
        result = prime * result + (int) (_internalStopId ^ (_internalStopId >>> 32));
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Using instanceof rather than a class check lets a subclass such as Stop compare equal to
        // a plain StopIdentity with the same id.
        if (!(obj instanceof StopIdentity)) {
            return false;
        }
        final StopIdentity other = (StopIdentity) obj;
        if (_internalStopId != other._internalStopId) {
            return false;
        }

        return true;
    }

    /**
     * Rebuilds a plain StopIdentity from a parcel, so subclass fields are not restored this way.
     */
    public static final Parcelable.Creator<StopIdentity> CREATOR = new Parcelable.Creator<StopIdentity>() {
        @Override
        public StopIdentity createFromParcel(Parcel parcel) {
            return new StopIdentity(parcel);
        }

        @Override
        public StopIdentity[] newArray(int size) {
            return new StopIdentity[size];
        }
    };

    /**
     * Reads exactly the one long that writeToParcel writes, so the two must stay in the same order
     * and form.
     */
    protected StopIdentity(Parcel parcel) {
        this(parcel.readLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_internalStopId);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "StopIdentity{" +
                "_internalStopId=" + _internalStopId +
                '}';
    }
}
