/*
 * Represents one reason code for cancelling a stop, scoped to a region. It supplies a content hash
 * of its region id, code and description for comparison.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class StopCancelCode implements IReasonCode, IHashable {
    /**
     * A fresh key is made per instance and has no setter, so it stays unique to this object.
     */
    private final PrimaryKey _key = new PrimaryKey();
    private Region _region;
    private String _code;
    private String _description;

    public StopCancelCode() {
        this(new Region(), new String(), new String());
    }

    public StopCancelCode(Region region, String code, String description) {
        super();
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

    @Override
    public Region getRegion() {
        return _region;
    }

    @Override
    public String getCode() {
        return _code;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public PrimaryKey getKey() {
        return _key;
    }

    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The hashed text has the form "[StopCancelCode]<region id>/<code>/<description>", so
        // codes differing only in region still hash differently; the key is not part of it.
        return PlatformIndependentHash.create(String.format("[%1$s]%2$s/%3$s/%4$s", "StopCancelCode", _region.getId(), _code, _description));
    }

    @Override
    public String toString() {
        // For code "C1" and description "Closed" this yields "C1: Closed".
        return String.format("%1$s: %2$s", _code, _description);
    }
}
