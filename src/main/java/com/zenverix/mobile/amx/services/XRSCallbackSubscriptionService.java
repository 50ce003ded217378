/*
 * Subscribes this app to XRS broadcast callback events and routes each received event to
 * compliance, motion-state and manifest logic. onStartCommand either stops the service (demo mode,
 * XRS not installed, compliance module disabled) or creates a HandlerThread-backed IntentHandler
 * once and queues a check-status intent. The handler runs the subscription on that thread and then
 * re-queues itself every 300000 ms, keeping at most one timer message pending. Events arrive
 * through the static BroadcastCallbackReceiver, which parses the data string and dispatches on its
 * cmd value to static process methods. The only shared mutable static state is ignoreTrailerId,
 * which setIgnoreTrailerId writes and the trailer handler reads.
 */
package com.zenverix.mobile.amx.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ComplianceHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider;
import com.zenverix.mobile.amx.data.providers.VehicleMotionStateProvider.MotionState;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.EquipmentDropHookInfo;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.ICompliance;
import com.zenverix.mobile.base.util.ListExt;
import com.zenverix.mobile.xrs.IXRSClient;
import com.zenverix.mobile.xrs.XRSClientProvider;
import com.zenverix.mobile.xrs.XRSCommandException;
import com.zenverix.mobile.xrs.XRSCommandResult;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Service to initiate the call back service from the XATA Radar Ignition Suite
 */
public class XRSCallbackSubscriptionService extends Service
{

    /**
     * Each call reaches onStartCommand, which queues one immediate subscription check on the
     * handler thread.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context, XRSCallbackSubscriptionService.class);
        context.startService(intent);
    }

    /**
     * After stopService, onDestroy quits the handler looper, so the periodic check ends.
     */
    public static void stop(Context context)
    {
        Intent intent = new Intent(context, XRSCallbackSubscriptionService.class);
        context.stopService(intent);
    }

