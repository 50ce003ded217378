/*
 * Polls the compliance module for its latest location about every 10 seconds and broadcasts each
 * location found to a class chosen by the caller. start() checks that the module is installed,
 * stores the broadcast action and target in static fields, and arms the first alarm. Each alarm
 * starts this IntentService. onHandleIntent first re-arms the next alarm unless stopping, then
 * reads the location and sends it as an explicit broadcast. stop() sets _shouldStop and cancels
 * the pending alarm. The cancel runs under the same lock as the handler's check-and-reschedule, so
 * an alarm armed just before stop is still removed.
 */
package com.zenverix.mobile.amx.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

/**
 * Service used to retrieve compliance locations sent from the compliance application.
 *
 * This service will not retrieve compliance locations unless the compliance
 * application is installed on the device.
 */
public class ComplianceLocationRetrievalService extends IntentService {
    /**
     * Delay in milliseconds between polls, measured on the elapsed-realtime clock: 10_000 ms is 10
     * seconds.
     */
    private static final long COMPLIANCE_LOCATION_REQUEST_INTERVAL = 10_000;

    private static final String TAG = "ComplianceLocationRetrievalService";

    private static final ILog _logger = LogManager.getLogger(TAG);
    private static final Object _lockObject = new Object();
    private static final IModuleProvider<IComplianceModule> _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();

    /**
     * These static fields are written by start() and read by service instances the OS creates, so
     * they persist between alarm runs within the process.
     */
    private static String _locationBroadcastAction;
    private static Class _locationBroadcastTarget;
    private static boolean _shouldStop;

    /**
     * Required by Android to support being created by the OS
     */
    public ComplianceLocationRetrievalService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Re-arms before retrieving, so a slow or throwing retrieval does not break the 10-second
        // chain. The lock keeps this check and the alarm set atomic with respect to stop()'s
        // cancel.
        synchronized (_lockObject) {
            if (!_shouldStop) {
                scheduleComplianceLocationRetrieval(this);
            }
        }

        Location location = retrieveComplianceLocation(this);

        // A location is broadcast only when one was found and start() supplied both a non-empty
        // action and a non-null target. Otherwise polling continues but nothing is sent.
        if (location != null && !TextUtils.isEmpty(_locationBroadcastAction) && _locationBroadcastTarget != null) {
            Intent broadcastIntent = getLocationBroadcastIntent(_locationBroadcastAction, location);
            // Setting the class makes the broadcast explicit, so only that component receives it.
            broadcastIntent.setClass(ZenverixApplication.getInstance(), _locationBroadcastTarget);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Starts retrieval of compliance locations from the compliance application
     *
     * @param locationBroadcastAction The <code>Intent</code> action to broadcast when a location is retrieved
     * @param locationBroadcastTarget The class to broadcast the location to (<code>null</code> for no broadcast)
     */
    public static void start(String locationBroadcastAction, Class locationBroadcastTarget) {
        Context context = ZenverixApplication.getInstance();

        // If the module is missing, start() returns without touching any state and arms no alarm.
        if (!_complianceModuleProvider.isModuleInstalled(context)) {
            _logger.debug("Could not start compliance location retrieval service because compliance app is not available");
            return;
        }

        _logger.debug("Starting retrieval of compliance locations");
        _shouldStop = false;
        ComplianceLocationRetrievalService._locationBroadcastAction = locationBroadcastAction;
        ComplianceLocationRetrievalService._locationBroadcastTarget = locationBroadcastTarget;
        // The first retrieval happens one interval after start, not immediately.
        scheduleComplianceLocationRetrieval(context);
    }

    /**
     * Stop any compliance location retrieval that may be occurring
     */
    public static void stop() {
        Context context = ZenverixApplication.getInstance();
        _shouldStop = true;
        _logger.debug("Stopping retrieval of compliance locations");

        synchronized (_lockObject) {
            AlarmManager alarmService = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                // getLocationRetrieveIntent builds an intent equal to the scheduled one (same
                // component, request code 0), so cancel removes the pending alarm. A handler
                // already running still finishes its current broadcast.
                alarmService.cancel(getLocationRetrieveIntent());
            }
        }
    }

    private static Location retrieveComplianceLocation(Context context) {
        Location location = null;
        IComplianceModule complianceModule = null;

        try {
            // Every obtained module is released in the finally block, even if getLatestLocation
            // throws. A null module simply leaves the location null.
            complianceModule = _complianceModuleProvider.obtainModule(context);
            if (complianceModule != null) {
                location = complianceModule.getLatestLocation();
            }
        } catch (ComplianceException e) {
            // A ComplianceException is logged and swallowed, so this cycle returns null and
            // broadcasts nothing.
            _logger.verbose("Failed to retrieve latest location from Compliance module");
        } finally {
            if (complianceModule != null) {
                _complianceModuleProvider.releaseModule(complianceModule);
            }
        }

        return location;
    }

    private static void scheduleComplianceLocationRetrieval(Context context) {
        PendingIntent retrievalIntent = getLocationRetrieveIntent();
        AlarmManager alarmService = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager no alarm is set, and the polling chain ends here.
        if (alarmService != null) {
            // From S onward, exact alarms need the exact-alarm permission; without it the alarm
            // falls back to an inexact one that may fire later than 10 seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmService.canScheduleExactAlarms()) {
                    // ELAPSED_REALTIME_WAKEUP wakes the device, and the AllowWhileIdle variant
                    // lets the alarm fire during Doze.
                    alarmService.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + COMPLIANCE_LOCATION_REQUEST_INTERVAL,
                            retrievalIntent);
                } else {
                    alarmService.setAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + COMPLIANCE_LOCATION_REQUEST_INTERVAL,
                            retrievalIntent);
                }
            } else {
                // Before S, exact alarms need no separate permission, so the exact call is always
                // used.
                alarmService.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + COMPLIANCE_LOCATION_REQUEST_INTERVAL,
                        retrievalIntent);
            }
        }
    }

    private static PendingIntent getLocationRetrieveIntent() {
        Context context = ZenverixApplication.getInstance();
        Intent alarmIntent = new Intent(context, ComplianceLocationRetrievalService.class);
        // Request code 0 and an equal intent yield the same PendingIntent each time, so each
        // schedule replaces the previous alarm rather than adding another. FLAG_IMMUTABLE meets
        // the explicit-mutability requirement of newer Android versions.
        return PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Intent getLocationBroadcastIntent(String actionString, Location latestLocation) {
        Intent locationIntent = new Intent(actionString);
        // The Location is Parcelable and travels under the "location" extra key, which receivers
        // must use to read it.
        locationIntent.putExtra("location", latestLocation);
        return locationIntent;
    }
}
