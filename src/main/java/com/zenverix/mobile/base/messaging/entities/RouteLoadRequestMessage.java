/*
 * Builds a request to load a route, tagged RouteLoadRequest. It carries the region, user id and
 * hashed user, preview and accept/decline flags, a maintenance items hash, a route identity,
 * equipment, co-driver ids and the current position. The three-argument constructor fills the
 * region, the user fields and the maintenance hash. The user id and hashed user are meant to be
 * filled together by setUserCredentials, which derives the hash from the credentials. Both flags
 * start false, and the route identity and position start null.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.MaintenanceItemsHash;
import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.entities.UserCredentials;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.util.UserCredentialsHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class RouteLoadRequestMessage extends Message {

	/**
	 * Public constant whose text equals this class's simple name.
	 */
	public static final String START_TAG = "RouteLoadRequestMessage";

	private String _regionId;
	private String _userId;
	/**
	 * Text form of the hash that UserCredentialsHash computes from the credentials; it stays null
	 * if hashing fails on a new message.
	 */
	private String _hashedUser;
	private boolean _forPreview;
	private boolean _forAcceptDecline;
	
	private MaintenanceItemsHash _maintenanceItemsHash;
	private RouteIdentity _routeIdentity;

	private List<EquipmentIdentity> _equipment;
	private List<String> _coDriverIds;
    private Coordinate _currentPosition;
	
	/**
	 * Equipment and co-driver lists start empty rather than null, so callers can add to them at
	 * once.
	 */
	public RouteLoadRequestMessage() {
		super(MessageType.RouteLoadRequest);

		_equipment = new ArrayList<EquipmentIdentity>();
		_coDriverIds = new ArrayList<String>();
	}
	
	/**
	 * Runs this() first so the type and empty lists exist, then the setters; a null
	 * userCredentials makes setUserCredentials throw NullPointerException at getId.
	 */
	public RouteLoadRequestMessage(String regionId, UserCredentials userCredentials, MaintenanceItemsHash maintenanceItemsHash) {
		this();

		setRegionId(regionId);
		setUserCredentials(userCredentials);

        setMaintenanceItemsHash(maintenanceItemsHash);
	}
	
	/**
	 * The user id is stored before hashing is tried. If UserCredentialsHash throws either checked
	 * exception, the stack trace is printed and nothing is rethrown. The message then keeps the
	 * new user id next to the previous hashed value, which is null on a fresh message.
	 */
	public void setUserCredentials(UserCredentials userCredentials) {
		setUserId(userCredentials.getId());
		try {
			setHashedUser(new UserCredentialsHash(userCredentials).getValueAsString());
		} catch (NoSuchAlgorithmException e) {
			
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
	}
	
	public String getRegionId() {
		return _regionId;
	}
	public void setRegionId(String regionId) {
		_regionId = regionId;
	}
	
	public String getUserId() {
		return _userId;
	}
	public void setUserId(String userId) {
		_userId = userId;
	}
	
	public String getHashedUser() {
		return _hashedUser;
	}
	public void setHashedUser(String hashedUser) {
		_hashedUser = hashedUser;
	}
	
	public boolean isForPreview() {
		return _forPreview;
	}
	public void setForPreview(boolean forPreview) {
		_forPreview = forPreview;
	}
	
	public MaintenanceItemsHash getMaintenanceItemsHash() {
		return _maintenanceItemsHash;
	}
	public void setMaintenanceItemsHash(MaintenanceItemsHash maintenanceItemsHash) {
		_maintenanceItemsHash = maintenanceItemsHash;
	}
	
	public RouteIdentity getRouteIdentity() {
		return _routeIdentity;
	}
	public void setRouteIdentity(RouteIdentity routeIdentity) {
		_routeIdentity = routeIdentity;
	}

	public List<EquipmentIdentity> getEquipment() {
		return _equipment;
	}

	public void setEquipment( List<EquipmentIdentity> equipment ) {
		_equipment = equipment;
	}
	
	public boolean isForAcceptDecline() {
		return _forAcceptDecline;
	}

	public void setForAcceptDecline( boolean forAcceptDecline ) {
		_forAcceptDecline = forAcceptDecline;
	}
	
	public List<String> getCoDriverIds() {
		return _coDriverIds;
	}
	
	public void setCoDriverIds( List<String> coDriverIds ) {
		_coDriverIds = coDriverIds;
	}

    public void setCurrentPosition( Coordinate currentPosition ) {
        _currentPosition = currentPosition;
    }

    public Coordinate getCurrentPosition() {
        return _currentPosition;
    }
}