    /**
     * Scans the running services for one whose class name equals this class's name; passing
     * Integer.MAX_VALUE asks for every running service so the list is not cut short.
     */
    public static boolean isRunning(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if( XRSCallbackSubscriptionService.class.getName().equals(service.service.getClassName()) )
                return true;
        }
        return false;
    }

    /**
     * Interval between re-subscription checks: 300000 ms is five minutes.
     */
    private static final int CHECK_STATUS_DELAY_MS = 300000;

    /**
     * Driver change action codes read from the driverstatuschangeaction parameter;
     * processDriverChangeEvent matches the whole value against single codes, so a combined value
     * such as 0x0005 falls to the default branch and is logged.
     */
    public static final int DRIVER_LOGGED_IN        = 0x0001;
    public static final int DRIVER_LOGGED_OUT       = 0x0002;
    public static final int CO_DRIVER_LOGGED_IN     = 0x0004;
    public static final int CO_DRIVER_LOGGED_OUT    = 0x0008;
    public static final int SWITCH_DRIVERS          = 0x0010;
    public static final int CO_DRIVER_BECOMES_SOLE_DRIVER  = 0x0020;

    /**
     * Numeric codes carried in the dutystatus parameter, mapped to DutyStatus values in
     * processDutyStatusChanged.
     */
    private static final int DUTY_STATUS_CODE_OFF = 0;
    private static final int DUTY_STATUS_CODE_SLEEP = 1;
    private static final int DUTY_STATUS_CODE_DRIVE = 2;
    private static final int DUTY_STATUS_CODE_ON = 3;

    /**
     * Action carried by both the start intent and the timer intent; handleIntent only does work
     * for intents with this action.
     */
    private static final String ACTION_CHECK_SERVICE_STATUS = "com.zenverix.mobile.amx.services.XRSCallbackSubscriptionService.CheckStatus";

    /**
     * Event types are sent in the subscription and compared, ignoring case, against the cmd value
     * of each callback; the parameter names are keys read from the parsed result.
     */
    private static final String EVENT_TYPE_DUTY_STATUS_CHANGE = "dutystatuschange";
    private static final String DUTY_STATUS_PARAM_NAME = "dutystatus";
    private static final String DATE_PARAM_NAME = "dt";
    private static final String IS_PRIMARY_PARAM_NAME = "isprimarydriver";

    private static final String EVENT_TYPE_MOTION_STATE_CHANGE = "motionstatechange";
    private static final String MOTION_STATE_PARAM_NAME = "motionstate";

    /**
     * Flag values used by callbacks for primary driver, motion state and new edits.
     */
    private static final String TRUE_STRING = "1";
    private static final String FALSE_STRING = "0";

    private static final String EVENT_TYPE_TRAILER_STATE_CHANGE = "trailerstatechange";
    private static final String TRAILER_NAME_PARAM_NAME = "trailername";
    private static final String TRAILER_STATE_PARAM_NAME = "trailerstate";

    private static final String EVENT_TYPE_DRIVER_STATUS_CHANGE = "driverstatuschange";
    private static final String DRIVER_ID_PARAM_NAME = "driverid";
    private static final String DRIVER_STATUS_CHANGE_ACTION_PARAM_NAME = "driverstatuschangeaction";

    private static final String EVENT_TYPE_UVA_RETRIEVED = "unhandleduvaentriesretrieved";
    private static final String NUM_ENTRIES_PARAM_NAME = "numentries";
    private static final String NO_ENTRIES_VALUE = "0";

    private static final String EVENT_TYPE_HOST_EDITS_RETRIEVED = "hosteditsretrieved";
    private static final String NEW_EDITS_EXIST_PARAM_NAME = "neweditsexist";

    private static final String COMMAND_PARAM_NAME = "cmd";

    /**
     * Extra keys read from callback broadcasts: the client ID as an int and the event data as a
     * string.
     */
    private static final String EXTRA_API_CALLBACK_EVENT_CLIENT_ID =
        "com.xata.ignition.common.ipcevent.extra.EXTRA_API_CALLBACK_EVENT_CLIENT_ID";

    private static final String EXTRA_API_CALLBACK_EVENT_DATA =
        "com.xata.ignition.common.ipcevent.extra.EXTRA_API_CALLBACK_EVENT_DATA";

    private final IntentFilter _checkStatusFilter = new IntentFilter(ACTION_CHECK_SERVICE_STATUS);

    /**
     * Non-null while the worker thread's looper is running; set on the first successful start and
     * cleared in onDestroy.
     */
    private IntentHandler _handler;

    /**
     * Single-element array holding null, passed as the subscription arguments on every check.
     */
    private final static String[] _arguments = {null};

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // Any of these conditions stops the service before a handler exists; START_STICKY is still
        // returned below.
        if (ZenverixApplication.getInstance().isDemo() || !XRSClientProvider.isInstalled(this) ||
            !RouteRules.isComplianceModuleEnabled())
        {
            _logger.info("XRS is not installed or not enabled. XRS callback subscription service will not run.");
            stopSelf();
        }
        else
        {
            // The thread and handler are built only once per service instance, so a repeated start
            // only queues another check on the same looper.
            if( _handler == null )
            {
                _logger.debug("Starting status check handler");

                HandlerThread thread = new HandlerThread(TAG + "Handler");
                thread.start();

                _handler = new IntentHandler(thread.getLooper(), this);
            }

            Intent checkStatusIntent = new Intent(ACTION_CHECK_SERVICE_STATUS);
            // The check runs on the HandlerThread rather than the caller's thread, and it starts
            // the repeating timer.
            _handler.obtainMessage(0, checkStatusIntent).sendToTarget();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        _logger.debug("Service being destroyed");

        if( _handler != null )
        {
            _logger.debug("Stopping status check handler");

            // Quitting the looper ends the HandlerThread and discards the pending timer message;
            // clearing the field lets a later start build a new handler.
            _handler.getLooper().quit();
            _handler = null;
        }
    }

    public void handleIntent(Intent intent)
    {
        // Both the start intent and the timer intent carry the check-status action, so either one
        // triggers a subscription attempt.
        if( _checkStatusFilter.matchAction(intent.getAction()) )
            startWorkerIfNeeded();
    }

    /**
     * Runs on the handler thread at every check. It registers the package name to obtain a client
     * ID, then subscribes that ID to the current event types. An XRSCommandException is only
     * logged, and the timer still fires again five minutes later.
     */
    private void startWorkerIfNeeded()
    {
        //Don't run if in demo mode
        if (ZenverixApplication.getInstance().isDemo())
        {
            return;
        }

        try
        {
            IXRSClient xrsClient = XRSClientProvider.obtain(this);
            if (xrsClient != null)
            {
                // An unsupported callback service is only logged; registration is still attempted.
                if(!xrsClient.isBroadcastCallbackServiceSupported())
                    _logger.error("Incompatible XRS version. Socket communication is no longer supported.");

                _logger.debug("Subscribing to broadcast callback service");

                final String clientId =
                    xrsClient.registerApplicationWithBroadcastCallbackService(this.getApplicationContext().getPackageName());
                // A null client ID means registration failed; nothing is subscribed and the next
                // timed check retries.
                if (clientId != null)
                {
                    _logger.debug("Subscribing to broadcast callback service events with client ID " + clientId);

                    // Event types are rebuilt on every check, so the UVA and host-edit events are
                    // included only when the client reports them available at that moment.
                    xrsClient.subscribeToCallbackServiceEvents(clientId, getEventTypes(xrsClient), _arguments);

                    _logger.debug("Successfully subscribed to broadcast callback service " +
                                  "events with client ID " + clientId);
                }
                else
                {
                    _logger.error("Failed to register as a client to the broadcast callback service.");
                }
            }
            else
            {
                _logger.error("Error obtaining XRS service client");
            }
        }
        catch (XRSCommandException xe)
        {
            _logger.error("Failed to check and or start the broadcast callback.", xe);
        }
    }

    /**
     * Static nested receiver that needs no service instance; all handling below uses static
     * methods and static state only.
     */
    public static class BroadcastCallbackReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The client ID defaults to -1 when the extra is missing and is only logged, never
            // compared with the registered ID.
            int clientId = intent.getIntExtra(EXTRA_API_CALLBACK_EVENT_CLIENT_ID, -1);
            String data = intent.getStringExtra(EXTRA_API_CALLBACK_EVENT_DATA);
            _logger.debug("Received data for client " + clientId +
                " data " + (data == null ? "NULL" : data));

            // Null or empty data is ignored; anything else is parsed and dispatched.
            if (!TextUtils.isEmpty(data))
            {
                XRSCommandResult result = XRSCommandResult.parse(data);
                handleCallbackResult(result);
            }
        }
    }

    private final static String TAG = XRSCallbackSubscriptionService.class.getSimpleName();
    private final static ILog _logger = LogManager.getLogger(TAG);

    /**
     * Dispatches on the cmd value, ignoring case; a missing cmd defaults to an empty string, which
     * matches no event type, so unknown or missing commands are dropped silently.
     */
    private static void handleCallbackResult(XRSCommandResult result)
    {
        String subscriptionEvent = result.getValue(COMMAND_PARAM_NAME, "");

        if( subscriptionEvent.equalsIgnoreCase(EVENT_TYPE_DUTY_STATUS_CHANGE) )
            processDutyStatusChanged(result);
        else if( subscriptionEvent.equalsIgnoreCase(EVENT_TYPE_MOTION_STATE_CHANGE) )
            processMotionStateChanged(result);
        else if( subscriptionEvent.equalsIgnoreCase(EVENT_TYPE_TRAILER_STATE_CHANGE) )
            processTrailerStateChangeEvent(result);
        else if( subscriptionEvent.equalsIgnoreCase(EVENT_TYPE_DRIVER_STATUS_CHANGE) )
            processDriverChangeEvent(result);
        else if( subscriptionEvent.equalsIgnoreCase(EVENT_TYPE_UVA_RETRIEVED) )
            processUVARetrieved(result);
        else if( subscriptionEvent.equalsIgnoreCase(EVENT_TYPE_HOST_EDITS_RETRIEVED) )
            processHostsEditsRetrieved(result);
    }

    private static void processDutyStatusChanged(XRSCommandResult result)
    {
        // A missing isprimarydriver value defaults to primary, so only an explicit "0" skips the
        // event.
        String isPrimary = result.getValue(IS_PRIMARY_PARAM_NAME, TRUE_STRING);

        if(isPrimary.equals(FALSE_STRING))
        {
            //Co-driver duty status changed.  AMX does not currently use co-driver duty status. Exit.
            return;
        }

        String dutyStatusString = result.getValue(DUTY_STATUS_PARAM_NAME, null);

        String dateString = result.getValue(DATE_PARAM_NAME, null);
        // Timestamps are read as UTC in yyyy-MM-dd HH:mm:ss form; a new formatter is made per
        // call, so none is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A numeric code outside 0 to 3 leaves None in place and is still passed on: code 7 with a
        // valid date calls updateEmployeeDutyStatus with None.
        DutyStatus eventDutyStatus = DutyStatus.None;

        try
        {
            // A null or non-numeric string throws here, and the catch below drops the event
            // without any update.
            switch(Integer.parseInt(dutyStatusString))
            {
                case DUTY_STATUS_CODE_OFF:
                    eventDutyStatus = DutyStatus.OFF;
                    break;
                case DUTY_STATUS_CODE_SLEEP:
                    eventDutyStatus = DutyStatus.SLEEP;
                    break;
                case DUTY_STATUS_CODE_DRIVE:
                    eventDutyStatus = DutyStatus.DRIVE;
                    break;
                case DUTY_STATUS_CODE_ON:
                    eventDutyStatus = DutyStatus.ON;
                    break;
            }
        }
        catch(Exception exception)
        {
            _logger.errorFormat("Error converting duty status string of %s to duty status: %s",
                (dutyStatusString != null ? dutyStatusString : ""), exception.getMessage());
            return;
        }

        Date eventDate;

        try
        {
            // A missing or malformed date also drops the event, so compliance is updated only when
            // both the status and the date parse.
            eventDate = dateFormat.parse(dateString);
        }
        catch(Exception exception)
        {
            _logger.errorFormat("Error converting duty status change time string %s to " +
                "Date: %s", (dateString != null ? dateString : ""), exception.getMessage());

            return;
        }

        ComplianceHelper.getInstance().updateEmployeeDutyStatus(eventDutyStatus, eventDate);
    }

    private static void processMotionStateChanged(XRSCommandResult result)
    {
        // "1" means in motion, "0" means stationary, and anything else means unknown; all three
        // outcomes are pushed to the provider.
        MotionState motionState;
        String reportedMotionState = result.getValue(MOTION_STATE_PARAM_NAME, "");

        if( reportedMotionState.equalsIgnoreCase(TRUE_STRING) )
        {
            motionState = MotionState.IN_MOTION;
            // Going into motion clears both the pending host-edit and UVA states in
            // ComplianceHelper.
            ComplianceHelper.getInstance().onHostEditsResolved();
            ComplianceHelper.getInstance().onUVAResolved();
        }
        else if( reportedMotionState.equalsIgnoreCase(FALSE_STRING) )
        {
            motionState = MotionState.STATIONARY;
        }
        else
        {
            motionState = MotionState.UNKNOWN;
            _logger.errorFormat("Error converting motion state string of \"%s\" to boolean",
                reportedMotionState);
        }

        VehicleMotionStateProvider.getInstance().setInMotion(motionState);
    }

    /**
     * Values of the trailerstate parameter.
     */
    private final static String DROP_STRING = "0";
    private final static String HOOK_STRING = "1";

    private static void processTrailerStateChangeEvent(XRSCommandResult result)
    {
        // Trailer events are ignored unless a full route is loaded; no route and preview-only
        // routes return early.
        Route.State routeState = new ManifestProvider().getRouteState();
        if(routeState ==  Route.State.NoRouteLoaded || routeState == Route.State.PreviewRouteLoaded)
            return;

        String trailerName = result.getValue(TRAILER_NAME_PARAM_NAME, "");

        if (trailerName.equals(""))
        {
            // An empty name is only logged; processing continues with the empty name.
            _logger.errorFormat("Received empty trailer name for trailer state change event");
        }

        String trailerState = result.getValue(TRAILER_STATE_PARAM_NAME, "");
        boolean hooked;

        if (trailerState.equalsIgnoreCase(HOOK_STRING))
        {
            hooked = true;
        }
        else if (trailerState.equalsIgnoreCase(DROP_STRING))
        {
            hooked = false;
        }
        else
        {
            // An unrecognised state drops the event without a drop or hook.
            _logger.errorFormat("Error converting trailer state of \"%s\"", (trailerState));
            return;
        }

        // Don't process the event if it is from the XRS's Drop/Hook feature
        if (!trailerName.equals(ignoreTrailerId))
        {
            // Reached only when the name differs from ignoreTrailerId; while that field is null,
            // every event passes. The info carries the trailer identity, a false flag and the
            // hooked state.
            final EquipmentDropHookInfo dropHookInfo = new EquipmentDropHookInfo(
                new EquipmentIdentity(trailerName, null), false, hooked);

            // The drop or hook runs on a new thread so this method returns at once; any exception
            // from it is only logged.
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        new ManifestManipulator().performEquipmentDropHook(dropHookInfo);
                    }
                    catch(Exception e)
                    {
                        _logger.error("Drop/Hook request failed", e);
                    }
                }
            }.start();
        }
    }

    private static void processDriverChangeEvent(XRSCommandResult result)
    {
        String driverId = result.getValue(DRIVER_ID_PARAM_NAME, "");
        // A missing action value defaults to 0, which matches no case and is logged by the default
        // branch.
        int driverChangeActionValue = result.getValue(DRIVER_STATUS_CHANGE_ACTION_PARAM_NAME, 0);

        switch(driverChangeActionValue)
        {
            case DRIVER_LOGGED_IN:
                break; //Do nothing. Invalid case since a co-driver must be logged in for multiman mode.
            case CO_DRIVER_LOGGED_IN:
                // Co-driver logon runs on its own thread, so this method returns without waiting
                // for it.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        ComplianceHelper.getInstance().logonComplianceCoDriver();
                    }
                }.start();
                break;
            case CO_DRIVER_LOGGED_OUT:
                // Unlike logon, logout runs on the calling thread and uses the reported driver ID,
                // which is empty when missing.
                new ManifestManipulator().logoutCoDriver(driverId);
                break;
            // These actions are accepted and need no work here.
            case DRIVER_LOGGED_OUT: //Fall through
            case SWITCH_DRIVERS: //Fall through
            case CO_DRIVER_BECOMES_SOLE_DRIVER:
                break;
            default:
                _logger.errorFormat("Error converting driver change type of \"%d\"",
                    driverChangeActionValue);
                return;
        }
    }

    private static void processUVARetrieved(XRSCommandResult result)
    {
        // A missing numentries value counts as "0"; any other string, even a non-numeric one,
        // counts as entries received.
        if(result.getValue(NUM_ENTRIES_PARAM_NAME, NO_ENTRIES_VALUE).equals(NO_ENTRIES_VALUE))
            ComplianceHelper.getInstance().onUVAResolved();
        else
            ComplianceHelper.getInstance().onUVAReceived();
    }

    private static void processHostsEditsRetrieved(XRSCommandResult result)
    {
        // Only an exact "1" marks new edits; a missing or any other value resolves them.
        if(result.getValue(NEW_EDITS_EXIST_PARAM_NAME, FALSE_STRING).equals(TRUE_STRING))
            ComplianceHelper.getInstance().onHostEditsReceived();
        else
            ComplianceHelper.getInstance().onHostEditsResolved();
    }

    /**
     * Trailer name whose state events are skipped; it stays set until replaced, and null lets
     * every trailer through.
     */
    private static String ignoreTrailerId = null;
    public static void setIgnoreTrailerId( String trailerId )
    {
        ignoreTrailerId = trailerId;
    }

    /**
     * Always returns the four base types and adds the UVA and host-edit types when their
     * availability checks return true. A ComplianceException on one check only leaves that type
     * out: UVA available with the edits check throwing gives five types.
     */
    private static String[] getEventTypes(ICompliance clientInterface)
    {
        ListExt<String> result = ListExt.toListExt(
            new String[]{EVENT_TYPE_DUTY_STATUS_CHANGE, EVENT_TYPE_MOTION_STATE_CHANGE, EVENT_TYPE_TRAILER_STATE_CHANGE,
                EVENT_TYPE_DRIVER_STATUS_CHANGE});

        try
        {
            if(clientInterface.isUVAInfoAvailable())
                result.add(EVENT_TYPE_UVA_RETRIEVED);
        }
        catch(ComplianceException ce)
        {
            _logger.error("Could not determine if uva info is available");
        }

        try
        {
            if(clientInterface.isCarrierEditsInfoAvailable())
                result.add(EVENT_TYPE_HOST_EDITS_RETRIEVED);
        }
        catch(ComplianceException ce)
        {
            _logger.error("Could not determine if carrier edit info is available");
        }

        return result.toArray(new String[0]);
    }

    /**
     * Runs on the HandlerThread's looper and holds the service only through a weak reference, so
     * queued delayed messages do not keep it strongly reachable.
     */
    private static final class IntentHandler extends Handler
    {
        private final WeakReference<XRSCallbackSubscriptionService> _serviceRef;

        IntentHandler(Looper looper, XRSCallbackSubscriptionService service)
        {
            super(looper);
            _serviceRef = new WeakReference<XRSCallbackSubscriptionService>(service);
        }

        @Override
        public void handleMessage(Message message)
        {
            // Removing pending messages tagged with _timerIntent before sending a new one keeps at
            // most one timer queued: two quick start calls give two immediate checks but a single
            // five-minute timer.
            _serviceRef.get().handleIntent((Intent)message.obj);

            //Remove the timer intent if it is pending.
            removeCallbacksAndMessages(_timerIntent);

            //Send timer intent
            sendMessageDelayed(obtainMessage(0, _timerIntent), CHECK_STATUS_DELAY_MS);
        }

        /**
         * A single static instance serves as both the timer message object and the removal token;
         * removal matches this exact object, so it must not be replaced by a new intent.
         */
        private static final Intent _timerIntent = new Intent(ACTION_CHECK_SERVICE_STATUS);
    }

}
