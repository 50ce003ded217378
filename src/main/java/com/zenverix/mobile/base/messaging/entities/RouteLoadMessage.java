/*
 * Carries a loaded route in a message of type RouteLoad. It holds a manifest with details,
 * maintenance items and a list of driving directions, each swapped as a whole through its setter.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.MaintenanceItems;
import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.entities.Route;

import java.util.ArrayList;
import java.util.List;

public class RouteLoadMessage extends Message {

	private ManifestWithDetails _manifestWithDetails;
	/**
	 * The constructor does not create this, so it stays null until setMaintenanceItems runs.
	 */
	private MaintenanceItems _maintenanceItems;
    private List<DrivingDirection> _drivingDirections;

    public RouteLoadMessage() {
		super(MessageType.RouteLoad);

		// A new message starts with a manifest built from a new Route and an empty list, and with
		// an empty directions list. Callers can read and add to these without a null check unless
		// a setter has been given null.
		_manifestWithDetails = new ManifestWithDetails(new Route(), new ArrayList<>());
        _drivingDirections = new ArrayList<DrivingDirection>();
	}
	
	public ManifestWithDetails getManifest() {
		return _manifestWithDetails;
	}
	public void setManifest(ManifestWithDetails manifest) {
		_manifestWithDetails = manifest;
	}
	
	public void setMaintenanceItems( MaintenanceItems maintenanceItems ) {
		_maintenanceItems = maintenanceItems;
	}
	
	public MaintenanceItems getMaintenanceItems() {
		return _maintenanceItems;
	}

    public void setDrivingDirections( List<DrivingDirection> directions ) {
        _drivingDirections = directions;
    }

    public List<DrivingDirection> getDrivingDirections() {
        return _drivingDirections;
    }
}
