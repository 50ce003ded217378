/*
 * A foreground service that feeds stored location fixes into an auto arrive/depart engine and
 * reacts to route and manifest broadcasts. Every start intent goes to one background
 * HandlerThread, whose handler calls onHandleIntent and then re-posts a private timer intent 10
 * seconds later, so the service polls for as long as it runs. Timer passes perform time-based
 * departures and route completion, then pass new locations to the engine. Manifest broadcasts are
 * re-sent to the service through startService, so they are handled on that same thread. After each
 * handled intent, engine state and the last processed location id are written to a file, and the
 * ongoing notification is rebuilt when the engine state changes.
 */
package com.zenverix.mobile.amx.services;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.ExitActivity;
import com.zenverix.mobile.amx.RouteActivity;
import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.amx.messaging.StationaryPointNotificationHelper;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.navigation.NavigatorBroadcastReceiver;
import com.zenverix.mobile.amx.ui.presenters.AutoArriveDepartStatePresenter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.autoarrivedepart.AutoArriveDepartState;
import com.zenverix.mobile.base.autoarrivedepart.IAutoArriveDepartEngine;
import com.zenverix.mobile.base.autoarrivedepart.Options;
import com.zenverix.mobile.base.autoarrivedepart.RoutePosition;
import com.zenverix.mobile.base.autoarrivedepart.StopPointAutoArriveDepart;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.NonServiceableStopPlacementMethod;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoArriveDepartService extends Service {
    private static final String TAG = "AutoArriveDepartService";
    private static final ILog _logger = LogManager.getLogger(TAG);

    /**
     * Extra key read in onStartCommand; getNotification's Stop button sets it to ACTION_STOP.
     */
    private static final String EXTRA_ACTION = "action";
    private static final String ACTION_STOP = "actionStop";
    /**
     * Delay before the handler re-posts the timer intent after any handled message, so timer
     * passes are at least 10 seconds apart.
     */
    private static final int TIMER_DELAY_MILLISECONDS = 10000;
    /**
     * Deadline for one timer pass's location loop; it is checked after each position, so a pass
     * can run past it by one processPosition call.
     */
    private static final long MAXIMUM_PROCESS_DURATION_MILLISECONDS = 5000;
    /**
     * Both notification IDs are posted with TAG as the tag, so notify and cancel must use TAG with
     * the same ID to address the same notification.
     */
    private static final int AAD_NOTIFICATION_ID = 1;
    private static final int AAD_TASK_INCOMPLETE_NOTIFICATION_ID = 2;
    private static final String AAD_NOTIFICATION_CHANNEL_ID = "aad_service";

    /**
     * Broadcast locally after a requested refresh of nearby service locations succeeds.
     */
    public static String ACTION_SERVICE_LOCATIONS_REFRESHED = "com.zenverix.mobile.amx.ServiceLocationsRefreshed";
    /**
     * Receiving this action only sets _shouldRefreshServiceLocations; the refresh itself happens
     * on the next handled intent.
     */
    public static String ACTION_REFRESH_SERVICE_LOCATIONS = "com.zenverix.mobile.amx.RefreshServiceLocations";

    private NotificationManager _notificationManager;

    /**
     * Action of the internal timer intent; it is not in the broadcast filter, so only
     * IntentHandler produces it.
     */
    private static final String ACTION_TIMER = AutoArriveDepartService.class.getName() + ".Timer";

    /**
     * Empty until onCreate creates the channel; both notification builders use it.
     */
    private String _notificationChannelId = "";
    /**
     * Atomic because the refresh receiver sets it on the main thread while onHandleIntent reads
     * and clears it on the handler thread.
     */
    private final AtomicBoolean _shouldRefreshServiceLocations = new AtomicBoolean();

    @Override
    public void onCreate() {
        super.onCreate();
        _logger.debug("onCreate");

        // The manager and channel must exist before startForeground below builds its first
        // notification on this channel.
        _notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        _notificationChannelId = NotificationHelper.createNotificationChannel(_notificationManager,
                AAD_NOTIFICATION_CHANNEL_ID, ZenverixApplication
                        .getInstance().getApplicationContext().getString(R.string.aad_service_title),
                NotificationManager.IMPORTANCE_LOW);

        // Must be set here, before onStartCommand queues any message, because restoreAADState and
        // saveAADState on the handler thread use it.
        _stateFile = new File(getFilesDir(), TAG + ".state");

        _logger.debug("initialize broadcast receiver");

        // Manifest, route, unknown-stop and login actions are forwarded by _receiver back into
        // onStartCommand.
        IntentFilter filter = getManifestManipulatorActionsFilter();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_receiver, filter);

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(_motionStateReceiver, _motionStateFilter);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(_refreshServiceLocationsReceiver, _refreshServiceLocationsFilter);

        // Registered on the application object, not the service, and unregistered from that same
        // object in onDestroy.
        ContextCompat.registerReceiver(ZenverixApplication.getInstance(), _navigatorBroadcastReceiver,
                NavigatorBroadcastReceiver.getIntentFilter(), ContextCompat.RECEIVER_EXPORTED);

        // From Android Q the overload taking a foreground service type is used, declaring the
        // location type; the first notification is built from a fresh default state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(AAD_NOTIFICATION_ID, getNotification(new AutoArriveDepartState()), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(AAD_NOTIFICATION_ID, getNotification(new AutoArriveDepartState()));
        }

        _logger.debug("onCreate completed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        _logger.debug("onDestroy");

        // Each receiver registered in onCreate is unregistered here, the navigator receiver from
        // the application object it was registered on.
        ZenverixApplication.getInstance().unregisterReceiver(_navigatorBroadcastReceiver);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.unregisterReceiver(_motionStateReceiver);
        broadcastManager.unregisterReceiver(_receiver);
        broadcastManager.unregisterReceiver(_refreshServiceLocationsReceiver);

        // shutdown the handler
        if (_handler != null) {
            _logger.debug("stop the looper");
            // Quitting the looper ends the HandlerThread and discards any pending timer message;
            // nulling _handler makes a later onStartCommand start a new thread.
            _handler.getLooper().quit();
            _handler = null;
        }

        // Removes the ongoing foreground notification along with foreground status.
        stopForeground(true);

        _logger.debug("destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent, as on a sticky restart, becomes "" and is queued as a null intent;
        // getStringExtra can return null, hence the check below.
        final String action = intent != null ? intent.getStringExtra(EXTRA_ACTION) : "";

        if (action != null && action.equals(ACTION_STOP)) {
            // The Stop action from the notification shuts down this and the related services, then
            // exits the app; nothing is queued to the handler.
            stopZenverixAppServices();
            ExitActivity.exit(ZenverixApplication.getInstance().getApplicationContext());

        } else {
            // The thread is created once and reused, so all intents and timer passes run one at a
            // time on it.
            if (_handler == null) {
                _logger.debug("onStartCommand starting AAD service");

                HandlerThread handlerThread = new HandlerThread(TAG + "Handler");
                handlerThread.start();

                // leverage the thread as a loop
                _handler = new IntentHandler(handlerThread.getLooper(), this);
            }

            // The intent rides in msg.obj; every message is handled the same way, whatever its
            // what value.
            Message msg = _handler.obtainMessage(0, intent);
            _handler.sendMessage(msg);
        }

        // START_STICKY asks the system to recreate the service after it is killed; the null intent
        // that may then arrive is handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static, holding the service through a WeakReference, so the queued messages do not keep the
     * service strongly reachable.
     */
    private static final class IntentHandler extends Handler {
        private final WeakReference<AutoArriveDepartService> _serviceRef;

        /**
         * One shared timer intent serves both as message payload and as the removal token, so
         * removeCallbacksAndMessages matches exactly the pending timer messages.
         */
        private static final Intent _timerIntent = new Intent(ACTION_TIMER);

        public IntentHandler(Looper looper, AutoArriveDepartService service) {
            super(looper);
            _serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            final AutoArriveDepartService service = _serviceRef.get();

            boolean requeue = service.onHandleIntent((Intent) msg.obj);
            if (requeue) {
                // queue ourselves again which will act as a timer
                removeCallbacksAndMessages(_timerIntent);
                Message timerMessage = obtainMessage(0, _timerIntent);
                sendMessageDelayed(timerMessage, TIMER_DELAY_MILLISECONDS);
            }
        }
    }

    /**
     * Stops this service's foreground state and itself first, then each companion service, then
     * clears the preferred navigator choice.
     */
    private void stopZenverixAppServices()
    {
        stopForeground(true);
        stopSelf();

        final Context context = ZenverixApplication.getInstance().getApplicationContext();

        ProximityAlertService.stop(context);
        DynamicFormEvaluatorService.stop(context);
        RouteOptimizationMonitorService.stop(context);
        XRSCallbackSubscriptionService.stop(context);
        NavigationService.stop(context);

        Navigator.invalidatePreferredNavigator();
    }

    /**
     * Returns true only with a loaded route and AAD enabled; delivery routes then always qualify,
     * while others also need both new-stop generation and auto-arrive, so a non-delivery route
     * with generation on but auto-arrive off yields false.
     */
    private boolean shouldProcess(Manifest manifest) {

        // bail if we have no route loaded
        if (manifest.getRoute() == null) {
            return false;
        }

        // aad is disabled
        if (!Options.getInstance().isEnabled()) {
            return false;
        }

        // if it's a delivery route then we want to keep aad going
        if (manifest.getRoute().isDeliveryRoute()) {
            return true;
        }

        // if it's not a delivery route then break if auto create locations is not on or if we are
        // not automatically creating stops when we arrive.
        return Options.getInstance().shouldGenerateNewStops() && Options.getInstance().isAutoArriveStopsEnabled();
    }

    /**
     * Runs on the handler thread for every intent: creates or restores the engine, handles a
     * pending service-location refresh, dispatches on the action, saves state, then updates
     * notifications; returning true makes the handler schedule the next timer pass.
     */
    private boolean onHandleIntent(Intent intent) {
        // if we throw during the processing of any intent then the timer will stop and effectively
        // automatic aad processing of locations will stop which is bad

        ManifestProvider manifestProvider = new ManifestProvider();

        // This manifest is used only to decide shouldProcess.
        final Manifest manifest = manifestProvider.getManifest(Stop.Status.Current);

        // Captured before any processing and null on the first call, which forces the foreground
        // notification update further down.
        AutoArriveDepartState oldState = (_aadEngine != null) ? _aadEngine.getState() : null;

        if (_aadEngine == null) {
            // The engine is created lazily on the first handled intent, so it is built and used on
            // the handler thread.
            _aadEngine = new StopPointAutoArriveDepart(new ManifestManipulator(), new ManifestProvider());

            // Matched case-insensitively here, though the dispatch below matches RouteLoaded
            // case-sensitively.
            if (intent == null || !"com.zenverix.mobile.amx.RouteLoaded".equalsIgnoreCase(intent.getAction())) {
                restoreAADState(); // if we created the engine this session, restore engine state
                                   // unless we're about to load a route, in which case the old state should be discarded
            }
        }

        final Date currentTime = new Date();

        LocationDataAccess accessor = new LocationDataAccess(LocationDatabaseConnectionPool.getConnection());
        LocationWithDetails lastLocation = accessor.getLastLocation();
        // The flag is cleared only when a last location exists and the engine reports a successful
        // refresh; otherwise the refresh is retried on the next intent.
        if (_shouldRefreshServiceLocations.get()
                && lastLocation != null
                && _aadEngine.refreshNearbyServiceLocations(new RoutePosition(lastLocation), true)) {
            _shouldRefreshServiceLocations.set(false);
            Intent broadcastIntent = new Intent(ACTION_SERVICE_LOCATIONS_REFRESHED);
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(broadcastIntent);
        }

        // Gates the timer and unknown-stop branches only; manifest, route-loaded and route-reset
        // intents refresh the engine regardless.
        boolean shouldProcess = shouldProcess(manifest);

        if (intent != null) {
            // ManifestChanged is skipped when its source extra is StateMachine, the source this
            // service passes for its own manifest edits; RouteLoaded and RouteReset always
            // refresh.
            if (("com.zenverix.mobile.amx.ManifestChanged".equals(intent.getAction()) && !isFromSelf(intent))
                    || "com.zenverix.mobile.amx.RouteLoaded".equals(intent.getAction())
                    || "com.zenverix.mobile.amx.RouteReset".equals(intent.getAction())) {
                _aadEngine.refreshManifestState(false);
            } else if (shouldProcess && ACTION_TIMER.equalsIgnoreCase(intent.getAction())) {
                // Time-based actions run before locations are processed, so the engine sees their
                // manifest changes first.
                if (performScheduledActions(currentTime)) {
                    _logger.debug("performed scheduled action");
                }

                Date lastEventTime = _aadEngine.getLastEventTime();
                // The query starts at the later of the engine's last event and the last processed
                // fix: an event at 10:00:05 and a fix at 10:00:12 start the query at 10:00:12.
                if (_lastProcessedLocation != null && (lastEventTime == null || lastEventTime.getTime() < _lastProcessedLocation.getTime())) {
                    lastEventTime = new Date(_lastProcessedLocation.getTime());
                }

                final List<LocationWithDetails> locations = accessor.getLocationsForInterval(lastEventTime, currentTime);

                if (!locations.isEmpty()) {
                    _logger.debugFormat("handleIntent processing %d location updates", locations.size());

                    // Deadline is currentTime plus 5000 ms; a pass starting at 10:00:00 stops
                    // after the first position processed past 10:00:05.
                    final Date maxProcessingTime = new Date(currentTime.getTime() + MAXIMUM_PROCESS_DURATION_MILLISECONDS);

                    for (LocationWithDetails location : locations) {
                        _aadEngine.processPosition(location);
                        // Updated after each position, so after a deadline break the next pass
                        // resumes its query from this fix's time.
                        _lastProcessedLocation = location;

                        final Date timeToBreak = new Date();

                        if (timeToBreak.after(maxProcessingTime)) {
                            _logger.debug("handleIntent max processing time elapsed, stopping");
                            break; // break out the for loop
                        }
                    }
                }

            } else if (shouldProcess && "com.zenverix.mobile.amx.UnknownStopDetected".equals(intent.getAction())) {
                // Unknown stops are only handled when the route rules allow them for the current
                // route state.
                ManifestProvider manifestProvider1 = new ManifestProvider();
                if (RouteRules.addUnknownStopAllowed(manifestProvider1.getRouteState()))
                {
                    StationaryPointNotificationHelper.getInstance().showCurrentStationaryPointNotification();

                    if (RouteRules.addUnknownStopToServer()) {
                        StationaryPoint sp = manifestProvider1.getCurrentStationaryPoint();
                        ManifestManipulator manifestManipulator = new ManifestManipulator();

                        // create and arrive an unknown stop for a stationary point without associated stops
                        if (sp != null && sp.getAssociatedStops().isEmpty()) {
                            Stop stop = manifestManipulator.addNonServiceableStop(0,
                                    StopType.Unknown, null,
                                    NonServiceableStopPlacementMethod.Unspecified,
                                    null, ManifestChangeSource.StateMachine);

                            manifestManipulator.arriveStop(stop, sp.getStartTime(),
                                    DataQuality.GeoComputed,
                                    ManifestChangeSource.StateMachine);

                            sp.setAssociatedUnknownStopKey(stop.getInternalStopId());
                            manifestManipulator.updateStationaryPoint(sp);
                        }
                    }
                    // Started from a service context, so FLAG_ACTIVITY_NEW_TASK is required;
                    // RouteActivity opens whether or not a stop was added.
                    Intent launchRouteActivity = new Intent(this, RouteActivity.class);
                    launchRouteActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(launchRouteActivity);
                }
            } else if (shouldProcess && "com.zenverix.mobile.amx.UnknownStopDeparted".equals(intent.getAction())) {
                StationaryPointNotificationHelper.getInstance().cancelCurrentStationaryPointNotification();
            }
            else if (shouldProcess && "com.zenverix.mobile.amx.UnknownStopAssociated".equals(intent.getAction()))
            {
                // reprocess the last location so the associated stop can be arrived
                if (_lastProcessedLocation != null) {
                    _aadEngine.processPosition(_lastProcessedLocation);
                }
            }
        }

        // Saved after every intent, whichever branch ran, so a restart resumes from the latest
        // engine state.
        saveAADState();

        AutoArriveDepartState currentState = _aadEngine.getState();

        // handle client notification and updating the notification bar
        if (currentState.getState() != AutoArriveDepartState.State.Unknown) {

            if (Options.getInstance().isEnabled() && _aadEngine.areTasksIncomplete()) {
                _logger.debug("notifying driver that tasks are incomplete");
                _notificationManager.notify(TAG, AAD_TASK_INCOMPLETE_NOTIFICATION_ID, getTaskIncompleteNotification());
            } else {
                _notificationManager.cancel(TAG, AAD_TASK_INCOMPLETE_NOTIFICATION_ID);
            }
        }

        String action = intent != null ? intent.getAction() : null;

        // The foreground notification is rebuilt on the first pass, on any engine state change,
        // and on Login or Logout, which reach no other branch.
        if (oldState == null || currentState.getState() != oldState.getState()
                || "com.zenverix.mobile.amx.Login".equals(action) || "com.zenverix.mobile.amx.Logout".equals(action)) {

            _logger.debug("updating notification");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(AAD_NOTIFICATION_ID, getNotification(currentState), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(AAD_NOTIFICATION_ID, getNotification(currentState));
            }
        }

        // Always true, so the handler keeps re-posting the timer unless an exception escapes.
        return true;
    }

    /**
     * Performs scheduled timed actions such as departing breaks/waits by time or auto arriving
     * the destination at the end of the route.
     *
     * @return true if an action has been performed.
     */
    private boolean performScheduledActions(Date currentTime) {

        ManifestProvider manifestProvider = new ManifestProvider();
        Route route = manifestProvider.getRoute();
        Stop currentStop = manifestProvider.getCurrentOrNextStop(route);
        StationaryPoint currentStationaryPoint = manifestProvider.getCurrentStationaryPoint();

        // Only two route states lead to an action; all others return false.
        switch (ManifestHelper.currentState(route, currentStop, currentStationaryPoint)) {
            case AtStop: {
                // Only breaks, layovers and delays whose arrival was AutoCaptured are
                // auto-departed, and only when break departure is set to ByTime.
                if ((currentStop.getType().isABreak() || currentStop.getType().isALayover() || currentStop.getType().isDelay())
                        && currentStop.getArrive().getQuality() == DataQuality.AutoCaptured
                        && Options.getInstance().getBreakDepartureMethod() == Options.BreakDepartureType.ByTime) {

                    Date projectedDeparture = new Date(ManifestHelper.getProjectedStopDeparture(currentStop));
                    if (currentTime.after(projectedDeparture)) {

                        _logger.debugFormat("departing %s as scheduled @ %s", currentStop.getType().toString(), projectedDeparture.toString());

                        ManifestManipulator manipulator = new ManifestManipulator();
                        // The departure is recorded at the projected time, not now: projected
                        // 12:30:00 and a pass at 12:30:07 record 12:30:00.
                        manipulator.departStop(currentStop, projectedDeparture, DataQuality.TimeCaptured, ManifestChangeSource.StateMachine);

                        // The engine is refreshed after this service edits the manifest, because
                        // the resulting StateMachine ManifestChanged broadcast does not trigger a
                        // refresh.
                        _aadEngine.refreshManifestState(true);

                        return true;
                    }
                }
                break;
            }

            case RouteArrivedAtDepot: {

                Date projectedComplete = new Date(ManifestHelper.getProjectedRouteComplete(route));
                if (Options.getInstance().shouldAutoArriveDestination() && currentTime.after(projectedComplete)) {
                    // With required post-route tasks incomplete, the notification is posted and
                    // false is returned, so every later timer pass checks again.
                    if (Options.getInstance().shouldRequireTaskCompletionBeforeAutoDepart()
                            && !new ManifestProvider().getRouteTasksComplete(PerformedAt.PostRoute)) {
                        _logger.debugFormat("Route %s projected complete has passed but post route tasks are not complete, route will not be completed.", route.getId());
                        _notificationManager.notify(TAG, AAD_TASK_INCOMPLETE_NOTIFICATION_ID, getTaskIncompleteNotification());
                        break;
                    }

                    _logger.infoFormat( "completing route as scheduled @ projectedComplete: %s, with current date: %s",
                            projectedComplete.toString(), currentTime.toString());

                    ManifestManipulator manipulator = new ManifestManipulator();
                    // The route is completed at its projected completion time, marked
                    // TimeCaptured, like the scheduled departure above.
                    manipulator.completeRoute(route, projectedComplete, DataQuality.TimeCaptured, ManifestChangeSource.StateMachine);

                    _aadEngine.refreshManifestState(true);

                    return true;
                }
                break;
            }

            default:
                break;
        }

        return false;
    }

    private boolean isFromSelf(Intent intent) {

        // A missing extra gives a null source, which is treated as not from this service.
        ManifestChangeSource source = (ManifestChangeSource) intent.getSerializableExtra(
                "com.zenverix.mobile.amx.ManifestChangeSource");

        return ManifestChangeSource.StateMachine.equals(source);
    }

    /**
     * Writes the last processed location id (-1 when none) followed by the engine's own state, the
     * order restoreAADState reads them in.
     */
    private void saveAADState() {
        File file = null;
        try {
            // Written to a temporary file in the same directory, then renamed over the state file,
            // so a failed write leaves the previous state file untouched.
            file = File.createTempFile(TAG, ".tmp", getFilesDir());

            try (DataOutputStream stream = new DataOutputStream(new FileOutputStream(file))) {
                // aad only needs the last processed location to prime the next update
                stream.writeLong(_lastProcessedLocation != null ? _lastProcessedLocation.getId() : -1);

                _aadEngine.saveState(stream);
            }

            // replace the state file with the newly written one
            file.renameTo(_stateFile);

        } catch (Exception e) {
            // Failures are logged, not thrown, so a save error cannot stop the handler's timer.
            _logger.warn("failed to save aad state", e);
        } finally {
            // After a successful rename the temp path no longer exists; this removes only a temp
            // file left by a failed write or rename.
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    private void restoreAADState() {
        _logger.debug("restoreAADState");

        try {
            _logger.debug("open state file for reading");

            long id;

            try (DataInputStream stream = new DataInputStream(new FileInputStream(_stateFile))) {

                _logger.debug("restoring state");

                // Reads the id first because saveAADState writes it before the engine state.
                id = stream.readLong();

                _aadEngine.restoreState(stream);
            }

            LocationDataAccess accessor = new LocationDataAccess(LocationDatabaseConnectionPool.getConnection());

            // The stored id is looked up in the location store; a null result leaves the service
            // with no last processed location.
            LocationWithDetails lastLocation = accessor.retrieve(new PrimaryKey(id));

            if (lastLocation != null) {
                _logger.debugFormat("last processed location restored %s", lastLocation);
            } else {
                _logger.debug("no valid last processed location found");
            }

            _lastProcessedLocation = lastLocation;

            _logger.debug("restored state");

        } catch (IOException e) {
            // An IOException, including a missing state file on first run, is logged, and the
            // engine is rebuilt from the manifest instead.
            _logger.warn("failed to restore aad state", e);

            // don't throw; fall back to refreshing the engine state from the manifest
            _aadEngine.refreshManifestState(false);
        }
    }

    /**
     * Login and Logout match no dispatch branch in onHandleIntent; they only force a notification
     * refresh. The timer action is absent because only the handler posts it.
     */
    private static IntentFilter getManifestManipulatorActionsFilter() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.zenverix.mobile.amx.ManifestChanged");
        filter.addAction("com.zenverix.mobile.amx.RouteLoaded");
        filter.addAction("com.zenverix.mobile.amx.RouteReset");
        filter.addAction("com.zenverix.mobile.amx.UnknownStopDetected");
        filter.addAction("com.zenverix.mobile.amx.UnknownStopDeparted");
        filter.addAction("com.zenverix.mobile.amx.UnknownStopAssociated");

        filter.addAction("com.zenverix.mobile.amx.Login");
        filter.addAction("com.zenverix.mobile.amx.Logout");

        return filter;
    }

    private Notification getNotification(AutoArriveDepartState state) {
        AutoArriveDepartStatePresenter presenter = new AutoArriveDepartStatePresenter(state);

        // Sends this service an intent carrying EXTRA_ACTION=ACTION_STOP, which onStartCommand
        // treats as shutdown.
        Intent deleteIntent = new Intent(getApplicationContext(), AutoArriveDepartService.class);
        deleteIntent.setPackage(getPackageName());
        deleteIntent.putExtra(EXTRA_ACTION, ACTION_STOP);
        // Request code 1 and FLAG_UPDATE_CURRENT let each rebuild reuse and update the same
        // pending intent.
        PendingIntent stopIntent = PendingIntent.getService(getApplicationContext(), 1, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Intent launchRouteActivity = new Intent(getApplicationContext(), RouteActivity.class);
        launchRouteActivity.setPackage(getPackageName());

        ActivityOptions opts;

        // From API 34 the options allow the pending intent's creator to start RouteActivity from
        // the background; earlier versions pass no options.
        if (Build.VERSION.SDK_INT >= 34) {
            opts = ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        } else {
            opts = null;
        }

        PendingIntent routeActivityPendingIntent = PendingIntent.getActivity(this, 0, launchRouteActivity, PendingIntent.FLAG_IMMUTABLE, opts!=null ? opts.toBundle() : null);

        return new NotificationCompat.Builder(this, _notificationChannelId)
                .setSmallIcon(NotificationHelper.getInstance().getSmallNotificationIconId())
                .setOngoing(true)
                .setContentTitle(presenter.getNotificationTitle())
                .setContentText(presenter.getNotificationContent())
                .setTicker(presenter.getNotificationTicker())
                .setContentIntent(routeActivityPendingIntent)
                .addAction(0, getResources().getString(R.string.stop), stopIntent)
                .build();
    }

    /**
     * Same ongoing channel and RouteActivity content intent as the main notification, but with
     * fixed text and no Stop action.
     */
    private Notification getTaskIncompleteNotification() {
        ActivityOptions opts;

        if (Build.VERSION.SDK_INT >= 34) {
            opts = ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        } else {
            opts = null;
        }
        Intent launchRouteActivity = new Intent(getApplicationContext(), RouteActivity.class);
        PendingIntent routeActivityPendingIntent = PendingIntent.getActivity(this, 0, launchRouteActivity, PendingIntent.FLAG_IMMUTABLE, opts!=null ? opts.toBundle() : null);

        return new NotificationCompat.Builder(this, _notificationChannelId)
                .setSmallIcon(NotificationHelper.getInstance().getSmallNotificationIconId())
                .setOngoing(true)
                .setContentTitle("Required Tasks Incomplete")
                .setContentText("Auto Depart cannot trigger until required tasks are complete")
                .setTicker("Required Tasks Incomplete")
                .setContentIntent(routeActivityPendingIntent)
                .build();
    }

    private IntentFilter _motionStateFilter = new IntentFilter("com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider.MotionStateChanged");
    /**
     * Acts only when the motion-triggers-navigation rule is enabled; the motion state arrives as a
     * serializable extra.
     */
    private BroadcastReceiver _motionStateReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            if (RouteRules.isInMotionTriggersNavigateToNextStopEnabled()) {
                VehicleMotionStateProvider.MotionState motionState =
                        (VehicleMotionStateProvider.MotionState) intent.getSerializableExtra("com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider.CurrentMotionState");
                handleMotionStateChange(motionState);
            }
        }
    };

    /**
     * When the engine is AtStop or AtOrigin and the vehicle starts moving, navigates to the first
     * remaining stop not in range: remaining [A, B, C] with A in range navigates to B. With none
     * left, it navigates to the destination unless the last stop is the destination.
     */
    private void handleMotionStateChange(VehicleMotionStateProvider.MotionState motionState) {
        ManifestProvider provider = new ManifestProvider();
        // Nothing happens before the handler thread has created the engine.
        if (_aadEngine != null) {
            if ((_aadEngine.getState().getState() == AutoArriveDepartState.State.AtStop
                    || _aadEngine.getState().getState() == AutoArriveDepartState.State.AtOrigin)
                    && motionState == VehicleMotionStateProvider.MotionState.IN_MOTION) {
                Route route = provider.getRoute();
                if (RouteRules.isAutoNavigationEnabled(route)) {
                    List<Stop> remainingStops = provider.getRemainingStops(false, provider.getRoute());
                    List<Stop> stopsInRange = _aadEngine.getStopsInRange();
                    if (stopsInRange != null) {
                        for (Stop inRange : stopsInRange) {
                            remainingStops.remove(inRange);
                        }
                    }
                    Context context = ZenverixApplication.getInstance().getApplicationContext();
                    if (!remainingStops.isEmpty()) {
                        NavigationService.startNavigationToStop(context,
                                new StopIdentity(remainingStops.get(0).getInternalStopId()));
                    } else if (!provider.getRoute().getLastStopIsDestination()) {
                        NavigationService.startNavigationToDestination(context);
                    }
                }
            }
        }
    }

    private BroadcastReceiver _receiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent owningIntent) {
            // Copies the broadcast intent and retargets it at this service, so it reaches the
            // handler thread through onStartCommand.
            context.startService(new Intent(owningIntent).setClass(context, AutoArriveDepartService.class));
        }
    };

    private BroadcastReceiver _refreshServiceLocationsReceiver = new BroadcastReceiverExt() {
        @Override
        public void onReceived(Context context, Intent intent) {
            // Only sets the flag; onHandleIntent performs the refresh and broadcasts
            // ACTION_SERVICE_LOCATIONS_REFRESHED on success.
            _shouldRefreshServiceLocations.set(true);
        }
    };

    private IntentFilter _refreshServiceLocationsFilter = new IntentFilter(ACTION_REFRESH_SERVICE_LOCATIONS);

    /**
     * Created lazily by onHandleIntent and null until the first intent is handled.
     */
    private IAutoArriveDepartEngine _aadEngine;

    /**
     * Null until the first onStartCommand, and again after onDestroy quits its looper.
     */
    private IntentHandler _handler;

    private File _stateFile;

    /**
     * Persisted by id in the state file and restored from the location store on startup.
     */
    private LocationWithDetails _lastProcessedLocation; // only used in single threaded access of handler

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver _navigatorBroadcastReceiver = new NavigatorBroadcastReceiver();
}
