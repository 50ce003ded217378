package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
  * @class ServiceLocationIdentity
  *
  * @brief The service location identity class describes the standard identity fields 
  *             of a location you are servicing. 
 */
public class ServiceLocationIdentity implements Parcelable {
	private PrimaryKey _serverKey;
	private String _region;
	private String _type;
	private String _id;
	
	/**
	 * @brief ServiceLocationIdentity default constructor.
	 * 
	 *This version of the constructor instantiates the _serverKey to a new PrimaryKey, with null values for the 
	 *region, type and id Strings.
	 */
	public ServiceLocationIdentity() {
		// A new server key is created; region, type and id start as null.
		this(new PrimaryKey(), null, null, null);
	}
	
	/**
	 * @brief ServiceLocationIdentity copy constructor
	 * @param serviceLocationIdentity The ServiceLocationIdentity class from which you wish to copy
	 */
	public ServiceLocationIdentity(ServiceLocationIdentity serviceLocationIdentity)
	{
		this(serviceLocationIdentity._serverKey, serviceLocationIdentity._region, serviceLocationIdentity._type, serviceLocationIdentity._id);
	}

	
	/**
	 * @brief ServiceLocationIdentity constructor with specified region, type and ID
	 * @param serverKey the primary key of a particular service location
	 * @param region The region to be served
	 * @param type The type of location to serve
	 * @param id The id of the service location
	 */
	public ServiceLocationIdentity(PrimaryKey serverKey, String region, String type, String id) {
		// This stores a copy of the key and throws if it is null.
		setServerKey(serverKey);
		
		_region = region;
		_type = type;
		_id = id;
	}
		
	/**
	 * @brief An accessor method that returns the stored value of the _serverKey property.
	 * 
	 * 
	 * @return A representation of the _serverKey property stored as a PrimaryKey object
	 */
	public PrimaryKey getServerKey() {	return _serverKey; }
	
	/**
	 * @brief A mutator method that stores a copy of a PrimaryKey value to the _serverKey property.
	 * 
	 * 
	 * @param serverKey representation of the _serverKey property
	 */
	public void setServerKey(PrimaryKey serverKey) 
	{
		if (serverKey == null) { throw new IllegalArgumentException("server key cannot be null"); }
		// A copy is stored, so later changes to the caller's key do not reach this identity.
		_serverKey = new PrimaryKey(serverKey); 
	}
	
	/**
	 * @brief An accessor method that returns the stored value of the _region property.
	 * 
	 * 
	 * @return <b>String</b> representation of the _region value.
	 */
	public String getRegion() {	return _region;	}
	
	/**
	 * @brief A mutator method used to set the _region property
	 * 
	 * 
	 * @param region value to be assigned to the _region property
	 */
	public void setRegion(String region) {	_region = region; }

	/**
	 * @brief An accessor method that returns the stored value of the _type property.
	 * 
	 * 
	 * @return <b>String</b> representation of the _type value.
	 */
	public String getType()	{ return _type;	}
	
	/**
	 * @brief A mutator method used to set the _type property
	 * 
	 * 
	 * @param type value to be assigned to the _type property
	 */
	public void setType(String type) { _type = type; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _id property.
	 * 
	 * 
	 * @return <b>String</b> representation of the _id value.
	 */
	public String getId() {	return _id;	}
	
	/**
	 * @brief A mutator method used to set the _id property
	 * 
	 * 
	 * @param id value to be assigned to the _id property
	 */
	public void setId(String id) { _id = id; }
	
	/**
	 * @brief Indicates whether the service location refers to a depot.
	 * 
	 * 
	 * @return A boolean value representig whether the _type string is equal to the string "DPT", which indicates that the service location refers to a depot
	 */
	public boolean isDepot() { return _type.equals(ServiceLocation.DEFAULT_DEPOT_LOCATION_TYPE); }
	
	/**
	 * The server key is not included in this text.
	 */
	public String toString() {
		return "ServiceLocationIdentity [_region=" + _region + ", _type=" + _type + ", _id=" + _id + "]";
	}

	/**
	 * Uses region, type and id but not the server key.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_region == null) ? 0 : _region.hashCode());
		result = prime * result + ((_type == null) ? 0 : _type.hashCode());
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		return result;
	}

	/**
	 * @brief equalsIdentity is a method that compares the identity fields of two service location identities.
	 * 
     *      @return a boolean telling if the identity matches the one we are comparing it to
	 *@param that The ServiceLocationIdentity object we are comparing our objet to
	 */
	public boolean equalsIdentity(ServiceLocationIdentity that) {
		if (this == that)
			return true;
		
		if (that == null)
			return false;
		
		// Checks run in order: server key, then region, then type, then id; a mismatch at any
		// stage returns false, and a null field matches only a null field.
		if (_serverKey.getValue() != that._serverKey.getValue())
			return false;
		
		if (_region == null ? that._region != null : !_region.equals(that._region))
			return false;
		
		if (_type == null ? that._type != null : !_type.equals(that._type))
			return false;
		
		return _id == null ? that._id == null : _id.equals(that._id);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in this order: server key, region, type, id; readFromParcel must read them in
		// the same order.
		dest.writeLong(_serverKey.getValue());
		dest.writeString(getRegion());
		dest.writeString(_type);
		dest.writeString(_id);
	}
	
	private void readFromParcel(Parcel parcel) {
		// The key is built directly from the value here and does not go through setServerKey.
		_serverKey = new PrimaryKey(parcel.readLong());
		setRegion(parcel.readString());
		_type = parcel.readString();
		_id = parcel.readString();
	}
	
	protected ServiceLocationIdentity(Parcel in) {
		readFromParcel(in);
	}

    public static final Creator<ServiceLocationIdentity> CREATOR = new Creator<ServiceLocationIdentity>() {
        @Override
        public ServiceLocationIdentity createFromParcel(Parcel in) {
        	// The default constructor sets temporary values, which readFromParcel then overwrites.
        	ServiceLocationIdentity serviceLocationIdentity = new ServiceLocationIdentity();
        	serviceLocationIdentity.readFromParcel(in);
        	return serviceLocationIdentity;
        }
        
        @Override
        public ServiceLocationIdentity[] newArray(int size) {
            return new ServiceLocationIdentity[size];
        }	
    };
}
