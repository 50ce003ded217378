/*
 * Request of type RouteSharingRequest naming a user, a customer server key and a maintenance items
 * hash. Each is a plain field with an accessor pair, and none is set by the constructor.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.MaintenanceItemsHash;

public class RouteSharingRequestMessage extends Message {

	private MaintenanceItemsHash _maintenanceItemsHash;
	private String _userId;
	/**
	 * Zero until setCustomerServerKey runs; nothing rejects zero or negative keys.
	 */
	private long _customerServerKey;

	public RouteSharingRequestMessage() {
		super(MessageType.RouteSharingRequest);
	}

	public MaintenanceItemsHash getMaintenanceItemsHash() {
		return _maintenanceItemsHash;
	}

	public void setMaintenanceItemsHash( MaintenanceItemsHash maintenanceItemsHash ) {
		_maintenanceItemsHash = maintenanceItemsHash;
	}
	
	public String getUserId() {
		return _userId;
	}
	
	public void setUserId( String userId ) {
		_userId = userId;
	}
	
	public void setCustomerServerKey( long customerServerKey ) {
		_customerServerKey = customerServerKey;
	}
	
	public long getCustomerServerKey() {
		return _customerServerKey;
	}
}
