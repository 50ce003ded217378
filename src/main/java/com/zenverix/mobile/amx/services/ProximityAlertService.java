/*
 * Turns local broadcasts about route loading, manifest changes, resets and location updates into
 * queued work for a background IntentService, which shows, speaks and cancels proximity alerts for
 * the current or next stop. A static receiver, registered by start and removed by stop, copies
 * each matching broadcast into a service intent, so onHandleIntent handles them one at a time on
 * the worker thread. Each intent first checks whether the route still needs alerts; if not, every
 * alert notification is cancelled and the service asks to stop. Tapping a posted notification
 * sends a cancel intent back here, which clears the matching notifications and opens the route
 * screen.
 */
package com.zenverix.mobile.amx.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.amx.ui.presenters.AlertPresenter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.util.List;

public class ProximityAlertService extends IntentService
{
	private static final String TAG = ProximityAlertService.class.getSimpleName();
	private static final ILog _logger = LogManager.getLogger(TAG);

	/**
	 * Static so that start and stop register and unregister the same receiver instance.
	 */
	private static final IntentFilter _updateFilter;
	private static final BroadcastReceiver _receiver;

	public static final String EXTRA_PROXIMITY = ProximityAlertService.class.getName() + ".Proximity";
	public static final String EXTRA_STOP_ID = ProximityAlertService.class.getName() + ".StopIdentity";
	public static final String ACTION_CANCEL_ALERT_NOTIFICATIONS = ProximityAlertService.class.getName() + ".AcknowledgeAlerts";

	static
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenverix.mobile.amx.RouteLoaded");
		filter.addAction("com.zenverix.mobile.amx.ManifestChanged");
		filter.addAction("com.zenverix.mobile.amx.RouteReset");
		filter.addAction("com.zenverix.mobile.amx.services.LocationService.LocationUpdated");
		filter.addAction(ACTION_CANCEL_ALERT_NOTIFICATIONS);

		_updateFilter = filter;

