/*
 * Periodically records device status while a route is loaded or the driver is on duty. It stores
 * battery info through ManifestManipulator and logs memory, power and standby-bucket details.
 * start() arms an alarm whose broadcast reaches DeviceStatusBroadcastReceiver, which acquires a
 * shared partial wake lock and starts this IntentService. onHandleIntent captures the status and
 * arms the next alarm, and onDestroy releases the wake lock. stop() sets the volatile _stopping
 * flag, cancels the alarm and stops the service. That work runs under _syncObject, the same lock
 * onHandleIntent holds, so a stop and a capture never interleave.
 */
package com.zenverix.mobile.amx.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.util.BatteryInfo;
import com.zenverix.mobile.base.util.UsageStatsUtils;

/**
 * Responsible of sending the current device status to the server.
 * </p>
 * A basic alarm mutex is used to prevent multiple requests from occurring
 * for an un-triggered alarm.
 */
public class DeviceStatusService extends IntentService {
    private static final String TAG = "DeviceStatusService";
    /**
     * The same action string builds the alarm intent and is matched, case-insensitively, by the
     * receiver.
     */
    public static final String ACTION_CAPTURE_CURRENT_STATUS =
            "com.zenverix.mobile.amx.services.DeviceStatusService"
            + ".CaptureCurrentStatus";
    /**
     * Equals 1048576.0, so 2147483648 bytes of available memory logs as 2048.0.
     */
    private static final double BYTES_PER_MEGABYTE = 1024.0 * 1024;

    private static final ILog _logger = LogManager.getLogger(TAG);
    private static final Object _syncObject = new Object();
    /**
     * Volatile, so a stop() on one thread is seen by the worker thread and by
     * scheduleNextStatusUpdate without taking the lock.
     */
    private static volatile boolean _stopping = false;

    /**
     * Required by Android to support being created by the OS
     */
    public DeviceStatusService() {
        super(TAG);
    }

    /**
     * Launches DeviceStatusService.
     */
    public static void start() {
        // When there is no route and the driver is off duty, start() returns and leaves _stopping
        // unchanged.
        if (shouldStop()) {
            _logger.debug("invalid state, service will not be started");
            return;
        }

        // Must be cleared before scheduling, because scheduleNextStatusUpdate does nothing while
        // _stopping is true.
        _stopping = false;
        // A delay of 0 sets the alarm at the current elapsed time, so the first capture happens
        // almost at once.
        scheduleNextStatusUpdate(0);
    }

