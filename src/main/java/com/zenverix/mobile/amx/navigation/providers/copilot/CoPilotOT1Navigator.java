/*
 * Drives an external navigation app through a bound Android service. The caller's thread does the
 * work in order: it checks configuration, binds the API service, launches the app's initialize
 * activity, connects the fleet portal, waits for readiness, sends a routing profile and stops, and
 * then opens the navigation activity. Each step blocks on a monitor object that is released by a
 * callback: the ServiceConnection, the service's status callback, the truck-not-connected
 * broadcast, or unbindApiService. The bound, initialized, initializing and fleet-portal flags are
 * shared between the caller thread and the binder callbacks. Clearing these flags is what forces
 * the next call to repeat the setup. While the service is set up, a scheduled reader pushes duty
 * clocks to the app as JSON.
 */
package com.zenverix.mobile.amx.navigation.providers.copilot;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalsaza.milesahead.navigator.services.INavigatorService;
import com.dalsaza.milesahead.navigator.services.INavigatorServiceCallback;
import com.dalsaza.milesahead.navigator.services.models.ApiResult;
import com.dalsaza.milesahead.navigator.services.models.CallbackResult;
import com.dalsaza.milesahead.navigator.services.models.FleetPortalConfig;
import com.dalsaza.milesahead.navigator.services.models.RoutingProfile;
import com.dalsaza.milesahead.navigator.services.models.StopInfo;
import com.google.gson.Gson;
import com.zenverix.mobile.amx.NavigationTruckNotConnectedActivity;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.data.demo.DemoFactory;
import com.zenverix.mobile.amx.module.HosClockReader;
import com.zenverix.mobile.amx.module.HosClockReaderListener;
import com.zenverix.mobile.amx.navigation.INavigator;
import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.CopilotEquipmentType;
import com.zenverix.mobile.base.entities.DrivingDirection;
import com.zenverix.mobile.base.entities.DutyClocks;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Attempts to synchronously provide driving directions to the CoPilot app on an OT-1 device.
 */
public class CoPilotOT1Navigator implements INavigator, HosClockReaderListener {
    private static final String NAME = "com.zenverix.mobile.CoPilotOT1Navigator";

    /**
     * Class names inside whichever package ensureNavigatorPackage cached. They are combined with
     * _navigatorPackage into ComponentNames for binding, initializing and launching.
     */
    private static final String NAVIGATOR_API_SERVICE = "com.dalsaza.milesahead.navigator.services.ApiService";
    private static final String NAVIGATOR_INITIALIZE_ACTIVITY = "com.dalsaza.milesahead.navigator.activities.InitializeActivity";
    private static final String NAVIGATOR_COPILOT_ACTIVITY = "com.dalsaza.milesahead.navigator.activities.CopilotActivity";
    private static final String COPILOT_APP_NAME = "RN";

    /**
     * Values compared against CallbackResult.getAction() in _serviceCallback. An action not listed
     * here falls to the ignored default case.
     */
    private static final String ACTION_INITIALIZATION_STATUS = "initializationStatus";
    private static final String ACTION_ARRIVED_AT_STOP = "arrivedAtStop";
    private static final String ACTION_NAVIGATION_EXITED = "navigationExited";
    private static final String ACTION_NAVIGATION_FAILURE = "navigationFailure";
    private static final String ACTION_REFRESH_HOS = "refreshHos";
    private static final String ACTION_HOS_FAILURE = "hosFailure";
    private static final String ACTION_CLOSE_HOS = "closeHos";
    private static final String ACTION_STOPPING_COPILOT = "stoppingCopilot";

    //Packages (apps) to check CoPilot service presence in order of priority
    private static final String[] NAVIGATOR_PACKAGES = { "com.dalsaza.milesahead.navigator", "cloud.milesahead.drive.navigator" };

    /**
     * Converts the default dimensions, written in feet, to the inches the profile receives. For
     * example, 8.5 ft × 12 gives a width of 102.
     */
    private static final double INCHES_IN_FT = 12.0;
    /**
     * Milliseconds per wait. Multiplied by WAIT_ATTEMPTS, it gives the single 30 000 ms wait in
     * waitUntilBound and waitUntilInitialized, and it is also the length of each of the 30 polls
     * in waitUntilReady.
     */
    private static final int CONNECTION_TIMEOUT = 1000;
    private static final int WAIT_ATTEMPTS = 30;
    /**
     * Used with scheduleWithFixedDelay, so this counts minutes from the end of one read to the
     * start of the next, not between start times.
     */
    private static final int HOS_CLOCK_REFRESH_FREQUENCY_FIXED_RATE_IN_MINS = 5;

    /**
     * Threshold compared against CoordinateUtil.distanceBetween results. A point becomes a
     * waypoint only if it is farther than this from both the previous waypoint and the
     * destination.
     */
    private static final double WAYPOINT_CUTOFF_DISTANCE_IN_MILES = 0.2;
    private static final String WAYPOINT_NAME = "Waypoint-";

    /**
     * Extra keys read by the navigator's initialize activity, filled in by initializeNavigator.
     */
    private static final String EXTRA_TENANT_ID = "tenantId";
    private static final String EXTRA_DEVICE_ID = "deviceId";
    private static final String EXTRA_APP_NAME = "appName";
    private static final String EXTRA_IS_TERRESTIAL_MAP_DOWNLOAD_ENABLED = "isTerrestrialMapDownloadEnabled";
    private static final String EXTRA_IS_TELEMATICS_MAP_DOWNLOAD_ENABLED = "isTelematicsMapDownloadEnabled";
    private static final String EXTRA_IS_COPILOT_ENABLED = "isCopilotEnabled";
    private static final String EXTRA_IS_ALLOW_AUTOMATIC_MAP_UPGRADES_ENABLED = "isAllowAutomaticMapUpgradesEnabled";
    private static final String EXTRA_COPILOT_USA_CAN_MAP_DATA_REGIONS = "copilotUSACANMapDataRegions";
    private static final String EXTRA_USE_OT1_ROUTING_PROFILE = "useOT1RoutingProfile";
    private static final String EXTRA_ARRIVED_STOP_DIST_HUNDREDTHS = "arrivedStopDistHundredths";

    /**
     * Action of the local broadcast that navigationTruckNotConnectedReceiver listens for, and the
     * boolean extra it reads the user's choice from.
     */
    public static final String EXTRA_RESULT = "result";
    public static final String INTENT_TRUCK_NOT_CONNECTED_RESULT = "truckNotConnectedResult";


