/*
 * Reason-code list specialised to stop cancel codes, optionally prefilled and flagged as an
 * update.
 */
package com.zenverix.mobile.base.entities;

import java.util.List;

public class StopCancelCodeList extends ReasonCodeList<StopCancelCode> {
    public StopCancelCodeList() {
        super();
    }

    public StopCancelCodeList(List<StopCancelCode> reasonCodes, boolean isUpdate) {
        super();
        getList().addAll(reasonCodes);
        setUpdate(isUpdate);
    }

    /**
     * Supplies blank instances of the element type.
     */
    @Override
    public StopCancelCode getInstanceOfReasonCodeType() {
        return new StopCancelCode();
    }
}
