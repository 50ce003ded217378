/*
 * Specializes the reason code list for order cancellation codes, supplying blank instances and a
 * constructor that preloads codes and the update flag.
 */
package com.zenverix.mobile.base.entities;

import java.util.List;

public class OrderCancelReasonCodeList
    extends ReasonCodeList<OrderCancelReasonCode>
{
    public OrderCancelReasonCodeList()
    {
    }

    public OrderCancelReasonCodeList(List<OrderCancelReasonCode> reasonCodes, boolean update)
    {
        getList().addAll(reasonCodes);
        setUpdate(update);
    }

    @Override
    public OrderCancelReasonCode getInstanceOfReasonCodeType()
    {
        return new OrderCancelReasonCode();
    }
}
