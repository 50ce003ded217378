/*
 * Reports changes to service locations as three lists: added locations, updated locations and
 * identities of deleted ones. The lists are created empty in the constructor and never replaced,
 * so callers fill and read them through the getters, which return the live lists.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;

import java.util.ArrayList;

public class LocationsUpdateMessage extends Message {
  private final ArrayList<ServiceLocation> _added;
  private final ArrayList<ServiceLocation> _updated;
  private final ArrayList<ServiceLocationIdentity> _deleted;

  public LocationsUpdateMessage() {
    super(MessageType.LocationsUpdate);
    _added = new ArrayList<ServiceLocation>();
    _updated = new ArrayList<ServiceLocation>();
    _deleted = new ArrayList<ServiceLocationIdentity>();
  }

  public ArrayList<ServiceLocation> getAdded() {
    return _added;
  }

  public ArrayList<ServiceLocation> getUpdated() {
    return _updated;
  }

  public ArrayList<ServiceLocationIdentity> getDeleted() {
    return _deleted;
  }

  /**
   * Prints the three lists only, without the base message fields.
   */
  @Override
  public String toString() {
    return "LocationsUpdateMessage [_added=" + _added + ", _updated=" + _updated + ", _deleted=" + _deleted + "]";
  }
}
