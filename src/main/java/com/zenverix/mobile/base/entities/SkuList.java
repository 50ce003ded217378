/*
 * Combines the content hashes of a list of SKUs into one hash by XORing them byte by byte, next to
 * a flag telling whether the list was updated.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SkuList implements IHashable {

	private boolean _isUpdated;
	private List<Sku> _list;

	public SkuList() {
		this(new ArrayList<Sku>(), false);
	}
	
	/**
	 * Keeps the given list itself rather than a copy, so later changes to it show up in getList
	 * and getHash.
	 */
	public SkuList(List<Sku> skuList, boolean isUpdated) {
		_isUpdated = isUpdated;
		_list = skuList;
	}

	/**
	 * @return the _isUpdated
	 */
	public boolean isUpdated() {
		return _isUpdated;
	}

	/**
	 * @param updated
	 *            the isUpdated to set
	 */
	public void setIsUpdated(boolean updated) {
		_isUpdated = updated;
	}

	/**
	 * @return the _list
	 */
	public List<Sku> getList() {
		return _list;
	}

	/**
	 * @param list
	 *            the list to set
	 */
	public void setList(List<Sku> list) {
		_list = list;
	}
	
	@Override
	public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// XOR the hashes of all SKUs together
		PlatformIndependentHash value = PlatformIndependentHash.create("");
		for (Sku sku : getList()) {
			PlatformIndependentHash current = sku.getHash();
			// XOR ignores order, so list order never changes the result, and two SKUs with equal
			// hashes cancel out; each SKU hash must be at least as long as the starting hash.
			for (int i = 0; i < value.getValue().length; i++) {
				value.getValue()[i] ^= current.getValue()[i];
			}
		}
		return value;
	}

	
}
