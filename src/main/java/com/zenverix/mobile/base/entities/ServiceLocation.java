package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.Polygon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
  * @class ServiceLocation
  *
  * @brief The ServiceLocation class stores locations that are serviced by the user. 
 */
public class ServiceLocation extends ServiceLocationIdentity implements IPrimaryKeyed {
	
	private PrimaryKey _key;

	private String _name;
	private double _deliveryRadius;
	
	private Address _address;
	private Coordinate _coordinate;

	private PhoneNumber _phoneNumber;
	private PhoneNumber _alternatePhoneNumber;
	
	/**
	 * Used by the default constructor; setDeliveryRadius refuses negative values but does not
	 * apply this default.
	 */
	public final static double DEFAULT_DELIVERY_RADIUS = 0.1d;
	public final static String DEFAULT_SERVICE_LOCATION_TYPE = "SIT";
	/**
	 * isDepot compares the identity type against this value.
	 */
	public final static String DEFAULT_DEPOT_LOCATION_TYPE = "DPT";
	
	private String _contactName;
	private String _alternateContactName;
	private String _url;
	private Date _lastOrderDate;
	private List<ConsigneeHistory> _consigneeHistory;
	private UserDefined _userDefinedFields;
	
	private Polygon _serviceArea;
	private Coordinate _entryPoint;
	
	/**
	 * @brief ServiceLocation default constructor.
	 *
	 * 'This' version of the constructor instantiates the _key and the _serverKey of the ServiceLocation with new PrimaryKeys,
	 * the region, id, type, and name with empty Strings, the _address with a new Address object, the _coordinate with a
	 * new Coordinate object, the _deliveryRadius with DEFAULT_DELIVERY_RADIUS, both phone numbers with new PhoneNumber objects,
	 * the _contactName, _alternateContactName and _url with empty Strings, the _userDefinedFields with a new UserDefined object,
	 * a null _lastOrderDate and an empty consignee history.
	 */
	public ServiceLocation() {
		// Every reference field except the last order date starts as a non-null empty value.
		this(new PrimaryKey(), new PrimaryKey(), "", "", "", "", new Address(), new Coordinate(), DEFAULT_DELIVERY_RADIUS, new PhoneNumber(), new PhoneNumber(), "", "", "", new UserDefined(), null, new ArrayList<ConsigneeHistory>());
	}
	
	/**
	 * @brief ServiceLocation constructor with inputed primary key, name, address, coordinate, and other class members.
	 * 
	 * @param srvcLckey The primary key of the service location
	 * @param srvSercKey The server key of the service location
	 * @param reg Region where the service is locate ( Region to serve)
	 * @param loc the id of the service location
	 * @param lType Type of location
	 * @param name Service name 
	 * @param address         A address object representing the postal address of the given service location
	 * @param coord An Coordinate object that defines the service location
	 * @param deliveryRadius  A double representing the delivery radius of the service location
	 * @param phoneNumber          A phone number object representing the primary phone number for a service location
	 * @param alternatePhoneNumber      A phone number object representing an alternate phone number for a service location
	 * @param contactName (Optional) the service contact's name
	 * @param alternateContactName          (Optional) the service contact's name for another service
	 * @param url           (Optional) the url of the service location if any
	 * @param userDefinedFields       (Optional) the user defined fields for a location
	 * @param lastOrderDate         (Optional) the last order date as expressed by a date object
	 * @param consigneeHistory     (Optional) the consignee history for a location, as expressed by a list of complex ConsigneeHistory objects
	 */
	public ServiceLocation(PrimaryKey srvcLckey, PrimaryKey srvSercKey,String reg, String loc, String lType, String name, Address address, Coordinate coord, double deliveryRadius,
						   PhoneNumber phoneNumber, PhoneNumber alternatePhoneNumber, String contactName, String alternateContactName, String url, UserDefined userDefinedFields,
						   Date lastOrderDate, List<ConsigneeHistory> consigneeHistory) {
		// The superclass stores a copy of the server key and throws if it is null.
		super(srvSercKey, reg, lType, loc);
		
		_key = srvcLckey;
		
		_name = name;
		
		_address = address;
		
		_coordinate = coord;
		_deliveryRadius = deliveryRadius;
		
		_phoneNumber = phoneNumber;
		_alternatePhoneNumber = alternatePhoneNumber;
		
		_contactName = contactName;
		_alternateContactName = alternateContactName;
		_url = url;
		_userDefinedFields = userDefinedFields;
		_lastOrderDate = lastOrderDate;
		// The consignee history is copied, so later changes to the caller's list do not reach this
		// location; null becomes an empty list.
		_consigneeHistory = consigneeHistory != null ? new ArrayList<ConsigneeHistory>(consigneeHistory) : new ArrayList<ConsigneeHistory>();
	}
			

