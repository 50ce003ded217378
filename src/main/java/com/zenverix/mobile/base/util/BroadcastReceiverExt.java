/*
 * Base broadcast receiver whose final onReceive forwards to the subclass's onReceived. It logs any
 * Exception as an error instead of letting it escape the broadcast callback.
 */
package com.zenverix.mobile.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

public abstract class BroadcastReceiverExt extends BroadcastReceiver
{
	private static final ILog _logger = LogManager.getLogger("BroadcastReceiverExt");
	private final Context _context;

	public BroadcastReceiverExt()
	{
		// The no-argument form leaves the stored context null, so getContext returns null;
		// onReceived still gets the broadcast's context.
		this(null);
	}

	public BroadcastReceiverExt(Context context)
	{
		_context = context;
	}

	public Context getContext()
	{
		return _context;
	}

	public abstract void onReceived(Context context, Intent intent);

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		try
		{
			onReceived(context, intent);
		}
		catch (Exception e)
		{
			_logger.error("Critical failure while attempting to process intent broadcast", e);
		}
	}
}
