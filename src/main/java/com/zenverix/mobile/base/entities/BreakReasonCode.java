/*
 * Holds one break reason code: a code string and its readable description tied to a region, plus a
 * primary key that is created with the object and can never be replaced. The reason-code setters
 * and getters only swap or return the region, code and description. getHash turns those three into
 * a content hash that leaves out the key, and toString gives the short display form.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Reason code used when taking or ending a break.
 */
public class BreakReasonCode
        implements
        IReasonCode,
        IHashable
{
    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * Reason code constructor.
     */
    public BreakReasonCode()
    {
        // The no-argument form starts with an empty Region rather than null, which getHash needs
        // because it reads the region id.
        this(new Region(), "", "");
    }

    /**
     * Reason code constructor.
     * @param region Region code is attached to.
     * @param code Actual reason code value.
     * @param description Human readable string for the reason code.
     */
    public BreakReasonCode(Region region, String code, String description)
    {
        _region = region;
        _code = code;
        _description = description;
        // Each instance gets its own new key here; the field is final and has no setter, so the
        // key stays fixed while the other fields change.
        _key = new PrimaryKey();
    }
    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------
    

    @Override
    public void setRegion(Region region)
    {
        _region = region;
    }

    @Override
    public void setCode(String code)
    {
        _code = code;
    }

    @Override
    public void setDescription(String description)
    {
        _description = description;
    }

    @Override
    public Region getRegion()
    {
        return _region;
    }

    @Override
    public String getCode()
    {
        return _code;
    }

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

    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        // Tags the input with the class name, so region id r1, code BRK and description Lunch hash
        // the text [BreakReasonCode]r1/BRK/Lunch. The key is left out, so two codes with equal
        // content hash the same; the region must be non-null here.
        return PlatformIndependentHash.create(String.format("[%1$s]%2$s/%3$s/%4$s",
                                                            "BreakReasonCode", _region.getId(), _code,
                                                            _description));
    }

    @Override
    public String toString()
    {
        return String.format("%1$s: %2$s", _code, _description);
    }

    //--------------------------------------------------------------------------------------------
    //Members
    //--------------------------------------------------------------------------------------------
    private final PrimaryKey _key;
    private Region _region;
    private String _code;
    private String _description;
}
