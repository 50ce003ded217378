package com.zenverix.mobile.amx.ui.actions;

import android.content.Context;

import com.zenverix.mobile.amx.DialogHelper;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.OrderPresenter;
import com.zenverix.mobile.amx.ui.widget.BaseSelectionDialog;
import com.zenverix.mobile.amx.ui.widget.CancelOrderDialog;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderCancelReasonCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A conditional {@link ConfirmAction} that executes on some order, and actions the listener if successful
 */
public class CancelOrderAction extends ConfirmAction implements BaseSelectionDialog.OnClickListener<OrderCancelReasonCode>
{
    private final ICancelOrderCallbacks _listener;
    private final Order _order;
    private List<OrderCancelReasonCode> _codes = new ArrayList<OrderCancelReasonCode>();

    /**
     * Creates an instance of {@link CancelOrderAction}
     * @param context A valid context
     * @param order The order to act on
     * @param listener A callback if the cancel is successful
     */
    public CancelOrderAction(Context context, Order order, ICancelOrderCallbacks listener)
    {
        super(context, R.string.cancel_order, getConfirmationMessageForOrder(context, order));

        _order = order;
        _listener = listener;
    }

    @Override
    public void onConfirmed(Date invokedTime)
    {
        ManifestProvider provider = new ManifestProvider();
        _codes = provider.getOrderCancelReasonCodes();

        // With no reason codes configured, cancelling goes ahead with a null code.
        if (_codes.size() <= 0) {
            onSelectionClicked(null);
        } else {
            new CancelOrderDialog(getContext(), this, _order, _codes).show();
        }
    }

    @Override
    public void onSelectionClicked(final OrderCancelReasonCode selection)
    {
        // With no listener, nothing is set on the order and no cancellation happens.
        if (_listener != null) {
            // A null selection skips the extra confirmation, since there is no code to show.
            if (RouteRules.showCancelReasonCodeConfirmation() && selection != null) {
                String message = String.format(getContext().getString(R.string.reason_code_confirmation_format), selection.getCode() + " - " + selection.getDescription());
                DialogHelper.showConfirmationDialog(getContext(), message, result ->
                {
                    if (result == DialogHelper.DialogResult.Positive) {
                        // The code is set only after the confirmation is accepted, so declining
                        // leaves the order unchanged.
                        _order.setCancelCode(selection);
                        _listener.onOrderCancelled(_order);
                    } else {
                        // Go back to the dialog to select a reason code
                        new CancelOrderDialog(getContext(), CancelOrderAction.this, _order, _codes).show();
                    }
                });
            } else {
                _order.setCancelCode(selection);
                _listener.onOrderCancelled(_order);
            }
        }
    }

    private static String getConfirmationMessageForOrder(Context context, Order order)
    {
        return context.getString(R.string.confirm_cancel_entity_format, new OrderPresenter(order).getShortName());
    }

    /**
     * Interface to receive call backs for cancel order action
     */
    public interface ICancelOrderCallbacks
    {
        void onOrderCancelled(Order order);
    }
}
