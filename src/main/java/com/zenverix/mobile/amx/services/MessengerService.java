/*
 * Sends queued outbound messages in a loop driven by AlarmManager. scheduleNextSend sets an alarm
 * whose broadcast reaches SendMessagesBroadcastReceiver, which takes a partial wake lock and
 * starts this IntentService, or in the background from API 26 only sets the next alarm.
 * onHandleIntent first schedules the next regular poll, then builds a MessagingClient, sends the
 * queue, and may move the alarm earlier or later for a follow-up or an error retry, and may
 * request a manifest update. start, stop and onHandleIntent share the static _stopping flag and
 * _syncObject lock; shouldStop decides when the loop ends. The wake lock is released when the
 * service is destroyed.
 */
package com.zenverix.mobile.amx.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.messaging.MessagePersister;
import com.zenverix.mobile.amx.messaging.MessageProcessor;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.MessagingClient;
import com.zenverix.mobile.base.util.BroadcastReceiverExt;
import com.zenverix.mobile.base.util.UsageStatsUtils;

/**
 * An {@link IntentService} subclass for handling commands from the application.
 */
public class MessengerService extends IntentService
{

    private final static String TAG = MessengerService.class.getSimpleName();

    /**
     * The completion action is broadcast only locally, and only when the notify extra asked for
     * it.
     */
    public static String ACTION_MESSENGER_PROCESSING_COMPLETE = "com.zenverix.mobile.amx.MessengerService.MessengerProcessingCcomplete";

    /**
     * Present on the completion broadcast only when the send failed, holding the throwable's
     * localized message.
     */
    public static String EXTRA_MESSENGER_ERROR = "com.zenverix.mobile.amx.MessengerService.MessengerError";

    /**
     * Action of the alarm broadcast; the receiver ignores any other action.
     */
    public static String ACTION_TRIGGER_SEND = "com.zenverix.mobile.amx.MessengerService.TriggerSend";

    /**
     * Carried from triggerSend through the alarm intent and the receiver into the service intent.
     */
    public static String EXTRA_NOTIFY_LISTENERS = "com.zenverix.mobile.amx.MessengerService.NotifyListeners";

    /**
     * Volatile because onHandleIntent reads it on the worker thread before taking the lock, while
     * start and stop set it from other threads.
     */
    private static volatile boolean _stopping = false;
    /**
     * Makes stop wait for a running onHandleIntent, so the alarm cancel and service stop cannot
     * interleave with a send and its rescheduling.
     */
    private static final Object _syncObject = new Object();
    private static final ILog _logger = LogManager.getLogger(MessengerService.class.getSimpleName());

    /**
     * Retry delay after any throwable in onHandleIntent.
     */
    private static final long ERROR_DELAY_MILLISECONDS = 60000L; // 1 minute

    /**
     * Delay of the follow-up send when the previous send left messages queued.
     */
    private static final long SEND_MORE_DELAY_MILLISECONDS = 60000L; // 1 minute

    private final MessagePersister _persister = new MessagePersister();
    private final MessageProcessor _processor = new MessageProcessor();
    private final ManifestProvider _provider = new ManifestProvider();

    /**
     * Starts sending messages unless there is nothing for the service to do.
     */
    public static void start()
    {
        _logger.info("Starting main service.");

        // Nothing is scheduled when there is no route, the employee is off duty, the queue is
        // empty and centralized messaging is off.
        if (shouldStop())
        {
            _logger.debug("invalid state, service will not be started");
            return;
        }

        // Must be cleared before triggerSend, because scheduleNextSend sets no alarm while the
        // flag is set.
        _stopping = false;
        // Delay zero makes the alarm fire at once, without a completion broadcast.
        triggerSend(false);
    }

    public static void stop()
    {
        _logger.info("Stopping main service.");

        Context context = ZenverixApplication.getInstance();
        // Set before taking the lock so a handler waiting on the lock returns at its recheck, and
        // scheduleNextSend stops setting alarms.
        _stopping = true;
        synchronized (_syncObject)
        {
            AlarmManager alarmService = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling matches the PendingIntent by intent filter, which ignores extras, so an
            // alarm set with notify true is cancelled as well.
            alarmService.cancel(getIntent(false));

            Intent stopServiceIntent = new Intent(context, MessengerService.class);
            context.stopService(stopServiceIntent);
        }
    }

