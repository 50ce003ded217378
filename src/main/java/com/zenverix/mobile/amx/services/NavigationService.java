/*
 * Runs navigation requests on the IntentService worker thread. The static helpers send an action
 * intent; onHandleIntent turns a stop or the route destination into a Destination, or tells the
 * preferred navigator to stop. navigateToLocation opens a launching screen, fills
 * NavigationInformation with whatever the preferred navigator supports, warns by notification when
 * vehicle data is incomplete, and starts the navigator. Afterwards a scheduled watcher checks
 * every three seconds until the launching screen has broadcast that it is shown, then broadcasts
 * its dismissal. isLaunchingNavigationShown is shared by the receiver, navigateToLocation and the
 * watcher thread.
 */
package com.zenverix.mobile.amx.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.NavigationLaunchingActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.amx.navigation.INavigator;
import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.amx.navigation.providers.copilot.CoPilotOT1Navigator;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class NavigationService extends IntentService
{
    /**
     * Sets the flag and unregisters itself, so it fires at most once for each navigation;
     * navigateToLocation registers it again each time.
     */
    private final BroadcastReceiver launchingNavigationShownReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            _logger.debug("Received broadcast that LaunchingNavigation dialog is shown.");
            isLaunchingNavigationShown = true;
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance().getApplicationContext())
                    .unregisterReceiver(launchingNavigationShownReceiver);
        }
    };

    private final static String TAG = NavigationService.class.getSimpleName();

    private static final String NS_NOTIFICATION_CHANNEL_ID = "navigation_service";
    /**
     * Fixed ID, so a new warning replaces any earlier one rather than adding another.
     */
    private static final int NS_NOTIFICATION_ID = 3;

    /**
     * Action names are prefixed with the class name; onHandleIntent dispatches on them.
     */
    private static final String ACTION_NAVIGATE_TO_DESTINATION = NavigationService.class.getName() + ".NavigateToDestination";
    private static final String ACTION_NAVIGATE_TO_STOP = NavigationService.class.getName() + ".NavigateToStop";
    private static final String ACTION_STOP_NAVIGATION = NavigationService.class.getName() + ".StopNavigation";
    private static final String EXTRA_STOP_IDENTITY = NavigationService.class.getName() + ".StopIdentity";

    private static final ILog _logger = LogManager.getLogger(NavigationService.class.getSimpleName());

    private NotificationManager _notificationManager;

    /**
     * Stays empty until createNotificationChannelIfNeeded runs.
     */
    private String _notificationChannelId = "";

    private final ManifestProvider _provider;

    /**
     * Reset before each navigation and set by the receiver; the watcher reads it to decide when to
     * dismiss.
     */
    private boolean isLaunchingNavigationShown;

    /**
     * Static, so at most one watcher is active in the process; each new navigation shuts down the
     * one before.
     */
    private static ScheduledExecutorService _waitingExecutor;

    /**
     * Action the launching screen must broadcast locally for the watcher to dismiss it.
     */
    public final static String INTENT_NAVIGATION_LAUNCHING_SHOWN = "navigationLaunchingShown";

    public NavigationService()
    {
        super(TAG);
        _provider = new ManifestProvider();
        isLaunchingNavigationShown = false;
    }

    public static void startNavigationToStop(Context context, StopIdentity stopIdentity)
    {
        final Intent intent = new Intent(context, NavigationService.class);
        intent.setAction(ACTION_NAVIGATE_TO_STOP);
        intent.putExtra(EXTRA_STOP_IDENTITY, stopIdentity);
        // Intents queue on the single worker thread and are handled one at a time, in order.
        context.startService(intent);
    }

    public static void startNavigationToDestination(Context context)
    {
        final Intent intent = new Intent(context, NavigationService.class);
        intent.setAction(ACTION_NAVIGATE_TO_DESTINATION);
        context.startService(intent);
    }

    public static void stopNavigation(Context context)
    {
        final Intent intent = new Intent(context, NavigationService.class);
        intent.setAction(ACTION_STOP_NAVIGATION);
        context.startService(intent);
    }

    /**
     * For the navigator type checked below, the API service is unbound before the service stops.
     */
    public static void stop(Context context)
    {
        INavigator navigator = Navigator.getPreferredNavigator(context);

        // if CoPilot is the preferred navigator, unbind its API service before stopping.
        if (navigator instanceof CoPilotOT1Navigator)
        {
            CoPilotOT1Navigator coPilotNavigator = (CoPilotOT1Navigator)navigator;
            coPilotNavigator.unbindApiService();
        }

        _logger.info("Stopping NavigationService...");
        context.stopService(new Intent(context, NavigationService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent, or any other action, is ignored.
        if (intent != null)
        {
            if (ACTION_NAVIGATE_TO_STOP.equals(intent.getAction()))
            {
                navigateToStop(this, intent.getParcelableExtra(EXTRA_STOP_IDENTITY));
            }
            else if (ACTION_NAVIGATE_TO_DESTINATION.equals(intent.getAction()))
            {
                navigateToDestination(this);
            }
            else if (ACTION_STOP_NAVIGATION.equals(intent.getAction()))
            {
                INavigator navigator = Navigator.getPreferredNavigator(this);
                navigator.stopNavigation(this);
            }
        }
    }

    private void navigateToDestination(Context context)
    {
        // Without a route there is nothing to navigate to, and no launching screen is shown.
        final Route route = _provider.getRoute();
        if (route == null)
        {
            return;
        }
        final Destination destination = new Destination(route.getDestination());
        navigateToLocation(context, destination);
    }

    private void navigateToStop(Context context, StopIdentity stopIdentity)
    {
        // An unknown stop is ignored.
        final Stop stop = _provider.getStop(stopIdentity);
        if (stop == null)
        {
            return;
        }
        final Destination destination = new Destination(stop);
        navigateToLocation(context, destination);
    }

    private void navigateToLocation(Context context, Destination destination)
    {
        final NavigationInformation information = new NavigationInformation(destination, NavigatorAction.Navigate);

        // if no valid coordinate is available, we skip this destination as we can't navigate to it
        if (!information.getCoordinate().hasValue())
        {
            _logger.warnFormat("Navigation not available for destination %d as coordinate is not valid. This might be a break stop.",
                    information.getDestination().getInternalStopId());
            return;
        }

        Context applicationContext = ZenverixApplication.getInstance().getApplicationContext();

        // Reset before registering, so a flag left from an earlier navigation cannot cause an
        // immediate dismissal.
        isLaunchingNavigationShown = false;
        LocalBroadcastManager
                .getInstance(applicationContext)
                .registerReceiver(launchingNavigationShownReceiver, new IntentFilter(INTENT_NAVIGATION_LAUNCHING_SHOWN));

        final Intent launchingIntent = new Intent(applicationContext, NavigationLaunchingActivity.class);
        // Needed because the activity is started from the application context, not from an
        // activity.
        launchingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(launchingIntent);

        final INavigator navigator = Navigator.getPreferredNavigator(context);
        if (navigator.supportsDrivingDirections())
        {
            information.setDirections(_provider.getDrivingDirections(destination.getLocation()));
        }
        if (navigator.supportsVehicleInformation())
        {
            information.setEquipment(_provider.getAssignedEquipment(), _provider.getEquipmentTypes());
            if (navigator instanceof CoPilotOT1Navigator)
            {
                _logger.infoFormat("Found CopilotOT1Navigator as navigation preferred. Trying to grab copilot settings...");
                information.setCopilotEquipmentType(_provider.getCopilotEquipmentTypes());
            }

            // Any length, weight, height or width of zero or below, or an empty equipment ID,
            // raises the warning; a weight of 0 alone is enough. Navigation still goes ahead.
            if (information.getTotalLength() <= 0
                    || information.getTotalWeight() <= 0
                    || information.getMaxHeight() <= 0
                    || information.getMaxWidth() <= 0
                    || information.getEquipmentId().isEmpty())
            {
                // Looks up the manager and creates the channel on first use only, so repeated
                // warnings reuse both.
                createNotificationChannelIfNeeded(context);
                _notificationManager.notify(NS_NOTIFICATION_ID, getNotification());
            }
        }
        // Adds the route key only when the navigator uses route information and a route exists.
        if (navigator.supportsRouteInformation() && _provider.getRoute() != null)
        {
            information.setRouteKey(_provider.getRoute().getServerRouteKey());
        }
        if (navigator.supportsHazmat())
        {
            information.setHazmatTypes(_provider.getAllHazmatTypes());
        }

        // The result decides whether a toast is shown; the dismissal runs either way.
        final NavigatorRequestCode requestCode = navigator.navigateToLocation(context, information);

        if (requestCode != NavigatorRequestCode.Success)
        {
            // Shown for every result other than Success, with that result's localized text.
            Toast.makeText(applicationContext, requestCode.getLocalizedStringResource(), Toast.LENGTH_SHORT).show();
        }

        _logger.debugFormat("Dismissing dialog. Nav completed with: %s", requestCode.name());
        dismissLaunchingNavigation();
    }

    private void createNotificationChannelIfNeeded(Context context)
    {
        if (_notificationManager == null)
        {
            _notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            _notificationChannelId = NotificationHelper.createNotificationChannel(_notificationManager, NS_NOTIFICATION_CHANNEL_ID, context.getString(R.string.ns_service_title), NotificationManager.IMPORTANCE_HIGH);
        }
    }

    private Notification getNotification()
    {
        // Called only after createNotificationChannelIfNeeded, so the channel ID is set by then.
        return new NotificationCompat.Builder(this, _notificationChannelId)
                .setSmallIcon(NotificationHelper.getInstance().getSmallNotificationIconId())
                .setContentTitle(getString(R.string.ns_notification_content))
                .setContentText(getString(R.string.ns_notification_text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    private void dismissLaunchingNavigation()
    {
        // Creates an Executor that uses a single worker thread operating off an unbounded queue.
        if (_waitingExecutor != null)
        {
            // Shuts down the previous watcher so it no longer checks or dismisses.
            _waitingExecutor.shutdownNow();
        }
        // Kept in a local so the task shuts down its own executor, even after the static field
        // points to a newer one.
        final ScheduledExecutorService waitingExecutor = Executors.newSingleThreadScheduledExecutor();
        _waitingExecutor = waitingExecutor;

        final Runnable checkDialogShown = () ->
        {
            if (isLaunchingNavigationShown)
            {
                _logger.debug("LaunchingNavigation dialog is shown and ready to be dismiss. Terminating dialog.");
                final Intent dismissIntent = new Intent("dismissNavigationLaunching");
                LocalBroadcastManager
                        .getInstance(ZenverixApplication.getInstance().getApplicationContext())
                        .sendBroadcast(dismissIntent);
                // The executor shuts itself down after the dialog was seen and dismissed, or is shut
                // down when a newer navigation starts; until then it checks again every three seconds.
                waitingExecutor.shutdownNow();
                _logger.debug("waitingExecutor pool check was shutdown: " + waitingExecutor.isShutdown());
            }
            else
            {
                _logger.debug("Service wants to dismiss LaunchingNavigation dialog but dialog is still not shown. " +
                        "Waiting 3 seconds to check again.");
            }
        };

        // The first check runs at once, then three seconds after each check ends. If the screen
        // reports shown after 4 s, checks run at about 0, 3 and 6 s, and dismissal comes at about
        // 6 s.
        waitingExecutor.scheduleWithFixedDelay(checkDialogShown, 0, 3, TimeUnit.SECONDS);
    }
}
