/*
 * Formats a Notification for lists, tickers and status-bar titles. The title depends on the
 * notification type and the sender. The subject is assembled by looking up the referenced stop,
 * order and line item through new ManifestProvider instances, each time it is requested.
 * getSubjectAndMessage joins that subject to the message text. The multiple-notification methods
 * supply fixed or count-based wording for grouped notices.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.text.TextUtils;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.LineItemIdentity;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.Stop;

public class NotificationPresenter extends Presenter
{
    private final Notification _notification;

    public NotificationPresenter(Notification notification)
    {
        _notification = notification;
    }


    public CharSequence getSender()
    {
        return _notification.getSender();
    }

    public CharSequence getTimestamp()
    {
        return formatRelativeTimeString(_notification.getTimestamp());
    }

    public CharSequence getMessage()
    {
        return _notification.getText();
    }

    public CharSequence getSubjectAndMessage()
    {
        CharSequence subject = getSubject();
        // For example, subject "S; Order 7" and message "M" give "S; Order 7 - M". An empty
        // subject gives the message alone.
        return (subject.length() > 0) ? (subject + " - " + getMessage()) : getMessage();
    }

    public CharSequence getTitle()
    {
        // Only a Note with a non-empty sender puts the sender's name in the title. Every other
        // case uses the resource chosen by getTitleResourceId.
        if (Notification.Type.Note == _notification.getType() && _notification.getSender().length() > 0)
        {
            return getContext().getString(R.string.notification_message_title_format, _notification.getSender());
        }
        return getContext().getString(getTitleResourceId());
    }

    public CharSequence getTitleWithRelativeTimestamp()
    {
        return getContext().getString(R.string.notification_title_with_timestamp_format, getTitle(), formatRelativeTimeString(_notification.getTimestamp()));
    }

    public CharSequence getTickerText()
    {
        return formatLabelAndData(getTitle(), getMessage(), false);
    }

    private int getTitleResourceId()
    {
        // The generic message title is the default for Note and for any type other than Update or
        // Alert.
        int titleResourceId = R.string.notification_message_title;
        if (Notification.Type.Update == _notification.getType())
        {
            titleResourceId = R.string.notification_update_title;
        }
        else if (Notification.Type.Alert == _notification.getType())
        {
            titleResourceId = R.string.notification_alert_title;
        }

        return titleResourceId;
    }

    public CharSequence getTitleForMultiple(int totalNotifications)
    {
        return getContext().getString(R.string.notification_multiple_title);
    }

    public CharSequence getMessageForMultiple(int totalNotifications)
    {
        // The count is inserted into the multiple-message format string.
        return getContext().getString(R.string.notification_multiple_message, totalNotifications);
    }

    public CharSequence getTickerTextForMultiple(int totalNotifications)
    {
        // Might want to change this later.
        return getTickerText();
    }

    /**
     * An internal stop id of -1 means there is no stop, and then the subject is empty. Otherwise
     * the stop part is always written: its short name if found, or else the unknown-stop caption.
     * The order part is added only when an order number is present, and the line item part only
     * inside that order part. Each part is preceded by "; ". For example, a found stop, order and
     * line item give "stop; order-label id; line-item-label id".
     */
    public CharSequence getSubject()
    {
        final long internalStopId = _notification.getInternalStopId();
        final StringBuilder builder = new StringBuilder();
        if (-1 != internalStopId)
        {
            final Stop stop = new ManifestProvider().getStop(internalStopId);
            if (null != stop)
            {
                builder.append(new StopPresenter(stop).getShortName());
            }
            else
            {
                builder.append(StopPresenter.getUnknownStopCaption(_notification.getInternalStopId()));
            }
            if (!TextUtils.isEmpty(_notification.getOrderNumber()))
            {
                // Orders are identified by stop id plus order number. Line items add their own id
                // to that pair.
                final OrderIdentity orderIdentity = new OrderIdentity(internalStopId, _notification.getOrderNumber());
                final Order order = new ManifestProvider().getOrder(orderIdentity);
                builder.append("; ");
                if (null != order)
                {
                    builder.append(getContext().getString(R.string.order_name)).append(" ").append(new OrderPresenter(order).getShortName());
                }
                else
                {
                    builder.append(OrderPresenter.getUnknownOrderCaption(_notification.getOrderNumber()));
                }
                if (!TextUtils.isEmpty(_notification.getLineItemId()))
                {
                    final LineItemIdentity lineItemIdentity = new LineItemIdentity(internalStopId, _notification.getOrderNumber(), _notification.getLineItemId());
                    final LineItem lineItem = new ManifestProvider().getLineItem(lineItemIdentity);
                    builder.append("; ");
                    if (null != lineItem)
                    {
                        // Returning here gives the same text as falling through to the final
                        // return, since the builder is complete at this point.
                        return builder.append(getContext().getString(R.string.line_item_name)).append(" ").append(new LineItemPresenter(lineItem).getShortName());
                    }
                    else
                    {
                        builder.append(LineItemPresenter.getUnknownLineItemCaption(_notification.getLineItemId()));
                    }
                }
            }
        }
        return builder;
    }
}
