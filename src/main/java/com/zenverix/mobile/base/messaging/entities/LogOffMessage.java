package com.zenverix.mobile.base.messaging.entities;

import java.util.Date;

/**
 * Describes the message that a mobile client sends to the server requesting that the server logoff a device for a driver
 * (i.e., currently syncing worker)
 * 
 */
public class LogOffMessage extends Message {
  /**
   * Identifies the driver being logged off, per the class comment.
   */
  private String _driverId;
  private Date _eventTime;

  public LogOffMessage() {
    super(MessageType.LogOff);
  }

  public void setDriverId(String driverId) {
    _driverId = driverId;
  }

  public String getDriverId() {
    return _driverId;
  }

  public void setEventTime(Date eventTime) {
    _eventTime = eventTime;
  }

  public Date getEventTime() {
    return _eventTime;
  }
}
