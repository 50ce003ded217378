/*
 * Holds a route optimization rejection reason: a region, a code and a description, plus a key
 * created once per instance and never replaced. The hash and equality both derive only from
 * region, code and description, so two instances with different keys but the same three values
 * compare equal.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Represents a RouteOptimization rejection reason code.
 */
public class RouteOptimizationRejectionReasonCode implements IReasonCode, IHashable {

    /** The primary key. */
    private final PrimaryKey _key = new PrimaryKey();

    private Region _region;
    private String _code;
    private String _description;

    /** Initializes a new instance of the RouteOptimizationRejectionReasonCode class. */
    public RouteOptimizationRejectionReasonCode() {
        // Defaults to a new Region with empty code and description, so getHash has a region to
        // read.
        this(new Region(), "", "");
    }

    /**
     * Initializes a new instance of the RouteOptimizationRejectionReasonCode class.
     * @param region The region.
     * @param code The code.
     * @param description The description.
     */
    public RouteOptimizationRejectionReasonCode(final Region region, final String code, final String description) {
        _region = region;
        _code = code;
        _description = description;
    }

    @Override
    public void setRegion(Region region) {
        _region = region;
    }

    @Override
    public void setCode(String code) {
        _code = code;
    }

    @Override
    public void setDescription(String description) {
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
        // Hashes a tagged string; region id "R1", code "C7" and description "Late" give
        // "[RouteOptimizationRejectionReasonCode]R1/C7/Late". The region must be non-null, since
        // its id is read directly.
        return PlatformIndependentHash.create(String.format("[%1$s]%2$s/%3$s/%4$s", "RouteOptimizationRejectionReasonCode", _region.getId(), _code, _description));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals this one.
        if (o == null || getClass() != o.getClass()) return false;

        RouteOptimizationRejectionReasonCode that = (RouteOptimizationRejectionReasonCode) o;

        // Each field is compared null-safely: two nulls match, while one null does not.
        if (_region != null ? !_region.equals(that._region) : that._region != null) return false;
        if (_code != null ? !_code.equals(that._code) : that._code != null) return false;
        if (_description != null ? !_description.equals(that._description) : that._description != null) return false;

        return true;
    }

    @Override
    public String toString() {
        // Shows only code and description, for example "C7: Late".
        return String.format("%1$s: %2$s", _code, _description);
    }
}
