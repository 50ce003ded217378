/*
 * Wraps a line item for display, with its id as the short name and its descriptor as a second
 * line. The static caption formats an id that could not be resolved to a line item, as
 * NotificationPresenter does.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.text.SpannableStringBuilder;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.LineItem;

public class LineItemPresenter extends Presenter
{
    private final LineItem _lineItem;

    public static String getUnknownLineItemCaption(String lineItemId)
    {
        return getContext().getString(R.string.unknown_line_item_format, lineItemId);
    }

    public LineItemPresenter(LineItem lineItem)
    {
        _lineItem = lineItem;
    }

    public CharSequence getShortName()
    {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(_lineItem.getLineItemId());
        return sb;
    }

    public CharSequence getDescriptor()
    {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Concatenating with "" turns the descriptor into a String first, so a null descriptor
        // appears as the text "null".
        sb.append("" + _lineItem.getDescriptor());
        return sb;
    }
}
