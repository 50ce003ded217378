/*
 * Wraps an order for display, with its id as the short name and its descriptor as the detail text.
 * The static caption formats an order number that could not be resolved, as NotificationPresenter
 * does when a lookup fails.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.text.SpannableStringBuilder;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Order;

public class OrderPresenter extends Presenter
{
    private final Order _order;

    public static String getUnknownOrderCaption(String orderNumber)
    {
        return getContext().getString(R.string.unknown_order_format, orderNumber);
    }

    public OrderPresenter(Order order)
    {
        _order = order;
    }

    public CharSequence getShortName()
    {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The short name is the order id, wrapped in a SpannableStringBuilder so that callers can
        // add spans.
        sb.append(_order.getOrderId());
        return sb;
    }

    public CharSequence getDescriptor()
    {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(_order.getDescriptor());
        return sb;
    }
}
