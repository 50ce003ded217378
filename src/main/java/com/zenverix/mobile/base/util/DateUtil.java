package com.zenverix.mobile.base.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil
{
	// Private Static Fields
	private static final String TIMEZONE_UTC = "UTC";
	/**
	 * A date part equal to this marks a time-only value, parsed in the device zone.
	 */
	private static final String TIME_ONLY_DATE = "0001-01-01";

	/**
	 * the date format for dates.
	 */
	private static final String FORMAT_ALL = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * the date format for calendar dates.
	 */
	private static final String FORMAT_DATE = "yyyy-MM-dd";

	/**
	 * Time based format specifiers. Tz is appended to specify to format the time or dateTime including a time as per ISO 8601.
	 */
	private static final String FORMAT_TIME = "'T'HH:mm:ss";
	private static final String FORMAT_MS = ".SSS";
	private static final String FORMAT_TZ = "Z";

	/**
	 * Groups: 1 date, 3 time with 'T', 4 fractional seconds, 5 offset; a trailing literal Z is
	 * matched but not captured.
	 */
	private static final Pattern DATETIME_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})((T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?([-+\\d:]+)?Z?)?");
	private static final Pattern DATE_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}).*");

	private static final int DATETIME_GROUP_DATE = 1;
	private static final int DATETIME_GROUP_TIME = 3;
	private static final int DATETIME_GROUP_MS = 4;
	private static final int DATETIME_GROUP_TZ = 5;

	/*
	 * Formats a date to a specific format.
	 */
	public static String formatDate(Date date)
	{
		if (date != null)
		{
			// A new formatter each call, since SimpleDateFormat is not thread-safe.
			SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_ALL, Locale.US);
			String formatted = dateFormat.format(date);
			// Insert a colon into the time zone offset (+hhmm -> +hh:mm).
			StringBuffer s = new StringBuffer(formatted);
			// Example: "...00.000-0500" becomes "...00.000-05:00".
			s.insert(formatted.length() - 2, ':');
			return s.toString();
		}

		return "";
	}

	public static String formatDateByLocale(Date date, int dateFormat, Locale locale)
	{
		DateFormat dateFormatter = DateFormat.getDateInstance(dateFormat, locale);

		return dateFormatter.format(date);
	}

	public static String formatTimeByLocale(Date date, int timeFormat, Locale locale)
	{
		DateFormat timeFormatter = DateFormat.getTimeInstance(timeFormat, locale);

		return timeFormatter.format(date);
	}

	public static String formatDateTimeByLocale(Date date, int dateFormat, int timeFormat, Locale locale)
	{
		DateFormat DateTimeFormatter = DateFormat.getDateTimeInstance(dateFormat, timeFormat, locale);

		return DateTimeFormatter.format(date);
	}

	public static Date parseCalendarDate(String date) throws ParseException
	{
		if (date == null || date.trim().length() == 0)
		{
			return null;
		}

		Matcher matcher = DATE_PATTERN.matcher(date);

		if (!matcher.matches())
		{
			throw new ParseException(String.format("The provided date string (%s) was not in an understood format.", date), 0);
		}

		// Anything after the date part is discarded, so times and offsets are ignored.
		date = matcher.group(DATETIME_GROUP_DATE);

		SimpleDateFormat formatter = new SimpleDateFormat(FORMAT_DATE, Locale.US);

		formatter.setTimeZone(TimeZone.getDefault());

		return formatter.parse(date);
	}

	/**
	 * Takes in an incoming date string and parses out a date item from it.
	 */
	public static Date parseDate(String date) throws ParseException
	{
		if (date == null || date.trim().length() == 0)
		{
			return null;
		}

		Matcher matcher = DATETIME_PATTERN.matcher(date);

		if (!matcher.matches())
		{
			throw new ParseException(String.format("The provided date string (%s) was not in an understood format.", date), 0);
		}
		
		String datePart = matcher.group(DATETIME_GROUP_DATE);
		String timePart = matcher.group(DATETIME_GROUP_TIME);
		String msPart = matcher.group(DATETIME_GROUP_MS);
		String tzPart = matcher.group(DATETIME_GROUP_TZ);
		String format = null;

		date = new String(datePart);
		
		TimeZone availableTimeZone = TimeZone.getTimeZone(TIMEZONE_UTC);
		
		if (timePart != null)
		{
			date += timePart;

			if (msPart != null)
			{
				// Pads or cuts the fraction to exactly three digits so it reads as milliseconds.
				date += (msPart + "00").substring(0, 4);
				// Drops only the trailing "Z" specifier, keeping milliseconds.
				format = FORMAT_ALL.substring(0, FORMAT_ALL.length() - 1);
			}
			else
			{
				// Drops ".SSSZ", leaving seconds precision.
				format = FORMAT_ALL.substring(0, FORMAT_ALL.length() - 5);
			}
			
			if (tzPart != null)
			{
				// With no offset the time is taken as UTC unless the date marks a time-only value.
				format += FORMAT_TZ;
				// Z reads +hhmm, so the colon that formatDate writes (+hh:mm) is dropped.
				date += tzPart.replace(":", "");
			}
			// Handle time-only information.
			else if (datePart.matches(TIME_ONLY_DATE))
			{
				availableTimeZone = TimeZone.getDefault();
			}
		}
		else
		{
			// A date without time is midnight in the device zone.
			availableTimeZone = TimeZone.getDefault();
			format = FORMAT_DATE;
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);

		formatter.setTimeZone(availableTimeZone);

		return formatter.parse(date);
	}

	/**
	 * Gets whether a given date is from today.
	 */
	public static boolean isToday(Date date)
	{
		Date today = Calendar.getInstance().getTime();

		return isSameDay(date, today);
	}

	/**
	 * Gets whether a given date is from yesterday.
	 */
	public static boolean isYesterday(Date date)
	{
		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.DAY_OF_MONTH, -1);

		Date yesterday = cal.getTime();

		return isSameDay(date, yesterday);
	}

	/**
	 * Gets whether two dates represent the same day in the default time zone.
	 */
	public static boolean isSameDay(Date date1, Date date2)
	{
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		cal1.setTime(date1);
		cal2.setTime(date2);

		return isSameDay(cal1, cal2);
	}

	/**
	 * Gets whether two dates represent the same day.
	 * 
	 * @param cal1
	 *            First calendar object.
	 * @param cal2
	 *            Second calendar object.
	 * @return True if dates are equal relative to year, day, and era, otherwise false.
	 */
	public static boolean isSameDay(Calendar cal1, Calendar cal2)
	{
		// Compares in each calendar's own zone; ERA keeps years BC and AD apart.
		return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}
}
