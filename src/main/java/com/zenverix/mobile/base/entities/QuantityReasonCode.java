/*
 * Describes one reason code by region, code string, description and a set of CodeType flags, and
 * decides which quantity parts it may apply to. equals and hashCode rest only on the code string,
 * while the hash from getHash also covers region id, description and type set.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;

public class QuantityReasonCode implements IQuantityReasonCode, IHashable {
	
	public enum CodeType
	{   
		None, 
		Delivery,
		Over,
		Short,
		Damaged,
		Pickup;
	}

	private Region _region;
	private String _code;
	private String _description;
	private EnumSet<CodeType> _type;
	private PrimaryKey _key;
	private boolean _isFreeform;

	/**
	 * Each instance gets a fresh PrimaryKey, and isFreeform stays false unless the five-argument
	 * constructor sets it.
	 */
	public QuantityReasonCode(Region region, String code, String description, EnumSet<CodeType> type) {
		_region = region;
		_code = code;
		_description = description;
		_type = type;
		_key = new PrimaryKey();
	}

	public QuantityReasonCode(Region region, String code, String description,
			EnumSet<CodeType> type, boolean isFreeform) {
		this(region, code, description, type);
		this._isFreeform = isFreeform;
	}
	
	/**
	 * A blank code with an empty Region and a type set holding only None, so isValidFor returns
	 * false for every part.
	 */
	public QuantityReasonCode() {
		this(new Region(), "", "", EnumSet.of(CodeType.None));
	}

	@Override
	public String toString() {
		return "QuantityReasonCode [_region=" + _region + ", _code=" + _code
				+ ", _description=" + _description + ", _key=" + _key
				+ ", _type=" + _type + "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof QuantityReasonCode)) {
			return false;
		}
		QuantityReasonCode rhs = (QuantityReasonCode) obj;
		// A null code never equals another instance, although the same reference still matches
		// through the identity check above.
		return (_code != null && _code.equals(rhs.getCode()));
	}

	@Override
	public int hashCode() {
		if (_code == null) {
			return 0;
		}
		return _code.hashCode();
	}
	
	/**
	 * For the Actual part the flag must match the quantity type, and Both accepts either Pickup or
	 * Delivery; a code flagged only Delivery is valid for (Delivery, Actual) and (Both, Actual)
	 * but not for (Pickup, Actual). UnloadedForDelivery also needs the Delivery flag, and any part
	 * or type not listed, such as QuantityType.None, ends at false.
	 */
	public boolean isValidFor(QuantityType type, Quantity.ComponentPart part) {
		switch( part ) {
		case Actual:
			switch(type) {
			case Pickup:
				return _type.contains(CodeType.Pickup);
			case Delivery:
				return _type.contains(CodeType.Delivery);
			case Both:
				return _type.contains(CodeType.Pickup) || _type.contains(CodeType.Delivery);
			}
			break;
		case Over:
			return _type.contains(CodeType.Over);
		case Short:
			return _type.contains(CodeType.Short);
		case Damaged:
			return _type.contains(CodeType.Damaged);
		case UnloadedForDelivery:
			return _type.contains(CodeType.Delivery);
		}
		
		return false;
	}

    @Override
    public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return PlatformIndependentHash.create(String.format("[%1$s]%2$s/%3$s/%4$s/%5$s", getType(), _region.getId(), _code, _description, _type.toString()));
    }

    @Override
	public Region getRegion() {
		return _region;
	}

	@Override
	public void setRegion(Region region) {
		_region = region;
	}

	@Override
	public String getCode() {
		return _code;
	}

	@Override
	public void setCode(String code) {
		_code = code;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public void setDescription(String description) {
		_description = description;
	}
	
	@Override
	public PrimaryKey getKey() {
		return _key;
	}
	
	public void setKey(PrimaryKey key) {
		_key = key;
	}
	
	@Override
	public EnumSet<CodeType> getType() {
		return _type;
	}
	
	@Override
	public void setType(EnumSet<CodeType> type) {
		_type = type;
	}
	
	public void setIsFreeform(boolean value) {
		_isFreeform = value;
	}
	
	public boolean getIsFreeform() {
		return _isFreeform;
	}
	
}