    public MessengerService()
    {
        super(TAG);
    }

    public static void triggerSend(boolean notifyListeners)
    {
        // Same path as every other alarm: the service always starts through the receiver.
        scheduleNextSend(0l, notifyListeners);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        _logger.verbose("onCreate");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        _logger.verbose("onDestroy");

        // The lock is not reference counted, so this single release frees it however many times it
        // was acquired.
        MessengerService.WakeLockSingleton.instance.release();
    }

    /**
     * Holder class: the wake lock is created on first use of this class and shared by the receiver
     * and the service.
     */
    private static final class WakeLockSingleton
    {
        private static final PowerManager.WakeLock instance;

        static //run static initializer for static lock
        {
            final Context context = ZenverixApplication.getInstance();
            final String name = WakeLockSingleton.class.getName() + ':';

            instance = ((PowerManager)(context.getSystemService(POWER_SERVICE))).
                    newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            name);
            // Without reference counting, repeated acquire calls from the receiver need only one
            // release.
            instance.setReferenceCounted(false);
        }
    }

    @Override
    @SuppressWarnings("OverlyLongMethod")
    protected void onHandleIntent(Intent intent)
    {
        // Quick check without the lock; the lock is then taken and the flag checked again because
        // stop may run in between.
        if (_stopping)
        {
            _logger.info("onHandleIntent. MessengerService is stopping.");
            return;
        }

        synchronized (_syncObject)
        {

            //check if someone else stop us
            if (_stopping)
            {
                return;
            }

            if (shouldStop())
            {
                _logger.info("onHandleIntent. Stopping future calls");
                // stop takes _syncObject again on this thread; Java locks are reentrant, so this
                // does not block.
                stop();
                return;
            }

            final boolean notifyListeners = intent.getBooleanExtra(EXTRA_NOTIFY_LISTENERS, false);

            // Created before the try so the catch block can attach the error text.
            final Intent processingCompleteIntent = new Intent(ACTION_MESSENGER_PROCESSING_COMPLETE);

            // The polling timeout is in seconds; 30 becomes 30000 ms.
            long nextMessageTimeout = RouteRules.getMessagePollingTimeout() * 1000L;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                final UsageStatsManager usageStatsManager =
                        (UsageStatsManager)getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);

                final int currentStandbyBucket = usageStatsManager.getAppStandbyBucket();
                // The longer of the two wins: polling at 60000 ms under a bucket minimum of
                // 7200000 ms gives 7200000 ms.
                nextMessageTimeout = Long.max(UsageStatsUtils.getMinAlarmInterval(currentStandbyBucket), nextMessageTimeout);

                // Standby bucket values grow as the app is more restricted, so this covers the
                // frequent bucket and every bucket after it.
                if (currentStandbyBucket >= UsageStatsManager.STANDBY_BUCKET_FREQUENT)
                {
                    _logger.warnFormat("Application is in %s or worse bucket, next message send delay is increased to %d",
                            UsageStatsUtils.bucketToString(currentStandbyBucket), nextMessageTimeout);
                }
            }


            // schedule the next regular send before sending now
            scheduleNextSend(nextMessageTimeout, false);

            // The alarm for the regular poll is already set, so the loop goes on even if the send
            // throws. Later scheduleNextSend calls replace it, since getIntent always yields the
            // same PendingIntent and a new alarm with an equal PendingIntent replaces the old one.
            try
            {
                ConfigurationManager instance = ConfigurationManager.getInstance();

                final Route currentRoute = _provider.getRoute();
                // A route key is passed only for a loaded route; otherwise it is null.
                final PrimaryKey loadedRouteKey = (currentRoute != null && currentRoute.isLoaded()) ? currentRoute.getServerRouteKey() : null;

                final Employee employee = _provider.getEmployee();
                final String[] driverIds;
                // With an employee both driver and co-driver IDs are sent; without one the array
                // is empty.
                if (employee != null)
                {
                    driverIds = new String[]{
                            instance.getDriverId(), instance.getCoDriverId()
                    };
                }
                else
                {
                    driverIds = new String[0];
                }

                // The client runs processing-only when isUnloading is true, meaning queued
                // messages remain and the route is complete, or there is no route and the employee
                // is off duty.
                final MessagingClient messagingClient = new MessagingClient.Builder()
                        .setMessagingClientName(MessengerService.class.getName())
                        .setUri(instance.getCustomerServer())
                        .setMessagePersister(_persister)
                        .setInboundMessageProcessor(_processor)
                        .setClientId(instance.getInternalClientId())
                        .setCurrentSoftwareVersion(instance.getSoftwareVersion())
                        .setServerRouteKey(loadedRouteKey)
                        .setIsProcessingOnly(isUnloading())
                        .setSelectedRegionServerKey(instance.getSelectedRegionServerKey())
                        .setDriverIds(driverIds)
                        .setLastCorrespondenceUpdateTime(instance.getLastCorrespondenceUpdateTime())
                        .build();

                final int queuedMessageCount = messagingClient.getQueueCount();
                _logger.infoFormat("onHandleIntent. Sending %d queued messages.", queuedMessageCount);

                // An update is due when a route is active but not loaded.
                final boolean shouldUpdateManifest =
                        _provider.hasActiveRoute()
                                &&
                                !_provider.hasLoadedRoute();

                // Stored on the elapsed-realtime clock, the same clock used for the schedule time.
                ConfigurationManager.getInstance().setLastMessageSendTime(SystemClock.elapsedRealtime());

                boolean sendWasTrucated = false;
                // When a manifest update is due, only send if there are queued messages.
                if (!shouldUpdateManifest || !messagingClient.getIsQueueEmpty())
                {
                    // True when the send stopped with messages still queued.
                    sendWasTrucated = messagingClient.sendQueuedMessages();
                }

                if (sendWasTrucated)
                {
                    _logger.debugFormat("onHandleIntent. Schedule next send because there are remaining items: %d", messagingClient.getQueueCount());
                    // Replaces the regular poll alarm, so the next run is one minute away whether
                    // the poll was set sooner or later.
                    scheduleNextSend(SEND_MORE_DELAY_MILLISECONDS, false);
                }

                _logger.infoFormat("onHandleIntent. Finish sending messages. Remaining: " + messagingClient.getQueueCount());

                if (shouldUpdateManifest)
                {
                    ManifestManipulator manipulator = new ManifestManipulator();
                    // Runs after the send, so queued messages go out before the update request.
                    manipulator.requestManifestUpdate();
                }
            }
            catch (Throwable t)
            {
                // Catches errors as well as exceptions, so any failure ends in a one-minute retry
                // that replaces the poll alarm set earlier.
                _logger.errorFormat("onHandleIntent. Caught a throwable exception with message: %s", t.getMessage());
                processingCompleteIntent.putExtra(EXTRA_MESSENGER_ERROR, t.getLocalizedMessage());

                //Something went wrong, retry sending the queue after a delay
                scheduleNextSend(ERROR_DELAY_MILLISECONDS, false);
            }

            // Sent after both success and failure; listeners tell them apart by the error extra.
            if (notifyListeners)
            {
                _logger.verbose("broadcasting ACTION_MESSENGER_PROCESSING_COMPLETE");
                LocalBroadcastManager.getInstance(ZenverixApplication.getInstance()).sendBroadcast(processingCompleteIntent);
            }
        }
    }

    /**
     * True only when all five hold: no loaded route, no active route, off duty, an empty queue,
     * and centralized messaging disabled. Any one failing keeps the loop alive.
     */
    private static boolean shouldStop()
    {
        ManifestProvider provider = new ManifestProvider();
        MessagePersister persister = new MessagePersister();
        return !provider.hasLoadedRoute() && !provider.hasActiveRoute()
                && provider.getEmployeeStatus().isOffDuty()
                && persister.getMessageCount() <= 0
                && !RouteRules.isCentralizedMessagingEnabled();
    }

    /**
     * An empty queue always gives false. Otherwise the result follows the route: complete means
     * true, and with no route it is true only when off duty.
     */
    private static boolean isUnloading()
    {
        MessagePersister persister = new MessagePersister();
        if (persister.getMessageCount() <= 0)
        {
            return false;
        }
        ManifestProvider provider = new ManifestProvider();
        Route currentRoute = provider.getRoute();
        if (currentRoute == null)
        {
            return provider.getEmployeeStatus().isOffDuty();
        }
        else
        {
            return currentRoute.isComplete();
        }
    }

    private static void scheduleNextSend(long delayMilliseconds, boolean notifyListeners)
    {
        // Elapsed realtime matches the ELAPSED_REALTIME_WAKEUP alarms set below; a delay of 60000
        // ms fires one minute after now.
        long scheduleTime = SystemClock.elapsedRealtime() + delayMilliseconds;
        _logger.infoFormat("scheduleNextSend; delay=%d; notify=%s; timestamp=%d", delayMilliseconds, notifyListeners, scheduleTime);

        // Stored before the stopping check, so the time is recorded even when no alarm follows.
        ConfigurationManager.getInstance().setNextMessageScheduleTime(scheduleTime);

        if (_stopping)
        {
            _logger.warn("scheduleNextSend failed due to service stopping.");
            return;
        }

        final AlarmManager alarmManager = (AlarmManager)ZenverixApplication.getInstance().getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null)
        {
            // From API 31 exact alarms may be disallowed, so without that permission an inexact
            // alarm is set instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if (alarmManager.canScheduleExactAlarms())
                {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduleTime, getIntent(notifyListeners));
                }
                else
                {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduleTime, getIntent(notifyListeners));
                }
            }
            else
            {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduleTime, getIntent(notifyListeners));
            }

        }
        else
        {
            _logger.error("scheduleNextSend failed, alarm manager not available.");
        }
    }

    /**
     * Request code 0 and one fixed intent make every call return the same PendingIntent.
     * FLAG_UPDATE_CURRENT puts the latest notify flag into its extras, and the immutable flag
     * stops the receiver of the PendingIntent from changing it.
     */
    private static PendingIntent getIntent(boolean notifyListeners)
    {
        Intent intent = new Intent(ACTION_TRIGGER_SEND);
        intent.putExtra(EXTRA_NOTIFY_LISTENERS, notifyListeners);
        intent.setClass(ZenverixApplication.getInstance(), SendMessagesBroadcastReceiver.class);
        return PendingIntent.getBroadcast(ZenverixApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Runs on each alarm and either starts the service or, when that is not allowed, keeps the
     * alarm loop going.
     */
    public static final class SendMessagesBroadcastReceiver extends BroadcastReceiverExt
    {
        private static final ILog _logger = LogManager.getLogger(SendMessagesBroadcastReceiver.class.getSimpleName());

        @SuppressWarnings("OverlyLongMethod")
        @Override
        public void onReceived(Context context, Intent intent)
        {
            if (ACTION_TRIGGER_SEND.equals(intent.getAction()))
            {
                _logger.debug("onReceive got trigger send");

                // From API 26 a background app may not start a plain service, so the start is
                // skipped unless the app is in the foreground; the next poll is then scheduled here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ZenverixApplication.getInstance().isAppInForeground())
                {
                    // Taken before the service starts so the device stays awake until onDestroy
                    // releases it.
                    if (!MessengerService.WakeLockSingleton.instance.isHeld())
                    {
                        MessengerService.WakeLockSingleton.instance.acquire();
                    }

                    Intent serviceIntent =
                            new Intent(context, MessengerService.class)
                                    .putExtra(MessengerService.EXTRA_NOTIFY_LISTENERS,
                                            intent.getBooleanExtra(MessengerService.EXTRA_NOTIFY_LISTENERS, false));
                    // The service receives only the notify flag; it reads everything else from its
                    // providers.
                    context.startService(serviceIntent);
                }
                else if (!shouldStop())
                {
                    // Nothing is sent here, only the next alarm at the regular polling interval.
                    // When shouldStop is true no alarm is set and the loop ends.
                    scheduleNextSend(RouteRules.getMessagePollingTimeout() * 1000L, intent.getBooleanExtra(EXTRA_NOTIFY_LISTENERS, false));
                }
            }
        }
    }
}
