/*
 * Returns a list of equipment identities.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.EquipmentIdentity;

import java.util.List;

public class EquipmentIdentityListResponseMessage extends Message {

    /**
     * Null until setEquipment is called.
     */
    private List<EquipmentIdentity> _equipment;

    public EquipmentIdentityListResponseMessage() {
        super(MessageType.EquipmentIdentityListResponse);
    }

    public List<EquipmentIdentity> getEquipment() {
        return _equipment;
    }

    public void setEquipment(List<EquipmentIdentity> equipment) {
        _equipment = equipment;
    }
}
