package com.zenverix.mobile.base.entities;

import java.util.List;

/**
 * Contains a list of break reason codes.
 */
public class BreakReasonCodeList
        extends
        ReasonCodeList<BreakReasonCode>
{
    //--------------------------------------------------------------------------------------------
    //Construction
    //--------------------------------------------------------------------------------------------
    /**
     * BreakReasonCodeList constructor.
     */
    public BreakReasonCodeList()
    {
    }

    /**
     * BreakReasonCodeList constructor.
     * @param list Initial items on list.
     * @param isUpdate Whether this is an update after changes on device or API.
     */
    public BreakReasonCodeList(List<BreakReasonCode> list, boolean isUpdate)
    {
        // The items are copied into the list owned by the base class, so later changes to the
        // argument list do not show up here. A null list throws.
        getList().addAll(list);
        setUpdate(isUpdate);
    }

    //--------------------------------------------------------------------------------------------
    //Methods
    //--------------------------------------------------------------------------------------------
    

    @Override
    public BreakReasonCode getInstanceOfReasonCodeType()
    {
        return new BreakReasonCode();
    }
}
