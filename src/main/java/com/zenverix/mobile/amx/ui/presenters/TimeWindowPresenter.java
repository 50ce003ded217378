/*
 * Formats a TimeWindow as "open - close" using Android's time format for the current context. A
 * missing open or close leaves that side blank, and a window without a value yields an empty
 * string.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.text.format.DateFormat;

import com.zenverix.mobile.base.entities.TimeWindow;

public class TimeWindowPresenter extends Presenter
{
    public static CharSequence format(final TimeWindow timeWindow)
    {
        String data = "";

        if (timeWindow.hasValue())
        {
            if (timeWindow.getOpen() != null)
            {
                data += DateFormat.getTimeFormat(getContext()).format(timeWindow.getOpen());
            }

            // The separator is kept even when one end is null, so a window with only an open time
            // reads "<open> - ".
            data += " - ";

            if (timeWindow.getClose() != null)
            {
                data += DateFormat.getTimeFormat(getContext()).format(timeWindow.getClose());
            }
        }

        return data;
    }
}
