package com.zenverix.mobile.amx.ui.presenters;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base functionality needed by all presenters.
 */
abstract public class Presenter
{
	protected static Context getContext()
	{
		return ZenverixApplication.getInstance();
	}
	protected static ConfigurationManager getConfiguration()
	{
		return ConfigurationManager.getInstance();
	}

	/**
	 * Converts the provided date/time into a string (formatted for the default time zone) having
	 * the date followed by the time, unless the date/time represents today.  In which case the
	 * portion of the string representing the date is omitted.
	 * @param date The date/time to convert.
	 * @return Contains the time and date (if applicable) in the default time zone or the
	 * "data not available" string.
	 */
	public static CharSequence formatRelativeTimeString(final Date date)
	{
		return formatRelativeTimeString(date, false);
	}
	public static CharSequence formatRelativeTimeString(final Date date, boolean includeSeconds)
	{
		if (date == null)
		{
			// A null date yields the "data not available" text rather than throwing.
			return getContext().getString(R.string.data_not_available);
		}

		StringBuilder sb = new StringBuilder();

		// The date prefix is skipped only for today; for example a time yesterday gives "<date>
		// 09:15 AM" while a time today gives just "09:15 AM".
		if (!DateUtil.isToday(date))
		{
			sb.append(formatDate(date));
			sb.append(" ");
		}

		String secondsString = includeSeconds ? ":ss" : "";
		String dateFormatString = DateFormat.is24HourFormat(ZenverixApplication.getInstance()) ?
					"HH:mm" + secondsString : "hh:mm" + secondsString + " a";
		// This formatter uses the default time zone, matching the default-zone date prefix from
		// formatDate(Date).
		SimpleDateFormat displayDateFormat = new SimpleDateFormat(dateFormatString);

		sb.append(displayDateFormat.format(date));
		return sb.toString();
	}

	/**
	 * Converts the provided date/time into a date string formatted for the default time zone.
	 * @param date The date/time to convert.
	 * @return Contains the date in the default time zone.
	 */
	protected static CharSequence formatDate(final Date date)
	{
		return formatDate(date, TimeZone.getDefault());
	}