	/**
		* @brief Copy constructor.
		* @param serviceLocation ServiceLocation which you wish to copy.
		*/
	public ServiceLocation(ServiceLocation serviceLocation)
	{
		// The same key, address, coordinate, phone, user defined and date objects are shared with
		// the source; only the consignee history list is copied.
		this(serviceLocation._key, serviceLocation.getServerKey(), serviceLocation.getRegion(), serviceLocation.getId(),
				serviceLocation.getType(), serviceLocation._name, serviceLocation._address, serviceLocation._coordinate,
			 serviceLocation._deliveryRadius, serviceLocation._phoneNumber, serviceLocation._alternatePhoneNumber,
			 serviceLocation._contactName, serviceLocation._alternateContactName, serviceLocation._url,
			 serviceLocation._userDefinedFields, serviceLocation._lastOrderDate, serviceLocation._consigneeHistory);

		// These two are not constructor parameters, so they are copied by hand.
		_serviceArea = serviceLocation._serviceArea;
		_entryPoint = serviceLocation._entryPoint;
	}
	
	/**
	 * @brief An accessor method that returns the stored value of the _key property.
	 * 
	 * 
	 * @return A representation of the _key property stored as a PrimaryKey object
	 */
	public PrimaryKey getKey() { return _key; }

	/**
	 * @brief A mutator method that stores a PrimaryKey value to the _key property.
	 * 
	 * 
	 * @param key representation of the _key property
	 */
	public void setKey(PrimaryKey key) { _key = key; }

	/**
	 * @brief An accessor method that returns the stored value of the _name property.
	 * 
	 * 
	 * @return <b>String</b> representation of the _name value.
	 */
	public String getName()	{ return _name; }

	/**
	 * @brief An mutator method that stores the _name property.
	 * 
	 * 
	 * @param name value of the name to be stored.
	 */
	public void setName(String name) { _name = name; }

	/**
	 * @brief An accessor method that returns the stored value of the _address property.
	 * 
	 * 
	 * @return <b>Address</b> object representing the _address value.
	 */
	public Address getAddress()	{ return _address; }

	/**
	 * @brief An mutator method that stores the _address property.
	 * 
	 * 
	 * @param address value of the address to be stored.
	 */
	public void setAddress(Address address) { _address = address; }

	/**
	 * @brief An accessor method that returns the stored value of the _coordinate property.
	 * 
	 * 
	 * @return <b>Coordinate</b> object representing the _coordinate value.
	 */
	public Coordinate getCoordinate() { return _coordinate; }
	