    /**
     * Stops DeviceStatusService.
     */
    public static void stop() {
        Context context = ZenverixApplication.getInstance();
        _stopping = true;

        synchronized (_syncObject) {
            AlarmManager alarmService = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // getIntent() rebuilds an equal PendingIntent, which is how cancel finds the scheduled
            // alarm.
            alarmService.cancel(getIntent());
            // Stopping the service triggers onDestroy, which releases the wake lock.
            context.stopService(new Intent(context,
                    DeviceStatusService.class));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The wake lock is not reference counted, so this single release undoes any number of
        // acquires made by the receiver.
        WakeLockSingleton.instance.release();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (_syncObject) {
            if (_stopping) {
                // Prevent racing stop
                return;
            }

            if (shouldStop()) {
                _logger.debug("stopping future calls");
                // stop() re-enters _syncObject, which Java allows because monitors are reentrant.
                // It also sets _stopping, so no later alarm is armed.
                stop();
                return;
            }

            //  Log some information about device usage
            ManifestManipulator manipulator = new ManifestManipulator();
            BatteryInfo batteryInfo = BatteryInfo.getBatteryInfo(this);
            manipulator.updateDeviceStatus(batteryInfo);

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // If the manager is unavailable, mi keeps its default zero values and the memory
                // log shows 0.0.
                activityManager.getMemoryInfo(mi);
            }
            else {
                _logger.debug("Could not retrieve activity manager");
            }


            ActivityManager.RunningAppProcessInfo myProcessInfo = new ActivityManager.RunningAppProcessInfo();
            // Fills in the importance and last trim level of this app's own process.
            ActivityManager.getMyMemoryState(myProcessInfo);

            Runtime runtime = Runtime.getRuntime();
            _logger.infoFormat("Device memory available: %.1f Total: %.1f Low: %s Importance: %d LastTrimLvl: %d RuntimeTotal: %.1f RuntimeFree: %.1f RuntimeMax: %.1f",
                    mi.availMem / BYTES_PER_MEGABYTE,
                    mi.totalMem / BYTES_PER_MEGABYTE,
                    Boolean.toString(mi.lowMemory),
                    myProcessInfo.importance,
                    myProcessInfo.lastTrimLevel,
                    runtime.totalMemory()/BYTES_PER_MEGABYTE,
                    runtime.freeMemory()/BYTES_PER_MEGABYTE,
                    runtime.maxMemory()/BYTES_PER_MEGABYTE);

            Context context = ZenverixApplication.getInstance();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isDeviceIdle = powerManager.isDeviceIdleMode();
            boolean isPowerSaving = powerManager.isPowerSaveMode();
            // Negated, so true means the app is subject to battery optimization.
            boolean isOptimized = !powerManager
                    .isIgnoringBatteryOptimizations(ZenverixApplication.getInstance().getApplicationPackageName());
            _logger.infoFormat("Device idle: %s Power saving: %s Battery optimization: %s", isDeviceIdle, isPowerSaving, isOptimized);

            // The polling timeout is in seconds and is converted to milliseconds; 60 becomes
            // 60000.
            long updateDelay = RouteRules.getMessagePollingTimeout() * 1000L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
                int bucket = usageStatsManager.getAppStandbyBucket();
                _logger.infoFormat("Application standby bucket: %s (%d)", UsageStatsUtils.bucketToString(bucket), bucket);
                // Never schedule more often than the standby bucket allows
                updateDelay = Long.max(UsageStatsUtils.getMinAlarmInterval(bucket), updateDelay);
                // Standby bucket constants grow as restrictions tighten, so this warns for the
                // working-set bucket and every more restricted one.
                if (bucket >= UsageStatsManager.STANDBY_BUCKET_WORKING_SET) {
                    _logger.warnFormat("Application is in %s or worse bucket, next device status update is increased to %d",
                            UsageStatsUtils.bucketToString(bucket), updateDelay);
                }
            }

            // Scheduling inside the lock means a concurrent stop() either runs first, so _stopping
            // blocks this alarm, or runs after, so its cancel removes it.
            scheduleNextStatusUpdate(updateDelay);
        }
    }

    private static PendingIntent getIntent() {
        Intent alarmIntent =
                new Intent(ACTION_CAPTURE_CURRENT_STATUS);
        // An explicit class makes the alarm broadcast reach only DeviceStatusBroadcastReceiver.
        alarmIntent.setClass(ZenverixApplication.getInstance(), DeviceStatusBroadcastReceiver.class);

        // Request code 0 with an equal intent returns the same PendingIntent, so a new alarm
        // replaces any pending one; this is the alarm mutex the class comment refers to.
        return PendingIntent.getBroadcast(ZenverixApplication.getInstance(), 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static boolean shouldStop() {
        ManifestProvider manifestProvider = new ManifestProvider();
        // True when either an active or a loaded route is missing.
        boolean noManifest = !manifestProvider.hasActiveRoute() || !manifestProvider.hasLoadedRoute();

        // Stops only when both hold: for example, an on-duty driver with no route keeps the
        // updates running.
        return noManifest && manifestProvider.getEmployeeStatus().isOffDuty();
    }

    /**
     * Sets an alarm to capture and update the device status.
     *
     * @param delayMillis The number of milliseconds to wait before updating the device status.
     */
    private static void scheduleNextStatusUpdate(long delayMillis) {
        Context context = ZenverixApplication.getInstance();
        // While stopping, no alarm is armed, so the chain ends.
        if(!_stopping) {
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (mgr != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (mgr.canScheduleExactAlarms()) {
                        mgr.setExactAndAllowWhileIdle(
                                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime()
                                        + delayMillis,
                                getIntent());
                    }
                    else {
                        mgr.setAndAllowWhileIdle(
                                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime()
                                        + delayMillis,
                                getIntent());
                    }
                }
                else {
                    mgr.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime()
                                    + delayMillis,
                            getIntent());
                }
            }
        }
    }

    /**
     * The WakeLockSingleton Singleton holds a partial wake lock that keeps the CPU running
     * while DeviceStatusService handles a status capture.
     */
    private static final class WakeLockSingleton {
        private static final PowerManager.WakeLock instance;

        static {
            ZenverixApplication application = ZenverixApplication.getInstance();
            PowerManager managerService = (PowerManager)application.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off. The lock is
            // created once, when this class is first used.
            instance = managerService.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockSingleton.class.getName());
            // Non-counted, so repeated acquires do not stack; one release in onDestroy frees it.
            instance.setReferenceCounted(false);
        }
    }

    /**
     * <code>BroadcastReceiver</code> that forwards capture current status broadcasts
     * to start DeviceStatusService.
     */
    public static final class DeviceStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CAPTURE_CURRENT_STATUS.equalsIgnoreCase(intent.getAction())) {
                // The lock is acquired without a timeout and stays held until onDestroy releases
                // it.
                if (!WakeLockSingleton.instance.isHeld()) {
                    WakeLockSingleton.instance.acquire();
                }

                // startService queues the request, and onHandleIntent then runs on the service's
                // worker thread.
                context.startService(new Intent(context,
                        DeviceStatusService.class));
            }
        }
    }
}
