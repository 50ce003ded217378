/*
 * Runs a foreground Android service that turns location fixes from GPS, network, a compliance
 * source or history replay into stored records, local broadcasts and a coarse tracking status. The
 * static start() registers PendingIntents with the location manager and a repeating alarm. Each of
 * these fires the nested receiver, which takes a wake lock, counts it and starts the service with
 * the fix attached. onStartCommand hands the fix to a single-thread executor, where
 * updateLocationIfNeeded throttles it, stores it, decides whether to broadcast it and recomputes
 * the status. The last stored, current and broadcast locations and the status live in static
 * fields shared by all these paths, and stop() undoes the registrations start() made.
 */
package com.zenverix.mobile.amx.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.LocationDataAccess;
import com.zenverix.mobile.amx.data.access.LocationDatabaseConnectionPool;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.messaging.NotificationHelper;
import com.zenverix.mobile.amx.util.AlarmUserPresentReceiver;
import com.zenverix.mobile.amx.util.CallbackAwaiter;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.LocationWithDetails;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.LocationValidator;
import com.zenverix.mobile.base.util.Clock;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service to retrieve location updates. Location updates are stored in a database.
 * When a location update is received, it is evaluated to determine if the update
 * should be broadcast. If it should, it is broadcast with the value attached.
 */

public class LocationService extends Service {
    /**
     * Listeners of ACTION_LOCATION_CHANGED read the LocationWithDetails under
     * EXTRA_CURRENT_LOCATION; the same extra key also carries the raw fix from the receiver into
     * onStartCommand.
     */
    public static final String ACTION_LOCATION_CHANGED = "com.zenverix.mobile.amx.services.LocationService.LocationUpdated";
    public static final String EXTRA_CURRENT_LOCATION = "com.zenverix.mobile.amx.services.LocationService.CurrentLocation";
    /**
     * Listeners of this action read a Status value under EXTRA_CURRENT_STATUS, sent only when
     * updateStatus sees the status change.
     */
    public static final String ACTION_STATUS_CHANGED = "com.zenverix.mobile.amx.services.LocationService.StatusChanged";
    public static final String EXTRA_CURRENT_STATUS = "com.zenverix.mobile.amx.services.LocationService.CurrentStatus";
    /**
     * Private actions that tell the receiver which source fired; getIntent builds PendingIntents
     * from them, and stop() rebuilds the same ones to cancel registrations.
     */
    private static final String ACTION_GPS_LOCATION_UPDATED = "com.zenverix.mobile.amx.services.LocationService.GpsLocationUpdated";
    private static final String ACTION_NETWORK_LOCATION_UPDATED = "com.zenverix.mobile.amx.services.LocationService.NetworkLocationUpdated";
    private static final String ACTION_COMPLIANCE_LOCATION_UPDATED = "com.zenverix.mobile.amx.services.LocationService.ComplianceLocationUpdated";
    private static final String ACTION_CHECK_STATUS = "com.zenverix.mobile.amx.services.LocationService.CheckStatus";

    private static final String TAG = "LocationService";
    private static final ILog _logger = LogManager.getLogger(TAG);

    private static final long BAD_STATUS_DELAY = 2 * 60 * 1000;  // 2 minutes
    /**
     * Used as the repeating alarm interval for ACTION_CHECK_STATUS, so the status is re-evaluated
     * even when no fixes arrive.
     */
    private static final long MAX_STATUS_AGE = 15 * 1000;       // 15 seconds
    /**
     * A location must be more than this far from the last broadcast one to count as a new
     * position.
     */
    private static final float MIN_BROADCAST_DISTANCE = 50;     // meters
    /**
     * Minimum gap in elapsed-realtime milliseconds between accepted updates unless the provider
     * ranks higher, and the longest an invalid location waits before it is stored anyway.
     */
    private static final long MIN_UPDATE_TIME = 5 * 1000;       // 5 seconds

    private static final int LS_NOTIFICATION_ID = 4;
    private static final String LS_NOTIFICATION_CHANNEL_ID = "location_service";