	/**
	 * Converts the provided date/time into a date string formatted for the specified time zone.
	 * @param date The date/time to convert.
	 * @param timeZone The time zone to use to format the date.
	 * @return Contains the date in the specified time zone.
	 */
	protected static CharSequence formatDate(final Date date, TimeZone timeZone)
	{
		// A fresh formatter is requested on each call, so setting its time zone here cannot leak
		// into other callers.
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getContext());
		df.setTimeZone(timeZone);
		return df.format(date);
	}

	/**
	 * Builds a standard label/data segment for display with the provided pieces of info.
	 * @param labelResId The resource ID of the label whose name needs to be prepended.
	 * @param data The data to append right after the label.
	 * @param appendNewline Whether to add a newline to the end of the segment or not.
	 * @return The formatted result.
	 */
	public static CharSequence formatLabelAndData(int labelResId, CharSequence data, boolean appendNewline)
	{
		String label  = getContext().getString(labelResId);

		return formatLabelAndData(label, data, appendNewline);
	}

	/**
	 * Builds a standard label/data segment for display with the provided pieces of info.
	 * @param labelResId The resource ID of the label whose name needs to be prepended.
	 * @param dataResId The resource ID of the string that represents the data to append right
	 *                  after the label.
	 * @param appendNewline Whether to add a newline to the end of the segment or not.
	 * @return The formatted result.
	 */
	public static CharSequence formatLabelAndData(int labelResId, int dataResId, boolean appendNewline)
	{
		String label  = getContext().getString(labelResId);
		String data = getContext().getString(dataResId);

		return formatLabelAndData(label, data, appendNewline);
	}

	/**
	 * Builds a standard label/data segment for display with the provided pieces of info.
	 * @param label The name of the label to prepend.
	 * @param data The data to append right after the label.
	 * @param appendNewline Whether to add a newline to the end of the segment or not.
	 * @return The formatted result.
	 */
	public static CharSequence formatLabelAndData(CharSequence label, CharSequence data, boolean appendNewline)
	{
		String result = "";

		// Null or empty data produces an empty result, so the label is dropped entirely rather
		// than shown with nothing after it.
		if (data != null && data.length() > 0)
		{
			StringBuilder segment = new StringBuilder();

			// The label is wrapped in bold markup and the data is appended unescaped, so any HTML
			// in either is interpreted by Html.fromHtml.
			segment.append(String.format("<b>%s%s</b>",
				label, getLabelSeparator()));
			segment.append(data);

			if (appendNewline)
			{
				segment.append(getHtmlNewline());
			}

			result = segment.toString();
		}

		return Html.fromHtml(result);
	}

	/**
	 * Takes the provided time span, in milliseconds, and converts it to a string which approximates
	 * the elapsed time.
	 * @param timeSpanInMs The time span, in milliseconds, to build the elapsed time
	 * string to return.
	 * @param includeSeconds If true, spans shorter than a minute are shown in seconds; otherwise
	 *							they are shown as "less than 1 minute".
	 * @return The string listing days, hours and minutes representing the elapsed time. If the
	 * specified value is -1 or 0, the "data not available" string is returned.
	 */
	public static CharSequence formatApproximateTimespan(final long timeSpanInMs, boolean includeSeconds)
	{
		// Both -1 and 0 are treated as "no value"; other negative spans fall through and produce
		// no unit text.
		if (timeSpanInMs == -1 || timeSpanInMs == 0)
		{
			return getContext().getString(R.string.data_not_available);
		}

		// Each unit is split into a whole count and a remainder; for example 90,061,000 ms gives 1
		// day, 1 hour, 1 minute and 1 second.
		long timeSpanInSeconds = timeSpanInMs / 1000;
		long remainingSeconds = timeSpanInSeconds >= 60 ? timeSpanInSeconds % 60 : timeSpanInSeconds;
		long timeSpanInMinutes = timeSpanInSeconds / 60;
		long remainingMinutes = timeSpanInMinutes >= 60 ? timeSpanInMinutes % 60 : timeSpanInMinutes;
		long timeSpanInHours =  timeSpanInMinutes / 60;
		long remainingHours = timeSpanInHours >= 24 ? timeSpanInHours % 24 : timeSpanInHours;
		long remainingDays = timeSpanInHours / 24;

		SpannableStringBuilder result = new SpannableStringBuilder();
		// Round up to the next minute when more than 30 seconds remain
		if (remainingSeconds > 30 && remainingMinutes > 0)
		{
			remainingMinutes++;
			if (remainingMinutes == 60)
			{
				remainingHours++;
				remainingMinutes = 0;
			}
			// This check follows the minute rollover so that 23 h 59 min 45 s cascades to 1 day 0
			// hours.
			if (remainingHours == 24)
			{
				remainingDays++;
				remainingHours = 0;
			}
		}

		// Create a string as follows:
		// <D day(s)> <H hour(s)> <M minute(s)> <S seconds> (final string will have one space between each)
		boolean appendedSpace = false;

		if (remainingDays > 0)
		{
			appendedSpace = true;
			if (remainingDays == 1)
			{
				result.append(getContext().getString(R.string.day_singular, remainingDays));
			}
			else
			{
				result.append(getContext().getString(R.string.day_plural, remainingDays));
			}
		}

		if (remainingHours > 0)
		{
			if (appendedSpace)
			{
				result.append(" ");
			}
			appendedSpace = true;

			if (remainingHours == 1)
			{
				result.append(getContext().getString(R.string.hour_singular, remainingHours));
			}
			else
			{
				result.append(getContext().getString(R.string.hour_plural, remainingHours));
			}
		}

		// A space is needed here only when a day or hour has already been written.
		if (remainingMinutes > 0)
		{
			if (appendedSpace)
			{
				result.append(" ");
			}

			if (remainingMinutes == 1)
			{
				result.append(getContext().getString(R.string.minute_singular, remainingMinutes));
			}
			else
			{
				result.append(getContext().getString(R.string.minute_plural, remainingMinutes));
			}
		}

		// Seconds are shown only when no larger unit is shown; otherwise they are dropped or
		// absorbed by the rounding above.
		if (remainingDays == 0 && remainingHours == 0 && remainingMinutes == 0)
		{
			if (includeSeconds)
			{
				if (remainingSeconds == 1)
				{
					result.append(getContext().getString(R.string.second_singular, remainingSeconds));
				}
				else
				{
					result.append(getContext().getString(R.string.second_plural, remainingSeconds));
				}
			}
			else
			{
				result.append(getContext().getString(R.string.less_than_1_minute));
			}
		}

		return result;
	}

	/**
	 * @return The string to use when separating lines in plain text.
	 */
	public static CharSequence getNewline()
	{
		// Plain-text separator, which is distinct from getHtmlNewline for text passed through
		// Html.fromHtml.
		return "\n";
	}

	/**
	 * @return The string to use when separating labels and their data.
	 */
	public static CharSequence getLabelSeparator()
	{
		return ": ";
	}

	/**
	 * @return The string to use when newlines are specified in HTML
	 */
	public static CharSequence getHtmlNewline()
	{
		return "<br>";
	}
}
