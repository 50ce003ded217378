/*
 * Asks for comments on one service location, bounded by an optional count and an optional range of
 * comment keys. All four request fields stay null until they are set.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;

import java.util.Date;

public class LocationCommentsRequestMessage extends Message {
  private ServiceLocationIdentity _locationIdentity;
  /**
   * This is an Integer rather than an int, so a null limit can be told apart from zero.
   */
  private Integer _limit;
  private PrimaryKey _minimumCommentKey;
  private PrimaryKey _maximumCommentKey;

  public LocationCommentsRequestMessage() {
    super(MessageType.LocationCommentsRequest);
  }

  /**
   * Sets id and time through the base setters after the type-only constructor, with the same
   * effect as the three-argument base constructor.
   */
  public LocationCommentsRequestMessage(long id, Date time) {
    super(MessageType.LocationCommentsRequest);
    setId(id);
    setTime(time);
  }

  public ServiceLocationIdentity getLocationIdentity() {
    return _locationIdentity;
  }

  public void setLocationIdentity(ServiceLocationIdentity locationIdentity) {
    _locationIdentity = locationIdentity;
  }

  public Integer getLimit() {
    return _limit;
  }

  public void setLimit(Integer limit) {
    _limit = limit;
  }

  public PrimaryKey getMinimumPrimaryKey() {
    return _minimumCommentKey;
  }

  public void setMinimumPrimaryKey(PrimaryKey minimumKey) {
    _minimumCommentKey = minimumKey;
  }

  public PrimaryKey getMaximumPrimaryKey() {
    return _maximumCommentKey;
  }

  public void setMaximumPrimaryKey(PrimaryKey maximumKey) {
    _maximumCommentKey = maximumKey;
  }

}
