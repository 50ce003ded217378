/*
 * Reply of type RouteSharingResponse that carries a shared manifest with details and its
 * maintenance items. The constructor fills both with fresh objects, so a new message never holds
 * null for them unless a setter passes null.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.Route;

import java.util.ArrayList;

public class RouteSharingResponseMessage extends Message {

	private ManifestWithDetails _manifestWithDetails;
	private MaintenanceItems _maintenanceItems;
	
	public RouteSharingResponseMessage() {
		super( MessageType.RouteSharingResponse );
		// The manifest is built from a new Route and an empty detail list, and the maintenance
		// items are a new MaintenanceItems; later setters replace these objects instead of
		// changing them.
		_manifestWithDetails = new ManifestWithDetails(new Route(), new ArrayList<>());
		_maintenanceItems = new MaintenanceItems();
	}
	
	public ManifestWithDetails getManifest() {
		return _manifestWithDetails;
	}
	
	public void setManifest( ManifestWithDetails manifest ) {
		_manifestWithDetails = manifest;
	}
	
	public void setMaintenanceItems( MaintenanceItems maintenanceItems ) {
		_maintenanceItems = maintenanceItems;
	}
	
	public MaintenanceItems getMaintenanceItems() {
		return _maintenanceItems;
	}
}
