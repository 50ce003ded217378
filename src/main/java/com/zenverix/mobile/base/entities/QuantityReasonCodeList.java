/*
 * A ReasonCodeList for QuantityReasonCode, whose blank instances come from the no-argument
 * QuantityReasonCode constructor.
 */
package com.zenverix.mobile.base.entities;

import java.util.List;

public class QuantityReasonCodeList extends ReasonCodeList<QuantityReasonCode> {

    public QuantityReasonCodeList()
    {
        super();
    }

    /**
     * Appends the given codes to the inherited live list and records the update flag.
     */
    public QuantityReasonCodeList(List<QuantityReasonCode> reasonCodes, boolean isUpdate)
    {
        super();
        setUpdate(isUpdate);
        getList().addAll(reasonCodes);
    }

    @Override
    public QuantityReasonCode getInstanceOfReasonCodeType() {
        return new QuantityReasonCode();
    }
}