    /**
     * Counts receiver wake-lock acquisitions whose service work has not finished; because the wake
     * lock is not reference counted, it is released only when this count falls back to zero.
     */
    private static final AtomicInteger _pendingWakeLockAcquisitions = new AtomicInteger(0);
    /**
     * The static state below is shared by the receiver, the executor thread and static callers;
     * the timestamps are SystemClock.elapsedRealtime values starting at zero.
     */
    private static volatile Status _status = Status.Unknown;
    /**
     * start() sets this true and stop() sets it false; getCurrentStatus and updateStatus read it.
     */
    private static volatile boolean _started = true;
    private static long _lastLocationStored;
    private static LocationWithDetails _broadcastLocation;
    private static long _broadcastLocationUpdated;
    /**
     * Last valid stored location, the reference for update throttling, provider upgrades and the
     * Good versus Poor status.
     */
    private static volatile LocationWithDetails _currentLocation;
    private static long _currentLocationUpdated;
    /**
     * Single thread, so updates from successive start commands run one at a time in arrival order.
     */
    private ExecutorService _executor;
    private String _notificationChannelId = "";
    private NotificationManager _notificationManager;
    private AlarmUserPresentReceiver _alarmUserPresentReceiver;

    private static final long EXECUTOR_SHUTDOWN_TIMEOUT_MS = 1000L;

    /**
     * Create a LocationService to handle device Location Updates
     */
    public static void start() {
        // When shouldStop holds, nothing is registered and _started is left as it was.
        if (shouldStop()) {
            _logger.debug("Invalid state (in test mode, not in a route or is off duty). Service will not be started.");
            return;
        }

        final Context app = ZenverixApplication.getInstance();

        // In replay mode recorded history replaces the live providers; the receiver accepts
        // replayed fixes under the replay action.
        if (LocationHistoryReplayService.isEnabled(app)) {
            app.startService(new Intent(app, LocationHistoryReplayService.class));
        } else {
            // request GPS updates
            requestProviderUpdates(app, LocationManager.GPS_PROVIDER, LocationService.getIntent(ACTION_GPS_LOCATION_UPDATED));

            // request network updates if they can be trusted
            if (!RouteRules.isNetworkGpsDisabled()) {
                // Network fixes are requested only when route rules allow them; GPS is requested
                // either way.
                requestProviderUpdates(app, LocationManager.NETWORK_PROVIDER, LocationService.getIntent(ACTION_NETWORK_LOCATION_UPDATED));
            }

            // request compliance updates if they have been enabled
            if (RouteRules.useComplianceAsLocationSource()) {
                // The compliance source is given this action and receiver class, so its fixes
                // reach the same receiver path under the Compliance provider name.
                ComplianceLocationRetrievalService.start(ACTION_COMPLIANCE_LOCATION_UPDATED, LocationChangedBroadcastReceiver.class);
            }
        }

        // ensure the status check intent is started
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // The first trigger is 15 seconds after boot in elapsed time, normally already past, so
        // the alarm fires soon and then repeats at the MAX_STATUS_AGE interval. Registering again
        // with an equal PendingIntent replaces the earlier alarm instead of adding another.
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                LocationService.MAX_STATUS_AGE,
                LocationService.MAX_STATUS_AGE,
                LocationService.getIntent(ACTION_CHECK_STATUS));

