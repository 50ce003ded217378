/*
 * Carries a location's service history as a list of string-to-string maps.
 */
package com.zenverix.mobile.base.messaging.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocationServiceHistoryMessage extends Message {
  private List<Map<String, String>> _serviceHistory;

  public LocationServiceHistoryMessage() {
    super(MessageType.LocationServiceHistory);

    _serviceHistory = new ArrayList<Map<String,String>>();
  }

  public List<Map<String, String>> getServiceHistory() {
    return _serviceHistory;
  }

  /**
   * A null argument clears the held list instead of storing null, so getServiceHistory never
   * returns null. A list set earlier is held by reference, so clearing it also empties the
   * caller's list.
   */
  public void setServiceHistory(List<Map<String, String>> serviceHistory) {
    if (serviceHistory == null) {
      _serviceHistory.clear();
    } else {
      _serviceHistory = serviceHistory;
    }
  }
}
