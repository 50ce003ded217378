package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

/**
 * Departure from a group stop, mirroring GroupStopArriveMessage field for field.
 */
public class GroupStopDepartMessage extends Message {
  private long _deviceGroupStopId;
  private Date _departureTime;
  private DataQuality _timeQuality;

  public GroupStopDepartMessage() {
    super(MessageType.GroupStopDepart);
    // Quality starts as Unknown so the no-argument path never leaves it null.
    _timeQuality = DataQuality.Unknown;
  }

  /**
   * 
   * @param deviceGroupStopId
   *          The unique numeric identifier for the group stop.
   * @param departureTime
   *          The time the group stop was marked as completed, expressed as a UTC date and time
   * @param departureTimeDataQuality
   *          The DataQuality of the DepartureTime.
   */
  public GroupStopDepartMessage(long deviceGroupStopId, Date departureTime, DataQuality departureTimeDataQuality) {
    // Run first so the message type and base defaults are set before the fields are overwritten.
    this();

    _deviceGroupStopId = deviceGroupStopId;
    _departureTime = departureTime;
    _timeQuality = departureTimeDataQuality;
  }

  public long getDeviceGroupStopId() {
    return _deviceGroupStopId;
  }

  public void setDeviceGroupStopId(long deviceGroupStopId) {
    _deviceGroupStopId = deviceGroupStopId;
  }

  public Date getDepart() {
    return _departureTime;
  }

  public void setDepart(Date departureTime) {
    _departureTime = departureTime;
  }

  public DataQuality getTimeQuality() {
    return _timeQuality;
  }

  public void setTimeQuality(DataQuality timeQuality) {
    _timeQuality = timeQuality;
  }

}
