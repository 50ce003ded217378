/*
 * Requests an update to the equipment assigned to the device, sending the assigned equipment along
 * with the existing surveys held by the base class.
 */
package com.zenverix.mobile.base.messaging.entities;

import com.zenverix.mobile.base.entities.EquipmentIdentity;

import java.util.List;

public class UpdateEquipmentAssignmentsRequestMessage extends UpdateEquipmentRequestBaseMessage {
   private List<EquipmentIdentity> _equipment;

   public UpdateEquipmentAssignmentsRequestMessage() {
        super(MessageType.UpdateEquipmentAssignmentsRequest);
    }

    public List<EquipmentIdentity> getAssignedEquipment() { return _equipment; }
    public void setAssignedEquipment(List<EquipmentIdentity> equipment) { _equipment = equipment; }


    @Override
	public String toString() {
		// Existing surveys are private to the base class, so they are read through
		// getExistingSurveys.
		return "UpdateEquipmentAssignmentsRequestMessage [_equipment="
				+ _equipment + ", _existingSurveys=" + getExistingSurveys() + "]";
	}
}
