/*
 * Single shared instance that receives app lifecycle callbacks, events and usage records. Each
 * callback here only writes an info log line. logUsage also stores the usage through UsageDetails
 * before logging its name as an event.
 */
package com.zenverix.mobile.base.util;

import android.content.Context;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

public class Analytics
{
	// Static Fields
	private static final ILog _logger = LogManager.getLogger("Analytics");

	// Private Fields
	private final String _flurryKey;

	// Public Static Properties
	public static Analytics getInstance()
	{
		return Singleton.instance;
	}

	// Public Methods

	public void onApplicationCreated(Context context)
	{
		_logger.info("onApplicationCreated");
	}

	public void onStart(Context context)
	{
		_logger.info("onStart");
	}

	public void onStop(Context context)
	{
		_logger.info("onStop");
	}

	public void logEvent(String eventId)
	{
		_logger.infoFormat("logEvent: '%s'", eventId);
	}

	public void logUsage(UsageDetails.UsageType usage)
	{
		UsageDetails.set(usage);
		logEvent(usage.toString());
	}

	public void clearAllUsage()
	{
		UsageDetails.clearAll();
	}

	// Construction
	private static final class Singleton
	{
		/**
		 * The JVM initializes this holder class only when getInstance first reads it, so the
		 * instance is created lazily and exactly once.
		 */
		private static final Analytics instance = new Analytics();
	}

	private Analytics()
	{
		_flurryKey = "YOUR_FLURRY_API_KEY";
	}
}
