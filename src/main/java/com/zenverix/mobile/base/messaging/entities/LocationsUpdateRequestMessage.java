/*
 * Asks for service-location or depot changes for a region and employee, and describes what the
 * client already holds: known identities, the last update time, its current position and a search
 * substring. Every field except the update type stays null until its setter runs.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.spatial.Coordinate;

import java.util.Date;
import java.util.List;

public class LocationsUpdateRequestMessage extends Message {

  private String _regionId;

  private String _employeeId;

  /**
   * The setter stores the list as given, and the getter returns that same reference without
   * copying it.
   */
  private List<ServiceLocationIdentity> _knownLocationIdentities;

  private Date _lastUpdate;

  private Coordinate _currentPosition;

  private String _substring;

  /**
   * Starts as ServiceLocation, so a request asks for service locations unless Depot is set.
   */
  private LocationUpdateType _locationUpdateType = LocationUpdateType.ServiceLocation;

  public enum LocationUpdateType {
    ServiceLocation, Depot
  }

  public LocationsUpdateRequestMessage() {
    super(MessageType.LocationsUpdateRequest);
  }

  public String getRegionId() {
    return _regionId;
  }

  public void setRegionId(String regionId) {
    _regionId = regionId;
  }

  public String getEmployeeId() {
    return _employeeId;
  }

  public void setEmployeeId(String employeeId) {
    _employeeId = employeeId;
  }

  public List<ServiceLocationIdentity> getKnownLocationIdentities() {
    return _knownLocationIdentities;
  }

  public void setKnownLocationIdentities(List<ServiceLocationIdentity> knownLocationIdentities) {
    _knownLocationIdentities = knownLocationIdentities;
  }

  public Date getLastUpdate() {
    return _lastUpdate;
  }

  public void setLastUpdate(Date lastUpdate) {
    _lastUpdate = lastUpdate;
  }

  public Coordinate getCurrentPosition() {
    return _currentPosition;
  }

  public void setCurrentPosition(Coordinate currentPosition) {
    _currentPosition = currentPosition;
  }

  public String getSubstring() {
    return _substring;
  }

  public void setSubstring(String substring) {
    _substring = substring;
  }

  public LocationUpdateType getLocationUpdateType() {
    return _locationUpdateType;
  }

  public void setLocationUpdateType(LocationUpdateType locationUpdateType) {
    _locationUpdateType = locationUpdateType;
  }

  /**
   * Covers region, employee, known identities, last update and position. The substring, the update
   * type and the base message fields are left out.
   */
  @Override
  public String toString() {
    return "LocationsUpdateRequestMessage [_regionId=" + _regionId + ", _employeeId=" + _employeeId + ", _knownLocationIdentities="
        + _knownLocationIdentities + ", _lastUpdate=" + _lastUpdate + ", _currentPosition=" + _currentPosition + "]";
  }
}