    private static final ILog _logger = LogManager.getLogger("CoPilotOT1Navigator");

    //Cached navigator package name
    private String _navigatorPackage;

    //Map from HazmatType to CoPilot hazmat types
    private static final Map<HazmatType, String> HAZMAT_TYPE_MAP = new HashMap<HazmatType, String>() {{
        // Used only when a profile is built from Zenverix settings. Several classes share one
        // value, for example Class3 and Class4 both map to FLAMMABLE.
        put(HazmatType.Class1, "EXPLOSIVE");
        put(HazmatType.Class2, "INHALANT");
        put(HazmatType.Class3, "FLAMMABLE");
        put(HazmatType.Class4, "FLAMMABLE");
        put(HazmatType.Class5, "CAUSTIC");
        put(HazmatType.Class6, "GENERAL");
        put(HazmatType.Class7, "RADIOACTIVE");
        put(HazmatType.Class8, "CAUSTIC");
        put(HazmatType.Class9, "GENERAL");
    }};

    //Latest successfully connected CoPilot's ApiService
    private INavigatorService _service;

    /**
     * Set true only in onServiceConnected. Cleared by stopNavigation and unbindApiService, which
     * is how a later baseInitialization knows it must bind again.
     */
    private boolean _isBound = false;
    /**
     * Becomes true only when an initialization-status callback reports "true". Every other
     * callback path and every unbind clears it through resetInitialization.
     */
    private boolean _isNavigatorInitialized = false;
    /**
     * Set by initializeNavigator and cleared by resetInitialization. waitUntilInitialized uses it
     * to tell a reported failure (cleared) apart from a timeout (still set).
     */
    private boolean _isNavigatorInitializing = false;
    private boolean _isFleetPortalInitialized = false;
    /**
     * Written on the thread that delivers the broadcast, just before notifyAll. It is read by the
     * prompt's executor task after that task wakes.
     */
    private boolean _truckNotConnectedContinueSelected = false;

    /**
     * Monitors that pair each blocking wait with the callback that ends it: binding,
     * initialization, readiness and the user's truck prompt. unbindApiService notifies the first
     * three.
     */
    private final Object _connectionWaitObject = new Object();
    private final Object _initializationWaitObject = new Object();
    private final Object _readyWaitObject = new Object();
    private final Object _waitTruckNotConnectedSelection = new Object();

    /**
     * Set only when the user chose to continue. After that the prompt is skipped for this
     * navigator; a cancel leaves it false, so the user is asked again on the next request.
     */
    private boolean warningTruckNotConnectedShown = false;

    /**
     * HOS reader state, all created in startHosReader and all reset to null in stopHosReader, so a
     * later start builds a fresh scheduler and reader.
     */
    private ScheduledFuture<?> hosClockFutureTask;
    private HosClockReader hosClockReader;
    private ScheduledExecutorService hosClockScheduler;