		_receiver = new BroadcastReceiverExt()
		{
			@Override public void onReceived(Context context, Intent intent)
			{
				// Copying the broadcast keeps its action and extras, such as the current location,
				// while setClass redirects it to this service.
				context.startService(new Intent(intent).setClass(context, ProximityAlertService.class));
			}
		};
	}
	
	private static final String PROXIMITY_NOTIFICATION_CHANNEL_ID = "proximity_alert_service";
	private NotificationManager _notificationManager;
	/**
	 * Set in onCreate from the id returned by NotificationHelper, before any notification is
	 * built.
	 */
	private String _notificationChannelId = "";

	public static void start(Context context)
	{
		// The receiver is registered first so broadcasts sent after this call reach the service;
		// the initial intent has no action, so only the shouldStop check runs for it.
		LocalBroadcastManager.getInstance(context).registerReceiver(_receiver, _updateFilter);
		context.startService(new Intent(context, ProximityAlertService.class));
	}

	public static void stop(Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(_receiver);
		context.stopService(new Intent(context, ProximityAlertService.class));
	}

	public ProximityAlertService()
	{
		super(TAG);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		_logger.debug("onCreate");
		_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created once per service instance; getNotification builds against this
		// id.
		_notificationChannelId = NotificationHelper.createNotificationChannel(
				_notificationManager,
				PROXIMITY_NOTIFICATION_CHANNEL_ID,
				ZenverixApplication.getInstance().getApplicationContext().getString(R.string.proximity_service_title),
				NotificationManager.IMPORTANCE_DEFAULT);
		_logger.debug("onCreate completed");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		ManifestProvider manifestProvider = new ManifestProvider();
		// After stopSelf, location updates for this intent are ignored; other actions are still handled.
		// With IntentService, stopSelf ends the service only after the queued intents are
		// processed.
		boolean stopping = shouldStop(manifestProvider);
		if (stopping)
		{
			cancelNotifications(manifestProvider, null);
			stopSelf();
		}

		String action = intent.getAction();
		// Cancel and reset actions are still handled while stopping. RouteLoaded and
		// ManifestChanged have no branch of their own: they only trigger the shouldStop check
		// above.
		if (!stopping && "com.zenverix.mobile.amx.services.LocationService.LocationUpdated".equals(action))
		{
			processLocationUpdate(manifestProvider, intent);
		}
		else if (ACTION_CANCEL_ALERT_NOTIFICATIONS.equals(action))
		{
			cancelNotifications(manifestProvider, intent);
			redirectToRouteActivity();
		}
		else if ("com.zenverix.mobile.amx.RouteReset".equals(action))
		{
			// cancelAll removes every notification this app posted, not only those tagged with
			// TAG.
			_notificationManager.cancelAll();
		}
	}

	/**
	 * Returns true when there is no active route, when the manifest has no proximity alerts at
	 * all, or when the route is not a delivery route.
	 */
	private boolean shouldStop(ManifestProvider manifestProvider)
	{
		Manifest manifest = new ManifestProvider().getManifest(Stop.Status.Current);
		Route.State routeState = ManifestHelper.currentState(manifest);

		// Any state not listed here falls through to the alert and route-type checks below.
		switch (routeState)
		{
			case NoRouteLoaded:
			case RouteCompleted:
			case Unloaded:
			case Unknown:
				_logger.debug("no active route");
				return true;
		}

		if (manifestProvider.getProximityAlerts().size() == 0)
			return true;

		//If this is a combination route and the driver has switched to pickup mode, they should no longer see these alerts
		//TODO: The ability to know what mode the driver is in should be provided for us by the manifest provider
		return !manifest.getRoute().isDeliveryRoute();
	}

	/**
	 * Posts and speaks alerts only while in transit to an unarrived stop within the approach
	 * distance. If approachProximity() returned 500 and arrivingProximity() 100, a position 300 m
	 * away would select Approaching, 80 m would select Arriving, and 600 m would return without
	 * posting anything.
	 */
	private void processLocationUpdate(ManifestProvider manifestProvider, Intent intent)
	{
		_logger.debug("received location update");

		Stop stop = manifestProvider.getCurrentOrNextStop(manifestProvider.getRoute());
		if (stop == null)
		{
			_logger.debug("no stop to process proximity alerts for");
			return;
		}

		if (manifestProvider.getRouteState() != Route.State.InTransitToStop)
		{
			_logger.debug("no need to process proximity alerts as route is not in transit to stop");
			return;
		}

		LocationWithDetails currentLocation = intent.getParcelableExtra("com.zenverix.mobile.amx.services.LocationService.CurrentLocation");
		double deltaMeters = CoordinateUtil.distanceBetween(stop.getLocation().getCoordinate(), CoordinateUtil.convertFromLocation(currentLocation));
		// Stops already marked arrived get no further alerts, however close the driver is.
		if (deltaMeters > RouteRules.approachProximity() || stop.isArrived())
			return;

		Alert.TriggerProximity proximity = (deltaMeters <= RouteRules.arrivingProximity()) ? Alert.TriggerProximity.Arriving : Alert.TriggerProximity.Approaching;

		_logger.debug("approaching the next stop");
		List<Alert> alerts = manifestProvider.getProximityAlertsFor(stop, proximity, false);
		_logger.debug(alerts.size() + " proximity alerts to display");

		for (Alert alert : alerts)
		{
			// TAG plus the alert key cast to int identifies the notification, so a repeat for the
			// same alert replaces it, and cancelNotifications uses the same pair to remove it.
			_notificationManager.notify(TAG, (int) alert.getKey().getValue(), getNotification(stop, alert, proximity));
			SpeechService.say(getApplicationContext(), alert.getText());
		}

		// Runs after the loop, so an exception while posting leaves these alerts unacknowledged.
		new ManifestManipulator().acknowledgeAlertsForStop(stop, proximity);
	}

	/**
	 * A null intent cancels the notification of every proximity alert in the manifest; otherwise
	 * only the alerts that getProximityAlertsFor returns for the stop and proximity carried in the
	 * tapped notification's extras are cancelled.
	 */
	private void cancelNotifications(ManifestProvider manifestProvider, Intent intent)
	{
		List<Alert> alerts;
		if (intent != null)
		{
			Alert.TriggerProximity proximity = (Alert.TriggerProximity) intent.getSerializableExtra(EXTRA_PROXIMITY);
			// A missing stop id extra falls back to 0.
			StopIdentity stopIdentity = new StopIdentity(intent.getLongExtra(EXTRA_STOP_ID, 0));
			_logger.debug("Cancel notifications for all alerts further than or at " + proximity + " proximity");
			alerts = manifestProvider.getProximityAlertsFor(stopIdentity, proximity, true);
		}
		else
		{
			alerts = manifestProvider.getProximityAlerts();
		}

		for (Alert alert : alerts)
		{
			_notificationManager.cancel(TAG, (int) alert.getKey().getValue());
		}
	}

	private void redirectToRouteActivity()
	{
		Intent activity = new Intent(getApplicationContext(), RouteActivity.class);
		// NEW_TASK is required because the activity is started from a service context rather than
		// from an activity.
		activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(activity);
	}

	/**
	 * Ongoing, so the user cannot swipe it away; it is removed only by cancelNotifications or
	 * cancelAll. Its tap intent targets this service with the cancel action.
	 */
	private Notification getNotification(Stop stop, Alert alert, Alert.TriggerProximity proximity)
	{
		// Each notification uses its alert key as the PendingIntent request code, so intents that
		// differ only in extras get their own PendingIntent, and FLAG_UPDATE_CURRENT keeps the
		// latest extras.
		Intent intent = new Intent(this, ProximityAlertService.class);
		intent.setAction(ACTION_CANCEL_ALERT_NOTIFICATIONS);
		intent.putExtra(EXTRA_PROXIMITY, proximity);
		// Read back as a long extra by cancelNotifications to rebuild the StopIdentity.
		intent.putExtra(EXTRA_STOP_ID, stop.getInternalStopId());

		return new NotificationCompat.Builder(this, _notificationChannelId)
				.setSmallIcon(NotificationHelper.getInstance().getSmallNotificationIconId())
				.setOngoing(true)
				.setContentTitle(AlertPresenter.getNotificationTitle(stop, alert))
				.setContentText(alert.getText())
				.setTicker(AlertPresenter.getNotificationTitle(stop, alert))
				.setContentIntent(PendingIntent.getService(getApplicationContext(), (int) alert.getKey().getValue(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
	}
}
