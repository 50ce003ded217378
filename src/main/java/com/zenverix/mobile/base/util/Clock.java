package com.zenverix.mobile.base.util;

import java.util.Date;

/**
 * Provides access to time functions.
 */
public class Clock
{
	/**
	 * Get a Date object pointing to the current date/time in UTC/GMT
	 * @return date object for the current time
	 */
	public static Date currentGMT()
	{
		// A Date is an instant with no zone, so this is simply the current time.
		return new Date();
	}
}
