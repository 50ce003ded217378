/*
 * Adds a local primary key and an assignment flag to an equipment identity and carries both across
 * Android Parcels. Each public constructor chains into the five-argument one. Equality and hashing
 * are inherited from EquipmentIdentity, so the key and the flag play no part in them.
 */
package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Equipment extends EquipmentIdentity implements IPrimaryKeyed, Parcelable
{
    private final PrimaryKey _key;
    private boolean _isAssigned;


    public Equipment()
    {
        this("", "", false);
    }

    /**
     * Starts with no server key, so equality falls back to type and id until setServerKey is
     * called.
     */
    public Equipment(String id, String equipmentTypeId, boolean isAssigned)
    {
        this(new PrimaryKey(), id, equipmentTypeId, NULL_SERVER_KEY, isAssigned);
    }

    /**
     * Takes the id, type and server key from the given identity, but creates a new local key.
     */
    public Equipment(EquipmentIdentity equipment, boolean isAssigned)
    {
        this(new PrimaryKey(), equipment.getId(), equipment.getEquipmentTypeId(), equipment.getServerKey(), isAssigned);
    }

    public Equipment(PrimaryKey key, String id, String equipmentTypeId, long serverKey, boolean isAssigned)
    {
        super(id, equipmentTypeId, serverKey);

        _isAssigned = isAssigned;
        _key = key;
    }

    public PrimaryKey getKey()
    {
        return _key;
    }

    public boolean isAssigned()
    {
        return _isAssigned;
    }

    public void setIsAssigned(boolean isAssigned)
    {
        _isAssigned = isAssigned;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The server key is written with the other fields, so a parceled copy keeps its server key.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(_key.getValue());
        dest.writeString(getId());
        dest.writeString(getEquipmentTypeId());
        dest.writeLong(getServerKey());
        // Writes the flag as a one-element boolean array; readIsAssigned reads it back the same
        // way.
        dest.writeBooleanArray(new boolean[] { _isAssigned });
    }

    public static final Parcelable.Creator<Equipment> CREATOR = new Parcelable.Creator<Equipment>()
    {
        public Equipment createFromParcel(Parcel in)
        {
            return new Equipment(in);
        }

        public Equipment[] newArray(int size)
        {
            return new Equipment[size];
        }
    };

    /**
     * Read order must mirror writeToParcel. The fields are read in order and passed to the
     * main constructor.
     */
    private Equipment(Parcel in)
    {
        // Java evaluates arguments left to right, so the reads happen in the order they were
        // written.
        this(new PrimaryKey(in.readLong()), in.readString(), in.readString(), in.readLong(), readIsAssigned(in));
    }

    private static boolean readIsAssigned(Parcel in)
    {
        boolean[] boolArray = new boolean[1];
        in.readBooleanArray(boolArray);
        return boolArray[0];
    }

    @Override
    public String toString()
    {
        return String.format("Equipment [_identity=%s, _isAssigned=%s]", super.toString(), _isAssigned);
    }



}
