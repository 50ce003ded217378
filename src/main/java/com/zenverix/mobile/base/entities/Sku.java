package com.zenverix.mobile.base.entities;

import android.text.TextUtils;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * A stock keeping unit with its package type.
 */
public class Sku implements IPrimaryKeyed, IHashable {
	private PrimaryKey _key;
	private String _id;
	private String _description;
	private long _serverKey;
	private String _packageTypeId;
	private String _packageTypeDescription;

	/**
	 * Initialize class
	 */
	public Sku() {
		// Strings default to empty and the server key to -1 for a new, unsaved SKU.
		this(new PrimaryKey(), "", "", "", "", -1L);
	}

	/**
	 * Initialize class
	 * 
	 * @param key
	 * @param packageTypeDescription
	 * @param packageTypeId
	 * @param description
	 * @param id
	 * @param serverKey
	 */
	public Sku(PrimaryKey key, String packageTypeDescription, String packageTypeId, String description, String id,
			long serverKey) {
		_key = key;
		_packageTypeDescription = packageTypeDescription;
		_packageTypeId = packageTypeId;
		_description = description;
		_id = id;
		_serverKey = serverKey;
	}

	@Override
	public String toString() {
		// Null id or description prints as empty, and the " - " separator appears only when the
		// description is non-empty, e.g. "A12 - Crate" or just "A12".
		return String.format("%s%s%s", getId() == null ? "" : getId(), TextUtils.isEmpty(getDescription()) ? ""
				: " - ", getDescription() != null ? getDescription() : "");
	}
	
	@Override
	public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// Nulls hash as empty strings, so a null and an empty field give the same hash; the server
		// key and primary key are left out, so two SKUs with the same text fields hash alike.
		return PlatformIndependentHash.create(String.format("%s|%s|%s|%s",
			getId() == null ? "" : getId(),
			getDescription() == null ? "" : getDescription(),
			getPackageTypeId() == null ? "" : getPackageTypeId(),
			getPackageTypeDescription() != null ? getPackageTypeDescription() : ""));
	}
	
	@Override
	public PrimaryKey getKey() {
		return _key;
	}

	/**
	 * @return the ID string for the object
	 */
	public String getId() {
		return _id;
	}

	/**
	 * @param id
	 *            the ID string for the object
	 */
	public void setId(String id) {
		_id = id;
	}

	/**
	 * @return a short description of the SKU
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * @param description
	 *            a short description of the SKU
	 */
	public void setDescription(String description) {
		_description = description;
	}

	/**
	 * @return the server-side key
	 */
	public long getServerKey() {
		return _serverKey;
	}

	/**
	 * @param serverKey
	 *            the server-side key
	 */
	public void setServerKey(long serverKey) {
		_serverKey = serverKey;
	}

	/**
	 * @return the package type ID
	 */
	public String getPackageTypeId() {
		return _packageTypeId;
	}

	/**
	 * @param packageTypeId
	 *            the package type ID
	 */
	public void setPackageTypeId(String packageTypeId) {
		_packageTypeId = packageTypeId;
	}

	/**
	 * @return the package type description
	 */
	public String getPackageTypeDescription() {
		return _packageTypeDescription;
	}

	/**
	 * @param packageTypeDescription
	 *            the package type description
	 */
	public void setPackageTypeDescription(String packageTypeDescription) {
		_packageTypeDescription = packageTypeDescription;
	}
}
