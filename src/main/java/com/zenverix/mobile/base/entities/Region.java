/*
 * A region identified by its id string that carries a description, a local key and a separate
 * server key; equality and hashing use only the id, so keys and description are ignored.
 */
package com.zenverix.mobile.base.entities;

public class Region implements IPrimaryKeyed {

	/**
	 * Both keys are final objects made once, and constructors copy values into them with setValue
	 * instead of replacing them.
	 */
	private final PrimaryKey _key = new PrimaryKey();

	private final PrimaryKey _serverKey = new PrimaryKey();

	private String _id;

	private String _description;

	/**
	 * Uses an empty id, so equals and hashCode work without a null id.
	 */
	public Region()	{
		this("");
	}

	public Region(String regionId)	{
		this._id = regionId;
	}
	
	public Region(String regionId, String description, PrimaryKey serverId)	{
		this._id = regionId;
		this._description = description;
		this._serverKey.setValue(serverId.getValue());
	}

	public Region(IRegion source) {
		this(source.getId());
		this._key.setValue(source.getKey().getValue());
	}
	
	@Override
	public String toString() {
		return "Id:" + _id;
	}

	@Override
	public boolean equals(Object obj) {
		Region rhs = (Region) obj;
		if (rhs == null)
			return false;

		if (!this._id.equals(rhs.getId()))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return this._id.hashCode();
	}
	
	public String getId() {
		return this._id;
	}

	public void setId(String id) {
		this._id = id;
	}

	@Override
	public PrimaryKey getKey() {
		return _key;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		this._description = description;
	}

	public PrimaryKey getServerKey() {
		return _serverKey;
	}
}
