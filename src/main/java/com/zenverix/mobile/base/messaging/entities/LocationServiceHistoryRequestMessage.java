/*
 * Asks for a location's service history up to a maximum service date, capped at a limit count. The
 * identity and the date stay null until set, and the limit starts at 0.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.ServiceLocationIdentity;

import java.util.Date;

public class LocationServiceHistoryRequestMessage extends Message {
  private ServiceLocationIdentity _locationIdentity;
  private Date _maximumServiceDate;
  private int _limit;

  public LocationServiceHistoryRequestMessage() {
    super(MessageType.LocationServiceHistoryRequest);
  }

  public ServiceLocationIdentity getLocationIdentity() {
    return _locationIdentity;
  }

  public void setLocationIdentity(ServiceLocationIdentity locationIdentity) {
    _locationIdentity = locationIdentity;
  }

  public Date getMaximumServiceDate() {
    return _maximumServiceDate;
  }

  public void setMaximumServiceDate(Date maximumServiceDate) {
    _maximumServiceDate = maximumServiceDate;
  }

  public int getLimit() {
    return _limit;
  }

  public void setLimit(int limit) {
    _limit = limit;
  }

  /**
   * Lists only this class's three fields and does not prepend the base Message text, so id and
   * time are not shown.
   */
  @Override
  public String toString() {
    return "LocationServiceHistoryRequestMessage [_locationIdentity=" + _locationIdentity + ", _maximumServiceDate="
        + _maximumServiceDate + ", _limit=" + _limit + "]";
  }

}