        _started = true;
    }

    /**
     * Stop the LocationService if it has started. This should be called when the service
     * is no longer needed.
     */
    public static void stop() {
        Context app = ZenverixApplication.getInstance();

        LocationManager locman = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // getIntent rebuilds PendingIntents equal to the registered ones (same action, class and
        // request code), which is what lets removeUpdates and cancel match them.
        locman.removeUpdates(LocationService.getIntent(ACTION_NETWORK_LOCATION_UPDATED));
        locman.removeUpdates(LocationService.getIntent(ACTION_GPS_LOCATION_UPDATED));

        // cancel the alarm for checking location status
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        manager.cancel(LocationService.getIntent(ACTION_CHECK_STATUS));

        ComplianceLocationRetrievalService.stop();

        // Stopping the service runs onDestroy, which shuts down the executor and releases the wake
        // lock.
        app.stopService(new Intent(app, LocationService.class));
        app.stopService(new Intent(app, LocationHistoryReplayService.class));

        // Afterwards getCurrentStatus reports Unknown and updateStatus no longer escalates to Bad.
        _started = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; callers use the static methods and the local broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        _executor = Executors.newSingleThreadExecutor();

        _alarmUserPresentReceiver = new AlarmUserPresentReceiver();
        // RECEIVER_EXPORTED lets the system's ACTION_USER_PRESENT broadcast reach this receiver;
        // it is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, _alarmUserPresentReceiver,
                new IntentFilter(Intent.ACTION_USER_PRESENT),
                ContextCompat.RECEIVER_EXPORTED);
        _logger.debug("onCreate: registered AlarmUserPresentReceiver for ACTION_USER_PRESENT");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel id must be set before getNotification builds the notification with it.
        createNotificationChannelIfNeeded();
        try {
            // From Q on the foreground service types are passed explicitly; startForeground must
            // run promptly after the receiver's startForegroundService call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(LS_NOTIFICATION_ID, getNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(LS_NOTIFICATION_ID, getNotification());
            }
        } catch (IllegalArgumentException e) {
            // On failure the service stops itself and this intent's fix is not processed.
            _logger.error("onStartCommand: startForeground failed, stopping service", e);
            stopSelf();
            return START_STICKY;
        }

        // A sticky restart can deliver a null intent; a null location skips the location steps but
        // still refreshes the status.
        final Location location = (intent != null) ? intent.getParcelableExtra(EXTRA_CURRENT_LOCATION) : null;
        _executor.execute(() -> {
            try {
                updateLocationIfNeeded(location);
            } finally {
                // The decrement is clamped at zero so extra start commands cannot drive the count
                // negative; the lock is released only once every pending start has finished.
                if (_pendingWakeLockAcquisitions.updateAndGet(x -> Math.max(0, x - 1)) <= 0) {
                    if (WakeLockSingleton.instance.isHeld()) {
                        WakeLockSingleton.instance.release();
                    }
                }
            }
        });

        return START_STICKY;
    }

    private void createNotificationChannelIfNeeded() {
        if (_notificationManager == null) {
            final Context applicationContext = ZenverixApplication.getInstance().getApplicationContext();
            _notificationManager = (NotificationManager) applicationContext.getSystemService(NOTIFICATION_SERVICE);
            if (_notificationManager == null) {
                _logger.warn("createNotificationChannelIfNeeded: NotificationManager unavailable, notification channel not created");
                // Without a manager the fixed id is still used, so the notification builder never
                // gets the empty default.
                _notificationChannelId = LS_NOTIFICATION_CHANNEL_ID;
                return;
            }

            _notificationChannelId = NotificationHelper.createNotificationChannel(_notificationManager, LS_NOTIFICATION_CHANNEL_ID,
                    applicationContext.getString(R.string.ls_service_title), NotificationManager.IMPORTANCE_LOW);
        }
    }

    private Notification getNotification() {
        final Context applicationContext = ZenverixApplication.getInstance().getApplicationContext();
        return new NotificationCompat.Builder(applicationContext, _notificationChannelId)
                .setSmallIcon(NotificationHelper.getInstance().getSmallNotificationIconId())
                .setContentTitle(applicationContext.getString(R.string.ls_notification_content))
                .setContentText(applicationContext.getString(R.string.ls_notification_text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    /**
     * Order matters: the store step may advance _currentLocation and its timestamp, which
     * updateStatus then reads.
     */
    private void updateLocationIfNeeded(Location location) {
        // Every decision below uses this one elapsed-realtime timestamp.
        final long receivedTimestamp = SystemClock.elapsedRealtime();

        // check if we have an updated location
        if (shouldUpdateLocation(location, receivedTimestamp)) {
            LocationWithDetails currentLocation = updateLocation(location, receivedTimestamp);

            if (shouldStoreLocation(currentLocation, receivedTimestamp)) {
                storeLocation(currentLocation, receivedTimestamp);
            }

            if (shouldBroadcastUpdate(currentLocation, receivedTimestamp)) {
                broadcastUpdate(getApplicationContext(), currentLocation, receivedTimestamp);
            }
        }

        // check if we need to update the status
        updateStatus(getApplicationContext(), receivedTimestamp);
    }

    /**
     * Example: with the last valid location stored at 14000 ms, a fix at 17000 ms is only 3000 ms
     * later and passes only if its provider ranks above the current one's; at 20000 ms the 6000 ms
     * gap exceeds MIN_UPDATE_TIME and passes either way. Replayed fixes skip throttling.
     */
    private static boolean shouldUpdateLocation(Location location, long received) {
        // ignore null updates
        if (location == null) {
            return false;
        } else if (LocationHistoryReplayService.isReplayLocation(location)) {
            return true;
        }

        // if the last update is older than MIN_UPDATE_TIME...
        return (received - _currentLocationUpdated > MIN_UPDATE_TIME) ||
                // ...or has a more precise provider
                isProviderUpgrade(location, _currentLocation);
    }

    private static LocationWithDetails updateLocation(Location location, long received) {
        LocationWithDetails currentLocation;
        // Live fixes get their wall time rebuilt and a validity from LocationValidator; replayed
        // fixes are already LocationWithDetails and keep their own details.
        if (!LocationHistoryReplayService.isReplayLocation(location)) {
            correctLocationTime(location);

            currentLocation = new LocationWithDetails(location);

            currentLocation.setValidity(LocationValidator.getInstance().validity(location));
        } else {
            currentLocation = (LocationWithDetails) location;
        }

        return currentLocation;
    }

    /**
     * Example: last stored at 10000 ms, an invalid fix at 13000 ms is skipped and one at 16000 ms
     * is stored.
     */
    private static boolean shouldStoreLocation(LocationWithDetails location, long received) {
        long age = received - _lastLocationStored;
        // store valid locations, or any location if we haven't saved an update for over MIN_UPDATE_TIME
        return location.isValid() || age > MIN_UPDATE_TIME;
    }

    private static void storeLocation(LocationWithDetails location, long received) {
        LocationDataAccess access = new LocationDataAccess(LocationDatabaseConnectionPool.getConnection());

        access.insert(location);
        _lastLocationStored = received;

        // Only valid locations become current, so invalid ones are recorded but never reset the
        // throttle clock or affect the status.
        if (location.isValid()) {
            _currentLocationUpdated = received;
            _currentLocation = location;
        }
    }

    /**
     * Rebuilds the wall-clock time from the fix's elapsed-realtime age: a fix 2500 ms old gets
     * Clock's current GMT time minus 2500 ms, so stored times follow the app clock rather than the
     * provider's.
     */
    private static void correctLocationTime(Location location) {
        // Correct location time from elapsedNanos
        long age = LocationService.getLocationAge(location);
        // A negative age means the fix's elapsed time is ahead of now; its reported time is then
        // kept.
        if (age < 0) {
            _logger.debugFormat("age is less than 0, not correcting location time %d", age);
            return;
        }

        location.setTime(Clock.currentGMT().getTime() - age);
    }

    /**
     * Age in milliseconds from elapsed-realtime nanos: now 3,500,000,000 ns minus fix
     * 1,000,000,000 ns gives 2500 ms; integer division drops the sub-millisecond part.
     */
    public static long getLocationAge(Location location) {
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        long ageNanos = nowNanos - location.getElapsedRealtimeNanos();
        return ageNanos / 1000000L;
    }

    /**
     * Gives up with a warning when the provider is missing or its permission is absent;
     * fine-accuracy providers need fine permission, the others coarse.
     */
    public static void requestProviderUpdates(Context app, String provider, PendingIntent intent) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationProvider locationProvider = lm.getProvider(provider);
        if (locationProvider == null) {
            _logger.warnFormat("cannot start the %1$s provider because it was not found", provider);
            return;
        }

        int permissionOutcome;

        if (locationProvider.getAccuracy() == Criteria.ACCURACY_FINE) {
            // need to have fine location permission to read the gps
            permissionOutcome = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // only need coarse location permission to read the network
            permissionOutcome = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (permissionOutcome != PackageManager.PERMISSION_GRANTED) {
            // this application has not been granted access to the provider
            _logger.warnFormat("cannot start the %1$s provider because permission was denied", provider);
            return;
        }

        // Zero time and distance ask for every fix; throttling happens later in
        // shouldUpdateLocation.
        lm.requestLocationUpdates(provider, 0, 0, intent);
    }

    /**
     * Calls back once with the next fix, or with null when the provider is missing or disabled; on
     * denied permission it only logs and returns.
     */
    public static void requestSingleUpdate(String provider, final CallbackAwaiter.ICallback<Location> callback) {
        Context context = ZenverixApplication.getInstance();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        LocationProvider locationProvider = lm.getProvider(provider);
        if (locationProvider == null) {
            _logger.warnFormat("Provider %s was not found. Location cannot be requested", provider);
            callback.onCallback(null);
            return;
        }

        int permissionOutcome;

        if (locationProvider.getAccuracy() == Criteria.ACCURACY_FINE) {
            // need to have fine location permission to read the gps
            permissionOutcome = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // only need coarse location permission to read the network
            permissionOutcome = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (permissionOutcome != PackageManager.PERMISSION_GRANTED) {
            // this application has not been granted access to the provider
            _logger.warnFormat("cannot start the %1$s provider because permission was denied", provider);
            return;
        } else if (lm.isProviderEnabled(provider)) {
            // A null looper means the calling thread's looper, so this must be called from a
            // thread that has one.
            lm.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onCallback(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, null);
        } else {
            _logger.warnFormat("Provider %s is not enabled. Location cannot be requested", provider);
            callback.onCallback(null);
        }
    }

    /**
     * Reads from the database rather than the in-memory _currentLocation.
     */
    public static LocationWithDetails getCurrentLocation() {
        LocationDataAccess access = new LocationDataAccess(LocationDatabaseConnectionPool.getConnection());

        return access.getLastLocation();
    }

    /**
     * Attempts to read the last known device location using the gps or network providers.
     * @return the last known gps location, else the last known network location, or null if
     * unavailable or fine location permission is not granted
     */
    public static Location getLastKnownDeviceLocation() {
        Context context = ZenverixApplication.getInstance();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if ((manager == null) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }

        // check gps first
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // next check network
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return location;
    }

    /**
     * Unknown whenever stop() has run, regardless of the last computed status.
     */
    public static Status getCurrentStatus() {
        if (_started) {
            return _status;
        } else {
            return Status.Unknown;
        }
    }

    /**
     * True in test mode, or when there is no active route and the employee is also off duty; an
     * active route alone, or being on duty alone, keeps tracking on.
     */
    private static boolean shouldStop() {
        if (ZenverixApplication.getInstance().isTest()) {
            return true;
        }
        ManifestProvider manifestProvider = new ManifestProvider();
        return (!manifestProvider.hasActiveRoute()) && (manifestProvider.getEmployeeStatus().isOffDuty());
    }

    /**
     * Only valid locations are broadcast. With nothing broadcast yet, distance stays
     * Float.MAX_VALUE, so the first valid fix goes out; the speed test, which dereferences
     * _broadcastLocation, runs only when distance and upgrade both fail, which needs a prior
     * broadcast. Example: with gpsFrequency 30, a fix 20 m away goes out only after 30000 ms, on a
     * provider upgrade, or when speed drops from above to at or below the in-motion speed.
     */
    private static boolean shouldBroadcastUpdate(LocationWithDetails location, long received) {
        long age = received - _broadcastLocationUpdated;

        float distance = Float.MAX_VALUE;
        if (_broadcastLocation != null) {
            distance = _broadcastLocation.distanceTo(location);
        }

        // if the current location is valid and...
        return location.isValid() && (
            // ...we have an updated location or...
            ((distance > MIN_BROADCAST_DISTANCE) ||
                    // ...it has been gpsFrequency since the last broadcast or...
                    (age > RouteRules.getGpsFrequency() * 1000L) ||
                    // ...the provider reports improved accuracy providers or...
                    (isProviderUpgrade(location, _broadcastLocation) ||
                            // ... moved from in motion to stopped
                            (_broadcastLocation.getSpeed() > RouteRules.getInMotionSpeed() &&
                                    location.getSpeed() <= RouteRules.getInMotionSpeed()))));
    }

    /**
     * Each broadcast first rechecks shouldStop, so tracking shuts itself down once there is no
     * route and the employee is off duty.
     */
    private static void broadcastUpdate(Context context, LocationWithDetails update, long received) {
        _logger.debugFormat("broadcastUpdate received:%d location:%s", received, update);
        // Anytime the application tries to broadcast a location,
        // We need to check and ensure that it should be navigating
        if (shouldStop()) {
            _logger.debug("Stopping location updates.");
            stop();
            return;
        }

        // update the manifest with the new location
        new ManifestManipulator().updateLocation(update);

        // The manifest is updated before listeners hear of the location.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        // create the broadcast with the location attached
        Intent broadcast = new Intent(ACTION_LOCATION_CHANGED);

        broadcast.putExtra(EXTRA_CURRENT_LOCATION, update);

        // broadcast the location
        manager.sendBroadcast(broadcast);

        // Recorded after sending, so the next shouldBroadcastUpdate measures distance and age from
        // this location.
        _broadcastLocationUpdated = received;
        _broadcastLocation = update;
    }

    /**
     * Disabled if tracking is not allowed at the current or next stop; Unknown if GPS is off and
     * compliance is unused. Otherwise it goes by time since the last valid location: under 60 s,
     * Good for GPS or Compliance and Poor for others; under 120 s, Poor; beyond that, Bad while
     * started. Example: 90000 ms gives Poor, and 150000 ms gives Bad, or Unknown after stop().
     */
    private static void updateStatus(Context context, long received) {
        // if position tracking is not allowed, status should be Disabled
        Status newStatus = Status.Unknown;

        ManifestProvider manifestProvider = new ManifestProvider();
        if (!RouteRules.isPositionTrackingAllowed(manifestProvider.getCurrentOrNextStop(manifestProvider.getRoute()))) {
            newStatus = Status.Disabled;
        } else {
            // check if the location manager reports the gps as disabled
            LocationManager locman = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // _currentLocationUpdated starts at zero, so before any valid fix the delay is the
            // time since boot and normally lands in the Bad branch.
            if (locman.isProviderEnabled(LocationManager.GPS_PROVIDER) || RouteRules.useComplianceAsLocationSource()) {
                // check if the last valid location is recent
                long delay = received - _currentLocationUpdated;

                if (delay < 60 * 1000) {
                    // if the current location came from gps or compliance, status should be Good

                    if (_currentLocation != null) {
                        String provider = _currentLocation.getProvider();
                        if ((provider != null) &&
                            (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals("Compliance"))) {

                            newStatus = Status.Good;
                        } else {
                            newStatus = Status.Poor;
                        }
                    } else {
                        newStatus = Status.Poor;
                    }
                } else if (delay < 120 * 1000) {
                    // when you go more than 1 minute without an update, the status should be Poor
                    newStatus = Status.Poor;
                } else if (_started) {
                    newStatus = Status.Bad;
                }
            }
        }

        // Broadcasts only on change, so listeners get one message per transition rather than one
        // per periodic check.
        if (_status != newStatus) {
            _logger.infoFormat("updateStatus status changed from %s to %s", _status, newStatus);

            // update the status
            _status = newStatus;

            // fire a notification with the status change
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

            Intent broadcast = new Intent(ACTION_STATUS_CHANGED);

            broadcast.putExtra(EXTRA_CURRENT_STATUS, newStatus);

            manager.sendBroadcast(broadcast);
        }
    }

    /**
     * A null received fix is never an upgrade, and any fix upgrades over a missing current one;
     * otherwise LocationValidator's provider priorities decide.
     */
    private static boolean isProviderUpgrade(Location received, Location current) {
        boolean retval = false;

        if (received == null) {
            retval = false;
        } else if (current == null) {
            retval = true;
        } else {
            // if the received provider is higher priority than the current, return true
            retval = LocationValidator.getProviderPriority(received.getProvider())
                    .isHigherPriorityThan(LocationValidator.getProviderPriority(current.getProvider()));
        }

        return retval;
    }

    /**
     * Request code 0 and an explicit receiver class make each action map to one reusable
     * PendingIntent; FLAG_MUTABLE lets the system attach location extras when it fires, and
     * FLAG_UPDATE_CURRENT refreshes the existing one.
     */
    private static PendingIntent getIntent(String action) {
        Intent intent = new Intent(action);
        /* target the broadcast receiver class explicitly */
        intent.setClass(ZenverixApplication.getInstance(), LocationChangedBroadcastReceiver.class);
        return PendingIntent.getBroadcast(ZenverixApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate, then clears the pending count and releases the wake lock so no receiver
        // acquisition outlives the service.
        super.onDestroy();

        if (_alarmUserPresentReceiver != null) {
            try {
                unregisterReceiver(_alarmUserPresentReceiver);
            } catch (IllegalArgumentException e) {
                _logger.warn("onDestroy: AlarmUserPresentReceiver was not registered: " + e.getMessage());
            }
            _alarmUserPresentReceiver = null;
        }

        if (_executor != null) {
            _executor.shutdown();
            try {
                // Waits up to one second for a running update; shutdownNow then interrupts it and
                // drops queued updates that never started.
                if (!_executor.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    _logger.warn("onDestroy: in-flight task did not finish in time, forcing shutdown");
                    _executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before forcing shutdown.
                Thread.currentThread().interrupt();
                _executor.shutdownNow();
            }

            _executor = null;
        }

        _pendingWakeLockAcquisitions.set(0);
        if (WakeLockSingleton.instance.isHeld()) {
            WakeLockSingleton.instance.release();
        }
    }

    /**
     * Values broadcast under EXTRA_CURRENT_STATUS; updateStatus decides which one applies.
     */
    public enum Status {
        Unknown,
        Good,
        Poor,
        Bad,
        Disabled;
    }

    /**
     * Holder class, so the wake lock is created on first use through class initialization. It is
     * not reference counted: one release frees it however many acquires came before, which is why
     * _pendingWakeLockAcquisitions tracks outstanding work.
     */
    private static final class WakeLockSingleton {
        static final PowerManager.WakeLock instance;

        static {
            PowerManager powerManager = (PowerManager) ZenverixApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            instance = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockSingleton.class.getName());
            instance.setReferenceCounted(false);
        }
    }

    /**
     * Target of every PendingIntent built by getIntent; it turns provider, alarm and replay
     * broadcasts into service start commands.
     */
    public static final class LocationChangedBroadcastReceiver extends BroadcastReceiver {
        private static final ILog _logger = LogManager.getLogger(LocationChangedBroadcastReceiver.class.getSimpleName());

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent yields an empty action, which matches no case and ends in the warning
            // branch.
            final String action = (intent != null) ? intent.getAction() : "";
            Intent serviceIntent = null;

            String provider = null;
            if (action != null) {
                switch (action) {
                    case ACTION_GPS_LOCATION_UPDATED:
                        provider = LocationManager.GPS_PROVIDER;
                        break;
                    case ACTION_NETWORK_LOCATION_UPDATED:
                        provider = LocationManager.NETWORK_PROVIDER;
                        break;
                    case ACTION_COMPLIANCE_LOCATION_UPDATED:
                        provider = "Compliance";
                        break;
                }
            }

            // don't start a new service if we haven't learned anything new on this broadcast
            if (provider != null) {
                // Only fixes start the service; provider-enabled and status extras are just
                // logged, so they take no wake lock.
                if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                    serviceIntent = (new Intent(context, LocationService.class))
                            .putExtra(EXTRA_CURRENT_LOCATION,
                                    (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
                } else {
                    if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
                        _logger.debugFormat("onReceive provider:%s enabled:%s",
                                provider, intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
                    } else if (intent.hasExtra(LocationManager.KEY_STATUS_CHANGED)) {
                        // -1 marks a missing satellite count, which is then left out of the log.
                        int satellites = intent.getIntExtra("satellites", -1);
                        _logger.debugFormat("onReceive provider:%s status:%d%s", provider, intent.getIntExtra(LocationManager.KEY_STATUS_CHANGED, -1),
                                (satellites != -1) ? String.format(Locale.US, " satellites:%d", satellites) : "");
                    }
                }
            } else if ((action != null) && action.equals(ACTION_CHECK_STATUS)) {
                // Status checks start the service with no location, so only updateStatus does
                // work.
                serviceIntent = new Intent(context, LocationService.class);
            } else if ((intent != null) && (action != null) && action.equals(LocationHistoryReplayService.ACTION_LOCATION_REPLAY)) {
                serviceIntent = (new Intent(context, LocationService.class))
                        .putExtra(EXTRA_CURRENT_LOCATION, (Location) intent.getParcelableExtra(LocationHistoryReplayService.EXTRA_LOCATION));
            } else {
                _logger.warn("Unexpected action:" + (action != null ? action : "none"));
            }

            if (serviceIntent != null) {
                // The count is raised before acquiring, so a finishing task's decrement cannot
                // reach zero and release the lock while this start is in flight.
                _pendingWakeLockAcquisitions.incrementAndGet();
                try {
                    WakeLockSingleton.instance.acquire();

                    // From O on, startForegroundService is used, and onStartCommand then calls
                    // startForeground.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    // If the start fails, this receiver's count is undone, and the lock is
                    // released when nothing else is pending.
                    if (_pendingWakeLockAcquisitions.updateAndGet(x -> Math.max(0, x - 1)) <= 0 && WakeLockSingleton.instance.isHeld()) {
                        WakeLockSingleton.instance.release();
                    }
                    _logger.error("Error starting LocationService from receiver: action=" + action + " provider=" + provider, e);
                }
            }
        }
    }
}
