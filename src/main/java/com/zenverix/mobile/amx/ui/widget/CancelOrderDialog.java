/*
 * Reason-code selection dialog for cancelling an order, whose header names the order being
 * cancelled.
 */
package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.OrderPresenter;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderCancelReasonCode;

import java.util.List;

public class CancelOrderDialog extends ReasonCodeSelectionDialog<OrderCancelReasonCode> {
    private final Order _order;

    public CancelOrderDialog(Context context, OnClickListener<OrderCancelReasonCode> listener, Order order, List<OrderCancelReasonCode> reasonCodeList) {
        super(context, listener, reasonCodeList);

        _order = order;
    }

    @Override
    public String getLabel() {
        // The format resource's placeholder is filled with the order's short name from
        // OrderPresenter; the text is rebuilt on every call from the stored order.
        return String.format(getContext().getResources().getString(R.string.select_cancel_reason_code_format), new OrderPresenter(_order).getShortName());
    }
}