    /**
     * Registered just before the prompt activity starts. It unregisters itself after the first
     * result, so each prompt consumes exactly one broadcast.
     */
    private final BroadcastReceiver navigationTruckNotConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A broadcast without the extra counts as false, so the pending request ends with
            // FailureCanceled.
            _truckNotConnectedContinueSelected = intent.getBooleanExtra(EXTRA_RESULT, false);
            // Wakes the executor task blocked in promptToContinueIfTruckNotConnected. The flag is
            // written first so the task returns the new value.
            synchronized ( _waitTruckNotConnectedSelection) {
                // Notify a resume operation has occurred
                _waitTruckNotConnectedSelection.notifyAll();
            }
            // Unregister now
            LocalBroadcastManager.getInstance(ZenverixApplication.getInstance().getApplicationContext()).unregisterReceiver(navigationTruckNotConnectedReceiver);
        }
    };

    /*
    Callback for notifications from CoPilot service
     */
    private final INavigatorServiceCallback _serviceCallback = new INavigatorServiceCallback.Stub() {

        // Runs on a binder thread, concurrently with the caller thread blocked in one of the wait
        // methods.
        @Override
        public void serviceStatus(CallbackResult callbackResult) throws RemoteException {
            _logger.infoFormat("Service status update: %s", CoPilotEntityDescriber.describeCoPilotCallbackResult(callbackResult));

            final String action = callbackResult.getAction();
            final String extra;

            switch (action) {
                case ACTION_INITIALIZATION_STATUS:
                    synchronized (_initializationWaitObject) {
                        // Clearing the initializing flag first means waitUntilInitialized never
                        // treats this reply as a timeout. It also clears the fleet-portal flag, so
                        // the next baseInitialization reconnects the portal.
                        resetInitialization();
                        // Only the extra "true", in any letter case, counts as success. Any other
                        // value leaves both flags false, so the waiter returns FailureUnknown.
                        _isNavigatorInitialized = callbackResult.getExtra().toLowerCase(Locale.US).equals("true");

                        // Notify _initializationWaitObject.wait() from function waitUntilInitialized() to unblock the main thread
                        _initializationWaitObject.notifyAll();
                    }
                    break;

                case ACTION_ARRIVED_AT_STOP:
                    _logger.debug("CoPilot navigation arrived at stop.");
                    // Stops periodic clock pushes once a stop is reached. The next
                    // baseInitialization starts a new reader.
                    stopHosReader();
                    break;

                case ACTION_CLOSE_HOS:
                    stopHosReader();
                    break;

                case ACTION_STOPPING_COPILOT:
                    // Stops the HOS reader and unbinds, which also wakes any caller blocked in a
                    // wait method so it fails instead of timing out.
                    invalidateNavigator();
                    break;

                case ACTION_HOS_FAILURE:
                    extra = callbackResult.getExtra();
                    _logger.error("Error updating HOS Clock in CoPilot: " + extra);
                    break;

                case ACTION_NAVIGATION_EXITED:
                    _logger.warn("CoPilot navigation exited.");
                    synchronized (_initializationWaitObject) {
                        // The reader is stopped inside the lock, before the waiter is released, so
                        // a waiter that retries starts a fresh reader.
                        stopHosReader();
                        resetInitialization();
                        // Notify _initializationWaitObject.wait() from function waitUntilInitialized() to unblock the main thread
                        _initializationWaitObject.notifyAll();
                    }
                    break;

                case ACTION_NAVIGATION_FAILURE:
                    _logger.warn("CoPilot navigation failure");
                    synchronized (_initializationWaitObject) {
                        resetInitialization();

                        // Notify _initializationWaitObject.wait() from function waitUntilInitialized() to unblock the main thread
                        _initializationWaitObject.notifyAll();
                    }
                    break;

                case ACTION_REFRESH_HOS:
                    // Forces an immediate read outside the fixed schedule. Its result reaches the
                    // app through onHosClockDataReceived, on the thread this callback runs on.
                    if (hosClockReader != null) {
                        hosClockReader.readHosClocks();
                    }
                    break;

                default:
                    //ignore
                    break;
            }
        }
    };

    /*
    Callback triggered upon connection/disconnection with the CoPilot service
     */
    private final ServiceConnection _serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _logger.debugFormat("%s service connected", name);
            // State is set under the same lock that waitUntilBound waits on, so the waiter sees
            // _isBound and _service together once notified.
            synchronized (_connectionWaitObject) {
                _isBound = true;

                _service = INavigatorService.Stub.asInterface(service);

                //Register for service callbacks
                try {
                    // A registration failure is only logged. The binding still counts as
                    // successful, but status callbacks then do not arrive and waitUntilInitialized
                    // runs to its timeout.
                    _service.registerCallback(_serviceCallback);
                } catch (RemoteException e) {
                    _logger.error("Error registering service callback", e);
                }

                // Notify _connectionWaitObject.wait() from function waitUntilBound() to unblock the main thread
                _connectionWaitObject.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _logger.infoFormat("%s service disconnected", name);
            // unbindApiService acts only while _isBound is true, so a disconnect after
            // stopNavigation has nothing left to do.
            unbindApiService();
        }
    };

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isInstalled(Context context) {
        boolean result = ensureNavigatorPackage(context);
        result = result && !DemoFactory.isDemo();
        return result;
    }

    @Override
    public boolean supportsDrivingDirections() {
        return true;
    }

    @Override
    public boolean supportsHazmat() {
        return true;
    }

    @Override
    public boolean supportsRouteInformation() {
        return false;
    }

    @Override
    public boolean supportsVehicleInformation() {
        return true;
    }

    @Override
    public NavigatorRequestCode navigateToLocation(Context context, NavigationInformation navigationInformation) {
        // Performs, or skips if already done, the bind, initialize and fleet-portal steps, and
        // starts the HOS reader.
        NavigatorRequestCode result = baseInitialization(context, navigationInformation);
        if (result != NavigatorRequestCode.Success) {
            return result;
        }
        // Even after initialization, stops can only be sent once the app reports it is ready to
        // add them, so this polls for up to about 30 s.
        result = waitUntilReady();
        if (result != NavigatorRequestCode.Success) {
            return result;
        }
        try {
            // A Navigate request replaces any earlier route, so existing stops are cleared first.
            // A View request keeps them and only flags the new stops as view-only in addStops.
            if (navigationInformation.getAction() == NavigatorAction.Navigate && !clearStops()) {
                return NavigatorRequestCode.FailureUnknown;
            }

            //1. Add routing profile.
            if (!addRoutingProfile(navigationInformation)) {
                return NavigatorRequestCode.FailureUnknown;
            }

            //2. Add all stops
            if (!addStops(navigationInformation)) {
                return NavigatorRequestCode.FailureUnknown;
            }

            //3. Start CoPilot navigator activity
            if (!startCoPilotActivity(context)) {
                return NavigatorRequestCode.FailureNotInstalled;
            }
        } catch (Exception e) {
            _logger.error("An error was thrown when attempting to execute a remote command: " + e.getMessage(), e);
            return NavigatorRequestCode.FailureUnknown;
        }
        return NavigatorRequestCode.Success;
    }

    @Override
    public NavigatorRequestCode initializeApp(Context context, NavigationInformation navigationInformation) {
        // Sets up the connection like navigateToLocation but only opens the app. It does not wait
        // for readiness or send a routing profile or stops.
        NavigatorRequestCode result = baseInitialization(context, navigationInformation);
        if (result != NavigatorRequestCode.Success) {
            return result;
        }
        try {
            //1. Start CoPilot navigator activity
            if (!startCoPilotActivity(context)) {
                return NavigatorRequestCode.FailureNotInstalled;
            }
        } catch (Exception e) {
            _logger.error("An error was thrown when attempting to start copilot activity: " + e.getMessage(), e);
            return NavigatorRequestCode.FailureUnknown;
        }
        return NavigatorRequestCode.Success;
    }

    /**
     * Runs the setup steps in a fixed order, returning the first failing code. Each step checks
     * its own flag, so a repeated call redoes only the steps that an unbind or a callback reset.
     */
    private NavigatorRequestCode baseInitialization(Context context, NavigationInformation navigationInformation) {
        if (!validateConfiguration()) {
            return NavigatorRequestCode.FailureInvalidConfiguration;
        }

        // If we don't have a truck number, warn the user.
        String truckNumber = getTruckId(navigationInformation);
        // A null or empty equipment id triggers the blocking prompt. Only an explicit cancel from
        // the user stops the request here.
        if (truckNumber == null || truckNumber.isEmpty()) {
            if (!promptToContinueIfTruckNotConnected()) {
                return NavigatorRequestCode.FailureCanceled;
            }
        }

        if (!_isBound) {
            // bindApiService only requests the binding; the connection arrives later on
            // onServiceConnected, hence the wait that follows.
            if (!bindApiService()) {
                return NavigatorRequestCode.FailureInvalidConnection;
            }
            // This waits until onServiceConnected or unbindApiService calls notifyAll, or the
            // connection timeout passes.
            NavigatorRequestCode result = waitUntilBound();
            if (result != NavigatorRequestCode.Success) {
                return result;
            }
        }
        if (!_isNavigatorInitialized) {
            // initializeNavigator only launches an activity; the outcome arrives through the
            // initialization-status callback that waitUntilInitialized waits for.
            if (!initializeNavigator(context)) {
                return NavigatorRequestCode.FailureInvalidConnection;
            }
            NavigatorRequestCode result = waitUntilInitialized();
            if (result != NavigatorRequestCode.Success) {
                return result;
            }
        }
        if (!_isFleetPortalInitialized) {
            // The result is ignored. A failed portal connection leaves the flag false, so it is
            // retried on the next request while navigation still proceeds.
            initializeFleetPortal(navigationInformation);
        }
        // Called on every successful setup. The first call schedules the reader; later calls
        // refresh the driver id and read at once.
        startHosReader();
        return NavigatorRequestCode.Success;
    }

    /**
     * Blocks the calling thread until the prompt activity broadcasts the user's choice. The wait
     * runs in a single-thread executor and is joined with future.get().
     */
    private boolean promptToContinueIfTruckNotConnected() {
        if (warningTruckNotConnectedShown) {
            return true;
        }

        boolean continueBaseInititialization = true;
        Context appContext = ZenverixApplication.getInstance().getApplicationContext();
        // The receiver is registered before the activity starts, so a fast answer cannot arrive
        // before anyone is listening.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(navigationTruckNotConnectedReceiver, new IntentFilter(INTENT_TRUCK_NOT_CONNECTED_RESULT));
        try {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            try {
                Future<Boolean> future = executorService.submit(() -> {
                            synchronized (_waitTruckNotConnectedSelection) {
                                // Wait for notification from prompt
                                _waitTruckNotConnectedSelection.wait();
                            }
                            return _truckNotConnectedContinueSelected;
                        }
                );
                Intent intent = new Intent(appContext, NavigationTruckNotConnectedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
                // Blocks until the executor task returns the flag the receiver wrote.
                continueBaseInititialization = future.get(); // blocks until future is completed
                warningTruckNotConnectedShown = continueBaseInititialization;
                executorService.shutdownNow();
            } catch (Throwable e) {
                if (executorService != null) {
                    try {
                        CoPilotResourceCloser.close(executorService);
                    } catch (Throwable ignore) {
                        e.addSuppressed(ignore);
                    }
                }
                throw e;
            }
            if (executorService != null) {
                // After shutdownNow the task has already finished, so the close finds the executor
                // terminated or waits only briefly.
                CoPilotResourceCloser.close(executorService);
            }
        } catch (InterruptedException | ExecutionException e) {
            _logger.error("Caught an exception when prompting user he doesn't have a truck connected. Continuing with base app initialization flow" + e.getMessage(), e);
        }

        return continueBaseInititialization;
    }

    /**
     * The first call creates a single-thread scheduler and a reader. Its first run starts at once
     * (delay 0), and each later run starts 5 minutes after the previous one ends. Later calls
     * reuse the reader.
     */
    private void startHosReader() {
        if (hosClockScheduler == null) {
            hosClockScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        if (hosClockScheduler != null) {
            ManifestProvider manifestProvider = new ManifestProvider();
            // The driver id is looked up on every call so that a driver change between requests
            // reaches the existing reader.
            String driverId = manifestProvider.getEmployee().getWorkerId();

            if (hosClockReader == null) {
                _logger.debug("Starting HOS Clock reader");
                hosClockReader = new HosClockReader(driverId,this);
                hosClockFutureTask = hosClockScheduler.scheduleWithFixedDelay(hosClockReader,
                        0,
                        HOS_CLOCK_REFRESH_FREQUENCY_FIXED_RATE_IN_MINS,
                        TimeUnit.MINUTES);
            } else {
                _logger.debug("HOS Clock reader already initialized, checking if DriverId changed.");
                String currentDriverId = hosClockReader.getDriverId();
                if (!currentDriverId.equals(driverId)) {
                    _logger.debug("Updating driverId from " + currentDriverId + " to " + driverId);
                    hosClockReader.setDriverId(driverId);
                } else {
                    _logger.debug("DriverId did not change: " + currentDriverId);
                }
                // Gives an immediate refresh on repeat calls, since the scheduled task is not
                // restarted.
                hosClockReader.readHosClocks();
            }
        } else {
            _logger.error("HOS clock scheduler is null even though we try to allocate a new scheduler executor.");
        }
    }

    /**
     * Order matters: the scheduled task is cancelled with interruption, then the scheduler is shut
     * down, and then the reader's listener is cleared and the reader dropped. The next
     * startHosReader therefore rebuilds all three.
     */
    private void stopHosReader() {
        if (hosClockFutureTask != null) {
            hosClockFutureTask.cancel(true);
            hosClockFutureTask = null;
        }
        if (hosClockScheduler != null) {
            hosClockScheduler.shutdownNow();
            _logger.debug("HOS Clock reader scheduler was stopped: " + hosClockScheduler.isShutdown());
            hosClockScheduler = null;
        }
        if (hosClockReader != null) {
            hosClockReader.setListener(null);
            hosClockReader = null;
            _logger.debug("HOS Clock reader was reset.");
        }
    }

    @Override
    public void onHosClockDataReceived(DutyClocks hosClockInfo) {
        if (!_isNavigatorInitialized || _service == null || hosClockInfo.getClocks().isEmpty()) {
            return;
        }
        String dutyClocksJson = new Gson().toJson(hosClockInfo);
        if (!dutyClocksJson.isEmpty()) {
            try {
                _service.updateHOSClocks(dutyClocksJson);
            } catch (RemoteException e) {
                // A failed push is only logged; the next scheduled or refresh-triggered read tries
                // again.
                _logger.error("Caught an exception when trying to update HOS Clock information with exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void stopNavigation(Context context) {
        _logger.debug("Stopping navigation...");

        if (!_isBound) {
            _logger.debug("Service wasn't bound, nothing to stop.");
            return;
        }

        synchronized (_connectionWaitObject) {
            if (!_isBound) {
                _logger.debug("Service already unbound.");
                return;
            }
            _isBound = false;
            resetInitialization();
            try {
                stopHosReader();
                // Runs inside the try, so a failure to clear stops is logged without stopping the
                // rest of the teardown. _isBound and the flags are already cleared at that point.
                clearStops();
                ZenverixApplication.getInstance().unbindService(_serviceConnection);
            } catch (Exception e) {
                _logger.error("Failed to clear stops and unbind navigation service", e);
            }

            _service = null;

        }

        _logger.info("Navigation stopped.");
    }

    @Override
    public void invalidateNavigator() {
        stopHosReader();
        unbindApiService();
    }

    /**
     * Requires at least one tenant id and the internal client id. For example, an empty customer
     * id with a CoPilot tenant id set passes, but a missing client id always fails.
     */
    private boolean validateConfiguration() {
        final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        final String tenantId = configurationManager.getCustomerIdentifier();
        String copilotTenantId = configurationManager.getCopilotTenantIdentifier();
        if (TextUtils.isEmpty(tenantId) &&
                TextUtils.isEmpty(copilotTenantId) ) {

            _logger.error("Config validation failed: missing tenant identifier.");

            return false;
        }
        final String internalClientId = configurationManager.getInternalClientId();
        if (TextUtils.isEmpty(internalClientId)) {
            _logger.error("Config validation failed: missing device identifier.");

            return false;
        }
        return true;
    }

    /**
     * Tries NAVIGATOR_PACKAGES in array order and caches the first one installed. Once cached, the
     * package is never checked again for the life of this navigator.
     */
    private boolean ensureNavigatorPackage(Context context) {
        if (_navigatorPackage != null) {
            return true;
        }
        _logger.debug("Checking CoPilot installation...");
        final PackageManager packageManager = context.getPackageManager();

        for (String packageName : NAVIGATOR_PACKAGES) {
            try {
                packageManager.getPackageInfo(packageName, 0);
                _logger.debugFormat("%s is installed.", packageName);
                _navigatorPackage = packageName;
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                _logger.debugFormat("%s not installed.", packageName);
            }
        }

        return false;
    }

    /**
     * Waits until CoPilot reports it is ready to add stops, checking after each 1 s wait or after
     * an early wake from unbindApiService. Once unbound, _service is null and the wait ends with
     * an invalid-connection result.
     */
    private NavigatorRequestCode waitUntilReady() {
        _logger.debugFormat("We will wait for %d ms up to %d times for the service to get ready...", CONNECTION_TIMEOUT, WAIT_ATTEMPTS);

        for (int i = 0; i < WAIT_ATTEMPTS; i++) {
            try {
                synchronized (_readyWaitObject) {
                    // Ends early only on notifyAll from unbindApiService. Otherwise each pass
                    // lasts 1 s, so the first readiness check happens after at least 1 s.
                    _readyWaitObject.wait(CONNECTION_TIMEOUT);
                }

                _logger.debug("Notification received from readyWaitObject.");

                // A local copy, so a concurrent unbind that nulls the field cannot cause a null
                // call between the check and getStatus().
                final INavigatorService service = _service;
                if (service == null) {
                    _logger.error("Service was disconnected while waiting for it to be ready.");
                    return NavigatorRequestCode.FailureInvalidConnection;
                }

                // Polled up to 30 times, roughly 30 s in all, before FailureTimeOut.
                if (service.getStatus().getCopilotStatus().isReadyToAddStops()) {
                    _logger.debug("Navigator is ready.");
                    return NavigatorRequestCode.Success;
                }
            } catch (InterruptedException | RemoteException e) {
                _logger.error("An error was thrown while waiting for service to be ready", e);
                return NavigatorRequestCode.FailureInvalidConnection;
            }
        }

        _logger.error("Service took too long to get ready.");
        return NavigatorRequestCode.FailureTimeOut;
    }

    /**
     * Waits up to the connection timeout for a callback. It returns Success only if initialization was
     * reported true, FailureUnknown if the initializing flag was cleared by a failure, exit or
     * unbind, and FailureTimeOut otherwise.
     */
    private NavigatorRequestCode waitUntilInitialized() {
        _logger.debug("Waiting for the service to initialize...");

        try {
            synchronized (_initializationWaitObject) {
                // The flags are checked under the lock, so a status callback that fired before
                // this point is not waited for again.
                if (!_isNavigatorInitialized && _isNavigatorInitializing) {
                    // A single wait of up to 30 000 ms. A spurious wakeup or any notify falls
                    // through to the flag checks below.
                    _initializationWaitObject.wait((long) CONNECTION_TIMEOUT * WAIT_ATTEMPTS);
                }
            }

            _logger.debug("Notification received from initializationWaitObject.");

            // The flags are read after the lock is released. A callback that arrived during the
            // wait has already set them, before it sent its notify.
            if (_isNavigatorInitialized) {
                _logger.debug("Navigator initialized.");
                return NavigatorRequestCode.Success;
            }

            if (!_isNavigatorInitializing) {
                _logger.error("Navigator failed to initialize.");
                return NavigatorRequestCode.FailureUnknown;
            }

        } catch (InterruptedException e) {
            _logger.error("An error was thrown while waiting for navigator initialization", e);
            return NavigatorRequestCode.FailureInvalidConnection;
        }

        _logger.error("Navigator failed to initialize in time.");
        return NavigatorRequestCode.FailureTimeOut;
    }

    private NavigatorRequestCode waitUntilBound() {
        _logger.debug("Waiting for the service to bind...");

        try {
            synchronized (_connectionWaitObject) {
                if (!_isBound) {
                    // A single wait of up to 30 000 ms. If unbindApiService wakes it, _isBound is
                    // false and the method reports FailureTimeOut, not a connection error.
                    _connectionWaitObject.wait((long) CONNECTION_TIMEOUT * WAIT_ATTEMPTS);
                }
            }

            _logger.debug("Notification received from connectionWaitObject.");

            if (_isBound) {
                _logger.debug("Navigator is bound.");
                return NavigatorRequestCode.Success;
            }

        } catch (InterruptedException e) {
            _logger.error("An error was thrown while waiting for service connection", e);
            return NavigatorRequestCode.FailureInvalidConnection;
        }

        _logger.error("Service took too long to connect.");
        return NavigatorRequestCode.FailureTimeOut;
    }

    /**
     * Binds to the API service in the cached package through the application context. A true
     * return means only that the platform accepted the request.
     */
    private boolean bindApiService() {
        final Context context = ZenverixApplication.getInstance().getApplicationContext();

        if (!ensureNavigatorPackage(context))
            return false;

        try {
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(_navigatorPackage, NAVIGATOR_API_SERVICE));

            // From API 34, BIND_ALLOW_ACTIVITY_STARTS is added so that the bound service may start
            // activities while it is bound to this app.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (!context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS)) {
                    _logger.error("Unable to bind CoPilot service.");
                    return false;
                }
            } else {
                if (!context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
                    _logger.error("Unable to bind CoPilot service.");
                    return false;
                }
            }

        } catch (SecurityException e) {
            _logger.error("Unable to bind CoPilot service.", e);
            return false;
        }

        return true;
    }

    /**
     * Public teardown, also reached from onServiceDisconnected and invalidateNavigator. It does
     * nothing unless bound. The callback is unregistered while _service is still set, before the
     * state is cleared.
     */
    public void unbindApiService() {
        if (_isBound) {
            try {
                if (_service != null) {
                    // Unregister for service callbacks
                    _service.unregisterCallback(_serviceCallback);
                }
            } catch (Exception e) {
                _logger.error("Error unregistering service callback: " + e.getMessage(), e);
            }

            _isBound = false;
            resetInitialization();
            _service = null;

            // All three waiters are woken after the state is cleared, so each one sees _isBound
            // false, the flags reset, or _service null, and returns a failure instead of waiting
            // out its timeout.
            synchronized (_connectionWaitObject) {
                _connectionWaitObject.notifyAll();
            }

            synchronized (_initializationWaitObject) {
                _initializationWaitObject.notifyAll();
            }

            synchronized (_readyWaitObject) {
                _readyWaitObject.notifyAll();
            }

            _logger.info("Unbinding from ApiService connection.");

            ZenverixApplication.getInstance().unbindService(_serviceConnection);
        }
    }

    /**
     * Clears the fleet-portal flag along with the navigator flags, because a re-initialized app
     * needs its portal connection again.
     */
    private void resetInitialization() {
        _isNavigatorInitialized = false;
        _isNavigatorInitializing = false;
        _isFleetPortalInitialized = false;
    }

    /**
     * Marks initialization as in progress and launches the navigator's initialize activity with
     * tenant, device and map-download settings as extras. The result is reported asynchronously
     * through ACTION_INITIALIZATION_STATUS.
     */
    private boolean initializeNavigator(Context context) {
        if (_isNavigatorInitialized) {
            _logger.warn("Re-initializing navigator.");
        }

        // Set before the launch so that waitUntilInitialized waits, and is not already cleared,
        // when a reply arrives quickly.
        _isNavigatorInitializing = true;

        try {
            final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            String copilotTenantId = configurationManager.getCopilotTenantIdentifier();
            // The CoPilot-specific tenant id takes priority. The customer id is used only when no
            // override is set, for example when the CoPilot tenant id is empty.
            if (TextUtils.isEmpty(copilotTenantId) ) {
                copilotTenantId = configurationManager.getCustomerIdentifier();
            }
            else {
                _logger.debugFormat("CoPilot tenant ID was overridden to '%s'",copilotTenantId);
            }
            String tenantId = copilotTenantId;
            final boolean vnApp = configurationManager.isVoiceNavigationEnabled();
            String deviceId = configurationManager.getInternalClientId();
            String appName = COPILOT_APP_NAME;
            boolean isTerrestrialMapDownloadEnabled = CopilotOT1NavigatorOptions.allowUseCellularDataForCoPilotMapDownloads();
            boolean isTelematicsMapDownloadEnabled = CopilotOT1NavigatorOptions.allowTelematicsDeviceHotspotForCoPilotMapDownloads();
            boolean isAllowAutomaticMapUpgradesEnabled = CopilotOT1NavigatorOptions.allowAutomaticMapUpgradesForCoPilotMapDownloads();
            String copilotUSACANMapDataRegions = CopilotOT1NavigatorOptions.getCoPilotUSACANMapDataRegions();
            boolean useOT1RoutingProfile = CopilotOT1NavigatorOptions.useOT1RoutingProfile();
            int arrivedStopDistHundredths = CopilotOT1NavigatorOptions.getArrivedStopDistHundredths();

            _logger.infoFormat("Initializing CoPilot navigator with values: tenantId '%s', deviceId '%s', appName '%s', isCopilotEnabled '%b', isTerrestrialMapDownloadEnabled: '%b', isTelematicsMapDownloadEnabled: '%b', isAllowAutomaticMapUpgradesEnabled: '%b', copilotUSACANMapDataRegions: '%s', useOT1RoutingProfile: '%s', arrivedStopDistHundredths: '%d'",
                    tenantId, deviceId, appName, vnApp, isTerrestrialMapDownloadEnabled, isTelematicsMapDownloadEnabled, isAllowAutomaticMapUpgradesEnabled, copilotUSACANMapDataRegions, useOT1RoutingProfile, arrivedStopDistHundredths);

            final Intent intent = new Intent();

            intent.setComponent(new ComponentName(_navigatorPackage, NAVIGATOR_INITIALIZE_ACTIVITY));
            intent.putExtra(EXTRA_DEVICE_ID, deviceId);
            intent.putExtra(EXTRA_TENANT_ID, tenantId);
            intent.putExtra(EXTRA_APP_NAME, appName);
            intent.putExtra(EXTRA_IS_COPILOT_ENABLED, vnApp);
            intent.putExtra(EXTRA_IS_TERRESTIAL_MAP_DOWNLOAD_ENABLED, isTerrestrialMapDownloadEnabled);
            intent.putExtra(EXTRA_IS_TELEMATICS_MAP_DOWNLOAD_ENABLED, isTelematicsMapDownloadEnabled);
            intent.putExtra(EXTRA_IS_ALLOW_AUTOMATIC_MAP_UPGRADES_ENABLED, isAllowAutomaticMapUpgradesEnabled);
            intent.putExtra(EXTRA_COPILOT_USA_CAN_MAP_DATA_REGIONS, copilotUSACANMapDataRegions);
            intent.putExtra(EXTRA_USE_OT1_ROUTING_PROFILE, useOT1RoutingProfile);
            intent.putExtra(EXTRA_ARRIVED_STOP_DIST_HUNDREDTHS, arrivedStopDistHundredths);

            // Required because the context passed in may not be an Activity, and the platform
            // rejects startActivity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            _logger.error("Error while initializing navigator.", e);
            return false;
        }

        return true;
    }

    /**
     * Connects the service's fleet portal with the current driver's worker id and the truck id.
     * The flag is set only on a successful ApiResult, so a failure is retried on the next
     * baseInitialization.
     */
    private boolean initializeFleetPortal(NavigationInformation navigationInformation) {
        _logger.debug("Initializing fleet portal...");

        if (_isFleetPortalInitialized) {
            _logger.debug("Fleetportal is already initialized.");
            return true;
        }

        final FleetPortalConfig config = new FleetPortalConfig();

        final ManifestProvider manifestProvider = new ManifestProvider();

        config.setDriverId(manifestProvider.getEmployee().getWorkerId());
        config.setTruckId(getTruckId(navigationInformation));

        _logger.debugFormat("Fleet portal will be configured with %s", CoPilotEntityDescriber.describeCoPilotFleetPortalConfig(config));

        ApiResult apiResult;

        try {
            apiResult = _service.connectFleetPortal(config);

            if (!apiResult.isSuccessful()) {
                _logger.errorFormat("Failed to initialize fleet portal: %s", CoPilotEntityDescriber.describeCoPilotApiResult(apiResult));
                return false;
            }

            _isFleetPortalInitialized = true;
        } catch (RemoteException e) {
            _logger.error("Error initializing fleet portal", e);
            return false;
        }

        return true;
    }

    /**
     * Returns "" when no navigation information is given; otherwise returns the equipment id as
     * is, which callers check for both null and empty.
     */
    private String getTruckId(NavigationInformation navigationInformation) {
        String equipmentId = "";
        if (navigationInformation != null)
            equipmentId = navigationInformation.getEquipmentId();
        return equipmentId;
    }

    /**
     * Clears every stop on the service. A failed ApiResult is logged and returned as false, and a
     * RemoteException propagates to the caller's catch.
     */
    private boolean clearStops() throws RemoteException {
        _logger.debug("Clearing stops...");

        ApiResult apiResult = _service.clearAllStops();

        if (!apiResult.isSuccessful()) {
            _logger.errorFormat("Failed an attempt to clear all stops: %s", CoPilotEntityDescriber.describeCoPilotApiResult(apiResult));
            return false;
        }

        return true;
    }

    /**
     * Sends one list: any generated waypoints first, with the destination always last. For
     * example, 3 waypoints give a list of 4, and idx 3 is both the destination's index and the
     * waypoint count that is logged.
     */
    private boolean addStops(NavigationInformation navigationInformation) throws RemoteException {
        _logger.debug("Adding stops...");

        final ArrayList<StopInfo> stops = generateWaypoints(navigationInformation);

        final String streetAddress;

        // The destination and its location must be present. Only the address may be null, in which
        // case the street is sent as "".
        final Address address = navigationInformation.getDestination().getLocation().getAddress();

        if (address != null) {
            streetAddress = address.getLine1();
        } else {
            streetAddress = "";
        }

        stops.add(generateStopInfo(navigationInformation.getCoordinate(),
                navigationInformation.getDestination().getLocation().getName(),
                streetAddress));

        final int idx = stops.size() - 1;
        _logger.infoFormat("Stop %s will be added with %d waypoints", CoPilotEntityDescriber.describeCoPilotStopInfo(stops.get(idx)), idx);
        // The second argument is true only for the View action, which keeps the stops sent here
        // separate from a Navigate request.
        final ApiResult apiResult = _service.addStops(stops, navigationInformation.getAction() == NavigatorAction.View);

        if (!apiResult.isSuccessful()) {
            _logger.errorFormat("Failed an attempt to add stops: %s", CoPilotEntityDescriber.describeCoPilotApiResult(apiResult));
            return false;
        }

        _logger.debug("Stops added.");
        return true;
    }

    /**
     * Samples route points into at most numWaypointsPerStop waypoints. It returns an empty list
     * when route sync is off or there are no directions or instructions.
     */
    private ArrayList<StopInfo> generateWaypoints(NavigationInformation navigationInformation) {
        boolean isRouteSyncEnabled = CopilotOT1NavigatorOptions.isRouteSyncEnabled();
        int numWaypointsPerStop = CopilotOT1NavigatorOptions.getRouteSyncNumOfWaypointsPerStop();

        _logger.infoFormat("Generate Waypoints with options { isRouteSyncEnabled= "+isRouteSyncEnabled+", NumWaypointsPerStop= "+numWaypointsPerStop+ " }");
        ArrayList<StopInfo> rVal = new ArrayList<>();


        DrivingDirection dDir = navigationInformation.getDirections();

        if (!isRouteSyncEnabled || dDir == null || dDir.getInstructions().isEmpty())
            return rVal;

        int numWaypoints = 0;
        int numParsedPoints = 0;
        int numTotalParsedInstructions = 0;
        for (DrivingDirection.Instruction instruction : dDir.getInstructions()) {

            List<Coordinate> parsedCoordinates = new ArrayList<Coordinate>();

            //paths longer than 2 points drop their first and last point
            if (instruction.getPath().size() > 2) {
                parsedCoordinates.addAll(instruction.getPath().subList(1, instruction.getPath().size()-1));
            }
            else {
                parsedCoordinates.addAll(instruction.getPath());
            }

            // Reset for each instruction, so the first point of every instruction is added without
            // the distance checks, even if it is near the previous waypoint or the destination.
            Coordinate prevCoordinate = null;
            for (int i = 0; i < parsedCoordinates.size(); i ++) {
                Coordinate coord = parsedCoordinates.get(i);
                numParsedPoints++;
                // add waypoints if we are outside of the cutoff distance to the previous waypoint and the destination
                if (prevCoordinate == null ||
                        (CoordinateUtil.distanceBetween(prevCoordinate, coord) > WAYPOINT_CUTOFF_DISTANCE_IN_MILES &&
                             CoordinateUtil.distanceBetween(navigationInformation.getCoordinate(), coord) > WAYPOINT_CUTOFF_DISTANCE_IN_MILES)) {
                    prevCoordinate = coord;
                    numWaypoints ++;
                    // Waypoints are numbered across all instructions: Waypoint-1, Waypoint-2, and
                    // so on.
                    rVal.add(generateStopInfo(prevCoordinate, WAYPOINT_NAME + numWaypoints, instruction.getStreetName()));
                }

                // The limit is checked only after a point is handled, so a limit of 0 or less
                // still yields one waypoint.
                if (numWaypoints >= numWaypointsPerStop)
                    break;

            }
            numTotalParsedInstructions ++;
            if (numWaypoints >= numWaypointsPerStop)
                break;
        }
        _logger.infoFormat("Generated %d waypoints of %d parsed, using %d/%d parsed instructions with a max of %d waypoints",
                 numWaypoints, numParsedPoints, numTotalParsedInstructions,
                 dDir.getInstructions().size(), numWaypointsPerStop);
        return rVal;
    }

    /**
     * Coordinates are passed in radians. The street name is set only when the configuration
     * enables street names with waypoints; otherwise the address stays unset.
     */
    private StopInfo generateStopInfo(Coordinate coord, String stopName, String streetName) {
        StopInfo stopInfo = new StopInfo();
        stopInfo.setLat(coord.getLatitudeRadians());
        stopInfo.setLon(coord.getLongitudeRadians());
        stopInfo.setStopName(stopName);

        final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        if (configurationManager.isCoPilotSetStreetNameWithWaypointsEnabled()) {
            stopInfo.setAddress(streetName);
        }

        return stopInfo;
    }

    /**
     * CoPilot equipment settings, when present, take priority over Zenverix data and the defaults.
     */
    private boolean addRoutingProfile(NavigationInformation navigationInformation) throws RemoteException {
        _logger.debug("Setting routing profile");
        RoutingProfile profile;
        if (navigationInformation.getCopilotEquipmentType() != null) {
            _logger.info("Creating routing profile using copilot path settings.");
            profile = createRoutingProfileUsingCopilotSettings(navigationInformation);
        } else {
            _logger.info("Creating routing profile using RN Latitude and default values.");
            profile = createRoutingProfileUsingZenverixSettings(navigationInformation);
        }

        _logger.infoFormat("Routing profile will be set to %s", CoPilotEntityDescriber.describeCoPilotRoutingProfile(profile));

        // Failures are logged with the service's ApiResult and reported as false; a
        // RemoteException propagates to navigateToLocation's catch.
        final ApiResult apiResult = _service.addRoutingProfile(profile);

        if (!apiResult.isSuccessful()) {
            _logger.errorFormat("Failed an attempt to set routing profile. Error: %s", CoPilotEntityDescriber.describeCoPilotApiResult(apiResult));
            return false;
        }

        _logger.debug("Routing profile was set.");
        return true;
    }

    /**
     * Copies the routing options from the CoPilot equipment type. Dimensions still come from
     * setVehicleDimensions. Elevation and governor speed are rounded to the nearest int, for
     * example 55.6 mph becomes 56.
     */
    private RoutingProfile createRoutingProfileUsingCopilotSettings(NavigationInformation navigationInformation) {
        RoutingProfile profile = new RoutingProfile();
        setVehicleDimensions(profile, navigationInformation);

        CopilotEquipmentType copilotEquipmentType = navigationInformation.getCopilotEquipmentType();
        profile.setVehicleType(copilotEquipmentType.getVehicleType());
        profile.setRoutingType(copilotEquipmentType.getRoutingType());
        profile.setFavorStateAndNationalNetwork(copilotEquipmentType.isFavorStateAndNationalNetwork());
        profile.setTollRoadUsage(copilotEquipmentType.getTollRoadUsage());
        profile.setAvoidFerries(copilotEquipmentType.isAvoidFerries());
        profile.setInternationalBordersOpen(copilotEquipmentType.isAllowInternationalBorders());
        profile.setDisplayRoadRestrictionOnMap(copilotEquipmentType.getDisplayRoadRestrictionOnMap());
        profile.setElevationDiscouragedAbove((int) Math.round(copilotEquipmentType.getElevationDiscouragedAboveInFeet()));
        profile.setGovernorSpeedLimit((int) Math.round(copilotEquipmentType.getGovernorSpeedLimitInMph()));
        profile.setHazmatType(copilotEquipmentType.getHazmatType());
        return profile;
    }

    /**
     * Uses fixed routing defaults and derives only dimensions and hazmat from the navigation
     * information. The elevation and governor speed limit are both sent as 0.
     */
    private RoutingProfile createRoutingProfileUsingZenverixSettings(NavigationInformation navigationInformation) {
        RoutingProfile profile = new RoutingProfile();
        setVehicleDimensions(profile, navigationInformation);

        profile.setVehicleType("TRUCK_HEAVY_DUTY");
        profile.setRoutingType("QUICKEST");
        profile.setFavorStateAndNationalNetwork(true);
        profile.setTollRoadUsage("NO_RESTRICTION");
        profile.setAvoidFerries(true);
        profile.setInternationalBordersOpen(true);
        profile.setDisplayRoadRestrictionOnMap("BASED_ON_PROFILE");
        profile.setElevationDiscouragedAbove(0);
        profile.setGovernorSpeedLimit(0);

        //hazmat type
        final String hazmatType;

        final EnumSet<HazmatType> hazmatTypes = navigationInformation.getHazmatTypes();

        // One type is mapped directly, more than one collapses to the Class9 value, and none gives
        // "NONE". For example, {Class3} gives FLAMMABLE and {Class1, Class8} gives GENERAL.
        if (hazmatTypes.size() == 1) {
            hazmatType = HAZMAT_TYPE_MAP.get(hazmatTypes.iterator().next());
        } else if (hazmatTypes.size() > 1) {
            _logger.warn("More than one hazmat type detected. Class9/General will be used.");
            hazmatType = HAZMAT_TYPE_MAP.get(HazmatType.Class9);
        } else {
            hazmatType = "NONE";
        }

        // A type with no entry in HAZMAT_TYPE_MAP maps to null, and the profile's hazmat type is
        // then left unset.
        if (!TextUtils.isEmpty(hazmatType)) {
            profile.setHazmatType(hazmatType);
        }
        return profile;
    }

    /**
     * Each dimension falls back to its default on its own when not positive. Weight is truncated
     * to int while the others are rounded. For example, width 0 and height 160.4 give 102 and 160.
     * With no equipment, all four defaults apply: 162, 102, 780 and 80000.
     */
    private void setVehicleDimensions(RoutingProfile profile, NavigationInformation navigationInformation) {
        if (navigationInformation.hasEquipment()) {
            profile.setTruckWeight(navigationInformation.getTotalWeight() > 0 ? (int)navigationInformation.getTotalWeight() : 80000);
            profile.setTruckWidth((int)(navigationInformation.getMaxWidth() > 0 ? Math.round(navigationInformation.getMaxWidth()) : Math.round(8.5 * INCHES_IN_FT))); //inches
            profile.setTruckHeight((int)(navigationInformation.getMaxHeight() > 0 ? Math.round(navigationInformation.getMaxHeight()) : Math.round(13.5 * INCHES_IN_FT))); //inches
            profile.setTruckLength((int)(navigationInformation.getTotalLength() > 0 ? Math.round(navigationInformation.getTotalLength()) : Math.round(65 * INCHES_IN_FT))); //inches
        } else {
            //default
            profile.setTruckHeight((int) Math.round(13.5 * INCHES_IN_FT)); //inches
            profile.setTruckWidth((int) Math.round(8.5 * INCHES_IN_FT)); //inches
            profile.setTruckLength((int) Math.round(65 * INCHES_IN_FT)); //inches
            profile.setTruckWeight(80000);
        }
    }

    /**
     * Checks that the navigation activity resolves in the cached package before starting it. If it
     * does not, the method returns false, which callers report as FailureNotInstalled.
     */
    private boolean startCoPilotActivity(Context context) {
        _logger.debug("Starting navigator activity...");
        if (!ensureNavigatorPackage(context)) {
            return false;
        }

        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(_navigatorPackage, NAVIGATOR_COPILOT_ACTIVITY));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);

        if (activities.isEmpty()) {
            _logger.errorFormat("Can't start %s with %s", NAVIGATOR_COPILOT_ACTIVITY, _navigatorPackage);
            return false;
        }

        context.startActivity(intent);
        _logger.debug("Activity started.");
        return true;
    }
}
