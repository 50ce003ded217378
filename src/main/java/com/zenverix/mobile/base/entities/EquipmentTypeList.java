/*
 * Holds a final list that is never replaced and that callers fill through getList, plus an update
 * flag they set, which starts false. getHash folds the hashes of the listed types into one value.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an equipment type list with a flag telling whether it was updated.
 */
public class EquipmentTypeList implements IHashable {

	private boolean _isUpdated;
	private final List<EquipmentType> _list = new ArrayList<EquipmentType>();

	public EquipmentTypeList() {
	}

	public boolean isUpdated() {
		return _isUpdated;
	}

	public void setIsUpdated(boolean updated) {
		_isUpdated = updated;
	}

	public List<EquipmentType> getList() {
		return _list;
	}

	@Override
	public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// XOR the hashes of all equipment types together, so their order does not matter
		PlatformIndependentHash value = PlatformIndependentHash.create("");
		for (EquipmentType equipmentType : getList()) {
			PlatformIndependentHash current = equipmentType.getHash();
			for (int i = 0; i < value.getValue().length; i++) {
				// XOR makes each type's contribution independent of its position in the list. It
				// also means a type listed twice cancels out, because two equal hashes XOR to
				// zero. The loop assumes each type's hash array is at least as long as value's.
				value.getValue()[i] ^= current.getValue()[i];
			}
		}
		return value;
	}
}