	/**
	 * @brief An mutator method that stores the _coordinate property.
	 * 
	 * 
	 * @param coordinate value of the coordinate to be stored.
	 */
	public void setCoordinate(Coordinate coordinate) { _coordinate = coordinate; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _phoneNumber property.
	 * 
	 * 
	 * @return <b>PhoneNumber</b> value representing the primary contact number of the service location
	 */
	public PhoneNumber getPhoneNumber() { return _phoneNumber; }

	/**
	 * @brief An mutator method that stores the _phoneNumber property.
	 * 
	 * 
	 * @param phoneNumber value of the phone number object to be assigned to the _phoneNumber property of the service location
	 */
	public void setPhoneNumber(PhoneNumber phoneNumber) { _phoneNumber = phoneNumber; }

	/**
	 * @brief HasPhoneNumber is a helper method that indicates whether or not the service location has a telephone
	 * number associated with it.
	 * 
	 * @return boolean <b>true</b> if the location's _phoneNumber property is not null and contains a valid number
	 */
	public boolean hasPhoneNumber()	{ return _phoneNumber != null ? _phoneNumber.hasValue() : false; }

	/**
	 * @brief An accessor method that returns the stored value of the _alternatePhoneNumber property.
	 * 
	 * 
	 * @return a <b>PhoneNumber</b> value representing the alternarte contact number for the service location
	 */
	public PhoneNumber getAlternatePhoneNumber() { return _alternatePhoneNumber; }

	/**
	 * @brief An mutator method that stores the _alternatePhoneNumber property.
	 * 
	 * 
	 * @param alternatePhoneNumber is a PhoneNumber value that will be stored to the _alternatePhoneNumber property of the service location
	 */
	public void setAlternatePhoneNumber(PhoneNumber alternatePhoneNumber) {	_alternatePhoneNumber = alternatePhoneNumber; }

	/**
	 * @brief HasAlternatePhoneNumber is a helper method that indicates whether or not the service location has an alternate telephone
     * associated with the service location.
	 * 
	 * @return boolean <b>true</b> if the _alternatePhoneNumber property is not null and the inner phone value is not an empty String
	 */
	public boolean hasAlternatePhoneNumber() { return _alternatePhoneNumber != null ? _alternatePhoneNumber.hasValue() : false; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _url property.
	 * 
	 * 
	 * @return <b>String</b> representing the url of the service location.
	 */
	public String getUrl() { return _url; }

	/**
	 * @brief An mutator method that stores a String value to the _url property.
	 * 
	 * 
	 * @param url value to be assigned to the _url property.
	 */
	public void setUrl(String url) { _url = url; }

	/**
	 * @brief HasUrl is a helper method that indicates whether or not the service location has a url.
	 * 
	 * @return boolean <b>true</b> if the location's _url property is not null and not empty
	 */
	public boolean hasUrl() { return _url != null ? !TextUtils.isEmpty(_url) : false; }

	/**
	 * @brief An accessor method that returns the stored value of the _userDefinedFields property.
	 * 
	 * 
	 * @return <b>UserDefined</b> value representing the collection of user defined fields
	 */
	public UserDefined getUserDefined() { return _userDefinedFields; }

	/**
	 * @brief An mutator method that stores a UserDefined value to the _userDefinedFields property.
	 * 
	 * 
	 * @param userDefined object that is assigned to the _userDefinedFields property
	 */
	public void setUserDefined(UserDefined userDefined) { _userDefinedFields = userDefined; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _deliveryRadius property.
	 * 
	 * 
	 * @return double value representing the _deliveryRadius property.
	 */
	public double getDeliveryRadius() { return _deliveryRadius; }

	/**
	 * @brief An mutator method that stores a double value on the _deliveryRadius property.
	 * 
	 * 
	 * @param deliveryRadius value to be assigned to the _deliveryRadius property. Must not be negative
	 */
	public void setDeliveryRadius(double deliveryRadius) {
		// A radius of zero is accepted.
		if (deliveryRadius < 0.0)
			throw new IllegalArgumentException("Delivery radius cannot be negative");
		
		_deliveryRadius = deliveryRadius;
	}

	/**
	 * @brief An accessor method that returns the stored value of the _lastOrderDate property.
	 * 
	 * 
	 * @return a <b>Date</b> value representing the _lastOrderDate property.
	 */
	public Date getLastOrderDate() { return _lastOrderDate; }

	/**
	 * @brief An mutator method that stores a date value on the _lastOrderDate property.
	 * 
	 * 
	 * @param date value to be assigned to the _lastOrderDate property.
	 */
	public void setLastOrderDate(Date date) { _lastOrderDate = date; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _consigneeHistory property.
	 * 
	 * 
	 * @return a list of <b>ConsigneeHistory</b> value representing the past transactions and information of the location.
	 */
	public List<ConsigneeHistory> getConsigneeHistory() { return _consigneeHistory; }

	/**
	 * @brief An mutator method that stores a list of consignee history values on the _consigneeHistory property.
	 * 
	 * 
	 * @param consigneeHistory value to be assigned to the _consigneeHistory property.
	 */
	public void setConsigneeHistory(List<ConsigneeHistory> consigneeHistory) { _consigneeHistory = consigneeHistory; }
	
	/**
	 * @brief HasConsigneHistory is a helper method that indicates whether or not the service location has consignee history objects
	 * defined for it.
	 * 
	 * @return boolean <b>true</b> if the location's _consigneeHistory property is not null and contains more than 0 objects
	 */
	public boolean hasConsigneeHistory() { return _consigneeHistory != null ? _consigneeHistory.size() > 0 : false; }

	
	/**
	 * @brief An accessor method that returns the stored value of the _serviceArea property.
	 * 
	 * 
	 * @return a <b>Polygon</b> value representing the service area of the location.
	 */
	public Polygon getServiceArea() { return _serviceArea; }

	/**
	 * @brief An mutator method that stores a Polygon value on the _serviceArea property.
	 * 
	 * 
	 * @param polygon value to be assigned to the _serviceArea property.
	 */
	public void setServiceArea(Polygon polygon) { _serviceArea = polygon; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _contactName property.
	 * 
	 * 
	 * @return a <b>String</b> value representing the current contact by name.
	 */
	public String getContactName() { return _contactName; }

	/**
	 * @brief An mutator method that stores a String on the _contactName property.
	 * 
	 * 
	 * @param contactName value to be assigned to the _contactName property.
	 */
	public void setContactName(String contactName) { _contactName = contactName; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _alternateContactName property.
	 * 
	 * 
	 * @return a <b>String</b> value representing the current name of another contact of the service location.
	 */
	public String getAlternateContactName() { return _alternateContactName; }

	/**
	 * @brief An mutator method that stores a String on the _alternateContactName property.
	 * 
	 * @param alternateContactName value to be assigned to the _alternateContactName property.
	 */
	public void setAlternateContactName(String alternateContactName) { _alternateContactName = alternateContactName; }
	
	/**
	 * @brief An accessor method that returns the stored value of the _entryPoint property.
	 * 
	 * 
	 * @return a <b>Coordinate</b> value representing the entry point of the location.
	 */
	public Coordinate getEntryPoint() { return _entryPoint; }

	/**
	 * @brief An mutator method that stores a Coordinate on the _entryPoint property.
	 * 
	 * 
	 * @param coordinate to be assigned to the _entryPoint property.
	 */
	public void setEntryPoint(Coordinate coordinate) { _entryPoint = coordinate; }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass writes its identity fields first, and the Parcel constructor reads them
		// back in the same order.
		super.writeToParcel(dest, flags);
		// Only key, name and radius are written; every other field comes back as a default or null
		// after unparcelling.
		dest.writeLong(_key.getValue());
		dest.writeString(_name);
		dest.writeDouble(_deliveryRadius);
	}
	
	/**
	 * Rebuilds the object through the protected Parcel constructor, which reads the fields in the
	 * order writeToParcel wrote them.
	 */
	public static Parcelable.Creator<ServiceLocation> CREATOR = new Parcelable.Creator<ServiceLocation>() {
		@Override
		public ServiceLocation createFromParcel(Parcel source) {
			return new ServiceLocation(source);
		}
		
        @Override
        public ServiceLocation[] newArray(int size) {
        	return new ServiceLocation[size];
        }		
	};
	
	/**
	 * The read order must match writeToParcel exactly, because a Parcel is read back in sequence.
	 */
	protected ServiceLocation(Parcel in) {
		super(in);
		_key = new PrimaryKey(in.readLong());
		_name = in.readString();
		_deliveryRadius = in.readDouble();
		
		// Fields that are not parcelled are set to empty objects so that callers do not get null;
		// contact names, url, dates, consignee history, service area and entry point stay null.
		_address = new Address();
		_coordinate = new Coordinate();
		
		_phoneNumber = new PhoneNumber();
		_alternatePhoneNumber = new PhoneNumber();
		
		_userDefinedFields = new UserDefined();
	}
}
