/*
 * Wraps a long database record id and uses -1 to mark "no value", so new keys start unset and
 * hasValue() tells them apart. Keys compare and hash by value alone and can be changed through
 * setValue. They pass through an Android Parcel as a single long, which the Parcel constructor
 * reads back. The copy constructor takes the other key's value, giving an independent instance.
 */
package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An object used to identify entity records in the database
 *
 */
public final class PrimaryKey
    implements Parcelable
{
    public static final long NullValue = -1L;

    private long _value;

    public PrimaryKey()
    {
        this(NullValue);
    }

    public PrimaryKey(final PrimaryKey other)
    {
        // Throws a NullPointerException if other is null, because getValue is called on it.
        this(other.getValue());
    }

    public PrimaryKey(long value)
    {
        setValue(value);
    }

    public long getValue()
    {
        return _value;
    }

    public void setValue(long value)
    {
        _value = value;
    }

    public boolean hasValue()
    {
        return _value != NullValue;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "PrimaryKey [_value=" + _value + "]";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit value into an int by XOR of its high and low halves, then applies the
        // 31-based formula; the unset value -1 folds to 0, giving 31 * 1 + 0 = 31.
        result = prime * result + (int)(_value ^ (_value >>> 32));
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof PrimaryKey)) return false;

        PrimaryKey that = (PrimaryKey)o;

        return _value == that._value;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(this._value);
    }

    protected PrimaryKey(Parcel in)
    {
        this._value = in.readLong();
    }

    public static final Parcelable.Creator<PrimaryKey> CREATOR = new Parcelable.Creator<PrimaryKey>()
    {
        public PrimaryKey createFromParcel(Parcel source)
        {
            return new PrimaryKey(source);
        }

        public PrimaryKey[] newArray(int size)
        {
            return new PrimaryKey[size];
        }
    };
}
