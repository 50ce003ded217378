/*
 * Holds one order cancellation reason as a region, a code and a description. Equality uses those
 * three fields, and the platform-independent hash uses the same fields plus the type name. The
 * no-argument constructor fills in an empty region and empty strings, so a fresh instance has no
 * null fields; OrderCancelReasonCodeList relies on it to create blank instances. The primary key
 * is created unset and never reassigned.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Represents a reason for cancelling an order.
 */
public class OrderCancelReasonCode
    implements IReasonCode, IHashable
{
    private final PrimaryKey _key = new PrimaryKey();

    private Region _region;

    private String _code;

    private String _description;

    public OrderCancelReasonCode()
    {
        // Starts with a new Region and an empty code and description, so getHash and toString can
        // run on a fresh instance.
        this(new Region(), "", "");
    }

    public OrderCancelReasonCode(Region region, String code, String description)
    {
        _region = region;
        _code = code;
        _description = description;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenverix.mobile.base.entities.IReasonCode#setRegion(com.zenverix.mobile.base.entities.Region)
     */
    @Override
    public void setRegion(Region region)
    {
        _region = region;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenverix.mobile.base.entities.IReasonCode#setCode(java.lang.String)
     */
    @Override
    public void setCode(String code)
    {
        _code = code;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenverix.mobile.base.entities.IReasonCode#setDescription(java.lang.String)
     */
    @Override
    public void setDescription(String description)
    {
        _description = description;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenverix.mobile.base.entities.IReasonCode#getRegion()
     */
    @Override
    public Region getRegion()
    {
        return _region;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenverix.mobile.base.entities.IReasonCode#getCode()
     */
    @Override
    public String getCode()
    {
        return _code;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenverix.mobile.base.entities.IReasonCode#getDescription()
     */
    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zenverix.mobile.base.util.IHashable#getHash()
     */
    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // Formats the type name and fields as "[OrderCancelReasonCode]<region
        // id>/<code>/<description>", so code C1 with description Damaged gives
        // "[OrderCancelReasonCode]<region id>/C1/Damaged" before hashing. The region must be
        // non-null here or getId throws, and the key takes no part in the hash.
        return PlatformIndependentHash.create(String.format("[%1$s]%2$s/%3$s/%4$s", "OrderCancelReasonCode",
                                                            _region.getId(),
                                                            _code,
                                                            _description));
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // Compares with getClass rather than instanceof, so a subclass instance never equals a
        // plain OrderCancelReasonCode; the key is ignored.
        if (o == null || getClass() != o.getClass())
            return false;

        OrderCancelReasonCode that = (OrderCancelReasonCode)o;

        if (_region != null ? !(_region.equals(that._region)) : that._region != null)
            return false;
        if (_code != null ? !(_code.equals(that._code)) : that._code != null)
            return false;
        return !(_description != null ? !(_description.equals(that._description)) : that._description != null);

    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int result = _region != null ? _region.hashCode() : 0;
        result = 31 * result + (_code != null ? _code.hashCode() : 0);
        result = 31 * result + (_description != null ? _description.hashCode() : 0);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Shows the code and then the description, for example "C1: Damaged"; a null field prints
        // as "null".
        return String.format("%1$s: %2$s", _code, _description);
    }
}
