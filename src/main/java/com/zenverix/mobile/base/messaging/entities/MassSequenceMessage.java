/*
 * Carries an ordered list of Long values and a notification id. The list is final, starts empty
 * and is filled through getSequenceList, while the id starts at 0.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.ArrayList;
import java.util.List;

public class MassSequenceMessage extends Message {
  private final List<Long> _sequenceList;
  private int _notificationId;

  public MassSequenceMessage() {
    super(MessageType.MassSequence);

    _sequenceList = new ArrayList<Long>();
  }

  public List<Long> getSequenceList() {
    return _sequenceList;
  }

  public int getNotificationId() {
    return _notificationId;
  }

  public void setNotificationId(int notificationId) {
    _notificationId = notificationId;
  }
}
