/*
 * Plain holder of four fields with getters and setters. Being a ViewModel, it outlives the
 * recreation of the screen that owns it, so values set before recreation can be read back
 * afterwards. The lists are stored and returned as the same references, not copies, so a change
 * made through one returned list is seen by every reader. All four fields start null until a
 * setter runs, and readers must allow for that.
 */
package com.zenverix.mobile.amx;

import androidx.lifecycle.ViewModel;

import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentType;

import java.util.List;

/**
 * Shares the equipment lists of the update equipment screen with its add equipment dialog, and
 * keeps what was typed into that dialog while the dialog is recreated.
 */
public class UpdateEquipmentViewModel extends ViewModel
{
    private List<Equipment> _allEquipment;
    private List<EquipmentType> _equipmentTypes;
    /**
     * These two form fields are nulled together by clearTempAddEquipmentForm, while the two lists
     * are left as they are.
     */
    private String _addEquipmentFormId;
    private EquipmentType _addEquipmentFormType;

    public List<Equipment> getAllEquipment()
    {
        return _allEquipment;
    }

    public void setAllEquipment(List<Equipment> allEquipment)
    {
        _allEquipment = allEquipment;
    }

    public List<EquipmentType> getEquipmentTypes()
    {
        return _equipmentTypes;
    }

    public void setEquipmentTypes(List<EquipmentType> equipmentTypes)
    {
        _equipmentTypes = equipmentTypes;
    }

    public String getAddEquipmentFormId()
    {
        return _addEquipmentFormId;
    }

    public void setAddEquipmentFormId(String addEquipmentFormId)
    {
        _addEquipmentFormId = addEquipmentFormId;
    }

    public EquipmentType getAddEquipmentFormType()
    {
        return _addEquipmentFormType;
    }

    public void setAddEquipmentFormType(EquipmentType addEquipmentFormType)
    {
        _addEquipmentFormType = addEquipmentFormType;
    }

    /**
     * Forgets the values typed into the add equipment dialog.
     */
    public void clearTempAddEquipmentForm()
    {
        _addEquipmentFormId = null;
        _addEquipmentFormType = null;
    }
}
