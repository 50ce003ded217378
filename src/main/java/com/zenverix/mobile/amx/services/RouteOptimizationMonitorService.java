/*
 * Keeps the route-optimization notification in step with the pending optimization as the route and
 * manifest change. A static receiver registered in start forwards each matching broadcast to this
 * IntentService, whose onHandleIntent handles each intent in turn on a worker thread. Each intent
 * first checks for an active delivery route, cancelling the notification and stopping otherwise.
 * When an optimization is pending, a reset cancels its notification, a manifest change
 * auto-rejects a sequence that no longer fits the stops, and any other case shows the
 * notification.
 */
package com.zenverix.mobile.amx.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.messaging.RouteOptimizationNotificationHelper;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.RouteOptimization;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

public class RouteOptimizationMonitorService extends IntentService
{
	private static final String TAG = RouteOptimizationMonitorService.class.getSimpleName();
	private static final ILog _logger = LogManager.getLogger(TAG);

	private static final IntentFilter _updateFilter;
	private static final BroadcastReceiver _receiver;

	static
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenverix.mobile.amx.RouteLoaded");
		filter.addAction("com.zenverix.mobile.amx.ManifestChanged");
		filter.addAction("com.zenverix.mobile.amx.ServerRouteReset");
		filter.addAction("com.zenverix.mobile.amx.RouteReset");

		_updateFilter = filter;

		_receiver = new BroadcastReceiverExt()
		{
			@Override
			public void onReceived(Context context, Intent intent)
			{
				// The copy keeps the broadcast's action so onHandleIntent can tell resets and
				// manifest changes apart.
				context.startService(new Intent(intent).setClass(context, RouteOptimizationMonitorService.class));
			}
		};
	}
	
	private NotificationManager _notificationManager;
	private String _notificationChannelId = "";

	public static void start(Context context)
	{
		LocalBroadcastManager.getInstance(context).registerReceiver(_receiver, _updateFilter);
		context.startService(new Intent(context, RouteOptimizationMonitorService.class));
	}

	public static void stop(Context context)
	{
		// Only unregisters; an IntentService ends on its own once its queued intents are handled.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(_receiver);
	}

	public RouteOptimizationMonitorService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		ManifestProvider manifestProvider = new ManifestProvider();
		// Checked before the action, so with no active delivery route every broadcast just clears
		// the notification.
		if (shouldStop(manifestProvider))
		{
			RouteOptimizationNotificationHelper.getInstance().cancelCurrentNotification();
			stopSelf();
			return;
		}

		String action = intent.getAction();
		RouteOptimization pendingRouteOptimization = manifestProvider.getPendingRouteOptimization();

		// With no pending optimization nothing is cancelled or shown, even on a reset.
		if (pendingRouteOptimization == null)
			return;

		// Both the server-side and the local reset clear the notification without touching the
		// optimization.
		if ("com.zenverix.mobile.amx.ServerRouteReset".equals(action) || "com.zenverix.mobile.amx.RouteReset".equalsIgnoreCase(action))
		{
			RouteOptimizationNotificationHelper.getInstance().cancelCurrentNotification();
			return;
		}
		else if ("com.zenverix.mobile.amx.ManifestChanged".equalsIgnoreCase(action))
		{
			boolean sequenceValid = manifestProvider.isStopSequenceValidForOptimization(pendingRouteOptimization.getSequenceList());
			if (!sequenceValid)
			{
				_logger.debug("Route optimization has become stale due to a manifest change and will be rejected.");
				// Returns after declining, so no notification is shown for a rejected
				// optimization.
				new ManifestManipulator().declineRouteOptimization(pendingRouteOptimization, RouteOptimization.Status.AutoRejected, null);
				return;
			}
		}

		// Reached on load and on a valid manifest change. A reset returns after its cancel.
		RouteOptimizationNotificationHelper.getInstance().showNotification();
	}

	/**
	 * Unlike the proximity check, there is no alert-count test; only the route state and delivery
	 * type decide.
	 */
	private boolean shouldStop(ManifestProvider manifestProvider)
	{
		Manifest manifest = manifestProvider.getManifest(Stop.Status.Current);
		Route.State routeState = ManifestHelper.currentState(manifest);

		switch (routeState)
		{
			case NoRouteLoaded:
			case RouteCompleted:
			case Unloaded:
			case Unknown:
				_logger.debug("no active route");
				return true;
		}

		//If this is a combination route and the driver has switched to pickup mode, they should no longer see these alerts
		//TODO: The ability to know what mode the driver is in should be provided for us by the manifest provider
		return !manifest.getRoute().isDeliveryRoute();
	}
}
