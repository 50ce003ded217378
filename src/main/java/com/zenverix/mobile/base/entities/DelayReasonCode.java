/*
 * Represents a delay reason as a region, code and description with its own primary key, and
 * derives a content hash from those values. The default constructor supplies a new Region and
 * empty strings.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Reason code describing a delay
 */
public class DelayReasonCode implements IReasonCode, IHashable {
	/**
	 * Final and created per instance, so each code keeps one key for its lifetime and the setters
	 * cannot replace it.
	 */
	private final PrimaryKey _key = new PrimaryKey();
	private Region _region;
	private String _code;
	private String _description;
	
	/**
	 * Instantiation with defaults
	 */
	public DelayReasonCode() {
		this(new Region(), "", "");
	}
	
	/**
	 * Instantiation with values
	 */
	public DelayReasonCode(final Region region, final String code, final String description) {
		_region = region;
		_code = code;
		_description = description;
	}
	
	@Override
	public void setRegion(Region region) {
		this._region = region;
	}
	
	@Override
	public void setCode(String code) {
		this._code = code;
	}
	
	@Override
	public void setDescription(String description) {
		this._description = description;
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
	
	/**
	 * @return PlatformIndependentHash of string representation of this delayreasoncode
	 */
	@Override
	public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// Hashes text shaped like "[DelayReasonCode]<region id>/<code>/<description>", so codes
		// with equal region id, code and description produce the same hash while the key plays no
		// part.
		return PlatformIndependentHash.create(String.format("[%1$s]%2$s/%3$s/%4$s", "DelayReasonCode", _region.getId(), _code, _description));
	}
	
	@Override
	public String toString() {
		return String.format("%1$s: %2$s", _code, _description);
	}
}
