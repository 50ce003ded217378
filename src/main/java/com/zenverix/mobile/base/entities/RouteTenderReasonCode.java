package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/** Represents a route tender reason code. */
public class RouteTenderReasonCode implements IReasonCode, IHashable {

    /** The primary key. */
    private final PrimaryKey _key = new PrimaryKey();

    private Region _region;
    private String _code;
    private String _description;

    /** Initializes a new instance of the RouteTenderReasonCode class. */
    public RouteTenderReasonCode() { this(new Region(), "", ""); }

    /**
     * Initializes a new instance of the RouteTenderReasonCode class.
     * @param region The region.
     * @param code The code.
     * @param description The description.
     */
    public RouteTenderReasonCode(final Region region, final String code, final String description) {
        _region = region;
        _code = code;
        _description = description;
    }

    /** Sets the region. @param region The region. */
    @Override
    public void setRegion(final Region region) {
    	_region = region;
    }

    /** Sets the code. @param code The code. */
    @Override
    public void setCode(final String code) {
    	_code = code;
    }

    /** Sets the description. @param description The description. */
    @Override
    public void setDescription(final String description) {
    	_description = description;
    }

    /** Gets the region. */
    @Override
    public Region getRegion() {
        return _region;
    }

    /** Gets the code. */
    @Override
    public String getCode() {
        return _code;
    }

    /** Gets the description. */
    @Override
    public String getDescription() {
        return _description;
    }

    /** Gets the key. */
    @Override
    public PrimaryKey getKey() {
        return _key;
    }

    /** Gets the hash. */
    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The class name prefix keeps this hash apart from the optimization rejection codes, which
        // use the same format. It throws if the region is null.
        return PlatformIndependentHash.create(String.format("[%1$s]%2$s/%3$s/%4$s",
                "RouteTenderReasonCode", _region.getId(), _code, _description));
    }

    /**
     * Equality uses the region, code and description and ignores the key. hashCode is not
     * overridden, so equal codes can hash differently.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RouteTenderReasonCode that = (RouteTenderReasonCode) o;

        if (_region != null ? !_region.equals(that._region) : that._region != null) return false;
        if (_code != null ? !_code.equals(that._code) : that._code != null) return false;
        if (_description != null ? !_description.equals(that._description) : that._description != null) return false;

        return true;
    }

    @Override
    public String toString() {
        return String.format("%1$s: %2$s", _code, _description);
    }
}
