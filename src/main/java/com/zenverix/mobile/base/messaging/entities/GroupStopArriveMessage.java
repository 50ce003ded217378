package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.DataQuality;

import java.util.Date;

/**
 * Arrival at a group stop, paired with GroupStopDepartMessage which has the same shape.
 */
public class GroupStopArriveMessage extends Message {
  private long _deviceGroupStopId;
  private Date _arrivalTime;
  private DataQuality _timeQuality;

  public GroupStopArriveMessage() {
    super(MessageType.GroupStopArrive);
    // Quality starts as Unknown so the no-argument path never leaves it null.
    _timeQuality = DataQuality.Unknown;
  }

  /**
   * 
   * @param deviceGroupStopId
   *          The unique numeric identifier for the group stop.
   * @param arrivalTime
   *          The time the group stop was marked as completed, expressed as a UTC date and time
   * @param arrivalTimeDataQuality
   *          The DataQuality of the ArrivalTime.
   */
  public GroupStopArriveMessage(long deviceGroupStopId, Date arrivalTime, DataQuality arrivalTimeDataQuality) {
    // Run first so the message type and base defaults are set before the fields are overwritten.
    this();

    _deviceGroupStopId = deviceGroupStopId;
    _arrivalTime = arrivalTime;
    _timeQuality = arrivalTimeDataQuality;
  }

  public long getDeviceGroupStopId() {
    return _deviceGroupStopId;
  }

  public void setDeviceGroupStopId(long deviceGroupStopId) {
    _deviceGroupStopId = deviceGroupStopId;
  }

  /**
   * Accessor pair named Arrive rather than ArrivalTime; callers use these names.
   */
  public Date getArrive() {
    return _arrivalTime;
  }

  public void setArrive(Date arrivalTime) {
    _arrivalTime = arrivalTime;
  }

  public DataQuality getTimeQuality() {
    return _timeQuality;
  }

  public void setTimeQuality(DataQuality timeQuality) {
    _timeQuality = timeQuality;
  }

}
