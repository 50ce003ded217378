/*
 * Holds a list of location comments under the LocationComments type. The list is null until
 * setComments stores one, and it is kept as given.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.LocationComment;

import java.util.List;

public class LocationCommentsMessage extends Message {
  private List<LocationComment> _comments;

  public LocationCommentsMessage() {
    super(MessageType.LocationComments);
  }

  public List<LocationComment> getComments() {
    return _comments;
  }

  public void setComments(List<LocationComment> comments) {
    _comments = comments;
  }
}
