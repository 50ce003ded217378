/*
 * Identifies a piece of equipment by its server key when one is set, and otherwise by type and id
 * compared without regard to case. equals and hashCode follow the same rule, so they stay
 * consistent.
 */
package com.zenverix.mobile.base.entities;

import java.util.Locale;

public class EquipmentIdentity
{
    /**
     * A server key of 0 means none is assigned; equality and hashing then fall back to type and
     * id.
     */
    public final static long NULL_SERVER_KEY = 0L;

    private String _id;
    private String _equipmentTypeId;
    private long _serverKey;

    public EquipmentIdentity()
    {
        this("", "");
    }

    public EquipmentIdentity(String id, String equipmentTypeId)
    {
        this(id, equipmentTypeId, NULL_SERVER_KEY);
    }

    public EquipmentIdentity(String id, String equipmentTypeId, long serverKey)
    {
        _id = id;
        _equipmentTypeId = equipmentTypeId;
        _serverKey = serverKey;
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    public String getEquipmentTypeId()
    {
        return _equipmentTypeId;
    }

    public void setEquipmentTypeId(String equipmentTypeId)
    {
        _equipmentTypeId = equipmentTypeId;
    }

    public long getServerKey()
    {
        return _serverKey;
    }

    public void setServerKey(long serverKey)
    {
        _serverKey = serverKey;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof EquipmentIdentity))
        {
            return false;
        }

        EquipmentIdentity other = (EquipmentIdentity)o;

        // A non-zero key on this object decides the result on its own, and type and id are then
        // ignored.
        if (_serverKey != NULL_SERVER_KEY)
        {
            return _serverKey == other.getServerKey();
        }

        // A null type matches only another null type; ids are still compared without regard to
        // case.
        if (this.getEquipmentTypeId() == null)
        {
            return (other.getEquipmentTypeId() == null && this.getId().equalsIgnoreCase(other.getId()));
        }

        return this.getEquipmentTypeId().equalsIgnoreCase(other.getEquipmentTypeId()) && this.getId().equalsIgnoreCase(other.getId());
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit key into an int the same way Long.hashCode does; for example, key 5
        // gives 5.
        if (_serverKey != NULL_SERVER_KEY)
        {
            return (int)(_serverKey ^ (_serverKey >>> 32));
        }

        // Lowercases with Locale.ROOT, so strings that equalsIgnoreCase treats as equal, such as
        // "TR" and "tr", hash alike regardless of the device locale.
        int result = _equipmentTypeId == null ? 0 : _equipmentTypeId.toLowerCase(Locale.ROOT).hashCode();
        result = 31 * result + (_id == null ? 0 : _id.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }


    @Override
    public String toString()
    {
        return String.format("EquipmentIdentity [_id='%s', _equipmentTypeId='%s', _serverKey='%s']", _id, _equipmentTypeId, _serverKey);
    }
}
